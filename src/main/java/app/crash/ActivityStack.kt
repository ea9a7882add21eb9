/*
 * Keeps a shared list of resumed activities and treats the last one added as the top.
 */
package app.crash

import android.app.Activity

object ActivityStack {
    val activities: MutableList<Activity> = mutableListOf()

    /**
     * 获取当前可见的Activity
     */
    fun getTopActivity(): Activity? {
        val stack = activities
        return if (stack.isEmpty()) null else stack.last()
    }
}
