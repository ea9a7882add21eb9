package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter

/**
 * Sharpens against the four neighbouring pixels by "sharpness" (-4..4, 0 unchanged).
 */
class GpuSharpnessFilter : GpuFilter(
    GPUImageSharpenFilter.SHARPEN_VERTEX_SHADER,
    GPUImageSharpenFilter.SHARPEN_FRAGMENT_SHADER
) {
    override fun onInit() {
        super.onInit()
        putHandle("sharpness", GLES20.glGetUniformLocation(getHandle("program"), "sharpness"))
        putHandle("imageWidthFactor", GLES20.glGetUniformLocation(getHandle("program"), "imageWidthFactor"))
        putHandle("imageHeightFactor", GLES20.glGetUniformLocation(getHandle("program"), "imageHeightFactor"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        setFloat("sharpness", 0f)
    }

    /**
     * The neighbours are one pixel away, in texture units.
     */
    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        setFloat("imageWidthFactor", 1.0f / width)
        setFloat("imageHeightFactor", 1.0f / height)
    }
}
