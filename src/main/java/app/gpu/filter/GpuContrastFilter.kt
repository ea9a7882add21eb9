package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter

/**
 * Scales colours away from mid-grey by "contrast" (0..4, 1 unchanged).
 */
class GpuContrastFilter : GpuFilter(fragmentShader = GPUImageContrastFilter.CONTRAST_FRAGMENT_SHADER) {
    override fun onInit() {
        super.onInit()
        putHandle("contrast", GLES20.glGetUniformLocation(getHandle("program"), "contrast"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        setFloat("contrast", 1.0f)
    }
}
