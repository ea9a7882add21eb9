/*
 * Holds one theme category, its icon and banner URLs and its child items; toString prints every
 * field except thumbnailIconRes, with children shown through their own toString.
 */
package app.themestore

import java.io.Serializable

data class ThemeCategory(
    val id:Int,
    var name:String,
    val thumbnailIconUrl:String,
    private val thumbnailBannerUrl:String,
    private val thumbnailIconRes:Int=0,
    val children:ArrayList<ThemeItem>
):Serializable{
    override fun toString(): String {
        return "id:$id, name:$name, thumbnailIconUrl:$thumbnailIconUrl, thumbnailBannerUrl:$thumbnailBannerUrl, children:$children"
    }
}
