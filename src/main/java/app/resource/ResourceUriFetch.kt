/*
 * Follows one resource's download state stream until it ends, logging progress. A failure or a
 * completion removes the id from the downloads map. On completion, a LocalResource record is first
 * written on the IO dispatcher and then cached in localResources under the same id.
 */
package app.resource

import app.crash.Logger
import app.download.DownloadState
import app.local.db.LocalResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

suspend fun ResourceUtils.fetchResourceUri(
	flow: Flow<DownloadState>,
	resourceId: Int,
	downloadPath: String
) {
	// Idle states are dropped here, so they never reach the when and write no log.
	flow
		.filter { it !is DownloadState.Idle }
		.collect { status ->
			when (status) {
				is DownloadState.Progress -> {
					Logger.logChunked(
						"ResourceUtils",
						"$resourceId: downloading current progress = ${status.percent},${status.bytesDone}/${status.bytesTotal}"
					)
				}

				is DownloadState.Failed -> {
					Logger.logChunked("ResourceUtils", "$resourceId: downloading error = ${status.error}")
					// No local record is written on failure, so localResources keeps no entry for
					// this id.
					downloads.remove(resourceId)
					Logger.logChunked("ResourceUtils", "$resourceId: download flow completed!!!")
				}

				is DownloadState.Completed -> {
					// Store the downloaded resource locally before caching it
					val localResource =
						LocalResource(
							resourceId = resourceId.toLong(),
							downloadPath = downloadPath,
							storagePath = status.uri.toString(),
							type = ""
						)
					withContext(Dispatchers.IO) { localResourceStore.insert(localResource) }
					// The cache is filled only after the insert returns without throwing.
					localResources[resourceId] = localResource
					Logger.logChunked("ResourceUtils", "$resourceId: downloading succeed")
					downloads.remove(resourceId)
					Logger.logChunked("ResourceUtils", "$resourceId: download flow completed!!!")
				}

				else -> {}
			}
		}
}
