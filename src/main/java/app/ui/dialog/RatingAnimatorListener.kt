/*
 * Swaps the Lottie animation for the rating row once the animation finishes, by hiding lav_rating
 * and showing layout_rating.
 */
package app.ui.dialog

import android.animation.Animator
import android.view.View
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R

class RatingAnimatorListener(private val dialog: RatingDialog) : Animator.AnimatorListener {

    override fun onAnimationStart(animator: Animator) {}

    override fun onAnimationEnd(animator: Animator) {
        (dialog.findViewById<View>(R.id.lav_rating) as LottieAnimationView).visibility = View.GONE
        dialog.findViewById<LinearLayout>(R.id.layout_rating).visibility = View.VISIBLE
    }

    /**
     * Cancel, start and repeat change nothing, so only a completed run reveals the row.
     */
    override fun onAnimationCancel(animator: Animator) {}

    override fun onAnimationRepeat(animator: Animator) {}
}
