package app.themestore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeStoreHelperTest {

    companion object {
        /** Before the Application starts, so that its catalog request already goes to the stub. */
        @BeforeClass @JvmStatic fun server() { app.themestore.startServer() }
    }

    @Test
    fun catalogFillsTheCaches() {
        assertNull(loadCatalog())
        // all seven root modules are cached
        assertEquals(7, ThemeStoreHelper.categoryCache.size)
        val stickers = ThemeStoreHelper.categoryCache[ItemType.STEREOSCOPIC_STICKER]!!
        assertEquals(300101, stickers.children[0].children[0].id)
        assertEquals(ItemType.NORMAL_FILTER, ThemeStoreHelper.itemById[300201]!!.itemType)
        assertEquals("packs/sticker_300101.zip", ThemeStoreHelper.iconUrlById[300101])
        assertEquals(2, ThemeStoreHelper.categoryCache[ItemType.DYNAMIC_TEMPLATE]!!.children.size)
        assertTrue(ThemeStoreHelper.categoryCache[ItemType.MUSIC]!!.children.isEmpty())
    }
}
