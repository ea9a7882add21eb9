/*
 * Refreshes each looped copy of one banner index in the adapter whenever the observed index
 * changes.
 */
package app.banner

import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

//T - Integer
class BannerIndexObserver(val adapterRef:Ref.ObjectRef<BannerAdapter?>):Observer<Int> {
    override fun onChanged(o: Int) {
        adapterRef.element?.apply {

            for (offset in 0 until loopMultiplier) {
                // Copy k of index o sits at size*k+o; e.g. 5 items, index 2: positions 2, 7, 12
                // and so on.
                val position = dataList.size * offset + o!!
                notifyItemChanged(position)

            }

        }
    }

}
