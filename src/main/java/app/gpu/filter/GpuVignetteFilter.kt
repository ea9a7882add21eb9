package app.gpu.filter

import android.graphics.PointF
import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter

/**
 * Darkens toward black from "vignetteStart" to "vignetteEnd", distances from the centre in texture
 * units.
 */
class GpuVignetteFilter : GpuFilter(fragmentShader = GPUImageVignetteFilter.VIGNETTING_FRAGMENT_SHADER) {
    override fun onInit() {
        super.onInit()
        putHandle("vignetteCenter", GLES20.glGetUniformLocation(getHandle("program"), "vignetteCenter"))
        putHandle("vignetteColor", GLES20.glGetUniformLocation(getHandle("program"), "vignetteColor"))
        putHandle("vignetteStart", GLES20.glGetUniformLocation(getHandle("program"), "vignetteStart"))
        putHandle("vignetteEnd", GLES20.glGetUniformLocation(getHandle("program"), "vignetteEnd"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        runOnDraw(SetPointTask(this, "vignetteCenter", PointF(0.5f, 0.5f)))
        runOnDraw(SetFloatVec3Task(this, "vignetteColor", floatArrayOf(0f, 0f, 0f)))
        setFloat("vignetteStart", 0.75f)
        setFloat("vignetteEnd", 0.75f)
    }
}
