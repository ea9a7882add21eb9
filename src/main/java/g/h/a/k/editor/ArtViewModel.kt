/*
 * Base view model for editor features, bound to an ArtContext whose root component becomes the
 * canvas. Subclasses override the open hooks they need. The rest return empty lists or unchanged
 * strings, or throw UnsupportedOperationException.
 */
package g.h.a.k.editor

import androidx.lifecycle.ViewModel
import app.art.ArtContext
import app.art.ElementContainer
import app.art.LayerStack
import app.render.GpuLayer

abstract class ArtViewModel<E, T> : ViewModel() {
    lateinit var artContext: ArtContext
    lateinit var artCanvas: LayerStack


    fun attachContext(artContext: ArtContext) {
        // Only the first context is kept; later calls with another context are ignored.
        if(!this::artContext.isInitialized) {
            this.artContext = artContext
            artCanvas = artContext.rootComponent
        }
    }

    fun mixtureIndex(): Int {
        // Gives the position of the "mixture_max" mixture from the global ArtContext root within
        // this canvas's mixture list. It throws if that tag is missing and gives -1 if the mixture
        // is not in the list.
        return artCanvas.mixtureList.indexOf(ArtContext.instance.rootComponent.findMixtureByTag("mixture_max")!!)
    }

    fun getContext(): ArtContext = artContext

    fun getCanvas(): LayerStack = artCanvas

    /**
     * JvmName keeps these getters from clashing with getContext and getCanvas on the JVM.
     */
    val context: ArtContext @JvmName("context") get() = artContext

    val canvas: LayerStack @JvmName("canvas") get() = artCanvas

    // Hooks the feature view models override; a feature that has no such part keeps the default.
    open fun createFilterLayer(resource: T): E = throw UnsupportedOperationException()

    open fun getFilterLayers(): List<E> = emptyList()

    open fun stripTagPrefix(tag: String): String = tag

    open fun getLayerManager(): ElementContainer<GpuLayer> = throw UnsupportedOperationException()

    open fun removeFilterLayers() {}

    open fun String.toTag(): String = this

    open fun collectStickerElements(): List<E> = emptyList()

    open fun toElementTag(id: String): String = id

    open fun clearDynamicLayers() {}
}
