/*
 * Calls the shared resource DAO's deleteByResourceId for this resourceId.
 */
package app.home.resource

class HasResourceChecker(
    private val resourceId: Int,
) {
    suspend fun check() {
        HomeResourceUtils.resourceDao.value.deleteByResourceId(resourceId = resourceId)
    }
}
