/*
 * Opacity filter: IntensityFilter maps intensity 0–100 linearly onto 0.0–1.0, and applyValue
 * writes the result as the GPU filter's "alpha" float.
 */
package app.art.edit.filter

import app.gpu.filter.AlphaFilter as GpuAlphaFilter
import app.gpu.filter.GpuFilter

class AlphaFilter(tag: String) :
    IntensityFilter<GpuAlphaFilter>(tag, GpuAlphaFilter::class.java),
    Adjustable {
    init {
        setRange(false, 0.0f, 1.0f)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as GpuAlphaFilter
        // Any non-Float value, including null, becomes 1.0.
        filter.setFloat("alpha", value as? Float ?: 1.0f)
    }
}
