/*
 * Logs one block of app and device details when invoked as a function: name and version from
 * ParamsHolder.params, install time and upgrade status from the install record, device model and
 * brand, and window sizes. ParamsHolder.params must be assigned before invoke, or reading it
 * throws.
 */
package app.info

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import app.base.application
import app.crash.AppUtils
import app.crash.Logger
import app.crash.TimeFormat
import app.info.ParamsHolder.params

object DeviceInfoLogger : () -> Unit {
    override fun invoke() {
        // The user counts as upgraded when the first installed versionCode k_fv is below the
        // current one, e.g. 10 against 12; with no record the result is false. getSize gives the
        // app's display area and getRealSize the full display.
        Logger.logChunked(
            "supportLib", """系统信息：
                应用名：${params.appName}
                版本名：${params.versionName}
                版本号：${params.versionCode}
                首次安装时间：${TimeFormat.format(AppUtils.installTime())}
                是否升级用户：${AppUtils.loadInstallInfo()["k_fv"]?.let { it.toInt() < params.versionCode } ?: false}
                手机型号：${Build.MODEL}
                手机厂商：${Build.BRAND}
                Rom：${Build.MANUFACTURER}
                手机Android版本：${Build.VERSION.SDK}
                应用宽高：${(application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).run { Point().also { defaultDisplay.getSize(it) } }.x} x ${(application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).run { Point().also { defaultDisplay.getSize(it) } }.y}
                手机硬件宽高：${(application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).run { Point().also { defaultDisplay.getRealSize(it) } }.x} x ${(application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).run { Point().also { defaultDisplay.getRealSize(it) } }.y}
                """
        )
    }

}
