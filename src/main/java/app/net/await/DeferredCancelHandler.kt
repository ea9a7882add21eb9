package app.net.await

import j.a.s
import n.d

class DeferredCancelHandler(
    private val deferred: s,
    private val call: d
) : (Throwable?) -> Unit {
    /**
     * Runs whatever the cause, including null. It acts only when deferred reports cancelled.
     */
    override fun invoke(cause: Throwable?) {
        if (deferred.isCancelled) {
            call.cancel()
        }
    }
}
