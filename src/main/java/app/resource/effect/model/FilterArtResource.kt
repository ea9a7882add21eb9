/*
 * Art filter element carrying a progress value, a bitmap and cartoon or none flags.
 */
package app.resource.effect.model

import android.graphics.Bitmap
import app.resource.effect.Element2

data class FilterArtResource(
    val resourceId: String? = null,
    var progress: Float? = null,
    var bitmap: Bitmap? = null,
    val isCartoon: Boolean = false,
    val isNone: Boolean = false
) : Element2 {

    /**
     * Parses resourceId as an integer, using 0 when it is null; for example "12" gives 12, while a
     * non-numeric id throws NumberFormatException.
     */
    override val index: Int get() {
        return (resourceId ?: 0).toString().toInt()
    }
}
