/*
 * A Serializable pair of integer resource ids: a videoResId and a lottieRes.
 */
package app.subscribe.model

import java.io.Serializable

class MediaResource(
    val videoResId: Int,
    val lottieRes: Int
) : Serializable
