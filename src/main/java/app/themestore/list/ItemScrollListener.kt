/*
 * Makes the category strip follow the item strip while the user scrolls it. scrollingFlag turns on
 * at DRAGGING and turns off only at IDLE, so the settling after a fling still updates the
 * categories. A programmatic smooth scroll goes from idle straight to settling, so it never
 * changes the selection here.
 */
package app.themestore.list

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.crash.Logger

internal class ItemScrollListener(
    private val controller: ThemeStoreSyncController,
) : RecyclerView.OnScrollListener() {
    private var scrollingFlag = false

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                Logger.logChunked("ItemHelper", "idle")
                scrollingFlag = false
            }

            RecyclerView.SCROLL_STATE_DRAGGING -> {
                Logger.logChunked("ItemHelper", "dragging")
                scrollingFlag = true
            }

            RecyclerView.SCROLL_STATE_SETTLING -> {
                Logger.logChunked("ItemHelper", "setting")
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (!scrollingFlag) {
            return
        }
        // Reads the leading edge in the direction of travel: the last visible item when moving
        // forward (dx > 0), otherwise the first, including when dx is 0.
        val visibleItemPosition = if (dx > 0) {
            (controller.itemRecyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
        } else {
            (controller.itemRecyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        }
        // Position 0 and the separator rows have no entry, and neither does -1 from an empty
        // layout, so they give null and leave the categories as they are.
        val visibleGroupIndex = controller.itemToGroup[visibleItemPosition]
        val selectedGroupPosition = controller.groupAdapter.getSelectedPosition()
        // Category positions match group indexes because the groups list is filled in the same
        // order, so the two values can be compared directly.
        if (visibleGroupIndex == null || selectedGroupPosition != visibleGroupIndex) {
            if (visibleGroupIndex != null) {
                controller.groupRecyclerView.smoothScrollToPosition(visibleGroupIndex)
                controller.groupAdapter.setSelectedPosition(visibleGroupIndex)
            }
        }
    }
}
