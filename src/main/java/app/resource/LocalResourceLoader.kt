/*
 * Reports an already-local resource through a download flow: one finished progress step, then a
 * Completed state carrying the Uri parsed from its stored path, or Failed if any step throws.
 */
package app.resource

import android.net.Uri
import app.crash.Logger
import app.download.DownloadState
import kotlinx.coroutines.flow.FlowCollector

class LocalResourceLoader(private val resourceId: Int) {

    /**
     * 开始在本地获取资源
     */
    suspend fun emitTo(collector: FlowCollector<DownloadState>) {
        Logger.logChunked("ResourceUtils", "$resourceId: 本地获取资源")
        try {
            // Emitted before the lookup, so collectors see full progress even when the lookup
            // later fails.
            collector.emit(DownloadState.Progress(1, 1, 1f))
            val resourceInfo = ResourceUtils.localResources[resourceId]
            val uri = Uri.parse(resourceInfo?.storagePath)
            collector.emit(DownloadState.Completed(uri, 0))
        } catch (e: Exception) {
            collector.emit(DownloadState.Failed(e, 0))
        }
    }
}
