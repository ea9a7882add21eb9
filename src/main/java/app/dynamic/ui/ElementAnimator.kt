/*
 * Turns animation configs and preset motion templates into AnimParams applied to elements on the
 * art canvas, and removes those animations again. parseEffectsMask sorts a list of typed configs
 * into per-effect keyframe lists. It applies translation, scale and rotation frames directly to
 * one element, and wraps opacity, blur and distortion frames in new filters added to a layer.
 * applyAnimationType scales the companion-object templates by a range and a speed, and hands them
 * to sticker and image elements as restarting loops. clearDynamicLayers removes layers and
 * mixtures tagged as dynamic, notifies the listener, strips animations from the mask and
 * background layers and resets the mask matrix.
 */
package app.dynamic.ui

import app.art.AnimatedElement
import app.art.ElementContainer
import app.art.MixtureElement
import app.art.edit.filter.Adjustable
import app.art.edit.filter.AlphaFilter
import app.art.edit.filter.AnimationFilter
import app.art.edit.filter.BitmapLayerFilter
import app.art.edit.filter.BlurFilter
import app.art.edit.filter.ImageFilter
import app.art.edit.filter.ScaleFilter
import effects.filter.anim.AnimParams
import effects.filter.anim.AnimProperty
import effects.filter.anim.Interpolator
import effects.filter.anim.RepeatMode
import g.h.a.k.editor.ArtViewModel
import app.gpu.filter.GpuFilter
import app.resource.effect.ElementContainer as EffectData
import app.resource.effect.model.AnimationConfig
import app.resource.effect.model.AnimationType
import app.resource.effect.model.BlurAnimationConfig
import app.resource.effect.model.DistortionAnimationConfig
import app.resource.effect.model.FilterArtResource
import app.resource.effect.model.FilterNormalResource
import app.resource.effect.model.SpeedType
import app.resource.effect.model.MusicResource
import app.resource.effect.model.OpacityAnimationConfig
import app.resource.effect.model.RotateAnimationConfig
import app.resource.effect.model.ScaleAnimationConfig
import app.resource.effect.model.StickerResource
import app.resource.effect.model.TranslationAnimationConfig
import app.speed.SpeedFragment

/**
 * Apart from listener, the class holds no state of its own. Its methods work on elements passed
 * in, on elements looked up on artCanvas by tag, and on the keyframe templates in the companion
 * object.
 */
class ElementAnimator : ArtViewModel<AnimatedElement<*>, EffectData>(){

    /**
     * Receiver for lifecycle notifications; within this class only clearDynamicLayers calls it,
     * firing onReset, onStop, onStart and onEnd in that order.
     */
    interface Callback {
        fun onStart()
        fun onStop()
        fun onReset()
        fun onEnd()
        fun onStyleChanged(filterNormalResource: FilterNormalResource)
        fun onTypeChanged(filterStickerResource: StickerResource)
        fun onAnimationChanged(filterEffectResource: FilterArtResource)
        fun onPropertyChanged(filterAudioResource: MusicResource)
    }

    /**
     * Optional receiver of those notifications; while it is null, clearDynamicLayers still does
     * all of its removal work and simply sends no events.
     */
    var listener: Callback? = null

