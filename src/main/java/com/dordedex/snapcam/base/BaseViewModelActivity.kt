/*
 * Creates, on first access to viewModel, the activity-scoped ViewModel whose class is the type
 * argument of BaseViewModelActivity.
 */
package com.dordedex.snapcam.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/*
* 范型自动绑定ViewModel
* */
@Suppress("UNCHECKED_CAST")
abstract class BaseViewModelActivity<T : ViewModel> : BaseActivity() {

    val viewModelLazy = lazy {
        ViewModelProvider(this).get(getTClass())
    }

    val viewModel: T
        get() = viewModelLazy.value

    /**
     * Reads the argument from the direct superclass, so only a class declared directly as
     * BaseViewModelActivity<SomeViewModel> works; with a deeper subclass the cast fails.
     */
    private fun getTClass(): Class<T> =
            (javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments[DEFAULT_INDEX] as Class<T>

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
