/*
 * Shared lambda that takes a string and does nothing with it.
 */
package app.subscribe

val IgnoreStringAction = { _: String -> }
