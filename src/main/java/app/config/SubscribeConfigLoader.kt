package app.config

import android.os.Environment
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.crash.Logger
import app.statistics.PrefsStore
import app.storage.CacheDirs
import app.task.Priority
import app.task.TaskExecutor
import app.unlock.UnlockConfig
import app.crash.AppUtils
import app.http.AttributionTracker
import attribution.user.UseType
import attribution.user.UserTypeCallback
import java.io.File

/**
 * 描述：订阅配置加载
 */
object SubscribeConfigLoader : Runnable, SubscribeConfig.ResultCallback, UserTypeCallback {
    var config: SubscribeConfig? = null
    var listener: ConfigListener? = null

    /** The config server and its key and secret; the app's start may point them elsewhere. */
    var serverUrl = com.dordedex.snapcam.DordedexApplication.serverBaseUrl.trimEnd('/')
    var appKey = "YOUR_APP_KEY"
    var appSecret = "YOUR_APP_SECRET"


    interface ConfigListener : SubscribeConfig.ResultCallback {
        fun onLocalConfigLoaded()
    }

    override fun onResult(result: Boolean) {
        listener?.onResult(result)
    }

    override fun onUserTypeChanged() {
        val uType = AttributionTracker.getInstance().useType
        if (uType === UseType.Type_BuyingUser) {
            config?.fetchAndApply()
            PrefsStore.getInstance(AppUtils.context).preferences.edit().putInt("first_home_sub_user_type", uType.value).apply()
            if (Logger.isDebug) {
                Logger.logChunked(
                    TAG,
                    "通过买量渠道获取到用户类型为买量用户，请求配置"
                )
            }
        } else {
            if (Logger.isDebug) {
                Logger.logChunked(
                    TAG,
                    "通过买量渠道获取到用户类型为非买量用户，不请求配置"
                )
            }
        }
    }

    val productId: String
        get() {
            val result = config?.styleStore?.productId
            if (null != result) return result
            return ""
        }

    val productId2: String
        get() {
            val result = config?.styleStore?.productId2
            if (null != result) return result
            return ""
        }

    fun initConfig(token: String) {
        config = SubscribeConfig(
            serverUrl,
            appKey,
            appSecret,
            token,
            AppUtils.installTime()
        )
        config?.listener = this@SubscribeConfigLoader
        TaskExecutor.execute(Priority.HIGH) { run() }
    }

    fun onPurchaseSuccess() {
        val config = this.config
        if (config != null) {
            config.blocked = true
            Logger.logChunked(
                TAG,
                "通过违规订阅页内购成功"
            )
            TaskExecutor.execute(
                Priority.DEFAULT,
                SubSuccessRecorder(true)::run
            )
        }
    }

    override fun run() {
        val config = this.config
        if (config == null) {
            throw RuntimeException("没有调用initSubscribe方法")
        }
        if (Logger.isDebug) {
            Logger.logChunked(
                TAG,
                "初始化订阅配置完成"
            )
        }

        // 读取本地缓存的订阅配置
        val styleStore = config.styleStore
        val preferences = styleStore.preferences
        styleStore.verified = preferences.getBoolean("conf_style_service_success", false)
        styleStore.code = preferences.getString("config_style_name", "")
        styleStore.closeBtnShowTimer = preferences.getInt("config_cls_show_timer", 0)
        styleStore.closeBtnStyle = preferences.getInt("config_cls_style", 100)
        styleStore.backHijack = preferences.getBoolean("conf_back_hijack", false)
        styleStore.productId = preferences.getString("conf_product_id", "")
        styleStore.productId2 = preferences.getString("conf_product_id2", "")
        styleStore.productId3 = preferences.getString("conf_product_id3", "")
        styleStore.productId4 = preferences.getString("conf_product_id4", "")
        styleStore.styleType = preferences.getInt("conf_style", -1)
        styleStore.time1 = preferences.getInt("conf_time_1", 7)
        styleStore.time2 = preferences.getInt("conf_time_2", 7)
        styleStore.coverToastTimes = preferences.getInt("conf_cover_toast_times", 10)
        styleStore.secondBtnStyle = preferences.getInt("second_btn_style", 100)
        styleStore.secondBtnShowTimer = preferences.getInt("second_btn_show_timer", 0)
        styleStore.cam = preferences.getString("conf_cam", "")
        val showStore = config.configFetcher
        showStore.showCount = showStore.preferences.getInt("sub_show_count", 0)
        showStore.violationShowCount = showStore.preferences.getInt("violation_sub_show_count", 0)
        val separator = File.separator
        showStore.parseState(AppUtils.readFile(CacheDirs.cachePath + separator + "config_sub_kz"))

        // 订阅成功状态：优先取SP，否则读外部存储文件
        val sharedPreferences = AppUtils.appContext.getSharedPreferences("config_storage", 0)
        var value: String? = null
        if (sharedPreferences.contains("sub_success_no_fit")) {
            if (Logger.isDebug) {
                sharedPreferences.getString("sub_success_no_fit", null)
            }
            value = sharedPreferences.getString("sub_success_no_fit", null)
        } else if (ContextCompat.checkSelfPermission(
                AppUtils.appContext,
                "android.permission.READ_EXTERNAL_STORAGE"
            ) == 0 && Environment.getExternalStorageState() == "mounted"
        ) {
            val path = CacheDirs.packageCachePath + separator + "sub_success_no_fit"
            if (Logger.isDebug) {
                AppUtils.readFile(path)
            }
            value = AppUtils.readFile(path)
        }
        if (!TextUtils.isEmpty(value)) {
            try {
                config.blocked = java.lang.Boolean.parseBoolean(value)
                Logger.logChunked(
                    TAG,
                    "订阅文件或SP值状态：" + config.blocked
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        listener?.onLocalConfigLoaded()
        // 免费用户配置（free_kz）与订阅配置同一服务器
        UnlockConfig.load(config.configFetcher.fetcher)


        val uType = AttributionTracker.getInstance().useType
        if (uType === UseType.Type_Unknow) {
            AttributionTracker.getInstance().addCallback(this)
            if (Logger.isDebug) {
                Logger.logChunked(
                    TAG,
                    "不请求配置，没有获取到用户类型，等待用户变化广播"
                )
            }
        } else if (uType === UseType.Type_BuyingUser) {
            if (Logger.isDebug) {
                Logger.logChunked(
                    TAG,
                    "买量用户请求配置"
                )
            }
            this.config?.fetchAndApply()
        } else {
            if (Logger.isDebug) {
                Logger.logChunked(
                    TAG,
                    "不请求配置，非买量用户"
                )
            }
        }
    }

    private const val TAG = "Subscribe_Config"
}
