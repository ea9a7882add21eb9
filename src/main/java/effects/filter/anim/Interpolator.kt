/*
 * The flags 0 to 5 match the Int codes that AnimParams.createProperty switches on to pick an
 * interpolator.
 */
package effects.filter.anim

// 插值器的枚举，包含了每个插值器的唯一标识符
enum class Interpolator(val flag: Int) {
    Linear(0),
    Interpolator_1(1),
    Interpolator_2(2),
    Interpolator_3(3),
    Interpolator_4(4),
    Interpolator_5(5),
}
