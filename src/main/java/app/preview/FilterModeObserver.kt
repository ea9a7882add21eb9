/*
 * Drives the preview's feature panel from the selected edit feature. FILTER scrolls the feature
 * pager to the filter page, reports a statistics event and runs the root MotionLayout transition
 * to its end state. Any other value, null included, transitions back to the start state.
 */
package app.preview

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import app.crash.AppUtils.reportStatistics
import g.h.a.k.editor.EditFeature
import app.statistics2.StatisticsBean
import com.dordedex.snapcam.R
import com.dordedex.snapcam.preview.PreviewActivity

class FilterModeObserver(private val activity: PreviewActivity) : Observer<EditFeature?> {
    override fun onChanged(feature: EditFeature?) {
        when (feature) {
            EditFeature.FILTER -> {
                val vpFilter = activity.findViewById<ViewPager2>(R.id.vp_feature)
                vpFilter.currentItem = activity.featureAdapterLazy.value.getPosition(feature)
                reportStatistics(StatisticsBean("c000_cam_filter"))
                activity.findViewById<MotionLayout>(R.id.layout_root).transitionToEnd()
            }
            else -> activity.findViewById<MotionLayout>(R.id.layout_root).transitionToStart()
        }
    }
}
