package g.h.a.k.editor

/**
 * The order passed to EditorPagerAdapter sets page positions; each value builds one fragment type.
 */
enum class EditFeature {
    ADJUST,
    ART,
    FILTER,
    STICKER, DYNAMIC
}
