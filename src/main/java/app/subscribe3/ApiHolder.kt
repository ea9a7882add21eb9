package app.subscribe3

import app.net.intercept.ResponseDecryptInterceptor
import app.net.intercept.SignInterceptor
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import k.A
import n.B

object ApiHolder {
    /**
     * Built once, on first access: baseUrl is read then, so later changes to
     * SubscribeUploader.baseUrl have no effect.
     */
    val apiLazy: Lazy<SubscribeApi> = lazy {
        val baseUrl = SubscribeUploader.baseUrl

        val retrofitBuilder = B.b()
        retrofitBuilder.a(baseUrl)
        retrofitBuilder.e.add(ResponseCallAdapterFactory())
        retrofitBuilder.d.add(n.G.a.a(Gson()))

        val loggingInterceptor = k.K.a()
        loggingInterceptor.c(k.K.a.a_2.BASIC)
        val clientBuilder = A.b()
        clientBuilder.a(loggingInterceptor)
        clientBuilder.c(15L, TimeUnit.SECONDS)
        clientBuilder.e(15L, TimeUnit.SECONDS)
        clientBuilder.a(SignInterceptor())
        clientBuilder.a(ResponseDecryptInterceptor())
        // The socket factory and the trust manager both come from the system default trust store.
        clientBuilder.m = SslUtils.createSocketFactory()
        clientBuilder.n = k.J.l.f_2.a_4.c(SslUtils.defaultTrustManager())
        retrofitBuilder.c(A(clientBuilder))

        val retrofit = retrofitBuilder.b()
        retrofit.b(SubscribeApi::class.java)
    }
}
