package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter

/**
 * Colour lookup: the second input is a 512x512 lookup table, applied by "intensity" (0..1).
 */
class GpuFilter2 : DualInputFilter(fragmentShader = GPUImageLookupFilter.LOOKUP_FRAGMENT_SHADER) {
    override fun onInit() {
        super.onInit()
        putHandle("intensity", GLES20.glGetUniformLocation(getHandle("program"), "intensity"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        setFloat("intensity", 1.0f)
    }
}
