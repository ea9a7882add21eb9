/*
 * A two-string callback whose invoke discards its arguments and returns Unit.
 */
package app.crash

internal object NoOpTagLogAction : (String, String) -> Unit {
    override fun invoke(t: String, m: String) = Unit
}
