package app.speed

import android.view.View

class NormalStrengthClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(view: View) {
        fragment.range = SpeedFragment.Range.Normal
        // Only range changes here; speed and direction keep their values.
        fragment.applyScale()
    }
}
