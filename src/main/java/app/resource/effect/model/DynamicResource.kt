/*
 * Element container whose elements live in the wrapped DynamicInfo's list, so clearing, reading
 * and adding all act on that one shared list.
 */
package app.resource.effect.model

import app.resource.effect.Element2
import app.resource.effect.ElementContainer

data class DynamicResource(
    var resourceId: String?,
    val dynamicInfo: DynamicInfo
) : ElementContainer {

    override fun isDynamic(): Boolean {
        return false
    }

    override fun clear() {
        dynamicInfo.elements.clear()
    }

    /**
     * Hands back the live list held by dynamicInfo, so callers' changes alter this container's
     * contents.
     */
    override fun getElements(): ArrayList<Element2> {
        return dynamicInfo.elements
    }

    override fun addElement(element: Element2) {
        dynamicInfo.elements.add(element)
    }
}
