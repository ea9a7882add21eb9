/*
 * Four effect categories, each holding a private integer code from 1 to 4, Serializable for
 * passing in Bundles.
 */
package app.subscribe.model

import java.io.Serializable

enum class EffectCategory(private val value: Int) : Serializable {
    CARTOON(1),
    FILTER(2),
    STICKER(3),
    THEME(4)
}
