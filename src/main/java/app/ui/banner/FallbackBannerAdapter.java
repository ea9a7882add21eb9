/*
 * PagerAdapter with the same state as BannerAdapter: a factory, a view cache, an active-view map
 * and a primary view. It reports a page count of 0, so a ViewPager using it has no pages to show.
 * Cached views carry their factory in the view tag, which instantiateItem restores before
 * re-adding the view to the container.
 */
package app.ui.banner;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public class FallbackBannerAdapter<T> extends PagerAdapter {

    public Context context;
    public BannerItemFactory<T> factory;
    public boolean infinite;

    public FallbackItemListener itemListener;

    public View primaryView;

    public SparseArray<View> views = null;
    public SparseArray<View> activeViews = null;

    public FallbackBannerAdapter(Context context, boolean infinite) {
        this.context = context;
        this.infinite = infinite;

        views = new SparseArray<>();
        activeViews = new SparseArray<>();
    }

    public interface FallbackItemListener {
    }

    // this adapter never holds any item
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return super.getItemPosition(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        int realPosition = position % 0;

        View view = views.get(realPosition);
        if (view == null) {
            factory.createView(context, realPosition);
            throw null;
        }
        // The factory stored in the cached view's tag replaces the adapter's current one.
        factory = (BannerItemFactory<T>) view.getTag();

        // A view can have only one parent, so it is detached from any previous container before
        // being added.
        ViewGroup viewParent = (ViewGroup) view.getParent();
        if (viewParent != null) {
            viewParent.removeView(view);
        }
        container.addView(view);

        activeViews.put(realPosition, view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        views.put(position % 0, (View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Keeps the object the pager last reported as its current page.
        primaryView = (View) object;
    }
}
