/*
 * Gson model of one parameter set. A missing country defaults to ALL and a missing style to 1.
 */
package app.zip.config.model

import com.google.gson.annotations.SerializedName

data class Params(
    @SerializedName("percent")
    val percent: Int = 0,
    @SerializedName("country")
    val country: String = "ALL",
    @SerializedName("style")
    val style: Int = 1,
    @SerializedName("times")
    val times: Int = 0,
    @SerializedName("interval")
    val interval: Float = 0f
)
