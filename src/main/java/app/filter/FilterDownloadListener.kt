/*
 * Adapts a callback-style resource download to a suspended coroutine: progress goes straight to
 * the given lambda, and the single success or error result resumes the waiting continuation.
 */
package app.filter

import app.resource.ResourceUtils
import app.resource.effect.model.FilterNormalResource
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FilterDownloadListener(
    private val continuation: Continuation<FilterNormalResource>,
    index: Int,
    private val progressCallback: (Int) -> Unit
) : ResourceUtils.ResourceListener {

    override fun onProgress(progress: Int) {
        progressCallback(progress)
    }

    override fun onSuccess(resource: Any) {
        continuation.resume(resource as FilterNormalResource)
    }

    override fun onError(message: String?) {
        // The thrown exception reaches the suspendCoroutine caller in FilterFragment, which
        // catches it and reports the load as failed.
        continuation.resumeWithException(Exception("Download Error: $message"))
    }
}
