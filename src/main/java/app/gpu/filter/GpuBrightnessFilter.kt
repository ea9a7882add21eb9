/*
 * Holds a brightness value and uploads it once, in onInitialized, after onInit has stored the
 * location of the brightness uniform.
 */
package app.gpu.filter

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter

/**
 * Adds "brightness" (-1..1, 0 unchanged) to every colour channel.
 */
class GpuBrightnessFilter : GpuFilter(fragmentShader = GPUImageBrightnessFilter.BRIGHTNESS_FRAGMENT_SHADER) {
    /**
     * This is read only in onInitialized, so changing it later does not reach the shader by
     * itself.
     */
    var brightness = 0f

    override fun onInit() {
        super.onInit()
        putHandle("brightness", GLES20.glGetUniformLocation(getHandle("program"), "brightness"))
    }

    override fun onInitialized() {
        super.onInitialized()
        setFloat("brightness", brightness)
    }
}
