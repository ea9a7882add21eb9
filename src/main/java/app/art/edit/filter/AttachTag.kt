package app.art.edit.filter

/**
 * The tag stored with the element's foreground (ImageFilter.setForeground), or null.
 */
fun ImageFilter.getAttachTag(): String? = getParam("foreground_tag")
