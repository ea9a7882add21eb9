/*
 * Turns a category tap into scrolling: the category strip moves to the tapped row, and the item
 * strip moves to that category's first item, one past the slot stored in groupToItemPosition.
 */
package app.themestore.list

internal class GroupEventBridge(
    private val controller: ThemeStoreSyncController,
) : GroupAdapter.GroupClickListener {
    override fun onGroupSelected(groupIndex: Int, position: Int) {
        controller.groupRecyclerView.smoothScrollToPosition(position)
        val firstGroupPosition = controller.groupToItemPosition[position]
        if (firstGroupPosition != null) {
            try {
                controller.itemRecyclerView.smoothScrollToPosition(firstGroupPosition + 1)
            } catch (exception: Exception) {
                controller.itemRecyclerView.smoothScrollToPosition(firstGroupPosition)
            }
        }
    }
}
