/*
 * Tracks whether the user is touching a BannerView2: down and move set its touching flag, while up
 * and cancel clear it. Returning false leaves the event unconsumed, so the view's own touch
 * handling still runs.
 */
package app.ui.banner;

import android.view.MotionEvent;
import android.view.View;

import com.dordedex.snapcam.utils.bannerview.BannerView2;

public class BannerTouchListener implements View.OnTouchListener {

    public final BannerView2 bannerView;

    public BannerTouchListener(BannerView2 bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                bannerView.touching = false;
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                bannerView.touching = true;
                break;
        }
        return false;
    }
}
