package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter

/**
 * Lifts "shadows" (0..1, 0 unchanged) and darkens "highlights" (0..1, 1 unchanged).
 */
class GpuShadowsFilter : GpuFilter(fragmentShader = GPUImageHighlightShadowFilter.HIGHLIGHT_SHADOW_FRAGMENT_SHADER) {
    override fun onInit() {
        super.onInit()
        putHandle("shadows", GLES20.glGetUniformLocation(getHandle("program"), "shadows"))
        putHandle("highlights", GLES20.glGetUniformLocation(getHandle("program"), "highlights"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        setFloat("shadows", 0f)
        setFloat("highlights", 1f)
    }
}
