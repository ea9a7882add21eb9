/*
 * Wraps the listener-based lookup of one filter resource in a suspending call and reports the
 * outcome to a FilterLoadCallback. fetch() suspends until the download listener resumes the
 * continuation. Progress, success and error are each posted as their own main-dispatcher launch in
 * the view model's scope, so none of them runs once that scope is cancelled.
 */
package app.filter

import androidx.lifecycle.viewModelScope
import app.crash.Logger
import app.resource.ResourceUtils
import app.resource.effect.model.FilterNormalResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.suspendCoroutine

/**
 * 滤镜资源获取工具
 */
internal class FilterResourceFetch(
    private val viewModel: FilterViewModel,
    private val resourceId: Int,
    private val callback: FilterViewModel.FilterLoadCallback
) {

    /**
     * 启动资源获取流程
     * 进度、结果与失败均在主线程回调
     */
    suspend fun fetch() {
        try {
            // The listener receives progress as a plain function, and each value it reports
            // becomes a separate main-thread launch.
            val progressCallback: (Int) -> Unit = { progress ->
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    callback.onProgress(progress)
                }
            }

            val resource = suspendCoroutine<FilterNormalResource> { continuation ->
                try {
                    ResourceUtils.getResourceById(
                        resourceId,
                        FilterDownloadListener(continuation, resourceId, progressCallback),
                    )
                } catch (throwable: Exception) {
                    // A synchronous throw from the lookup resumes the coroutine with failure, so
                    // it is rethrown at the suspension point and reaches the outer catch below.
                    continuation.resumeWith(Result.failure(throwable))
                }
            }

            // Reached only when the continuation resumed with a value.
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                callback.onSuccess(resource)
            }
        } catch (throwable: Exception) {
            // Every exception from the lookup or the listener ends here, and the error callback
            // takes no argument, so the cause survives only in the log line.
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                callback.onError()
            }
            Logger.e("FilterViewModel", "get filter pic error = ${throwable.message}")
        }
    }
}
