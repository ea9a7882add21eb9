/*
 * Exposes the pipeline plus layer and filter lookup by class and tag.
 */
package app.render

import app.gpu.filter.GpuFilter

interface LayerHost {

    val pipeline: RenderPipeline

    fun <T : GpuLayer> getLayer(layerClass: Class<T>, tag: String): T

    fun <T : GpuFilter> getRenderer(processorClass: Class<T>, tag: String): T


}
