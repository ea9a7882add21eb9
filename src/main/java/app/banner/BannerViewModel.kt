/*
 * Builds the home banner data from a deep copy of the cached dynamic-template theme group and
 * publishes it through LiveData. loadBanners puts one random item from each category after the
 * first into a recommended group, adding a PRO video item after the second category's pick for
 * non-subscribers. It then adds every item of each remaining category as its own group. Up to two
 * items lacking a local URI per view-model instance are queued for resolveItemIcon. That method
 * sets resUri either from the local lookup at once or through an async load whose callback runs on
 * the main thread and posts the changed position through updatedIndex.
 */
package app.banner

import androidx.lifecycle.ViewModel
import app.home.resource.BannerResource
import app.home.resource.HomeResourceUtils
import app.livedata.TracedLiveData
import app.resource.ResourceUtils
import app.task.TaskExecutor
import app.themestore.ItemType
import app.themestore.ThemeGroup
import app.themestore.ThemeStoreHelper
import app.unlock.UnlockRouter
import com.dordedex.snapcam.R
import app.crash.AppUtils
import java.util.concurrent.ConcurrentHashMap

class BannerViewModel : ViewModel() {

    companion object {
        /**
         * Shared by every instance; maps theme item ids to their banner thumbnail URLs, and a
         * later load overwrites an id's entry.
         */
        val resourceNames = ConcurrentHashMap<Int, String>()
    }

    /**
     * Never reset, so once two items have been queued, later loadBanners calls on this instance
     * queue no more.
     */
    private var promotedCount = 0

    val googlePayPackage = "com.google.android.apps.nbu.paisa.user"
    val paypalPackage = "com.paypal.android.p2pmobile"

    val historyStore by lazy { SettingsFragment() }

    val itemStore by lazy { HomeMenuFragment() }

    /**
     * One flat list holding the items of every group in order.
     */
    val bannerItems = TracedLiveData<ArrayList<BannerItem>>()

    val bannerGroups = TracedLiveData<ArrayList<BannerGroup>>()

    /**
     * Holds the position in the published item list whose resUri has just been set.
     */
    val updatedIndex = TracedLiveData<Int>()


    /**
     * Keeps the item list as it stood when the request was made; a null list makes onSuccess do
     * nothing.
     */
    class ResourceLoadCallback(private val viewModel: BannerViewModel,
                               private val items: ArrayList<BannerItem>?,
                               private val resId: Int)
        : ResourceUtils.ResourceListener {
        override fun onProgress(progress: Int) {
        }

        override fun onSuccess(resource: Any) {
            // Matching the item and publishing its index both run on the main thread.
            TaskExecutor.postOnMain {
                items?.forEach { item ->
                    if (resource is BannerResource && resource.index == item.id && resource.index == resId) {
                        item.resUri = resource.data
                        val indexOf = items.indexOf(item)
                        viewModel.updatedIndex.setValueWithTrace(indexOf)
                    }
                }
            }
        }

        // A failed load leaves resUri null and publishes nothing.
        override fun onError(msg: String?) {

        }
    }

    /**
     * A local hit only counts when resUri is still null; otherwise, including when resUri is
     * already set, the resource is requested by id. With no published list the hit reports index
     * 0.
     */
    fun resolveItemIcon(item: BannerItem) {
        val items = bannerItems.value
        if (HomeResourceUtils.getLocalUri(item.id) != null && item.resUri == null) {
            item.resUri = HomeResourceUtils.getLocalUri(item.id)
            val indexOf = items?.indexOf(item) ?: 0
            updatedIndex.setValueWithTrace(indexOf)
            return
        }

        val resId = item.id
        HomeResourceUtils.getResourceById(resId, ResourceLoadCallback(this, items, resId))
    }

