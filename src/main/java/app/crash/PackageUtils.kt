package app.crash

import app.crash.AppUtils

object PackageUtils {
    /**
     * Throws PackageManager.NameNotFoundException when the package is not installed.
     */
    fun getVersionCode(packageName: String): Int {
        val packageManager = AppUtils.application.packageManager
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return packageInfo.versionCode
    }
}
