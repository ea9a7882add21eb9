/*
 * Kinds of network connection, each with a private display label.
 */
package app.crash

enum class NetworkType(private val label:String) {
    Unknown("UNKNOWN"),
    Net2G("2G"),
    Net3G("3G"),
    Net4G("4G"),
    Net5G("5G"),
    NetWifi("WiFi");
}
