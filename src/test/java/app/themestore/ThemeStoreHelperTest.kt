/*
 * Loads the catalog from the stub server and checks the three caches it fills in ThemeStoreHelper:
 * categories by item type, items by id, and icon URLs by id.
 */
package app.themestore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner

@RunWith(AppTestRunner::class)
class ThemeStoreHelperTest {

    @Test
    fun catalogFillsTheCaches() {
        assertNull(loadCatalog())
        // all seven root modules are cached
        assertEquals(7, ThemeStoreHelper.categoryCache.size)
        val stickers = ThemeStoreHelper.categoryCache[ItemType.STEREOSCOPIC_STICKER]!!
        // The first item of the first sticker category is pack 300101.
        assertEquals(300101, stickers.children[0].children[0].id)
        assertEquals(ItemType.NORMAL_FILTER, ThemeStoreHelper.itemById[300201]!!.itemType)
        assertTrue(ThemeStoreHelper.iconUrlById[300101]!!.endsWith("packs/300101.zip"))
        // Dynamic templates have four child categories, while music has none.
        assertEquals(4, ThemeStoreHelper.categoryCache[ItemType.DYNAMIC_TEMPLATE]!!.children.size)
        assertTrue(ThemeStoreHelper.categoryCache[ItemType.MUSIC]!!.children.isEmpty())
    }
}
