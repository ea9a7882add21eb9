/*
 * Callbacks for a banner item being attached to its container and being selected.
 */
package app.ui.banner;

import android.view.ViewGroup;

public interface BannerEventListener {
    void onItemAttached(ViewGroup container);

    void onItemSelected(int position);
}
