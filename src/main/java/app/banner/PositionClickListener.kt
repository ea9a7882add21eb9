/*
 * Reports a click at the bound position to the adapter's listener, then selects that position.
 */
package app.banner

import android.view.View

class PositionClickListener(
    private val adapter: IndicatorAdapter,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.itemClickListener?.onItemClick(position)
        adapter.updateSelection(position)
    }
}
