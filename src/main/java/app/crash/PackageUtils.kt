/*
 * Queries the package manager for the version code of a named package and for whether a package is
 * installed.
 */
package app.crash

import android.content.Context

object PackageUtils {
    @JvmStatic
    fun getVersionCode(packageName: String): Int {
        val packageManager = AppUtils.application.packageManager
        // getPackageInfo throws NameNotFoundException when no package has this name.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        return packageInfo.versionCode
    }

    /**
     * 判断包是否存在
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageInfos = context.packageManager.getInstalledPackages(0)
        var exist = false
        for (packageInfo in packageInfos) {
            // An empty name never matches, and the loop keeps scanning after a match instead of
            // stopping.
            if (packageName != "" && packageName.isNotEmpty() && packageInfo.packageName == packageName) {
                exist = true
            }
        }
        return exist
    }
}
