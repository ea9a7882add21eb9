/*
 * A frame layout that inflates a highlight button, sets its label and click action when bound, and
 * slides an arrow image sideways across the screen. Nothing animates until bind runs, and bind
 * starts a single 3000 ms translation of the arrow. The animator is kept in a field so that
 * onDetachedFromWindow can remove its listeners and cancel it when the view leaves the window.
 */
package com.dordedex.snapcam.unlock.subscribe.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.base.withOneClick
import com.dordedex.snapcam.R

class HighLightButton : FrameLayout {

    private var rootView: View? = null

    private var clipFrame: FrameLayout? = null

    var continueTv: TextView? = null

    private var arrowImage: ImageView? = null

    private var animator: ObjectAnimator? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_highlight_button, this)
        clipFrame = rootView?.findViewById(R.id.clipFrame)
        continueTv = rootView?.findViewById(R.id.continueTv)
        arrowImage = rootView?.findViewById(R.id.arrowIv)
        // Children of the frame are clipped to its outline, so content moved past the frame's
        // bounds is not drawn outside its shape.
        clipFrame?.clipToOutline = true
    }

    fun bind(btnText: String, click: () -> Unit) {
        continueTv?.text = btnText
        clipFrame?.withOneClick {
            click()
        }

        // Sweep the highlight image from 150dp left of the button to the right edge of the screen
        val startX = -(150 * context.applicationContext.resources.displayMetrics.density + 0.5f).toInt().toFloat()
        val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        wm.defaultDisplay.getSize(size)
        // With a density of 3.0, startX is -(450 + 0.5) cut down to -450 px, and on a 1080 px wide
        // display endX is 1080, so the image travels 1530 px in 3000 ms.
        val endX = size.x.toFloat()

        // No repeat count is set, so the animator on its own plays one pass.
        animator = ObjectAnimator.ofFloat(arrowImage, View.TRANSLATION_X, startX, endX).apply {
            duration = 3000
            addListener(HighLightAnimatorListener(this@HighLightButton))
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The listeners are removed before cancel, because cancel would otherwise fire cancel and
        // end callbacks into a listener that holds this view after it has left the window.
        animator?.run {
            removeAllUpdateListeners()
            removeAllListeners()
            cancel()
        }
    }
}
