/*
 * Reacts to element animator callbacks from the edit screen and sends each resource change to the
 * matching view model on the activity. For sticker and filter changes, a null resource id clears
 * that feature's overlay selection; otherwise the change builds sticker elements or a filter
 * layer. An art change raises the loading flag and fetches an art bitmap. ObterenBitmapCallback
 * then either composes the bitmap with the cutout, puts it on the art layer and renders, or
 * restores the previous art selection and shows a toast. onEnd hands the temporary sticker
 * mixtures to the canvas before removing the temporary layers.
 */
package app.edit.obteren

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import app.art.ArtContext
import app.art.MixtureElement
import app.art.RenderFrameAction
import app.art.edit.filter.getAttachTag
import app.obteren.ArtViewModel
import app.dynamic.ui.ElementAnimator
import g.h.a.k.editor.EditFeature
import app.sticker.StickerViewModel
import app.image.BitmapEffects
import app.resource.effect.model.FilterArtResource
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.MusicResource
import app.resource.effect.model.StickerResource
import app.themestore.ItemType
import app.themestore.ThemeItem
import app.themestore.ThemeStoreHelper
import com.dordedex.snapcam.R
import com.dordedex.snapcam.edit.EditActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ObterenResourceListener(private val editActivity: EditActivity) : ElementAnimator.Callback {

    override fun onStart() {
    }

    override fun onStop() {
        // Stopping the animation drops every filter layer that the filter view model has added.
        editActivity.filterViewModel.removeFilterLayers()
    }

    override fun onEnd() {
        val viewModel = editActivity.dynamicViewModel
        // 把分类的临时Mixture交付stack管理
        val mixtureList = ArrayList<MixtureElement>().apply {
            // Category "-1" is detached before "1", and a category with no mixture is skipped.
            // Detaching happens before any temporary layer is removed.
            viewModel.findStickerMixture("-1")?.apply(::add)
            viewModel.findStickerMixture("1")?.apply(::add)
        }
        for (mixture in mixtureList) {
            viewModel.canvas.detachMixture(mixture)
        }

        // 移除分类临时图层
        for (layer in viewModel.getStickerLayers()) {
            viewModel.canvas.removeLayer(layer)
        }
    }

    override fun onTypeChanged(resource: StickerResource) {
        // 移除选择
        if (resource.resourceId == null) {
            // If the fragment or its overlay is absent, the safe calls make this do nothing.
            editActivity.pagerAdapter.run {
                getFragment(getPosition(EditFeature.STICKER))?.getOverlay()?.scrollToItem(null)
            }
        } else {
            val viewModel = editActivity.dynamicViewModel
            viewModel.buildStickerElements(resource)
        }
    }

    override fun onAnimationChanged(resource: FilterArtResource) {
        // Loading is cleared later by ObterenBitmapCallback, in either onSuccess or onArtFailed.
        editActivity.viewModel.loadingState.setValueWithTrace(true)
        // A missing theme item clears the ART overlay selection and requests no bitmap.
        val item = ThemeStoreHelper.itemById[resource.index]
        if (item != null) {
            editActivity.artViewModel.getArtBitmap(item, ObterenBitmapCallback(item))
        } else {
            editActivity.pagerAdapter.run {
                getFragment(getPosition(EditFeature.ART))?.getOverlay()?.scrollToItem(null)
            }
        }
    }

    override fun onStyleChanged(resource: FilterNormalResource) {
        // 移除选择
        if (resource.resourceId == null) {
            editActivity.pagerAdapter.run {
                getFragment(getPosition(EditFeature.FILTER))?.getOverlay()?.scrollToItem(null)
            }
        } else {
            editActivity.filterViewModel.createFilterLayer(resource)
        }
    }

    override fun onPropertyChanged(resource: MusicResource) {
    }

    override fun onReset() {
        // A reset clears the art layer's foreground by passing null for both the bitmap and the
        // tag.
        editActivity.artViewModel.getArtLayer().setForeground(null, null)
    }

    /**
     * Bound to one theme item, so the resource built on success carries that item's id and cartoon
     * flag.
     */
    inner class ObterenBitmapCallback(private val item: ThemeItem) : ArtViewModel.ArtCallback {
        override fun onSuccess(bitmap: Bitmap) {
            // Composing and applying the bitmap run on IO. Clearing loading and RenderFrameAction are
            // posted back to Main.
            editActivity.viewModel.viewModelScope.launch(Dispatchers.IO) {
                // 合并原图抠图部分
                val cutoutBitmap = editActivity.cutoutViewModel.history.value?.let {
                    // SRC_IN keeps art pixels only where the cutout has content; if the history
                    // has no value, the art bitmap is used as is.
                    BitmapEffects.composeBitmaps(bitmap, it, mode = PorterDuff.Mode.SRC_IN)
                } ?: bitmap
                // 添加到动画图层
                editActivity.artViewModel.setArtLayer(
                        FilterArtResource(
                                item.id.toString(), 100f, cutoutBitmap,
                                item.itemType == ItemType.CARTOON_FILTER
                        )
                )
                // Posted only after setArtLayer returns, so loading stays on until the layer is
                // set and the frame is requested.
                launch(Dispatchers.Main) {
                    ArtContext.instance.withGpuImage(RenderFrameAction)
                    editActivity.viewModel.loadingState.setValueWithTrace(false)
                }
            }
        }

        override fun onArtFailed() {
            // 关闭loading
            editActivity.viewModel.loadingState.setValueWithTrace(false)
            // 清除动画Tab的选择
            val editFeature = EditFeature.ART
            // Clearing the ART entry also moves nothing else in the selection order.
            editActivity.viewModel.setSelection(editFeature, null)
            val overlay = editActivity.pagerAdapter.run {
                getFragment(getPosition(editFeature))?.getOverlay()
            }

            // 选择上一个资源
            val lastTag = editActivity.artViewModel.getLayerList().lastOrNull()?.getAttachTag()
            if (lastTag.isNullOrEmpty()) {
                // With no previous tag, the overlay scrolls to -1.
                overlay?.smoothScrollToItem(-1)
            } else {
                // If the rest of the tag after the prefix is not numeric, position is null, so
                // scrollToItem(null) clears the choice and no smooth scroll follows; a rest of
                // "12" scrolls to item 12 and then smooth-scrolls there.
                val position = editActivity.artViewModel.removeTagPrefix(lastTag).toIntOrNull()
                overlay?.scrollToItem(position)
                if (position != null) {
                    overlay?.smoothScrollToItem(position)
                }
            }

            // The toast appears after the overlay has been restored.
            Toast.makeText(editActivity, R.string.msg_base_invalid_image, Toast.LENGTH_SHORT).show()
        }
    }
}
