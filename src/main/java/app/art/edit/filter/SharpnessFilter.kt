/*
 * Writes the value to the "sharpness" float of a GpuSharpnessFilter for any key, with null meaning
 * 0. init registers the range 0 to 4.
 */
package app.art.edit.filter

import app.gpu.filter.GpuFilter
import app.gpu.filter.GpuSharpnessFilter

class SharpnessFilter(tag: String) : IntensityFilter<GpuSharpnessFilter>(tag, GpuSharpnessFilter::class.java) {

    override fun applyValue(key: String, value: Any?, filter: GpuFilter) {
        val m = filter as GpuSharpnessFilter
        m.setFloat("sharpness", (value as Float?) ?: 0f)
    }

    init {
        setRange(false, 0f, 4f)
    }

}
