package app.banner

import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.themestore.loadCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BannerViewModelTest {

    companion object {
        /** Before the Application starts, so that its catalog request already goes to the stub. */
        @BeforeClass @JvmStatic fun server() { app.themestore.startServer() }
    }

    @Test
    fun bannersBuildFromTheCatalogAndBind() {
        assertNull(loadCatalog())
        val model = BannerViewModel()
        model.loadBanners()

        val items = model.bannerItems.value!!
        val groups = model.bannerGroups.value!!
        // category 0 ("Hot") is the recommended group holding one pick of "New"; "New" follows
        assertEquals(listOf("Hot", "New"), groups.map { it.title })
        assertEquals(300002, items[0].id)
        assertTrue(items.filter { it.id > 0 }.all { it.resId == -1 })
        assertEquals("packs/banner_300002.png", BannerViewModel.resourceNames[300002])

        // binding a catalog item (resId -1) shows its image
        val context = RuntimeEnvironment.getApplication()
        val adapter = BannerAdapter(context, items)
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        FrameLayout(context).addView(parent)
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(android.view.View.VISIBLE, (holder as BannerAdapter.BannerViewHolder).bannerImage.visibility)
    }
}
