/*
 * Brightness filter with a centered range: intensity -100..100 maps onto -0.3..0.3.
 */
package app.art.edit.filter

import app.gpu.filter.GpuBrightnessFilter
import app.gpu.filter.GpuFilter

class BrightnessFilter(tag: String) : IntensityFilter<GpuBrightnessFilter>(tag, GpuBrightnessFilter::class.java) {
    init {
        // Example: intensity -50 gives (-50+100)·0.6/200 − 0.3 = −0.15.
        setRange(true, -0.3f, 0.3f)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as GpuBrightnessFilter
        val v = value as Float? ?: 0.0f
        // The value is kept on the brightness property and also written as the "brightness" float.
        filter.brightness = v
        filter.setFloat("brightness", v)
    }
}
