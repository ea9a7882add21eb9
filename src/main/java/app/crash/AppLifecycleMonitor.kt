/*
 * Tracks whether the app is in the foreground by counting started activities, skipping those whose
 * simple class name is in the whitelist, and tells registered FrontBackListeners when that state
 * changes. The lifecycle callbacks update activityStartCount and set isForeground at once. They
 * then post a message to a main-looper handler, delayed by 200 ms. When that message arrives, the
 * handler compares isForeground with wasForeground and calls listeners only if they differ, so a
 * quick stop-then-start reaches listeners as no change. Nothing happens until lifecycleCallbacks
 * is registered with the Application.
 */
package app.crash

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * 观察者模式
 * 状态机
 */
internal object AppLifecycleMonitor {

    /**
     * Called on the main thread from the handler, with the simple class name of the activity whose
     * start or stop posted the pending message.
     */
    interface FrontBackListener {
        fun onForeground(activityName: String?)
        fun onBackground(activityName: String?)
    }

    //false 表示位于后台，true 表示位于前台
    var isForeground: Boolean = false
    /**
     * The state last delivered to listeners; starting at false means the first move to the
     * foreground fires onForeground.
     */
    private var wasForeground: Boolean = false
    /**
     * Started minus stopped non-whitelisted activities; 0 means none of them is started.
     */
    private var activityStartCount = 0
    private val activityNameKey = "ACTIVITY_NAME"

    /**
     * A listener added twice is called twice.
     */
    private val listeners = mutableListOf<FrontBackListener>()

    fun addListener(listener: FrontBackListener) {
        listeners.add(listener)
    }

    /**
     * Compared with activity.javaClass.simpleName; these activities neither change the count nor
     * post a check, so with only them on screen the app stays counted as background.
     */
    private val whitelist: List<String> = listOf(
        "SinglePixelActivity",
        "LeakActivity",
        "LockScreenActivity",
        "CoinFarmGameMediatorActivity",
    )

    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1010) {
                val activity = msg.data.getString(activityNameKey)
                // Example: the last activity stops (isForeground=false, message posted) and
                // another starts 100 ms later (isForeground=true, no new message because one is
                // pending); at 200 ms isForeground equals wasForeground=true, so only the else
                // branch logs.
                if (wasForeground != isForeground) {
                    wasForeground = isForeground
                    Logger.logChunked(
                        "appFrontBackChange", "状态发生改变, 是否前台:$wasForeground" +
                                "，activityStartCount:$activityStartCount" +
                                ", activity:$activity"
                    )
                    if (wasForeground) {
                        listeners.forEach {
                            it.onForeground(activity)
                        }
                    } else {
                        listeners.forEach {
                            it.onBackground(activity)
                        }
                    }
                } else {
                    Logger.logChunked(
                        "appFrontBackChange",
                        "在一定时间内发生多次改变，但最后状态跟检测时的状态一样，忽略状态变化，当前是否在前台：$wasForeground"
                    )
                }
            }
        }
    }

    internal val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {
            if (whitelist.contains(activity.javaClass.simpleName)) {
                Logger.logChunked("appFrontBackChange", "onActivityStarted:${activity}，在白名单内，不做统计")
                return
            } else {
                // Only the step from 0 to 1 marks the foreground, which is why the check comes
                // before the increment.
                if (activityStartCount == 0) {
                    //说明从后台回到前台
                    isForeground = true
                    // At most one check is pending at a time; the pending message reads whatever
                    // isForeground holds when it is delivered.
                    if (!handler.hasMessages(1010)) {
                        val msg = Message.obtain()
                        msg.what = 1010
                        val bundle = Bundle()
                        bundle.putString(activityNameKey, activity.javaClass.simpleName)
                        msg.data = bundle
                        handler.sendMessageDelayed(msg, 200L)
                    }
                }
                activityStartCount++;
            }
            Logger.logChunked("appFrontBackChange", "showActivity，activity=${activity.javaClass.simpleName}，activityStartCount=${activityStartCount}")
        }

        override fun onActivityResumed(activity: Activity) {

        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            if (whitelist.contains(activity.javaClass.simpleName)) {
                Logger.logChunked("appFrontBackChange", "onActivityStopped:${activity}，在白名单内，不做统计")
                return
            } else {
                // A count of 1 before the decrement means this stop leaves no started activity.
                if (activityStartCount == 1) {
                    //说明应用即将退到后台
                    isForeground = false
                    if (!handler.hasMessages(1010)) {
                        val msg = Message.obtain()
                        msg.what = 1010
                        val bundle = Bundle()
                        bundle.putString(activityNameKey, activity.javaClass.simpleName)
                        msg.data = bundle
                        handler.sendMessageDelayed(msg, 200L)
                    }
                }
                activityStartCount--;
            }
            Logger.logChunked("appFrontBackChange", "hideActivity，activity=${activity.javaClass.simpleName}，activityStartCount=${activityStartCount}")
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }
    }

}
