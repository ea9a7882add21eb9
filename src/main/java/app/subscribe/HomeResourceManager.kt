package app.subscribe

import com.dordedex.snapcam.DordedexApplication
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import theme.response.BaseResp
import java.util.concurrent.TimeUnit

object HomeResourceManager {
    /**
     * Built once, on first access, against DordedexApplication.serverBaseUrl, like ApiHolder.apiLazy.
     */
    val api: ThemeStoreApi by lazy {
        Retrofit.Builder()
            .baseUrl(DordedexApplication.serverBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .build()
            )
            .build()
            .create(ThemeStoreApi::class.java)
    }

    interface ThemeStoreApi {
        /**
         * phead is the Base64 of the device head's JSON; data maps each root module id to its
         * RespThemeStore.
         */
        @GET("theme/store")
        suspend fun requestThemeStore(@Query("phead") head: String, @Query("pageid") pageId: String): BaseResp<JsonObject>
    }
}
