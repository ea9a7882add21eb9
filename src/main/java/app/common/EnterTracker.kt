/*
 * A screen picks an EnterType, either an entry or one of the companion aliases, may keep it in
 * type, and passes it to trackEnter with an OperateType and the products on show. trackEnter sends
 * one "sub_enter" event through MobclickAgent with the entry name, the operation name, the
 * comma-joined SKUs and the order id. toEnterCode gives the numeric code string instead. Because
 * aliases are the same enum instances, every name for an entrance reports identically.
 */
package app.common

import app.crash.AppUtils
import app.subscription.product.Product
import com.umeng.analytics.MobclickAgent

/**
 * Where a subscribe page was entered from. The screens name the same fourteen entrances under
 * several schemes; the entries carry one scheme and the companion holds the others, so a value
 * set under any name reports the same code.
 */
object EnterTracker {

    /** The edit-page entrance last shown to the user. */
    var type: EnterType? = null

    /**
     * Each code is a fixed string and does not depend on position: Batch is "9" though declared
     * after Backup "8", and Other's code is empty. Reordering the constants changes ordinals but
     * not what is reported.
     */
    enum class EnterType(val code: String) {
        Cancel("1"), Welcome("2"), First("3"), PicCtrlt("11"), Guide("4"), NoAdSecond("5"),
        Other(""), Coupon("6"), Notification("7"), ToolTips("12"), NoAdOuter("13"), Backup("8"),
        Batch("9"), Gift("10");

        /**
         * This is the entry's own constant name, so an alias reports the name of the entry it
         * points at: Banner, Bigpic, SPLASH_AD_FIRST_OPEN and EnterType_Home all log "Cancel".
         */
        val entranceName: String get() = name

        companion object {
            /**
             * This scheme has thirteen names, and none of them maps to Batch.
             */
            @JvmField val Banner = Cancel
            @JvmField val Setting = Welcome
            @JvmField val Gallery_Save = First
            @JvmField val Retouch = PicCtrlt
            @JvmField val Ad_Free = Guide
            @JvmField val New_User = NoAdSecond
            @JvmField val Shoot = Other
            @JvmField val Edit_Save = Coupon
            @JvmField val Edit = Notification
            @JvmField val Reminder = ToolTips
            @JvmField val Filter = NoAdOuter
            @JvmField val From_Home = Backup
            @JvmField val Share = Gift

            @JvmField val Bigpic = Cancel
            @JvmField val Thumbnail = Welcome
            @JvmField val Home = First
            @JvmField val HomeFloat = PicCtrlt
            @JvmField val HomeMenu = Guide
            @JvmField val MenuSubMember = NoAdSecond
            @JvmField val TakePhoto = Other
            @JvmField val TakePhotoToolbtn = Coupon
            @JvmField val Settings = Notification
            @JvmField val OtherAppAd = ToolTips
            @JvmField val Trial = NoAdOuter
            @JvmField val AI = Backup
            @JvmField val FeaturedGuide = Batch
            @JvmField val ReturnDialog = Gift

            @JvmField val SPLASH_AD_FIRST_OPEN = Cancel
            @JvmField val SPLASH_AD = Welcome
            @JvmField val HOME_RIGHT_ICON = First
            @JvmField val HOME_BANNER = PicCtrlt
            @JvmField val HOME_FLOAT = Guide
            @JvmField val SETTINGS_SUB = NoAdSecond
            @JvmField val SETTINGS_ADREMOVE = Other
            @JvmField val FUNC_PRIV_GUIDE = Coupon
            @JvmField val TIMER_SAVE = Notification
            @JvmField val WATERMARK_BACK = ToolTips
            @JvmField val DELAY_PIC_BACK = NoAdOuter
            @JvmField val COLLAGE_SAVE = Backup
            @JvmField val EDIT_ITEM_OTHER = Batch
            @JvmField val EDIT_SAVE = Gift

            @JvmField val EnterType_Home = Cancel
            @JvmField val EnterType_Album = Welcome
            @JvmField val EnterType_Album_Detail = First
            @JvmField val EnterType_Album_Detail_share = PicCtrlt
            @JvmField val EnterType_Album_Detail_share_c = Guide
            @JvmField val EnterType_Camera = NoAdSecond
            @JvmField val EnterType_Camera_TakePhoto = Other
            @JvmField val EnterType_Camera_Filter = Coupon
            @JvmField val EnterType_Camera_FunShot = Notification
            @JvmField val EnterType_Camera_Caption = ToolTips
            @JvmField val EnterType_Camera_CaptionEdit = NoAdOuter
            @JvmField val EnterType_Camera_Follow = Backup
            @JvmField val EnterType_Camera_Follow_Setting = Batch
            @JvmField val EnterType_Camera_Studio = Gift

            // entrances the home, editor and camera screens pass, by the codes they report
            @JvmField val HomeBanner = PicCtrlt
            /**
             * These reuse entries aliased above. For example, EditNormal and Edit_Save are both
             * Coupon with code "6", and HomeBanner and Retouch are both PicCtrlt.
             */
            @JvmField val EditNormal = Coupon
            @JvmField val EditObteren = Notification
            @JvmField val EditSticker = ToolTips
            @JvmField val EditDynamic = NoAdOuter
            @JvmField val EditTemplate = Backup
            @JvmField val PreviewNormal = Batch
            @JvmField val Capture = Gift
        }
    }

    /**
     * It is logged by constant name, so renaming a constant changes the "operate" value that is
     * sent.
     */
    enum class OperateType { Open, Click, Success }

    /**
     * For example, Coupon and EditNormal both give "6", while Other and each alias of it give an
     * empty string.
     */
    fun toEnterCode(type: EnterType): String = type.code

    /** Logs a subscribe-page open, click or success with its entrance and products. */
    fun trackEnter(type: EnterType, operateType: OperateType, products: List<Product>, orderId: String?) {
        // An empty products list gives an empty sku_id, and a null orderId is sent as an empty
        // string, so no parameter value is null.
        MobclickAgent.onEvent(
            AppUtils.application(), "sub_enter", mapOf(
                "entrance" to type.entranceName, "operate" to operateType.name,
                "sku_id" to products.joinToString(",") { it.sku }, "order_id" to (orderId ?: "")
            )
        )
    }
}
