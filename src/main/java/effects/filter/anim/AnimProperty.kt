/*
 * Holds one animated key as start and end values of type T, a start and end time, and the
 * Interpolator to apply. toString begins with a newline, so a printed list shows one property per
 * line.
 */
package effects.filter.anim

class AnimProperty<T>(
    val key: String,
    val startValue: T,
    val endValue: T,
    val startTime: Float,
    val endTime: Float,
    val interpolator: Interpolator
) {

    override fun toString(): String {
        return "\nAnimProperty(" +
                "key='$key', " +
                "startValue=$startValue, " +
                "endValue=$endValue, " +
                "startTime=$startTime, " +
                "endTime=$endTime, " +
                "interpolator=$interpolator)"
    }

}
