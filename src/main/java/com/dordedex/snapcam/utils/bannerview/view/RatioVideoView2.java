/*
 * Video player view whose size comes straight from the parent's measure specs, ignoring any
 * content size.
 */
package com.dordedex.snapcam.utils.bannerview.view;

import android.content.Context;
import android.util.AttributeSet;

public class RatioVideoView2 extends VideoPlayView2 {
    public RatioVideoView2(Context context) {
        super(context);
    }

    public RatioVideoView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioVideoView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a size of 0 yields the spec size for EXACTLY or AT_MOST, and 0 for
        // UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
