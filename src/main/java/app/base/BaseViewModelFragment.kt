package app.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/*
* 范型自动绑定ViewModel
* */
@Suppress("UNCHECKED_CAST")
abstract class BaseViewModelFragment<T : ViewModel> : BaseFragment() {

    /** True shares the activity's ViewModel instead of one of this fragment's own. */
    open fun isUseActivityViewModel(): Boolean = false

    /**
     * Lazy, so the ViewModel is created on first access, after the fragment is attached.
     */
    val viewModelLazy = lazy {
        ViewModelProvider(if (isUseActivityViewModel()) requireActivity() else this).get(getTClass())
    }

    val viewModel: T
        get() = viewModelLazy.value

    /**
     * Takes the first type argument of the direct superclass. The concrete fragment must extend
     * this class directly with a concrete ViewModel type, or the cast fails.
     */
    private fun getTClass(): Class<T> =
        (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>
}
