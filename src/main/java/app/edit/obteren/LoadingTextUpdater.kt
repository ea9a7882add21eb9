/*
 * Swaps the saving message as an animator advances, chosen by the fraction of the run completed.
 */
package app.edit.obteren

import android.animation.ValueAnimator
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.edit.EditActivity

/**
 * update loading text
 */
class LoadingTextUpdater(val activity: EditActivity) : ValueAnimator.AnimatorUpdateListener {


    override fun onAnimationUpdate(animation: ValueAnimator) {
        val tvLoading = activity.findViewById<CommonTextView>(R.id.tv_loading)
        val fraction = animation.animatedFraction
        // 0.3 matches the first branch, so 0.0 to 0.3 shows saving, above 0.3 up to 0.6 the
        // picture step (e.g. 0.45), and anything above 0.6 the result text.
        tvLoading.text = if (fraction >= 0.0f && fraction <= 0.3f) {
            activity.getString(R.string.saving)
        } else if (fraction >= 0.3f && fraction <= 0.6f) {
            activity.getString(R.string.saving_load_pic)
        } else {
            activity.getString(R.string.saving_result)
        }
    }

}
