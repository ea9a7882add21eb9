/*
 * Routes an unlock request by its UnlockType. Subscribe requests open SubscribeActivity and may
 * upload an entrance statistic. FreeUser requests decide once, and persist in shared preferences,
 * whether this user gets every feature unlocked. The other types do nothing. Positive outcomes
 * reach observers through resultEvent. The free-user decision reads UnlockConfig.cache, so
 * UnlockConfig.load must have filled it first for the fetched config to apply; otherwise a default
 * FreeUserConfig is used.
 */
package app.unlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.common.EnterTracker.EnterType
import app.crash.CountryUtils
import app.crash.Logger
import app.crash.SpHelper
import app.ralsatec.FreeUserConfig
import app.livedata.TracedLiveData
import app.statistics2.StatisticsBean
import app.unlock.model.UnlockFunType
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import kotlin.random.Random

object UnlockRouter {

    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: UnlockRouter get() = this

    /**
     * Observers receive UnlockResult values here; in this object only the free-user branch posts
     * one.
     */
    val resultEvent = TracedLiveData<UnlockResult>()

    fun isSubscribed(): Boolean = SubscribeManager.isSubscribed()

    fun postResult(result: UnlockResult){
        resultEvent.setValueWithTrace(result)
    }

    /**
     * Returns nothing. The outcome is seen either as a started subscription page or as a result
     * posted to resultEvent.
     */
    fun unlock(context: Context, param: UnlockParam) {
        val logTag = "UnlockRouter"
        Logger.log(logTag, "开始${param.unlockType.des}")
        when(param.unlockType){
            UnlockType.Unlock_Subscribe -> {
                // A subscribed user gets no page, no statistic and no posted result.
                if (SubscribeManager.isSubscribed()){
                    Logger.log(logTag, "已是订阅状态")
                    return
                }

                when(param.enterType) {
                    // These entry points start the page for a result with request code 0x210,
                    // which needs an Activity. With any other Context the safe cast yields null,
                    // so nothing happens, not even the statistic.
                    EnterType.Bigpic,EnterType.Thumbnail,EnterType.HomeMenu -> {
                        // 订阅页面
                        (context as? Activity)?.let {
                            val intent = Intent(it, SubscribeActivity::class.java)
                            val bundle = Bundle()
                            bundle.putSerializable("enter_type", param.enterType)
                            // A missing style is passed as an empty string rather than left out.
                            bundle.putString("subscribe_style", param.subscribeStyle?.value ?: "")
                            intent.putExtras(bundle)
                            it.startActivityForResult(intent, 0x210)
                            SubscribeActivity.mapEnterTypeToStyle(param.enterType)

                            // Every EnterType is named here through its aliases, so the else is
                            // never reached. For example, Settings maps to "7".
                            val enterTypePoint: String = when (param.enterType) {
                                EnterType.Bigpic -> "1"
                                EnterType.Thumbnail -> "2"
                                EnterType.Home -> "3"
                                EnterType.HomeFloat -> "11"
                                EnterType.HomeMenu -> "4"
                                EnterType.MenuSubMember -> "5"
                                EnterType.TakePhoto -> ""
                                EnterType.TakePhotoToolbtn -> "6"
                                EnterType.Settings -> "7"
                                EnterType.OtherAppAd -> "12"
                                EnterType.Trial -> "13"
                                EnterType.AI -> "8"
                                EnterType.FeaturedGuide -> "9"
                                EnterType.ReturnDialog -> "10"
                                else -> throw NoWhenBranchMatchedException()
                            }
                            if (enterTypePoint.isNotEmpty() && param.enterType == EnterType.HomeFloat){
                                AppUtils.uploadStatistics(
                                    StatisticsBean(
                                        operateCode = "c000_sub_ent",
                                        entrance = enterTypePoint,
                                        tab = "1"
                                    )
                                )
                            }
                        }
                    }
                    else -> {
                        // Other entry points start the page without expecting a result, so any
                        // Context is accepted.
                        val intent = Intent(context, SubscribeActivity::class.java)
                        val bundle = Bundle()
                        bundle.putSerializable("enter_type", param.enterType)
                        // The resource id extra is added only when it is non-empty.
                        if (!param.resourceID.isNullOrEmpty()) {
                            bundle.putString("enter_resource_id", param.resourceID)
                        }
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                        SubscribeActivity.mapEnterTypeToStyle(param.enterType)
                        // For example, Trial gives "13", while TakePhoto gives "", which the check
                        // below uses to skip the upload.
                        val entranceType = when (param.enterType) {
                            EnterType.Bigpic -> "1"
                            EnterType.Thumbnail -> "2"
                            EnterType.Home -> "3"
                            EnterType.HomeFloat -> "11"
                            EnterType.HomeMenu -> "4"
                            EnterType.MenuSubMember -> "5"
                            EnterType.TakePhoto -> ""
                            EnterType.TakePhotoToolbtn -> "6"
                            EnterType.Settings -> "7"
                            EnterType.OtherAppAd -> "12"
                            EnterType.Trial -> "13"
                            EnterType.AI -> "8"
                            EnterType.FeaturedGuide -> "9"
                            EnterType.ReturnDialog -> "10"
                            else -> throw NoWhenBranchMatchedException()
                        }

                        // Only non-empty entrances are uploaded, so a TakePhoto entry is never
                        // reported.
                        if (entranceType.isNotEmpty()) {
                            AppUtils.uploadStatistics(
                                StatisticsBean(
                                    operateCode = "c000_sub_ent",
                                    entrance = entranceType,
                                    tab = "1"
                                )
                            )
                        }
                    }
                }
            }
            UnlockType.Unlock_FreeUser -> {
                // If "free_kz" is missing from the cache or holds another type, a default
                // FreeUserConfig is used instead.
                val freeUserConfig = UnlockConfig.cache.entries.firstOrNull {
                    it.key == "free_kz"
                }?.value as? FreeUserConfig ?: FreeUserConfig()

                var isUnlock = false
                // With the switch off, preferences are neither read nor written, so turning the
                // switch on later still gives a fresh decision.
                if (!freeUserConfig.configSwitch) {
                    // 配置关关闭，不判断任何免费逻辑
                    Logger.log(logTag, "免费用户配置关，不判断任何免费逻辑")
                } else {
                    // "free_user" holds the stored decision: 1 for free, 0 for not free, and the
                    // default -1 when no decision has been made yet. This way the roll happens
                    // only once per stored preferences.
                    val spValue = SpHelper.getInstance().prefs.getInt("free_user", -1)
                    if (spValue == 1) {
                        isUnlock = true
                        Logger.log(logTag, "免费用户配置已有本地缓存，直接设置为免费用户")
                    } else if (spValue == 0) {
                        Logger.log(logTag, "免费用户配置已有本地缓存，不为免费用户")
                    } else {
                        val countryCode = CountryUtils.getCountryCode()
                        // The value lies in 0..99, so freePercent works as a percentage. For
                        // example, a freePercent of 30 unlocks when the roll is 0 to 29, about 30%
                        // of users.
                        val random = Random.nextInt(0, 100)
                        // A matching country item wins and ends the loop, overriding any earlier
                        // "ALL" item. "ALL" items apply only until a match is found, and the last
                        // one seen wins. For example, with items [ALL 50, US 10], country US and a
                        // roll of 20, ALL first sets true, then US sets false and breaks, so the
                        // result is false.
                        for(config in freeUserConfig.itemList) {
                            if (config.targetCountry == countryCode) {
                                // 优先指定国家配置
                                isUnlock = random < config.freePercent
                                break
                            } else if (config.targetCountry == "ALL") {
                                // all规则
                                isUnlock = random < config.freePercent
                            }
                        }
                        // A negative decision is saved too, so a non-free user is not rolled
                        // again. An empty itemList stores 0.
                        SpHelper.getInstance().prefs.edit().putInt("free_user", if (isUnlock) 1 else 0).apply()
                    }
                }

                // Only a positive outcome is posted; a negative one leaves resultEvent untouched.
                if (isUnlock) {
                    postResult(
                        UnlockResult(
                            unlockType = UnlockType.Unlock_FreeUser,
                            unlockFunType = UnlockFunType.Fun_All,
                            unlockCount = -1,
                            isUnlock = true
                        )
                    )
                    Logger.log("UnlockRouter", "免费用户，解锁成功")
                }
            }
            else -> {}
        }
    }
}
