/*
 * Replays a whole stack onto its pipeline: each layer builds its filters against the host and is
 * added to the pipeline, each mixture builds its filter, then the blend pairs are resubmitted.
 */
package app.art

import app.render.GpuLayer
import app.render.LayerHost

/**
 * 图层栈同步到渲染管线
 */
class LayerSync(
    private val stack: LayerStack,
    private val context: LayerHost,
) : Runnable {

    override fun run() {
        // 同步所有图层
        stack.layerList.forEach { layerNode ->
            layerNode.createFilters(context)
            val gpuLayer = layerNode.target as? GpuLayer
            if (gpuLayer != null) {
                stack.target?.addLayer(gpuLayer)
            }
        }
        // 同步所有混合滤镜
        stack.mixtureList.forEach { mixtureNode ->
            mixtureNode.createFilter(context)
        }
        stack.syncLayerPairs()
    }
}
