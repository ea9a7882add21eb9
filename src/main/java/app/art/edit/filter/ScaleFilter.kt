/*
 * Bulge-distortion filter: intensity 0–100 maps to "scale" 0.0–1.0 through IntensityFilter;
 * non-Float values become 0.
 */
package app.art.edit.filter

import app.gpu.filter.BulgeDistortionFilter
import app.gpu.filter.GpuFilter

class ScaleFilter(tag: String) :
    IntensityFilter<BulgeDistortionFilter>(tag, BulgeDistortionFilter::class.java) {
    init {
        setRange(false, 0f, 1f)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as BulgeDistortionFilter
        filter.setFloat("scale", value as? Float ?: 0.0f)
    }
}
