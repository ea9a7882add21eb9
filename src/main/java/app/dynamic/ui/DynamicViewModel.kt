/*
 * Supplies dynamic templates and downloaded resources to the UI. The templates property builds a
 * private copy of the cached template group once. getResourceById turns the callback-based
 * ResourceUtils download into a coroutine and reports each outcome to a Callback on the main
 * thread.
 */
package app.dynamic.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.crash.Logger
import app.resource.ResourceUtils
import app.resource.effect.ElementContainer
import app.themestore.ItemType
import app.themestore.ThemeGroup
import app.themestore.ThemeStoreHelper
import app.crash.AppUtils
import java.io.Serializable
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DynamicViewModel : ViewModel() {

    /**
     * Computed on first access and then kept for the ViewModel's lifetime, so later cache changes
     * are not seen.
     */
    val templates by lazy(TemplateLookup)

    interface Callback {
        fun onSuccess(container: ElementContainer)
        fun onProgress(progress: Int)
        fun onFailure()
    }

    private object TemplateLookup : () -> ThemeGroup {
        override fun invoke(): ThemeGroup {
            // The deep copy lets the edits below leave the shared cache untouched; only the first
            // child matching each id is changed.
            val result =
                (AppUtils.deepCopy(ThemeStoreHelper.categoryCache[ItemType.DYNAMIC_TEMPLATE] as Serializable?) as ThemeGroup?)?.apply {
                    // blank the name of item 128977 and drop item 128961
                    children.find { it.id == 128977 }?.also { it.name = "" }
                    children.find { it.id == 128961 }?.also { children.remove(it) }
                }
            // With no cached group, an empty group with id 0 is returned instead of null.
            return result ?: ThemeGroup(0, "", arrayListOf())
        }
    }

    fun getResourceById(
        resourceId: Int,
        callback: Callback
    ) {
        viewModelScope.launch {
            try {
                // Suspends until the adapter resumes; an onError call or a failed cast arrives
                // here as a thrown exception.
                val token =
                    suspendCoroutine<ElementContainer> { continuation ->
                        try {
                            ResourceUtils.getResourceById(
                                resourceId,
                                DownloadCallbackAdapter(continuation, resourceId) {
                                    viewModelScope.launch(Dispatchers.Main) {
                                        callback.onProgress(it)
                                    }
                                }
                            )
                        } catch (e: Exception) {
                            // A synchronous throw from ResourceUtils also ends the wait as a
                            // failure, which reaches the outer catch.
                            continuation.resumeWith(Result.failure(e))
                        }
                    }

                viewModelScope.launch(Dispatchers.Main) { callback.onSuccess(token) }
            } catch (e: Exception) {
                viewModelScope.launch(Dispatchers.Main) { callback.onFailure() }
                Logger.logChunked("Dynamic", "get dynamic theme error = ${e.message}")
            }
        }
    }
}
