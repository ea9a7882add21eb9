/*
 * No-op callback, used as StickerFragment's initial pending action.
 */
package app.sticker

object EmptyAction:  () -> Unit {
    override fun invoke() {

    }
}
