/*
 * Describes one layer: its kind, position with anchor, size, an image given by file name or loaded
 * bitmap, an index string and the animations applied to it.
 */
package app.resource.effect.model

import android.graphics.Bitmap

data class LayerInfo(
    var type: LayerType? = null,
    var x: Float? = null,
    var y: Float? = null,
    var anchorX: Float? = null,
    var anchorY: Float? = null,
    var width: Float? = null,
    var height: Float? = null,
    var bitmapFileName: String? = null,
    var bitmap: Bitmap? = null,
    var index: String? = null,
    var animationConfigs: ArrayList<AnimationConfig> = arrayListOf()
)
