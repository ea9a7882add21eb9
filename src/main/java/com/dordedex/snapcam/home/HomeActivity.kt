/*
 * Runs the home screen: a horizontally snapping banner gallery fed by three view-model observers,
 * a cover container that shows the item or history store fragment, and buttons that lead to
 * subscription unlock, the camera or the image picker. Picking an image or taking a photo flows
 * through onPermissionsGranted and onActivityResult, keyed by request codes 35, 1010, 1280 and
 * 274, into EditActivity. funType, resourceId and filterType are set before the picker opens and
 * are read when its result arrives. Also on create, it watches connectivity, may start a
 * purchase-history sync, and logs install and screen analytics. On resume it schedules a rating
 * prompt.
 */
package com.dordedex.snapcam.home

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.appsflyer.AppsFlyerLib
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.preview.PreviewActivity
import com.dordedex.snapcam.rating.RatingActivity
import app.crash.AppUtils
import app.text.AppResources
import app.banner.BannerAdapter
import app.banner.BannerGroup
import app.banner.BannerItem
import app.banner.BannerItemDecoration
import app.banner.BannerListObserver
import app.banner.BannerIndexObserver
import app.banner.BannerType
import app.banner.BannerViewModel
import app.banner.GalleryObserver
import app.banner.NetStatusHideAction
import app.banner.NetStatusShowAction
import app.banner.NetworkStatusObserver
import app.banner.SubscribeStatusObserver
import app.themestore.ItemType
import app.themestore.ThemeStoreHelper
import app.unlock.UnlockRouter
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockType
import app.subscribe.purchase.PurchaseHolder
import app.subscribe.purchase.PurchaseSyncCallback
import app.subscribe.purchase.SubscriptionStateCallback
import app.unlock.subscribe.SubscribeManager
import app.common.EnterTracker
import app.image.ConnectivityHolder
import app.statistics2.StatisticsBean
import rating.RatingHelper
import app.subscribe.billing.QueryHistoryFailHandler
import app.subscribe.billing.QueryHistoryLauncher
import app.subscribe.billing.SubscriptionManager
import app.crash.PackageUtils
import app.crash.Logger
import app.task.TaskExecutor
import app.crash.record.count.RecordCounter
import app.crash.record.count.EventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

class HomeActivity : BaseViewModelActivity<BannerViewModel>(), View.OnClickListener, CoroutineScope {

    /**
     * Built once per activity on first access; SnapHelperFactory returns a new PagerSnapHelper on
     * each call, so activities never share a helper.
     */
    val snapHelper: PagerSnapHelper by lazy(SnapHelperFactory.instance)
    var itemCount: Int = 0
    var layoutMode: Int = 0

