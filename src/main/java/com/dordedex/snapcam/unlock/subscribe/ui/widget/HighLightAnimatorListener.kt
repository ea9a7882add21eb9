package com.dordedex.snapcam.unlock.subscribe.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Runs the button's highlight sweep again each time it ends, a second later, so the sweep repeats
 * while the button is shown. HighLightButton removes this listener when it is detached.
 */
class HighLightAnimatorListener(private val button: HighLightButton) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        button.postDelayed({ animation.start() }, 1000)
    }
}
