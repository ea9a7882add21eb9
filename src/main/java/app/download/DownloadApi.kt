/*
 * Retrofit endpoint that fetches any given URL, streaming the body rather than buffering it.
 */
package app.download

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

internal interface DownloadApi {

	@Streaming
	@GET
	suspend fun requestDownload(@Url url: String): Response<ResponseBody>
}
