package app.api

import app.api.model.ai.request.ArtRequest
import app.api.model.ai.request.CartoonRequest
import com.dordedex.snapcam.DordedexApplication
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Client of the AI art/cartoon server, at the app's one server setting
 * (DordedexApplication.serverBaseUrl), read when service is first used.
 */
object ApiClient {
    val service: ArtService by lazy {
        Retrofit.Builder().baseUrl(DordedexApplication.serverBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ArtService::class.java)
    }

    interface ArtService {
        @POST("ai/art")
        suspend fun requestArt(@Body request: ArtRequest): ArtResponse

        @POST("ai/cartoon")
        suspend fun requestCartoon(@Body request: CartoonRequest): ArtResponse
    }

    /**
     * code 0 is success; data.url is where the result picture is served.
     */
    class ArtResponse(val code: Int, val message: String?, val data: ArtResult?)

    class ArtResult(val url: String?)
}
