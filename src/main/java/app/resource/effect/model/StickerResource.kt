/*
 * Groups sticker layers under one id; index parses that id, so "12" gives 12 and null gives 0.
 */
package app.resource.effect.model

import app.resource.effect.Element2

data class StickerResource(
        var resourceId: String? = null,
        var stickerInfoList: ArrayList<StickerInfo> = ArrayList()

):Element2 {
    override val index: Int get() = resourceId?.toInt() ?:0
}
