/*
 * Highlights control: the range is reversed, so intensity 0 gives 1.0 and 100 gives 0.0.
 */
package app.art.edit.filter

import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuShadowsFilter

class HighlightsFilter(tag: String) :
    IntensityFilter<GpuShadowsFilter>(tag, GpuShadowsFilter::class.java) {
    init {
        // Example: intensity 25 gives (0−1)·25/100 + 1 = 0.75.
        setRange(false, 1f, 0f)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as GpuShadowsFilter
        filter.setFloat("highlights", value as Float? ?: 0.0f)
    }
}
