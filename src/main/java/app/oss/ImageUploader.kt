package app.oss

import android.graphics.Bitmap
import com.dordedex.snapcam.DordedexApplication
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Puts a picture into the object storage of the art server (the app's server + "oss/<key>").
 */
object ImageUploader {
    private val client by lazy { OkHttpClient() }

    fun buildObjectKey(): String = "art/" + UUID.randomUUID().toString() + ".jpg"

    /**
     * Uploads bitmap as JPEG under key; answers the URL it is served at, or null when the server
     * refuses it.
     */
    fun uploadBitmap(key: String, bitmap: Bitmap): String? {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        val url = DordedexApplication.serverBaseUrl + "oss/" + key
        val request = Request.Builder().url(url)
            .put(stream.toByteArray().toRequestBody("image/jpeg".toMediaType())).build()
        return client.newCall(request).execute().use { if (it.isSuccessful) url else null }
    }
}
