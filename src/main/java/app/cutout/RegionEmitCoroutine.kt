/*
 * Queues one bitmap and touch point on the fragment's clipRequests channel; run suspends until the
 * channel takes it.
 */
package app.cutout

import android.graphics.Bitmap

internal class RegionEmitCoroutine(
    private val fragment: CutoutFragment,
    private val bitmap: Bitmap,
    private val x: Float,
    private val y: Float
) {
    suspend fun run() {
        fragment.clipRequests.send(Triple(bitmap, x, y))
    }
}
