/*
 * Click handler that switches the editor's selected feature to adjust; unlike the other feature
 * buttons, it refreshes no pager fragment.
 */
package app.edit.obteren

import android.view.View
import g.h.a.k.editor.EditFeature
import com.dordedex.snapcam.edit.EditActivity

class AdjustClickAction(val activity: EditActivity) : (View) -> Unit {
    override fun invoke(v: View) {
        activity.viewModel.selectedTypeState.setValueWithTrace(EditFeature.ADJUST)
    }
}
