/*
 * Relays CutOutView touches to the cutout fragment. Down and move events hand the bitmap and touch
 * point to launchClipJob. Touch-up hides both region previews. Committing a path updates the undo
 * and redo buttons.
 */
package app.cutout

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.lifecycle.viewModelScope
import com.dordedex.snapcam.R
import com.dordedex.snapcam.widget.CutOutView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CutoutTouchListener(private val cutoutFragment: CutoutFragment) : CutOutView.Callback {
    override fun onTouchUp(bitmap: Bitmap, x: Float, y: Float) {
        cutoutFragment.viewModel.viewModelScope.launch(Dispatchers.Main) {
            // After a 50 ms pause, the (false, false) pair goes into touchState, and
            // RegionVisibilityCoroutine makes both previews invisible.
            delay(50)
            cutoutFragment.touchState.send(Pair(false, false))
        }
    }

    override fun onTouchDown(bitmap: Bitmap, x: Float, y: Float) {
        launchClipJob(cutoutFragment, bitmap, x, y)
    }

    override fun onPathCommitted() {
        val cutoutView: CutOutView = cutoutFragment.requireView().findViewById(R.id.cutout_view)
        // Redo stays available only while a path exists past lastDrawnIndex; with three paths and
        // index 2, 3 < 3 is false.
        val redoEnable = cutoutView.lastDrawnIndex + 1 < cutoutView.drawingList.size
        val ivRedo: ImageView = cutoutFragment.requireView().findViewById(R.id.iv_redo)
        ivRedo.isClickable = redoEnable
        if (redoEnable) {
            ivRedo.alpha = 1.0f
        } else {
            ivRedo.alpha = 0.5f
        }
        // An index of -1 means no path is shown, so undo turns off.
        val undoEnable = cutoutView.lastDrawnIndex >= 0
        val ivUndo: ImageView = cutoutFragment.requireView().findViewById(R.id.iv_undo)
        ivUndo.isClickable = undoEnable
        if (undoEnable) {
            ivUndo.alpha = 1.0f
        } else {
            ivUndo.alpha = 0.5f
        }
    }

    override fun onTouchMove(bitmap: Bitmap, x: Float, y: Float) {
        launchClipJob(cutoutFragment, bitmap, x, y)
    }
}
