/*
 * Lists four banner kinds, each holding a string equal to its name.
 */
package app.banner

enum class BannerType(private val des: String) {
    Banner("Banner"),
    Cartoon("Cartoon"),
    D3D("D3D"),
    Cam("Cam");
}
