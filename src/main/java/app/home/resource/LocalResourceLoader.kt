package app.home.resource

import app.crash.Logger
import app.download.DownloadState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the stored file's Uri when it still exists; the Idle after it ends collectors that stop at
 * their first Idle.
 */
suspend fun FlowCollector<DownloadState>.LocalResourceLoader(resourceId: Int) {
    Logger.logChunked("HomeResourceUtils", "$resourceId: 本地获取资源")
    HomeResourceUtils.getLocalUri(resourceId)?.let { emit(DownloadState.Completed(it, 0)) }
    emit(DownloadState.Idle())
}
