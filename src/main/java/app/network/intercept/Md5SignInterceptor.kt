/*
 * Signs each request with MD5. Method, store-rewritten path, query and body text are joined by
 * newlines and hashed as UTF-8. The lowercase hex digest goes in X-Signature, with a JSON
 * Content-Type header added. URL and body are sent as they were.
 */
package app.network.intercept

import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.security.MessageDigest

/**
 * api签名加密
 */
class Md5SignInterceptor : Interceptor {
    companion object {
        val storePathRewrite = "ztstore/" to "launcherzthemestore/ISO1870001/"
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        val httpMethod = originalRequest.method
        val oldUrl = originalRequest.url

        val requestBody = originalRequest.body
        val buffer = Buffer()
        requestBody?.writeTo(buffer)
        val bodyString = buffer.readUtf8()

        // The rewrite affects only the digest, e.g. /ztstore/list hashes as
        // /launcherzthemestore/ISO1870001/list while the URL keeps /ztstore/list.
        val path = originalRequest.url.encodedPath
            .replace(storePathRewrite.first, storePathRewrite.second)
        requestBuilder.addHeader("Content-Type", "application/json")
        val valueToDigest = listOf(
            httpMethod,
            path,
            oldUrl.encodedQuery,
            bodyString
        ).joinToString("\n")
        val digest = MessageDigest.getInstance("MD5").digest(valueToDigest.toByteArray(Charsets.UTF_8))
        // The 16 MD5 bytes become 32 hex characters, lowercased after HexByteFormatter, e.g. byte
        // -1 gives ff.
        val signature = digest.joinToString("", transform = HexByteFormatter).lowercase()

        requestBuilder.addHeader("X-Signature", signature)

        return chain.proceed(requestBuilder.build())
    }
}
