package app.resource.effect.model

import android.graphics.Bitmap

/**
 * Bitmap entries may be null; both lists start empty by default.
 */
data class EffectsInfo(
    var isLightEffect: Boolean = false,
    var bitmapFileName: ArrayList<String> = arrayListOf(),
    var bitmap: ArrayList<Bitmap?> = arrayListOf(),
    var frameRate: Int? = null
)
