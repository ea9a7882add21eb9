/*
 * One sticker layer: frame file names, loaded bitmaps, and optional index, blend type and frame
 * rate.
 */
package app.resource.effect.model

import android.graphics.Bitmap

data class StickerInfo(
        var bitmapFileNames: ArrayList<String> = ArrayList(),
        var bitmaps: ArrayList<Bitmap> = ArrayList(),
        var index: Int? = null,
        var blendType: Int? = null,
        var frameRate: Int? = null
)
