/*
 * Lets the user pick the speed, direction and range of a looping animation for the given elements,
 * and writes that animation to them on confirm. On start it resets ArtContext and snapshots it as
 * "adjust_operation". It then reads the first ImageFilter's stored property list to preselect the
 * three button groups. Each button calls a setter that highlights it and stores a scale or a
 * direction in the fragment's fields. Confirm passes those fields to applyScale, which copies
 * preset keyframe lists from ElementAnimator, scales them and applies them to two sticker layers
 * and the image layer. onDestroy clears the layer selection, rolls back to the snapshot and clears
 * ArtContext.
 */
package app.speed

import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.art.AnimatedElement
import app.art.ArtContext
import app.art.edit.filter.AnimationFilter
import app.art.edit.filter.ImageFilter
import app.base.BaseViewModelFragment
import app.dynamic.ui.ElementAnimator
import app.edit.obteren.EditViewModel
import app.gpu.filter.GpuFilter
import app.crash.AppUtils
import com.dordedex.snapcam.R
import com.dordedex.snapcam.common.CommonTextView
import effects.filter.anim.AnimParams
import effects.filter.anim.AnimProperty
import effects.filter.anim.RepeatMode
import kotlin.math.abs

/**
 * elements is both the source for preselecting the controls and the target applyScale writes into;
 * with the default empty list nothing is preselected and confirm changes nothing.
 */
