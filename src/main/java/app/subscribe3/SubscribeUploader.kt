/*
 * Holds connection settings and sends a purchased subscription order to the server.
 * uploadSubscribe gathers device and app details through buildRequestInfo and wraps them with the
 * order in a BaseRequest. It then posts the request through ApiHolder's API and passes the outcome
 * to the callback as a boolean. The post blocks the calling thread until the response or a
 * timeout.
 */
package app.subscribe3

import androidx.annotation.AnyThread
import app.crash.AppUtils
import app.crash.CountryUtils
import app.crash.Logger
import app.crash.Tools
import app.subscribe2.OrderSubmitCallback
import app.net.model.BaseRequest
import app.net.model.Devices
import app.net.model.SubscriptionOrder
import java.util.Locale

object SubscribeUploader {

    /**
     * Read once, when ApiHolder first builds the API, so it must be set before the first upload.
     */
    var baseUrl = ""
    var authToken = ""
    /**
     * Evaluated when this object is first touched, so the application must already be available
     * through AppUtils.
     */
    val packageName = AppUtils.getApplication().packageName
    var userAgent = ""

    // 构建接口请求的设备信息
    fun buildRequestInfo(): Devices {
        val displayMetrics = AppUtils.getApplication().resources.displayMetrics
        var screen = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}" //APP屏幕尺寸 
        var appInternalName = packageName //APP包名 
        var deviceCountry = CountryUtils.getCountryCode() //当前设备国家代码 
        var deviceId = Tools.androidId ?: "" //当前设备ID 
        var appsFlyerId = Tools.androidId ?: "" //当前设备AF 
        var deviceCountryCode = CountryUtils.getCountryCode() //当前设备的国家编号 
        var appPackageId = 1 //当前包的标识 
        var channelCode = 1 //当前渠道的标识 
        var deviceType = "ANDROID" //当前设备的类型 
        var deviceVersionCode = AppUtils.getApplication().packageManager.getPackageInfo(packageName, 0).versionCode.toString() //当前APP的VersionCode
        var deviceName = AppUtils.getApplication().packageManager.getPackageInfo(packageName, 0).versionName ?: ""  //当前app的VersionName

        // The raw country code is also sent unchanged as deviceCountry; only deviceCountryCode is
        // remapped below.
        Logger.log("countrys", "接口请求获取地区代码：${deviceCountryCode}")
        //转化为接口使用的语言代码
        deviceCountryCode = when (deviceCountryCode) {
            // Maps country to language code, e.g. TW, HK or MO gives zh-TW, JP gives ja; any
            // unlisted or empty code falls back to en.
            Locale.JAPAN.country -> "ja" // 日本
            Locale.KOREA.country -> "ko" // 韩国
            "ES" -> "es" // 西班牙
            Locale.TRADITIONAL_CHINESE.country, "HK", "MO" -> "zh-TW" // 繁体中文地区
            "TH" -> "th" // 泰国
            Locale.FRANCE.country -> "fr" // 法国
            "PT" -> "pt" // 葡萄牙
            "DE" -> "de" // 德国
            "RU" -> "ru" // 俄罗斯
            else -> "en" // 默认英语
        }
        Logger.log("countrys", "接口请求传参当前地区：${deviceCountryCode}")


        // Arguments are positional, so their order must match the Devices constructor parameters.
        return Devices(
            appInternalName,
            deviceCountry,
            deviceId,
            appsFlyerId,
            channelCode,
            deviceCountryCode,
            screen,
            appPackageId,
            deviceType,
            deviceVersionCode,
            deviceName
        )
    }

    @AnyThread
    fun uploadSubscribe(orderId: String, token: String, productId: String, subscribeUploadCallback: SubscribeUploadCallback) {
        val requestInfo = buildRequestInfo()
        val orderInfo = SubscriptionOrder(
            orderId,
            token,
            productId,
            packageName
        )
        val originParam = BaseRequest(orderInfo,requestInfo)

        // Failures arrive as success 0 from the call adapter, not as exceptions, so only success
        // == 1 reports true.
        val response = ApiHolder.apiLazy.value.submitSubscribe(originParam)
        // The callback must also implement OrderSubmitCallback, otherwise this cast throws
        // ClassCastException.
        if (response.success == 1) (subscribeUploadCallback as OrderSubmitCallback).onSubmitResult(true)
        else (subscribeUploadCallback as OrderSubmitCallback).onSubmitResult(false)
    }

    interface SubscribeUploadCallback {
        fun onSubmitResult(success: Boolean)
    }
}
