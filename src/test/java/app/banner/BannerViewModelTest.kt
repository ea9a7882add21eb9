package app.banner

import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.resource.HomeResourceUtils
import app.themestore.ThemeStoreHelper
import app.themestore.loadCatalog
import app.themestore.waitFor
import app.subscription.product.SubscriptionStatus
import app.unlock.subscribe.SubscribeManager
import com.dordedex.snapcam.utils.resource.db.LocalResourceDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class BannerViewModelTest {

    @Test
    fun bannersBuildFromTheCatalogAndBind() {
        assertNull(loadCatalog())
        val model = BannerViewModel()
        model.loadBanners()

        val items = model.bannerItems.value!!
        val groups = model.bannerGroups.value!!
        // category 0 ("Hot") labels the recommended group, holding one pick of each other category
        // (the free template of "Basic" first); "Basic", "New" and "3D" follow
        assertEquals(listOf("Hot", "Basic", "New", "3D"), groups.map { it.title })
        assertEquals(300001, items[0].id)
        assertFalse(ThemeStoreHelper.itemById[300001]!!.isVip)
        assertTrue(items.filter { it.id > 0 }.all { it.resId == -1 })
        assertTrue(BannerViewModel.resourceNames[300001]!!.endsWith("packs/300001/banner.png"))

        // binding a catalog item (resId -1) without local media shows its image (an earlier test's
        // download finishing late may have given it some)
        items[0].resUri = null
        val context = RuntimeEnvironment.getApplication()
        val adapter = BannerAdapter(context, items)
        val parent = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
        FrameLayout(context).addView(parent)
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(android.view.View.VISIBLE, (holder as BannerAdapter.BannerViewHolder).bannerImage.visibility)

        // the home media of the picks after the first category's ("New": 300002) is fetched and recorded in local_home_resource
        waitFor("banner media") { HomeResourceUtils.getLocalUri(300002) != null }
        val row = runBlocking(Dispatchers.IO) { LocalResourceDatabase.instance.homeResourceDao.getAll() }!!
            .first { it.resourceId == 300002L }
        assertEquals(BannerViewModel.resourceNames[300002], row.downloadPath)
    }

    @Test
    fun theIndicatorFindsEachGroupsFirstCardWithOrWithoutThePROCard() {
        assertNull(loadCatalog())
        for (status in listOf(SubscriptionStatus.NotInSubscribe, SubscriptionStatus.InSubscribe)) {
            SubscribeManager.setForceStatus(status)
            val model = BannerViewModel()
            model.loadBanners()
            val items = model.bannerItems.value!!
            // BannerIndicatorCallback aims one before flagIndex for every group after the first
            model.bannerGroups.value!!.drop(1).forEachIndexed { i, group ->
                assertEquals(items.indexOfFirst { it.parentPosition == i + 1 }, group.flagIndex - 1)
            }
        }
        SubscribeManager.setForceStatus(SubscriptionStatus.NotInSubscribe)
    }
}
