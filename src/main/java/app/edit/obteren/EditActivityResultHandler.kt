/*
 * Handles activity results for the edit screen as a lifecycle callback whose other hooks are all
 * empty. When request code 111 returns, it checks the overlay permission again and either enables
 * the preview notification or shows a short toast.
 */
package app.edit.obteren

import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import app.base.LifecycleCallback
import com.dordedex.snapcam.edit.EditActivity
import com.dordedex.snapcam.edit.EditorPreviewWindowManager

class EditActivityResultHandler(val activity: EditActivity) : LifecycleCallback {

    override fun onCreate() {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun onFinish() {
    }

    override fun onDestroy() {
    }

    override fun onStart() {
    }

    override fun onResume() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // 悬浮窗权限申请返回
            111 -> {
                // The grant is read from Settings; resultCode and data are not consulted, so only
                // the permission's current state decides the branch.
                if (Settings.canDrawOverlays(activity.application)) {
                    EditorPreviewWindowManager.setNotificationActive(true)
                } else {
                    Toast.makeText(activity, "没有权限预览", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
