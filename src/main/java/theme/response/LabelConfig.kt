/*
 * Pairs an optional id with an optional name, both as strings.
 */
package theme.response

import java.io.Serializable

data class LabelConfig(
    val id: String? = null,
    val name: String? = null
) : Serializable
