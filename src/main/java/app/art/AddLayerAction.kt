/*
 * Puts a new mixture at a given index of an ArtContext's root stack, detaching any mixture already
 * there. isSaveOperation selects insertMixture and detachMixture(item) over attachMixture and
 * detachMixture(item, true).
 */
package app.art

class AddLayerAction(private val self: ArtContext, private val isSaveOperation: Boolean) : Function4<Class<out MixtureElement>, String, Pair<String?, String?>, Int, Unit> {

    override fun invoke(clazz: Class<out MixtureElement>, tag: String, pair: Pair<String?, String?>, index: Int) {
        val item = self.rootComponent.mixtureList
            .getOrNull(index)

        // Returns early only when a mixture exists at index and clazz is exactly MixtureElement.
        if (item?.let { MixtureElement::class.java } == clazz) {
            return
        }
        val newItem = self.createMixture(clazz, tag, pair)

        if (isSaveOperation) {
            if (item != null) {
                self.rootComponent.detachMixture(item)
            }
            self.rootComponent.insertMixture(newItem, index, false)
        } else {
            if (item != null) {
                self.rootComponent.detachMixture(item, true)
            }
            self.rootComponent.attachMixture(newItem, index, false)
        }
    }
}
