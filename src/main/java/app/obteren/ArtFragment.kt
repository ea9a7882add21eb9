/*
 * Shows art and cartoon filter items in two linked lists and applies the clicked item as the art
 * layer of the edit canvas. The lists come from the merged group in CombinedFilterViewModel,
 * driven by a ThemeStoreSyncController built once the view exists. A click asks the
 * activity-scoped ArtViewModel for a bitmap, masks it with the cutout history when one exists,
 * stores it as the art layer and re-renders. ArtViewModel, EditViewModel and CutoutViewModel are
 * all activity-scoped, so they carry layer, selection and loading state shared with the rest of
 * the editor.
 */
package app.obteren

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.art.ArtContext
import app.art.RenderFrameAction
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.getAttachTag
import app.crash.Logger
import com.dordedex.snapcam.R
import app.base.BaseViewModelFragment
import app.edit.obteren.EditViewModel
import g.h.a.k.editor.EditFeature
import g.h.a.k.editor.EditorPage
import app.cutout.CutoutViewModel
import app.themestore.list.GroupAdapter
import app.themestore.list.ThemeStoreAdapter
import app.themestore.list.ThemeStoreSyncController
import app.image.BitmapEffects
import app.resource.effect.model.FilterArtResource
import app.themestore.ItemType
import app.themestore.ThemeItem
import app.unlock.UnlockRouter
import app.unlock.model.UnlockType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor's artContext is read only by the editViewModel initializer, and only when the
 * activity's ArtViewModel has none yet.
 */
class ArtFragment(artContext: ArtContext = ArtContext.instance) : BaseViewModelFragment<CombinedFilterViewModel>(), EditorPage {
    /**
     * helper is lateinit and assigned in onViewCreated, so getOverlay and refresh throw if called
     * before the view is created.
     */
    override fun getOverlay() = helper
    private val itemAdapter by lazy { ThemeStoreAdapter(requireContext(), false) }
    private val groupAdapter by lazy { GroupAdapter() }
    private lateinit var helper: ThemeStoreSyncController

    @get:JvmName("editViewModelLazy")
    private val editViewModel by lazy {
        val activityViewModelProvider = ViewModelProvider(requireActivity())
        val viewModel = activityViewModelProvider[ArtViewModel::class.java]
        if (viewModel.artContext == null) {
            viewModel.artContext = artContext
        }
        viewModel
    }

    fun getEditViewModel() = editViewModel

    private val storeViewModel by lazy { ViewModelProvider(requireActivity())[EditViewModel::class.java] }
    private val resourceViewModel by lazy { ViewModelProvider(requireActivity())[CutoutViewModel::class.java] }

    /**
     * Starts as a no-op and is invoked once per onViewCreated, after the initial scroll, so it
     * must be set before the view is created to run on that pass.
     */
    private var callback = {}
    override fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /**
     * Maps the current art layer back to a list position: a missing tag becomes "", and any
     * remainder after removeTagPrefix that is not a number, such as "", gives null; a remainder of
     * "12" gives index 12.
     */
    override fun refresh() {
        val viewModel = getEditViewModel()
        val name = viewModel.getArtLayer().getAttachTag() ?: ""
        val index = viewModel.removeTagPrefix(name).toIntOrNull()
        getOverlay().smoothScrollToItem(index)
    }

    override fun getLayoutId() = R.layout.view_theme_store
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the inflated view's RecyclerViews, which is why it is built here rather than at
        // construction.
        helper = ThemeStoreSyncController(
            requireContext(),
            viewModel.combinedResources, itemAdapter, groupAdapter,
            requireView().findViewById(R.id.rv_items),
            requireView().findViewById(R.id.rv_group)
        )

        helper.setListener(ArtItemListener())

        // Restores the list position from the first layer and assumes that layer is an
        // ImageFilter; the cast sits outside the try.
        if (getEditViewModel().getLayerList().isNotEmpty()) {
            val defElement = getEditViewModel().getLayerList().first() as ImageFilter
            // toInt throws on a non-numeric tag remainder; the catch only logs, leaving the list
            // where it was.
            try {
                val defIndex = getEditViewModel().removeTagPrefix(defElement.tag).toInt()
                helper.smoothScrollToItem(defIndex)
            } catch (ex: Exception) {
                Logger.logChunked("ArtFragment", "default element tag(${defElement.tag}) not valid, ${ex.message}")
            }
        }
        callback.invoke()

        // Observed with viewLifecycleOwner so the observer goes away with the view and never
        // touches a stale helper.
        getEditViewModel().selectedStyle.observe(viewLifecycleOwner) {
            helper.scrollToItem(it)
        }

