/*
 * Resolves two storage paths once, on first use: a cache path that prefers external cache, and a
 * package-named folder under the external storage root.
 */
package app.storage

import android.os.Environment
import app.crash.AppUtils
import java.io.File

object CacheDirs {
    val externalCacheDir: File? = AppUtils.application().externalCacheDir
    // 外部缓存目录不可用时使用内部缓存目录
    val cachePath: String = (if (externalCacheDir == null) AppUtils.application().cacheDir
    else externalCacheDir).path

    // 外部存储根目录下以包名命名的路径
    val packageCachePath: String = Environment.getExternalStorageDirectory().path + File.separator +
        AppUtils.application().packageName

    /**
     * configDir and externalDir return the same strings as the fields above.
     */
    val configDir: String get() = cachePath

    val externalDir: String get() = packageCachePath
}
