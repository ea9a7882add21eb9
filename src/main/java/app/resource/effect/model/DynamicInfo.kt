/*
 * Settings for a dynamic effect; both the element and layer lists start empty, and repeat defaults
 * to off.
 */
package app.resource.effect.model

import app.resource.effect.Element2

data class DynamicInfo(
    var elements: ArrayList<Element2> = ArrayList(),
    var duration: Float? = null,
    var cover: Int? = null,
    var repeat: Boolean = false,
    var speedType: SpeedType? = null,
    var width: Float? = null,
    var height: Float? = null,
    var layerInfoList: ArrayList<LayerInfo> = ArrayList(),
)
