package app.ui.base.callback

/** A fragment that handles the back press itself; true means the press is consumed. */
interface BackPressHandler {
    fun onBackPressed(): Boolean
}
