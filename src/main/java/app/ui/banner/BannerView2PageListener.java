/*
 * Relays ViewPager page events from a BannerView2 to its listeners and keeps page media in step
 * with the selection. On selection it reduces the raw position to an item index and stores it as
 * currentPosition. With more than one item it reschedules the next automatic page, then notifies
 * the event listener and the page change listener. Finally it walks the adapter's active views:
 * the selected page restarts its video from 0 and resets its Lottie animation, while the other
 * pages pause their video.
 */
package app.ui.banner;

import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.dordedex.snapcam.R;
import com.dordedex.snapcam.utils.bannerview.BannerView2;
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView;
import com.dordedex.snapcam.utils.bannerview.view.RatioVideoView2;

public class BannerView2PageListener implements ViewPager.OnPageChangeListener {

    public final BannerView2 bannerView;

    public BannerView2PageListener(BannerView2 bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (bannerView.pageChangeListener != null) {
            // Here the page change listener receives the raw pager position, while onPageSelected
            // passes it the reduced index.
            bannerView.pageChangeListener.onPageScrolled(position);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The adapter must hold items, because modulo by a zero count throws ArithmeticException.
        // Example: 4 items and raw position 9 give index 1.
        int index = position % bannerView.adapter.getItemCount();
        bannerView.currentPosition = index;

        //reset
        if (bannerView.adapter.getItemCount() > 1) {
            // scheduleNextPage receives the pager's raw current item rather than the reduced
            // index.
            BannerView2.scheduleNextPage(bannerView, bannerView.viewPager.getCurrentItem());
        }

        if (bannerView.listener != null) {
            bannerView.listener.onItemSelected(index);
        }

        if (bannerView.pageChangeListener != null) {
            bannerView.pageChangeListener.onPageSelected(index);
        }

        SparseArray<View> activeViews = bannerView.adapter.activeViews;
        // Entries are read by key i from 0 to size-1, matching the item indices that BannerAdapter
        // uses as keys; a key not present returns null and is skipped.
        for (int i = 0; i < activeViews.size(); i++) {
            View itemView = activeViews.get(i);
            if (itemView != null) {
                View playView = itemView.findViewById(R.id.video_player);
                if (playView != null && playView.getVisibility() == View.VISIBLE) {
                    // Both video view types get the same treatment: the selected page seeks to 0
                    // and then starts, while other pages pause. Player calls are guarded because
                    // player may be null.
                    if (itemView.findViewById(R.id.video_player) instanceof RatioVideoView) {
                        RatioVideoView videoView = itemView.findViewById(R.id.video_player);
                        if (i == bannerView.currentPosition) {
                            if (videoView.player != null) {
                                videoView.player.seekTo(0);
                            }
                            if (videoView.player != null) {
                                videoView.player.start();
                            }
                        } else {
                            videoView.pause();
                        }
                    } else if (itemView.findViewById(R.id.video_player) instanceof RatioVideoView2) {
                        RatioVideoView2 videoView = itemView.findViewById(R.id.video_player);
                        if (i == bannerView.currentPosition) {
                            if (videoView.player != null) {
                                videoView.player.seekTo(0);
                            }
                            if (videoView.player != null) {
                                videoView.player.start();
                            }
                        } else {
                            if (videoView.player != null) {
                                videoView.player.pause();
                            }
                            if (videoView.player != null) {
                                videoView.player.getCurrentPosition();
                            }
                        }
                    }
                }

                LottieAnimationView lottieAnimationView = itemView.findViewById(R.id.lottieView);
                if (lottieAnimationView != null && lottieAnimationView.getVisibility() == View.VISIBLE) {
                    if (i == bannerView.currentPosition) {
                        lottieAnimationView.setProgress(0);
                        lottieAnimationView.g();
                    } else {
                        lottieAnimationView.a();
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
