/*
 * Builds one statistics record from named arguments and turns it into the ActionEvent that is
 * uploaded. Each of the six folded fields takes its value from the first non-null argument in its
 * own group. association has no aliases and is passed through as given. A caller names whichever
 * aliases it likes, and toEvent then reads only the folded values.
 */
package app.statistics2

import stats.event.ActionEvent

/**
 * One protocol-104 statistic. Callers name the seven fields by several names; each alias below
 * fills the field it stands for. Every field defaults to null.
 */
class StatisticsBean(
    operateCode: String? = null,
    obj: String? = null,
    entrance: String? = null,
    tab: String? = null,
    position: String? = null,
    remark: String? = null,
    val association: String? = null,
    event: String? = null, eventName: String? = null, statID: String? = null, name: String? = null,
    operationId: String? = null, eventId: String? = null,
    subscribePlanType: String? = null, sub_cpage: String? = null, planCode: String? = null,
    plan: String? = null, paramName1: String? = null, value: String? = null,
    action: String? = null, sub_sturn: String? = null, enterKey: String? = null, enter: String? = null,
    iconType: String? = null, paramName2: String? = null, userType: String? = null,
    status: String? = null, sub_pop: String? = null, result: String? = null, play: String? = null,
    paramName3: String? = null,
    paramName4: String? = null, skuIds: String? = null, product: String? = null,
    resourceId: String? = null, resource: String? = null, extra: String? = null
) {
    /**
     * The leftmost non-null argument wins, so the canonical name beats every alias and earlier
     * aliases beat later ones. For example, event = "f000_sub_show" with operateCode left null
     * gives operateCode "f000_sub_show".
     */
    val operateCode = operateCode ?: event ?: eventName ?: statID ?: name ?: operationId ?: eventId
    val obj = obj ?: subscribePlanType ?: sub_cpage ?: planCode ?: plan ?: paramName1 ?: value
    /**
     * With entrance left null, a caller's action = EnterTracker.toEnterCode(...) ends up here, as
     * SubscribeScreenFragment relies on.
     */
    val entrance = entrance ?: action ?: sub_sturn ?: enterKey ?: enter ?: iconType ?: paramName2 ?: userType
    val tab = tab ?: status ?: sub_pop ?: result ?: play ?: paramName3
    val position = position ?: paramName4 ?: skuIds ?: product
    val remark = remark ?: resourceId ?: resource ?: extra

    /** The event the 104 worker uploads: op, oj, et, tb, ob, mk, ac; absent fields stay "". */
    fun toEvent(): ActionEvent {
        // A new ActionEvent is built on every call, so the bean can be converted more than once.
        val event = ActionEvent()
        event.operation = operateCode ?: ""
        event.objectName = obj ?: ""
        event.eventName = entrance ?: ""
        event.tableName = tab ?: ""
        event.objectId = position ?: ""
        event.marketName = remark ?: ""
        // association goes to action with only the null-to-"" step.
        event.action = association ?: ""
        return event
    }
}
