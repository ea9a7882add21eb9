/*
 * Watches one resource's download-state flow and records the result. When the download completes,
 * it builds a LocalHomeResource with the URI string as storagePath. It inserts that row through
 * the DAO on the IO dispatcher, caches it in localResources and removes the resource's downloadMap
 * entry. When the download fails, it only removes that entry. Idle and progress states leave all
 * state unchanged.
 */
package app.home.resource

import app.crash.Logger
import app.download.DownloadState
import app.local.db.LocalHomeResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

class ResourceUriCollector(
    private val flow: Flow<DownloadState>,
    private val resourceId: Int,
    private val downloadPath: String,
) {
    suspend fun collect() {
        // Suspends until the flow completes, handling each non-Idle state in emission order.
        flow.filter { it !is DownloadState.Idle }.collect { status ->
            when (status) {
                is DownloadState.Idle -> {}

                is DownloadState.Completed -> {
                    // The completed URI is stored as a string in storagePath.
                    val resource = LocalHomeResource(
                        resourceId = resourceId.toLong(),
                        downloadPath = downloadPath,
                        storagePath = status.uri.toString(),
                        type = "",
                    )
                    withContext(Dispatchers.IO) {
                        HomeResourceUtils.resourceDao.value.insert(resource)
                    }
                    // This runs only after insert returns without throwing, so a failed insert
                    // leaves both maps unchanged.
                    HomeResourceUtils.localResources[resourceId] = resource

                    HomeResourceUtils.downloadMap.remove(resourceId)
                    if (Logger.enabled) {
                        Logger.logChunked(
                            "HomeResourceUtils",
                            "资源下载成功：${resourceId}",
                        )
                    }
                }

                is DownloadState.Failed -> {
                    HomeResourceUtils.downloadMap.remove(resourceId)
                    if (Logger.enabled) {
                        Logger.logChunked(
                            "HomeResourceUtils",
                            "资源下载错误：${resourceId}",
                        )
                    }
                }

                // Progress updates are ignored
                else -> {}
            }
        }
    }
}
