package app.download

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import app.network.intercept.ErrorTrackInterceptor
import com.dordedex.snapcam.DordedexApplication
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object DownloadApiProvider {

    /**
     * Created once on first access and shared. Every request passes through ErrorTrackInterceptor
     * tagged RESOURCE_DOWNLOAD_API. A relative resource URL resolves against the server base URL.
     */
    internal val api: DownloadApi by lazy {
        Retrofit.Builder()
                .baseUrl(DordedexApplication.serverBaseUrl)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .client(OkHttpClient.Builder()
                        .addInterceptor(ErrorTrackInterceptor("RESOURCE_DOWNLOAD_API"))
                        .build())
                .build()
                .create(DownloadApi::class.java)
    }

}
