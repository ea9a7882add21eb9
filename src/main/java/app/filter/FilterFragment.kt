/*
 * Shows the filter list and applies a chosen filter to the image being edited. Clicking an item
 * starts a download on the FilterViewModel's scope through FilterDownloadListener; progress is
 * forwarded to the list adapter, and the result is handed to a FilterLoadCallback on the main
 * thread. A successful load is applied only if the item is still the last one clicked, and then
 * FilterEffectController builds the GPU elements before a frame is re-rendered. pendingIds stops a
 * second download of the same item while one is running. Selection and layer state are published
 * to the activity-scoped EditViewModel.
 */
package app.filter

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.art.ArtContext
import app.art.edit.filter.LookupIntensityFilter
import app.base.BaseViewModelFragment
import app.base.click
import app.edit.obteren.EditViewModel
import g.h.a.k.editor.EditFeature
import g.h.a.k.editor.EditorPage
import app.crash.Logger
import app.resource.ResourceUtils
import app.resource.effect.model.FilterNormalResource
import app.themestore.ThemeItem
import app.themestore.list.GroupAdapter
import app.themestore.list.ThemeStoreAdapter
import app.themestore.list.ThemeStoreSyncController
import app.unlock.UnlockRouter
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * showGroupList also decides whether the item adapter shows download tags.
 */
