/*
 * Describes one child module with an optional banner, copywriting, a label list and several
 * integer settings; every property is nullable and defaults to null.
 */
package theme.response

import java.io.Serializable

data class Childmodule(
    val bannerInfo: BannerInfo? = null,
    val copywriting: Copywriting? = null,
    val labelConfig: List<LabelConfig>? = null,
    val dataType: Int? = null,
    val extInfo: ExtInfo? = null,
    val firstScreen: Int? = null,
    val layout: Int? = null,
    val moduleId: Int? = null,
    val moduleName: String? = null,
    val ptype: Int? = null,
    val resourceType: String? = null,
    val showTitle: Int? = null
) : Serializable
