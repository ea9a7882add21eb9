/*
 * Click handler that launches the rating screen when the rating helper asks for it. Otherwise, it
 * runs the ml MotionLayout to its end state, the opposite of CollapseClickAction.
 */
package app.edit.obteren

import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import app.art.ArtContext
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.rating.RatingActivity
import rating.RatingHelper

class ProClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        if (RatingHelper.shouldShowRating()) {
            // Passes "3" and the activity's position tag to the rating launcher.
            RatingActivity.launcher.start(activity, "3", activity.buildPositionTag())
        } else {
            activity.viewModel
            ArtContext.instance
            activity.findViewById<MotionLayout>(R.id.ml).transitionToEnd()
        }
    }
}
