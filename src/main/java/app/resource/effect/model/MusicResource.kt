/*
 * Music element; its index parses resourceId as an integer, or is 0 when the id is null.
 */
package app.resource.effect.model

import app.resource.effect.Element2

data class MusicResource(var resourceId: String? = null) : Element2 {
    override val index: Int get() {
        return (resourceId ?: 0).toString().toInt()
    }
}
