/*
 * Runnable that selects the first indicator group when run.
 */
package app.banner

class ScrollToFirstTask(private val owner: IndicatorAdapter) : Runnable{
    override fun run() {
        owner.updateSelection(0)
    }
}
