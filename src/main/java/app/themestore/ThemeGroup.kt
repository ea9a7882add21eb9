/*
 * Serializable value type holding an id, a name and a list of ThemeCategory children, with
 * equality and hashing over all three fields.
 */
package app.themestore

import java.io.Serializable
import java.util.ArrayList

class ThemeGroup(
        private val id: Int, private val name: String,
        val children: ArrayList<ThemeCategory>): Serializable {

    override fun toString(): String {
        return "id:$id, name:$name, children:$children"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ThemeGroup && id == other.id && name == other.name
                && children == other.children
    }

    /**
     * For id 2 the result starts at 62, then becomes 31 * (62 + name hash), and the children hash
     * is added last. This uses the same three fields as equals, so equal groups hash alike.
     */
    override fun hashCode(): Int {
        var result = 31 * id
        result = 31 * (result + name.hashCode())
        result += children.hashCode()
        return result
    }
}
