/*
 * Forwards a banner click to the adapter's current listener, using the index captured at bind
 * time.
 */
package app.banner

import android.view.View

class BannerClickListener(private val adapter: BannerAdapter, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.listener?.run {
            onItemClick(position)
        }
    }
}
