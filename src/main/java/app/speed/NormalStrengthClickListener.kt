/*
 * Sets the range to normal before applyScale, so the scale uses the new strength.
 */
package app.speed

import android.view.View

class NormalStrengthClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(view: View) {
        fragment.setRange(SpeedFragment.Range.Normal)
        SpeedFragment.applyScale(fragment)
    }
}
