package app.base

import android.content.Intent

/**
 * Hooks that mirror the host activity's lifecycle and result callbacks, so helpers like
 * PermissionDelegate can react to them without subclassing the activity.
 */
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
    fun onStart()
    fun onStop()
    /**
     * Forwards each call to every registered callback in list order. With an empty list, every
     * call does nothing.
     */
    class CompositeCallback : LifecycleCallback {
        // Not synchronized. Adding or removing entries while a dispatch loop is running can throw
        // from the loop's iterator.
        val callBacks: MutableList<LifecycleCallback> = ArrayList()
        override fun onCreate() {
            for (lifecycle in callBacks) {
                lifecycle.onCreate()
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            for (lifecycle in callBacks) {
                lifecycle.onActivityResult(requestCode, resultCode, data)
            }
        }

        override fun onDestroy() {
            for (lifecycle in callBacks) {
                lifecycle.onDestroy()
            }
        }

        override fun onFinish() {
            for (lifecycle in callBacks) {
                lifecycle.onFinish()
            }
        }

        override fun onPause() {
            for (lifecycle in callBacks) {
                lifecycle.onPause()
            }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            for (lifecycle in callBacks) {
                lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }

        override fun onResume() {
            for (lifecycle in callBacks) {
                lifecycle.onResume()
            }
        }

        override fun onStart() {
            for (lifecycle in callBacks) {
                lifecycle.onStart()
            }
        }

        override fun onStop() {
            for (lifecycle in callBacks) {
                lifecycle.onStop()
            }
        }
    }
}
