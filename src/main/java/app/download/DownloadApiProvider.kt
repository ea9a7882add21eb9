package app.download

import app.net.await.AwaitCallAdapterFactory
import app.network.intercept.ErrorTrackInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object DownloadApiProvider {

    /**
     * Created once on first access and shared. Every request passes through ErrorTrackInterceptor
     * tagged RESOURCE_DOWNLOAD_API.
     */
    val api: DownloadApi by lazy {
        Retrofit.Builder()
                .baseUrl("http://www.example.com")
                .addCallAdapterFactory(AwaitCallAdapterFactory())
                .client(OkHttpClient.Builder()
                        .addInterceptor(ErrorTrackInterceptor("RESOURCE_DOWNLOAD_API"))
                        .build())
                .build()
                .create(DownloadApi::class.java)
    }

}
