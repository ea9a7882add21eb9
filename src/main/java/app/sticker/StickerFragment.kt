/*
 * Shows sticker groups and items in two RecyclerViews through a ThemeStoreSyncController and turns
 * item clicks into sticker elements on the editor canvas. A click marks the item id in
 * pendingDownloads and asks StickerViewModel2 to fetch the resource. On success, StickerViewModel
 * builds elements only if the clicked position is still the adapter's last clicked one, and
 * RenderFrameAction then re-renders. Clearing empties the frames of every AnimationFilter in the
 * sticker layers and re-renders. helper exists only after onViewCreated, so getOverlay and refresh
 * depend on the view having been created.
 */
package app.sticker

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.art.ArtContext
import app.art.RenderFrameAction
import app.art.edit.filter.AnimationFilter
import app.base.BaseViewModelFragment
import app.crash.Logger
import g.h.a.k.editor.EditFeature
import g.h.a.k.editor.EditorPage
import app.resource.effect.model.StickerResource
import app.themestore.ThemeItem
import app.themestore.list.GroupAdapter
import app.themestore.list.ThemeStoreAdapter
import app.themestore.list.ThemeStoreSyncController
import app.unlock.UnlockRouter
import app.unlock.model.UnlockType
import app.base.onClick
import java.util.concurrent.ConcurrentHashMap

