/*
 * Animation contract: rescale stored values by layer size, then report which animation kind
 * applies.
 */
package app.resource.effect.model

interface AnimationConfig {

    fun normalize(width: Float, height: Float)

    fun getConfig(): AnimationType
}
