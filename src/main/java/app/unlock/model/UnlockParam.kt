/*
 * Describes one unlock request passed to UnlockRouter.unlock; resourceID and subscribeStyle are
 * optional extras.
 */
package app.unlock.model

import app.common.EnterTracker.EnterType
import app.subscribe.model.SubscribeStyle

data class UnlockParam(
    var unlockType: UnlockType,
    var enterType: EnterType,
    var resourceID: String? = null,
    var subscribeStyle: SubscribeStyle? = null
) {
}
