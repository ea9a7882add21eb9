/*
 * Lookup filter settings: a lookup image by file name or bitmap, intensity, light-effect blend
 * values, and two optional sets of effect frames.
 */
package app.resource.effect.model

import android.graphics.Bitmap

data class LookupInfo(
    var bitmapFileName: String? = null,
    var bitmap: Bitmap? = null,
    var intensity: Int? = null,
    var lightEffectsBlendType: Int? = null,
    var lightEffectsUp: Int? = null,
    var effects: EffectsInfo? = null,
    var lightEffectsInfo: EffectsInfo? = null
)
