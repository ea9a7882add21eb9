/*
 * Video view that sizes itself to the largest box with the width-to-height ratio in aspectRatio
 * that fits the space its parent offers.
 */
package com.dordedex.snapcam.home

import android.content.Context
import android.util.AttributeSet
import com.dordedex.snapcam.utils.bannerview.view.VideoPlayView

class BannerVideoView : VideoPlayView {

    var aspectRatio = 0.6009852f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(0, widthMeasureSpec)
        val height = getDefaultSize(0, heightMeasureSpec)
        // A space wider than the ratio is limited by its height. For example, a 1080x1920 space
        // gives 0.5625, below 0.6009852, so width stays 1080 and height becomes 1797.
        if (width / (height * 1.0f) > aspectRatio) {
            setMeasuredDimension((height * aspectRatio).toInt(), height)
        } else {
            setMeasuredDimension(width, (width / aspectRatio).toInt())
        }
    }

}
