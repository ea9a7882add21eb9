/*
 * Wraps a Fake3dFilter2 and reacts only to the "bitmap" key, passing the bitmap with zero width
 * and height; other keys are ignored.
 */
package app.art.edit.filter

import android.graphics.Bitmap
import app.art.AnimatedElement
import app.gpu.filter.Fake3dFilter2
import app.gpu.filter.GpuFilter

class BitmapFilter(tag: String) :
    AnimatedElement<Fake3dFilter2>(tag, Fake3dFilter2::class.java) {
    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as Fake3dFilter2
        when (key) {
            "bitmap" -> filter.setImage(value as? Bitmap, 0f, 0f)
        }
    }
}
