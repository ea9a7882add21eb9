/*
 * Click handler that animates the MotionLayout with id ml back to its start state, the opposite of
 * the transition ProClickAction runs.
 */
package app.edit.obteren

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity

class CollapseClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.findViewById<MotionLayout>(R.id.ml).transitionToStart()
    }
}
