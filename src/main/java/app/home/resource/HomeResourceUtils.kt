/*
 * Resolves home resources by id to a file Uri and reports progress, success or failure through a
 * ResourceListener. On first use, stored rows are loaded into localResources. getResourceById uses
 * a cached file when its download path matches the current url and the file still exists.
 * Otherwise it joins a download already held in downloadMap or starts a new one. Downloads are
 * flows shared via shareIn, so several callers and a ResourceUriCollector see the same states.
 */
package app.home.resource

import android.net.Uri
import androidx.core.net.toFile
import app.banner.BannerViewModel
import app.crash.Logger
import app.download.downloadFlowBlock
import app.download.DownloadState
import app.local.db.LocalHomeResource
import app.resource.ResourceUtils.ResourceListener
import com.dordedex.snapcam.utils.resource.db.LocalResourceDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

object HomeResourceUtils : CoroutineScope {
    /**
     * Each access builds a new SupervisorJob, so coroutines launched from this scope have no
     * common parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + SupervisorJob()

    val resourceDao = lazy { LocalResourceDatabase.instanceLazy.value.homeResourceDao() }
    private val urlMap by lazy { BannerViewModel.resourceNames }

    /**
     * Cache of stored rows keyed by numeric resource id; a row is removed when its path no longer
     * matches or its file is gone.
     */
    val localResources: ConcurrentHashMap<Int,LocalHomeResource> = ConcurrentHashMap()    //本地资源列表

    /**
     * Shared download flows keyed by resource id; a new download registers here before anyone
     * collects it.
     */
    @Volatile
    var downloadMap =
        ConcurrentHashMap<Int, SharedFlow<DownloadState>>()        //正在下载的资源列表

    init {
        // Runs asynchronously, so a lookup made before this finishes sees an empty cache and goes
        // down the download path.
        launch(Dispatchers.IO) {

            val data = resourceDao.value.getAll().orEmpty()
            data.forEach { localResources[it.resourceId.toInt()] = it }
            Logger.logChunked(
                "HomeResourceUtils",
                "本地已下载资源获取完毕，本地共保存${data.size}个资源"
            )

        }
    }

    /**
     * Ids with no known url give an empty string.
     */
    fun getUrl(resourceId: Int): String = (urlMap[resourceId] ?: "")

    /**
     * Returns at once; the result arrives only through listener callbacks. Requests are silently
     * dropped once downloadMap holds 4 or more entries, so with 3 in flight a fourth still starts.
     */
    fun getResourceById(resourceId: Int, listener: ResourceListener?) {
        if (resourceId <= 0) return
        if (downloadMap.size > 3) return  //正在下载的任务超过3个时不再发起请求
        launch {

            async {
                var containsKey: Boolean = localResources.containsKey(resourceId)
                if (containsKey) {

                    // A missing url for this id also counts as a mismatch against a stored path.
                    if (localResources[resourceId]?.downloadPath != urlMap[resourceId]) {  //如果当前资源的路径和请求路径不相同，删除原有的资源
                        Logger.logChunked(
                            "HomeResourceUtils",
                            "$resourceId: 资源不一致，需重新下载"
                        )
                        this@HomeResourceUtils.launch {
                            HasResourceLoader(resourceId).load()
                        }
                        localResources.remove(resourceId)
                        containsKey = false
                    } else {    //如果当前资源路径和请求路径相同，需查看文件资源是否丢失
                        try {
                            // Any exception here, such as a null path or a non-file scheme
                            // rejected by toFile, is handled the same as a missing file.
                            if (Uri.parse(localResources[resourceId]?.storagePath)
                                    .toFile().exists()
                            ) {
                            } else throw Exception("resource disappear!!!")
                        } catch (e: Exception) {
                            Logger.logChunked(
                                "HomeResourceUtils",
                                "$resourceId: 资源丢失，需重新下载"
                            )
                            this@HomeResourceUtils.launch {
                                HasResourceChecker(resourceId).check()
                            }
                            localResources.remove(resourceId)
                            containsKey = false
                        }
                    }
                }
                val requestFlow = if (containsKey) {

                    flow {
                        LocalResourceLoader(resourceId)
                    }
                        .flowOn(Dispatchers.IO)
                        .shareIn(scope = this@HomeResourceUtils, SharingStarted.Lazily)

                } else if (downloadMap.containsKey(resourceId)) {
                    downloadMap[resourceId]!!
                } else {
                    val url = getUrl(resourceId)
                    val fileName = url.split("/").last()
                    // An empty url is only logged; the download flow is still created.
                    if (url.isEmpty()) {
                        Logger.logChunked(
                            "HomeResourceUtils",
                            "$resourceId: download link was empty, please try again to get valid link"
                        )
                    }
                    val request = ResourceRequest(resourceId, fileName)
                    flow {
                        downloadFlowBlock(getUrl(resourceId), request)
                    }
                        .flowOn(Dispatchers.IO)
                        .shareIn(scope = this@HomeResourceUtils, SharingStarted.Lazily)
                        .let {
                            // Registered before any collector starts, so concurrent calls for this
                            // id take the reuse branch above.
                            downloadMap[resourceId] = it
                            if (Logger.enabled) {
                                Logger.logChunked("HomeResourceUtils", "开始下载资源：$resourceId")
                            }
                            // UNDISPATCHED makes this collector subscribe before control returns
                            // here; as the first subscriber, it starts the lazily shared download.
                            this@HomeResourceUtils.launch(start = CoroutineStart.UNDISPATCHED) { ResourceUriCollector(it, resourceId, url).collect() }
                            it
                        }


                }

                // Stops at the first Idle, which the local and download flows both emit last.
                requestFlow
                    .takeWhile { state -> state !is DownloadState.Idle }
                    .collect { state ->
                        when (state) {
                            is DownloadState.Progress -> listener?.onProgress(state.percent.toInt())

                            is DownloadState.Completed -> {
                                // An exception thrown by the listener's onSuccess is passed to its
                                // onError instead of ending the collection.
                                try {
                                    listener?.onSuccess(
                                        BannerResource(
                                            resourceId.toString(),
                                            state.uri,
                                        )
                                    )
                                } catch (e: Exception) {
                                    listener?.onError(e.message)
                                }
                            }

                            is DownloadState.Failed -> listener?.onError(state.error.message)
                            else -> {}
                        }
                    }

            }.start()
        }

    }

    /**
     * Returns null when the id has no row, the path is not a file Uri, or the file no longer
     * exists.
     */
    fun getLocalUri(resourceId: Int): Uri? = try {
        val uri = Uri.parse(localResources[resourceId]?.storagePath)
        if (uri.toFile().exists()) {
        } else throw Exception("resource disappear!!!")
        uri
    } catch (e: Exception) {
        null
    }



}
