package app.home.resource

import app.crash.Logger
import app.download.DownloadState
import kotlinx.coroutines.flow.FlowCollector

/**
 * The single Idle ends collectors that stop at their first Idle.
 */
suspend fun FlowCollector<DownloadState>.LocalResourceLoader(resourceId: Int) {
    Logger.logChunked("HomeResourceUtils", "$resourceId: 本地获取资源")
    emit(DownloadState.Idle())
}
