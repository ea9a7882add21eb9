/*
 * Connects an image layer to a Fake3dFilter2 through AnimatedElement's parameter store. setBitmap
 * saves a "bitmap" entry that pairs the image with an x/y SizeF. applyValue then takes each key it
 * receives and pushes it to the GPU filter. Only "scale_type", "position" and "bitmap" are
 * handled, and any other key is ignored.
 */
package app.art.edit.filter

import android.graphics.Bitmap
import android.util.SizeF
import app.art.AnimatedElement
import app.gpu.filter.Fake3dFilter2
import app.gpu.filter.GpuFilter
import app.render.ScaleType

class BitmapLayerFilter(tag: String) :
    AnimatedElement<Fake3dFilter2>(tag, Fake3dFilter2::class.java) {


    companion object {
        /**
         *
         * 设置层
         *
         * @param bitmap 设置图片
         *
         */
        fun BitmapLayerFilter.setBitmap(
            bitmap: Bitmap?,
            x: Float? = null,
            y: Float? = null,
            blend_mode: String? = null,
        ) {
            // A missing bitmap still saves a non-null pair with a 0x0 size, so the null guard in
            // applyValue does not drop it and setImage gets a null image.
            if (bitmap == null) {
                val pair = Pair(null, SizeF(0f, 0f))
                saveParam("bitmap", pair)
                saveParam("", null)
            } else {
                // When x or y is omitted it defaults to 0; the two values reach setImage as the
                // SizeF width and height.
                val pair =  Pair(bitmap, SizeF(x ?: 0f, y ?: 0f))
                saveParam("bitmap", pair)
                saveParam("", null)
            }
        }
    }

    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as Fake3dFilter2
        when {
            // A null value for these three keys must be dropped here, because the casts below
            // throw when given null.
            value == null && (key == "bitmap" || key == "matrix" || key == "position") -> return
        }
        when (key) {

            "scale_type" -> {
                // Any value that is not a ScaleType, null included, falls back to CenterCrop; the
                // flag asks the filter to recompute its vertices.
                m.scaleType = value as? ScaleType?: ScaleType.CenterCrop
                m.needsVertexUpdate = true
            }

            "position" -> {
                // The pair may hold any Number types, so Pair(1, 0.5) becomes setOffsetScale(1f,
                // 0.5f).
                val pair = value as Pair<Number, Number>
                m.setOffsetScale(pair.first.toFloat(), pair.second.toFloat())

            }
            "bitmap" -> {
                val pair = value as Pair<Bitmap?, SizeF>
                m.setImage(pair.first, pair.second.width, pair.second.height)
            }
        }
    }

}
