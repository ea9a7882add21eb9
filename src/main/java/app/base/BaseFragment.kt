package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates getLayoutId() as the fragment's view and receives the permission results its activity
 * passes on.
 */
abstract class BaseFragment : Fragment() {

    open fun getLayoutId(): Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutId()?.let { inflater.inflate(it, container, false) }
            ?: super.onCreateView(inflater, container, savedInstanceState)

    /** Drops what a subclass keeps of its view; subclasses call it when they release them. */
    open fun releaseViews() {}

    open fun onPermissionsGranted(permissions: Array<String>) {}

    open fun onPermissionsDenied(permissions: Array<String>) {}
}
