/*
 * Shows a two-level store of dynamic effects (a group list and an item list kept in step by
 * ThemeStoreSyncController) and applies the effect chosen there to the shared editing canvas. A
 * click downloads the resource on an IO coroutine through DynamicViewModel and reports progress,
 * failure or success. On success the canvas is rebuilt from it: either a 3D resource that animates
 * the existing sticker and mask elements, or a dynamic resource whose layer list adds template
 * layers and animates person and sticker layers. Results for items that are no longer the last
 * clicked one are dropped. Canvas and selection state live in activity-scoped view models, so
 * other editor pages of the activity see every change.
 */
package app.dynamic.ui

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.art.AnimatedElement
import app.art.ArtContext
import app.art.ContentLayer
import app.art.MixtureElement
import app.art.RenderFrameAction
import app.art.edit.filter.AnimationFilter
import app.art.edit.filter.BitmapLayerFilter
import app.art.edit.filter.BitmapLayerFilter.Companion.setBitmap
import app.base.BaseViewModelFragment
import app.crash.Logger
import g.h.a.k.editor.EditFeature
import g.h.a.k.editor.EditorPage
import app.edit.obteren.EditViewModel
import app.resource.effect.ElementContainer
import app.resource.effect.model.D3DResource
import app.resource.effect.model.DynamicResource
import app.resource.effect.model.FilterArtResource
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.LayerType
import app.resource.effect.model.MusicResource
import app.resource.effect.model.StickerResource
import app.speed.SpeedFragment
import app.themestore.ThemeItem
import app.themestore.list.GroupAdapter
import app.themestore.list.ThemeStoreAdapter
import app.themestore.list.ThemeStoreSyncController
import app.unlock.UnlockRouter
import app.unlock.model.UnlockType
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Editor page for dynamic effects. The layout given as layoutId must contain the rv_item and
 * rv_group recycler views; the two reset buttons are optional. The artContext given here is the
 * one the element animator is tied to.
 */
