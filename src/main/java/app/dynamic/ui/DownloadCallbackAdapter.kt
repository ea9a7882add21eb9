/*
 * Adapts a ResourceUtils listener to a coroutine continuation that yields an ElementContainer,
 * passing progress values to a lambda unchanged.
 */
package app.dynamic.ui

import app.resource.ResourceUtils
import app.resource.effect.ElementContainer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DownloadCallbackAdapter(
    private val continuation: Continuation<ElementContainer>,
    resourceId: Int,
    private val progressListener: (Int) -> Unit
) : ResourceUtils.ResourceListener {

    override fun onProgress(progress: Int) {
        progressListener(progress)
    }

    override fun onError(message: String?) {
        // Makes the waiting suspend call throw, carrying the listener's message.
        continuation.resumeWithException(Exception("Download Error: $message"))
    }

    override fun onSuccess(resource: Any) {
        try {
            // A resource that is not an ElementContainer resumes the coroutine with the
            // ClassCastException as a failure.
            continuation.resumeWith(runCatching { resource as ElementContainer })
        } catch (e: Exception) {
        }
    }
}
