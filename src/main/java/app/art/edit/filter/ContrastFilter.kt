/*
 * Contrast filter with a centered range: intensity -100..100 maps onto contrast 0..2, written as
 * the "contrast" float.
 */
package app.art.edit.filter

import app.gpu.filter.GpuContrastFilter
import app.gpu.filter.GpuFilter

class ContrastFilter(tag: String) :
    IntensityFilter<GpuContrastFilter>(tag, GpuContrastFilter::class.java) {
    init {
        // 从中间开始调整，强度 0 对应 1.0
        setRange(true, 0f, 2f)
    }

    override fun applyValue(key: String, value: Any?, gpuFilter: GpuFilter) {
        val filter = gpuFilter as GpuContrastFilter
        filter.setFloat("contrast", value as Float? ?: 0.0f)
    }
}
