/*
 * Lookup-table filter element; its index is the numeric resourceId, or 0 when the id is null.
 */
package app.resource.effect.model

import app.resource.effect.Element2

data class FilterNormalResource(
    var resourceId: String? = null,
    var lookupInfo: LookupInfo? = null
) : Element2 {
    override val index: Int get() {
        return (resourceId ?: 0).toString().toInt()
    }
}
