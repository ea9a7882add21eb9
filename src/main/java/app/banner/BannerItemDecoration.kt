/*
 * Pads items so the end items can sit centred: the outer side of the first and last items gets
 * half the screen width left beside a 300dp item, and every other side gets a 22dp margin.
 */
package app.banner

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import app.crash.AppUtils

class BannerItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val windowService = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val width = windowService.defaultDisplay.width

        val itemWidth = (300 * AppUtils.application.resources.displayMetrics.density + 0.5f).toInt()
        // E.g. a 1080 px screen at density 3: itemWidth 900, offset 90, margin 66.
        val offset = (width - itemWidth) / 2
        val margin = (22 * AppUtils.application.resources.displayMetrics.density + 0.5f).toInt()


        val pos = parent.getChildAdapterPosition(view)
        // Without an adapter last is -2, which no position matches.
        val last = (parent.adapter?.itemCount ?: -1) - 1
        if (pos == 0) {
            outRect.set(offset, 0, margin, 0)
        } else if (pos == last) {
            outRect.set(margin, 0, offset, 0)
        } else {
            outRect.set(margin, 0, margin, 0)
        }

    }
}
