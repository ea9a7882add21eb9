/*
 * Declares a serializable class with no properties, so instances carry no data.
 */
package theme.response

import java.io.Serializable

class ExtInfo : Serializable
