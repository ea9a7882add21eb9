/*
 * Chooses the slow speed on the fragment first, then reapplies the scale from it.
 */
package app.speed

import android.view.View

class SlowSpeedClickListener (private val fragment: SpeedFragment): (View) -> Unit {
    override fun invoke(it: View) {
        fragment.setSpeed(SpeedFragment.Speed.Slow)
        SpeedFragment.applyScale(fragment)
    }
}
