/*
 * Writes the value to the "saturation" float of a GpuSaturationFilter, whatever the key, with null
 * meaning 0. init registers the range 0 to 2.
 */
package app.art.edit.filter

import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuSaturationFilter

class SaturationFilter(tag: String) : IntensityFilter<GpuSaturationFilter>(tag, GpuSaturationFilter::class.java) {


    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as GpuSaturationFilter
        m.setFloat("saturation", (value as Float?) ?: 0f)
    }

    init {
        setRange(true, 0f, 2f)
    }

}