    /**
     * True when there are several items and layoutMode is 1, or fewer than two items and
     * layoutMode is 0. For example itemCount 3 with layoutMode 1 gives true, and itemCount 1 with
     * layoutMode 1 gives false. In onClick it decides whether the use button opens the unlock flow
     * or the picker.
     */
    val isBannerLayout: Boolean
        get() {
            return if (itemCount > 1 && layoutMode == 1 || (itemCount < 2 && layoutMode == 0)) {
                true
            } else {
                false
            }
        }
    var currentPos: Int = 0
    var filterType: ItemType = ItemType.CARTOON_FILTER
    /**
     * Sent as the resource id to EditActivity for the Banner flow and as the tab in the
     * template-click event; -3 is what goes out if nothing assigns it first.
     */
    var resourceId: Int = -3
    /**
     * Holds the pending rating prompt so that onPause can cancel it.
     */
    private var ratingJob: Job? = null
    /**
     * Reacts to connectivity broadcasts by showing the net status bar when the network is down.
     * This receiver never hides the bar.
     */
    private val netStatusReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // From API 23 the active network counts as up only if it is validated. A null active
            // network gives null capabilities, which counts as down. Older versions fall back to
            // the deprecated availability flag.
            val isNetAvailable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val connectivityManager = ConnectivityHolder.connectivityManager
                val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
            } else{
                @Suppress("DEPRECATION")
                ConnectivityHolder.connectivityManager.activeNetworkInfo?.isAvailable == true
            }
            if (!isNetAvailable){
                val netStatusParent = findViewById<LinearLayout>(R.id.net_status_parent)
                netStatusParent?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * SupervisorJob means a failing child coroutine does not cancel the others. Dispatchers.Main
     * lets launched blocks touch views directly.
     */
    private var coroutineScope= CoroutineScope(SupervisorJob()+ Dispatchers.Main)

    override val layoutId: Int? get() {
        return R.layout.activity_home
    }

    /**
     * Camera plus write storage opens PreviewActivity with code 1010. Read storage alone opens the
     * system image picker with code 35. When both sets are granted, the camera branch wins.
     */
    override fun onPermissionsGranted(permissions: Array<String>) {
        if (permissions.contains(Manifest.permission.CAMERA)
            && permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            startActivityForResult(Intent(this, PreviewActivity::class.java), 1010)
        }else if (permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
            val image= Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(image, 35)
        }
    }

    /**
     * Chooses the event entrance and the edit extras when the picker result arrives. It must be
     * set before the read-storage request starts.
     */
    private var funType:BannerType= BannerType.Banner

    fun setFunType(funType:BannerType){
        this.funType=funType
    }

    // Scales and fades the two banner borders; first is item_border, second is item_border1
    fun updateBorder(alpha: Pair<Float, Float>, scale: Pair<Float, Float>) {
        val border1 = findViewById<LinearLayout>(R.id.item_border1)
        border1.scaleX = scale.second
        border1.scaleY = scale.second
        border1.alpha = alpha.second
        val border = findViewById<LinearLayout>(R.id.item_border)
        border.scaleX = scale.first
        border.scaleY = scale.first
        border.alpha = alpha.first
    }

    // Shows the titles of the current banner and its neighbour in the scroll direction
    fun updateBannerText(offset: Float, direction: Int, currentRelPos: Int, bannerItem: ArrayList<BannerItem>) {
        if (direction > 0) {
            if (offset > 0.3f && currentRelPos >= 0 && currentRelPos < bannerItem.size) {
                val current = bannerItem[currentRelPos]
                var next = bannerItem[0]
                if (currentRelPos < bannerItem.size - 1) {
                    next = bannerItem[currentRelPos + 1]
                }
                findViewById<CommonTextView>(R.id.tv_border).text = current.title
                findViewById<CommonTextView>(R.id.tv_border1).text = next.title
            }
        } else if (offset < 0.7f && currentRelPos >= 0 && currentRelPos < bannerItem.size) {
            var current = bannerItem[0]
            var previous = bannerItem[bannerItem.size - 1]
            if (currentRelPos > 0) {
                current = bannerItem[currentRelPos]
                previous = bannerItem[currentRelPos - 1]
            }
            findViewById<CommonTextView>(R.id.tv_border).text = previous.title
            findViewById<CommonTextView>(R.id.tv_border1).text = current.title
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker result needs only a non-null URI, not RESULT_OK. A funType other than Banner,
        // Cartoon or D3D returns before EditActivity is started.
        if (requestCode == 35 && data?.data != null) {
            when(funType){
                BannerType.Banner->AppUtils.trackEvent(StatisticsBean("f000_edit_open", entrance = "1"))
                BannerType.Cartoon->AppUtils.trackEvent(StatisticsBean("f000_edit_open", entrance = "2"))
                BannerType.D3D->AppUtils.trackEvent(StatisticsBean("f000_edit_open", entrance = "3"))
                else->return
            }
            val uri = data.data as Uri
            val extra = when (funType) {
                // Cartoon takes the id of the first grandchild of the cached cartoon category, or
                // -1 if the cache lacks any step of that chain.
                BannerType.Cartoon -> Pair(ThemeStoreHelper
                    .categoryCache[ItemType.CARTOON_FILTER]?.children?.firstOrNull()?.children?.firstOrNull()?.id?:-1,ItemType.CARTOON_FILTER)
                BannerType.D3D -> Pair(128985, ItemType.D3D)
                else -> Pair(resourceId,filterType)
            }
            val edit = Intent(this, EditActivity::class.java)
            edit.putExtra("from_camera", false)
            edit.putExtra("resource_id", extra.first)
            edit.putExtra("resource_type", extra.second)
            edit.data = uri
            startActivityForResult(edit, 1280)
        } else if (requestCode == 1010) {
            if (resultCode == Activity.RESULT_OK && (data?.data != null)) {
                AppUtils.trackEvent(StatisticsBean("f000_edit_open", entrance = "3"))
                val uri = data.data!!
                val edit = Intent(this, EditActivity::class.java)
                edit.putExtra("from_camera", true)
                edit.data = uri
                startActivityForResult(edit, 1280)
            }
        }else if (requestCode== 1280){
            val cover= findViewById<View>(R.id.fragment_cover)
            cover.post {
                val cover= findViewById<View>(R.id.fragment_cover)
                cover.visibility= View.GONE
                val model=viewModel
                supportFragmentManager.beginTransaction().remove(model.itemStore)
                    .commitAllowingStateLoss()
                supportFragmentManager.beginTransaction().remove(model.historyStore)
                    .commitAllowingStateLoss()
            }

        }else if(requestCode== 274){
            holder?.let {
                SubscriptionManager.queryPurchases(SubscriptionStateCallback())
            }
        }
    }

    override fun onBackPressed() {
        // The cover is hidden before super pops the back stack, so a store fragment's removal
        // never leaves an empty cover visible.
        val cover= this.findViewById<View>(R.id.fragment_cover)
        cover.visibility= View.GONE
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        // Each branch compares the clicked view with a fresh lookup by id, and the first match
        // wins. An id missing from the layout gives null, which matches nothing.
        when(v){
            findViewById<ImageView>(R.id.home_settings)->{
                val model=viewModel
                // replace puts the history store into the cover container. addToBackStack lets
                // back or a tap on the cover undo it. The cover view itself must be made visible
                // separately.
                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in,R.anim.fade_out,
                    R.anim.fade_in,R.anim.fade_out)
                    .replace(R.id.fragment_cover,model.historyStore)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
                val cover= this.findViewById<View>(R.id.fragment_cover)
                cover.visibility= View.VISIBLE
                val vip= if (UnlockRouter.isSubscribed()) "1" else "2"
                AppUtils.trackEvent(StatisticsBean("c000_setting_cli",vip))
            }
            findViewById<CommonTextView>(R.id.home_create)->{
                val model=viewModel
                supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in,R.anim.fade_out,
                    R.anim.fade_in,R.anim.fade_out)
                    .replace(R.id.fragment_cover,model.itemStore)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
                val cover= this.findViewById<View>(R.id.fragment_cover)
                cover.visibility= View.VISIBLE
            }
            findViewById<CommonTextView>(R.id.home_use_btn)->{
                //check unlock
                if (isBannerLayout){
                    UnlockRouter.unlock(this, UnlockParam(UnlockType.Unlock_Subscribe, EnterTracker.EnterType.HomeBanner))
                }else{
                    setFunType(BannerType.Banner)
                    delegatePermissionRequest(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
                    AppUtils.trackEvent(StatisticsBean("c000_hp_temp_cli", tab = resourceId.toString()))
                }
            }
            findViewById<ImageView>(R.id.home_refresh)->{
                // The first lambda runs when store data loads and hides the net status bar. The
                // second runs on failure and shows it. Both are posted to the main thread.
                ThemeStoreHelper.requireThemeStoreData({
                    TaskExecutor.postOnMain(NetStatusHideAction(this))
                }){
                    TaskExecutor.postOnMain(NetStatusShowAction(this))
                }
            }
            findViewById<View>(R.id.fragment_cover)->{
               onBackPressed()
            }
            findViewById<ImageView>(R.id.subscribe_diamond)->{
                UnlockRouter.unlock(this@HomeActivity, UnlockParam(UnlockType.Unlock_Subscribe, EnterTracker.EnterType.Home))
            }
            findViewById<CommonTextView>(R.id.home_bottom_sub_btn)->{
                UnlockRouter.unlock(this@HomeActivity, UnlockParam(UnlockType.Unlock_Subscribe, EnterTracker.EnterType.HOME_FLOAT))
            }
            findViewById<View>(R.id.btn_left)->{
                val recyclerView= findViewById<RecyclerView>(R.id.rv_gallery)
                // Scrolls one page relative to currentPos. This class reads currentPos here but
                // never writes it.
                recyclerView.smoothScrollToPosition(currentPos -1)
            }
            findViewById<View>(R.id.btn_right)->{
                val recyclerView= findViewById<RecyclerView>(R.id.rv_gallery)
                recyclerView.smoothScrollToPosition(currentPos+1)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Immersive mode is set before super.onCreate. The views are looked up only after
        // super.onCreate returns.
        AppUtils.setImmersiveStatusBar(this)
        super.onCreate(savedInstanceState)
        val toUse= AppUtils.getStatusBarHeight(this)
        val netParent= findViewById<LinearLayout>(R.id.net_status_parent)
        // With an immersive status bar the content starts under it, so the net bar and the logo
        // are pushed down by the status bar height.
        netParent.setPadding(0,toUse,0,0)
        val logo=findViewById<ImageView>(R.id.home_logo)
        val logoLayout = logo.layoutParams as ConstraintLayout.LayoutParams
        // Converts 20dp to pixels, rounding to nearest. At density 3.0 that is 60.5, truncated to
        // 60.
        val margin = (20*AppResources.getDisplayMetrics("application.resources").density + 0.5f).toInt()
        logoLayout.setMargins(0,toUse +margin,0,0)
        logo.layoutParams = logoLayout

        viewModel.loadBanners()
        val manager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false)
        findViewById<RecyclerView>(R.id.rv_gallery).layoutManager=manager
        findViewById<RecyclerView>(R.id.rv_gallery).addItemDecoration(BannerItemDecoration())
        // Makes flings stop with one page centred.
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.rv_gallery))
        // Shared mutable holders, so all three observers see the same list and gallery adapter.
        val handles = Ref.ObjectRef<ArrayList<BannerItem>>().apply { element = ArrayList() }
        val previous = Ref.ObjectRef<BannerAdapter?>()
        val positionSubscriber=BannerIndexObserver(previous)
        val bannerSubscriber=BannerListObserver<ArrayList<BannerItem>>(this,handles,previous,manager)
        val resourceSubscriber=GalleryObserver<ArrayList<BannerGroup>>(this,manager,handles,previous)

        // The list, index and group observers all hold handles and previous, so the adapter that
        // one creates is the one the others update.
        viewModel.bannerItems.observe(this,bannerSubscriber)
        viewModel.updatedIndex.observe(this,positionSubscriber)
        viewModel.bannerGroups.observe(this, resourceSubscriber)
        ThemeStoreHelper.cacheHolder.observe(this,NetworkStatusObserver(this))

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered on the application context, so onDestroy must unregister from that same
        // context.
        AppUtils.getAppContext().registerReceiver(netStatusReceiver,filter)
        if (UnlockRouter.isSubscribed()){
            findViewById<ImageView>(R.id.subscribe_diamond).visibility=View.GONE
        }else{
            findViewById<ImageView>(R.id.subscribe_diamond).visibility=View.VISIBLE
            // Two entry impressions are logged, one for the diamond and one for the floating
            // button, both only while unsubscribed.
            AppUtils.trackEvent(StatisticsBean("f000_sub_ent", entrance = EnterTracker.toEnterCode(EnterTracker.EnterType.Home), tab = "1"))
            AppUtils.trackEvent(StatisticsBean("f000_sub_ent", entrance = EnterTracker.toEnterCode(EnterTracker.EnterType.HOME_FLOAT), tab = "1"))
        }
        UnlockRouter.resultEvent.observe(this, SubscribeStatusObserver(this))
        // Created on every onCreate. onActivityResult code 274 and the sync callback below depend
        // on it.
        holder= PurchaseHolder()
        if (SubscribeManager.isSubscribed()){
            Logger.log("sub_upload","是订阅状态，不展示账号保留弹窗")
        }else {
            val showCount=RecordCounter.getCount(EventType.SHOW_ACCOUNT_RETENTION.key)
            if (showCount>0){
                Logger.log("sub_upload",AppResources.concat("账号保留弹窗，已达次数，",showCount))
            }else {
                // holder was assigned just above, so the non-null assertion holds here.
                val subscribeCallback= PurchaseSyncCallback(holder!!, this)
                if (!SubscriptionManager.subscriptionDisabled){
                    SubscriptionManager.core.connectClient(QueryHistoryLauncher(SubscriptionManager.core, subscribeCallback),
                        QueryHistoryFailHandler(subscribeCallback)
                    )
                }
            }
        }

        AppUtils.trackEvent(StatisticsBean("f000_hp_show"))
        AppUtils.bindClick(findViewById<ImageView>(R.id.home_refresh), this)
        AppUtils.bindClick(findViewById<ImageView>(R.id.home_settings), this)
        AppUtils.bindClick(findViewById<CommonTextView>(R.id.home_create), this)
        AppUtils.bindClick(findViewById<CommonTextView>(R.id.home_use_btn), this)
        AppUtils.bindClick(findViewById<View>(R.id.fragment_cover), this)
        AppUtils.bindClick(findViewById<ImageView>(R.id.subscribe_diamond), this)
        AppUtils.bindClick(findViewById<CommonTextView>(R.id.home_bottom_sub_btn), this)
        AppUtils.bindClick(findViewById<View>(R.id.btn_left), this)
        AppUtils.bindClick(findViewById<View>(R.id.btn_right), this)

        val viewModel = this.viewModel
        // The package names come from the view model. Each installed package gets an AppsFlyer
        // event with a session log and an internal event. If either package is present, a combined
        // event is also sent, so both installed produce three of each.
        val isGPExist = PackageUtils.isPackageInstalled(AppUtils.getAppContext(), viewModel.googlePayPackage)
        val isPPExist = PackageUtils.isPackageInstalled(AppUtils.getAppContext(), viewModel.paypalPackage)
        val isSub = UnlockRouter.isSubscribed()
        val subStatus = if (isSub) "1" else "2"
        if (isGPExist) {
            val map = mutableMapOf<String, Any>()
            // "1" marks a subscribed user and "2" an unsubscribed one, matching subStatus.
            map["obj"] = if (isSub) "1" else "2"
            AppsFlyerLib.getInstance().logEvent(AppUtils.getAppContext(), "af_ggpay_install", map)
            AppsFlyerLib.getInstance().logSession(AppUtils.getAppContext())
            Logger.log("AppsFlyer","track af_ggpay_install$map")
            AppUtils.trackEvent(StatisticsBean("t000_ggpay_install",subStatus))
        }
        if (isPPExist) {
            val map = mutableMapOf<String, Any>()
            map["obj"] = if (isSub) "1" else "2"
            AppsFlyerLib.getInstance().logEvent(AppUtils.getAppContext(), "af_ppay_install", map)
            AppsFlyerLib.getInstance().logSession(AppUtils.getAppContext())
            Logger.log("AppsFlyer","track af_ppay_install:$map")
            AppUtils.trackEvent(StatisticsBean("t000_ppay_install",subStatus))
        }
        if (isGPExist || isPPExist) {
            val map = mutableMapOf<String, Any>()
            map["obj"] = if (isSub) "1" else "2"
            AppsFlyerLib.getInstance().logEvent(AppUtils.getAppContext(), "af_pay_install", map)
            AppsFlyerLib.getInstance().logSession(AppUtils.getAppContext())
            Logger.log("AppsFlyer","track af_pay_install$map")
            AppUtils.trackEvent(StatisticsBean("t000_pay_install",subStatus))
        }
    }

    private var holder: PurchaseHolder?=null

    override fun onPause() {
        super.onPause()
        // Cancelling here means leaving the screen before ten seconds skips the prompt. Each
        // resume starts the wait over.
        ratingJob?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Clears the dim background left from a prompt shown on an earlier visit.
        val cover = findViewById<ImageView>(R.id.iv_rating_bg)
        cover.visibility = View.GONE
        // Runs on Main after ten seconds. RatingHelper decides whether to open RatingActivity, and
        // the background is shown alongside it.
        ratingJob = coroutineScope.launch {
            delay(10_000)
            if (RatingHelper.shouldShowRating()) {
                RatingActivity.start(this@HomeActivity, "1", "")
                findViewById<ImageView>(R.id.iv_rating_bg).visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        AppUtils.getAppContext().unregisterReceiver(netStatusReceiver)
        super.onDestroy()
    }

    /**
     * launch calls made on the activity as a scope share coroutineScope's supervisor job and main
     * dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

}

/**
 * Serves as the initializer for lazy, which needs a no-argument function. The shared instance
 * holds no state and builds a new helper on each call.
 */
private class SnapHelperFactory: Function0<PagerSnapHelper> {
    override fun invoke(): PagerSnapHelper {
        return PagerSnapHelper()
    }

    companion object{
        val instance=SnapHelperFactory()
    }
}
