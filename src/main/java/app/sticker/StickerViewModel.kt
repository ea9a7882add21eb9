/*
 * Keeps sticker animations on the art canvas in two slots, bottom with index "-1" and top with
 * index "1". Each slot is a content layer, a mixture element that blends it, and one animated
 * element. buildStickerElements creates or reuses these from a StickerResource, and
 * collectStickerElements reads the elements back. The find helpers locate everything by tag alone,
 * so the tag strings used here must stay in step.
 */
package app.sticker

import app.art.AnimatedElement
import app.art.ContentLayer
import app.art.ElementContainer
import app.art.MixtureElement
import app.art.edit.filter.AnimationFilter
import g.h.a.k.editor.ArtViewModel
import app.resource.effect.model.StickerResource
import app.art.toMixtureType

class StickerViewModel : ArtViewModel<AnimationFilter, StickerResource>() {

    /**
     * Scans only slots that already exist, bottom first, and keeps elements whose tag contains
     * "Sticker_Element". That test also matches id tags from toElementTag such as
     * "Sticker_Element_42". Each match is cast to AnimationFilter.
     */
    override fun collectStickerElements(): List<AnimationFilter> {
        val elements = mutableListOf<AnimatedElement<*>>()
        getStickerLayers().forEach {
            val matchers = it
                .elementList
                .filter { element -> element.tag.contains("Sticker_Element") }

            elements.addAll(matchers)
        }

        return elements.map { it as AnimationFilter }
    }


    /**
     * Applies each sticker info to its slot and returns the touched elements in input order;
     * indexes other than -1 and 1 are skipped. Two infos with the same index reach the same
     * element. The later frames and blend type win, and that element appears twice in the result.
     */
    fun buildStickerElements(data: StickerResource): List<AnimationFilter> {
        val list = mutableListOf<AnimationFilter>()
        data.stickerInfoList.forEach {
            if (it.index == -1) {
                val bottomLayer = findStickerLayer("-1")

                if (bottomLayer != null) {
                    // The blend type is refreshed even when the layer already exists; if no
                    // mixture is found, the old blend stays.
                    findStickerMixture("-1")?.setMixtureType(it.blendType.toMixtureType())

                    val element = bottomLayer.findElement<AnimationFilter>("Sticker_Element")
                    if (element != null) {

                        element.setFrames(it.bitmaps, toElementTag(data.resourceId ?: ""))
                        // The interval is the reciprocal of the rate: 25 fps gives 0.04, a null
                        // rate falls back to 1.0, and a rate of 0 yields Infinity.
                        element.setInterval(1.0f / (it.frameRate?.toFloat() ?: 1f))
                        list.add(element)
                    } else {

                        val newElement = context.createElement(
                            AnimationFilter::class.java,
                            "Sticker_Element",
                        )
                        newElement.setFrames(it.bitmaps, toElementTag(data.resourceId ?: ""))
                        newElement.setInterval(1.0f / (it.frameRate?.toFloat() ?: 1f))
                        bottomLayer.addElement(newElement, 0)
                        list.add(newElement)
                    }

                } else {

                    val layer = context.createLayer(
                        ContentLayer::class.java,
                        "Sticker_Layer_-1"
                    )

                    // The layer is on the canvas before its mixture is built; the mixture names it
                    // through the pair's second item, using the same tag.
                    canvas.addLayer(layer)

                    val mixture = context.createMixture(
                        MixtureElement::class.java,
                        "Sticker_Mixture_-1",
                        Pair(null, "Sticker_Layer_-1")
                    )

                    mixture.setMixtureType(it.blendType.toMixtureType())
                    canvas.insertMixture(mixture, mixtureIndex())

                    val element = context.createElement(
                        AnimationFilter::class.java,
                        "Sticker_Element",
                    )

                    element.setFrames(it.bitmaps, toElementTag(data.resourceId ?: ""))
                    element.setInterval(1.0f / (it.frameRate?.toFloat() ?: 1f))
                    layer.addElement(element, 0)
                    list.add(element)
                }
            }

            if (it.index == 1) {
                val topLayers = findStickerLayer("1")
                if (topLayers != null) {
                    findStickerMixture("1")?.setMixtureType(it.blendType.toMixtureType())

                    val element = topLayers.findElement<AnimationFilter>("Sticker_Element")
                    if (element != null) {

                        element.setFrames(it.bitmaps, toElementTag(data.resourceId ?: ""))
                        element.setInterval(1.0f / (it.frameRate?.toFloat() ?: 1f))
                        list.add(element)
                    } else {

                        val newElement = context.createElement(
                            AnimationFilter::class.java,
                            "Sticker_Element",
                        )
                        newElement.setFrames(it.bitmaps, toElementTag(data.resourceId ?: ""))
                        newElement.setInterval(1.0f / (it.frameRate?.toFloat() ?: 1f))
                        topLayers.addElement(newElement, 0)
                        list.add(newElement)
                    }
                } else {

                    val layer = context.createLayer(
                        ContentLayer::class.java,
                        "Sticker_Layer_1"
                    )

                    canvas.addLayer(layer)

                    val mixture = context.createMixture(
                        MixtureElement::class.java,
                        "Sticker_Mixture_1",
                        Pair(null, "Sticker_Layer_1")
                    )

                    mixture.setMixtureType(it.blendType.toMixtureType())
                    // The top mixture goes one place past mixtureIndex(), just after where a
                    // bottom mixture is inserted.
                    canvas.insertMixture(mixture, mixtureIndex() + 1)

                    val element = context.createElement(
                        AnimationFilter::class.java,
                        "Sticker_Element",
                    )

                    element.setFrames(it.bitmaps, toElementTag(data.resourceId ?: ""))
                    element.setInterval(1.0f / (it.frameRate?.toFloat() ?: 1f))
                    // Unlike the other three branches, this new element is added without an
                    // explicit position.
                    layer.addElement(element)
                    list.add(element)
                }
            }
        }

        return list
    }

    /**
     * Returns zero, one or two layers, bottom before top, leaving out slots not yet created.
     */
    fun getStickerLayers(): List<ElementContainer<*>> {
        val result = mutableListOf<ElementContainer<*>>()

        val bottomLayer = findStickerLayer("-1")
        if (bottomLayer != null) {
            result.add(bottomLayer)
        }

        val topLayer = findStickerLayer("1")
        if (topLayer != null) {
            result.add(topLayer)
        }

        return result
    }

    fun findStickerLayer(index: String): ElementContainer<*>? {
        // Index "-1" gives "Sticker_Layer_-1", the same tag buildStickerElements assigns to a new
        // bottom layer.
        return canvas.findByTag<ElementContainer<*>>("Sticker_Layer_${index}")
    }

    fun findStickerMixture(index: String): MixtureElement? {
        return canvas.findMixtureByTag("Sticker_Mixture_${index}")
    }

    /**
     * Builds the id-specific tag passed with each frame set, e.g. id "42" gives
     * "Sticker_Element_42".
     */
    override fun toElementTag(id: String): String {
        return "Sticker_Element_$id"
    }

}
