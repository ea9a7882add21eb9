/*
 * Gson model of a guide config holding a switch, parameter sets and a version range. All fields
 * have defaults, so missing JSON fields keep them.
 */
package app.zip.config.model

import com.google.gson.annotations.SerializedName

data class GuideKZConfig(
    @SerializedName("switcher")
    val switcher: Boolean = false,
    @SerializedName("params")
    val params: List<Params> = listOf(Params()),
    @SerializedName("max_version")
    val maxVersion: Int = 0,
    @SerializedName("min_version")
    val minVersion: Int = 0,
    var enable: Boolean = false,
)