class DynamicFragment(
    private val autoSelect: Boolean = true,
    @LayoutRes private val layoutId: Int = R.layout.fragment_dynamic,
    val artContext: ArtContext = ArtContext.instance,
) : BaseViewModelFragment<DynamicViewModel>(), EditorPage {
    /**
     * Lazy, so the context is first read in onViewCreated, when the fragment is attached.
     */
    private val dynamicAdapter by lazy {
        ThemeStoreAdapter(requireContext())
    }
    /**
     * Created on first access in onViewCreated and handed to the sync controller along with the
     * item adapter.
     */
    private val groupDecoration by lazy { GroupAdapter() }
    /**
     * Assigned in onViewCreated; reading it earlier, through getOverlay for example, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var helper: ThemeStoreSyncController
    /**
     * Runs once, at the end of onViewCreated. A no-op until setCallback replaces it.
     */
    private var callback: () -> Unit = {}

    /**
     * Only an action set before onViewCreated runs, because the stored callback is invoked from
     * there and nowhere else.
     */
    override fun setCallback(action: () -> Unit) {
        callback = action
    }

    /**
     * Exposes the controller that keeps the group and item lists in step; valid only after
     * onViewCreated.
     */
    override fun getOverlay(): ThemeStoreSyncController {
        return helper
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun refresh() {

    }

    /**
     * Both view models are activity-scoped, so canvas and selection state are shared with other
     * fragments of the same activity. The animator is tied to this page's artContext on first use.
     */
    private val elementAnimator: ElementAnimator by lazy { ViewModelProvider(requireActivity())[ElementAnimator::class.java].apply { attachContext(artContext) } }
    private val stateHolder: EditViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both lists are read into non-null types, so a layout without rv_item or rv_group fails
        // here with a NullPointerException. The reset views are nullable and may be absent.
        val itemRv: RecyclerView = view.findViewById(R.id.rv_item)
        val groupRv: RecyclerView = view.findViewById(R.id.rv_group)
        val ivDynamicOne: ImageView? = view.findViewById(R.id.iv_dynamic_one)
        // Both buttons clear the selected feature.
        ivDynamicOne?.setOnClickListener {
            // Null in the shared selected-type state means no feature is selected, so other pages
            // watching that state see the page closed.
            stateHolder.selectedTypeState.setValueWithTrace(null)
        }
        val ivDynamicTwo: View? = view.findViewById(R.id.iv_reset_two)
        ivDynamicTwo?.setOnClickListener {
            stateHolder.selectedTypeState.setValueWithTrace(null)
        }

        // The controller gets the template data from this page's view model together with both
        // adapters and both lists, and drives the lists from that data.
        helper = ThemeStoreSyncController(
            requireContext(),
            viewModel.templates,
            dynamicAdapter,
            groupDecoration,
            itemRv, groupRv,
        )
        // The controller reports clears, selections and clicks here; every change to the canvas in
        // this page starts from one of these three callbacks.
        helper.setListener(object : ThemeStoreSyncController.ThemeStoreListener {
            // Undoes an applied effect. It mirrors the setup used for a dynamic resource in
            // onSuccess and removes the dynamic layers, then renders a frame.
            override fun onCleared() {
                Logger.logChunked(
                    TAG,
                    "remove effect"
                )
                // The double-bang throws if the fallback bitmap is still null when the user clears
                // the effect.
                elementAnimator.getBackgroundLayer()?.setBitmap(
                    stateHolder.fallbackBitmap!!
                )
                elementAnimator.setMixEnabled(true)
                stateHolder.setSelection(EditFeature.DYNAMIC, null)
                elementAnimator.clearDynamicLayers()
                elementAnimator.setMaskTouchable(false)
                ArtContext.instance.withGpuImage(RenderFrameAction)
            }

            // Publishes the item type together with every animated element found on the canvas
            // through the shared layers state, so other pages can offer controls for exactly those
            // elements.
            override fun onItemSelected(themeStoreItem: ThemeItem) {
                // collect every element on the canvas that carries an animation
                val animatedElements = ArrayList<AnimatedElement<*>>()
                elementAnimator.canvas.layerList.forEach { layer ->
                    animatedElements.addAll(layer.elements.filter { it.animation != null })
                }
                stateHolder.layersState.setValueWithTrace(
                    themeStoreItem.itemType to animatedElements
                )
            }

            // Starts a download for the clicked item and applies it when it arrives. The position
            // is used later to tell whether the result is still wanted.
            override fun onItemClicked(
                position: Int,
                themeStoreItem: ThemeItem
            ) {
                // A VIP item the user has not unlocked is marked selected at once, before loading
                // starts and even if a load for it is already running; onSuccess then leaves that
                // selection in place.
                if (themeStoreItem.isVip && !UnlockRouter.isSubscribed()) {
                    stateHolder.setSelection(EditFeature.DYNAMIC, themeStoreItem.id)
                }
                // A second click on an item that is still loading is ignored. The entry is removed
                // on both failure and success, so the item can be fetched again afterwards.
                if (loadingIds.containsKey(themeStoreItem.id)) {
                    return
                }
                loadingIds[themeStoreItem.id] = true
                val id = themeStoreItem.id
                // The view model is captured in a local so that the coroutine and the callback use
                // one instance. The coroutine lives in viewModelScope, which is cancelled when
                // that view model is cleared.
                val dynamicViewModel = viewModel
                // The fetch runs on an IO thread; the callbacks below may run there as well, as
                // the main-looper check in onSuccess logs.
                dynamicViewModel.viewModelScope.launch(Dispatchers.IO) {
                    dynamicViewModel.getResourceById(id, object : DynamicViewModel.Callback {

                        // The adapter keys progress by item id, not by position, so progress still
                        // shows after the list scrolls.
                        override fun onProgress(progress: Int) {
                            dynamicAdapter.updateProgress(themeStoreItem.id, progress)
                            Logger.logChunked(
                                TAG,
                                "get filter ${themeStoreItem.id} bitmap in progress $progress"
                            )
                        }

                        // Frees the item for another try, removes its progress display and tells
                        // the user the list failed to load.
                        override fun onFailure() {
                            Logger.logChunked(
                                TAG,
                                "get filter ${themeStoreItem.id} bitmap error"
                            )
                            // Removed before anything else, so a later click on the same item
                            // starts a new fetch.
                            loadingIds.remove(themeStoreItem.id)
                            dynamicAdapter.clearProgress(themeStoreItem.id)
                            Toast.makeText(
                                requireContext(),
                                R.string.content_list_error_hint,
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }

                        // Applies a downloaded resource to the canvas, then renders one frame,
                        // highlights the item and settles the selection.
                        override fun onSuccess(resource: ElementContainer) {
                            Logger.logChunked(TAG, "get dynamic ${themeStoreItem.id} success")
                            // Cleared before the staleness check, so a result that is thrown away
                            // does not leave the item marked as loading.
                            loadingIds.remove(themeStoreItem.id)
                            // Drops results for items that were overtaken. Example: a user clicks
                            // position 3, then position 5 before 3 finishes; when 3 arrives,
                            // lastClickedPosition is 5, so nothing is applied. Clicking 3 again
                            // later fetches it anew.
                            if (position != helper.itemAdapter.lastClickedPosition) {
                                Logger.logChunked(
                                    TAG,
                                    "get dynamic ${themeStoreItem.id} success, but not the last choose"
                                )
                                return
                            }
                            Logger.logChunked(
                                TAG,
                                "get dynamic ${themeStoreItem.id} success, is last choose. Insert elements"
                            )
                            Logger.logChunked(
                                TAG,
                                "select ${themeStoreItem.id} (index = $position) is in main thread: ${Looper.myLooper() == Looper.getMainLooper()}"
                            )
                            // Read once; every later call is null-safe, so with no listener the
                            // canvas is still rebuilt but nothing is notified.
                            val listener = elementAnimator.listener
                            // A dynamic resource draws on the fallback background with a fixed
                            // mask and mixing on. Otherwise the background is removed, the mask
                            // can be moved by touch and mixing is off.
                            if (resource.isDynamic()) {
                                elementAnimator.getBackgroundLayer()?.setBitmap(
                                    stateHolder.fallbackBitmap
                                )
                                elementAnimator.resetMaskMatrix()
                                elementAnimator.setMaskTouchable(false)
                                elementAnimator.setMixEnabled(true)
                            } else {
                                elementAnimator.getBackgroundLayer()?.setBitmap(null)
                                elementAnimator.setMaskTouchable(true)
                                elementAnimator.setMixEnabled(false)
                            }
                            // Layers from the previous effect go before new ones are added, so
                            // effects do not stack when items are switched.
                            elementAnimator.clearDynamicLayers()
                            val elements = mutableListOf<AnimatedElement<*>>()
                            // A 3D resource adds no layers. It forwards its element resources to
                            // the listener and then animates the sticker and mask elements that
                            // are already on the canvas.
                            if (resource is D3DResource) {
                                resource.getElements().forEach {
                                    when (it) {
                                        is StickerResource -> listener?.onTypeChanged(it)
                                        is MusicResource -> listener?.onPropertyChanged(it)
                                        is FilterNormalResource -> listener?.onStyleChanged(it)
                                        is FilterArtResource -> listener?.onAnimationChanged(it)
                                        else -> {}
                                    }
                                }
                                // Each of the filter, art-filter and sticker kinds that the
                                // resource lacks is sent as a new default instance, so values left
                                // over from the previous item are replaced.
                                if (resource.getElements().filterIsInstance<FilterNormalResource>()
                                        .isEmpty()
                                ) {
                                    listener?.onStyleChanged(FilterNormalResource())
                                }
                                if (resource.getElements().filterIsInstance<FilterArtResource>()
                                        .isEmpty()
                                ) {
                                    listener?.onAnimationChanged(FilterArtResource())
                                }
                                if (resource.getElements().filterIsInstance<StickerResource>().isEmpty()
                                ) {
                                    listener?.onTypeChanged(StickerResource())
                                }
                                // Layers are matched by a tag substring. A layer that is missing,
                                // or that has no element with the given tag, simply adds nothing
                                // to the list.
                                elementAnimator.canvas.layerList.find {
                                    it.tag.contains("Sticker_Layer_1")
                                }?.let {
                                    elementAnimator.getElementByTag(it, "Sticker_Element")?.let(
                                        elements::add
                                    )
                                }
                                elementAnimator.canvas.layerList.find {
                                    it.tag.contains("Sticker_Layer_-1")
                                }?.let {
                                    elementAnimator.getElementByTag(it, "Sticker_Element")?.let(
                                        elements::add
                                    )
                                }
                                elementAnimator.canvas.layerList.find {
                                    it.tag.contains("layer_mask")
                                }?.let {
                                    elementAnimator.getElementByTag(it, "element_mask")?.let(
                                        elements::add
                                    )
                                }
                                val d3d = resource
                                // All three codes read from d3dInfo are turned into animation
                                // arguments. Any code outside the listed cases falls through to
                                // the else branch.
                                elementAnimator.applyAnimationType(
                                    elements,
                                    when (d3d.d3dInfo.direction) {
                                        0 -> SpeedFragment.Direction.Horizontal
                                        1 -> SpeedFragment.Direction.Vertical
                                        else -> SpeedFragment.Direction.Spin
                                    },
                                    when (d3d.d3dInfo.range) {
                                        0 -> .5f
                                        1 -> 1f
                                        else -> 2f
                                    },
                                    when (d3d.d3dInfo.speed) {
                                        0f -> 2f
                                        1f -> 1f
                                        else -> .5f
                                    }
                                )
                            } else {
                                // dynamicFilterIndex numbers template layers in the order they are
                                // created. isFrontMixture turns false once a person layer is met.
                                // behindMixtureShift counts the layers placed behind the mixture
                                // since then.
                                var dynamicFilterIndex = 0
                                var isFrontMixture = true
                                var behindMixtureShift = 0
                                // Any resource that is not a D3DResource must be a
                                // DynamicResource; any other type throws ClassCastException here.
                                val dynamic = resource as DynamicResource
                                // Layers are handled in list order, because the order decides
                                // which ones go in front of the mixture and which go behind it.
                                // Layers whose type is null are skipped.
                                dynamic.dynamicInfo.layerInfoList.forEach { dynamicLayer ->
                                    val type = dynamicLayer.type ?: return@forEach
                                    // layers after the mask go behind the mixture, each one step further
                                    val targetIndex = when (type) {
                                        // Trace, with mixtureIndex() returning m each time, for
                                        // the list template A, person, template B, sticker,
                                        // template C. A targets m. The person targets m and sets
                                        // the flag. B targets m+1+0, and the shift becomes 1. The
                                        // sticker raises the shift to 2. C targets m+1+2 = m+3.
                                        LayerType.STICKER -> {
                                            if (isFrontMixture) {
                                                elementAnimator.mixtureIndex()
                                            } else {
                                                behindMixtureShift++
                                                elementAnimator.mixtureIndex() + 1
                                            }
                                        }

                                        // The person layer itself stays at the mixture index; only
                                        // the layers that follow it move behind.
                                        LayerType.PERSON -> {
                                            isFrontMixture = false
                                            elementAnimator.mixtureIndex()
                                        }

                                        LayerType.TEMPLATE -> {
                                            if (isFrontMixture) {
                                                elementAnimator.mixtureIndex()
                                            } else {
                                                // The post-increment gives each later template its
                                                // own slot, one step further back than the one
                                                // before.
                                                elementAnimator.mixtureIndex() + 1 + behindMixtureShift++
                                            }
                                        }
                                    }
                                    // Duration is shared by all layers of the resource; when it is
                                    // absent, 0 is passed to parseEffectsMask.
                                    val duration = dynamic.dynamicInfo.duration
                                    val animationConfigs = dynamicLayer.animationConfigs
                                    when (type) {
                                        LayerType.TEMPLATE -> {
                                            // A template layer without a bitmap adds nothing to
                                            // the canvas, and it does not use up a
                                            // dynamicFilterIndex number.
                                            dynamicLayer.bitmap?.let {
                                                // When resourceId is null an empty tag is used.
                                                // Every template of one resource shares this element
                                                // tag; only the layer and mixture names differ by
                                                // index.
                                                val tag = dynamic.resourceId ?: ""
                                                // The post-increment numbers layers from 0. Example:
                                                // the second template with a bitmap gets
                                                // Dynamic_Layer_1 and Dynamic_Mixture_1.
                                                val index = dynamicFilterIndex++
                                                val contentLayer = elementAnimator.artContext.createLayer(
                                                    ContentLayer::class.java,
                                                    "Dynamic_Layer_$index"
                                                )
                                                    .also { layer ->
                                                        elementAnimator.canvas.addLayer(layer)
                                                        // The pair names the layer this mixture blends; its
                                                        // first member is null.
                                                        val mixture = elementAnimator.artContext.createMixture(
                                                            MixtureElement::class.java,
                                                            "Dynamic_Mixture_$index",
                                                            null to ("Dynamic_Layer_$index")
                                                        )
                                                        // Placed at the slot worked out above, so the layer
                                                        // draws in front of or behind the person as the list
                                                        // order requires.
                                                        elementAnimator.canvas.insertMixture(
                                                            mixture,
                                                            targetIndex
                                                        )
                                                    }
                                                // Each template becomes one bitmap element sized by
                                                // the layer info, with width, height and position
                                                // each falling back to 0 when missing.
                                                val element = elementAnimator.artContext.createElement(
                                                    BitmapLayerFilter::class.java,
                                                    "Dynamic_Element_$tag",
                                                ).apply {
                                                    setBitmap(
                                                        it,
                                                        dynamicLayer.width ?: 0f,
                                                        dynamicLayer.height ?: 0f
                                                    )
                                                    saveParam(
                                                        "position",
                                                        (dynamicLayer.x ?: 0f) to
                                                                (dynamicLayer.y ?: 0f)
                                                    )
                                                    // Added at index 0 and also collected into elements,
                                                    // then animated with the layer's configs.
                                                    contentLayer.addElement(
                                                        this,
                                                        0
                                                    )
                                                    elements.add(this)
                                                }
                                                elementAnimator.parseEffectsMask(
                                                    element,
                                                    contentLayer,
                                                    animationConfigs,
                                                    duration ?: 0f
                                                )
                                            }
                                        }

                                        // Person layers animate the existing mask element instead
                                        // of creating one. This requires a layer tagged layer_mask
                                        // that holds at least one element; otherwise the
                                        // double-bang or first() throws.
                                        LayerType.PERSON -> {
                                            // Looked up by tag through canvas.findByTag here,
                                            // unlike the sticker branches, which search layerList
                                            // by tag substring.
                                            val maskLayer =
                                                elementAnimator.canvas.findByTag<ContentLayer>("layer_mask")!!
                                            val maskElement: AnimatedElement<*> =
                                                maskLayer.elements.first()
                                            elementAnimator.parseEffectsMask(
                                                maskElement,
                                                maskLayer,
                                                animationConfigs,
                                                duration ?: 0f
                                            )
                                        }

                                        LayerType.STICKER -> {
                                            // The sticker index is a string; only "-1" and "1" are
                                            // handled, and any other value leaves the canvas
                                            // unchanged for that layer.
                                            if (dynamicLayer.index == "-1") {
                                                val tag = "Sticker_Layer_-1"
                                                elementAnimator.run {
                                                    if (canvas.layerList.any {
                                                            it.tag.contains(
                                                                tag
                                                            )
                                                        }) {
                                                        // The layer is known to exist from the any() check
                                                        // just above, so first() cannot throw here.
                                                        val contentLayer = canvas.layerList.first {
                                                            it.tag.contains(tag)
                                                        }
                                                        val element = getElementByTag(
                                                            contentLayer,
                                                            "Sticker_Element"
                                                        )
                                                        // An existing sticker element is reused and animated
                                                        // again; when there is none, a new animation element
                                                        // is added at index 0 of the existing layer.
                                                        if (element != null) {
                                                            elements.add(element)
                                                            parseEffectsMask(
                                                                element,
                                                                contentLayer,
                                                                animationConfigs,
                                                                duration ?: 0f
                                                            )
                                                        } else {
                                                            // Created under the same Sticker_Element tag that
                                                            // getElementByTag looks for, so a later item finds
                                                            // and reuses it.
                                                            val stickerElement = artContext.createElement(
                                                                AnimationFilter::class.java,
                                                                "Sticker_Element",
                                                            )
                                                            contentLayer.addElement(
                                                                stickerElement,
                                                                0
                                                            )
                                                            elements.add(stickerElement)
                                                            parseEffectsMask(
                                                                stickerElement,
                                                                contentLayer,
                                                                animationConfigs,
                                                                duration ?: 0f
                                                            )
                                                        }
                                                    } else {
                                                        // No layer for index -1 yet, so the layer, its
                                                        // mixture and its element are all created together.
                                                        val layer = artContext.createLayer(
                                                            ContentLayer::class.java,
                                                            "Sticker_Layer_-1"
                                                        ).also { layer ->
                                                            canvas.addLayer(layer)
                                                        }
                                                        // No index is passed, unlike the mixture for index
                                                        // 1, which is inserted at mixtureIndex().
                                                        canvas.insertMixture(
                                                            artContext.createMixture(
                                                                MixtureElement::class.java,
                                                                "Sticker_Mixture_-1",
                                                                null to ("Sticker_Layer_-1")
                                                            ),
                                                        )
                                                        // Added at index 0 of the new layer before its
                                                        // animation is parsed.
                                                        val element = artContext.createElement(
                                                            AnimationFilter::class.java,
                                                            "Sticker_Element",
                                                        )
                                                        layer.addElement(
                                                            element, 0
                                                        )
                                                        parseEffectsMask(
                                                            element,
                                                            layer,
                                                            animationConfigs,
                                                            duration ?: 0f
                                                        )
                                                    }
                                                }
                                            }
                                            // Mirrors the "-1" branch, with these differences: new
                                            // elements are added with addElement without a
                                            // position, after their effects have been parsed, and
                                            // the new mixture is placed at mixtureIndex().
                                            if (dynamicLayer.index == "1") {
                                                val tag = "Sticker_Layer_1"
                                                if (elementAnimator.canvas.layerList.any {
                                                        it.tag.contains(
                                                            tag
                                                        )
                                                    }) {
                                                    val contentLayer =
                                                        elementAnimator.canvas.layerList.first {
                                                            it.tag.contains(tag)
                                                        }
                                                    val element = elementAnimator.getElementByTag(
                                                        contentLayer,
                                                        "Sticker_Element"
                                                    )
                                                    // Reusing the element keeps its place in the layer;
                                                    // only its animation is replaced through
                                                    // parseEffectsMask.
                                                    if (element != null) {
                                                        elements.add(element)
                                                        elementAnimator.parseEffectsMask(
                                                            element,
                                                            contentLayer,
                                                            animationConfigs,
                                                            duration ?: 0f
                                                        )
                                                    } else {
                                                        // Animated before it is attached, then added to the
                                                        // layer that already exists.
                                                        val e = elementAnimator.artContext.createElement(
                                                            AnimationFilter::class.java,
                                                            "Sticker_Element",
                                                        )
                                                        elements.add(e)
                                                        elementAnimator.parseEffectsMask(
                                                            e,
                                                            contentLayer,
                                                            animationConfigs,
                                                            duration ?: 0f
                                                        )
                                                        contentLayer.addElement(
                                                            e
                                                        )
                                                    }
                                                } else {
                                                    // The new layer is added to the canvas before its
                                                    // mixture is inserted, in the same order used for
                                                    // templates.
                                                    val contentLayer = elementAnimator.artContext.createLayer(
                                                        ContentLayer::class.java,
                                                        "Sticker_Layer_1"
                                                    ).also { layer ->
                                                        elementAnimator.canvas.addLayer(layer)
                                                    }
                                                    // Placed at the current mixture index, which puts it
                                                    // in front of the mixture, like a sticker listed
                                                    // before the person.
                                                    elementAnimator.canvas.insertMixture(
                                                        elementAnimator.artContext.createMixture(
                                                            MixtureElement::class.java,
                                                            "Sticker_Mixture_1",
                                                            null to ("Sticker_Layer_1")
                                                        ),
                                                        elementAnimator.mixtureIndex()
                                                    )
                                                    // Its effects are parsed before it is added to the
                                                    // layer; nothing else in this branch collects it.
                                                    val element = elementAnimator.artContext.createElement(
                                                        AnimationFilter::class.java,
                                                        "Sticker_Element",
                                                    )
                                                    elementAnimator.parseEffectsMask(
                                                        element,
                                                        contentLayer,
                                                        animationConfigs,
                                                        duration ?: 0f
                                                    )
                                                    contentLayer.addElement(
                                                        element
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // Element resources are forwarded only after the layers are built;
                                // each type goes to its own listener method and other types are
                                // ignored.
                                resource.getElements().forEach {
                                    when (it) {
                                        is StickerResource -> listener?.onTypeChanged(it)
                                        is MusicResource -> listener?.onPropertyChanged(it)
                                        is FilterNormalResource -> listener?.onStyleChanged(it)
                                        is FilterArtResource -> listener?.onAnimationChanged(it)
                                        else -> {}
                                    }
                                }
                                // Unlike the 3D branch, which sends defaults, a missing kind here
                                // gets a dedicated listener call: onStop for the normal filter,
                                // onReset for the art filter.
                                if (resource.getElements().filterIsInstance<FilterNormalResource>()
                                        .isEmpty()
                                ) {
                                    listener?.onStop()
                                }
                                if (resource.getElements().filterIsInstance<FilterArtResource>()
                                        .isEmpty()
                                ) {
                                    listener?.onReset()
                                }
                                // onEnd is called only if the resource has no sticker resource and
                                // none of its layers is a sticker layer either.
                                if (resource.getElements().filterIsInstance<StickerResource>()
                                        .isEmpty()
                                ) {
                                    if (dynamic.dynamicInfo.layerInfoList.none {
                                            it.type == LayerType.STICKER
                                        }) {
                                        listener?.onEnd()
                                    }
                                }
                                // A resource without music triggers onStart on the listener.
                                if (resource.getElements().filterIsInstance<MusicResource>().isEmpty()) {
                                    listener?.onStart()
                                }
                            }
                            // One frame is rendered so the rebuilt canvas shows right away,
                            // whichever branch ran.
                            ArtContext.instance.withGpuImage(RenderFrameAction)
                            // The item is highlighted only here, after a successful and
                            // still-current load, not when it is clicked.
                            helper.highlightItem(position)
                            // The empty branch keeps the selection for a VIP item the user has not
                            // unlocked, as set at click time; any other item has its selection
                            // cleared once applied.
                            if (themeStoreItem.isVip && !UnlockRouter.isSubscribed())
                            else stateHolder.setSelection(EditFeature.DYNAMIC, null)
                        }
                    })
                }
            }
        })
        // Runs after the controller is built and its listener is set, so the callback can already
        // use getOverlay.
        callback.invoke()
        // 监听解锁事件
        UnlockRouter.run {
            // Bound to the view lifecycle, so the observer is removed with the view and a new one
            // is registered when the view is created again.
            resultEvent.observe(viewLifecycleOwner, Observer {
                // Only a successful subscribe unlock counts. Every row is then rebound so rows
                // drawn under the old subscription state are redrawn.
                if (it.unlockType == UnlockType.Unlock_Subscribe && it.isUnlock) {
                    dynamicAdapter.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Ids of items being fetched, used to block repeat clicks. It is written on the click path and
     * cleared in callbacks that may run on another thread, hence a concurrent map. Like every
     * property initializer, it is set when the fragment is constructed, before onViewCreated can
     * run.
     */
    private val loadingIds = ConcurrentHashMap<Int, Boolean>()

    override fun releaseViews() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Tag for every log line this page writes through Logger.logChunked.
         */
        private const val TAG = "DynamicFragment"
    }
}
