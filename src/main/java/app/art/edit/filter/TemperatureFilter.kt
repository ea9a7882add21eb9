/*
 * Passes the value to setTemperature on a GpuTemperatureFilter for any key, with null meaning 0.
 * init registers the range 2000 to 8000.
 */
package app.art.edit.filter

import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuTemperatureFilter

class TemperatureFilter(tag: String) : IntensityFilter<GpuTemperatureFilter>(tag, GpuTemperatureFilter::class.java) {


    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as GpuTemperatureFilter
        m.setTemperature((value as Float?) ?: 0f)
    }

    init {
        setRange(true, 2000f, 8000f)
    }


}
