/*
 * A no-argument function that does nothing and returns Unit.
 */
package app.dynamic.ui

internal class UnitLambda :
    Function0<Unit> {
    
    override fun invoke(): Unit {
    }
}
