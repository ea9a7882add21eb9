package app.art

import app.render.GpuContextManager

/**
 * Runnable that asks the manager for one more frame, drawn after the release tasks queued before
 * it.
 */
class RenderFrameTask(private val manager: GpuContextManager) : Runnable {
    override fun run() {
        manager.renderFrame()
    }
}
