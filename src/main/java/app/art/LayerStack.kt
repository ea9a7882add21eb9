/*
 * Keeps the ordered child layers and blend mixtures of one stack and mirrors each change onto the
 * pipeline target. The public add, insert, remove and detach methods first record an OperationItem
 * in the bound history, then call the attach, detach or unlink variants. Those variants change the
 * lists, queue GL-side work on the pipeline and set or clear parent tags. After a mixture is added
 * or removed, syncLayerPairs can rebuild the pipeline's blend pairs from the mixtures' layer_pair
 * params.
 */
package app.art

import android.graphics.Color
import app.crash.Logger
import app.render.FilterLayer
import app.render.GpuLayer
import app.render.PreviewLayer
import app.render.RenderPipeline
import app.render.SetFiltersTask
import app.gpu.filter.BlendMixture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 图层栈：管理子图层（FilterLayer/PreviewLayer）和混合滤镜
 */
class LayerStack(tag: String) : LayerNode<RenderPipeline>(tag), EditMarker {
    /**
     * Copy-on-write lists, so iteration inside queued runnables works on a snapshot even if the
     * lists change meanwhile.
     */
    val layers = CopyOnWriteArrayList<ElementContainer<out GpuLayer>>()
    val layerList: List<ElementContainer<out GpuLayer>> get() = layers
    val mixtures = CopyOnWriteArrayList<MixtureElement>()
    val mixtureList: List<MixtureElement> get() = mixtures
    /** 背景色（默认黑色） */
    var backgroundColor = Color.BLACK
    /**
     * True points the pipeline's overlayTag at "layer_background" and false clears it; with no
     * target only the flag changes.
     */
    var merging: Boolean = false
        set(value) {
            field = value
            if (value) {
                target?.overlayTag = "layer_background"
            } else {
                target?.overlayTag = null
            }
        }

    /**
     * Returns this stack on a tag match, else the first match among children in list order. The
     * cast to K is unchecked, so a wrong K fails only where the caller uses the result.
     */
    fun <K : LayerNode<*>> findByTag(tag: String): K? {
        if (this.tag == tag) {
            return this as K
        }

        for (it in layers) {
            val result = it.findElement<K>(tag)
            if (result != null) {
                return result
            }
        }
        return null
    }

    fun findMixtureByTag(tag: String): MixtureElement? {
        return mixtures.firstOrNull { it.tag == tag }
    }

    fun addLayer(layer: ElementContainer<out GpuLayer>) {
        handler?.let { history ->
            val item = OperationItem(layer, OperationItem.OperationType.Add, tag, -1, null, null, null, null)
            if (Logger.enabled) OperationItem.captureStackTrace(item)
            history.record(item)
        }
        attachLayer(layer)
    }

    fun insertMixture(mixture: MixtureElement, index: Int = -1, syncPairs: Boolean = true) {
        handler?.let { history ->
            val item = OperationItem(mixture, OperationItem.OperationType.Add, tag, index, null, null, null, null)
            if (Logger.enabled) OperationItem.captureStackTrace(item)
            history.record(item)
        }
        attachMixture(mixture, index, syncPairs)
    }

    fun removeLayer(layer: ElementContainer<out GpuLayer>) {
        handler?.let { history ->
            val item = OperationItem(layer, OperationItem.OperationType.Remove, tag, layers.indexOf(layer), null, null, null, null)
            if (Logger.enabled) OperationItem.captureStackTrace(item)
            history.record(item)
        }
        // Each child element goes through the layer's own removeElement before the layer itself is
        // detached.
        layer.elementList.forEach {
            layer.removeElement(it)
        }
        detachLayer(layer)
    }

    /** 加入子图层（不记录操作），并在 GL 线程把图层交给渲染管线 */
    fun attachLayer(layer: ElementContainer<out GpuLayer>) {
        layers.add(layer)
        // The pipeline reads layer.target only when the queued runnable runs, so a target set
        // after this call is still picked up.
        target?.queueRunnable({
            val gpuLayer = layer.target as? GpuLayer
            if (gpuLayer != null) target?.addLayer(gpuLayer)
        })
        layer.assignParentTag(tag)
    }

