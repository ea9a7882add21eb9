/*
 * A LiveData whose setValueWithTrace works from any thread: on the main thread it sets the value
 * at once, elsewhere it posts it, and it keeps a slice of the caller's stack. A non-null
 * constructor value is dispatched the same way.
 */
package app.livedata

import android.os.Looper
import androidx.lifecycle.LiveData

/**
 * 为 LiveData 添加堆栈跟踪，用于追踪谁修改了value
 */
class TracedLiveData<T>(private var value: T? = null) : LiveData<T>() {

    private var stackTraces: List<StackTraceElement>? = null

    init {
        value?.let {
            if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
                super.setValue(it)
            } else {
                super.postValue(it)
            }
        }
    }

    fun setValueWithTrace(newValue: T?) {
        value = newValue;
        // The main thread is detected by comparing thread ids; a posted value arrives later on the
        // main thread, and of several posts before delivery only the last is seen.
        if (Thread.currentThread().id == Looper.getMainLooper().thread.id) {
            super.setValue(newValue)
        } else {
            super.postValue(newValue)
        }
        // Capture the stack trace when the value is set
        stackTraces = Thread.currentThread().stackTrace.drop(2).take(10)
    }

    /**
     * Made public, while LiveData's versions are protected; these skip the private value field and
     * the stack capture.
     */
    public override fun postValue(value: T) {
        super.postValue(value)
    }

    public override fun setValue(value: T) {
        super.setValue(value)
    }

}
