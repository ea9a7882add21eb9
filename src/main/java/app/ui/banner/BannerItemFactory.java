/*
 * Builds a page view for a position, then binds an item into that view.
 */
package app.ui.banner;

import android.content.Context;
import android.view.View;

public interface BannerItemFactory<T> {
    View createView(Context context, int position);
    void bindView(Context context, T item, int position, View view);
}