class StickerFragment(
    val isSelectable: Boolean = true,
    private val layoutId: Int = R.layout.photo_sticker_fragment,
    val artContext: ArtContext = ArtContext.instance
): BaseViewModelFragment<StickerViewModel2>(), EditorPage {
    /**
     * Assigned in onViewCreated; because it is lateinit, reading it earlier throws.
     */
    protected lateinit var helper: ThemeStoreSyncController
    /**
     * Both adapters are lazy and are first built when onViewCreated hands them to helper.
     */
    private val itemAdapter: ThemeStoreAdapter by lazy(
        StickerRendererLazy(this)
    )
    private val groupAdapter: GroupAdapter by lazy(
        DefaultEffectFactory
    )
    /**
     * The callback runs only inside onViewCreated, so one set after the view exists waits for the
     * next view creation.
     */
    override fun setCallback(callback: () -> Unit) {
        pendingAction = callback
    }
    override fun getOverlay(): ThemeStoreSyncController? = helper

    override fun getLayoutId(): Int? = layoutId
    /**
     * Takes the first collected element's gif_tag param and strips the prefix that
     * toElementTag("") yields. The rest is parsed as an item id, so the prefix followed by 42
     * gives 42. A missing element or tag, or a non-numeric rest, gives null, which is still passed
     * to refreshItem.
     */
    override fun refresh() {
        val lastChoosedElement = stickerViewModel.collectStickerElements()
            .firstOrNull() as AnimationFilter?
        val lastChoosed = lastChoosedElement?.getParam("gif_tag") as String? ?: ""
        val lastChoosedItemID = lastChoosed.replace(stickerViewModel.toElementTag(""), "")
            .toIntOrNull()

        getOverlay()?.refreshItem(lastChoosedItemID)
    }
    override fun releaseViews() {

    }

    /**
     * Builds and collects canvas elements, while the inherited viewModel (StickerViewModel2)
     * fetches resources.
     */
    private val viewModelDelegate: StickerViewModel by lazy(StickerViewModelProvider(this))
    val stickerViewModel: StickerViewModel
        get() = viewModelDelegate
    /**
     * Shared holder written by the close, clear, cleared and VIP paths below.
     */
    private val clickEventHolder by lazy(SharedViewModelProvider(this))

    /**
     * Keys are ids with a fetch in flight; only key presence matters, the value is always true.
     */
    private val pendingDownloads = ConcurrentHashMap<Int, Boolean>()
    private var pendingAction: () -> Unit = EmptyAction


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.sticker_item_recycler_view)
        val groupRecyclerView = view.findViewById<RecyclerView>(R.id.sticker_group_recycler_view)

        // The close icon and the clear layout both reset selectedTypeState to null; either view
        // may be absent from the layout, hence the safe calls.
        view.findViewById<ImageView>(R.id.close_iv)?.let {
            it.onClick {
                clickEventHolder.selectedTypeState.setValueWithTrace(null)
            }
        }
        view.findViewById<View>(R.id.clear_iv_layout)?.let {
            it.onClick {
                clickEventHolder.selectedTypeState.setValueWithTrace(null)
            }
        }

        // Must precede setListener and refreshItem below, which both go through helper.
        helper = ThemeStoreSyncController(
            requireContext(),
            viewModel.defaultResourceGroup,
            itemAdapter,
            groupAdapter,
            recyclerView,
            groupRecyclerView
        )

        helper.setListener(object : ThemeStoreSyncController.ThemeStoreListener {

            override fun onCleared() {

                Logger.logChunked(
                    "StickerFragment",
                    "remove frames"
                )

                clickEventHolder.setSelection(EditFeature.STICKER, null)
                for (layerItem in stickerViewModel.getStickerLayers()) {
                    val elements = layerItem.elementList
                    for (element in elements) {
                        // Only AnimationFilter elements carry frames; other element types are left
                        // untouched.
                        if (element is AnimationFilter) {
                            // 传入空数组原始数据未释放
                            element.setFrames(emptyList(), "")
                        }
                    }
                }
                // 释放原始数据
                ArtContext.instance.withGpuImage(RenderFrameAction)
            }

            override fun onItemClicked(position: Int, themeStoreItem: ThemeItem) {
                // A locked VIP item is still fetched and applied, but its id is recorded as the
                // STICKER selection. The success path resets the selection to null only for free
                // items or subscribers, so a locked item's id stays selected.
                if (themeStoreItem.isVip &&
                    (!UnlockRouter.isSubscribed())) {
                    clickEventHolder.setSelection(EditFeature.STICKER, themeStoreItem.id)
                }
                // A repeat click on an id whose fetch is still running is ignored.
                if (pendingDownloads.containsKey(themeStoreItem.id)) {
                    return
                }

                pendingDownloads[themeStoreItem.id] = true
                // StickerViewModel2 posts every callback on the main dispatcher, so the adapter,
                // toast and helper calls below run on the main thread.
                viewModel.getResourceById(themeStoreItem.id, object : StickerViewModel2.ResourceCallback {
                    override fun onProgress(progress: Int) {
                        itemAdapter.updateProgress(themeStoreItem.id, progress)
                        Logger.logChunked(
                            "StickerFragment",
                            "get sticker ${themeStoreItem.id} in progress $progress"
                        )
                    }

                    override fun onError() {
                        Logger.logChunked(
                            "StickerFragment",
                            "get sticker ${themeStoreItem.id} error"
                        )
                        // Dropping the id lets the user retry the same item.
                        pendingDownloads.remove(themeStoreItem.id)
                        itemAdapter.clearProgress(themeStoreItem.id)
                        Toast.makeText(
                            requireContext(),
                            R.string.download_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onSuccess(resource: StickerResource) {
                        Logger.logChunked(
                            "StickerFragment",
                            "get sticker ${themeStoreItem.id} success"
                        )
                        pendingDownloads.remove(themeStoreItem.id)
                        // Only the latest click is applied. If position 3 is tapped, then position
                        // 5 before 3's fetch finishes, 3's result is discarded here. Its id has
                        // already left pendingDownloads, so it can be clicked again.
                        if (position != helper.itemAdapter.lastClickedPosition) {
                            Logger.logChunked(
                                "StickerFragment",
                                "get sticker ${themeStoreItem.id} success, but not the last choose"
                            )
                            return
                        }

                        Logger.logChunked(
                            "StickerFragment",
                            "get sticker ${themeStoreItem.id} success, is last choose. Insert elements"
                        )

                        // A resource with no sticker info is handled like a download error:
                        // progress is cleared and the error toast shown.
                        if (resource.stickerInfoList.isEmpty()) {
                            Logger.logChunked(
                                "StickerFragment",
                                "get sticker ${themeStoreItem.id} error"
                            )
                            pendingDownloads.remove(themeStoreItem.id)
                            helper.itemAdapter.clearProgress(themeStoreItem.id)
                            Toast.makeText(
                                requireContext(),
                                R.string.download_error,
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        Logger.logChunked(
                            "StickerFragment",
                            "select ${themeStoreItem.id} (index = $position) is in main thread: " +
                                    "${Looper.myLooper() == Looper.getMainLooper()}"
                        )
                        // Elements are built before RenderFrameAction re-renders, so the rendered
                        // frame includes them; the list highlight follows once they are applied.
                        stickerViewModel.buildStickerElements(resource)
                        ArtContext.instance.withGpuImage(RenderFrameAction)
                        helper.highlightItem(position)

                        if (!themeStoreItem.isVip || (UnlockRouter.isSubscribed())) {
                            clickEventHolder.setSelection(EditFeature.STICKER, null)
                        }
                    }
                })
            }

            override fun onItemSelected(themeStoreItem: ThemeItem) {
            }
        })

        // Restores the list mark for the last sticker element already on the canvas. Its tag is
        // stripped of the toElementTag("") prefix and parsed with toInt. Unlike refresh, a
        // non-numeric rest throws here, and the catch logs the tag instead of failing view
        // creation.
        if (stickerViewModel.collectStickerElements().isNotEmpty()) {
            val lastChoosedElement = stickerViewModel.collectStickerElements()
                .last() as AnimationFilter
            try {
                val lastChoosed = lastChoosedElement.tag
                val defaultItemID = lastChoosed.replace(stickerViewModel.toElementTag(""), "")
                    .toInt()
                helper.refreshItem(defaultItemID)
            } catch (e: Exception) {
                Logger.logChunked(
                    "StickerFragment",
                    "default element tag(" + lastChoosedElement.tag + ") not valid, "
                            + e.message
                )
            }
        }
        // Runs after helper exists and the previous selection has been restored.
        pendingAction()
        // Observed with the view lifecycle, so observation ends with the view. A subscription
        // unlock rebinds all items against the new subscription state.
        UnlockRouter.resultEvent.observe(this.viewLifecycleOwner) {
            if (it.unlockType == UnlockType.Unlock_Subscribe && it.isUnlock) {
                itemAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
