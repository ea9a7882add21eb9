/*
 * Finds the container tagged "layer_filter" on the canvas and builds adjustment tags by adding a
 * prefix, so "3" becomes "Adjust_3".
 */
package app.adjust

import app.art.ElementContainer
import app.art.edit.filter.IntensityFilter
import g.h.a.k.editor.ArtViewModel
import app.gpu.filter.GpuFilter
import app.render.GpuLayer

class AdjustViewModel : ArtViewModel<IntensityFilter<out GpuFilter>, AdjustType>() {


    fun getLayerFilter() : ElementContainer<GpuLayer> {
        // Throws if no such container exists.
        return artCanvas.findByTag<ElementContainer<GpuLayer>>("layer_filter")!!
    }

    @JvmName("toAdjustTag")
    fun toTag(value :String): String {
        return "Adjust_${value}"
    }

}
