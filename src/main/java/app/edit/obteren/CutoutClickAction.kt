/*
 * Click handler that fades in the already-created cutout fragment, using the same fade pair for
 * enter, exit, pop enter and pop exit, and records a cutout analytics event.
 */
package app.edit.obteren

import android.view.View
import app.statistics2.StatisticsBean
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity

class CutoutClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        // show() only unhides the fragment, so it must already be added. The commit runs
        // asynchronously.
        activity.supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.fade_out
            ).show(activity.cutoutFragment)
            .commit()
        AppUtils.trackEvent(StatisticsBean("c000_edit_cutout"))
    }
}
