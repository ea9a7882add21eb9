/*
 * Passes item-strip events on to the controller's listener and keeps both strips' highlights in
 * step.
 */
package app.themestore.list

import app.themestore.ThemeItem
import app.unlock.UnlockRouter

internal class ItemEventBridge(
    private val controller: ThemeStoreSyncController,
) : ThemeStoreAdapter.Listener {
    override fun onItemClick(position: Int, themeStoreItem: ThemeItem) {
        // Only VIP items tapped without a subscription are highlighted here; other taps only
        // scroll and notify.
        if (themeStoreItem.isVip && !UnlockRouter.isSubscribed()) {
            controller.highlightItem(position)
        }
        controller.itemRecyclerView.smoothScrollToPosition(position)
        controller.listener?.onItemClicked(position, themeStoreItem)
    }

    /**
     * Clearing resets both adapters to -1, so no item or category stays highlighted.
     */
    override fun onSelectionChanged() {
        controller.listener?.onCleared()
        controller.itemAdapter.setSelectedPosition(-1)
        controller.groupAdapter.setSelectedPosition(-1)
    }

    override fun onSelectedItemClick(themeStoreItem: ThemeItem) {
        controller.listener?.onItemSelected(themeStoreItem)
    }
}
