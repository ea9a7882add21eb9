/*
 * Pages a list of items through a ViewPager, optionally without end. With infinite set, the pager
 * sees Integer.MAX_VALUE pages and each raw position is reduced modulo the item count: for 3
 * items, position 7 shows item 1. Each item's view comes from the BannerItemFactory, is cached in
 * views when the pager destroys it, and is reused on the next instantiation. activeViews keeps the
 * latest view per item for the page listeners.
 */
package app.ui.banner;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class BannerAdapter<T> extends PagerAdapter {

    public Context context;
    public BannerItemFactory<T> factory;
    public boolean needsRefresh = false;
    public boolean infinite;

    public OnItemClickListener itemClickListener;

    public List<T> items;

    public View primaryView;

    public SparseArray<View> views = null;
    public SparseArray<View> activeViews = null;

    public BannerAdapter(Context context, boolean infinite) {
        this.context = context;
        this.infinite = infinite;

        views = new SparseArray<>();
        activeViews = new SparseArray<>();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getCount() {
        int count;
        if (infinite) {
            count = Integer.MAX_VALUE;
        } else {
            count = getItemCount();
        }
        return count;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Setting needsRefresh makes every page report POSITION_NONE, so on notifyDataSetChanged
        // the pager drops and re-requests every page.
        if (needsRefresh) {
            return POSITION_NONE;
        } else {
            return super.getItemPosition(object);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // items must be non-empty here, because the modulo throws ArithmeticException when
        // getItemCount() is 0.
        int realPosition = position % getItemCount();

        View view = views.get(realPosition);
        if (view == null) {
            view = factory.createView(context, realPosition);
            T item = items.get(realPosition);
            factory.bindView(context, item, realPosition, view);
            view.setTag(factory);
            // The listener keeps the raw position; BannerClickListener reduces it with the item
            // count at click time.
            view.setOnClickListener(new BannerClickListener(this, position));
        } else {
            // A cached view brings back the factory stored in its tag, replacing the adapter's
            // current factory.
            factory = (BannerItemFactory<T>) view.getTag();
        }

        // A view can have only one parent, so a cached view still attached elsewhere is detached
        // before being added.
        ViewGroup viewParent = (ViewGroup) view.getParent();
        if (viewParent != null) {
            viewParent.removeView(view);
        }
        container.addView(view);

        int key = position % getItemCount();
        activeViews.put(key, view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        int key = position % getItemCount();
        // The view is cached but not removed from the container; the next instantiateItem detaches
        // it.
        views.put(key, (View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        primaryView = (View) object;
    }
}
