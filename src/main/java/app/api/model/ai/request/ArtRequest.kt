package app.api.model.ai.request

/**
 * image is the uploaded picture's URL, model the art style number.
 */
data class ArtRequest(val image: String, val model: Int)
