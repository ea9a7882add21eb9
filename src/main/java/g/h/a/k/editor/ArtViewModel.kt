package g.h.a.k.editor

import androidx.lifecycle.ViewModel
import app.art.ArtContext
import app.art.LayerStack

abstract class ArtViewModel<E, T> : ViewModel() {
    lateinit var artContext: ArtContext
    lateinit var artCanvas: LayerStack


    fun attachContext(artContext: ArtContext) {
        // Only the first context is kept; later calls are ignored, so artCanvas stays tied to it.
        if(!this::artContext.isInitialized) {
            this.artContext = artContext
            artCanvas = artContext.rootComponent
        }
    }

    fun mixtureIndex(): Int {
        // Throws if no mixture is tagged mixture_max; gives -1 if artCanvas does not hold it.
        return artCanvas.mixtures.indexOf(ArtContext.instance.rootComponent.findMixtureByTag("mixture_max")!!)
    }

}
