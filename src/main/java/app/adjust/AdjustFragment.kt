/*
 * Drives a panel of eight adjustment buttons that share one SeekBar and a percentage label. A tap
 * reaches onClick, which maps the tapped view to an AdjustType and calls selectFeature. That
 * method marks the chosen button and recomputes every button's dot through refreshDot. It then
 * makes sure the layer filter holds one IntensityFilter for the type, created at intensity 0 on
 * first use, loads the type's stored progress or its baseline into the SeekBar and label, and
 * scrolls the button into view. Stored progress is read from viewModel.values and display numbers
 * from viewModel.adjustedValue, while filters are reached through the activity-scoped
 * adjustViewModel; all views come from findCachedView, which needs the fragment to have a view.
 */
package app.adjust

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.lifecycle.ViewModelProvider
import app.art.ArtContext
import app.art.RenderFrameAction
import app.art.edit.filter.BrightnessFilter
import app.art.edit.filter.ContrastFilter
import app.art.edit.filter.HighlightsFilter
import app.art.edit.filter.IntensityFilter
import app.art.edit.filter.SaturationFilter
import app.art.edit.filter.ShadowsFilter
import app.art.edit.filter.SharpnessFilter
import app.art.edit.filter.TemperatureFilter
import app.art.edit.filter.VignetteFilter
import app.base.BaseViewModelFragment
import app.adjust.AdjustViewModel
import app.base.setOnClickIfNoChild
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import com.dordedex.snapcam.widget.AdjustFeatureView
import kotlin.math.abs

/**
 * Suppresses the lint warning about building TextView text by concatenation, which tv_progress
 * gets in selectFeature as a number followed by "%".
 */
@SuppressLint("SetTextI18n")
class AdjustFragment(artContext: ArtContext = ArtContext.instance) : BaseViewModelFragment<AdjustState>(), View.OnClickListener {

    /**
     * The button and type from the last selectFeature call, null until the first one; in this file
     * it is written only there and read only by the guard that ignores a repeated tap on the same
     * button.
     */
    var selectedFeature: Pair<AdjustFeatureView, AdjustType>? = null

    /**
     * Scoped to the activity through ViewModelProvider(requireActivity()), so fragments of one
     * activity share the instance; the lazy block runs on first read, and requireActivity throws
     * there if the fragment is not attached yet.
     */
    val adjustViewModel: AdjustViewModel by lazy {
        ViewModelProvider(requireActivity()).get(AdjustViewModel::class.java).apply {
            // Runs once per fragment instance rather than once per ViewModel, so a ViewModel that
            // outlives a recreated fragment receives attachContext again from the new fragment.
            attachContext(artContext)
        }
    }


    /**
     * The layout must contain every id looked up in this class, because a missing id makes
     * findCachedView return null and the !! at the call site throw.
     */
    override fun getLayoutId() = R.layout.fragment_adjust

