/*
 * Holds one lazily created, shared editing state: a root LayerStack of layers, their animated
 * elements and mixtures, an OperationHistory and named parameter snapshots. Each layer, element
 * and mixture built here gets glRunner as executor and the history as handler, and gets GPU
 * filters only if a GpuContextManager is already attached. saveSnapshot stores the current history
 * length under a tag, so that rollback with that tag undoes what was recorded after it. release
 * hands GPU targets to the GL thread and starts again with an empty stack.
 */
package app.art

import android.graphics.Color
import app.art.edit.filter.BlurFilter
import effects.filter.anim.AnimParams
import app.render.GpuContextManager
import app.render.GpuLayer
import app.gpu.filter.GpuFilter
import java.util.LinkedList

class ArtContext {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads of instance still
         * create only one ArtContext.
         */
        private val lazyInstance = lazy { ArtContext() }
        @JvmStatic
        val instance: ArtContext
            get() = lazyInstance.value
    }

    /**
     * Null until attach and again after release; while null, the create methods skip filter setup
     * and withGpuImage does nothing.
     */
    var gpuImage: GpuContextManager? = null

    var rootComponent = LayerStack("default")
        private set

    /**
     * Set as handler on every node built here; saveSnapshot and rollback work on its history list
     * and indexByTag map.
     */
    val history = OperationHistory(this)

    /**
     * Parameter snapshots by tag; the "default" entry is written once and kept until clearAll
     * empties the map.
     */
    val snapshots = mutableMapOf<String, ItemList>()

    /**
     * Runs work by queueing it on the attached GL view; when gpuImage or its glView is null, the
     * runnable is dropped rather than run.
     */
    private val glRunner = object : Executor {
        override fun execute(runnable: Runnable) {
            gpuImage?.glView?.queueEvent(runnable)
        }
    }

    /**
     * Replaces the stack from the property initializer with one wired to glRunner and history, the
     * same wiring release uses.
     */
    init {
        rootComponent = LayerStack("default").apply {
            glExecutor = glRunner
            handler = this@ArtContext.history
        }
    }

    fun attach(gpuImage: GpuContextManager) {
        rootComponent.apply {
            // Binding happens only while the root has no target, so a later attach keeps the first
            // pipeline but still replaces gpuImage below.
            if (target == null) {
                target = gpuImage.pipeline
                target?.queueRunnable(LayerSync(rootComponent, gpuImage))

                val target = target
                // With merging on, the pipeline's overlayTag becomes "layer_background"; otherwise
                // it is cleared to null.
                if (merging) {
                    target?.overlayTag = "layer_background"
                } else {
                    target?.overlayTag = null
                }
                this.target?.clearColor = backgroundColor
            }
        }
        this@ArtContext.gpuImage = gpuImage
    }

    /**
     * Rebuilds the source's layers, elements and mixtures as new instances of the same classes and
     * tags, appended to this stack without clearing it, then copies every parameter with
     * saveParam(..., false).
     */
    fun copyFrom(fromContext: ArtContext) {
        val layerStack = fromContext.rootComponent

        for (sourceLayer in layerStack.layerList) {
            val layer = createLayer(sourceLayer::class.java, sourceLayer.tag)
            rootComponent.attachLayer(layer)

            for (sourceElement in sourceLayer.elementList) {
                val element = createElement(sourceElement::class.java, sourceElement.tag)
                layer.insertElement(element, -1)

                // Elements carrying a duration count as animated: only the listed animation keys
                // go into a fresh AnimParams, applied before the full parameter copy below.
                if (sourceElement.params["duration"] != null) {
                    val newParams = AnimParams()
                    sourceElement.params.let { params ->
                        try {
                            // Only animation keys are carried over into the new params
                            for ((k, v) in params) {
                                when (k) {
                                    "property_list",
                                    "fill_after",
                                    "repeat_count",
                                    "global_interpolator",
                                    "repeat_mode",
                                    "duration",
                                    "speed" -> {
                                        newParams.params[k] = v
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            "initByParams has error k-v," + params
                        }
                    }
                    element.applyAnimation(newParams)
                }

                for ((k, v) in sourceElement.params) {
                    element.saveParam(k, v, false)
                }

            }
        }

        for (sourceMixture in layerStack.mixtureList) {
            // A missing or null layer_pair falls back to (null, null); a value that is not a Pair
            // throws ClassCastException here.
            val pair = sourceMixture.getParam("layer_pair") as Pair<String?, String?>? ?: Pair(null, null)
            val mixture = createMixture(MixtureElement::class.java, sourceMixture.tag, pair)
            rootComponent.attachMixture(mixture, -1, false)

            for ((k, v) in sourceMixture.params) {
                mixture.saveParam(k, v, false)
            }
        }
        // Pairs are synced only once all mixtures are attached, and merging is copied last.
        rootComponent.syncLayerPairs()
        rootComponent.merging = layerStack.merging
    }

    /**
     * Built by reflection, so clazz needs a declared constructor taking one String; filters are
     * created right away only if a GpuContextManager is attached.
     */
    fun <T : ElementContainer<out GpuLayer>> createLayer(clazz: Class<T>, tag: String): T {
        val newLayer = clazz.getDeclaredConstructor(String::class.java).newInstance(tag)
            .apply {
                glExecutor = glRunner
                handler = history
            }
        val f = { image: GpuContextManager ->
            newLayer.createFilters(image)
        }
        gpuImage?.let {
            f(it)
        }
        return newLayer
    }

    fun <T : AnimatedElement<out GpuFilter>> createElement(clazz: Class<T>, tag: String): T {
        val newElement: T = clazz.getDeclaredConstructor(String::class.java).newInstance(tag)
            .apply {
                glExecutor = glRunner
                handler = history
            }
        val f = { image: GpuContextManager ->
            newElement.initFilter(image)
        }
        gpuImage?.let {
            f(it)
        }
        return newElement
    }

    /**
     * clazz is not read: the result is always a MixtureElement, seeded with intensity 100 and the
     * given layer pair before its executor and handler are set.
     */
    fun createMixture(clazz: Class<*>, tag: String, target: Pair<String?, String?>): MixtureElement {
        val newMixture =
            MixtureElement(tag).apply {
                saveParam("intensity", 100, true)
                saveParam("layer_pair", target, true)
                glExecutor = glRunner
                handler = history
            }
        val f = { image: GpuContextManager ->
            newMixture.createFilter(image)
        }
        gpuImage?.let {
            f(it)
        }
        return newMixture
    }

    /**
     * Forgets undo state and all snapshots, "default" included, but leaves layers, elements and
     * mixtures in place.
     */
    fun clearAll() {
        history.merging = false
        history.history.clear()
        history.indexByTag.clear()
        snapshots.clear()
    }


    /**
     * Removes element_top_blur from the layer tagged layer_blur; a frame is rendered whenever the
     * blur exists, even if that layer is missing.
     */
    fun detachTopBlur() {
        val blur = rootComponent.findByTag("element_top_blur") as BlurFilter?
        if (blur != null) {
            val topBlur = rootComponent.findByTag("layer_blur") as FilterLayer?
            topBlur?.removeElement(blur)
            withGpuImage(RenderFrameAction)
        }
    }


    /**
     * Layers are added in this fixed order, so layers[0] to layers[3] are background, mask, filter
     * and blur.
     */
    fun initDefaultLayers() {
        val layers =
            listOf(
                Pair(ContentLayer::class.java, "layer_background"),
                Pair(ContentLayer::class.java, "layer_mask"),
                Pair(FilterLayer::class.java, "layer_filter"),
                Pair(FilterLayer::class.java, "layer_blur"),
            ).map {
                createLayer(it.first, it.second)
            }
        rootComponent.apply {
            addLayer(layers[0])
            addLayer(layers[1])
            addLayer(layers[2])
            addLayer(layers[3])
        }

        val addLayerAction = AddLayerAction(this, false)

        // On an empty mixture list, getOrNull(0) and then getOrNull(1) find nothing, so each
        // mixture is attached at its index with nothing detached.
        listOf(
            Triple(MixtureElement::class.java, "mixture_background", Pair(null, "layer_background")),
            Triple(MixtureElement::class.java, "mixture_max", Pair(null, "layer_mask")),
        ).forEachIndexed { index, it ->
            addLayerAction(it.first, it.second, it.third, index)
        }

        rootComponent.syncLayerPairs()
        rootComponent.merging = true
        // The pipeline gets this color now only if a target exists; otherwise attach copies
        // backgroundColor later.
        rootComponent.backgroundColor = Color.parseColor("#16191E")
        rootComponent.target?.clearColor = rootComponent.backgroundColor
    }

    /**
     * Element params with null values are left out of the text, while mixture params are all
     * printed.
     */
    fun dump(): String {
        var result = "\n-------ArtContext（${this})------------\n"
        for (layer in rootComponent.layerList) {
            result += "\t${layer.debugName()}\n"
            for (e in layer.elementList) {
                result += "\t\t${e.debugName()}\n"
                for ((k, v) in e.params) {
                    if (v != null) {
                        result += "\t\t\t$k=${v}\n"
                    }
                }
            }
        }
        result += "\n"
        for (f in rootComponent.mixtureList) {
            // substring(5) drops the first five characters of the decimal hash, so 123456789
            // prints as 6789.
            val name = "${MixtureElement::class.java.simpleName}@${f.hashCode().toString().substring(5)}(${f.tag})"
            result += "\t$name\n"
            for ((k, v) in f.params) {
                result += "\t\t$k=$v\n"
            }
        }
        return result
    }

    /**
     * Each target is taken off its node before its release task is posted with the old reference.
     * History and snapshots are kept, while gpuImage is cleared and a fresh root stack replaces
     * the old one.
     */
    fun release() {
        val component = rootComponent
        val engine = component.target
        component.target = null
        component.postToGl(GlReleaser(engine))

        for (layer in component.layers) {
            val layerEngine = layer.target
            layer.target = null
            layer.postToGl(DisposeEngineTask(layerEngine))

            for (element in layer.elements) {
                val filter = element.target
                element.target = null
                element.postToGl(ReleaseFilterTask(filter))
            }
        }

        for (element in component.mixtures) {
            val filter = element.target
            element.target = null
            element.postToGl(FilterReleaseTask(filter))
        }

        withGpuImage(QueueEventLambda)
        gpuImage = null
        rootComponent = LayerStack("default").apply {
            glExecutor = glRunner
            handler = history
        }
    }

    fun rollback(markTag: String) {

        // Counts the operations recorded since saveSnapshot(markTag): a mark stored at size 3 with
        // 7 entries now gives 4, so the last 4 are undone; an unknown tag gives -1, meaning the
        // whole history.
        val rollbackIndex =
            history.indexByTag[markTag]?.let {
                history.history.size - it
            } ?: -1

        // Take the operations recorded after the mark (or all of them) off the history
        val list = with(history) { if (rollbackIndex == -1) LinkedList(history).apply { history.clear() } else LinkedList(history.takeLast(rollbackIndex)).apply { history.removeAll(this) } }

        // Add and Remove entries are keyed by the component's hash, modifications by that hash
        // plus the param key, keeping one entry per key.
        val removeMap = mutableMapOf<String, OperationItem>()
        val setMap = mutableMapOf<String, OperationItem>()

        list.forEach { it ->
            if (it.type == OperationItem.OperationType.Modify) {
                // Consecutive modifications of the same key collapse into one
                val key = it.component.hashCode().toString() + it.key!!
                val lastModify = setMap[key]
                if (lastModify != null) {
                    // The first entry keeps its from and takes the newest to, so changes 1 to 2
                    // and then 2 to 3 undo straight back to 1.
                    lastModify.to = it.to
                } else {
                    setMap[key] = it
                }
            } else {
                val key = it.component.hashCode().toString()
                if (removeMap[key] == null) {
                    removeMap[key] = it
                } else {
                    // When the stored entry's resolved type equals this one, both are replaced by
                    // an Abort entry, which the undo loop ignores; otherwise the later operation
                    // wins.
                    if (removeMap[key]!!.type.resolve() == it.type) {
                        "优化回滚操作，该操作与之前的操作相矛盾，直接剔除这个操作：$it"
                        removeMap[key] = OperationItem(it.component, OperationItem.OperationType.Abort, null, null, null, null, null, null)
                    } else {
                        removeMap[key] = it
                    }
                }
            }
        }


        // mutableMapOf keeps insertion order; structural entries come first and modifications
        // after, so pollLast undoes modifications before any add or remove.
        val connect = LinkedList<OperationItem>().apply {
            addAll(removeMap.values)
        }
        setMap.values.forEach {
            val path = it.component.hashCode()
            val root = removeMap[path.toString()]
            // Modifications are dropped for a component whose structural entry is Abort or
            // resolves to Remove.
            if (root != null) {
                if (root.type == OperationItem.OperationType.Abort) {
                    "优化回滚操作，这个操作跳过，之后的操作都不做处理：$it"
                    return@forEach
                } else if (root.type.resolve() == OperationItem.OperationType.Remove) {
                    "优化回滚操作，操作历史列表最终结果是移除这个操作，之后的操作不做处理：$it"
                    return@forEach
                }
            }
            connect.add(it)
        }

        // Undo the remaining operations, newest first
        while (true) {
            val operation = connect.pollLast() ?: break
            "回滚操作：$operation"
            val path = operation.component
            // node is looked up by the operation's tag; with no tag, or no match, Remove and Add
            // do nothing.
            val node =
                operation.tag?.let {
                    rootComponent.findByTag<LayerNode<*>>(it)
                }

            when (operation.type) {
                // A removal is undone by putting the component back: a layer or mixture into the
                // stack, an element into its container at the recorded index.
                OperationItem.OperationType.Remove -> {
                    if (node is LayerStack) {
                        if (path is ElementContainer<*>) {
                            node.attachLayer(path)
                        } else if (path is MixtureElement) {
                            node.attachMixture(path, operation.index!!, true)
                        }
                    } else if (node is ElementContainer<*>) {
                        node.insertElement(path as AnimatedElement<out GpuFilter>, operation.index!!)
                    }
                }

                OperationItem.OperationType.Add -> {
                    if (node is LayerStack) {
                        if (path is ElementContainer<*>) {
                            node.detachLayer(path)
                        } else if (path is MixtureElement) {
                            node.detachMixture(path, true)
                        }
                    } else if (node is ElementContainer<*>) {
                        node.detachElement(path as AnimatedElement<out GpuFilter>)
                    }
                }

                OperationItem.OperationType.Modify -> {
                    if (path is AnimatedElement<*>) {
                        // A null `from` means the element had no prior value, so undo detaches it.
                        // For a mixture, undo sets the key to 0 instead.
                        if (operation.from != null) {
                            path.saveParam(operation.key!!, operation.from!!, false)
                        } else {
                            if (node is ElementContainer<*>) {
                                node.detachElement(path)
                            }
                        }
                    } else if (path is MixtureElement) {
                        if (operation.from != null) {
                            path.saveParam(operation.key!!, operation.from!!, false)
                        } else {
                            path.saveParam(operation.key!!, 0, false)
                        }
                    }
                }

                else -> {
                }
            }
        }
        // One frame is rendered after all undos; the mark is dropped, but its entry in snapshots
        // stays.
        withGpuImage(RenderFrameAction)
        history.indexByTag.remove(markTag)
    }

    /**
     * Captures every param of every element and mixture with its container tag and index; a second
     * "default" snapshot is ignored so the first stays.
     */
    fun saveSnapshot(tag: String) {
        if (tag == "default" && snapshots["default"] != null) {
            return
        }
        val list =
            mutableListOf<ItemList.Item>().apply {
                for (layer in rootComponent.layerList) {
                    layer.elementList.forEachIndexed { i, element ->
                        for ((k, v) in element.params) {
                            add(ItemList.Item(element, layer.tag, i, k, v))
                        }
                    }
                }
                rootComponent.mixtureList.forEachIndexed { i, mixture ->
                    for ((k, v) in mixture.params) {
                        add(ItemList.Item(mixture, rootComponent.tag, i, k, v))
                    }
                }
            }
        snapshots[tag] = ItemList(list)
        // Marks where rollback(tag) stops: operations recorded from here on are undone.
        history.indexByTag[tag] = history.history.size
    }

    /**
     * Does nothing if element_top_blur exists; otherwise creates it at intensity 100 and adds it
     * to layer_blur, rendering a frame even if that layer is missing.
     */
    fun addTopBlur() {
        val blur = rootComponent.findByTag("element_top_blur") as BlurFilter?
        if (blur != null) {
        } else {
            val blurElement: BlurFilter =
                createElement(BlurFilter::class.java, "element_top_blur")
            blurElement.setIntensity(100)
            val topBlur =
                rootComponent
                    .findByTag("layer_blur") as FilterLayer?
            topBlur?.addElement(blurElement)
            withGpuImage(RenderFrameAction)
        }
    }

    /**
     * Keeps the first "default" snapshot and turns history merging on; clearAll turns it off
     * again.
     */
    fun resetToDefault() {
        saveSnapshot("default")
        history.merging = true
    }

    fun withGpuImage(block: GpuContextManager.() -> Unit) {
        gpuImage?.run(block)
    }
}
