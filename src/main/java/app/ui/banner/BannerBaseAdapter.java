/*
 * Abstract generic PagerAdapter base declaring only an empty nested ItemCallback interface.
 */
package app.ui.banner;

import androidx.viewpager.widget.PagerAdapter;

public abstract class BannerBaseAdapter<T> extends PagerAdapter {

    public interface ItemCallback {
    }
}
