/*
 * Defines hooks mirroring an activity's lifecycle and result events, plus a composite that fans
 * each event out to many listeners. A CompositeCallback receives one event and calls the same
 * method on each registered callback in list order, passing the arguments through unchanged.
 */
package app.base

import android.content.Intent

interface LifecycleCallback {
    fun onCreate()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onDestroy()
    fun onFinish()
    fun onPause()
    fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    )

    fun onResume()
    /**
     * The only hook with a default body, which does nothing, so implementers may leave it out.
     */
    fun onRestart() = Unit
    fun onStart()
    fun onStop()
    /**
     * Forwards every hook, onRestart included, to the callbacks list and keeps no other state. It
     * catches nothing, so an exception thrown by one callback ends the loop before later callbacks
     * run.
     */
    class CompositeCallback : LifecycleCallback {
        // Callers register by adding to this list, and the order of addition is the call order.
        // The loops iterate it directly, so adding or removing entries from inside a callback
        // during dispatch makes the ArrayList iterator throw ConcurrentModificationException.
        val callbacks: MutableList<LifecycleCallback> = ArrayList()
        override fun onCreate() {
            for (lifecycle in callbacks) {
                lifecycle.onCreate()
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            for (lifecycle in callbacks) {
                lifecycle.onActivityResult(requestCode, resultCode, data)
            }
        }

        override fun onDestroy() {
            for (lifecycle in callbacks) {
                lifecycle.onDestroy()
            }
        }

        override fun onFinish() {
            for (lifecycle in callbacks) {
                lifecycle.onFinish()
            }
        }

        override fun onPause() {
            for (lifecycle in callbacks) {
                lifecycle.onPause()
            }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            for (lifecycle in callbacks) {
                lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }

        override fun onResume() {
            for (lifecycle in callbacks) {
                lifecycle.onResume()
            }
        }

        override fun onStart() {
            for (lifecycle in callbacks) {
                lifecycle.onStart()
            }
        }

        override fun onRestart() {
            for (lifecycle in callbacks) {
                lifecycle.onRestart()
            }
        }

        override fun onStop() {
            for (lifecycle in callbacks) {
                lifecycle.onStop()
            }
        }
    }
}
