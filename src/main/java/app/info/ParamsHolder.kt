/*
 * Holds the AppParams that must be assigned before DeviceInfoLogger or InstallRecorder run;
 * reading params earlier throws UninitializedPropertyAccessException.
 */
package app.info

internal object ParamsHolder {
    lateinit var params: AppParams
}
