/*
 * Lifecycle callbacks that keep ActivityStack in step with the foreground: an activity is appended
 * when it resumes and removed when it pauses, and each change is logged with the list size and the
 * current top. Only the resume and pause callbacks do any work, so ActivityStack reflects the
 * order of resume events.
 */
package app.crash

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Activities whose simple class name is SinglePixelActivity or LeakActivity are never
        // added, so they can never become the top activity.
        if (activity.javaClass.simpleName != "SinglePixelActivity" && activity.javaClass.simpleName != "LeakActivity") {
            val stack = ActivityStack.activities
            stack.add(activity)
            // Right after the add this is the activity just resumed, since it is now last in the
            // list.
            val topActivity = ActivityStack.getTopActivity()
            Logger.info(
                "supportLib-topActivity",
                "onActivityResumed：$activity，当前Activity列表数：${stack.size}，topActivity:" + topActivity?.javaClass?.simpleName
            )
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity.javaClass.simpleName != "SinglePixelActivity" && activity.javaClass.simpleName != "LeakActivity") {
            val stack = ActivityStack.activities
            // The same name filter as on resume keeps adds and removes symmetric for each tracked
            // activity.
            stack.remove(activity)
            val topActivity = ActivityStack.getTopActivity()
            Logger.info(
                "supportLib-topActivity",
                "onActivityPaused：$activity，当前Activity列表数：${stack.size}，topActivity:" + topActivity?.javaClass?.simpleName
            )
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
