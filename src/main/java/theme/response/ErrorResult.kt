/*
 * Carries an optional error code and message, both kept as strings.
 */
package theme.response

import java.io.Serializable

data class ErrorResult(
    val errorCode: String? = null,
    val errorMsg: String? = null
) : Serializable
