/*
 * Function object returning a new GroupAdapter on every call.
 */
package app.sticker

import app.themestore.list.GroupAdapter

object DefaultEffectFactory : () -> GroupAdapter {

    override fun invoke(): GroupAdapter {
        return GroupAdapter()
    }

}
