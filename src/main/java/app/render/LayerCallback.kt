package app.render

import android.graphics.Bitmap
import app.gpu.filter.GpuFilter

/**
 * Receives what each filter of a layer has drawn, for the debug preview.
 */
interface LayerCallback {
    fun onFilterRendered(layer: GpuLayer, filter: GpuFilter, bitmap: Bitmap)
}
