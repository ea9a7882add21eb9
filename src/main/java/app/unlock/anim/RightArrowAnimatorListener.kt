package app.unlock.anim

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.dordedex.snapcam.unlock.subscribe.ui.widget.RightArrowButton

/**
 * Sweeps the button's arrow again a second after each sweep ends, while the button is shown; the
 * button drops this listener and cancels the animator when it leaves the window.
 */
class RightArrowAnimatorListener(private val button: RightArrowButton) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        button.postDelayed({ if (button.isAttachedToWindow) animation.start() }, 1000)
    }
}
