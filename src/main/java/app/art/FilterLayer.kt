/*
 * Element container of PreviewLayer elements that refuses image-carrying filters: a
 * BitmapLayerFilter or ImageFilter throws, and every other element goes through the base insert.
 */
package app.art

import app.art.edit.filter.BitmapLayerFilter
import app.art.edit.filter.ImageFilter
import app.gpu.filter.GpuFilter
import app.render.PreviewLayer

class FilterLayer(tag: String) :
    ElementContainer<PreviewLayer>(tag, PreviewLayer::class.java) {

    /**
     * The type check runs before the base insert, so a rejected element leaves the container
     * unchanged.
     */
    override fun addElement(element: AnimatedElement<out GpuFilter>, index: Int) {
        if (element is BitmapLayerFilter || element is ImageFilter) {
            throw Exception("FilterLayer不能放带图像的元素")
        }
        super.addElement(element, index)
    }
}
