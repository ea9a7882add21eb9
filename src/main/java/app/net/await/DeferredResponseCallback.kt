package app.net.await

import kotlinx.coroutines.CompletableDeferred
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException

class DeferredResponseCallback(
    private val deferred: CompletableDeferred<Any?>
) : Callback<Any?> {
    /**
     * Only when response.isSuccessful is true is the body unwrapped. A null body then throws NullPointerException.
     */
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (response.isSuccessful) {
            deferred.complete(response.body()!!)
        } else {
            deferred.completeExceptionally(HttpException(response))
        }
    }

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        deferred.completeExceptionally(t)
    }
}
