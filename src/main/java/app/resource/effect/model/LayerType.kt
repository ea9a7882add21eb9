/*
 * Kinds a layer can be: template, person or sticker.
 */
package app.resource.effect.model

enum class LayerType {
    TEMPLATE,
    PERSON,
    STICKER
}
