/*
 * Saves a single boolean as text, either in a file in a package-named folder on external storage
 * or in a private shared-preferences entry. The file is used only below Android Q, with write
 * permission granted and storage mounted. Every other case falls back to the preferences key.
 */
package app.config

import android.Manifest
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import app.storage.CacheDirs
import app.crash.AppUtils
import java.io.File

class SubSuccessRecorder(val success: Boolean) : Runnable {
    override fun run() {
        val s = success.toString()
        // 确保有权限才允许写入外部存储
        val belowQ = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        val permission = ContextCompat.checkSelfPermission(AppUtils.context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // All three conditions must hold; for example on API 29 belowQ is false, so preferences
        // are used whatever the permission state.
        val useFile = belowQ && permission == PackageManager.PERMISSION_GRANTED &&
                Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        if (useFile.not()) {
            val name = "sub_success_no_fit"
            val preference = AppUtils.context.getSharedPreferences("config_storage", MODE_PRIVATE)
            preference.run {
                edit().putString(name, s).apply()
            }
        } else {
            // The file name matches the preferences key, so both stores hold the value under the
            // same name.
            val file = CacheDirs.packageCachePath + File.separator + "sub_success_no_fit"
            AppUtils.writeBytesToFile(s.toByteArray(), file)
        }
    }
}
