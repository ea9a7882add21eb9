/*
 * Decrypts each response body with the auth token held by SubscribeUploader before handing it back
 * up the OkHttp chain. The body text has its double quotes stripped and is passed to
 * AppUtils.decryptGCM, and the result is rewrapped with the original media type. Any exception is
 * printed, and the proceeded response is then returned without a new body.
 */
package app.net.intercept

import app.subscribe3.SubscribeUploader
import app.crash.AppUtils
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class ResponseDecryptInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val key = SubscribeUploader.authToken

        val request = chain.request()
        var response = chain.proceed(request)
        try {
            // A null body throws here and falls into the catch, so the response passes through
            // untouched.
            val body = response.body!!
            val mediaType = body.contentType()
            val data = response.body?.string()?.replace("\"", "") ?: ""
            val responseBody = AppUtils.decryptGCM(data, key).toResponseBody(mediaType)
            val bodyString = response.newBuilder().body(responseBody).build().body?.string()!!
            response = response.newBuilder().body(bodyString.toResponseBody(mediaType)).build()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }

}