    /**
     * Rebuilds the animation of picElement from a list of typed configs. Each config is cast to
     * the class matching its AnimationType, its speedType picks an interpolator, and null start,
     * end and time fields fall back to 0F. Translation, scale and rotation frames go onto
     * picElement itself, while opacity, blur and distortion frames each drive a fresh filter
     * appended to layer, all sharing the same duration.
     */
    fun parseEffectsMask(
        picElement: AnimatedElement<*>,
        layer: ElementContainer<*>,
        list: List<AnimationConfig>,
        duration: Float
    ) {
        // A zero duration returns before clearAnimation, so the element keeps whatever animation
        // it already had; negative values are not checked and go through.
        if (duration == 0f) {
            return
        }
        // Existing animation on the element is dropped first, so the frames applied below start
        // from a cleared element; filters added to layer by earlier calls are not touched here.
        picElement.clearAnimation()
        // One bucket per effect kind; several configs of the same type append all their frames to
        // the same bucket, so they end up in one AnimParams.
        val tranXKeyFrames = mutableListOf<AnimProperty<Float>>()
        val scaleKeyFrames = mutableListOf<AnimProperty<Float>>()
        val rotateKeyFrames = mutableListOf<AnimProperty<Float>>()
        val opacityKeyFrames = mutableListOf<AnimProperty<Float>>()
        val blurKeyFrames = mutableListOf<AnimProperty<Float>>()
        val distortionKeyFrames = mutableListOf<AnimProperty<Float>>()

        for (option in list) {
            // Types not listed in this when are ignored. The cast in each branch throws
            // ClassCastException if the config object is not the class its reported type implies.
            when (option.getConfig()) {

                // 平移
                AnimationType.TRANSLATION -> {
                    val item: TranslationAnimationConfig =
                        option as TranslationAnimationConfig

                    // TYPE_0 and any unlisted value map to Linear, and TYPE_1 to TYPE_5 map to the
                    // numbered interpolators; the same table is repeated in every branch below.
                    val interpolator = when (item.speedType) {
                        SpeedType.TYPE_0 -> Interpolator.Linear
                        SpeedType.TYPE_1 -> Interpolator.Interpolator_1
                        SpeedType.TYPE_2 -> Interpolator.Interpolator_2
                        SpeedType.TYPE_3 -> Interpolator.Interpolator_3
                        SpeedType.TYPE_4 -> Interpolator.Interpolator_4
                        SpeedType.TYPE_5 -> Interpolator.Interpolator_5
                        else -> Interpolator.Linear
                    }

                    // Both axes share the config's time window and interpolator. For example,
                    // startX 0, endX 0.2, startTime 0 and endTime 1 with startY and endY null give
                    // a tranX frame from 0 to 0.2 and a tranY frame from 0 to 0.
                    tranXKeyFrames.add(
                        AnimProperty(
                            "tranX",
                            item.startX ?: 0F,
                            item.endX ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                    // The tranY frame is also stored in tranXKeyFrames; since that list is later
                    // merged with the scale and rotation frames, both axes reach picElement in the
                    // same AnimParams.
                    tranXKeyFrames.add(
                        AnimProperty(
                            "tranY",
                            item.startY ?: 0F,
                            item.endY ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                }
                // 缩放
                AnimationType.SCALE -> {
                    val item: ScaleAnimationConfig =
                        option as ScaleAnimationConfig

                    val interpolator = when (item.speedType) {
                        SpeedType.TYPE_0 -> Interpolator.Linear
                        SpeedType.TYPE_1 -> Interpolator.Interpolator_1
                        SpeedType.TYPE_2 -> Interpolator.Interpolator_2
                        SpeedType.TYPE_3 -> Interpolator.Interpolator_3
                        SpeedType.TYPE_4 -> Interpolator.Interpolator_4
                        SpeedType.TYPE_5 -> Interpolator.Interpolator_5
                        else -> Interpolator.Linear
                    }

                    // scaleX and scaleY come from the X and Y pairs of a single config; a null
                    // value becomes 0F like every other field here.
                    scaleKeyFrames.add(
                        AnimProperty(
                            "scaleX",
                            item.startX ?: 0F,
                            item.endX ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                    scaleKeyFrames.add(
                        AnimProperty(
                            "scaleY",
                            item.startY ?: 0F,
                            item.endY ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                }
                // 旋转
                AnimationType.ROTATE -> {
                    val item: RotateAnimationConfig =
                        option as RotateAnimationConfig

                    val interpolator = when (item.speedType) {
                        SpeedType.TYPE_0 -> Interpolator.Linear
                        SpeedType.TYPE_1 -> Interpolator.Interpolator_1
                        SpeedType.TYPE_2 -> Interpolator.Interpolator_2
                        SpeedType.TYPE_3 -> Interpolator.Interpolator_3
                        SpeedType.TYPE_4 -> Interpolator.Interpolator_4
                        SpeedType.TYPE_5 -> Interpolator.Interpolator_5
                        else -> Interpolator.Linear
                    }

                    // Rotation has a single start/end pair, so each rotation config adds exactly
                    // one frame.
                    rotateKeyFrames.add(
                        AnimProperty(
                            "rotation",
                            item.start ?: 0F,
                            item.end ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                }
                // 不透明度
                AnimationType.OPACITY -> {
                    val item: OpacityAnimationConfig =
                        option as OpacityAnimationConfig
                    val interpolator = when (item.speedType) {
                        SpeedType.TYPE_0 -> Interpolator.Linear
                        SpeedType.TYPE_1 -> Interpolator.Interpolator_1
                        SpeedType.TYPE_2 -> Interpolator.Interpolator_2
                        SpeedType.TYPE_3 -> Interpolator.Interpolator_3
                        SpeedType.TYPE_4 -> Interpolator.Interpolator_4
                        SpeedType.TYPE_5 -> Interpolator.Interpolator_5
                        else -> Interpolator.Linear
                    }

                    // Opacity, blur and distortion frames all use the key unique_key; what tells
                    // them apart is the filter each list is attached to, not the key.
                    opacityKeyFrames.add(
                        AnimProperty(
                            "unique_key",
                            item.start ?: 0F,
                            item.end ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                }
                // 模糊
                AnimationType.BLUR -> {
                    val item: BlurAnimationConfig =
                        option as BlurAnimationConfig
                    val interpolator = when (item.speedType) {
                        SpeedType.TYPE_0 -> Interpolator.Linear
                        SpeedType.TYPE_1 -> Interpolator.Interpolator_1
                        SpeedType.TYPE_2 -> Interpolator.Interpolator_2
                        SpeedType.TYPE_3 -> Interpolator.Interpolator_3
                        SpeedType.TYPE_4 -> Interpolator.Interpolator_4
                        SpeedType.TYPE_5 -> Interpolator.Interpolator_5
                        else -> Interpolator.Linear
                    }
                    blurKeyFrames.add(
                        AnimProperty(
                            "unique_key",
                            item.start ?: 0F,
                            item.end ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                }
                // 扭曲
                AnimationType.DISTORTION -> {
                    val item: DistortionAnimationConfig =
                        option as DistortionAnimationConfig
                    val interpolator = when (item.speedType) {
                        SpeedType.TYPE_0 -> Interpolator.Linear
                        SpeedType.TYPE_1 -> Interpolator.Interpolator_1
                        SpeedType.TYPE_2 -> Interpolator.Interpolator_2
                        SpeedType.TYPE_3 -> Interpolator.Interpolator_3
                        SpeedType.TYPE_4 -> Interpolator.Interpolator_4
                        SpeedType.TYPE_5 -> Interpolator.Interpolator_5
                        else -> Interpolator.Linear
                    }

                    // These frames are later attached to a ScaleFilter rather than to a dedicated
                    // distortion filter.
                    distortionKeyFrames.add(
                        AnimProperty(
                            "unique_key",
                            item.start ?: 0F,
                            item.end ?: 0F,
                            item.startTime ?: 0F,
                            item.endTime ?: 0F,
                            interpolator
                        )
                    )
                }
            }
        }

        val map = mutableMapOf<String, Any?>()
        val resetMap = mutableSetOf<String>()
        map["duration"] = 0F
        map["speed"] = 1F
        map["repeat_mode"] = RepeatMode.Reverse
        map["repeat_count"] = -1
        map["fill_after"] = true
        map["global_interpolator"] = null
        map["property_list"] = null
        map["duration"] = duration
        resetMap.add("duration")

        // 合并平移、缩放、旋转关键帧，作用于当前元素
        val frames = mutableListOf<AnimProperty<Float>>().apply {
            // Frames are ordered translation, then scale, then rotation, each kept in config
            // order, and all of them go to picElement in one AnimParams.
            if (tranXKeyFrames.isNotEmpty()) {
                addAll(tranXKeyFrames)
            }
            if (scaleKeyFrames.isNotEmpty()) {
                addAll(scaleKeyFrames)
            }
            if (rotateKeyFrames.isNotEmpty()) {
                addAll(rotateKeyFrames)
            }
        }
        // If the list held only opacity, blur or distortion configs, picElement gets no AnimParams
        // here and stays cleared.
        if (frames.isNotEmpty()) {
            // Only duration and the property list are set; repeat mode and the other settings keep
            // AnimParams' own defaults.
            val animParams = AnimParams().apply {
                setDuration(duration)
                setPropertyList(frames)
            }
            picElement.applyAnimation(animParams)
        }

        // Each non-empty filter bucket creates a filter through context.createElement under a
        // fixed name, animates it and appends it to layer. Nothing here looks up or removes a
        // filter added by an earlier call.
        if (opacityKeyFrames.isNotEmpty()) {
            val filter = context.createElement(
                AlphaFilter::class.java,
                "element_animation_opacity"
            ) as AlphaFilter

            val animParams = AnimParams().apply {
                setDuration(duration)
                setPropertyList(opacityKeyFrames)
            }
            filter.applyAnimation(animParams)
            layer.addElement(filter)
        }

        if (blurKeyFrames.isNotEmpty()) {
            val filter = context.createElement(
                BlurFilter::class.java,
                "element_animation_blur"
            ) as BlurFilter

            val animParams = AnimParams().apply {
                setDuration(duration)
                setPropertyList(blurKeyFrames)
            }
            filter.applyAnimation(animParams)
            layer.addElement(filter)
        }

        // Distortion is expressed through a ScaleFilter named element_animation_distortion, built
        // the same way as the opacity and blur filters.
        if (distortionKeyFrames.isNotEmpty()) {
            val filter = context.createElement(
                ScaleFilter::class.java,
                "element_animation_distortion"
            ) as ScaleFilter

            val animParams = AnimParams().apply {
                setDuration(duration)
                setPropertyList(distortionKeyFrames)
            }
            filter.applyAnimation(animParams)
            layer.addElement(filter)
        }
    }

    /**
     * Returns the first element of the layer tagged layer_background as a BitmapLayerFilter. The
     * result is null when the layer is missing or its element list is null or empty. A non-null
     * first element of another type makes the cast throw ClassCastException.
     */
    fun getBackgroundLayer(): BitmapLayerFilter? {
        val layer = artCanvas.findByTag<ElementContainer<*>>("layer_background")
        if (layer?.elementList != null) {
            return layer.elementList.firstOrNull() as BitmapLayerFilter?
        }
        return null
    }

    /**
     * Lookup by tag within one layer; the AnimatedElement type argument goes to findElement, and a
     * null result is returned unchanged.
     */
    fun getElementByTag(layer: ElementContainer<*>, tag: String): AnimatedElement<*>? {
        return layer.findElement<AnimatedElement<*>>(tag)
    }

    /**
     * Resets the canvas in a fixed order: it removes dynamic layers, detaches dynamic mixtures,
     * notifies the listener, cleans the mask and background layers, and finally resets the mask
     * matrix. Calling it with nothing dynamic present still fires all four callbacks, and it still
     * needs both named layers to exist.
     */
    override fun clearDynamicLayers() {
        // 移除所有的动态图层
        val removeLayers = mutableListOf<ElementContainer<*>>().run {
            // filter builds a separate list, so removeLayer below does not change the collection
            // being looped over. Any tag that begins with Dynamic_Layer matches, such as
            // Dynamic_Layer_2.
            addAll(artCanvas.layerList.filter {
                it.tag.startsWith("Dynamic_Layer")
            })
            this
        }
        for (item in removeLayers) {
            artCanvas.removeLayer(item)
        }

        // 移除所有的动态合成器
        val removeMixtureElements = mutableListOf<MixtureElement>().run {
            // Same snapshot-then-remove pattern for mixtures, matched on the Dynamic_Mixture
            // prefix and removed with detachMixture.
            addAll(artCanvas.mixtureList.filter {
                it.tag.startsWith("Dynamic_Mixture")
            })
            this
        }
        for (item in removeMixtureElements) {
            artCanvas.detachMixture(item)
        }

        // The callbacks run after the dynamic layers and mixtures are gone, but before the mask
        // and background layers are cleaned and the mask matrix is reset.
        listener?.onReset()
        listener?.onStop()
        listener?.onStart()
        listener?.onEnd()

        // 移除蒙版图层的所有动画
        val maskLayer = artCanvas.findByTag<ElementContainer<*>>("layer_mask")!!
        // The lookup above uses !!, so a canvas with no layer tagged layer_mask throws
        // NullPointerException here, after the dynamic layers have already been removed;
        // layer_background is required in the same way below.
        val maskElements = maskLayer.elementList
        for (item in maskElements) {
            // Adjustable elements are taken out of the layer entirely; every other element stays
            // in place and only loses its animation.
            if (item is Adjustable) {
                maskLayer.removeElement(item)
            } else {
                item.clearAnimation()
            }
        }

        // 移除背景图层的所有动画
        val bgLayer = artCanvas.findByTag<ElementContainer<*>>("layer_background")!!
        val bgElements = bgLayer.elementList
        for (item in bgElements) {
            // Same rule as for the mask layer: Adjustable elements are removed, and the rest keep
            // their place with their animations cleared.
            if (item is Adjustable) {
                bgLayer.removeElement(item)
            } else {
                item.clearAnimation()
            }
        }

        // 重置蒙版矩阵
        resetMaskMatrix()
    }

    /**
     * Sets enabled on the first element of the layer tagged layer_mask. A missing layer or an
     * empty list makes this a no-op, but a first element that is not an ImageFilter throws
     * ClassCastException.
     */
    fun setMaskTouchable(canTouch: Boolean) {
        artCanvas.findByTag<ElementContainer<*>>("layer_mask")
            ?.elementList?.firstOrNull()?.let {
                (it as ImageFilter).enabled = canTouch
            }
    }

    /**
     * Writes the flag straight to artCanvas.merging; nothing in this class reads it back or keeps
     * a copy.
     */
    fun setMixEnabled
                (isMix: Boolean) {
        artCanvas.merging = isMix
    }

    /**
     * Saves a null matrix parameter on the first mask element, with the same lookup and cast rules
     * as setMaskTouchable; clearDynamicLayers ends with this call.
     */
    fun resetMaskMatrix() {
        artCanvas.findByTag<ElementContainer<*>>("layer_mask")
            ?.elementList?.firstOrNull()?.let {
                (it as ImageFilter).saveParam("matrix", null)
            }
    }

    /**
     * Applies a looping preset motion to up to three elements: the first AnimationFilter whose
     * parentTag contains Sticker_Layer_-1, the first whose parentTag contains Sticker_Layer_1, and
     * the first ImageFilter. Template values are multiplied by currentRange and template times by
     * currentSpeed. The duration is set to currentSpeed, so a larger currentSpeed gives a longer,
     * slower cycle.
     */
    fun applyAnimationType(elements:  List<AnimatedElement<out GpuFilter>>,
                           currentType: SpeedFragment.Direction, currentRange: Float, currentSpeed: Float) {
        // The branch is chosen by the enum's ordinal, so the constants at positions 0, 1 and 2 of
        // SpeedFragment.Direction decide the motion; any other ordinal does nothing.
        when (currentType.ordinal) {
            // 水平抖动
            0 -> {

                // map builds new AnimProperty objects, so the shared companion templates are not
                // altered. With currentRange 2 and currentSpeed 0.5, the first template, 0 to
                // -0.03 over times 0 to 0.25, becomes 0 to -0.06 over 0 to 0.125.
                val tranXKey = shakeTranXKeys_origin.map {
                   AnimProperty(
                       it.key,
                       it.startValue * currentRange,
                       it.endValue * currentRange,
                       it.startTime * currentSpeed,
                       it.endTime * currentSpeed,
                       it.interpolator
                   )
                }
                // Mirror of the forward shake: it moves toward +0.03 first, so the two sticker
                // elements are displaced in opposite directions at every moment.
                val tranXReverseKey = shakeTranXReverseKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }
                // The fake3d offset uses a third of the translation amplitude, 0.01 against 0.03,
                // before scaling by currentRange.
                val tranX3DKey = shakeFake3dXKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }

                // Templates span times 0 to 1 and the duration is 1 times currentSpeed, so after
                // scaling the frames cover exactly one duration. RepeatMode.Restart then jumps
                // back to the first frame without a visible step, because every shake template
                // starts and ends at 0.
                elements.find { it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_-1") == true }?.apply {
                   val animParams = AnimParams().apply {
                                setDuration(1F * currentSpeed)
                                setPropertyList(tranXReverseKey)
                                setRepeatMode(RepeatMode.Restart)
                   }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }
                // contains matches any parentTag holding this text, so Sticker_Layer_10 would also
                // match; Sticker_Layer_-1 does not, because of the minus sign.
                elements.find { it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_1") == true }?.apply {
                   val animParams = AnimParams().apply {
                            setDuration(1F * currentSpeed)
                            setPropertyList(tranXKey)
                            setRepeatMode(RepeatMode.Restart)
                   }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }

                // No parentTag check here: the first ImageFilter in the list receives the fake3d
                // frames, whatever layer it belongs to.
                elements.find { it is ImageFilter }?.apply {
                   val animParams = AnimParams().apply {
                            setDuration(1F * currentSpeed)
                            setPropertyList(tranX3DKey)
                            setRepeatMode(RepeatMode.Restart)
                   }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }
            }
            // 垂直抖动
            1 -> {

                // Vertical shake uses the same timing and scaling as the horizontal one, with
                // tranY and fake3d_offset_y keys instead.
                val tranYKey = shakeTranYKeys_origin.map {
                   AnimProperty(
                       it.key,
                       it.startValue * currentRange,
                       it.endValue * currentRange,
                       it.startTime * currentSpeed,
                       it.endTime * currentSpeed,
                       it.interpolator
                   )
                }
                val tranYReverseKey = shakeTranYReverseKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }
                val tranY3DKey = shakeFake3dYKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }


                // The pairing is swapped compared with the horizontal branch: Sticker_Layer_-1
                // gets the forward frames here and Sticker_Layer_1 gets the reverse ones.
                elements.find { it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_-1") == true }?.apply {
                   val animParams = AnimParams().apply {
                            setDuration(1F * currentSpeed)
                            setPropertyList(tranYKey)
                            setRepeatMode(RepeatMode.Restart)
                   }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }
                elements.find { it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_1") == true }?.apply {
                    val animParams = AnimParams().apply {
                        setDuration(1F * currentSpeed)
                        setPropertyList(tranYReverseKey)
                        setRepeatMode(RepeatMode.Restart)
                    }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }

                // As in every branch, the image element gets the smaller fake3d offsets rather
                // than a translation.
                elements.find { it is ImageFilter }?.apply {
                    val animParams = AnimParams().apply {
                        setDuration(1F * currentSpeed)
                        setPropertyList(tranY3DKey)
                        setRepeatMode(RepeatMode.Restart)
                    }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }
            }

            // 环绕
            2 -> {

                // The circle templates hold a Y track and an X track a quarter cycle apart, both
                // in one property list, so a single AnimParams drives both axes.
                val forward = circleForwardKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }

                // Backward is forward with every value's sign flipped, so it traces the same loop
                // in the opposite direction.
                val backward = circleBackwardKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }

                // The fake3d circle follows the same phases with amplitude 0.01 before scaling.
                val fake3d = circleFake3dKeys_origin.map {
                    AnimProperty(
                        it.key,
                        it.startValue * currentRange,
                        it.endValue * currentRange,
                        it.startTime * currentSpeed,
                        it.endTime * currentSpeed,
                        it.interpolator
                    )
                }



                // Sticker_Layer_-1 circles backward and Sticker_Layer_1 circles forward. Each
                // circle template ends at its start values, so Restart repeats the loop without a
                // jump.
                elements.find { it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_-1") == true }?.apply {
                   val animParams = AnimParams().apply {
                       setDuration(1F * currentSpeed)
                       setPropertyList(backward)
                       setRepeatMode(RepeatMode.Restart)
                    }

                    applyAnimation(animParams)
                    applyAnimationParams()
                }
                elements.find { it is AnimationFilter && it.parentTag?.contains("Sticker_Layer_1") == true }?.apply {
                   val animParams = AnimParams().apply {
                            setDuration(1F * currentSpeed)
                           setPropertyList(forward)
                           setRepeatMode(RepeatMode.Restart)
                   }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }

                elements.find { it is ImageFilter }?.apply {
                    val animParams = AnimParams().apply {
                        setDuration(1F * currentSpeed)
                        setPropertyList(fake3d)
                        setRepeatMode(RepeatMode.Restart)
                    }
                    applyAnimation(animParams)
                    applyAnimationParams()
                }
            }
        }
    }

    /**
     * Keyframe templates on a unit time scale from 0 to 1, with offsets of ±0.03 for translation
     * and ±0.01 for fake3d. applyAnimationType only reads them, but they are mutable lists held at
     * class level, so any outside change to them affects every later call.
     */
    companion object {
        /**
         * Horizontal shake: the value goes from 0 to -0.03 by t 0.25, across to +0.03 by t 0.75,
         * and back to 0 at t 1, all linear, passing through 0 at t 0.5.
         */
        val shakeTranXKeys_origin = mutableListOf(
            AnimProperty(
                "tranX",
                0f,
                -0.03f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                -0.03f,
                0.03f,
                0.25f,
                0.75f,
               Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                0.03f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),
        )
        /**
         * Sign-flipped copy of shakeTranXKeys_origin: 0 to +0.03 to -0.03 to 0, at the same times.
         */
        val shakeTranXReverseKeys_origin = mutableListOf(
            AnimProperty(
                "tranX",
                0f,
                0.03f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                0.03f,
                -0.03f,
                0.25f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                -0.03f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),
        )
        /**
         * The same three-phase shape as the horizontal shake, applied to fake3d_offset_x and
         * peaking at ±0.01.
         */
        val shakeFake3dXKeys_origin = mutableListOf(
            AnimProperty(
                "fake3d_offset_x",
                0f,
                -0.01f,
                0F,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_x",
                -0.01f,
                0.01f,
                0.25f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_x",
                0.01f,
                0F,
                0.75f,
                1F,
                Interpolator.Linear
            ),
        )

        /**
         * Vertical counterpart of shakeTranXKeys_origin, with identical times and values on tranY.
         */
        val shakeTranYKeys_origin = mutableListOf(
            AnimProperty(
                "tranY",
                0f,
                -0.03f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranY",
                -0.03f,
                0.03f,
                0.25f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranY",
                0.03f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),
        )
        /**
         * Sign-flipped vertical shake: 0 to +0.03 to -0.03 to 0.
         */
        val shakeTranYReverseKeys_origin = mutableListOf(
            AnimProperty(
                "tranY",
                0f,
                0.03f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranY",
                0.03f,
                -0.03f,
                0.25f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranY",
                -0.03f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),
        )

        /**
         * fake3d_offset_y version of the three-phase shake at ±0.01.
         */
        val shakeFake3dYKeys_origin = mutableListOf(
            AnimProperty(
                "fake3d_offset_y",
                0f,
                -0.01f,
                0F,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_y",
                -0.01f,
                0.01f,
                0.25f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_y",
                0.01f,
                0F,
                0.75f,
                1F,
                Interpolator.Linear
            ),
        )

        /**
         * Sampled at the quarter points, this gives (tranX, tranY) = (-0.03, 0), (0, +0.03),
         * (+0.03, 0), (0, -0.03), then back to (-0.03, 0). In each quarter one axis uses
         * Interpolator_1 while the other uses Linear, and the roles alternate between the axes.
         */
        val circleForwardKeys_origin = mutableListOf(
            // Y axis
            AnimProperty(
                "tranY",
                0f,
                +0.03f,
                0f,
                0.25f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "tranY",
                +0.03f,
                0f,
                0.25f,
                0.5f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranY",
                0f,
                -0.03f,
                0.5f,
                0.75f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "tranY",
                -0.03f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),

            // X axis
            AnimProperty(
                "tranX",
                -0.03f,
                0f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                0f,
                0.03f,
                0.25f,
                0.5f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "tranX",
                0.03f,
                0f,
                0.5f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                0f,
                -0.03f,
                0.75f,
                1f,
                Interpolator.Interpolator_1
            ),
        )

        /**
         * Mirror of the forward circle, with quarter points (+0.03, 0), (0, -0.03), (-0.03, 0),
         * (0, +0.03) and back to (+0.03, 0), using the same interpolator pattern.
         */
        val circleBackwardKeys_origin = mutableListOf(
            // Y axis
            AnimProperty(
                "tranY",
                0f,
                -0.03f,
                0f,
                0.25f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "tranY",
                -0.03f,
                0f,
                0.25f,
                0.5f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranY",
                0f,
                0.03f,
                0.5f,
                0.75f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "tranY",
                0.03f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),

            // X axis
            AnimProperty(
                "tranX",
                0.03f,
                0f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                0f,
                -0.03f,
                0.25f,
                0.5f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "tranX",
                -0.03f,
                0f,
                0.5f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "tranX",
                0f,
                0.03f,
                0.75f,
                1f,
                Interpolator.Interpolator_1
            ),
        )
        /**
         * Same phase layout as circleForwardKeys_origin on the fake3d offsets, giving quarter
         * points (-0.01, 0), (0, +0.01), (+0.01, 0) and (0, -0.01) for (x, y).
         */
        val circleFake3dKeys_origin = mutableListOf(
            // Y axis
            AnimProperty(
                "fake3d_offset_y",
                0f,
                +0.01f,
                0f,
                0.25f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "fake3d_offset_y",
                +0.01f,
                0f,
                0.25f,
                0.5f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_y",
                0f,
                -0.01f,
                0.5f,
                0.75f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "fake3d_offset_y",
                -0.01f,
                0f,
                0.75f,
                1f,
                Interpolator.Linear
            ),

            // X axis
            AnimProperty(
                "fake3d_offset_x",
                -0.01f,
                0f,
                0f,
                0.25f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_x",
                0f,
                0.01f,
                0.25f,
                0.5f,
                Interpolator.Interpolator_1
            ),
            AnimProperty(
                "fake3d_offset_x",
                0.01f,
                0f,
                0.5f,
                0.75f,
                Interpolator.Linear
            ),
            AnimProperty(
                "fake3d_offset_x",
                0f,
                -0.01f,
                0.75f,
                1f,
                Interpolator.Interpolator_1
            ),
        )
    }
}
