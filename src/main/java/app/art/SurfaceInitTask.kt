package app.art

import app.render.GpuContextManager

/**
 * Runnable that calls renderFrame, then pipeline, on the filter group.
 */
class SurfaceInitTask(private val filter: GpuContextManager) : Runnable {
    override fun run() {
        filter.filterGroup.renderFrame()
        filter.filterGroup.pipeline()
    }
}