    @SuppressLint("SetTextI18n")
    fun selectFeature(view: AdjustFeatureView, adjustType: AdjustType) {
        // Re-selecting the current button does nothing at all: no state toggle, no dot refresh, no
        // filter lookup, no SeekBar reset and no render request. The check uses ==, so it relies
        // on onClick passing the same cached view object each time.
        if (selectedFeature?.first == view) return
        // Set before the branches below run; everything after this line reads the type from the
        // parameter, not from this field.
        selectedFeature = view to adjustType
        // clear other selected item
        when (adjustType) {
            // Each branch passes !view.isSelected to the tapped type's button and false to the
            // other seven, then refreshes all eight dots with view as the selected one. The
            // branches differ only in the order of the updateFeatureState calls, so a new type
            // needs a branch here, a case in onClick and in the filter when below, and a
            // registration in onViewCreated.
            AdjustType.BRIGHTNESS -> {
                // The flag is the inverse of the tapped view's isSelected as read at this moment,
                // before updateFeatureState runs on that same view.
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(!view.isSelected, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                // refreshDot skips any type with no entry in viewModel.values, so those buttons
                // keep their previous dot state; passing view keeps the newly selected button's
                // own dot hidden.
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)
            }
            AdjustType.CONTRAST -> {
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(!view.isSelected, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)
            }
            AdjustType.SATURATION -> {
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(!view.isSelected, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)

            }
            AdjustType.WHITE_BALANCE -> {
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(!view.isSelected, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)
            }
            AdjustType.VIGNETTE -> {
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(!view.isSelected, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)

            }
            AdjustType.SHARPEN -> {
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(!view.isSelected, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)

            }
            AdjustType.HIGH_LIGHT -> {
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(!view.isSelected, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(false, AdjustType.SHADOW)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)

            }
            AdjustType.SHADOW -> {
                findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.updateFeatureState(!view.isSelected, AdjustType.SHADOW)
                findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.updateFeatureState(false, AdjustType.HIGH_LIGHT)
                findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.updateFeatureState(false, AdjustType.SHARPEN)
                findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.updateFeatureState(false, AdjustType.VIGNETTE)
                findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.updateFeatureState(false, AdjustType.WHITE_BALANCE)
                findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.updateFeatureState(false, AdjustType.SATURATION)
                findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.updateFeatureState(false, AdjustType.CONTRAST)
                findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.updateFeatureState(false, AdjustType.BRIGHTNESS)
                refreshDot(view, AdjustType.BRIGHTNESS, findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!)
                refreshDot(view, AdjustType.CONTRAST, findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!)
                refreshDot(view, AdjustType.SATURATION, findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!)
                refreshDot(view, AdjustType.WHITE_BALANCE, findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!)
                refreshDot(view, AdjustType.VIGNETTE, findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!)
                refreshDot(view, AdjustType.SHARPEN, findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!)
                refreshDot(view, AdjustType.HIGH_LIGHT, findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!)
                refreshDot(view, AdjustType.SHADOW, findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!)

            }
        }
        // Runs after the button states and before the SeekBar is set below, so the filter is in
        // place by the time the progress changes. Both the lookup and the creation use
        // toTag(adjustType.des.toString()), which is what lets later selections of the same type
        // find this filter instead of adding another.
        adjustViewModel.apply {
            // check if the filter for this adjust type already exists
            if (getLayerFilter().findElement<IntensityFilter<*>>(toTag(adjustType.des.toString())) == null) {
                // not exists, so create a brand new one
                val filter = when (adjustType) {
                    // The when is used as an expression, so it must cover every AdjustType; adding
                    // an enum constant fails to compile until a filter class is chosen for it
                    // here.
                    AdjustType.BRIGHTNESS -> getContext().createElement(BrightnessFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.CONTRAST -> getContext().createElement(ContrastFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.SATURATION -> getContext().createElement(SaturationFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.WHITE_BALANCE -> getContext().createElement(TemperatureFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.VIGNETTE -> getContext().createElement(VignetteFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.SHARPEN -> getContext().createElement(SharpnessFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.HIGH_LIGHT -> getContext().createElement(HighlightsFilter::class.java, toTag(adjustType.des.toString()))
                    AdjustType.SHADOW -> getContext().createElement(ShadowsFilter::class.java, toTag(adjustType.des.toString()))
                }.apply {
                    // A new filter starts at intensity 0 regardless of any progress already stored
                    // for the type in viewModel.values.
                    setIntensity(0)
                }
                // Added only on the first selection of a type; later selections find it by tag in
                // the check above and skip this block.
                getLayerFilter().addElement(filter)
            }
        }
        // A stored entry means the type already has a progress value: the raw progress goes to the
        // SeekBar and its converted value goes to the label.
        if (viewModel.values.containsKey(adjustType)) {
            val currentValue = viewModel.values[adjustType]!!
            // adjustedValue turns the raw progress into the number shown with "%", while the
            // SeekBar keeps the raw value.
            val valueDrawn = viewModel.adjustedValue(adjustType, currentValue)
            // Setting progress from code makes the SeekBar call the AdjustSeekListener attached in
            // onViewCreated, with fromUser false, whenever the value actually changes.
            findCachedView<SeekBar>(R.id.seek_bar)!!.progress = currentValue // update the view progress to current progress
            findCachedView<CommonTextView>(R.id.tv_progress)!!.text = "$valueDrawn%"
        } else {
            // no stored progress for this adjust type yet, show the value derived from 0
            var originValue = viewModel.adjustedValue(adjustType, 0)
            // A negative baseline from adjustedValue(type, 0) goes to the bar as its absolute
            // value and to the label shifted by 50. For example, -50 gives progress 50 and "0%",
            // and -20 gives progress 20 and "30%".
            if (originValue < 0) {
                // This bar position, abs(adjustedValue(type, 0)), is the same baseline that
                // refreshDot compares stored progress against when it decides on a dot.
                findCachedView<SeekBar>(R.id.seek_bar)!!.progress = abs(originValue)
                findCachedView<CommonTextView>(R.id.tv_progress)!!.text = "${(originValue + 50)}%"
            } else {
                // A zero or positive baseline goes unchanged to both the bar and the label, so 0
                // gives progress 0 and "0%".
                findCachedView<SeekBar>(R.id.seek_bar)!!.progress = originValue
                findCachedView<CommonTextView>(R.id.tv_progress)!!.text = "$originValue%"
            }
        }

        // The progress row is shown on every new selection; nothing in this file hides it again.
        findCachedView<LinearLayout>(R.id.ll_progress)!!.visibility = View.VISIBLE
        // The scroll x puts the button's centre half the progress row's width from the left edge.
        // For example, left 300, width 100 and a row 400 wide give 300 + 50 - 200 = 150; the y
        // argument is view.y truncated to Int.
        findCachedView<HorizontalScrollView>(R.id.sv_adjust)!!.smoothScrollTo(
            view.left + view.width / 2 - findCachedView<LinearLayout>(R.id.ll_progress)!!.width / 2,
            view.y.toInt()
        )
        // Runs RenderFrameAction through the singleton ArtContext.instance, not the constructor's
        // artContext, after the filter set may have gained a new element.
        ArtContext.instance.withGpuImage(RenderFrameAction)
    }

    // shows the dot on featureView when its stored progress differs from its value and it is not the selected view
    fun refreshDot(view: AdjustFeatureView, adjustType: AdjustType, featureView: AdjustFeatureView) {
        // With no stored entry for the type, the method returns without touching the dot.
        if (viewModel.values.containsKey(adjustType)) {
            // The baseline is abs(adjustedValue(type, 0)), the same bar position selectFeature
            // uses for a type with no stored progress; for example, -50 becomes 50.
            var originValue = viewModel.adjustedValue(adjustType, 0)
            originValue = abs(originValue)
            // The key was checked just above, so -200 is used only if values[adjustType] still
            // yields null.
            val drawnValue = viewModel.values[adjustType] ?: -200
            // With baseline 50, a stored 70 shows the dot and a stored 50 hides it. The selected
            // button's dot is hidden whenever its type has a stored entry.
            if (originValue != drawnValue && view != featureView) {
                featureView.setDotVisible(true)
            } else {
                featureView.setDotVisible(false)
            }
        }
    }

    /**
     * Matches v against each cached button with == in a fixed order and forwards the match with
     * its AdjustType; a click on any other view falls through every case and does nothing.
     */
    override fun onClick(v: View?) {
        when (v) {
            findCachedView<AdjustFeatureView>(R.id.afv_brightness) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!, AdjustType.BRIGHTNESS)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_contrast) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!, AdjustType.CONTRAST)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_saturation) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!, AdjustType.SATURATION)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_warmth) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!, AdjustType.WHITE_BALANCE)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_vignette) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!, AdjustType.VIGNETTE)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_sharpen) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!, AdjustType.SHARPEN)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_highlight) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!, AdjustType.HIGH_LIGHT)
            }
            findCachedView<AdjustFeatureView>(R.id.afv_shadow) -> {
                selectFeature(findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!, AdjustType.SHADOW)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the fragment has its view, so findCachedView can resolve ids here; one
        // AdjustSeekListener wraps this fragment and is the only SeekBar listener set in this
        // file.
        findCachedView<SeekBar>(R.id.seek_bar)!!.setOnSeekBarChangeListener(AdjustSeekListener(this))
        // Each button is registered through setOnClickIfNoChild with this fragment as the
        // listener, which is how taps reach onClick.
        findCachedView<AdjustFeatureView>(R.id.afv_brightness)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_contrast)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_saturation)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_warmth)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_vignette)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_sharpen)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_highlight)!!.setOnClickIfNoChild(this)
        findCachedView<AdjustFeatureView>(R.id.afv_shadow)!!.setOnClickIfNoChild(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the cache once the view is destroyed stops findCachedView from returning views
        // of the old hierarchy when the fragment later gets a new view, such as on return from the
        // back stack.
        releaseViews()
    }

    /**
     * Created on the first findCachedView call; its keys are view ids and its values are the views
     * found under the fragment's root.
     */
    private var viewCache: HashMap<Int, View?>? = null
    override fun releaseViews() {
        // Empties the map but keeps the instance, so the next lookup refills it from whichever
        // view the fragment has then.
        viewCache?.clear()
    }

    // looks views up by id once and keeps them until releaseViews()
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(viewId: Int): T? {
        if (viewCache == null) viewCache = HashMap()
        var result = viewCache!![viewId]
        // A null entry triggers a fresh findViewById, whether the id was never looked up or was
        // stored as null because it was not found, so missing ids are retried on every call.
        if (result == null) {
            // Without a view, before onCreateView returns or after onDestroyView, this returns
            // null and caches nothing; callers that use !! then throw NullPointerException.
            val root = view ?: return null
            result = root.findViewById<View>(viewId)
            viewCache!![viewId] = result
        }
        // The cast to T is unchecked, so asking for the wrong view type passes here and fails with
        // ClassCastException at the call site that uses the result as T.
        return result as T?
    }
}
