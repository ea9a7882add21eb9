/*
 * Hosts a ViewPager banner inside a FrameLayout, configured from XML attributes and backed by a
 * BannerAdapter. Auto-scrolling is a loop that reschedules itself: scheduleNextPage posts
 * autoScrollRunnable on the shared handler. The runnable advances one page when autoPlay is on and
 * paused is off, then calls scheduleNextPage again with the current index. Per-page delays from
 * delayMillisList replace intervalMillis when the list is non-empty. Detaching from the window
 * empties the handler queue and releases the video players and Lottie animations found in the
 * adapter's active pages.
 */
package com.dordedex.snapcam.utils.bannerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.dordedex.snapcam.R;
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView;
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView2;

import app.crash.DensityUtils;
import app.ui.banner.BannerAdapter;
import app.ui.banner.BannerEventListener;
import app.ui.banner.BannerView3PageListener;
import app.ui.banner.BannerView3TouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BannerView3<T> extends FrameLayout {

    public Context context;
    public int itemCount;
    public ViewPager viewPager;
    public BannerAdapter<T> adapter;
    // selects which of the two banner layouts is inflated
    public boolean useDefaultLayout = true;
    public PageChangeListener pageChangeListener;
    public long intervalMillis;
    public boolean isInfinity = false;
    public boolean autoPlay = false;
    /**
     * When true, the loop keeps rescheduling itself but does not change the page.
     */
    public boolean paused = false;
    /**
     * Optional per-page delays in milliseconds, indexed by page index modulo the adapter's item
     * count; an empty list means every page waits intervalMillis.
     */
    public List<Long> delayMillisList = new ArrayList<>();
    /**
     * In this class it only carries autoScrollRunnable, so clearing all its messages stops the
     * loop.
     */
    public Handler handler = new Handler();
    public boolean showBottomShade = false;
    public BannerEventListener indicator;
    public Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling happens even when paused or when autoPlay is off; with autoPlay off,
            // scheduleNextPage posts nothing and the loop ends.
            int currentIndex = viewPager.getCurrentItem();
            if (autoPlay && !paused) {
                currentIndex += 1;
                viewPager.setCurrentItem(currentIndex, true);
            }

            scheduleNextPage(BannerView3.this, currentIndex);
        }
    };

    public BannerView3(Context context) {
        this(context, null);
    }

    public BannerView3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // Attributes come from the BannerView2 styleable. The defaults are no infinite paging, no
        // shade, no auto-play and a 6000 ms interval, and the array is recycled after reading.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BannerView2);
        isInfinity = typedArray.getBoolean(R.styleable.BannerView2_infinity, false);
        showBottomShade = typedArray.getBoolean(R.styleable.BannerView2_showBottomShade, false);
        autoPlay = typedArray.getBoolean(R.styleable.BannerView2_autoPlay, false);
        typedArray.getBoolean(R.styleable.BannerView2_needPageMargin, false);
        intervalMillis = typedArray.getInteger(R.styleable.BannerView2_intervalMillis, 6000);
        typedArray.recycle();

        int resLayout;
        // useDefaultLayout is read only here, so changing it after construction does not swap the
        // inflated layout.
        if (useDefaultLayout) {
            resLayout = R.layout.ui_view_banner2;
        } else {
            resLayout = R.layout.ui_view_banner2_1;
        }

        View view = LayoutInflater.from(getContext()).inflate(resLayout, this, true);
        viewPager = view.findViewById(R.id.pager);

        // The adapter keeps the infinity flag read here; setIsInfinity later changes only this
        // view's field.
        adapter = new BannerAdapter<>(context, isInfinity);
        viewPager.setAdapter(adapter);
        viewPager.setOnTouchListener(new BannerView3TouchListener(this));
        // Keeps two pages on each side of the current page attached instead of destroying them.
        viewPager.setOffscreenPageLimit(2);

        // The shade is added after the inflated layout, so it is drawn above the pager, pinned to
        // the bottom at 70 dp tall.
        if (this.showBottomShade) {
            ImageView imgBg = new ImageView(this.context);
            LayoutParams params = new LayoutParams(
                    0,
                    DensityUtils.dipToPx(70));
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            imgBg.setLayoutParams(params);
            imgBg.setScaleType(ImageView.ScaleType.FIT_XY);
            imgBg.setImageResource(R.drawable.image_shade_banner_bottom);
            addView(imgBg);
        }

        viewPager.addOnPageChangeListener(new BannerView3PageListener(this));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels any pending auto-scroll before releasing pages, so no page change runs on a
        // detached view.
        handler.removeCallbacksAndMessages(null);
        SparseArray<View> activeViews = adapter.activeViews;
        // SparseArray.get(i) looks up by key, so this visits the entries stored under keys 0
        // through size()-1; keys that are not present return null and are skipped.
        for (int i = 0; i < activeViews.size(); i++) {
            View view = activeViews.get(i);
            if (view == null) {
                continue;
            }
            if (view.findViewById(R.id.video_player) != null &&
                    view.findViewById(R.id.video_player).getVisibility() == View.VISIBLE) {
                if (view.findViewById(R.id.video_player) instanceof RatioVideoView) {
                    ((RatioVideoView) view.findViewById(R.id.video_player)).release();
                } else if (view.findViewById(R.id.video_player) instanceof RatioVideoView2) {
                    ((RatioVideoView2) view.findViewById(R.id.video_player)).releasePlayer();
                }
            }

            LottieAnimationView animationView = view.findViewById(R.id.lottieView);
            if (animationView != null && animationView.getVisibility() == View.VISIBLE) {
                animationView.cancelAnimation();
            }
        }
    }

    public void setDelayMillisList(List<Long> delayMillisList) {
        // Copies the elements into the existing list, so later changes to the caller's list do not
        // affect scheduling.
        this.delayMillisList.clear();
        this.delayMillisList.addAll(delayMillisList);
    }

    public void setIndicator(BannerEventListener indicator) {
        this.indicator = indicator;
        // Passing null just clears the field without notifying anything.
        if (indicator != null) {
            indicator.onItemAttached(this);
        }
    }

    public void setIsInfinity(boolean isInfinity) {
        this.isInfinity = isInfinity;
    }

    public void setNeedPageMargin(int value) {
        this.viewPager.setPageMargin(DensityUtils.dipToPx(value));
    }

    public void setOnPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setOnPageClickListener(BannerAdapter.OnItemClickListener listener) {
        adapter.itemClickListener = listener;
    }

    public static void scheduleNextPage(BannerView3 bannerView, int currentIndex) {

        long period = bannerView.intervalMillis;

        // An empty list means a wait of intervalMillis. Otherwise the delay is element
        // currentIndex % itemCount; for example, with 3 items and index 4 the delay is element 1.
        // The list must hold at least itemCount entries, and itemCount must be nonzero.
        if (bannerView.delayMillisList.isEmpty()) {
            period = bannerView.intervalMillis;
            // Clearing all handler messages before posting keeps at most one auto-scroll pending,
            // even when this is called repeatedly.
            bannerView.handler.removeCallbacksAndMessages(null);
            if (bannerView.autoPlay) {
                bannerView.handler.postDelayed(bannerView.autoScrollRunnable, period);
            }
        } else {
            Objects.requireNonNull(bannerView.adapter);
            period = (Long) bannerView.delayMillisList.get(currentIndex % bannerView.adapter.getItemCount());
            bannerView.handler.removeCallbacksAndMessages(null);
            if (bannerView.autoPlay) {
                bannerView.handler.postDelayed(bannerView.autoScrollRunnable, period);
            }
        }

    }

    public interface PageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
