/*
 * Serializable data for one banner entry, tied to its indicator group through parentPosition.
 */
package app.banner

import android.net.Uri
import app.themestore.ItemType
import java.io.Serializable

/**
 * 数据元素 item
 */
class BannerItem(val id: Int, val parentPosition: Int, val title: String, val resourceType:ItemType, val resId: Int? = -1, private val resUrl: String = "", uri:Uri? = null):Serializable{
    var resUri : Uri? = null
}
