/*
 * Calls the shared resource DAO's deleteByResourceId for this resourceId.
 */
package app.home.resource

class HasResourceLoader(
    private val resourceId: Int,
) {
    suspend fun load() {
        HomeResourceUtils.resourceDao.value.deleteByResourceId(resourceId = resourceId)
    }
}
