/*
 * Formats a stack frame as class name and method name, joined by a full-width colon.
 */
package app.art

object StackFrameFormatter : Function1<StackTraceElement, String> {
    override fun invoke(element: StackTraceElement): String {
        return element.className+"："+element.methodName
    }
}