class FilterFragment(
    val showGroupList: Boolean = true,
    private val layoutId: Int = R.layout.fragment_filter,
    private val artContext: ArtContext = ArtContext.instance
) : BaseViewModelFragment<FilterViewModel>(), EditorPage {
    override fun getLayoutId(): Int? = layoutId

    private val itemAdapter = lazy {
        ThemeStoreAdapter(
            requireContext(),
            showDownloadTag = showGroupList
        )
    }

    private val itemDecoration =
        lazy {
            GroupAdapter(
            )
        }

    private val filterViewModelLazy = lazy {
        // The controller is activity-scoped and gets the art context attached on first access.
        ViewModelProvider(requireActivity()).get(FilterEffectController::class.java).also {
            it.attachContext(artContext)
        }
    }

    /**
     * Set in onViewCreated; calling refresh or getOverlay before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var helper: ThemeStoreSyncController

    /**
     * Stored by setCallback and run once at the end of onViewCreated.
     */
    private var onReadyAction: () -> Unit = {}

    /**
     * Item ids whose download has started and not yet finished.
     */
    private val pendingIds = ConcurrentHashMap<Int, Boolean>()

    override fun setCallback(action: () -> Unit) {
        onReadyAction = action
    }

    override fun refresh() {
        getFilterViewModel().apply {
            // Scrolls to the item whose id is the suffix of the last filter's tag; with no filter,
            // or a non-numeric suffix, null is passed.
            getOverlay()?.smoothScrollToItem(
                stripTagPrefix(getFilterLayers().lastOrNull()?.tag ?: "").toIntOrNull()
            )
        }
    }

    override fun getOverlay(): ThemeStoreSyncController? {
        return helper
    }

    override fun releaseViews() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemList = view.findViewById<RecyclerView>(R.id.item_list)!!
        val groupList = view.findViewById<RecyclerView>(R.id.group_list)!!
        view.findViewById<ImageView>(R.id.tv_back)?.click {
            // Posting null to the selected type handles the back action; both back views do the
            // same.
            getThemeStoreViewModel().selectedTypeState.postValue(null)
        }
        view.findViewById<View>(R.id.tv_back_title)?.click {
            getThemeStoreViewModel().selectedTypeState.postValue(null)
        }
        helper = ThemeStoreSyncController(
            requireContext(),
            viewModel.resourceGroup,
            itemAdapter.value,
            itemDecoration.value,
            itemList,
            groupList
        )
        helper.setListener(object : ThemeStoreSyncController.ThemeStoreListener {
            override fun onItemSelected(themeStoreItem: ThemeItem) {
                getThemeStoreViewModel().layersState.apply {
                    // Publishes the item type with a list holding the matching filter element, or
                    // an empty list if none is on the canvas.
                    setValueWithTrace(
                        themeStoreItem.itemType to listOfNotNull(
                            getFilterViewModel().run {
                                getLayerManager().findElement<LookupIntensityFilter>(themeStoreItem.id.toString().toTag())
                            } as LookupIntensityFilter?
                        )
                    )
                }
            }

            override fun onCleared() {
                Logger.logChunked(TAG, "remove effect")
                // Clears the filter selection, removes every filter element and effect layer, then
                // re-renders so the image shows no filter.
                getThemeStoreViewModel().setSelection(
                    EditFeature.FILTER,
                    null
                )
                getFilterViewModel().removeFilterLayers()
                ArtContext.instance.withGpuImage {
                    this.renderFrame()
                }
            }

            override fun onItemClicked(
                index: Int,
                item: ThemeItem
            ) {
                // For a VIP item without a subscription the selection records the item id; the
                // download and apply still go ahead, and the selection is not cleared afterwards.
                if (item.isVip &&
                    !UnlockRouter.isSubscribed()
                ) {
                    getThemeStoreViewModel().setSelection(
                        EditFeature.FILTER,
                        item.id
                    )
                }
                // A repeated click on an item that is still loading is ignored.
                if (pendingIds.containsKey(item.id)) {
                    return
                }
                pendingIds[item.id] = true
                // The download runs in this fragment's FilterViewModel scope.
                val filterViewModel = viewModel
                val filterLoadCallback = object : FilterViewModel.FilterLoadCallback {
                    override fun onSuccess(resource: FilterNormalResource) {
                        Logger.logChunked(
                            TAG,
                            "get filter ${item.id} bitmap success"
                        )
                        pendingIds.remove(item.id)
                        val target = helper
                        // Only the latest click is applied: e.g. clicking items at positions 3
                        // then 5 and having item 3 finish first gives 3 ≠ 5, so item 3 is dropped
                        // without rendering.
                        if (index != target.itemAdapter.lastClickedPosition) {
                            Logger.logChunked(
                                TAG,
                                "get filter ${item.id} bitmap success, but not the last choose"
                            )
                            return
                        }

                        Logger.logChunked(
                            TAG,
                            "get filter ${item.id} bitmap success, is last choose. Insert elements"
                        )

                        // createFilterLayer needs the bitmap, so a resource without one is treated
                        // as a failed load and its list item is refreshed.
                        if (resource.lookupInfo?.bitmap == null) {
                            Logger.logChunked(
                                TAG,
                                "get filter ${item.id} bitmap error"
                            )
                            pendingIds.remove(item.id)
                            helper.refreshItem(item.id)
                            Toast.makeText(
                                requireContext(),
                                R.string.loading_failed,
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }

                        Logger.logChunked(
                            TAG,
                            "select ${item.id} (index = $index) is in main thread: ${Looper.myLooper() == Looper.getMainLooper()}"
                        )

                        // The canvas is re-rendered only after the filter elements are in place.
                        getFilterViewModel().createFilterLayer(resource).also {
                            ArtContext.instance.withGpuImage {
                                this.renderFrame()
                            }
                        }

                        helper.highlightItem(index)
                        // Clears the filter selection for free items or subscribed users.
                        if (!item.isVip ||
                            UnlockRouter.isSubscribed()
                        ) {
                            getThemeStoreViewModel().setSelection(
                                EditFeature.FILTER,
                                null
                            )
                        }
                    }

                    override fun onError() {
                        Logger.logChunked(
                            TAG,
                            "get filter ${item.id} bitmap error"
                        )
                        pendingIds.remove(item.id)
                        // Removes the item's download progress indicator.
                        getItemAdapter().clearProgress(item.id)
                        Toast.makeText(
                            requireContext(),
                            R.string.loading_failed,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onProgress(progress: Int) {
                        // Progress is keyed by item id, not list position.
                        getItemAdapter().updateProgress(item.id, progress)
                        Logger.logChunked(
                            TAG,
                            "get filter ${item.id} bitmap in progress $progress"
                        )
                    }
                }
                filterViewModel.viewModelScope.launch(Dispatchers.IO) {
                    // waits for the download listener, then reports the result on the main thread
                    val resource = try {
                        // suspendCoroutine turns the listener's single success or error call into
                        // a return value or a thrown exception.
                        suspendCoroutine<FilterNormalResource> { continuation ->
                            ResourceUtils.getResourceById(
                                item.id,
                                FilterDownloadListener(continuation, item.id) { progress ->
                                    filterLoadCallback.onProgress(progress)
                                }
                            )
                        }
                    } catch (e: Exception) {
                        // Any failure, including the listener's error exception, becomes null and
                        // is reported through onError.
                        null
                    }
                    // The callbacks touch views and the canvas, so they run on the main thread.
                    withContext(Dispatchers.Main) {
                        if (resource != null) {
                            filterLoadCallback.onSuccess(resource)
                        } else {
                            filterLoadCallback.onError()
                        }
                    }
                }
            }
        })
        // When the view is rebuilt with a filter already applied, the list scrolls to that
        // filter's item.
        if (getFilterViewModel().getFilterLayers().isNotEmpty()) {
            val lastLayer = getFilterViewModel().getFilterLayers().last()
            try {
                // toInt throws for a tag whose suffix is not a number; the exception is caught and
                // only logged.
                helper.smoothScrollToItem(
                    getFilterViewModel().stripTagPrefix(
                        lastLayer.tag
                    ).toInt()
                )
            } catch (e: Exception) {
                Logger.logChunked(
                    TAG,
                    "default element tag(${lastLayer.tag}) not valid, ${e.message}"
                )
            }
        }
        onReadyAction()
        UnlockRouter.resultEvent.observe(
            viewLifecycleOwner,
            object : Observer<UnlockResult> {
                override fun onChanged(t: UnlockResult) {
                    // After a subscription unlock, the whole list is redrawn so VIP items show
                    // their new state.
                    if (t.unlockType == UnlockType.Unlock_Subscribe && t.isUnlock) {
                        getItemAdapter().notifyDataSetChanged()
                    }
                }
            }
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun getFilterViewModel(): FilterEffectController {
        return filterViewModelLazy.value
    }

    private fun getItemAdapter(): ThemeStoreAdapter {
        return itemAdapter.value
    }

    private fun getThemeStoreViewModel() = themeStoreViewModel.value

    /**
     * The same EditViewModel instance is shared with the activity and other pages.
     */
    private val themeStoreViewModel = lazy {
        ViewModelProvider(requireActivity())[EditViewModel::class.java]
    }

    companion object {
        private const val TAG = "FilterFragment"
    }
}
