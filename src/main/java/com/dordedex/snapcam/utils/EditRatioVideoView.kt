/*
 * A video texture view that reads an optional width:height ratio attribute from XML and measures
 * itself to fill whatever size its parent allows.
 */
package com.dordedex.snapcam.utils

import android.content.Context
import android.util.AttributeSet
import com.dordedex.snapcam.R
import com.dordedex.snapcam.utils.bannerview.view.VideoPlayView

open class EditRatioVideoView : VideoPlayView {

    constructor(context: Context) : super(context) { parseRatioAttrs(context, null) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { parseRatioAttrs(context, attrs) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { parseRatioAttrs(context, attrs) }

    /**
     * Only the constructors that take attributes do any work; the context-only constructor passes
     * null and the method returns at once.
     */
    private fun parseRatioAttrs(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.RatioVideoView)
            val ratio = a.getString(R.styleable.RatioVideoView_ratio)
            // A value such as "16:9" splits into two parts, but a malformed part such as "16:x"
            // makes toFloat throw NumberFormatException out of the constructor.
            if (!ratio.isNullOrEmpty() && ratio.contains(":", true)) {
                val pos = ratio.split(":")
                if (pos.size > 1) {
                    // The ratio parts are parsed but not applied
                    pos[0].toFloat()
                    pos[1].toFloat()
                }
            }
            // The typed array goes back to the system pool and has to be recycled after every
            // obtainStyledAttributes call.
            a.recycle()
        }
    }

    /**
     * getDefaultSize with a minimum of 0 takes the spec size for AT_MOST and EXACTLY and 0 for
     * UNSPECIFIED, so the video's own dimensions never affect the size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    }
}
