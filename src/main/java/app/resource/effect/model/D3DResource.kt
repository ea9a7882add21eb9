/*
 * An always-dynamic element container backed by D3DInfo; each list operation acts on
 * d3dInfo.elements, and getElements returns that live list, not a copy.
 */
package app.resource.effect.model

import app.resource.effect.Element2
import app.resource.effect.ElementContainer

data class D3DResource(var resourceId: String?, val d3dInfo: D3DInfo) : ElementContainer {
    override fun isDynamic(): Boolean = true

    override fun clear() {
        d3dInfo.elements.clear()
    }

    override fun getElements(): ArrayList<Element2> {
        return this.d3dInfo.elements
    }

    override fun addElement(element: Element2) {
        d3dInfo.elements.add(element)
    }
}
