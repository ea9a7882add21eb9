/*
 * Replaces each outgoing request body with an encrypted JSON body and adds a signature header. The
 * original body is buffered as UTF-8 text and encrypted with SubscribeUploader.authToken through
 * AppUtils.encryptGCM. X-Signature is the hex form of AppUtils.digest over the user agent and a
 * string built from the method, the URL, an empty line and the plain body.
 */
package app.net.intercept

import android.text.TextUtils
import app.crash.Logger
import app.crash.util.HexUtils
import app.subscribe3.SubscribeUploader
import app.crash.AppUtils
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

class SignInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // 发送之前为请求添加签名
        val request = chain.request()
        val method = request.method
        val url = request.url.toString()
        if (Logger.isEnabled) {
            Logger.i("sub_upload", "请求URL:${request.url}")
        }
        val requestBody = request.body
        val buffer = Buffer()
        // With no body nothing is written, so the body text is empty.
        requestBody?.writeTo(buffer)
        val body = buffer.readUtf8()
        if (Logger.isEnabled) {
            Logger.i("sub_upload", "请求体:$body")
        }
        //请求体拼接请求方式,url和json请求体
        val rawBodySb = StringBuffer().append(method).append('\n').append(url)
            .append('\n').append("").append('\n').append(body)

        //加密请求体
        val data = if (!TextUtils.isEmpty(body)) {
            // An empty body is sent as an empty string rather than being encrypted.
            AppUtils.encryptGCM(body, SubscribeUploader.authToken)
        } else ""
        val newRequestBody = data.toRequestBody("application/json".toMediaTypeOrNull())

        val requestBuilder = request.newBuilder()
        requestBuilder.method(method, newRequestBody)
        requestBuilder.addHeader("Accept", "application/json")
        // The signature covers the plain body and not the encrypted data that is sent. For a POST
        // with body {"a":1}, the signed text is POST, a newline, the URL, two newlines, then
        // {"a":1}.
        val sign = HexUtils.toHex(AppUtils.digest(SubscribeUploader.userAgent, rawBodySb.toString()))
        requestBuilder.addHeader("X-Signature", sign)
        requestBuilder.addHeader("Content-Type", "application/json")
        //创建请求
        val newRequest = requestBuilder.build()
        //发送请求并接受返回结果
        return chain.proceed(newRequest)
    }


}
