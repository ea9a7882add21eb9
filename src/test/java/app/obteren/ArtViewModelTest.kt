package app.obteren

import android.graphics.Bitmap
import android.graphics.Color
import app.themestore.ItemType
import app.themestore.ThemeItem
import app.themestore.waitFor
import com.dordedex.snapcam.AppTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * AI art's rules that the editor's art page case (EditActivityTest) doesn't reach: a cartoon item
 * asks the cartoon API, the upload is made once, a result is cached by item id. The stub server
 * keeps what it is sent.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtViewModelTest {

    private fun item(id: Int, type: ItemType, param: String) =
        ThemeItem(type, id, "art $id", "", false, "", "", "", "", extra = param)

    @Test
    fun cartoonAsksItsApiAndUploadAndResultsAreReused() {
        val uploads = AppTestRunner.received("/oss").size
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
        assertEquals(uploads + 1, AppTestRunner.received("/oss").size)
        assertEquals(3, JSONObject(AppTestRunner.received("/ai/art").last()).getInt("model"))

        // a cartoon item goes to the cartoon API; the upload is reused
        result = null
        model.getArtBitmap(item(8, ItemType.CARTOON_FILTER, "5"), callback)
        waitFor("cartoon") { result != null || failed }
        assertEquals(false, failed)
        assertEquals(5, JSONObject(AppTestRunner.received("/ai/cartoon").last()).getInt("style"))
        assertEquals(uploads + 1, AppTestRunner.received("/oss").size)

        // a second ask for item 7 is answered from the cache
        val cached = model.artBitmapCache[7]
        model.getArtBitmap(item(7, ItemType.ART_FILTER, "3"), callback)
        assertSame(cached, result)

        // the prefix of the art layer's tag is stripped back to the item id
        assertEquals("7", model.removeTagPrefix("Art_7"))
    }
}
