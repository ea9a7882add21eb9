/*
 * Hostname verifier whose verify returns true for any hostname and session.
 */
package app.subscribe3

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

object AllowAllHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String, session: SSLSession?): Boolean = true
}