    fun loadBanners() {

        // Working on a deep copy lets removeAt(0) below leave the cached group untouched; a
        // missing cache entry gives null and an empty result.
        val homeData = AppUtils.deepCopy(ThemeStoreHelper.categoryCache[ItemType.DYNAMIC_TEMPLATE]) as ThemeGroup?
        val bannerGroups = ArrayList<BannerGroup>()
        val bannerItems = ArrayList<BannerItem>()
        val pendingIcons = ArrayList<BannerItem>()
        // The recommended group always starts at offset 0.
        var offset = 0

        homeData?.children?.run {
            // Category 0 is skipped here because it becomes the group holding these picks.
            forEachIndexed { i, category ->
                if (i != 0) {
                    // Picks a random index in [0, size), so each category after the first needs at
                    // least one child.
                    val index = (Math.random() * category.children.size).toInt()
                    val themeItem = category.children[index]
                    BannerItem(themeItem.id, 0, themeItem.name, themeItem.itemType, -1, themeItem.thumbnailIconUrl)
                            .also { item ->
                                if (HomeResourceUtils.getLocalUri(item.id) != null) {
                                    item.resUri = HomeResourceUtils.getLocalUri(item.id)
                                }
                                resourceNames[themeItem.id] = themeItem.thumbnailBannerUrl
                                bannerItems.add(item)
                                // The pick from category 1 is never queued for an icon load, even
                                // if it lacks a URI.
                                if (item.resUri == null && promotedCount < 2 && i != 1) {
                                    pendingIcons.add(item)
                                    promotedCount++
                                }
                            }
                    // Added after category 1's pick and only for non-subscribers; its positive
                    // resource id makes BannerAdapter play it as a raw video.
                    if (i == 1 && !UnlockRouter.isSubscribed()) {
                        // PRO banner video (raw resource)
                        bannerItems.add(BannerItem(-1, 0, "PRO", ItemType.OTHER, R.raw.banner_pro))
                    }
                }
            }
        }

        // With children, the first category names the recommended group and is then removed so the
        // loop below covers only the rest; without them a fallback group with id -3 and the
        // recommend string is used.
        val count = homeData?.children?.size ?: 0
        if (count > 0) {
            val recommendedGroup = homeData?.children!![0]

            // The same bannerItems list is handed to every group and keeps growing afterwards, so
            // each group sees all items.
            bannerGroups.add(BannerGroup(recommendedGroup.id, recommendedGroup.name, offset, bannerItems))
            homeData.children.removeAt(0)
        } else {
            bannerGroups.add(BannerGroup(-3, AppUtils.application.getString(R.string.home_recommend), offset, bannerItems))
        }

        // A later group's flagIndex is one past its first item (BannerIndicatorCallback takes the one
        // off), and each later group moves on by its category's size.
        offset = bannerItems.size + 1


        // Here index 0 is the original second category; tagging its items with index + 1 matches
        // the group's position in bannerGroups, where 0 is the recommended group.
        homeData?.children?.forEachIndexed { index, category ->
            category.also {
                it.children.forEachIndexed { i, themeItem ->
                    BannerItem(themeItem.id, index + 1, themeItem.name, themeItem.itemType, -1, themeItem.thumbnailIconUrl)
                            .also { item ->
                                bannerItems.add(item)
                                if (HomeResourceUtils.getLocalUri(item.id) != null) {
                                    item.resUri = HomeResourceUtils.getLocalUri(item.id)
                                }
                                resourceNames[themeItem.id] = themeItem.thumbnailBannerUrl
                                // Unlike the first pass, no category is excluded from queuing
                                // here.
                                if (item.resUri == null && promotedCount < 2) {
                                    pendingIcons.add(item)
                                    promotedCount++
                                }
                            }
                }

                // E.g. 4 recommended items give this group offset 5; a 6-item category moves the
                // next group to 11.
                bannerGroups.add(BannerGroup(category.id, category.name, offset, bannerItems))

                offset += it.children.size
            }
        }

        // Items and groups are published before icon loads start, so updatedIndex positions refer
        // to the list just set.
        this.bannerItems.setValueWithTrace(bannerItems)
        this.bannerGroups.setValueWithTrace(bannerGroups)
        pendingIcons.forEach { resolveItemIcon(it) }
    }
}
