/*
 * Turns the outcome of a runtime permission request into granted and denied reports. When a
 * refusal comes with no rationale, it instead shows a dialog offering the app's system settings
 * page. onRequestPermissionsResult records each permission in permissionResults as 1, 0 or -1,
 * then either reports at once or shows the dialog. SettingsClickListener either reports on a
 * non-positive button or opens settings under settingsRequestCode, and onActivityResult re-checks
 * each recorded permission on return. Every report goes through resultNotifier and ends with
 * onRelease. The class never issues a request itself and only reacts to results carrying its two
 * codes.
 */
package app.base

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.common.ConfirmDialog
import app.crash.Logger
import app.crash.SpHelper
import com.umeng.umzid.R

/**
 * Results with any other request code are ignored by both handlers, so these numbers must not
 * clash with the activity's other requests.
 */
class PermissionDelegate(
    val activity: AppCompatActivity,
    val baseCallback: PermissionCallback,
    val requestCode: Int = 1000, // 权限请求code
    val settingsRequestCode: Int = 1001 // 去系统设置返回code
) : LifecycleCallback {
    /**
     * Every write stores 1, 0 or -1. Keys are never cleared here, so a later round's reports also
     * cover permissions recorded in earlier rounds.
     */
    val permissionResults: MutableMap<String, Int> = mutableMapOf() // 请求的权限的结果，同意（1）、普通权限不同意（0）、特殊权限不同意（-1）
    /**
     * Shared with SettingsClickListener, which reports through it when the dialog ends without
     * opening settings.
     */
    val resultNotifier = PermissionResultNotifier()

    override fun onCreate() = Unit

    /**
     * resultCode and data are not read. The outcome is judged by querying the live grant state of
     * each recorded permission, so a refusal becomes 0 whether it was 0 or -1 before.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == settingsRequestCode) {
            Logger.logChunked("permission_delegate", "从系统设置页返回，判断用户是否给了全部权限")
            for (permission in permissionResults.keys) {
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    Logger.logChunked("permission_delegate", "权限（$permission）：同意权限")
                    permissionResults[permission] = 1
                } else {
                    Logger.logChunked("permission_delegate", "权限（$permission）：权限不同意")
                    permissionResults[permission] = 0
                }
            }
            // all is true for an empty map, so with nothing recorded this reports an empty granted
            // array, which the notifier drops, and then releases.
            val hasAllowed = permissionResults.values.all { it == 1 }
            if (hasAllowed) {
                Logger.logChunked("permission_delegate", "全部权限同意")
                resultNotifier.onPermissionsGranted(permissionResults.keys.toTypedArray())
                resultNotifier.onRelease()
            } else {
                // Anything not 1 counts as denied. Example: {CAMERA=1, WRITE=0} reports [CAMERA]
                // as granted, then [WRITE] as denied.
                val allowedList = permissionResults.filterValues { it == 1 }.keys
                val deniedList = permissionResults.filterValues { it != 1 }.keys
                Logger.logChunked("permission_delegate", "部分权限不同意：" + deniedList.joinToString(","))
                resultNotifier.onPermissionsGranted(allowedList.toTypedArray())
                resultNotifier.onPermissionsDenied(deniedList.toTypedArray())
                resultNotifier.onRelease()
            }
        }
    }

    /**
     * 权限请求结果
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            // Builds the granted names only for this log line; the per-permission pass below
            // repeats the same check.
            Logger.logChunked("permission_delegate", "同意权限：" + StringBuilder().apply {
                            val grantedList = mutableListOf<String>()
                            // Assumes grantResults is at least as long as permissions; a shorter
                            // array throws an index exception here and in the pass below.
                            for (i in permissions.indices) {
                                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                    grantedList.add(permissions[i])
                                }
                            }
                            append(grantedList.joinToString())
                        }.toString())
            permissions.forEachIndexed { index, permission ->
                // 判断是否同意权限
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logChunked("permission_delegate", "权限（$permission）：同意权限")
                    permissionResults[permission] = 1
                } else {
                    // A denial the system would still explain is an ordinary refusal (0). Without
                    // a rationale the permission is treated as permanently refused (-1).
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        Logger.logChunked("permission_delegate", "权限（$permission）：普通拒绝")
                        permissionResults[permission] = 0
                    } else {
                        // 判断是否第一次勾选的权限，并记录次数
                        val spKey = "p_r_f_$permission"
                        // Keeps a per-permission count of such denials in shared preferences.
                        // times holds the value from before this increment and starts at 0. Both
                        // branches below store -1 and differ only in their log text.
                        val times = SpHelper.getInstance().preferences().getInt(spKey, 0)
                        SpHelper.getInstance().preferences().edit().putInt(spKey, times + 1).apply()
                        if (times == 1) {
                            Logger.logChunked("permission_delegate", "权限（$permission）：永久拒绝权限，且是第一次，当成普通拒绝")
                            permissionResults[permission] = -1
                        } else {
                            Logger.logChunked("permission_delegate", "权限（$permission）：永久拒绝权限，但不是第一次")
                            permissionResults[permission] = -1
                        }
                    }
                }
            }
            // This is decided from this call's grantResults alone, but the granted report uses
            // every key in permissionResults.
            val hasAllowed = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (hasAllowed) {
                Logger.logChunked("permission_delegate", "全部权限同意")
                resultNotifier.onPermissionsGranted(permissionResults.keys.toTypedArray())
                resultNotifier.onRelease()
            } else {
                // 判断是否全部是普通拒绝
                val hasSpecialDenied = permissionResults.values.any { it == -1 }
                // 以下的情况是普通拒绝权限的情况
                if (!hasSpecialDenied) {
                    // Reached when no recorded value is -1, so every denial here is 0. Example:
                    // {CAMERA=1, WRITE=0} reports [CAMERA], then [WRITE]. The return skips the
                    // dialog.
                    Logger.logChunked("permission_delegate", "拒绝部分权限，都没有选择“禁止访问”，直接返回结果")
                    val allowedList = permissionResults.filterValues { it == 1 }.keys
                    val deniedList = permissionResults.filterValues { it == 0 }.keys
                    Logger.logChunked("permission_delegate", "部分权限不同意：" + deniedList.joinToString())
                    resultNotifier.onPermissionsGranted(allowedList.toTypedArray())
                    resultNotifier.onPermissionsDenied(deniedList.toTypedArray())
                    resultNotifier.onRelease()
                    return
                } else {
                    Logger.logChunked("permission_delegate", "拒绝的权限，用户有选择“禁止访问”，需要弹自定义弹窗确认")
                    // Only -1 entries shape the dialog. Read and write storage merge into one
                    // WRITE_EXTERNAL_STORAGE entry, so the storage label appears once. Any other
                    // -1 permission adds no name.
                    val deniedList = permissionResults.filterValues { it == -1 }.keys
                    val appName = activity.getString(R.string.app_name)
                    val deniedSet = mutableSetOf<String>()
                    for (denied in deniedList) {
                        when (denied) {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE -> deniedSet.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            Manifest.permission.CAMERA -> deniedSet.add(Manifest.permission.CAMERA)
                        }
                    }
                    // PermissionLabelMapper turns each entry into its label. With both groups
                    // denied, the labels are joined with a comma and a space.
                    val deniedNames = deniedSet.joinToString(", ", transform = PermissionLabelMapper(this))
                    var message = activity.getString(R.string.text_permission_desc, appName, deniedNames)
                    var title = activity.getString(R.string.go_to_title_tip, deniedNames)
                    // 判断拒绝的权限是否是相机和写外部存储权限
                    val handleCamera = deniedNames.contains(activity.getString(R.string.permission_camera), true)
                    val handleWrite = deniedNames.contains(activity.getString(R.string.permission_storage), true)
                    if (handleWrite) {
                        title = activity.getString(R.string.go_to_w_r_title_tip, appName)
                        message = activity.getString(R.string.go_to_w_r_msg)
                    } else if (handleCamera) {
                        message = activity.getString(R.string.go_to_camera_msg)
                    }
                    val positiveText = activity.getString(R.string.text_go_setting)
                    val negativeText = activity.getString(R.string.text_cancel)
                    // The positive button runs SettingsClickListener's settings branch. Any other
                    // button ends the round through its reporting branch.
                    val dlg = ConfirmDialog(activity, title, message, negativeText, positiveText, SettingsClickListener(this))
                    dlg.setCancelable(true)
                    dlg.setCanceledOnTouchOutside(true)
                    dlg.show()
                }
            }
        }
    }

    override fun onStart() = Unit

    override fun onResume() = Unit

    override fun onPause() = Unit

    override fun onStop() = Unit

    override fun onDestroy() = Unit

    override fun onFinish() = Unit

    /**
     * Receives one round's outcome: granted, then denied, then onRelease.
     */
    interface PermissionCallback {
        /**
         * 同意权限
         */
        fun onPermissionsGranted(permissions: Array<String>)

        /**
         * 拒绝权限
         */
        fun onPermissionsDenied(permissions: Array<String>)

        /**
         * 释放资源
         */
        fun onRelease()
    }

    /**
     * 权限结果回调
     */
    class PermissionResultNotifier : PermissionCallback {
        /**
         * Target for forwarded results. onRelease sets it to null, so reports after a release go
         * nowhere until it is set again.
         */
        var callback: PermissionCallback? = null

        /**
         * 释放资源
         */
        override fun onRelease() {
            // Calls the target's own onRelease first, then drops the reference.
            callback?.onRelease()
            callback = null
        }

        /**
         * 同意权限的命令
         */
        override fun onPermissionsGranted(permissions: Array<String>) {
            // Skips empty arrays, so the target never gets an empty granted list.
            if (permissions.isNotEmpty()) {
                callback?.onPermissionsGranted(permissions)
                Logger.logChunked("permission_delegate", "同意的权限不为0，回调")
            } else {
                Logger.logChunked("permission_delegate", "同意的权限为0，不回调")
            }
        }

        /**
         * 拒绝权限的命令
         */
        override fun onPermissionsDenied(permissions: Array<String>) {
            // Same rule for denials: an empty denied array is only logged.
            if (permissions.isNotEmpty()) {
                callback?.onPermissionsDenied(permissions)
                Logger.logChunked("permission_delegate", "不同意的权限不为0，回调")
            } else {
                Logger.logChunked("permission_delegate", "不同意的权限为0，不回调")
            }
        }
    }
}
