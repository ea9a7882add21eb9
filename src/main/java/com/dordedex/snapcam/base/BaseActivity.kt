/*
 * Base activity that fixes the font scale, keeps the navigation bar hidden, picks the screen
 * orientation and forwards every lifecycle, activity-result and permission-result callback to the
 * one composite, lifecycleHelper. onCreate creates permissionDelegate and adds it to
 * lifecycleHelper, so a request made through delegatePermissionRequest gets its answer back
 * through onRequestPermissionsResult. onDestroy dispatches to the composite and then empties it.
 */
package com.dordedex.snapcam.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import app.crash.Logger

/*
 * 基本Activity
 * */

abstract class BaseActivity : androidx.appcompat.app.AppCompatActivity(), app.base.PermissionDelegate.PermissionCallback {

    /*
     * 获取Activity布局文件id
     * */

    abstract val layoutId: Int?

    /*
     * 隐藏导航栏的处理
     * */

    fun hideSystemBars() {
        // Hides the navigation bar in sticky immersive mode; it is called again in onCreate,
        // onResume and whenever the window regains focus, so the bar is hidden each time the
        // activity comes back.
        val window = window
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /*
     * Resource获取的处理，固定字体缩放比例
     * */

    override fun getResources(): Resources {
        // Every resources lookup forces fontScale to 0.9, so text size does not follow the user's
        // font setting; updateConfiguration runs only when the value differs, so calls that find
        // 0.9 already set skip it.
        val resources = super.getResources()
        val config = resources.configuration
        if (config.fontScale != 0.9.toFloat()) {
            config.fontScale = 0.9f
            resources.updateConfiguration(config, resources.displayMetrics)
        }
        return resources
    }

    /*
     * 生命周期的管理
     * */

    val lifecycleHelper = app.base.LifecycleCallback.CompositeCallback()

    /*
     * 权限处理
     * */

    var permissionDelegate: app.base.PermissionDelegate? = null
    /**
     * Returns null and requests nothing while permissionDelegate is unset, that is before
     * onCreate. Otherwise it points the result notifier at the base callback, resets
     * permissionResults so each requested permission maps to 0 (duplicates collapse into one key),
     * then asks the system; the answer arrives in onRequestPermissionsResult and reaches the
     * delegate through lifecycleHelper.
     */
    fun delegatePermissionRequest(permissions: Array<String>) = permissionDelegate?.run {
        Logger.logChunked("permission_delegate", "请求权限：${permissions.joinToString()}")
        resultNotifier.callback = baseCallback
        permissionResults.clear()
        for (permission in permissions) {
            permissionResults[permission] = 0
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    override fun onRelease() {}

    override fun onPermissionsGranted(permissions: Array<String>) {}

    override fun onPermissionsDenied(permissions: Array<String>) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        lifecycleHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemBars() // 隐藏导航栏

        // targetSdk大于等于26时，半透明或浮动的窗口不固定屏幕方向，其余情况固定为竖屏
        if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
            var isTranslucentOrFloating = false
            // If the internal styleable class, its field or the hidden method cannot be reached,
            // the exception is caught and isTranslucentOrFloating stays false, so the activity is
            // locked to portrait.
            try {
                val styleableClass = Class.forName("com.android.internal.R\$styleable")
                val fieldWindow = styleableClass.getDeclaredField("Window")
                fieldWindow.isAccessible = true
                val obtainStyledAttributes = obtainStyledAttributes(fieldWindow.get(null) as IntArray)
                try {
                    val method = ActivityInfo::class.java.getDeclaredMethod("isTranslucentOrFloating", TypedArray::class.java)
                    method.isAccessible = true
                    isTranslucentOrFloating = method.invoke(null, obtainStyledAttributes) as Boolean
                } finally {
                    // The TypedArray is recycled even when the reflective call throws.
                    obtainStyledAttributes.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (!isTranslucentOrFloating) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // A null layoutId skips setContentView, leaving the subclass to set its own content.
        layoutId?.let { setContentView(it) }
        permissionDelegate = app.base.PermissionDelegate(this, this)
        lifecycleHelper.callbacks.add(permissionDelegate!!)
    }

    override fun onStart() {
        super.onStart()
        lifecycleHelper.onStart()
    }

    override fun onRestart() {
        super.onRestart()
        lifecycleHelper.onRestart()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        lifecycleHelper.onResume()
    }

    override fun onPause() {
        super.onPause()
        lifecycleHelper.onPause()
    }

    override fun onStop() {
        super.onStop()
        lifecycleHelper.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleHelper.onDestroy()
        // Clearing after the last dispatch drops the references to all callbacks, the permission
        // delegate included.
        lifecycleHelper.callbacks.clear()
    }

    override fun finish() {
        super.finish()
        // onFinish reaches the callbacks as soon as finish is called, ahead of the onPause, onStop
        // and onDestroy that follow.
        lifecycleHelper.onFinish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        lifecycleHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
