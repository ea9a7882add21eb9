/*
 * Runnable that releases the given layer; null does nothing.
 */
package app.art

import app.render.GpuLayer

class DisposeEngineTask(private val engine: GpuLayer?) : Runnable {
    override fun run() {
        engine?.release()
    }
}