    fun attachMixture(mixture: MixtureElement, index: Int, syncPairs: Boolean) {
        // -1 appends; any other index inserts there and throws if out of range.
        when (index) {
            -1 -> mixtures.add(mixture)
            else -> mixtures.add(index, mixture)
        }
        target?.also { pipeline ->
            pipeline.queueRunnable({
                val filter = mixture.target as BlendMixture?
                if (filter != null) {
                    filter.ensureInitialized()
                    // Output size is copied from the pipeline at run time, e.g. a 1080x1920
                    // pipeline gives the filter a 1080x1920 output.
                    filter.outputWidth = pipeline.width
                    filter.outputHeight = pipeline.height
                    if (syncPairs) syncLayerPairs()
                }
            })
        }
        mixture.assignParentTag(tag)
    }

    fun detachLayer(layer: ElementContainer<out GpuLayer>) {
        // When the layer is absent, no GL work is queued and its parent tag stays.
        if (!layers.contains(layer)) return
        layers.remove(layer)
        val gpuLayer = layer.target
        if (gpuLayer != null) {
            target?.queueRunnable({
                target?.also { pipeline ->
                    val message = "removeLayer：$gpuLayer"
                    when (gpuLayer) {
                        is FilterLayer -> {
                            if (pipeline.filterLayers.contains(gpuLayer)) {
                                pipeline.filterLayers.remove(gpuLayer)
                                pipeline.reindexLayers(pipeline.filterLayers)
                            }
                        }
                        is PreviewLayer -> {
                            if (pipeline.overlayLayers.contains(gpuLayer)) {
                                pipeline.overlayLayers.remove(gpuLayer)
                                pipeline.reindexLayers(pipeline.overlayLayers)
                            }
                        }
                    }
                }
            })
            // Release goes through this node's own glExecutor, not the pipeline queue. It is
            // skipped when no executor is bound, and its order relative to the removal above
            // depends on the two queues.
            postToGl { gpuLayer.release() }
        }
        layer.clearParentTag(tag)
    }

    /**
     * 移除混合滤镜
     */
    fun detachMixture(mixture: MixtureElement, syncPairs: Boolean = true) {
        val index = mixtures.indexOf(mixture)
        // Only mixtures still in the list are recorded and unlinked, so a repeated call does
        // nothing.
        if (index != -1) {
            handler?.let { history ->
                val item = OperationItem(mixture, OperationItem.OperationType.Remove, tag, index, null, null, null, null)
                if (Logger.enabled) OperationItem.captureStackTrace(item)
                history.record(item)
            }
            unlinkMixture(mixture, syncPairs)
        }
    }

    /** 移除混合滤镜（不记录操作），并在 GL 线程释放滤镜 */
    fun unlinkMixture(mixture: MixtureElement, syncPairs: Boolean) {
        mixtures.remove(mixture)

        target?.also { pipeline ->
            pipeline.queueRunnable({
                (mixture.target as BlendMixture?)?.destroy()
                if (syncPairs) syncLayerPairs()
            })
        }
        mixture.clearParentTag(tag)
    }

    /**
     * 收集带 layer_pair 参数的混合滤镜，生成配对列表并提交到渲染管线。
     */
    fun syncLayerPairs() {
        // Pairs only mixtures that have both a target and a layer_pair param; e.g. three mixtures
        // where one lacks the param yield two pairs. The list is built on the calling thread.
        val pairs = mixtures
            .filter { it.target != null && it.getParam<Pair<String?, String?>>("layer_pair") != null }
            .map { it.getParam<Pair<String?, String?>>("layer_pair")!! to it.target!! }
        // Without a pipeline the pairs are built but nothing is submitted.
        val pipeline = target ?: return
        pipeline.queueRunnable(SetFiltersTask(pipeline, pairs))
    }
}
