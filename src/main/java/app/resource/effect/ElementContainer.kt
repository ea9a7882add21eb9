/*
 * Contract for holders of effect elements with a dynamic flag.
 */
package app.resource.effect

interface ElementContainer {
    fun isDynamic(): Boolean
    fun clear()
    fun getElements(): ArrayList<Element2>
    fun addElement(element: Element2)
}
