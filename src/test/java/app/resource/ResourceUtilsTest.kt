/*
 * Drives ResourceUtils.getResourceById against the stub server. A sticker pack and a filter pack
 * are downloaded, recorded and decoded, while an unknown id, an unreachable URL and a non-zip
 * download each end in onError. The @Before loads the catalog first, which fills the
 * ThemeStoreHelper caches the tests read and write. The sticker test then follows the pack into
 * the Room table and the file system, and checks that a second request starts no new download.
 */
package app.resource

import android.net.Uri
import androidx.core.net.toFile
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.StickerResource
import app.themestore.ItemType
import app.themestore.ThemeItem
import app.themestore.ThemeStoreHelper
import app.themestore.loadCatalog
import app.themestore.request
import app.themestore.waitFor
import com.dordedex.snapcam.DordedexApplication
import com.dordedex.snapcam.utils.resource.db.LocalResourceDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourceUtilsTest {

    @Before
    fun catalog() {
        // A null result means the catalog loaded without an error.
        assertNull(loadCatalog())
    }

    @Test
    fun stickerPackDownloadsIsRecordedAndDecodes() {
        val result = request(300101)
        assertNull(result.error)
        val sticker = result.value as StickerResource
        assertEquals("300101", sticker.resourceId)
        assertEquals(1, sticker.stickerInfoList.size)
        assertEquals(2, sticker.stickerInfoList[0].bitmaps.size)
        assertEquals(64, sticker.stickerInfoList[0].bitmaps[0].width)
        // The last progress report is 100 once the pack has arrived.
        assertEquals(100, result.progress.last())

        // recorded in Room (local_resource), pointing at the downloaded file
        waitFor("record") { ResourceUtils.hasResource(300101) }
        // The DAO call runs on the IO dispatcher, and runBlocking waits for the full row list.
        val row = runBlocking(Dispatchers.IO) { LocalResourceDatabase.instance.resourceDao.getAll() }!!
            .first { it.resourceId == 300101L }
        // downloadPath stores the catalog URL for the id, while storagePath is a file URI to the
        // local copy.
        assertEquals(ThemeStoreHelper.iconUrlById[300101], row.downloadPath)
        assertTrue(Uri.parse(row.storagePath).toFile().exists())
        // decoding left the pack's zip closed
        val pack = Uri.parse(row.storagePath).toFile().canonicalFile
        // Lists this process's open descriptors under /proc/self/fd. If any of them resolves to
        // the pack file, the zip was left open. A descriptor that fails to resolve counts as no
        // match.
        assertFalse(File("/proc/self/fd").listFiles()!!.any { runCatching { it.canonicalFile == pack }.getOrDefault(false) })
        assertTrue(ResourceUtils.hasResource(300101))

        // a second request is served from the local copy, not downloaded again
        val again = request(300101)
        // No entry for the id in downloads means the second request never started a download.
        assertFalse(ResourceUtils.downloads.containsKey(300101))
        assertEquals(2, (again.value as StickerResource).stickerInfoList[0].bitmaps.size)
    }

    @Test
    fun filterPackDownloadsAndDecodes() {
        val result = request(300201)
        assertNull(result.error)
        val filter = (result.value as FilterNormalResource).lookupInfo!!
        assertNotNull(filter.bitmap)
        assertEquals(80, filter.intensity)
        assertEquals(2, filter.effects!!.bitmaps.size)
        assertTrue(ResourceUtils.hasResource(300201))
    }

    @Test
    fun unknownIdServerDownAndBadZipReportErrors() {
        // 999999 is not in the catalog, so the request fails at lookup.
        assertTrue(request(999999).failed)

        // a pack on a port where no server listens
        put(900001, "http://127.0.0.1:1/packs/sticker.zip")
        // The connection to port 1 fails, and that failure must leave no local record behind.
        assertTrue(request(900001).failed)
        assertFalse(ResourceUtils.hasResource(900001))

        // a download that is not a zip
        put(900002, DordedexApplication.serverBaseUrl + "App_Android/service.html")
        assertTrue(request(900002).failed)
    }

    /**
     * Registers a sticker item with the given URL in both itemById and iconUrlById, which lets
     * request get as far as the download step.
     */
    private fun put(id: Int, url: String) {
        ThemeStoreHelper.itemById[id] =
            ThemeItem(ItemType.STEREOSCOPIC_STICKER, id, "broken", "", false, "", "", "", url)
        ThemeStoreHelper.iconUrlById[id] = url
    }
}
