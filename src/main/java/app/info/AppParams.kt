/*
 * Holds the version name, version code and app name that DeviceInfoLogger and InstallRecorder read
 * through ParamsHolder.
 */
package app.info

internal class AppParams(
    val versionName : String,
    val versionCode : Int,
    val appName : String,
    channelId : String,
    extra1 : Int,
    extra2 : Int,
    extra3 : Int
)
