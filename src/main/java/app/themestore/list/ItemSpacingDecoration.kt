/*
 * Sets horizontal margins on item rows, converting dp to pixels: 20 dp at the outer ends and 6 dp
 * on each side in between.
 */
package app.themestore.list

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.crash.AppUtils

class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemPosition = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter?.itemCount ?: -1
        // The first item keeps 15 dp on its right, so the gap after it is 15 + 6 = 21 dp, while
        // the gap between other items is 6 + 6 = 12 dp.
        when (itemPosition) {
            // 首个
            0 -> {
                // At density 3.0, 20 dp gives 60.5, which becomes 60 px, and 6 dp gives 18.5,
                // which becomes 18 px.
                outRect.left = (20 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
                outRect.right = (15 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
            }
            // 尾个
            itemCount - 1 -> {
                outRect.left = (6 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
                outRect.right = (20 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
            }
            else -> {
                outRect.left = (6 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
                outRect.right = (6 * AppUtils.getApplication().resources.displayMetrics.density + 0.5f).toInt()
            }
        }
    }
}
