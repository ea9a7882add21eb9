/*
 * Shows one title per banner group in a RecyclerView and tracks which one is selected. Binding
 * caches each position's title view. The selection lives in the isSelected flag of those cached
 * views: updateSelection sets the flags, then rebinds, so onBindViewHolder restyles each title
 * from its own flag. scrollIndicatorTo reads a cached view's screen position to keep the chosen
 * title away from the edges.
 */
package app.banner

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import app.crash.AppUtils
import java.util.concurrent.ConcurrentHashMap

class IndicatorAdapter(private val dataList: ArrayList<BannerGroup>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var itemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Filled by onBindViewHolder and keyed by adapter position. A position that was never bound
     * has no entry, so scrollIndicatorTo does nothing for it and updateSelection cannot mark it.
     */
    private val titleViews = ConcurrentHashMap<Int, CommonTextView>()

    override fun getItemCount(): Int {
        return dataList.size
    }

    fun scrollIndicatorTo(index: Int, rvIndicator: RecyclerView) {
        val titleView = titleViews[index]
        val wm = AppUtils.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outSize = Point()
        wm.defaultDisplay.getSize(outSize)
        // Both limits come from the screen width. For example, 1080 px gives 216 for the left
        // limit and 810 for the right one.
        val wRight = outSize.x / 5
        val titleLeft = outSize.x * 3 / 4
        if (titleView != null) {
            val location = intArrayOf(0, 0)
            titleView.getLocationOnScreen(location)//获取在整个屏幕内的绝对坐标

            // The title's left edge is in the first fifth of the screen, so it scrolls back until
            // the item two places earlier shows, clamped at 0. The last index scrolls to itself.
            if (location[0] < wRight) {
                //左边被截取了
                if (index - 2 < 0) {
                    rvIndicator.smoothScrollToPosition(0)
                } else if (index == dataList.size - 1) {
                    rvIndicator.smoothScrollToPosition(dataList.size - 1)
                } else {
                    rvIndicator.smoothScrollToPosition(index - 2)
                }
            }

            // The title's right edge is past three quarters of the width, so it scrolls two items
            // forward, clamped to the last item. For example, with 10 items and index 7, 9 < 9
            // fails, so it scrolls to 9. Both checks can fire for one title.
            if (location[0] + titleView.width > titleLeft) {
                //在指示标最右边被截取了
                //右侧要滑出屏幕，要移动到index+2前面
                if (index + 2 < dataList.size - 1) {
                    rvIndicator.smoothScrollToPosition(index + 2)
                } else {
                    rvIndicator.smoothScrollToPosition(dataList.size - 1)
                }
            }
        }
    }

    fun updateSelection(position: Int) {
        for ((pos, textview) in titleViews) {
            textview.isSelected = pos == position
        }
        // The rebind is needed because styling is applied only in onBindViewHolder, which reads
        // the flags just set.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as ItemViewHolder
        val data = dataList[position]
        titleViews[position] = holder.title
        // Titles equal to d3d, ignoring case, get a drawable background and a scale instead of
        // text. The other titles switch between 21 sp fully opaque and 15 sp at half alpha.
        if (holder.title.isSelected) {
            if (data.title.equals("d3d", true)) {
                holder.title.setBackgroundResource(R.drawable.shape_hot)
                holder.title.scaleX = 1.0f
                holder.title.scaleY = 1.0f
            } else {
                holder.title.text = data.title
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
                holder.title.alpha = 1f
            }
        } else {
            if (data.title.equals("d3d", true)) {
                holder.title.setBackgroundResource(R.drawable.shape_hot)
                holder.title.scaleX = 0.82f
                holder.title.scaleY = 0.82f
            } else {
                holder.title.text = data.title
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                holder.title.alpha = 0.5f
            }
        }

        holder.container.setOnClickListener(PositionClickListener(this, position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_banner_indicator, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Each position is its own view type, so a holder is reused only for the same position and the
     * cached title view stays tied to it.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container = itemView.findViewById<ConstraintLayout>(R.id.container)
        val title = itemView.findViewById<CommonTextView>(R.id.tv_title)
    }
}
