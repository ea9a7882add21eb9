/*
 * Drives a texture-sequence GPU filter from saved parameters: a frame list, the seconds between
 * frames and a repeat count. setFrames and setInterval only save values. applyValue later turns
 * each key into filter state, queuing texture loading and index setting through runOnDraw and
 * registering a texture deleter in runOnDrawEnd. The gif_tag parameter has no applyValue branch,
 * so it changes no filter state here.
 */
package app.art.edit.filter

import android.graphics.Bitmap
import app.art.AnimatedElement
import app.gpu.filter.BitmapTextureLoader
import app.gpu.filter.GpuFilter
import app.gpu.filter.IndexSetter
import app.gpu.filter.TextureDeleter
import app.gpu.filter.TextureSequenceFilter

class AnimationFilter(tag: String) :
    AnimatedElement<TextureSequenceFilter>(tag, TextureSequenceFilter::class.java) {

    fun setFrames(list: List<Bitmap>, tag: String) {
        saveParam("frame_list", list)
        saveParam("gif_tag", tag)
    }

    fun setInterval(sec: Float) {
        saveParam("interval", sec)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as TextureSequenceFilter
        when (key) {
            "interval" -> {
                // 秒转换为纳秒
                filter.frameInterval = ((value as? Float ?: 0f) * 1000000000L).toLong()
            }
            "frame_list" -> {
                // The list's element type is not checked by this cast.
                val frameList = value as? List<Bitmap> ?: emptyList()
                filter.runOnDraw(BitmapTextureLoader(filter, frameList))
                val deleter = TextureDeleter(filter)
                // Adds under the list's own monitor, so concurrent adders to runOnDrawEnd are
                // serialized.
                synchronized(filter.runOnDrawEnd) {
                    filter.runOnDrawEnd.add(deleter)
                }
            }
            "repeat_count" -> {
                // -1 is used when the value is missing or not an Int.
                filter.runOnDraw(IndexSetter(filter, value as? Int ?: -1))
            }
        }
    }
}
