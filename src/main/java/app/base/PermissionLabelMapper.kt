/*
 * Maps a permission to its display label from the delegate's activity resources, used as a
 * joinToString transform; other permissions map to an empty label.
 */
package app.base

import android.Manifest
import com.umeng.umzid.R

class PermissionLabelMapper(private val delegate: PermissionDelegate) : (String) -> CharSequence {
    override fun invoke(permission: String): CharSequence {
        return when (permission) {
            Manifest.permission.CAMERA -> delegate.activity.getString(R.string.permission_camera)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> delegate.activity.getString(R.string.permission_storage)
            else -> ""
        }
    }
}
