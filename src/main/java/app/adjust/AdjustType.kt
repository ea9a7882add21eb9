/*
 * Lists the adjustments; each des number feeds the filter tag.
 */
package app.adjust

enum class AdjustType(val des: Int) {
    BRIGHTNESS(0),
    CONTRAST(1),
    HIGH_LIGHT(2),
    SATURATION(3),
    SHADOW(4),
    SHARPEN(5),
    WHITE_BALANCE(6),
    VIGNETTE(7)
}
