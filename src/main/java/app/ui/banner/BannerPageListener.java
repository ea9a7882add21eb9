/*
 * Page listener for a BannerView whose scroll callbacks are empty. onPageSelected runs throw null,
 * which raises a NullPointerException, whenever the view's real count is above zero, and otherwise
 * returns.
 */
package app.ui.banner;

import androidx.viewpager.widget.ViewPager;

import com.dordedex.snapcam.utils.bannerview.BannerView;

public class BannerPageListener implements ViewPager.OnPageChangeListener {

    public final BannerView bannerView;

    public BannerPageListener(BannerView bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (bannerView.getRealCount() > 0) {
            throw null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
