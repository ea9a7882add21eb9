/*
 * Outcome of an unlock, posted to observers through UnlockRouter.resultEvent.
 */
package app.unlock.model

data class UnlockResult(
    var unlockType: UnlockType,
    var unlockFunType: UnlockFunType,
    var unlockCount: Int,
    var isUnlock: Boolean
) {
}
