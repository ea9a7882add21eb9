/*
 * On first run, writes the install record that AppUtils reads, then registers
 * AppLifecycleMonitor's callbacks and an ActivityTracker on the Application. ParamsHolder.params
 * must be set before invoke, since the first-run branch reads versionCode.
 */
package app.info

import app.base.application
import app.crash.ActivityTracker
import app.crash.AppLifecycleMonitor
import app.crash.Logger
import app.crash.TimeFormat
import app.info.ParamsHolder.params
import java.io.File
import java.io.FileOutputStream
import java.io.ObjectOutputStream

object InstallRecorder : () -> Unit {
    override fun invoke() {
        val file = File(application.filesDir, "iifn.info")
        // Only the first run writes; an existing file, even an empty one, is left as it is, so
        // k_it and k_fv keep their first values.
        if (!file.exists()) {
            val saved = ObjectOutputStream(FileOutputStream(file))
            val instantTime = System.currentTimeMillis()
            if (Logger.enabled) {
                Logger.logChunked("AppUtils", "保存安装时间：${TimeFormat.format(instantTime)}，保存路径：${file.absolutePath}")
            }
            val map = mutableMapOf<String, String?>()
            // Stored as decimal text, which AppUtils.installTime parses back with toLong.
            map["k_it"] = instantTime.toString()
            map["k_fv"] = params.versionCode.toString() //记录首次安装版本号
            saved.writeObject(map)
            saved.close()
        } else {
            if (Logger.enabled) {
                Logger.logChunked("AppUtils", "不是首次安装，不记录安装时间之类数据")
            }
        }

        if (AppLifecycleMonitor.isForeground) {
            // 仅读取前后台状态，结果未使用
        }
        // From this point, activity starts and stops update AppLifecycleMonitor's count.
        application.registerActivityLifecycleCallbacks(AppLifecycleMonitor.lifecycleCallbacks)
        application.registerActivityLifecycleCallbacks(ActivityTracker())
    }

}
