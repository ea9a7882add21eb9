/*
 * Formats one byte as two uppercase hex digits, e.g. -1 gives FF.
 */
package app.network.intercept

val HexByteFormatter: (Byte) -> String = {
    String.format("%02X", it)
}
