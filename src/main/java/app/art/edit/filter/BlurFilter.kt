/*
 * Blur filter: intensity 0–100 maps linearly to blur progress 0–10, so intensity 25 gives 2.5.
 */
package app.art.edit.filter

import app.gpu.filter.BlurGroupFilter
import app.gpu.filter.GpuFilter

class BlurFilter(tag: String) :
    IntensityFilter<BlurGroupFilter>(tag, BlurGroupFilter::class.java), Adjustable {
    init {
        setRange(false, 0.0f, 10.0f)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as BlurGroupFilter
        // Null gives 0; a non-Float value makes the cast throw.
        filter.setBlurProgress(value as Float? ?: 0.0f)
    }
}
