/*
 * Enumerates the kinds of theme store item; each constant keeps a private string equal to its own
 * name and can be serialized with the items holding it.
 */
package app.themestore

import java.io.Serializable

enum class ItemType(private val des:String): Serializable {
    DYNAMIC_TEMPLATE("DYNAMIC_TEMPLATE"),
    D3D("D3D"),
    STEREOSCOPIC_STICKER("STEREOSCOPIC_STICKER"),
    NORMAL_FILTER("NORMAL_FILTER"),
    ART_FILTER("ART_FILTER"),
    CARTOON_FILTER("CARTOON_FILTER"),
    MUSIC("MUSIC"),
    SHOOT_EFFECT("SHOOT_EFFECT"),
    OTHER("OTHER"),
    STICKER_NONE("STICKER_NONE")
}
