package app.net.await

import j.a.s
import n.A
import n.d
import n.f_2

class RawResponseCallback(private val deferred: s) : f_2 {

    /**
     * Passes every response through to deferred.u with no check on it.
     */
    override fun a(call: d, response: A) {
        deferred.u(response)
    }

    override fun b(call: d, t: Throwable) {
        deferred.r(t)
    }
}
