/*
 * Lets the user pick one of six interpolators and a repeat mode, and writes each choice to every
 * element in the list at once. On start it resets the ArtContext and saves an "adjust_operation"
 * snapshot. It then reads the current params of the elements to highlight the shared interpolator
 * icon and to set the loop switch. The close button and onDestroy roll back to that snapshot,
 * while the confirm button only clears the layer state and the ArtContext. updateIcons keeps the
 * icon row matched to the interpolator that was last found or chosen.
 */
package app.speed

import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import app.art.AnimatedElement
import app.art.ArtContext
import app.base.BaseViewModelFragment
import app.edit.obteren.EditViewModel
import app.gpu.filter.GpuFilter
import app.resource.effect.model.SpeedType
import com.dordedex.snapcam.R
import app.base.onClick
import effects.filter.anim.Interpolator
import effects.filter.anim.RepeatMode

/**
 * Every control writes to elements. With the default empty list, the controls change nothing and
 * no icon is highlighted at start.
 */
class InterpolatorFragment(
    val elements: List<AnimatedElement<out GpuFilter>> = emptyList(),
) : BaseViewModelFragment<EditViewModel>() {

    override fun getLayoutId(): Int? = R.layout.fragment_interpolator

    override fun isUseActivityViewModel() = true

    companion object {
        const val defaultFlag = 0
    }

    /**
     * Sets all six icons to their normal drawable first, so at most one icon shows as selected
     * after the when. TYPE_n maps to iv_interpolator_(n+1); for example, TYPE_2 gives
     * iv_interpolator_3 the icon_speed_2_selected drawable and leaves the other five normal.
     */
    fun updateIcons(speedType: SpeedType) {
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_1)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_0_normal))
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_2)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_1_normal))
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_3)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_2_normal))
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_4)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_3_normal))
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_5)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_4_normal))
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_6)
            .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_5_normal))
        when (speedType) {
            SpeedType.TYPE_0 -> requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_1)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_0_selected))

            SpeedType.TYPE_1 -> requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_2)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_1_selected))

            SpeedType.TYPE_2 -> requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_3)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_2_selected))

            SpeedType.TYPE_3 -> requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_4)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_3_selected))

            SpeedType.TYPE_4 -> requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_5)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_4_selected))

            SpeedType.TYPE_5 -> requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_6)
                .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.icon_speed_5_selected))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The reset runs before the snapshot is saved, so "adjust_operation" holds the reset state
        // that close and onDestroy roll back to.
        ArtContext.instance.resetToDefault()
        ArtContext.instance.saveSnapshot("adjust_operation")
        val defaultRepeat = RepeatMode.Reverse
        // With an empty list, firstElement is null, so both initial values are null, the loop does
        // not run and the switch ends up checked.
        val firstElement = elements.firstOrNull()
        // A missing "global_interpolator" stays null. A missing "repeat_mode" counts as Reverse,
        // both here and in the loop, so elements without that param match elements set to Reverse.
        val initialInterpolator = firstElement?.getParam<Any>("global_interpolator") as Interpolator?
        val firstElementRepeat =
            firstElement?.let { it.getParam<Any>("repeat_mode") as RepeatMode? ?: defaultRepeat }
        var allSameInterpolator = true
        var allSameRepeat = true
        // Compares every element, the first one included, against the first. For example,
        // interpolators [Linear, Linear, Interpolator_2] set allSameInterpolator to false, so no
        // icon is highlighted at start.
        for (element in elements) {
            val elementInterpolator = element.getParam<Any>("global_interpolator") as Interpolator?
            val elementRepeat = element.getParam<Any>("repeat_mode") as RepeatMode? ?: defaultRepeat
            if (initialInterpolator != elementInterpolator) {
                allSameInterpolator = false
            }
            if (firstElementRepeat != elementRepeat) {
                allSameRepeat = false
            }
        }
        // A null shared interpolator highlights nothing. Otherwise each Interpolator value maps to
        // the same SpeedType that its click handler below passes to updateIcons.
        if (allSameInterpolator && initialInterpolator != null) {
            when (initialInterpolator) {
                Interpolator.Linear -> {
                    updateIcons(SpeedType.TYPE_0)
                }

                Interpolator.Interpolator_1 -> {
                    updateIcons(SpeedType.TYPE_1)
                }

                Interpolator.Interpolator_2 -> {
                    updateIcons(SpeedType.TYPE_2)
                }

                Interpolator.Interpolator_3 -> {
                    updateIcons(SpeedType.TYPE_3)
                }

                Interpolator.Interpolator_4 -> {
                    updateIcons(SpeedType.TYPE_4)
                }

                Interpolator.Interpolator_5 -> {
                    updateIcons(SpeedType.TYPE_5)
                }
            }
        }
        // With mixed repeat modes, the switch keeps its layout state. Otherwise it is checked for
        // Reverse or an empty list, and unchecked for any other mode.
        if (allSameRepeat) {
            requireView().findViewById<SwitchCompat>(R.id.switch_loop).isChecked =
                firstElementRepeat == null || firstElementRepeat == defaultRepeat
        }
        // The listener is attached only after the initial isChecked is set, so the setup does not
        // fire it and rewrite the repeat mode of every element.
        requireView().findViewById<SwitchCompat>(R.id.switch_loop)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Unchecked writes Restart and checked writes Reverse to every element. An
                    // element with no animation is skipped by the safe call, but
                    // applyAnimationParams still runs on it.
                    if (!isChecked) {
                        elements.forEach { element ->
                            element.animation?.setRepeatMode(RepeatMode.Restart)
                            element.applyAnimationParams()
                        }
                    } else {
                        elements.forEach { element ->
                            element.animation?.setRepeatMode(RepeatMode.Reverse)
                            element.applyAnimationParams()
                        }
                    }
                }
            })
        // Each icon handler highlights its icon, sets the matching interpolator on every element,
        // and calls applyAnimationParams after each set. iv_interpolator_1 maps to Linear, and
        // iv_interpolator_2 to _6 map to Interpolator_1 to Interpolator_5.
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_1).onClick {
            updateIcons(SpeedType.TYPE_0)
            elements.forEach { element ->
                element.animation?.setGlobalInterpolator(Interpolator.Linear)
                element.applyAnimationParams()
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_2).onClick {
            updateIcons(SpeedType.TYPE_1)
            elements.forEach { element ->
                element.animation?.setGlobalInterpolator(Interpolator.Interpolator_1)
                element.applyAnimationParams()
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_3).onClick {
            updateIcons(SpeedType.TYPE_2)
            elements.forEach { element ->
                element.animation?.setGlobalInterpolator(Interpolator.Interpolator_2)
                element.applyAnimationParams()
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_4).onClick {
            updateIcons(SpeedType.TYPE_3)
            elements.forEach { element ->
                element.animation?.setGlobalInterpolator(Interpolator.Interpolator_3)
                element.applyAnimationParams()
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_5).onClick {
            updateIcons(SpeedType.TYPE_4)
            elements.forEach { element ->
                element.animation?.setGlobalInterpolator(Interpolator.Interpolator_4)
                element.applyAnimationParams()
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_interpolator_6).onClick {
            updateIcons(SpeedType.TYPE_5)
            elements.forEach { element ->
                element.animation?.setGlobalInterpolator(Interpolator.Interpolator_5)
                element.applyAnimationParams()
            }
        }
        // Close clears the layer state, rolls back to the snapshot saved at start, and then clears
        // the ArtContext.
        requireView().findViewById<AppCompatImageView>(R.id.iv_close).onClick {
            viewModel.layersState.setValueWithTrace(null)
            ArtContext.instance.rollback("adjust_operation")
            ArtContext.instance.clearAll()
        }
        // Confirm runs the same steps as close but without the rollback to "adjust_operation".
        requireView().findViewById<AppCompatImageView>(R.id.iv_confirm).onClick {
            viewModel.layersState.setValueWithTrace(null)
            ArtContext.instance.clearAll()
        }
    }

    /**
     * Runs the same sequence as the close button, rollback included, before super.onDestroy.
     */
    override fun onDestroy() {
        viewModel.layersState.setValueWithTrace(null)
        ArtContext.instance.rollback("adjust_operation")
        ArtContext.instance.clearAll()
        super.onDestroy()
    }
}
