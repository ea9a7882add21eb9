/*
 * Writes the value to the "shadows" float of a GpuShadowsFilter for any key, with null meaning 0.
 * init registers the range 0 to 1.
 */
package app.art.edit.filter

import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuShadowsFilter

class ShadowsFilter(tag: String) : IntensityFilter<GpuShadowsFilter>(tag, GpuShadowsFilter::class.java) {


    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as GpuShadowsFilter
        m.setFloat("shadows", (value as Float?) ?: 0f)
    }

    init {
        setRange(false, 0f, 1f)
    }
}
