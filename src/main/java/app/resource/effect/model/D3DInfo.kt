/*
 * D3D effect settings; D3DResource reads and edits its element list in place.
 */
package app.resource.effect.model

import app.resource.effect.Element2

data class D3DInfo(
    var elements: ArrayList<Element2> = ArrayList(),
    var duration: Float? = null,
    var cover: Int? = null,
    var speed: Float? = null,
    var direction: Int? = null,
    var range: Int? = null,
    var dropFrame: Boolean? = null,
)
