package app.api.model.ai.request

/**
 * image is the uploaded picture's URL, style the cartoon style number.
 */
data class CartoonRequest(val image: String, val style: Int)
