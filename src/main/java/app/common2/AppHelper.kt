/*
 * Declares an empty class with no members, state or behaviour.
 */
package app.common2

class AppHelper
