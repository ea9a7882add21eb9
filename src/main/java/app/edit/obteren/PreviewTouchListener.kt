/*
 * Watches touches on the floating preview window. On an outside touch, it posts a task to the
 * preview manager's handler that makes the window non-focusable.
 */
package app.edit.obteren

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.dordedex.snapcam.edit.EditorPreviewWindowManager

object PreviewTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            EditorPreviewWindowManager.handler.post(HidePreviewTask)
        }
        // Returning false leaves every touch unconsumed, including outside ones.
        return false
    }

    // Makes the floating preview window stop taking focus after a touch outside it
    object HidePreviewTask : Runnable {
        override fun run() {
            EditorPreviewWindowManager.previewView?.let { view ->
                val params = view.layoutParams as WindowManager.LayoutParams
                // The assignment replaces all existing window flags rather than adding one. Any
                // flag set earlier is cleared.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                EditorPreviewWindowManager.windowManager.updateViewLayout(view, params)
            }
        }
    }
}
