/*
 * Builds the TLS pieces used by ApiHolder: the platform default X509 trust manager, and a socket
 * factory whose SSL context uses only that manager. The trust manager comes from the default
 * TrustManagerFactory initialised without a custom key store, so the system CA certificates decide
 * trust.
 */
package app.subscribe3

import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** SSL 工具类：创建SSL套接字工厂，获取系统默认的信任管理器 */

object SslUtils {
    fun createSocketFactory(): SSLSocketFactory {
        try {
            // Any failure while getting or initialising the context is rethrown wrapped in a
            // RuntimeException.
            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf<TrustManager>(defaultTrustManager()), SecureRandom())
            return sslContext.socketFactory
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    fun defaultTrustManager(): X509TrustManager {
        /*信任管理器数组的元素数量必须为1，且必须是X509TrustManager的实例，否则抛出异常。*/
        val trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers = trustManagerFactory.trustManagers
        // Fails fast unless exactly one X509TrustManager is returned, so the cast below cannot
        // fail.
        if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
            throw IllegalStateException("Unexpected default trust managers:" + trustManagers.contentToString())
        }
        return trustManagers[0] as X509TrustManager
    }
}
