/*
 * A function object that asks the manager's attached GL view to redraw once.
 */
package app.art

import app.render.GpuContextManager

internal object RenderFrameAction : (GpuContextManager) -> Unit {
    override fun invoke(manager: GpuContextManager) {
        manager.renderFrame()
    }

}
