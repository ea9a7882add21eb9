/*
 * Draws one effect layer's filter chain on the GL thread, each filter into a framebuffer prepared
 * by bindNextFramebuffer and reading spareTextureId. With a callback, it snapshots the framebuffer
 * after every filter and posts the finished layer image to the preview handler.
 */
package app.render

import app.edit.obteren.LayerUpdateTask
import app.render.util.GlTextureUtils
import com.dordedex.snapcam.edit.EditorPreviewWindowManager
import java.nio.FloatBuffer

/**
 * 渲染指定标记的效果图层
 */
class FilterLayer(tag: String) : GpuLayer(tag) {
    override fun draw(preLayerTextureId: Int, presentTime: Long, callback: LayerCallback?, positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
        // Reset on each draw and left false on the early return, so anyone reading it after render
        // sees that nothing was drawn.
        filtersApplied = false
        for ((index, filter) in this.filterList.filters.withIndex()) {
            if (index == 0) {
                // 第 0 个效果不满足条件时，整个图层都不绘制
                if (!filter.isGroup()) return
            }

            filtersApplied = true
            if (index == 0) {
                bindNextFramebuffer()
                filter.onDraw(-1, positionBuffer, textureCoordinateBuffer, presentTime)
            }
            else if (filter.isEnabled()) {
                bindNextFramebuffer()
                filter.onDraw(spareTextureId, positionBuffer, textureCoordinateBuffer, presentTime)
            } else {
                // Disabled filters still get onDraw, but no new framebuffer is bound for them.
                filter.onDraw(spareTextureId, positionBuffer, textureCoordinateBuffer, presentTime)
            }

            callback?.let {
                val bmp = GlTextureUtils.captureBitmap(width, height)
                it.onFilterRendered(this, filter, bmp)
            }
        }

        callback?.let {
            val bmp = GlTextureUtils.captureBitmap(width, height)
            EditorPreviewWindowManager.handler.post(LayerUpdateTask(bmp, this))
        }
    }
}
