/*
 * Connects a Fake3dFilter to saved image-editing parameters: a main bitmap, a transform matrix, a
 * foreground bitmap with a mix intensity, a depth bitmap with fake-3D offsets, a position and a
 * scale type. Setters only save parameters. transformValue first converts the foreground intensity
 * percentage to a 0–1 fraction, and applyValue then maps each key to filter calls. Texture work
 * for the foreground and depth bitmaps is queued through runOnDraw, while float and offset changes
 * are applied at once.
 */
package app.art.edit.filter

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.SizeF
import app.art.AnimatedElement
import app.gpu.filter.Fake3dFilter
import app.gpu.filter.GpuFilter
import app.gpu.filter.Fake3dTextureLoader
import app.gpu.filter.TextureLoader
import app.gpu.filter.TextureReleaser
import app.render.ScaleType
import kotlin.math.max
import kotlin.math.min

class ImageFilter(tag: String) :
    AnimatedElement<Fake3dFilter>(tag, Fake3dFilter::class.java) {

    var enabled = false

    /**
     * Saves the bitmap paired with a 0×0 size and saves null under bitmap_tag.
     */
    fun setBitmap(bitmap: Bitmap?, width: Float? = null, height: Float? = null, bitmapTag: String? = null) {
        saveParam("bitmap", Pair(bitmap, SizeF(0.0f, 0.0f)))
        saveParam("bitmap_tag", null)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as Fake3dFilter

        when (key) {
            "bitmap" -> {
                // The value must be a Pair of a bitmap and a SizeF; anything else makes the cast
                // throw.
                val (bitmap, size) = value as (Pair<Bitmap?, SizeF>)
                filter.setImage(bitmap, size.width, size.height)
            }
            "matrix" -> {
                val matrix = value as? Matrix
                val transform = filter.transformHelper
                // A null matrix clears the transform and leaves visible as it was. Otherwise the
                // helper keeps its own Matrix and copies values into it with set, so later changes
                // to the caller's matrix do not reach the filter.
                if (matrix == null) {
                    transform.matrix = null
                } else {
                    if (transform.matrix == null) {
                        transform.matrix = Matrix()
                    }
                    transform.matrix?.set(matrix)
                    transform.visible = true
                }
            }
            "foreground_intensity" -> {
                filter.setFloat("mixturePercent", value as Float? ?: 0.0f)
            }
            "fake3d_offset_x" -> {
                filter.setFake3dOffset(offsetX = value as Float? ?: 0.0f)
            }
            "fake3d_offset_y" -> {
                filter.setFake3dOffset(offsetY = value as Float? ?: 0.0f)
            }
            "position" -> {
                // The Pair's element types are not checked; non-Float members throw when
                // destructured.
                val (x, y) = value as Pair<Float, Float>
                filter.setOffsetScale(x, y)
            }
            "foreground_bitmap" -> {
                val bitmap = value as Bitmap?
                filter.runOnDraw(Fake3dTextureLoader(filter, bitmap))
                // The texture load is queued for the draw path, but with a null bitmap the mix is
                // zeroed immediately.
                if (bitmap == null) {
                    filter.setFloat("mixturePercent", 0f)
                }
            }
            "depth_bitmap" -> {
                val bitmap = value as Bitmap?
                if (bitmap == null) {
                    // A null bitmap queues release of the depth texture and resets both fake-3D
                    // offsets to zero at once.
                    filter.runOnDraw(TextureReleaser(filter))
                    filter.setFake3dOffset(0f, 0f)
                } else {
                    filter.runOnDraw(TextureLoader(filter, bitmap))
                }
            }
            "scale_type" -> {
                // A missing value or another type falls back to CenterCrop; needsVertexUpdate is
                // set on every call.
                filter.scaleType = (value as? ScaleType) ?: ScaleType.CenterCrop
                filter.needsVertexUpdate = true
            }
        }
    }

    /**
     * Only foreground_intensity is converted: a non-Int counts as 0, negative values throw, and
     * the rest clamp to 0–100 and scale to 0–1. Example: 150 gives 1.0, and 40 gives 0.4.
     */
    override fun transformValue(key: String, value: Any?): Any? {
        return if (key == "foreground_intensity") {
            val result = value as? Int ?: 0
            if (result < 0) {
                throw Exception("不是中间开始调整值的滤镜不能设置负数百分比")
            }
            (1f - 0f) * max(0, min(100, result)) / 100f + 0f
        } else {
            value
        }
    }

    fun setForeground(bitmap: Bitmap?, foregroundTag: String?) {
        // foreground_tag has no applyValue branch, so only the bitmap changes the filter.
        saveParam("foreground_bitmap", bitmap)
        saveParam("foreground_tag", foregroundTag)
    }
}
