/*
 * Click handler that selects the dynamic feature and then refreshes its pager fragment, if that
 * fragment exists.
 */
package app.edit.obteren

import android.view.View
import g.h.a.k.editor.EditFeature
import com.dordedex.snapcam.edit.EditActivity

class DynamicClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.viewModel.selectedTypeState.setValueWithTrace(EditFeature.DYNAMIC)
        activity.pagerAdapter.getFragment(activity.pagerAdapter.getPosition(EditFeature.DYNAMIC))?.refresh()
    }
}
