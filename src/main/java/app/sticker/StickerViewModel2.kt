/*
 * Fetches a sticker resource by id on the IO dispatcher and reports progress, success or failure
 * to a ResourceCallback on the main dispatcher. The fetch suspends until ResumingDownloadListener
 * resumes it, and a throw from ResourceUtils itself also ends as onError. All work runs in
 * viewModelScope, which is cancelled when the view model is cleared.
 */
package app.sticker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.crash.Logger
import app.resource.ResourceUtils
import app.resource.effect.model.StickerResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class StickerViewModel2: ViewModel() {
    interface ResourceCallback {
        fun onProgress(progress: Int)
        fun onError()
        fun onSuccess(resource: StickerResource)
    }

    /**
     * Same group DefaultResourceProvider returns, read once on first access and then kept.
     */
    val defaultResourceGroup by lazy(DefaultResourceProvider)

    fun getResourceById(resourceId: Int, callback: ResourceCallback) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val stickerResource = suspendCoroutine<StickerResource> { continuation ->
                    try {
                        ResourceUtils.getResourceById(resourceId, ResumingDownloadListener(continuation, resourceId) { progress ->
                            viewModelScope.launch(Dispatchers.Main) {
                                callback.onProgress(progress)
                            }
                        })
                    } catch (e: Exception) {
                        // Resumes with the exception so the outer catch reports it through
                        // onError.
                        continuation.resumeWithException(e)
                    }
                }

                viewModelScope.launch(Dispatchers.Main) {
                    callback.onSuccess(stickerResource)
                }
            } catch (e: Exception) {
                viewModelScope.launch(Dispatchers.Main) {
                    callback.onError()
                }
                Logger.logError("Sticker", "get sticker resource error = " + e.message)
            }
        }

    }
}
