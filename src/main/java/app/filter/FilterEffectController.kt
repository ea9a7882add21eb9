/*
 * Builds and tears down the GPU elements that apply a downloaded lookup filter to the edit canvas.
 * createFilterLayer first removes every previous filter, then adds a LookupIntensityFilter to the
 * "layer_filter" container and, when the resource carries them, one animated effect layer and one
 * light-effect layer, each with its own mixture. Those layers and mixtures use fixed tags, which
 * removeFilterLayers looks up again to detach them. Filter elements are tagged "Filter_" plus the
 * resource id, and stripTagPrefix turns such a tag back into the id.
 */
package app.filter

import app.art.AnimatedElement
import app.art.ContentLayer
import app.art.ElementContainer
import app.art.MixtureElement
import app.art.edit.filter.AnimationFilter
import app.art.edit.filter.LookupIntensityFilter
import app.art.toMixtureType
import g.h.a.k.editor.ArtViewModel
import app.render.GpuLayer
import app.resource.effect.model.EffectsInfo
import app.resource.effect.model.FilterNormalResource

class FilterEffectController : ArtViewModel<LookupIntensityFilter, FilterNormalResource>() {
    override fun createFilterLayer(resource: FilterNormalResource): LookupIntensityFilter {
        // Clearing first keeps at most one filter, with its effect layers, on the canvas at a
        // time.
        removeFilterLayers()
        // If an element with this tag is still in the container, only its intensity is updated,
        // and no effect layers are rebuilt.
        val imageFilter =
            getLayerManager().findElement((resource.resourceId ?: "".toTag()).toTag()) as LookupIntensityFilter?

        val intensity = resource.lookupInfo?.intensity ?: 100

        if (imageFilter != null) {
            imageFilter.setIntensity(intensity)
            return imageFilter
        } else {
            val interceptor = getContext().createElement<LookupIntensityFilter>(
                LookupIntensityFilter::class.java,
                (resource.resourceId ?: "").toTag()
            )
            // On this path both lookupInfo and its bitmap must be non-null, otherwise this throws;
            // FilterFragment checks the bitmap before calling.
            val bitmap = resource.lookupInfo!!.bitmap!!
            interceptor.saveParam("bitmap", bitmap)
            interceptor.setIntensity(intensity)
            getLayerManager().addElement(interceptor)
            // A null lightEffectsUp also counts as non-zero here. This chooses which effect layer
            // is added to the canvas first: plain effects first when the flag is set, light
            // effects first when it is 0.
            if (resource.lookupInfo?.lightEffectsUp != 0) {
                resource.lookupInfo?.effects?.let {
                    addFilterEffect(resource, it)
                }
                resource.lookupInfo?.lightEffectsInfo?.let {
                    addFilterLightEffect(resource, it)
                }
            } else {
                resource.lookupInfo?.lightEffectsInfo?.let {
                    addFilterLightEffect(resource, it)
                }
                resource.lookupInfo?.effects?.let {
                    addFilterEffect(resource, it)
                }
            }
            return interceptor
        }
    }

    fun addFilterEffect(resource: FilterNormalResource, effectsInfo: EffectsInfo) {
        // The layer and mixture tags are fixed strings that removeFilterLayers searches for; the
        // mixture names the layer by its tag in the pair.
        val layer = getContext().createLayer<ContentLayer>(
            ContentLayer::class.java,
            "Layer_Filter_Effect"
        )
        getCanvas().addLayer(layer)

        val mixture = getContext().createMixture(
            MixtureElement::class.java,
            "Mixture_Filter_Effect",
            Pair(null, "Layer_Filter_Effect")
        )
        getCanvas().insertMixture(mixture)

        val filterEffect = getContext().createElement<AnimationFilter>(
            AnimationFilter::class.java,
            "Filter_Effect"
        )
        // Null frames are dropped before handing them over; the frames are keyed by the same
        // prefixed resource tag as the lookup filter.
        filterEffect.setFrames(
            effectsInfo.bitmaps.filterNotNull(),
            (resource.resourceId ?: "").toTag()
        )
        // The interval is the reciprocal of the frame rate, e.g. a frameRate of 25 gives 0.04, and
        // a missing frame rate gives 1.
        filterEffect.setInterval((1 / (effectsInfo.frameRate ?: 1).toFloat()))

        layer.addElement(filterEffect, 0)
    }

    fun addFilterLightEffect(resource: FilterNormalResource, effectsInfo: EffectsInfo) {
        val layer = getContext().createLayer<ContentLayer>(
            ContentLayer::class.java,
            "Layer_Filter_Light_Effect"
        )
        getCanvas().addLayer(layer)

        val mixture = getContext().createMixture(
            MixtureElement::class.java,
            "Mixture_Filter_Light_Effect",
            Pair(null, "Layer_Filter_Light_Effect")
        )
        // Unlike addFilterEffect, this mixture's type comes from the resource's
        // lightEffectsBlendType.
        mixture.setMixtureType(
            resource.lookupInfo?.lightEffectsBlendType.toMixtureType()
        )
        getCanvas().insertMixture(mixture)

        val filterEffect = getContext().createElement<AnimationFilter>(
            AnimationFilter::class.java,
            "Filter_Effect"
        )
        filterEffect.setFrames(
            effectsInfo.bitmaps.filterNotNull(),
            (resource.resourceId ?: "").toTag()
        )
        filterEffect.setInterval((1 / (effectsInfo.frameRate ?: 1).toFloat()))
        layer.addElement(filterEffect, 0)
    }


    override fun getFilterLayers(): List<LookupIntensityFilter> {
        // Every element in the container is cast to AnimatedElement, and each one whose tag
        // contains "Filter" is cast to LookupIntensityFilter.
        return getLayerManager().elementList.filter {
            (it as AnimatedElement).tag.contains("Filter")
        }.map {
            it as LookupIntensityFilter
        }
    }

    override fun stripTagPrefix(tag: String): String {
        // Removes the "Filter_" prefix, e.g. "Filter_12" becomes "12", which FilterFragment parses
        // as the item id to scroll to.
        return tag.replace("".toTag(), "")
    }

    override fun getLayerManager(): ElementContainer<GpuLayer> {
        // Throws if the canvas has no container tagged "layer_filter".
        return getCanvas().findByTag<ElementContainer<GpuLayer>>("layer_filter")!!
    }

    /**
     * Removes filter elements, then both mixtures, then both effect layers; lookups that find
     * nothing are skipped, so a call with no filter applied changes nothing.
     */
    override fun removeFilterLayers() {
        getFilterLayers().forEach {
            getLayerManager().removeElement(it)
        }

        listOf(
            getCanvas().findMixtureByTag("Mixture_Filter_Effect"),
            getCanvas().findMixtureByTag("Mixture_Filter_Light_Effect")
        ).filterNotNull().forEach {
            getCanvas().detachMixture(it)
        }

        listOf(
            getCanvas().findByTag("Layer_Filter_Effect") as ElementContainer<*>?,
            getCanvas().findByTag("Layer_Filter_Light_Effect") as ElementContainer<*>?
        ).filterNotNull().forEach {
            getCanvas().removeLayer(it)
        }
    }

    /**
     * Prefixes "Filter_", e.g. "12" becomes "Filter_12"; stripTagPrefix reverses it.
     */
    override fun String.toTag() = "Filter_" + this
}
