/*
 * Runnable that destroys the given blend filter; null does nothing.
 */
package app.art

import app.gpu.filter.BlendMixture

class FilterReleaseTask(private val filter: BlendMixture?) : Runnable {
    override fun run() {
        filter?.destroy()
    }
}
