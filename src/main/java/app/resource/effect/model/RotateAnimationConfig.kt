/*
 * Rotation animation between start and end values over a time range with a speed curve.
 */
package app.resource.effect.model

data class RotateAnimationConfig(
    var start: Float? = null,
    var end: Float? = null,
    var startTime: Float? = null,
    var endTime: Float? = null,
    var speedType: SpeedType? = null
) : AnimationConfig {

    /**
     * Divides both values by 360, for example 90 becomes 0.25; width and height are ignored, null
     * stays null, and each call divides again.
     */
    override fun normalize(width: Float, height: Float) {
        start = start?.div(360)
        end = end?.div(360)
    }

    override fun getConfig(): AnimationType {
        return AnimationType.ROTATE
    }
}
