/*
 * Observes the selected edit feature. For each non-null value, it moves the feature pager to that
 * feature's page and records a per-feature analytics event. It then shows the matching bottom icon
 * at full opacity and dims the other four icons to 0.4. A null value is ignored, leaving the pager
 * and icons unchanged.
 */
package app.edit.obteren

import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import g.h.a.k.editor.EditFeature
import app.statistics2.StatisticsBean
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity

class ToolSelectionObserver(val activity: EditActivity) : Observer<EditFeature?> {
    override fun onChanged(value: EditFeature?) {
        value?.run {
            // The adapter maps the feature to its page index. ViewPager2's single-argument
            // setCurrentItem scrolls smoothly to that page.
            activity.findViewById<ViewPager2>(R.id.vp_feature)
                .setCurrentItem(activity.pagerAdapter.getPosition(value))
            // The when is used as an expression and has no else branch. A new EditFeature value
            // therefore needs its own branch here before the code compiles.
            val selectedView = when (this) {
                EditFeature.ADJUST -> {
                    AppUtils.trackEvent(StatisticsBean("c000_edit_adjust"))
                    activity.findViewById<ImageView>(R.id.iv_adjust_bottom)
                }

                EditFeature.ART -> {
                    AppUtils.trackEvent(StatisticsBean("c000_edit_obteren"))
                    activity.findViewById<ImageView>(R.id.iv_art)
                }

                EditFeature.FILTER -> {
                    AppUtils.trackEvent(StatisticsBean("c000_edit_filter"))
                    activity.findViewById<ImageView>(R.id.iv_filter)
                }

                EditFeature.STICKER -> {
                    AppUtils.trackEvent(StatisticsBean("c000_edit_lt_sticker"))
                    activity.findViewById<ImageView>(R.id.iv_sticker)
                }

                EditFeature.DYNAMIC -> {
                    AppUtils.trackEvent(StatisticsBean("c000_edit_effect_temp"))
                    activity.findViewById<ImageView>(R.id.iv_dynamic)
                }
            }
            // The selected icon is set back to full opacity, since an earlier selection may have
            // dimmed it.
            selectedView.alpha = 1f
            // Each of the five icons is compared with the selected view, and only the four
            // non-matching ones are dimmed. For example, selecting FILTER leaves iv_filter at 1
            // and sets iv_dynamic, iv_sticker, iv_art and iv_adjust_bottom to 0.4.
            activity.findViewById<ImageView>(R.id.iv_dynamic)
                .apply {
                    if (this != selectedView) {
                        alpha = 0.4f
                    }
                }
            activity.findViewById<ImageView>(R.id.iv_sticker)
                .apply {
                    if (this != selectedView) {
                        alpha = 0.4f
                    }
                }
            activity.findViewById<ImageView>(R.id.iv_art)
                .apply {
                    if (this != selectedView) {
                        alpha = 0.4f
                    }
                }
            activity.findViewById<ImageView>(R.id.iv_filter)
                .apply {
                    if (this != selectedView) {
                        alpha = 0.4f
                    }
                }
            activity.findViewById<ImageView>(R.id.iv_adjust_bottom)
                .apply {
                    if (this != selectedView) {
                        alpha = 0.4f
                    }
                }
        }
    }
}
