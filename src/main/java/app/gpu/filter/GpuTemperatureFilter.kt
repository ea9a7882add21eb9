package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter

/**
 * White balance: a colour temperature in kelvin (5000 unchanged) and no tint.
 */
class GpuTemperatureFilter : GpuFilter(fragmentShader = GPUImageWhiteBalanceFilter.WHITE_BALANCE_FRAGMENT_SHADER) {
    override fun onInit() {
        super.onInit()
        putHandle("temperature", GLES20.glGetUniformLocation(getHandle("program"), "temperature"))
        putHandle("tint", GLES20.glGetUniformLocation(getHandle("program"), "tint"))
    }

    // Queued when the filter is made, ahead of any value set on it, which the queue then draws.
    init {
        setTemperature(5000f)
        setFloat("tint", 0f)
    }

    /**
     * Below 5000 K warms less per kelvin than above it cools, as in the shader's source.
     */
    fun setTemperature(temperature: Float) {
        setFloat(
            "temperature",
            if (temperature < 5000) 0.0004f * (temperature - 5000f) else 0.00006f * (temperature - 5000f)
        )
    }
}
