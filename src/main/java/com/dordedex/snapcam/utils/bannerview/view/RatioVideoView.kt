/*
 * A video texture view that ignores content size when measuring: each dimension takes the parent's
 * spec size, or 0 when unspecified, so an exact 300x200 spec gives 300x200.
 */
package com.dordedex.snapcam.utils.bannerview.view

import android.content.Context
import android.util.AttributeSet

open class RatioVideoView : VideoPlayView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    }
}
