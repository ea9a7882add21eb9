package theme.request

import theme.ThemeHead
import java.io.Serializable

/**
 * pageId is text defaulting to "0"; serializing this also needs ThemeHead to be Serializable.
 */
data class ReqThemeModule(
    val pHead: ThemeHead,
    val pageId: String = "0"
) : Serializable
