/*
 * Chooses the normal speed on the fragment first, then reapplies the scale from it.
 */
package app.speed

import android.view.View

class NormalSpeedClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(it: View) {
        fragment.setSpeed(SpeedFragment.Speed.Normal)
        SpeedFragment.applyScale(fragment)
    }
}
