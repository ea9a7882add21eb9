/*
 * Named element container whose elements are app.render.FilterLayer instances, adding no
 * behaviour.
 */
package app.art

class ContentLayer(tag: String) :
    ElementContainer<app.render.FilterLayer>(tag, app.render.FilterLayer::class.java)
