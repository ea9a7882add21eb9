/*
 * Gives each effect element an integer index.
 */
package app.resource.effect

interface Element2 {
    val index: Int
}
