/*
 * A frame layout that inflates the right-arrow button layout and exposes its content row, label,
 * description and two arrow images as public fields for callers to set up. The public animator
 * field is never assigned here, so whatever animator a caller stores in it has its listeners
 * removed and is cancelled when the view detaches.
 */
package com.dordedex.snapcam.unlock.subscribe.ui.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dordedex.snapcam.R

class RightArrowButton constructor(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    private var rootView: View? = null
    var contentLayout: LinearLayout? = null
    var continueTv: TextView? = null
    var descriptionTv: TextView? = null
    var rightArrowIv: ImageView? = null
    var arrowIv: ImageView? = null
    var animator: ObjectAnimator? = null

    /**
     * The layout is inflated into this view, so each lookup searches the inflated children and the
     * field stays null if the id is absent.
     */
    init {
        rootView = LayoutInflater.from(context).inflate(R.layout.view_right_arrow_button, this)
        contentLayout = rootView?.findViewById(R.id.contentLayout)
        continueTv = rootView?.findViewById(R.id.continueTv)
        descriptionTv = rootView?.findViewById(R.id.descriptionTv)
        rightArrowIv = rootView?.findViewById(R.id.rightArrowIv)
        arrowIv = rootView?.findViewById(R.id.arrowIv)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        animator?.run {
            removeAllUpdateListeners()
            removeAllListeners()
            cancel()
        }
    }
}
