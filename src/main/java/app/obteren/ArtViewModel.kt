/*
 * Produces AI art or cartoon versions of `originalBitmap` through a remote service and manages the
 * art layer inside an `ArtContext`. `getArtBitmap` first checks a cache keyed by theme item id. On
 * a miss it launches a background job that calls `getCartoon` or `getArt`. Each of those uploads
 * the image once through `encodeArtImage`, requests a result URL, downloads it with Glide and
 * scales it to the source size. The result is cached and handed back on the main thread. The layer
 * methods require `artContext` to hold a "layer_mask" container whose first element is an
 * `ImageFilter`.
 */
package app.obteren

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiClient
import app.api.model.ai.request.ArtRequest
import app.api.model.ai.request.CartoonRequest
import app.art.ArtContext
import app.art.ElementContainer
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.getAttachTag
import app.crash.Logger
import app.image.BitmapEffects
import app.livedata.TracedLiveData
import app.oss.ImageUploader
import app.resource.effect.model.FilterArtResource
import app.statistics2.StatisticsBean
import app.themestore.ItemType
import app.themestore.ThemeItem
import app.base.appContext
import app.crash.AppUtils.trackEvent
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class ArtViewModel : ViewModel() {
    /**
     * Must be set before any layer method runs, since they dereference it with `!!`.
     */
    var artContext: ArtContext? = null
    /**
     * Holds the uploader's result and is assigned only in `encodeArtImage`, which skips when it is
     * non-null, so every later request reuses the first upload.
     */
    var artData: String? = null
        private set
    /**
     * `getArtBitmap` cancels this job before starting another, so only the latest selection can
     * deliver a result.
     */
    var artJob: Job? = null
    var originalBitmap: Bitmap? = null
    /**
     * Written from `Dispatchers.Default` and read on the caller's thread, hence the concurrent
     * map.
     */
    val artBitmapCache = ConcurrentHashMap<Int, Bitmap>()
    val selectedStyle = TracedLiveData<Int>()

    fun setArtLayer(resource: FilterArtResource): ImageFilter {
        getArtLayer().setForeground(null, null)
        // For a resourceId of "12" the tag is "Art_12". Both resourceId and bitmap must be
        // non-null.
        val tag = resource.resourceId!!.toTag()
        getArtLayer().setForeground(resource.bitmap!!, tag)
        getArtLayer().saveParam("foreground_intensity", 100)
        return getArtLayer()
    }

    fun getLayerList(): List<ImageFilter> {
        return listOf(getArtLayer())
    }

    /**
     * Throws on a nonzero response code and returns null only when the upload yields null. Glide's
     * `submit().get()` blocks the thread, so this must run off the main thread.
     */
    suspend fun getArt(bitmap: Bitmap, modelNum: Int): Bitmap? {
        encodeArtImage(bitmap)
        val data = artData ?: return null
        val response = ApiClient.service.requestArt(ArtRequest(data, modelNum))
        if (response.code != 0) {
            throw Exception("Error ${response.code}, ${response.message}")
        }
        val artBitmap = Glide.with(appContext()).asBitmap().load(response.data!!.url)
            .submit(bitmap.width, bitmap.height).get()
        return BitmapEffects.scaleBitmap(artBitmap, bitmap.width, bitmap.height)
    }

    fun getArtBitmap(themeItem: ThemeItem, callback: ArtCallback) {
        artJob?.cancel()
        // A cache hit calls back synchronously, without launching a job.
        if (artBitmapCache.containsKey(themeItem.id)) {
            callback.onSuccess(artBitmapCache[themeItem.id]!!)
            return
        }
        artJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                val original = originalBitmap ?: throw Exception("No original bitmap")
                val artBitmap = if (themeItem.itemType == ItemType.CARTOON_FILTER) {
                    // A non-numeric extra becomes -1.
                    getCartoon(original, themeItem.extra.toIntOrNull() ?: -1)
                } else {
                    getArt(original, themeItem.extra.toIntOrNull() ?: -1)
                }
                if (artBitmap == null) {
                    throw Exception("art is null")
                }
                // Throws if a newer call cancelled this job, so a stale bitmap is neither cached
                // nor delivered.
                ensureActive()
                artBitmapCache[themeItem.id] = artBitmap
                withContext(Dispatchers.Main) {
                    callback.onSuccess(artBitmap)
                }
            } catch (e: CancellationException) {
                Logger.log("ART", "get art pic error = ${e.message}")
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onArtFailed()
                }
                trackEvent(StatisticsBean("u000_car_fail"))
                Logger.log("ART", "get art pic error = ${e.message}")
            }
        }
    }

    suspend fun getCartoon(bitmap: Bitmap, style: Int): Bitmap? {
        encodeArtImage(bitmap)
        if (artData == null) {
            return null
        }
        // The timer starts after the upload, so the reported duration covers only the request and
        // download. For example, 2500 ms becomes "2.5".
        val startTime = System.currentTimeMillis()
        val response = ApiClient.service.requestCartoon(CartoonRequest(artData!!, style))
        if (response.code != 0) {
            throw Exception("Error ${response.code}, ${response.message}")
        }
        val cartoonBitmap = Glide.with(appContext()).asBitmap().load(response.data!!.url)
            .submit(bitmap.width, bitmap.height).get()
        val result = BitmapEffects.scaleBitmap(cartoonBitmap, bitmap.width, bitmap.height)
        // Reports the request duration in seconds
        trackEvent(
            StatisticsBean(
                "a000_car_suc",
                value = ((System.currentTimeMillis() - startTime) / 1000.0f).toString()
            )
        )
        return result
    }

    fun removeTagPrefix(tag: String): String {
        // `"".toTag()` is "Art_", so "Art_12" becomes "12". `replace` removes every occurrence,
        // not just a leading one.
        return tag.replace("".toTag(), "")
    }

    fun getArtLayer(): ImageFilter {
        // Throws if the mask is empty or its first element is not an `ImageFilter`.
        return getLayerMask().elements.getOrNull(0)?.self()!! as ImageFilter
    }

    fun getLayerMask(): ElementContainer<*> {
        return artContext!!.rootComponent.findByTag<ElementContainer<*>>("layer_mask")!!
    }

    fun hasLayerText(): Boolean {
        return !getArtLayer().getAttachTag().isNullOrEmpty()
    }

    fun String.toTag(): String {
        return "Art_" + this
    }

    fun encodeArtImage(bitmap: Bitmap) {
        if (artData != null) {
            return
        }
        // `stream` receives the full-quality JPEG, whose byte count measures the upload size in
        // KB.
        var scaled = BitmapEffects.scaleBitmap(bitmap, 512, 512)
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val sizeKb = stream.toByteArray().size.toDouble() / 1024
        // Shrink images whose JPEG encoding exceeds 1 MB
        if (sizeKb > 1024) {
            // For 2048 KB the ratio is 2, so each side is divided by about 1.414 (512 becomes
            // about 362), which halves the pixel count.
            val ratio = sizeKb / 1024
            val newWidth = scaled.width / Math.sqrt(ratio)
            val newHeight = scaled.height / Math.sqrt(ratio)
            val width = scaled.width.toFloat()
            val height = scaled.height.toFloat()
            val matrix = Matrix()
            matrix.postScale(newWidth.toFloat() / width, newHeight.toFloat() / height)
            // The matrix scales the whole source area in one step.
            scaled = Bitmap.createBitmap(scaled, 0, 0, width.toInt(), height.toInt(), matrix, true)
        }
        artData = ImageUploader.uploadBitmap(ImageUploader.buildObjectKey(), scaled)
    }

    /**
     * Both callbacks run on the main thread when they come from the job. For a cache hit they run
     * on the caller's thread.
     */
    interface ArtCallback {
        fun onArtFailed()

        fun onSuccess(bitmap: Bitmap)
    }
}
