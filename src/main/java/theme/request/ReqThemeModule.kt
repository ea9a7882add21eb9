package theme.request

import app.net.model.Devices
import java.io.Serializable

/**
 * pageId is text defaulting to "0".
 */
data class ReqThemeModule(
    val pHead: Devices,
    val pageId: String = "0"
) : Serializable
