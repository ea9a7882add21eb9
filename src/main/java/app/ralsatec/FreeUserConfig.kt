/*
 * Gson-mapped on/off switch plus a list of per-country percentage items, defaulting to off and
 * empty.
 */
package app.ralsatec

import com.google.gson.annotations.SerializedName

data class FreeUserConfig(
    @SerializedName("switcher")
    val configSwitch: Boolean = false,
    @SerializedName("params")
    val itemList: List<FreeUserConfigItem> = emptyList()
)
