/*
 * Six speed curve choices, referenced by each animation config's speedType.
 */
package app.resource.effect.model

enum class SpeedType {
    TYPE_0,
    TYPE_1,
    TYPE_2,
    TYPE_3,
    TYPE_4,
    TYPE_5
}
