/*
 * Writes the value to "vignetteStart" of a GpuVignetteFilter for any key. A null or non-Float
 * value gives 0.75. init registers the range with 0.75 first and 0.25 second.
 */
package app.art.edit.filter

import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuVignetteFilter

class VignetteFilter(tag: String) : IntensityFilter<GpuVignetteFilter>(tag, GpuVignetteFilter::class.java) {

    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as GpuVignetteFilter
        m.setFloat("vignetteStart", value as? Float ?: 0.75f)
    }

    init {
        setRange(false, 0.75f, 0.25f)
    }

}
