/*
 * Connects an item strip and a category strip built from the same ThemeGroup and keeps their
 * selections in sync. The constructor builds three lookup maps, fills both adapters, and attaches
 * layout managers, decorations, the scroll listener and the two event bridges. After that, the
 * public methods move the selection by item id. In the item list, position 0 is the -1 "none"
 * entry, followed by each category's children, with the category object placed as a separator
 * before every category except the first.
 */
package app.themestore.list

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.themestore.ThemeGroup
import app.themestore.ThemeItem
import com.dordedex.snapcam.edit.list.CenterLayoutManger

class ThemeStoreSyncController(
    context: Context,
    themeStoreGroup: ThemeGroup,
    val itemAdapter: ThemeStoreAdapter,
    val groupAdapter: GroupAdapter,
    val itemRecyclerView: RecyclerView,
    val groupRecyclerView: RecyclerView,
) {
    internal var listener: ThemeStoreListener? = null
    /**
     * For each group index, holds the position just before its first child: 0 (the none entry) for
     * the first group, and the separator position for the others.
     */
    val groupToItemPosition = HashMap<Int, Int>()
    /**
     * Has keys only for child positions; the none entry and the separators are missing, so lookups
     * for them return null.
     */
    val itemToGroup = HashMap<Int, Int>()
    val idToPosition = HashMap<Int, Int>()

    /**
     * Example: categories with 2 and 3 children give items [-1, a1, a2, G2, b1, b2, b3],
     * groupToItemPosition {0:0, 1:3}, and itemToGroup {1:0, 2:0, 4:1, 5:1, 6:1}. If the first
     * category is empty, itemIndex stays 0, so the next category gets no separator.
     */
    init {
        var groupIndex = 0
        var itemIndex = 0
        idToPosition[-1] = 0
        for (i in themeStoreGroup.children) {
            if (itemIndex != 0) {
                ++itemIndex
            }
            groupToItemPosition[groupIndex] = itemIndex
            for (j in i.children) {
                itemToGroup[++itemIndex] = groupIndex
                idToPosition[j.id] = itemIndex
            }
            ++groupIndex
        }
        itemRecyclerView.layoutManager = CenterLayoutManger(context, 0, false, null, 0, 0)
        itemRecyclerView.addItemDecoration(ItemSpacingDecoration())
        itemAdapter.items.clear()
        itemAdapter.items.add(-1)
        itemAdapter.positionById[-1] = 0
        // This loop repeats the first loop's increment rules exactly, so idToPosition and
        // positionById match the real list positions.
        itemIndex = 0
        for (i in themeStoreGroup.children) {
            if (itemIndex != 0) {
                ++itemIndex
                itemAdapter.items.add(i)
            }
            for (j in i.children) {
                ++itemIndex
                itemAdapter.items.add(j)
                itemAdapter.positionById[j.id] = itemIndex
            }
        }
        itemRecyclerView.adapter = itemAdapter
        groupRecyclerView.layoutManager = CenterLayoutManger(context, 0, false, null, 0, 0)
        groupRecyclerView.addItemDecoration(GroupSpacingDecoration())
        groupAdapter.groups.clear()
        for (i in themeStoreGroup.children) {
            groupAdapter.groups.add(i)
        }
        groupRecyclerView.adapter = groupAdapter
        (itemRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        (groupRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // The scroll listener and the bridges are attached last, after both adapters are filled
        // and set.
        itemRecyclerView.addOnScrollListener(ItemScrollListener(this))
        itemAdapter.listener = ItemEventBridge(this)
        groupAdapter.groupClickListener = GroupEventBridge(this)
    }

    /**
     * A null or -1 id clears both highlights and calls onCleared. An unknown id does nothing.
     * Otherwise both strips jump without animation, and the item is selected by clicking its row,
     * so the adapter's own click path runs.
     */
    fun scrollToItem(themeStoreItemId: Int?) {
        if (themeStoreItemId == null || themeStoreItemId == -1) {
            itemAdapter.setSelectedPosition(-1)
            groupAdapter.setSelectedPosition(-1)
            listener?.onCleared()
            return
        }
        val itemPosition = idToPosition[themeStoreItemId] ?: return
        itemRecyclerView.scrollToPosition(itemPosition)
        val groupPosition = itemToGroup[itemPosition]
        if (groupPosition != null) {
            groupRecyclerView.scrollToPosition(groupPosition)
            groupAdapter.setSelectedPosition(groupPosition)
        }
        val visibleHolder = itemRecyclerView.findViewHolderForAdapterPosition(itemPosition)
        if (visibleHolder != null) {
            visibleHolder.itemView.performClick()
            return
        }
        // If the row is not laid out yet, this waits for it to attach and then clicks it.
        itemRecyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                val viewHolder = itemRecyclerView.getChildViewHolder(view)
                val adapterPosition = viewHolder.adapterPosition
                if (adapterPosition == itemPosition) {
                    view.performClick()
                    // Removes every attach listener on the item strip, not just this one.
                    itemRecyclerView.clearOnChildAttachStateChangeListeners()
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {

            }
        })
    }

    /**
     * Rebinds one row by id; a null or unknown id is ignored.
     */
    fun refreshItem(themeStoreItemId: Int?) {
        if (themeStoreItemId == null) {
            return
        }
        val itemPosition = idToPosition[themeStoreItemId] ?: return
        itemAdapter.notifyItemChanged(itemPosition)
    }

    /**
     * position is an item-list position; the none entry and the separators map to no group, so
     * only the item is highlighted for them.
     */
    fun highlightItem(position: Int) {
        itemAdapter.setSelectedPosition(position)
        val groupPosition = itemToGroup[position]
        if (groupPosition != null) {
            groupAdapter.setSelectedPosition(groupPosition)
            groupRecyclerView.smoothScrollToPosition(groupPosition)
        }
    }

    /**
     * Animated version of scrollToItem that sets the highlights directly; it does not click and
     * does not call the listener, even when clearing with -1.
     */
    fun smoothScrollToItem(themeStoreItemId: Int?) {
        if (themeStoreItemId == null || themeStoreItemId == -1) {
            itemAdapter.setSelectedPosition(-1)
            groupAdapter.setSelectedPosition(-1)
            return
        }
        val itemPosition = idToPosition[themeStoreItemId] ?: return
        itemRecyclerView.smoothScrollToPosition(itemPosition)
        itemAdapter.setSelectedPosition(itemPosition)
        val groupPosition = itemToGroup[itemPosition]
        if (groupPosition != null) {
            groupRecyclerView.smoothScrollToPosition(groupPosition)
            groupAdapter.setSelectedPosition(groupPosition)
        }
    }

    fun setListener(listener: ThemeStoreListener) {
        this.listener = listener
    }

    interface ThemeStoreListener {
        fun onItemClicked(position: Int, themeStoreItem: ThemeItem)

        fun onItemSelected(themeStoreItem: ThemeItem)

        fun onCleared()
    }
}
