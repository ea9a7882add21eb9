/*
 * Handles the settings-prompt dialog's buttons for PermissionDelegate, either reporting the
 * round's results or opening settings, and then dismisses the dialog.
 */
package app.base

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.crash.Logger
import app.crash.AppUtils

class SettingsClickListener(private val owner: PermissionDelegate) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Any button other than positive ends the round with the owner's current results. Anything
        // not 1 counts as denied, so both 0 and -1 entries are reported.
        if (which != DialogInterface.BUTTON_POSITIVE) {
            Logger.logChunked("permission_delegate", "拒绝部分权限，都有选择“禁止访问”，但直接关闭询问弹窗，直接返回结果")
            val allowedList = owner.permissionResults.filterValues { it == 1 }.keys
            val deniedList = owner.permissionResults.filterValues { it != 1 }.keys
            Logger.logChunked("permission_delegate", "部分权限不同意：" + deniedList.joinToString(","))
            owner.resultNotifier.onPermissionsGranted(allowedList.toTypedArray())
            owner.resultNotifier.onPermissionsDenied(deniedList.toTypedArray())
            owner.resultNotifier.onRelease()
        } else {
            // Opens this app's details page in system settings. The result returns to the activity
            // under settingsRequestCode, which the owner's onActivityResult handles.
            val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", AppUtils.getContext().packageName, null)
            }
            try {
                owner.activity.startActivityForResult(intent, owner.settingsRequestCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dialog?.dismiss()
    }
}
