/*
 * Sets the direction to vertical before applyScale, so the scale uses the new direction.
 */
package app.speed

import android.view.View

class VerticalOrientationClickListener (private val fragment
: SpeedFragment): (View) -> Unit {
    override fun invoke(view: View) {
        fragment.setDirection(SpeedFragment.Direction.Vertical)
        SpeedFragment.applyScale(fragment)
    }
}
