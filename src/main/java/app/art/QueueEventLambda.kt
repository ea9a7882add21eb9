/*
 * Queues a RenderFrameTask on the manager's GL view, when one exists.
 */
package app.art

import app.render.GpuContextManager

object QueueEventLambda : (GpuContextManager) -> Unit {
    override fun invoke(manager: GpuContextManager) {
        manager.glView?.queueEvent(RenderFrameTask(manager))
    }
}
