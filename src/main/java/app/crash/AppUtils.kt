package app.crash

import android.content.Context
import app.base.application
import java.io.File
import java.io.FileInputStream
import java.io.ObjectInputStream

object AppUtils {

    /**
     * 判断包是否存在
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageInfos = context.packageManager.getInstalledPackages(0)
        var exist = false
        for (packageInfo in packageInfos) {
            // An empty packageName never matches. The loop keeps scanning after a hit.
            if (packageName != "" && packageName.isNotEmpty() && packageInfo.packageName == packageName) {
                exist = true
            }
        }
        return exist
    }

    /**
     * 加载安装时间信息
     */
    fun loadInstallInfo(): Map<String, String> {
        val file = File(application.filesDir, "iifn.info")
        // A missing, empty or read-only file gives an empty map, so callers see neither k_it nor
        // k_fv.
        if (!file.exists() || !file.isFile || file.length() == 0L || !file.canWrite()) {
            Logger.logWarn("AppUtils", "没有查到安装时相关信息（没有找到${file.absolutePath}文件）")
            return emptyMap()
        }
        val fis = FileInputStream(file)
        val ois = ObjectInputStream(fis)
        // The file holds the single map InstallRecorder wrote.
        val map: MutableMap<String, String> = ois.readObject() as MutableMap<String, String>
        ois.close()
        return map
    }

    /**
     * 获取首次安装时间，如果没有首次安装时间则使用当前时间吧
     */
    fun getInstallTime(): Long {
        // With no record this returns the current time, so the value changes on every call.
        return loadInstallInfo()["k_it"]?.toLong() ?: System.currentTimeMillis()
    }

    /**
     * 读取设备唯一标识符号
     */
    fun getDeviceIdentifier(): String {
        return CrashScope.guid.value
    }

}
