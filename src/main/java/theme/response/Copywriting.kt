/*
 * Groups four optional text fields, all null unless supplied.
 */
package theme.response

import java.io.Serializable

data class Copywriting(
    val description: String? = null,
    val skipUrl: String? = null,
    val subTitle: String? = null,
    val title: String? = null
) : Serializable