class SpeedFragment(val elements: List<AnimatedElement<out GpuFilter>> = emptyList()) :
    BaseViewModelFragment<EditViewModel>() {



    enum class Direction(private val flag: Int) {
        Horizontal(0),
        Vertical(1),
        Spin(2)
    }

    /**
     * setSpeed maps each value to speedScale, which multiplies keyframe times and the duration, so
     * Slow makes the loop twice as long.
     */
    enum class Speed {
        Slow,  //2.0f
        Normal,
        Fast   //0.5f
    }

    /**
     * setRange maps each value to rangeScale, which multiplies keyframe values: Weak 0.5, Normal
     * 1.0, Strong 2.0.
     */
    enum class Range {
        Normal,  // 1.0f
        Strong,
        Weak     // 0.5f
    }

    /**
     * Multiplier for keyframe start and end times and for the animation duration; 1.0 keeps the
     * preset timing. Only setSpeed writes it.
     */
    private var speedScale: Float = 1.0f
    /**
     * Multiplier for keyframe start and end values; only setRange writes it.
     */
    private var rangeScale: Float = 1.0f
    /**
     * Chooses which preset triple applyScale uses; only setDirection writes it.
     */
    private var direction: Direction = Direction.Horizontal


    override fun getLayoutId(): Int? = R.layout.fragment_speed_layout

    override fun isUseActivityViewModel(): Boolean = true

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reset and snapshot come before any change, so the rollback in onDestroy returns to the
        // state at entry.
        ArtContext.instance.resetToDefault()
        ArtContext.instance.saveSnapshot("adjust_operation")
        // Only ImageFilter elements are collected, and only the first one's "property_list" drives
        // preselection.
        var layerList = mutableListOf<ImageFilter>()
        elements.forEach {
            if (it is ImageFilter) {
                layerList.add(it)
            }
        }
        // If there is no ImageFilter or it has no "property_list", no button is highlighted here
        // and the fields keep their initial values.
        layerList.firstOrNull()?.getParam<Any>("property_list")?.let {
            val property = it as List<AnimProperty<*>>
            // The three checks run in order, so a list with both offset keys ends on Spin; a list
            // with neither key leaves the direction unchanged.
            if (property.any { it.key == "fake3d_offset_x"}) setDirection(Direction.Horizontal)
            if (property.any { it.key == "fake3d_offset_y"}) setDirection(Direction.Vertical)
            if (property.any { it.key == "fake3d_offset_x"} && property.any { it.key == "fake3d_offset_y"}) setDirection(Direction.Spin)
            // The last property's end time is compared with 1.0. For example, a preset ending at
            // 1.0 that was saved with Slow ends at 2.0 and reads back as Slow, and one saved with
            // Fast ends at 0.5 and reads back as Fast. An empty list throws NoSuchElementException
            // from last().
            property.last().endTime.let {
                when {
                    it == 1.0f -> setSpeed(Speed.Normal)
                    it > 1f -> setSpeed(Speed.Slow)
                    else -> setSpeed(Speed.Fast)
                }
            }
            (property.first().endValue as Float).let{
                when{
                    abs(it) == 0.01f -> setRange(Range.Normal)
                    abs(it) < 0.01f -> setRange(Range.Weak)
                    else -> setRange(Range.Strong)
                }
            }
        }
        // Speed buttons map, in order, to Slow, Normal and Fast.
        AppUtils.setOnClick(requireView().findViewById(R.id.tv_speed_type_1), {
            setSpeed(Speed.Slow)
        })
        AppUtils.setOnClick(requireView().findViewById(R.id.tv_speed_type_2), {
            setSpeed(Speed.Normal)
        })
        AppUtils.setOnClick(requireView().findViewById(R.id.tv_speed_type_3), {
            setSpeed(Speed.Fast)
        })

        AppUtils.setOnClick(requireView().findViewById(R.id.direction_lr), {
            setDirection(Direction.Horizontal)
        })
        AppUtils.setOnClick(requireView().findViewById(R.id.direction_tb), {
            setDirection(Direction.Vertical)
        })
        AppUtils.setOnClick(requireView().findViewById(R.id.direction_round), {
            setDirection(Direction.Spin)
        })

        // range_1 is Weak, range_2 Normal and range_3 Strong, matching the icons that setRange
        // switches on.
        AppUtils.setOnClick(requireView().findViewById(R.id.range_1), {
            setRange(Range.Weak)
        })
        AppUtils.setOnClick(requireView().findViewById(R.id.range_2), {
            setRange(Range.Normal)
        })
        AppUtils.setOnClick(requireView().findViewById(R.id.range_3), {
            setRange(Range.Strong)
        })

        // Close writes no animation; it only resets ArtContext and clears the selection.
        AppUtils.setOnClick(requireView().findViewById(R.id.iv_close), {
            ArtContext.instance.resetToDefault()
            viewModel.layersState.setValueWithTrace(null)
        })
        // Confirm writes the animations first, then clears the selection and the history, so
        // onDestroy's rollback keeps them.
        AppUtils.setOnClick(requireView().findViewById(R.id.iv_confirm), {
            applyScale(this)
            viewModel.layersState.setValueWithTrace(null)
            ArtContext.instance.clearAll()
        })
    }

    override fun onDestroy() {
        // Clears the selection first, then restores the snapshot taken in onActivityCreated, then
        // discards the history.
        viewModel.layersState.setValueWithTrace(null)
        ArtContext.instance.rollback("adjust_operation")
        ArtContext.instance.clearAll()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * All three labels are set to the off colour before the chosen one is coloured, so exactly one
     * stays highlighted. requireView throws if the fragment has no view, so this must run only
     * while the view exists.
     */
    fun setSpeed(speed: Speed) {
        requireView().findViewById<CommonTextView>(R.id.tv_speed_type_1).apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.add_btn_color_off))
        }
        requireView().findViewById<CommonTextView>(R.id.tv_speed_type_2).apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.add_btn_color_off))
        }
        requireView().findViewById<CommonTextView>(R.id.tv_speed_type_3).apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.add_btn_color_off))
        }
        when (speed) {
            Speed.Slow -> {
                requireView().findViewById<CommonTextView>(R.id.tv_speed_type_1).apply {
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.add_btn_color_on))
                }
                // Slow doubles keyframe times and the duration in applyScale; for example, a
                // keyframe ending at 0.5 then ends at 1.0.
                this.speedScale = 2f
            }

            Speed.Normal -> {
                requireView().findViewById<CommonTextView>(R.id.tv_speed_type_2).apply {
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.add_btn_color_on))
                }
                this.speedScale = 1f

            }

            Speed.Fast -> {
                requireView().findViewById<CommonTextView>(R.id.tv_speed_type_3).apply {
                    setTextColor(ContextCompat.getColor(requireContext(), R.color.add_btn_color_on))
                }
                this.speedScale = 0.5f

            }
        }
    }

    /**
     * Uses the same off-then-on pattern as setSpeed over the three direction icons; the Spin
     * button uses the art_slide_rl drawables. Unlike the other setters it stores no scale, only
     * the direction.
     */
    fun setDirection(direction: Direction) {
        requireView().findViewById<AppCompatImageView>(R.id.direction_lr).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.art_slide_lr_off
                )
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.direction_tb).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.art_slide_tb_off
                )
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.direction_round).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.art_slide_rl_off
                )
            )
        }
        when (direction) {
            Direction.Horizontal -> {
                requireView().findViewById<AppCompatImageView>(R.id.direction_lr).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.art_slide_lr_on
                        )
                    )
                }

            }

            Direction.Vertical -> {
                requireView().findViewById<AppCompatImageView>(R.id.direction_tb).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.art_slide_tb_on
                        )
                    )
                }
            }

            Direction.Spin -> {
                requireView().findViewById<AppCompatImageView>(R.id.direction_round).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.art_slide_rl_on
                        )
                    )
                }
            }

        }
        this.direction = direction
    }

    /**
     * Uses the same off-then-on pattern over the three range icons, then stores the matching
     * rangeScale.
     */
    fun setRange(range: Range) {
        requireView().findViewById<AppCompatImageView>(R.id.range_1).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.art_speed_strength_1_off
                )
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.range_2).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.art_speed_strength_2_off
                )
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.range_3).apply {
            setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.art_speed_strength_3_off
                )
            )
        }
        when (range) {
            Range.Normal -> {
                requireView().findViewById<AppCompatImageView>(R.id.range_2).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.art_speed_strength_2_on
                        )
                    )
                }
                rangeScale = 1.0f
            }

            Range.Strong -> {
                requireView().findViewById<AppCompatImageView>(R.id.range_3).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.art_speed_strength_3_on
                        )
                    )
                }
                rangeScale = 2.0f
            }

            Range.Weak -> {
                requireView().findViewById<AppCompatImageView>(R.id.range_1).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.art_speed_strength_1_on
                        )
                    )
                }
                rangeScale = 0.5f
            }
        }
    }

    companion object {

        const val defaultIndex = 0

        /**
         * Builds new AnimProperty objects and leaves the inputs untouched, so every confirm starts
         * again from the unscaled ElementAnimator lists. For example, values 0 to 0.01 and times
         * 0.25 to 0.5, with rangeScale 2 and speedScale 0.5, become values 0 to 0.02 and times
         * 0.125 to 0.25. Key and interpolator are copied unchanged, and a non-numeric value throws
         * ClassCastException.
         */
        private fun scaleAnimProperties(
            list: List<AnimProperty<*>>,
            rangeScale: Float,
            speedScale: Float
        ): ArrayList<AnimProperty<*>> {
            val res = arrayListOf<AnimProperty<*>>()
            list.forEach {
                val property = AnimProperty(
                    it.key,
                    (it.startValue as Number).toFloat() * rangeScale,
                    (it.endValue as Number).toFloat() * rangeScale,
                    it.startTime * speedScale,
                    it.endTime * speedScale,
                    it.interpolator
                )
                res.add(property)
            }
            return res
        }

        /**
         * Reads the fragment's current fields, so it uses whatever the buttons last set. Each of
         * the three targets is looked up on its own, and a missing target is skipped.
         */
        fun applyScale(fragment: SpeedFragment) {
            // All three targets loop with Restart.
            val repeatMode = RepeatMode.Restart
            val speedScale = fragment.speedScale
            val rangeScale = fragment.rangeScale
            // first goes to "Sticker_Layer_1", second to "Sticker_Layer_-1", third to the image layer
            val (xKeys, yKeys, o3dKeys) = when (fragment.direction) {
                Direction.Horizontal -> {
                    Triple(
                        scaleAnimProperties(
                            ElementAnimator.shakeTranXKeys_origin,
                            rangeScale,
                            speedScale
                        ),
                        scaleAnimProperties(
                            ElementAnimator.shakeTranXReverseKeys_origin,
                            rangeScale,
                            speedScale
                        ),
                        scaleAnimProperties(
                            ElementAnimator.shakeFake3dXKeys_origin,
                            rangeScale,
                            speedScale
                        )
                    )
                }

                Direction.Vertical -> {
                    Triple(
                        scaleAnimProperties(
                            ElementAnimator.shakeTranYReverseKeys_origin,
                            rangeScale,
                            speedScale
                        ),
                        scaleAnimProperties(
                            ElementAnimator.shakeTranYKeys_origin,
                            rangeScale,
                            speedScale
                        ),
                        scaleAnimProperties(
                            ElementAnimator.shakeFake3dYKeys_origin,
                            rangeScale,
                            speedScale
                        )
                    )
                }

                Direction.Spin -> {
                    Triple(
                        scaleAnimProperties(
                            ElementAnimator.circleForwardKeys_origin,
                            rangeScale,
                            speedScale
                        ),
                        scaleAnimProperties(
                            ElementAnimator.circleBackwardKeys_origin,
                            rangeScale,
                            speedScale
                        ),
                        scaleAnimProperties(
                            ElementAnimator.circleFake3dKeys_origin,
                            rangeScale,
                            speedScale
                        )
                    )
                }

            }
            // Matching uses a substring of parentTag and takes only the first match; a null
            // parentTag never matches.
            fragment.elements.firstOrNull {
                it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_-1") == true
            }?.let {
                val animParams = AnimParams()
                // The duration scales by the same factor as the keyframe times. With Fast, for
                // example, the duration is 0.5 and every time is halved, so each keyframe keeps
                // its place within the loop.
                animParams.setDuration(1f * speedScale)
                animParams.setPropertyList(yKeys)
                animParams.setRepeatMode(repeatMode)
                val ani = it as AnimationFilter
                // At each target, applyAnimation is called before applyAnimationParams.
                ani.applyAnimation(animParams)
                ani.applyAnimationParams()
            }
            fragment.elements.firstOrNull {
                it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_1") == true
            }?.let {
                val animParams = AnimParams()
                animParams.setDuration(1f * speedScale)
                animParams.setPropertyList(xKeys)
                animParams.setRepeatMode(repeatMode)
                val ani = it as AnimationFilter
                ani.applyAnimation(animParams)
                ani.applyAnimationParams()
            }
            // Takes the first ImageFilter in elements, which is the same element whose
            // "property_list" onActivityCreated reads to preselect the controls.
            fragment.elements.firstOrNull {
                it is ImageFilter
            }?.let {
                val animParams = AnimParams()
                animParams.setDuration(1f * speedScale)
                animParams.setPropertyList(o3dKeys)
                animParams.setRepeatMode(repeatMode)
                val ani = it as ImageFilter
                ani.applyAnimation(animParams)
                ani.applyAnimationParams()
            }
        }
    }
}
