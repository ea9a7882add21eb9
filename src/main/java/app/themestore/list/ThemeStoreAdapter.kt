/*
 * Binds a RecyclerView list of header, theme and footer rows, giving each theme row a progress,
 * VIP-selected, selected or idle look. Callers push download progress by theme id through
 * updateProgress and clearProgress, which find the row through positionById and refresh just that
 * row, while setSelectedPosition refreshes the old and new selected rows. Binding reads these maps
 * and the selected position to pick each row's state, and clicks are posted to the main thread and
 * reported through Listener.
 */
package app.themestore.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.task.TaskExecutor
import app.themestore.ThemeItem
import app.unlock.UnlockRouter
import app.crash.AppUtils
import com.bumptech.glide.Glide
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.list.ResourceItemView
import java.util.concurrent.ConcurrentHashMap

class ThemeStoreAdapter(
    private val context: Context,
    private val showDownloadTag: Boolean = true,
    private val showAdjustIcon: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The runtime type of each element picks its row kind: Int for a header, ThemeItem for a
     * theme, anything else for a footer.
     */
    val items: MutableList<Any> = ArrayList()
    /**
     * Maps a theme id to its adapter position; this class only reads it, so an id with no entry
     * gets no row refresh.
     */
    var positionById = hashMapOf<Int, Int>()
    /**
     * An id present here marks a download in progress; a value of 100 is removed the next time its
     * row binds.
     */
    var progressById = ConcurrentHashMap<Int, Int>()

    /**
     * -1 means no row is selected.
     */
    private var selectedPosition = -1

    /**
     * Volatile so a write from a click handler is seen by reads on other threads.
     */
    @Volatile
    var lastClickedPosition = -1

    var listener: Listener? = null

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Int -> TYPE_HEADER_VIEW
            is ThemeItem -> TYPE_ITEM_VIEW
            else -> TYPE_FOOTER_VIEW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER_VIEW -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_theme_store_header_on_ram, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_ITEM_VIEW -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_theme_store_item_on_ram, parent, false)
                ItemViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_theme_store_footer_on_ram, parent, false)
                val holder = FooterViewHolder(view)
                view.tag = holder
                view.setOnClickListener(null)
                holder
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            // The position is captured at bind time; a header click reports onSelectionChanged
            // only when the header is not the selected row.
            AppUtils.onClick(holder.itemView) {
                TaskExecutor.postOnMain {
                    lastClickedPosition = position
                    if (position != selectedPosition) {
                        listener?.onSelectionChanged()
                    }
                }
            }
        } else if (holder is FooterViewHolder) {

        } else if (holder is ItemViewHolder) {
            val item = items[position] as ThemeItem

            Glide.with(context).load(item.thumbnailIconUrl).into(holder.resourceView)

            holder.nameText.text = item.name
            holder.resourceView.showDownloadTag = showDownloadTag
            holder.resourceView.setResourceItem(item)

            // State precedence: a selected VIP theme without a subscription shows VIP_SELECTED and
            // ignores download progress; otherwise progress decides first, then selection.
            if (selectedPosition == position && item.isVip && !UnlockRouter.isSubscribed()) {
                holder.resourceView.setState(ResourceItemView.ItemState.VIP_SELECTED)
                holder.nameText.visibility = View.VISIBLE
                holder.background.visibility = View.INVISIBLE
                holder.adjustIcon.visibility = View.INVISIBLE
            } else {
                val progress = progressById[item.id]
                if (progress != null) {
                    if (progress != 100) {
                        holder.resourceView.setState(ResourceItemView.ItemState.PROGRESS)
                        holder.resourceView.currentProgress = progress

                        holder.nameText.visibility = View.VISIBLE
                        holder.background.visibility = View.INVISIBLE
                        holder.adjustIcon.visibility = View.INVISIBLE
                    } else {
                        // A finished download drops its entry here, so the check below falls
                        // through to SELECTED or IDLE and overrides these visibilities; for
                        // example, a selected row reaching 100 shows SELECTED.
                        progressById.remove(item.id)

                        holder.nameText.visibility = View.VISIBLE
                        holder.background.visibility = View.INVISIBLE
                        holder.adjustIcon.visibility = View.INVISIBLE
                    }
                }

                if (progressById[item.id] == null) {
                    if (position == selectedPosition) {
                        holder.resourceView.setState(ResourceItemView.ItemState.SELECTED)

                        holder.nameText.visibility = View.INVISIBLE
                        holder.background.visibility = View.VISIBLE
                        if (showAdjustIcon) {
                            holder.adjustIcon.visibility = View.VISIBLE
                        }
                    } else {
                        holder.resourceView.setState(ResourceItemView.ItemState.IDLE)

                        holder.nameText.visibility = View.VISIBLE
                        holder.background.visibility = View.INVISIBLE
                        holder.adjustIcon.visibility = View.INVISIBLE
                    }
                }
            }

            AppUtils.onClick(holder.itemRoot) {
                TaskExecutor.postOnMain {
                    lastClickedPosition = position

                    // Clicking another row reports onItemClick; clicking the selected row reports
                    // onSelectedItemClick only when it shows SELECTED and showAdjustIcon is set,
                    // so a VIP_SELECTED or downloading row ignores the click.
                    if (position != selectedPosition) {
                        listener?.onItemClick(position, item)
                    } else if (holder.resourceView.currentState == ResourceItemView.ItemState.SELECTED) {
                        if (showAdjustIcon) {
                            listener?.onSelectedItemClick(item)
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Removal sits in try so the row refresh in finally runs even if it throws.
     */
    fun clearProgress(itemId: Int) {
        try {
            progressById.remove(itemId)
        } catch (e: Exception) {
            // ignored; the item is refreshed below either way
        } finally {
            positionById[itemId]?.let {
                notifyItemChanged(it)
            }
        }
    }

    /**
     * Notifies both the old and the new selected rows so each rebinds; for example, moving from 2
     * to 5 refreshes row 2 to IDLE and row 5 to SELECTED when neither is downloading. The rebinds
     * run on a later layout pass, so they read the updated selectedPosition.
     */
    fun setSelectedPosition(position: Int) {
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition)
        }

        if (position != -1) {
            notifyItemChanged(position)
        }

        selectedPosition = position
    }

    /**
     * Stores the value, then rebinds the row if its position is known; for example,
     * updateProgress(7, 40) with positionById[7] = 3 redraws row 3 in PROGRESS at 40, and a later
     * 100 returns it to IDLE or SELECTED.
     */
    fun updateProgress(itemId: Int, progress: Int) {
        progressById[itemId] = progress

        positionById[itemId]?.let {
            notifyItemChanged(it)
        }
    }

    interface Listener {
        fun onItemClick(position: Int, item: ThemeItem)
        fun onSelectedItemClick(item: ThemeItem)
        fun onSelectionChanged()
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val resourceView: ResourceItemView = itemView.findViewById(R.id.iv_icon)
        val nameText: TextView = itemView.findViewById(R.id.tv_name)
        val adjustIcon: ImageView = itemView.findViewById(R.id.iv_adjust)
        val background: View = itemView.findViewById(R.id.bg)
        val itemRoot: View = itemView
    }

    companion object {
        private const val TYPE_HEADER_VIEW = 0
        private const val TYPE_ITEM_VIEW = 1
        private const val TYPE_FOOTER_VIEW = 2
    }
}
