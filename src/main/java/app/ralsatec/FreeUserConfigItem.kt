/*
 * Gson-mapped pair of a percentage and an optional country value.
 */
package app.ralsatec

import com.google.gson.annotations.SerializedName

data class FreeUserConfigItem(
    @SerializedName("percent")
    var freePercent: Int = 0,

    @SerializedName("country")
    var targetCountry: String? = null
)
