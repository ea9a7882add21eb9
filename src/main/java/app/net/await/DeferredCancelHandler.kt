/*
 * Cancels the wrapped Retrofit call on invocation only when the deferred is cancelled, the same
 * check CallCancelHandler makes.
 */
package app.net.await

import kotlinx.coroutines.CompletableDeferred
import retrofit2.Call

class DeferredCancelHandler(
    private val deferred: CompletableDeferred<*>,
    private val call: Call<*>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            call.cancel()
        }
    }
}
