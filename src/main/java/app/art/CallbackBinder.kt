package app.art

import app.render.GpuContextManager
import app.render.LayerCallback

/**
 * When invoked, sets this callback as the manager's preview callback.
 */
class CallbackBinder(private val callback: LayerCallback) : (GpuContextManager) -> Unit {
    override fun invoke(manager: GpuContextManager) {
        manager.previewCallback = callback
    }
}
