package app.statistics2

/**
 * Only operateCode is required; every other field defaults to null.
 */
data class Statistics104Bean(
    val operateCode: String,
    val obj: String? = null,
    val entrance: String? = null,
    val tab: String? = null,
    val position: String? = null,
    val remark: String? = null,
    val association: String? = null
)
