/*
 * Describes one theme store entry: its item type, display text, VIP flag, image URLs, resource URL
 * and an extra link string. equals and hashCode cover the same eleven fields in the same order, so
 * two entries built from identical data count as equal. toString prints every field except
 * progress.
 */
package app.themestore

import java.io.Serializable

class ThemeItem(
    var itemType: ItemType,
    var id:Int,
    val name:String,
    private val title:String,
    val isVip:Boolean,
    val thumbnailIconUrl:String,
    val thumbnailBannerUrl:String,
    private val thumbnailBackGroundUrl:String,
    private var resourceUrl:String,
    private var progress:Float=0f,
    val extra:String="",
):Serializable{
    override fun toString(): String {
        return "itemType:$itemType, " +
                "id:$id, " +
                "name:$name, " +
                "title:$title, " +
                "isVip:$isVip, " +
                "thumbnailIconUrl:$thumbnailIconUrl, " +
                "thumbnailBannerUrl:$thumbnailBannerUrl, " +
                "thumbnailBackGroundUrl:$thumbnailBackGroundUrl, " +
                "resourceUrl:$resourceUrl, " +
                "extra:$extra"
    }

    /**
     * Compares field by field; progress uses Float.compareTo instead of ==, so NaN equals NaN and
     * 0.0f differs from -0.0f, which stays consistent with the Float hashCode used below.
     */
    override fun equals(other: Any?): Boolean {
        if(this===other) return true
        if(other is ThemeItem){
            return this.itemType==other.itemType
                    && this.id==other.id
                    && this.name==other.name
                    && this.title==other.title
                    && this.isVip==other.isVip
                    && this.thumbnailIconUrl==other.thumbnailIconUrl
                    && this.thumbnailBannerUrl==other.thumbnailBannerUrl
                    && this.thumbnailBackGroundUrl==other.thumbnailBackGroundUrl
                    && this.resourceUrl==other.resourceUrl
                    && this.progress.compareTo(other.progress)==0
                    && this.extra==other.extra
        }
        return false
    }
    /**
     * Folds each field into the result with the usual multiply-by-31 step; Int overflow while
     * accumulating simply wraps, which is harmless for a hash.
     */
    override fun hashCode(): Int {
        var result=itemType.hashCode()
        result=31*result+id
        result=31*result+name.hashCode()
        result=31*result+title.hashCode()
        // A Boolean adds 1 for true and 0 for false.
        result=31*result+(if (isVip) 1 else 0)
        result=31*result+thumbnailIconUrl.hashCode()
        result=31*result+thumbnailBannerUrl.hashCode()
        result=31*result+thumbnailBackGroundUrl.hashCode()
        result=31*result+resourceUrl.hashCode()
        result=31*result+progress.hashCode()
        result=31*result+extra.hashCode()
        return result
    }
}
