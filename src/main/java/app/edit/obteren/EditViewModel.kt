/*
 * Holds the edit screen's state as traced live data: the selected feature, a loading flag, the
 * chosen resource id per feature, and the filter element layers. It also holds bitmaps used for
 * masking. Selection changes go through synchronized methods that change one shared map and then
 * publish it. applyMaskLayer creates or reuses a single image filter element in the mask layer and
 * then requests a render frame. initGpuImage hands setup to a job run in the view model scope,
 * which reports through ObterenResultListener.
 */
package app.edit.obteren

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.art.AnimatedElement
import app.art.ArtContext
import app.art.ContentLayer
import app.art.RenderFrameAction
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.getAttachTag
import g.h.a.k.editor.EditFeature
import app.gpu.filter.GpuFilter
import app.livedata.TracedLiveData
import app.render.ScaleType
import app.themestore.ItemType
import jp.co.cyberagent.android.gpuimage.GLXSurfaceView

class EditViewModel : ViewModel() {
    val selectedTypeState = TracedLiveData<EditFeature?>()

    val loadingState = TracedLiveData(false).apply { setValueWithTrace(false) }

    // 记录每个tab项的选择资源id
    val selectionState = TracedLiveData<LinkedHashMap<EditFeature, Int>>(LinkedHashMap())

    // 下面是一个二元组, 内容是每个Filter相关element的集合
    val layersState = TracedLiveData<Pair<ItemType?, List<AnimatedElement<out GpuFilter>>>>(null)

    // 前景虚实化
    var depthBitmap: Bitmap? = null

    // 兜底原图
    var fallbackBitmap: Bitmap? = null

    @Synchronized
    fun setSelection(type: EditFeature, resourceId: Int?) {
        if (resourceId == null) {
            selections.remove(type)
        } else {
            // Removing before putting moves the feature to the end of the insertion order, so the
            // newest choice is last; choosing FILTER, then STICKER, then FILTER again gives the
            // order STICKER, FILTER.
            selections.remove(type)
            selections[type] = resourceId
        }
        selectionState.setValueWithTrace(selections)
    }

    /**
     * This is the map behind selectionState; in the shown code it is changed only by the two
     * synchronized methods.
     */
    val selections = LinkedHashMap<EditFeature, Int>()

    @Synchronized
    fun clearSelections() {
        selections.clear()
        selectionState.setValueWithTrace(selections)
    }

    // 应用为遮罩layer
    fun applyMaskLayer(bitmap: Bitmap, obterenBitmap: Bitmap?) {
        // 1x1 的占位图用兜底原图代替
        var maskBitmap = bitmap
        // fallbackBitmap must already be set when a 1x1 bitmap arrives, or the !! throws.
        if (bitmap.width == 1 && bitmap.height == 1) {
            maskBitmap = fallbackBitmap!!
        }
        val artContext = ArtContext.instance
        // The cast throws if no layer carries the tag "layer_mask".
        val maskLayer = artContext.rootComponent.findByTag<ContentLayer>("layer_mask") as ContentLayer
        // Only the first call creates the element, at index 0, with the depth bitmap and
        // CenterInside scaling; later calls just swap its bitmap, so those parameters keep their
        // first values.
        if (maskLayer.elementList.isEmpty()) {
            artContext.createElement(ImageFilter::class.java, "element_mask").also {
                it.setBitmap(maskBitmap)
                it.saveParam("depth_bitmap", depthBitmap)
                it.saveParam("scale_type", ScaleType.CenterInside)
                maskLayer.addElement(it, 0)
            }
        } else {
            (maskLayer.elementList.firstOrNull() as ImageFilter).also {
                it.setBitmap(maskBitmap)
                // A foreground is set only when obterenBitmap is given and the element already
                // carries an attach tag.
                if (obterenBitmap != null && !it.getAttachTag().isNullOrEmpty()) {
                    it.setForeground(obterenBitmap, it.getAttachTag())
                }
            }
        }
        // A frame is rendered after the element changes so the new mask shows.
        artContext.withGpuImage(RenderFrameAction)
    }

    /**
     * Suspends while the job runs and returns whatever the job's run returns.
     */
    suspend fun initGpuImage(uri: Uri?, listener: ObterenResultListener, surfaceView: GLXSurfaceView, initDefaultStyle: Boolean) =
        InitGpuImageJob(this, uri, listener, surfaceView, initDefaultStyle).run(viewModelScope)

    interface ObterenResultListener {
        fun onSuccess(originalBitmap: Bitmap, segMaskBitmap: Bitmap?, resultBitmap: Bitmap?)
        fun onCancel()
    }
}
