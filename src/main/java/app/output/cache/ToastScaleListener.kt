/*
 * Applies each frame's animated value to the toast view's vertical scale, anchored at its bottom
 * edge; a non-Float value falls back to 1.0F, full height.
 */
package app.output.cache

import android.animation.ValueAnimator
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.edit.output.VideoOutputActivity

internal class ToastScaleListener(private val activity: VideoOutputActivity) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        activity.findViewById<CommonTextView>(R.id.tv_toast).scaleY = animator.animatedValue as? Float ?: 1.0F
        activity.findViewById<CommonTextView>(R.id.tv_toast).pivotY =
                1.0F * activity.findViewById<CommonTextView>(R.id.tv_toast).height
    }
}
