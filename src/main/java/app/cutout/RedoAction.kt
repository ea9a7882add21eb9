/*
 * Click handler that brings back the next undone path, if one exists. It redraws the view and
 * refreshes the undo and redo buttons through the view's callback.
 */
package app.cutout

import android.view.View
import com.dordedex.snapcam.R
import com.dordedex.snapcam.widget.CutOutView

class RedoAction(private val fragment: CutoutFragment) : (View) -> Unit {
    override fun invoke(p1: View) {
        val cutoutView : CutOutView = fragment.requireView().findViewById(R.id.cutout_view)
        if (cutoutView.lastDrawnIndex + 1 < cutoutView.drawingList.size) {
            cutoutView.lastDrawnIndex += 1
            cutoutView.redrawPaths()
            cutoutView.callback?.onPathCommitted()
        }
    }
}
