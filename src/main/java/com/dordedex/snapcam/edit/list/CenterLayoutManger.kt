/*
 * A LinearLayoutManager whose smooth scrolls end with the target item centred in the list instead
 * of just brought into view. smoothScrollToPosition builds a CenterSmoothScroller aimed at the
 * requested position and hands it to the base class's startSmoothScroll.
 */
package com.dordedex.snapcam.edit.list

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class CenterLayoutManger(
    context: Context,
    orientation: Int,
    reverseLayout: Boolean,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayoutManager(context, orientation, reverseLayout) {

    class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        // Scrolls so that the centre of the target view lines up with the centre of the box
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // The result is the box centre minus the view centre. For example, with box 0..1000
            // and view 100..200 it gives 500 - 150 = 350, so the view moves 350 px and its centre
            // lands at 500.
            return (boxEnd - boxStart) / 2 + boxStart - ((viewEnd - viewStart) / 2 + viewStart)
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            // densityDpi is pixels per inch, so 50 / densityDpi gives 50 ms per inch of travel.
            // Without metrics the density falls back to 1, which gives 50 ms per pixel.
            val density = displayMetrics?.densityDpi ?: 1
            return 50f / density
        }
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
        // A position of -1 is ignored, so nothing scrolls.
        if (position == -1) return
        // recyclerView must be non-null here, or the !! throws.
        val context = recyclerView!!.context
        val linearSmoothScroller = CenterSmoothScroller(context)
        linearSmoothScroller.targetPosition = position
        startSmoothScroll(linearSmoothScroller)
    }
}
