/*
 * Opacity animation from start to end between startTime and endTime with a speed curve; normalize
 * leaves every value unchanged, whatever size is passed.
 */
package app.resource.effect.model

data class OpacityAnimationConfig(
    var start: Float? = null,
    var end: Float? = null,
    var startTime: Float? = null,
    var endTime: Float? = null,
    var speedType: SpeedType? = null
) : AnimationConfig {


    override fun normalize(width: Float, height: Float) {
        // no need to normalize
    }

    override fun getConfig(): AnimationType {
        return AnimationType.OPACITY
    }
}
