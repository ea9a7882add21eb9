package app.render

import app.render.util.GlTextureUtils
import java.nio.FloatBuffer

/**
 * Overlay layer: its filters process the texture it is given, each drawing into the next
 * framebuffer.
 */
class PreviewLayer(tag: String) : GpuLayer(tag) {
    override fun draw(preLayerTextureId: Int, presentTime: Long, callback: LayerCallback?, positionBuffer: FloatBuffer, textureCoordinateBuffer: FloatBuffer) {
        filtersApplied = false
        for (filter in filterList.filters) {
            filtersApplied = true
            bindNextFramebuffer()
            filter.onDraw(spareTextureId, positionBuffer, textureCoordinateBuffer, presentTime)
            callback?.onFilterRendered(this, filter, GlTextureUtils.captureBitmap(width, height))
        }
    }
}