        // Only a successful subscription unlock redraws every item, so VIP-gated rows update their
        // state.
        UnlockRouter.resultEvent.observe(viewLifecycleOwner) {
            if (it.unlockType == UnlockType.Unlock_Subscribe && it.isUnlock) {
                itemAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private inner class ArtItemListener : ThemeStoreSyncController.ThemeStoreListener {
        /**
         * Publishes the item type together with the art layer, but only when that layer's attach
         * tag equals this item's tag; otherwise the list is empty.
         */
        override fun onItemSelected(themeStoreItem: ThemeItem) {
            val itemActionEvent = storeViewModel.layersState
            val itemType = themeStoreItem.itemType
            val artViewModel = getEditViewModel()
            val resourceId = themeStoreItem.id.toString()
            // the current art layer, only when it was made from this item
            val layers = listOfNotNull(
                if (artViewModel.getArtLayer().getAttachTag() == with(artViewModel) { resourceId.toTag() }) artViewModel.getArtLayer() else null
            )
            itemActionEvent.setValueWithTrace(Pair(itemType, layers))
        }

        override fun onItemClicked(position: Int, item: ThemeItem) {
            val feature = EditFeature.ART
            // A VIP item without a subscription keeps its id as the selection and is not
            // highlighted; any other item clears the selection and is highlighted.
            if (item.isVip && !UnlockRouter.isSubscribed()) {
                storeViewModel.setSelection(feature, item.id)
            } else {
                storeViewModel.setSelection(feature, null)
                helper.highlightItem(position)
            }
            storeViewModel.loadingState.setValueWithTrace(true)
            val id = item.id
            try {
                // Failure can arrive synchronously through this catch or later through
                // onArtFailed; both reset loading and selection and scroll back to the last
                // layer's item.
                getEditViewModel().getArtBitmap(item, BitmapCallback(position, item, id))
            } catch (e: Exception) {
                Logger.logChunked("ArtFragment", "get $id bitmap error")
                storeViewModel.loadingState.setValueWithTrace(false)
                storeViewModel.setSelection(feature, null)
                val layerElement = getEditViewModel().getLayerList().lastOrNull()
                val lastTag = layerElement?.getAttachTag()
                // With no usable tag, -1 is passed to the controller; otherwise the parsed index.
                if (lastTag.isNullOrEmpty()) {
                    helper.smoothScrollToItem(-1)
                } else {
                    val lastIndex = getEditViewModel().removeTagPrefix(lastTag).toIntOrNull()
                    helper.scrollToItem(lastIndex)
                    lastIndex?.toInt()?.let { helper.smoothScrollToItem(it) }
                }
                Toast.makeText(
                    requireContext(),
                    R.string.failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        private inner class BitmapCallback(
            private val position: Int,
            private val themeItem: ThemeItem,
            private val id: Int
        ) : ArtViewModel.ArtCallback {
            override fun onSuccess(artBitmap: Bitmap) {
                // ignore results for items that are no longer the last clicked one
                if (helper.itemAdapter.lastClickedPosition == position) {
                    // Runs in CombinedFilterViewModel's scope on the IO dispatcher, so the masking
                    // is not tied to the view's lifecycle.
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        // Without a cutout history value the unmasked art bitmap is used
                        // unchanged.
                        val maskedBitmap = resourceViewModel.history.value?.let {
                            val mask = it
                            BitmapEffects.applyMask(
                                artBitmap,
                                mask,
                                mode = PorterDuff.Mode.SRC_IN
                            )
                        } ?: artBitmap

                        // The layer is stored at full strength (progress 100f) and flagged as
                        // cartoon only for CARTOON_FILTER items.
                        getEditViewModel().setArtLayer(
                            FilterArtResource(
                                resourceId = themeItem.id.toString(),
                                progress = 100f,
                                bitmap = maskedBitmap,
                                isCartoon = themeItem.itemType == ItemType.CARTOON_FILTER
                            )
                        )
                        // Rendering and clearing the loading flag switch back to the main
                        // dispatcher after the IO work.
                        launch(Dispatchers.Main) {
                            ArtContext.instance.withGpuImage(RenderFrameAction)
                            storeViewModel.loadingState.setValueWithTrace(false)
                        }
                    }
                }
            }

            override fun onArtFailed() {
                Logger.logChunked("ArtFragment", "get $id bitmap error")
                storeViewModel.loadingState.setValueWithTrace(false)
                storeViewModel.setSelection(EditFeature.ART, null)

                val lastElement = getEditViewModel().getLayerList().lastOrNull()
                val lastTag = lastElement?.getAttachTag()
                if (lastTag.isNullOrEmpty()) {
                    helper.smoothScrollToItem(-1)
                } else {
                    val lastIndex = getEditViewModel().removeTagPrefix(lastTag).toIntOrNull()
                    helper.scrollToItem(lastIndex)
                    lastIndex?.toInt()?.let { helper.smoothScrollToItem(it) }
                }
                Toast.makeText(
                    requireContext(),
                    R.string.failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Undoes an art choice: stops any pending bitmap job, clears loading and selection,
         * removes the art layer's foreground and redraws the frame.
         */
        override fun onCleared() {
            getEditViewModel().artJob?.cancel()
            storeViewModel.loadingState.setValueWithTrace(false)
            storeViewModel.setSelection(EditFeature.ART, null)
            getEditViewModel().getArtLayer().setForeground(null, null)
            ArtContext.instance.withGpuImage(RenderFrameAction)
        }
    }
}
