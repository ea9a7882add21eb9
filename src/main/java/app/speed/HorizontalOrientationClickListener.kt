/*
 * Sets the direction to horizontal before applyScale, so the scale uses the new direction.
 */
package app.speed

import android.view.View

class HorizontalOrientationClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(view: View) {
        fragment.setDirection(SpeedFragment.Direction.Horizontal)
        SpeedFragment.applyScale(fragment)
    }
}
