/*
 * Lets each request through and inspects the response. For a status outside 200 to 299 it logs
 * host plus path with Logger.logChunked and writes a UMCrash custom log with URL, code and
 * message, tagged with the sourceTag given at construction. The response is returned as received.
 */
package app.network.intercept

import app.crash.Logger
import com.umeng.umcrash.UMCrash
import okhttp3.Interceptor
import okhttp3.Response

class ErrorTrackInterceptor (private val sourceTag: String) :Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(chain.request())

        if (!response.isSuccessful) {
            Logger.logChunked(
                "HttpErrorTrackInterceptor",
                "${chain.request().url.host}${chain.request().url.encodedPath}"
            )
            val errorUrl = request.url.toString()
            val errorCode = response.code
            val errorMessage = response.message
            UMCrash.generateCustomLog(
                """
               errorUrl: $errorUrl
               errorCode: $errorCode
               errorMessage: $errorMessage
            """.trimIndent(), "HttpRequestException:$sourceTag"
            )
        }

        return response

    }
}
