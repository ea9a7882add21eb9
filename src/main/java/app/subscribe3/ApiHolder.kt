/*
 * Lazily builds the single SubscribeApi instance through Retrofit. The first read of apiLazy.value
 * copies SubscribeUploader.baseUrl, so baseUrl must be set before then, and later changes to it
 * are not seen. Requests pass through the logging, signing and response-decrypting interceptors in
 * that order. They have 15-second connect and read timeouts and go over SslUtils' socket factory.
 */
package app.subscribe3

import app.net.intercept.ResponseDecryptInterceptor
import app.net.intercept.SignInterceptor
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiHolder {
    val apiLazy: Lazy<SubscribeApi> = lazy {
        val baseUrl = SubscribeUploader.baseUrl

        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(baseUrl)
        // Makes each SubscribeApi method run synchronously and return the parsed body, or an error
        // ApiResponse instead of throwing.
        retrofitBuilder.addCallAdapterFactory(ResponseCallAdapterFactory())
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(Gson()))

        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.addInterceptor(loggingInterceptor)
        clientBuilder.connectTimeout(15L, TimeUnit.SECONDS)
        clientBuilder.readTimeout(15L, TimeUnit.SECONDS)
        // Signing runs after logging and decryption runs last on the way in, so the converter
        // receives the decrypted body.
        clientBuilder.addInterceptor(SignInterceptor())
        clientBuilder.addInterceptor(ResponseDecryptInterceptor())
        clientBuilder.sslSocketFactory(SslUtils.createSocketFactory(), SslUtils.defaultTrustManager())
        retrofitBuilder.client(clientBuilder.build())

        val retrofit = retrofitBuilder.build()
        retrofit.create(SubscribeApi::class.java)
    }
}
