/*
 * Marks a BannerView3 as paused while a finger is down or moving on it, and clears the mark on up
 * or cancel. Returning false leaves the event unconsumed, so the view's own touch handling still
 * runs.
 */
package app.ui.banner;

import android.view.MotionEvent;
import android.view.View;

import com.dordedex.snapcam.utils.bannerview.BannerView3;

public class BannerView3TouchListener implements View.OnTouchListener {

    public final BannerView3 bannerView;

    public BannerView3TouchListener(BannerView3 bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                bannerView.paused = false;
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                bannerView.paused = true;
                break;
        }
        return false;
    }
}
