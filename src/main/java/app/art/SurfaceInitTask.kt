package app.art

import app.render.GpuContextManager

/**
 * Runnable that asks the manager for one more frame, drawn after the release tasks queued before
 * it.
 */
class SurfaceInitTask(private val filter: GpuContextManager) : Runnable {
    override fun run() {
        filter.renderFrame()
    }
}
