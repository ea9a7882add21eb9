/*
 * Holds three nullable strings for a banner, each defaulting to null.
 */
package theme.response

import java.io.Serializable

data class BannerInfo(
    val backImage: String? = null,
    val banner: String? = null,
    val icon: String? = null
) : Serializable
