/*
 * Relays ViewPager page events from a BannerView3 to its indicator and page change listener, and
 * keeps page media in step with the selection. Scroll and scroll-state events pass straight
 * through with their raw values. On selection, the raw position is reduced to an item index and
 * stored in the view's itemCount field, and the indicator and listener receive that index. Each
 * active page view then restarts or pauses its video player and Lottie animation, depending on
 * whether its key equals the stored index. Unlike the BannerView2 listener, no automatic paging is
 * rescheduled.
 */
package app.ui.banner;

import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.dordedex.snapcam.R;
import com.dordedex.snapcam.utils.bannerview.BannerView3;
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView;
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView2;

import java.util.Objects;

public class BannerView3PageListener implements ViewPager.OnPageChangeListener {

    public final BannerView3 bannerView;

    public BannerView3PageListener(BannerView3 bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (bannerView.pageChangeListener != null) {
            bannerView.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // requireNonNull turns a missing adapter into an immediate NullPointerException before the
        // modulo. The item count must also be non-zero, or the modulo throws ArithmeticException.
        // Example: 5 items and raw position 12 give index 2.
        Objects.requireNonNull(bannerView.adapter);
        int index = position % bannerView.adapter.getItemCount();
        // The stored value is the selected index, which the loop below compares against each key.
        bannerView.itemCount = index;

        Objects.requireNonNull(bannerView.adapter);

        if (bannerView.indicator != null) {
            bannerView.indicator.onItemSelected(index);
        }

        if (bannerView.pageChangeListener != null) {
            bannerView.pageChangeListener.onPageSelected(index);
        }

        SparseArray<View> activeViews = bannerView.adapter.activeViews;
        // Keys 0 to size-1 are looked up, matching the item indices used as keys; a missing key
        // yields null and is skipped.
        for (int i = 0; i < activeViews.size(); i++) {
            View itemView = activeViews.get(i);
            if (itemView != null) {
                View playView = itemView.findViewById(R.id.video_player);
                // Only a visible video_player is touched; hidden players keep their current state.
                if (playView != null && playView.getVisibility() == View.VISIBLE) {
                    if (itemView.findViewById(R.id.video_player) instanceof RatioVideoView) {
                        RatioVideoView videoView = itemView.findViewById(R.id.video_player);
                        if (i == bannerView.itemCount) {
                            // getPlayer() is checked before each call since it may return null;
                            // the selected page seeks to 0 and starts, while other pages pause.
                            if (videoView.getPlayer() != null) {
                                videoView.getPlayer().seekTo(0);
                            }
                            if (videoView.getPlayer() != null) {
                                videoView.getPlayer().start();
                            }
                        } else {
                            videoView.pause();
                        }
                    } else if (itemView.findViewById(R.id.video_player) instanceof RatioVideoView2) {
                        RatioVideoView2 videoView = itemView.findViewById(R.id.video_player);
                        if (i == bannerView.itemCount) {
                            if (videoView.getPlayer() != null) {
                                videoView.getPlayer().seekTo(0);
                            }
                            if (videoView.getPlayer() != null) {
                                videoView.getPlayer().start();
                            }
                        } else {
                            if (videoView.getPlayer() != null) {
                                videoView.getPlayer().pause();
                            }
                            if (videoView.getPlayer() != null) {
                                videoView.getPlayer().getCurrentPosition();
                            }
                        }
                    }
                }

                LottieAnimationView lottieAnimationView = itemView.findViewById(R.id.lottieView);
                // On the matching page a visible animation is rewound to progress 0 and played.
                // Other pages are paused.
                if (lottieAnimationView != null && lottieAnimationView.getVisibility() == View.VISIBLE) {
                    if (i == bannerView.itemCount) {
                        lottieAnimationView.setProgress(0);
                        lottieAnimationView.playAnimation();
                    } else {
                        lottieAnimationView.pauseAnimation();
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (bannerView.pageChangeListener != null) {
            bannerView.pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
