package app.art

import app.render.GpuContextManager

/**
 * Renders one frame, so that changes made to layers show on screen.
 */
internal object ReleaseAction : (GpuContextManager) -> Unit {
    override fun invoke(p1: GpuContextManager) {
        p1.renderFrame()
    }

}
