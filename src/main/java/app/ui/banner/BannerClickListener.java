/*
 * Click handler bound to one raw pager position. On click, it reduces that position modulo the
 * adapter's item count and forwards the index to the adapter's item click listener, if one is set.
 */
package app.ui.banner;

import android.view.View;

public class BannerClickListener implements View.OnClickListener {

    public final BannerAdapter adapter;
    public final int position;

    public BannerClickListener(BannerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (adapter.itemClickListener != null) {
            adapter.itemClickListener.onItemClick(position % adapter.getItemCount());
        }
    }
}
