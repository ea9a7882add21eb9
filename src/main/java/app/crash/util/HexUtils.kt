package app.crash.util

import app.network.intercept.HexByteFormatter

object HexUtils {
    /** Each byte as two upper-case hex digits. */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("", transform = HexByteFormatter)
}
