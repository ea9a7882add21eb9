package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter

/**
 * Mixes between grey and the colour by "saturation" (0..2, 1 unchanged).
 */
class GpuSaturationFilter : GpuFilter(fragmentShader = GPUImageSaturationFilter.SATURATION_FRAGMENT_SHADER) {
    override fun onInit() {
        super.onInit()
        putHandle("saturation", GLES20.glGetUniformLocation(getHandle("program"), "saturation"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        setFloat("saturation", 1.0f)
    }
}
