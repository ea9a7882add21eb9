/*
 * A two-string callback that ignores both arguments and does nothing.
 */
package app.crash

internal object NoOpMsgLogAction : (String, String) -> Unit {
    override fun invoke(t: String, m: String) = Unit
}
