/*
 * Handles a tap on an indicator group: scrolls the gallery to that group's flag item inside the
 * loop copy currently shown, then scrolls the indicator list to the tapped group.
 */
package app.banner

import androidx.recyclerview.widget.RecyclerView
import com.dordedex.snapcam.R

class BannerIndicatorCallback(private val owner: GalleryObserver<*>, private val items: ArrayList<BannerGroup>, private val indicator: IndicatorAdapter):IndicatorAdapter.OnItemClickListener {
    override fun onItemClick(index: Int) {
        // currentPos minus layoutMode is the start of the current loop copy, since layoutMode is
        // currentPos modulo the item count; every group but index 0 also subtracts one.
        val offsetToFlag = owner.activity.currentPos - owner.activity.layoutMode - 1
        var targetPos = items[index].flagIndex + offsetToFlag
        if (index == 0) {
            val firstOffset = owner.activity.currentPos - owner.activity.layoutMode
            targetPos = items[index].flagIndex + firstOffset
        }
        owner.activity.findViewById<RecyclerView>(R.id.rv_gallery).smoothScrollToPosition(targetPos)
        val rvIndicator = owner.activity.findViewById<RecyclerView>(R.id.rv_indicator)
        indicator.scrollIndicatorTo(index, rvIndicator)
    }
}
