package app.crash.sign

import android.util.Base64

object TokenEncoder {
    /** Base64 (NO_WRAP) of the signature bytes, as sent in the X-Auth-Token header. */
    @JvmStatic
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
