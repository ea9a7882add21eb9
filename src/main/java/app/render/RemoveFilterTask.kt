package app.render

import app.gpu.filter.GpuFilter

/**
 * Takes the filter out of the layer's chain; run on the GL thread.
 */
class RemoveFilterTask(private val layer: GpuLayer, private val filter: GpuFilter) : Runnable {
    override fun run() {
        layer.filterList.remove(filter)
    }
}
