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

/**
 * The editor page that shows resources of the given type (EditActivity opens it for a resource picked
 * on home).
 */
fun app.crash.AppUtils.toEditorPage(type: app.themestore.ItemType): EditFeature = when (type) {
    app.themestore.ItemType.NORMAL_FILTER -> EditFeature.FILTER
    app.themestore.ItemType.ART_FILTER, app.themestore.ItemType.CARTOON_FILTER -> EditFeature.ART
    app.themestore.ItemType.STEREOSCOPIC_STICKER, app.themestore.ItemType.STICKER_NONE -> EditFeature.STICKER
    else -> EditFeature.DYNAMIC
}
