/*
 * Creates a fresh GroupAdapter with no arguments each time it is invoked.
 */
package app.dynamic.ui

import app.themestore.list.GroupAdapter

internal class ViewFactoryLazy : Function0<GroupAdapter> {

    override fun invoke(): GroupAdapter {
        return GroupAdapter()
    }
}
