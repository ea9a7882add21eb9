/*
 * Adapts ResourceUtils listener events to a suspended coroutine. Progress percentages go to the
 * callback. An error resumes the continuation with an exception carrying the error text. Success
 * resumes it with the resource cast to StickerResource.
 */
package app.sticker

import app.resource.ResourceUtils
import app.resource.effect.model.StickerResource
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class ResumingDownloadListener( private val continuation: Continuation<StickerResource>,
                                resourceId: Int,
                                private val callback: (Int) -> Unit
) : ResourceUtils.ResourceListener {
    override fun onProgress(percentage: Int) {
       callback(percentage)
    }

    override fun onError(error: String?) {
        continuation.resumeWithException(Exception("Download Error: $error"))
    }

    override fun onSuccess(resource: Any) {
        continuation.resume(resource as StickerResource)
    }
}
