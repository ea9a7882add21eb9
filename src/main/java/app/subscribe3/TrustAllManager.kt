/*
 * X509 trust manager whose client and server checks return without inspecting the chain, so no
 * certificate is rejected.
 */
package app.subscribe3

import android.annotation.SuppressLint
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** 信任所有证书的信任管理器 */
@Suppress("CustomX509TrustManager")
class TrustAllManager : X509TrustManager {
    @SuppressLint("TrustAllX509TrustManager")
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) { /* 空实现允许所有客户端证书 */ }
    @SuppressLint("TrustAllX509TrustManager")
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) { /* 空实现允许所有服务端证书 */ }

    /**
     * An empty array advertises no accepted issuers to peers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
