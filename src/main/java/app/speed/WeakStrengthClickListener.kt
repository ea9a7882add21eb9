/*
 * Sets the range to weak before applyScale, so the scale uses it.
 */
package app.speed

import android.view.View

class WeakStrengthClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(view: View) {
        fragment.setRange(SpeedFragment.Range.Weak)
        SpeedFragment.applyScale(fragment)
    }
}
