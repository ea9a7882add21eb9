package app.art

import app.render.GpuContextManager

object QueueEventLambda : (GpuContextManager) -> Unit {
    override fun invoke(manager: GpuContextManager) {
        val r = SurfaceInitTask(manager)
        // Does nothing when glView is null; the task is queued, not run here.
        manager.glView?.queueEvent(r)
    }
}
