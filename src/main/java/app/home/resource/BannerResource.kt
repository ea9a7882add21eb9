/*
 * Pairs a resource id with its Uri; index parses the id, null giving 0.
 */
package app.home.resource

import android.net.Uri
import app.resource.effect.Element2

data class BannerResource(
    var resourceId: String? = null, var data: Uri? = null,
):Element2 {
    override val index: Int get() = (resourceId?:"0").toInt()

}
