/*
 * Five-star rating dialog. A Lottie animation plays first and, through RatingAnimatorListener,
 * gives way to the star row when it ends. Each star has its own handler: stars 1 to 3 report
 * onLowRating and stars 4 to 5 report onHighRating, each with its star count. The close icon and
 * the back key both report onClose.
 */
package app.ui.dialog

import android.app.Activity
import android.widget.ImageView
import app.base.BaseDialog
import app.crash.AppUtils
import com.airbnb.lottie.LottieAnimationView
import com.dordedex.snapcam.R

class RatingDialog(activity: Activity, themeResId: Int, val listener: RatingListener) :
    BaseDialog(activity, themeResId, true) {

    init {
        setContentView(R.layout.dialog_rating)

        val ratingAnimation = findViewById<LottieAnimationView>(R.id.lav_rating)
        ratingAnimation.addAnimatorListener(RatingAnimatorListener(this))

        val star1 = findViewById<ImageView>(R.id.iv_star_1)
        // The star and close handlers only notify the listener, and none of them dismisses the
        // dialog.
        AppUtils.setOnViewClick(star1, RatingStar1Handler(this))
        val star2 = findViewById<ImageView>(R.id.iv_star_2)
        AppUtils.setOnViewClick(star2, RatingStar2Handler(this))
        val star3 = findViewById<ImageView>(R.id.iv_star_3)
        AppUtils.setOnViewClick(star3, RatingStar3Handler(this))
        val star4 = findViewById<ImageView>(R.id.iv_star_4)
        AppUtils.setOnViewClick(star4, RatingStar4Handler(this))
        val star5 = findViewById<ImageView>(R.id.iv_star_5)
        AppUtils.setOnViewClick(star5, RatingStar5Handler(this))

        val closeButton = findViewById<ImageView>(R.id.iv_close)
        AppUtils.setOnViewClick(closeButton, RatingCloseHandler(this))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        listener.onClose()
    }

    interface RatingListener {
        fun onLowRating(rating: Int)
        fun onHighRating(rating: Int)
        fun onClose()
    }
}
