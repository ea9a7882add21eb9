/*
 * Writes the mixture bitmap into the preview slot at the current item index, then advances the
 * index for the next task.
 */
package app.edit.obteren

import android.graphics.Bitmap
import com.dordedex.snapcam.edit.EditorPreviewWindowManager

class MixtureTask(val bitmap: Bitmap) : Runnable {
    override fun run() {
        EditorPreviewWindowManager.updatePreviewItem(
            index = EditorPreviewWindowManager.itemIndex,
            prefersPosition = 2,
            bitmap = bitmap,
            title = "mixture",
            content = "mixture"
        )
        EditorPreviewWindowManager.itemIndex++
    }
}
