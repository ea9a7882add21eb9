/*
 * Drives the home banner carousel as it scrolls. On each scroll-state change it reads the snapped
 * item's adapter position and reduces it modulo the item count to a data index, storing both on
 * the activity. Once scrolling is idle it syncs the indicator, both titles, the current resource,
 * video playback, the item icon and the use button. While scrolling, onScrolled scales and fades
 * each child by its distance from the centred slot and passes that ratio on to the activity's
 * border and text updates.
 */
package app.banner

import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import app.statistics2.StatisticsBean
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.home.HomeActivity
import app.crash.AppUtils

/**
 * desc: banner列表滚动监听
 */
class BannerScrollListener(private val holder: GalleryObserver<*>, private val indicator: IndicatorAdapter): RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Assumes a snap view is found whenever children exist, because pos and layoutMode are
        // unwrapped with !!.
        if (recyclerView.childCount > 0) {
                val currentSnapView = holder.activity.snapHelper.findSnapView(holder.layoutManager)
                val pos = currentSnapView?.layoutParams?.let { (it as RecyclerView.LayoutParams).viewAdapterPosition }
                // Maps the looped position to a data index; e.g. 5 items and position 27 give 2.
                val layoutMode = pos?.rem(holder.indicatorRef.element.size)
                holder.activity.currentPos = pos!!
                holder.activity.layoutMode = layoutMode!!
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The item's parentPosition picks which indicator group is highlighted and
                    // scrolled into view.
                    val adapterPosition = holder.indicatorRef.element[layoutMode].parentPosition
                    indicator.updateSelection(adapterPosition)
                    indicator.scrollIndicatorTo(adapterPosition,  holder.activity.findViewById<RecyclerView>(
                        R.id.rv_indicator))
                    // tv_border and tv_border1 both receive the same title.
                    holder.activity.findViewById<CommonTextView>(R.id.tv_border).text =  holder.indicatorRef.element[
                            holder.activity.layoutMode].title
                    holder.activity.findViewById<CommonTextView>(R.id.tv_border1).text =  holder.indicatorRef.element[
                            holder.activity.layoutMode].title
                    holder.activity.resourceId = holder.indicatorRef.element[holder.activity.layoutMode].id
                    holder.activity.filterType = holder.indicatorRef.element[holder.activity.layoutMode].resourceType

                    // resume the video of the snapped item from its saved position
                    for (entry in holder.galleryRef.element!!.viewHolders.entries) {
                        // Only the holder keyed by the snapped adapter position resumes; the
                        // others are untouched.
                        if (entry.key == pos) {
                            val video = entry.value.videoView
                            if (video != null) {
                                // Seeks to the saved position first so playback continues where it
                                // stopped.
                                video.player?.seekTo(video.savedPosition)
                                video.player?.start()
                            }
                        }
                    }

                    holder.activity.viewModel.resolveItemIcon(
                        holder.indicatorRef.element[holder.activity.layoutMode]
                    )
                    //添加弹窗打点
                    if (holder.activity.isBannerLayout){
                        // In the banner layout the button turns into a subscribe button and a
                        // subscription entry event is logged on each idle snap.
                        holder.activity.findViewById<CommonTextView>(R.id.home_use_btn).setTextColor(Color.parseColor("#713500"))
                        holder.activity.findViewById<CommonTextView>(R.id.home_use_btn).text = holder.activity.getString(R.string.common_subscribe)
                        holder.activity.findViewById<CommonTextView>(R.id.home_use_btn).setBackgroundResource(R.drawable.yearly_bg)
                        AppUtils.logEvent(StatisticsBean("f000_sub_ent", entrance = "11", tab = "1"))
                    }
                    else{
                        // Otherwise the regular use-selection text, colour and background are
                        // restored.
                        holder.activity.findViewById<CommonTextView>(R.id.home_use_btn).setTextColor(
                            holder.activity.resources.getColor(R.color.white_100))
                        holder.activity.findViewById<CommonTextView>(R.id.home_use_btn).text = holder.activity.getString(R.string.home_use_selection)
                        holder.activity.findViewById<CommonTextView>(R.id.home_use_btn).setBackgroundResource(R.drawable.shape_rect_20_linear_7b3ff0_d56bf5)
                    }

                }
        }

        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val childCount = recyclerView.childCount
        val width = recyclerView.getChildAt(0).width
        // Side gap when a child of that width is centred; e.g. list 1080 and child 800 give 140.
        val padding = (recyclerView.width - width) / 2

        for (j in 0 until childCount) {
            val v = recyclerView.getChildAt(j)
            //往左 从 padding 到 padding-width
            if (v.left <= padding) {
                var rate = 0f
                // Left side: rate rises from 0 at padding to 1 once the child has moved a full
                // width further left and is clamped to 1 beyond that. E.g. padding 140, width 800,
                // left -260: (140+260)/800 = 0.5.
                if (v.left >= padding - v.width) {
                    rate = (padding - v.left) * 1f / v.width
                } else {
                    rate = 1f
                }
                // Scale runs from 1 down to 0.9 and alpha follows it.
                v.scaleY = 1 - rate * 0.1f
                v.alpha = v.scaleY
                // While scrolling left, a rate of exactly 0 is passed on as 1; the scale already
                // set is unaffected.
                if (dx > 0) {
                    if (rate == 0f) {
                        rate = 1f
                    }
                }
                // E.g. rate 0.5 sends (0.5, 0.5) and (0.85, 1.1).
                holder.activity.updateBorder(
                    (1f - rate) to rate,
                    1f - rate * 0.3f to 1.2f - rate * 0.2f
                )
                // This runs once per child, so the last child in the loop supplies the final
                // border and text values.
                holder.activity.updateBannerText(rate,dx,holder.activity.layoutMode,holder.indicatorRef.element)
            } else {
                //往右 从 padding 到 recyclerView.getWidth() - padding
                var rate = 0f
                if (v.left <= recyclerView.width - padding) {
                    // Right side: e.g. list 1080, padding 140, child 800, left 540: (940-540)/800
                    // = 0.5, giving scale 0.95. A child beyond width minus padding keeps rate 0
                    // and scale 0.9.
                    rate = (recyclerView.width - padding - v.left) * 1f / v.width
                }
                v.scaleY = 0.9f + rate * 0.1f
                v.alpha = v.scaleY
                /**
                 * dx > 0 : left scroll
                 * dx < 0 : right scroll
                 */
                if (dx > 0) {
                    if (rate == 0f) {
                        rate = 1f
                    }
                }
                holder.activity.updateBorder(
                    (1f - rate) to rate,
                    1f - rate * 0.3f to 1.2f - rate * 0.2f
                )

                holder.activity.updateBannerText(rate,dx,holder.activity.layoutMode,holder.indicatorRef.element)

            }
        }
    }
}
