/*
 * Writes one rendered GPU layer into the preview window slot at the current item index, then
 * advances the index. Tasks run in sequence therefore fill consecutive slots.
 */
package app.edit.obteren

import android.graphics.Bitmap
import app.render.GpuLayer
import com.dordedex.snapcam.edit.EditorPreviewWindowManager

class LayerUpdateTask(val bitmap: Bitmap, val layer: GpuLayer) : Runnable {
    override fun run() {
        val itemIndex = EditorPreviewWindowManager.itemIndex
        EditorPreviewWindowManager.updatePreviewItem(
            index = itemIndex,
            prefersPosition = 1,
            bitmap = bitmap,
            title = layer.javaClass.simpleName,
            content = layer.tag
        )
        EditorPreviewWindowManager.itemIndex++
    }
}
