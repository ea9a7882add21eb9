/*
 * Runnable that destroys the given filter; null does nothing.
 */
package app.art

import app.gpu.filter.GpuFilter

class ReleaseFilterTask(private val filter: GpuFilter?) : Runnable {
    override fun run() {
        filter?.destroy()
    }
}
