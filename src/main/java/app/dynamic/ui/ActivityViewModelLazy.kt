/*
 * Builds, for a DynamicFragment, the ArtViewModel kept by its activity's ViewModelProvider and
 * attaches the fragment's artContext to it on every invoke.
 */
package app.dynamic.ui

import androidx.lifecycle.ViewModelProvider
import g.h.a.k.editor.ArtViewModel

internal class ActivityViewModelLazy(private val receiver: DynamicFragment) :
    Function0<ArtViewModel<*, *>> {

    override fun invoke(): ArtViewModel<*, *> {
        val lazy: ArtViewModel<*, *> =
            ViewModelProvider(receiver.requireActivity()).get(ArtViewModel::class.java)
        lazy.attachContext(receiver.artContext)
        return lazy
    }
}
