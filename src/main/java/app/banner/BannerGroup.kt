package app.banner

import java.io.Serializable

/**
 *  数据分组 group
 */
class BannerGroup(private val id: Int, val title: String, val flagIndex: Int, private val itemList: ArrayList<BannerItem>):Serializable {
}
