/*
 * Lists two repeat modes, each with an Int flag; AnimParams uses Reverse as its default.
 */
package effects.filter.anim

// 重复模式的枚举
enum class RepeatMode(val flag: Int) {
    Restart(0),
    Reverse(1),
}
