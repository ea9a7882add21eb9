/*
 * Keeps an ordered list of child elements for one GPU layer and mirrors changes onto that layer's
 * filter chain. Adding and removing record an undo entry, then change the list at once, while
 * filter changes are queued with runOnDraw. createFilters builds the layer and each child's filter
 * for elements added before the layer existed.
 */
package app.art

import app.crash.Logger
import app.render.GpuLayer
import app.render.LayerHost
import app.render.RemoveFilterTask
import java.util.concurrent.CopyOnWriteArrayList

abstract class ElementContainer<T : GpuLayer>(tag: String, val clazz: Class<T>) : LayerNode<T>(tag),EditMarker {
    /**
     * Copy-on-write, so iteration sees a snapshot unaffected by concurrent adds or removes;
     * elements and elementList both expose this same list.
     */
    private val _elements = CopyOnWriteArrayList<AnimatedElement<*>>()
    val elements: MutableList<AnimatedElement<*>> get() = _elements

    val elementList: List<AnimatedElement<*>> get() = _elements

    override fun clearParentTag(parentTag: String) {
        super.clearParentTag(parentTag)
    }

    /**
     * Index -1 appends; the index is recorded as given so undo can use that position.
     */
    open fun addElement(element: AnimatedElement<*>,index:Int = -1) {
        handler?.let {
            val item =
                OperationItem(element, OperationItem.OperationType.Add, tag, index, null, null, null, null)
            if (Logger.enabled) {
                OperationItem.captureStackTrace(item)
            }
            it.record(item)
        }
        insertElement(element,index)
    }

    /**
     * The position is taken before detaching, because afterwards indexOf would return -1.
     */
    open fun removeElement(element: AnimatedElement<*>) {
        handler?.let {
            val item =
                OperationItem(element, OperationItem.OperationType.Remove, tag, elements.indexOf(element), null, null, null, null)
            if (Logger.enabled) {
                OperationItem.captureStackTrace(item)
            }
            it.record(item)
        }
        detachElement(element)
    }

    /**
     * Checks this container first, then only direct children; the cast is unchecked, so a wrong
     * type fails where the result is used.
     */
    open fun <N : LayerNode<*>> findElement(tag: String): N? {
        if (this.tag == tag) {
            return this as? N
        }
        return elementList.firstOrNull { it.tag == tag } as? N
    }

    /**
     * Each child's filter is created if missing and appended to the layer's chain in list order.
     */
    open fun createFilters(componentFactory: LayerHost) {
        if (target == null) {
            target = componentFactory.getLayer(clazz, tag)
        }
        synchronized(elements) {
            for (element in elements) {
                element.initFilter(componentFactory)
                element.target?.let { filter -> target?.addFilter(filter, -1) }
            }
        }
    }

     fun insertElement(element: AnimatedElement<*>,index:Int) {
         if (index == -1) {
             elements.add(element)
         }else {
             elements.add(index,element)
         }
         val layer = target
         // The task reads the element's filter when it runs, so nothing is added if the element
         // has no filter by then.
         layer?.runOnDraw(AddFilterTask(layer, element, index))
         element.parentTag = tag
         val message = "toAddElement, element: $element, index: $index"
     }

    fun detachElement(element: AnimatedElement<*>) {
        // Elements not in the list are ignored, so a second removal does nothing.
        if (!elements.contains(element)) {
            return
        }
        // The filter is captured before removal so the queued tasks still hold it.
        val elementFilter = element.target
        elements.remove(element)

        target?.runOnDraw {
            if (elementFilter != null) {
                target?.let { layer ->
                    val message = "移除GpuxImageFilter: $elementFilter}"
                    val destroyFilterTask = RemoveFilterTask(layer,elementFilter)
                    layer.runOnDraw(destroyFilterTask)
                }
                // Destroy the removed filter
                postToGl {
                    elementFilter.destroy()
                }
            }
        }
        element.clearParentTag(tag)

        val message = "toRemoveElement, element: $element"

    }

    fun debugName(): String =
        "${this.javaClass.simpleName}@${this.hashCode().toString().substring(5)}(tag:$tag)"

    /**
     * Runs on the layer's draw queue; index -1 appends.
     */
    class AddFilterTask(private val layer: GpuLayer, private val element: AnimatedElement<*>, private  val index:Int) : Runnable {
        override fun run() {
            val filter = element.target
            if (filter != null) {

                layer.addFilter(filter,index)

            }
        }
    }


}
