package app.net.await

import j.a.s
import n.A
import n.d
import n.f_2
import n.j_2

class DeferredResponseCallback(
    private val deferred: s
) : f_2 {
    /**
     * Only when response.a() is true is b unwrapped. A null b then throws NullPointerException.
     */
    override fun a(call: d, response: A) {
        if (response.a()) {
            deferred.u(response.b!!)
        } else {
            deferred.r(j_2(response))
        }
    }

    override fun b(call: d, t: Throwable) {
        deferred.r(t)
    }
}
