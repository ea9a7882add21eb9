/*
 * Opens the subscription UI in the style chosen by the cover feature. The Normal style shows a
 * fragment in the host. C and G show a fragment when SubscribeActivity came from a splash entry;
 * otherwise they launch a result activity and finish the current one. Before that, a persisted
 * show counter is incremented, which one depends on the style, and the method ends by logging a
 * sub_open event. onCleared uses the last style and currentEnterType to decide whether to record a
 * close.
 */
package app.subscribe.plan

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModel
import app.common.EnterTracker.EnterType
import app.config.SubscribeConfigLoader
import app.covertoast.currentStyle as coverStyle
import app.covertoast.isCoverEnabled
import app.crash.record.count.EventType
import app.crash.record.count.RecordCounter
import app.subscribe.model.SubscribeEntry
import app.subscribe.model.SubscribeStyle
import app.subscribe.purchase.DialogViewModels
import app.unlock.subscribe.SubscribeManager
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import com.dordedex.snapcam.unlock.subscribe.ui.activity.CSubscribeResultActivity
import com.dordedex.snapcam.unlock.subscribe.ui.activity.GSubscribeResultActivity
import com.umeng.analytics.MobclickAgent

/**
 *  订阅逻辑Model
 *
 */
class SubscribeViewModel2 : ViewModel() {
    /**
     * Supplies the fragment manager and the three fragments. When it is null, the fragment paths
     * show nothing, but the counters and the event still run.
     */
    var subscribeHost: DialogViewModels? = null

    /**
     * Set only by openSubscription, and onCleared reads it, so openSubscription must run before
     * the model is cleared or lateinit throws.
     */
    lateinit var currentEnterType: EnterType

    /**
     * Must be non-null for the C and G result-activity paths, which launch from it and then finish
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    var activity: Activity? = null

    /**
     * The style last opened. onCleared skips the close record and the enter event when this is C
     * or G.
     */
    var currentStyle: SubscribeStyle = SubscribeStyle.Normal

    fun openSubscription(style: String?, enterType: EnterType, resourceID: String) {
        val from = SubscribeEntry.Splash
        val fromFirst = SubscribeEntry.Splash_First
        currentEnterType = enterType
        var subscribeStyle = SubscribeStyle.Normal.value
        // Without the cover feature, the style argument is ignored and Normal is used. With it, a
        // null style falls back to the cover's current style.
        if (isCoverEnabled()) {
            subscribeStyle = style ?: coverStyle().value
        }
        // Normal and None bump sub_show_count, and every other style bumps
        // violation_sub_show_count. Nothing is counted when the config or its fetcher is null.
        // apply() writes asynchronously.
        if (subscribeStyle == SubscribeStyle.Normal.value ||
            subscribeStyle == SubscribeStyle.None.value) {
            SubscribeConfigLoader.config?.configFetcher?.let { fetcher ->
                fetcher.showCount++
                fetcher.preferences.edit().putInt("sub_show_count", fetcher.showCount).apply()
            }
        } else {
            SubscribeConfigLoader.config?.configFetcher?.let { fetcher ->
                fetcher.violationShowCount++
                fetcher.preferences.edit().putInt("violation_sub_show_count", fetcher.violationShowCount).apply()
            }
        }
        // Styles other than Normal, C and G, including None, match no branch below. For those,
        // nothing is shown, currentStyle keeps its previous value, and only the event is logged.
        if (subscribeStyle == SubscribeStyle.Normal.value) {
            currentStyle = SubscribeStyle.Normal
            subscribeHost?.let { host ->
                val bundle = Bundle()
                bundle.putSerializable("enter_type", enterType)
                bundle.putString("enter_resource_id", resourceID)
                // Arguments are set before the transaction so that the fragment can read the enter
                // type and resource id.
                host.unitFragment.arguments = bundle
                // enter / exit animations, fragment container id
                val transaction = host.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.sub_fragment_enter, R.anim.sub_fragment_exit)
                // A fragment that is already added is only shown again, so it is never added to
                // the container twice. commitAllowingStateLoss lets the transaction go through
                // even after the host has saved its state.
                if (host.unitFragment.isAdded) {
                    transaction.show(host.unitFragment).commitAllowingStateLoss()
                } else {
                    transaction.add(R.id.subscribe_container, host.unitFragment).commitAllowingStateLoss()
                }
            }
        } else if (subscribeStyle == SubscribeStyle.C.value) {
            currentStyle = SubscribeStyle.C
            // C stays in this activity as a fragment only when SubscribeActivity's entry is Splash
            // or Splash_First. From any other entry, the C result activity is launched with the
            // current time, and this activity is finished.
            if (SubscribeActivity.currentStyle == fromFirst || SubscribeActivity.currentStyle == from) {
                subscribeHost?.let { host ->
                    val bundle = Bundle()
                    bundle.putSerializable("enter_type", enterType)
                    bundle.putString("enter_resource_id", resourceID)
                    host.homeFragment.arguments = bundle
                    val transaction = host.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.sub_fragment_enter, R.anim.sub_fragment_exit)
                    if (host.homeFragment.isAdded) {
                        transaction.show(host.homeFragment).commitAllowingStateLoss()
                    } else {
                        transaction.add(R.id.subscribe_container, host.homeFragment).commitAllowingStateLoss()
                    }
                }
            } else {
                // The !! throws if activity was never set.
                CSubscribeResultActivity.launch(activity!!, enterType, resourceID, System.currentTimeMillis())
                activity!!.finish()
            }
        } else if (subscribeStyle == SubscribeStyle.G.value) {
            currentStyle = SubscribeStyle.G
            // Same entry check as C, but using the tip fragment and the G result activity.
            if (SubscribeActivity.currentStyle == fromFirst || SubscribeActivity.currentStyle == from) {
                subscribeHost?.let { host ->
                    val bundle = Bundle()
                    bundle.putSerializable("enter_type", enterType)
                    bundle.putString("enter_resource_id", resourceID)
                    host.tipFragment.arguments = bundle
                    val transaction = host.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.sub_fragment_enter, R.anim.sub_fragment_exit)
                    if (host.tipFragment.isAdded) {
                        transaction.show(host.tipFragment).commitAllowingStateLoss()
                    } else {
                        transaction.add(R.id.subscribe_container, host.tipFragment).commitAllowingStateLoss()
                    }
                }
            } else {
                GSubscribeResultActivity.launch(activity!!, enterType, resourceID, System.currentTimeMillis())
                activity!!.finish()
            }
        }
        // plan_entrance carries the raw style string, so styles that matched no branch are
        // reported as well.
        MobclickAgent.onEvent(AppUtils.getApplication(),"sub_open", mapOf("plan_entrance" to subscribeStyle, "entrance" to enterType.entranceName))
    }

    override fun onCleared() {
        super.onCleared()
        // For C and G, nothing is counted or posted here. Every other last style, including the
        // Normal default when no branch set it, records a close and posts the enter event.
        if (currentStyle != SubscribeStyle.C && currentStyle != SubscribeStyle.G) {
            RecordCounter.increase(EventType.SUBSCRIBE_CLOSE.value)
            SubscribeManager.postEnterEvent(currentEnterType)
        }

    }
}
