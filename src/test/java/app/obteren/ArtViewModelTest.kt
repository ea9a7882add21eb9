package app.obteren

import android.graphics.Bitmap
import android.graphics.Color
import app.themestore.ItemType
import app.themestore.ThemeItem
import app.themestore.waitFor
import com.dordedex.snapcam.AppTestRunner
import com.dordedex.snapcam.DordedexApplication
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * AI art's rules that the editor's art page case (EditActivityTest) doesn't reach: a cartoon item
 * asks the cartoon API, the upload is made once, a result is cached by item id. The server here
 * answers as the art server does: it stores uploads under oss/ and answers each request with the
 * URL of the uploaded picture.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtViewModelTest {

    private lateinit var server: HttpServer
    private val appServer = DordedexApplication.serverBaseUrl
    private val stored = ConcurrentHashMap<String, ByteArray>()
    private val requests = ConcurrentHashMap<String, JSONObject>()

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readAllBytes()
            val reply: ByteArray = when {
                exchange.requestMethod == "PUT" -> { stored[path] = body; ByteArray(0) }
                exchange.requestMethod == "GET" -> stored[path] ?: ByteArray(0)
                else -> {
                    val request = JSONObject(String(body))
                    requests[path] = request
                    """{"code":0,"message":"ok","data":{"url":"${request.getString("image")}"}}""".toByteArray()
                }
            }
            exchange.sendResponseHeaders(200, if (reply.isEmpty()) -1 else reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
        DordedexApplication.serverBaseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    @After
    fun stop() {
        server.stop(0)
        DordedexApplication.serverBaseUrl = appServer
    }

    private fun item(id: Int, type: ItemType, param: String) =
        ThemeItem(type, id, "art $id", "", false, "", "", "", "", extra = param)

    @Test
    fun cartoonAsksItsApiAndUploadAndResultsAreReused() {
        val model = ArtViewModel()
        model.originalBitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        var result: Bitmap? = null
        var failed = false
        val callback = object : ArtViewModel.ArtCallback {
            override fun onArtFailed() { failed = true }
            override fun onSuccess(bitmap: Bitmap) { result = bitmap }
        }
        model.getArtBitmap(item(7, ItemType.ART_FILTER, "3"), callback)
        waitFor("art") { result != null || failed }
        assertEquals(false, failed)
        assertEquals(1, stored.size)
        assertEquals(3, requests["/ai/art"]!!.getInt("model"))

        // a cartoon item goes to the cartoon API; the upload is reused
        result = null
        model.getArtBitmap(item(8, ItemType.CARTOON_FILTER, "5"), callback)
        waitFor("cartoon") { result != null || failed }
        assertEquals(5, requests["/ai/cartoon"]!!.getInt("style"))
        assertEquals(1, stored.size)

        // a second ask for item 7 is answered from the cache
        val cached = model.artBitmapCache[7]
        model.getArtBitmap(item(7, ItemType.ART_FILTER, "3"), callback)
        assertSame(cached, result)

        // the prefix of the art layer's tag is stripped back to the item id
        assertEquals("7", model.removeTagPrefix("Art_7"))
    }
}
