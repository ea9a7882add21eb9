package app.unlock.anim

import android.view.View

/**
 * Runs the given action on each click.
 */
class ClickActionLambda(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        action()
    }
}
