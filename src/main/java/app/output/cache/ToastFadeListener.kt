/*
 * When the toast's entry animation ends, waits two seconds, then collapses the toast view
 * vertically toward its bottom edge over one second while fading out the output video view. When
 * the fade ends, the toast is left collapsed, both animators are cancelled and the activity
 * finishes with result code 32.
 */
package app.output.cache

import android.animation.ValueAnimator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.edit.output.OutputVideoView
import com.dordedex.snapcam.edit.output.VideoOutputActivity

class ToastFadeListener(private val activity: VideoOutputActivity, private val animator: ValueAnimator) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        // do nothing
    }

    override fun onAnimationEnd(animation: Animation?) {
        animation?.cancel()
        // The delay is 2000 ms before the collapse and fade begin.
        activity.findViewById<CommonTextView>(R.id.tv_toast).postDelayed({
            val valueAnimator = ValueAnimator.ofFloat(1.0F, 0.0F).apply {
                duration = 1000
                // A non-Float animated value falls back to 1.0F, full height; pivotY equal to the
                // view's height anchors the scale at the bottom edge, so at 0.5F the view keeps
                // its bottom edge and shows at half height.
                addUpdateListener { va: ValueAnimator ->
                    activity.findViewById<CommonTextView>(R.id.tv_toast).scaleY = va.animatedValue as? Float ?: 1.0F

                    activity.findViewById<CommonTextView>(R.id.tv_toast).pivotY =
                            1.0F * activity.findViewById<CommonTextView>(R.id.tv_toast).height
                }
            }
            valueAnimator.start()
            val animation =
            AnimationUtils.loadAnimation(activity, R.anim.anim_fade_out)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                    // do nothing
                }

                override fun onAnimationRepeat(p0: Animation?) {
                    // do nothing
                }

                override fun onAnimationEnd(p0: Animation?) {
                    p0?.cancel()
                    // Sets scaleY to 0 directly, so the toast ends collapsed whatever value the
                    // one-second animator last applied, then stops the animator passed in and the
                    // one started above.
                    activity.findViewById<CommonTextView>(R.id.tv_toast).scaleY = 0.0F
                    animator.cancel()
                    valueAnimator.cancel()
                    activity.setResult(32)
                    activity.finish()
                }
            })
            activity.findViewById<OutputVideoView>(R.id.vv_output).startAnimation(animation)
        }, 2000)
    }

    override fun onAnimationRepeat(p0: Animation?) {
        // do nothing
    }
}
