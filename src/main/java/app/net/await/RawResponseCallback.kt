package app.net.await

import kotlinx.coroutines.CompletableDeferred
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

class RawResponseCallback(private val deferred: CompletableDeferred<Any?>) : Callback<Any?> {

    /**
     * Passes every response through to deferred.complete with no check on it.
     */
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        deferred.complete(response)
    }

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        deferred.completeExceptionally(t)
    }
}
