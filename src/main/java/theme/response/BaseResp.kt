/*
 * Wraps an optional payload of type T with an optional error result.
 */
package theme.response

import java.io.Serializable

data class BaseResp<T>(
    val errorResult: ErrorResult? = null,
    val data: T? = null
) : Serializable
