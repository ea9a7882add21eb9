/*
 * Click handler that steps lastDrawnIndex back one path when one is shown. It redraws the view and
 * refreshes the undo and redo buttons.
 */
package app.cutout

import android.view.View
import com.dordedex.snapcam.R
import com.dordedex.snapcam.widget.CutOutView

class UndoAction(private val fragment: CutoutFragment) : (View) -> Unit {
    override fun invoke(p1: View) {
        val cutoutView : CutOutView = fragment.requireView().findViewById(R.id.cutout_view)
        if (cutoutView.lastDrawnIndex >= 0) {
            cutoutView.lastDrawnIndex -= 1
            cutoutView.redrawPaths()
            cutoutView.callback?.onPathCommitted()
        }
    }
}
