/*
 * Holds effect frames as file names and loaded bitmaps, plus a frame rate and light flag.
 */
package app.resource.effect.model

import android.graphics.Bitmap

data class EffectsInfo(
    var isLightEffect: Boolean = false,
    var bitmapFileNames: ArrayList<String> = arrayListOf(),
    var bitmaps: ArrayList<Bitmap?> = arrayListOf(),
    var frameRate: Int? = null
)
