/*
 * Hosts the mask-editing screen and shares its state with the activity-scoped CutoutViewModel. It
 * sizes the cut-out view to the picture's aspect ratio within the expected width and height from
 * the arguments. Mode, brush size and reset requests go through the view model's LiveData, whose
 * observers update the view and the icons. Each committed path sends a request to a one-slot
 * channel, which a main-thread loop turns into a preview of the picture clipped by the mask. On
 * confirm, the drawn mask goes to the view model for a full-size clip, then the view is reset and
 * the screen closes.
 */
package app.cutout

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import app.base.BaseViewModelFragment
import app.base.onSingleClick
import app.image.BitmapEffects
import com.dordedex.snapcam.R
import com.dordedex.snapcam.widget.CutOutView
import kotlinx.android.synthetic.main.stick_cutout_view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class CutoutFragment : BaseViewModelFragment<CutoutViewModel>() {
	override fun getLayoutId() = R.layout.stick_cutout_view

	override fun isUseActivityViewModel() = true

	/**
	 * These loops run in the view model's scope, which outlives this view, so the handles are kept
	 * for onDestroyView to cancel.
	 */
	private var clipJob: Job? = null
	private var touchJob: Job? = null

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		cutout_view.post {
			// A missing argument gives 0, which makes the view size zero.
			var width = arguments?.getInt("intent_expect_width", 0) ?: 0
			var height = arguments?.getInt("intent_expect_height", 0) ?: 0
			cutout_view.layoutParams.width = width
			cutout_view.layoutParams.height = height
			cutout_view.measure(0, 0)
			val originBitmap = viewModel.originBitmap
			// Fit the view size to the bitmap's aspect ratio
			val viewSize = if (originBitmap.width > originBitmap.height) {
				// Example: for a 400x200 bitmap and a width of 1000, the ratio is 2, so the view
				// is 1000x500. For a 300x600 bitmap and a height of 1200, the view is 600x1200.
				Pair(width, (width / (originBitmap.width.toFloat() / originBitmap.height)).toInt())
			} else {
				Pair((height / (originBitmap.height.toFloat() / originBitmap.width)).toInt(), height)
			}
			cutout_view.setPenColor(CutoutViewModel.DEFAULT_PEN_COLOR)
			cutout_view.initBitmaps(
				viewModel.maskBitmap, viewModel.originBitmap,
				viewSize.first, viewSize.second
			)
			// Each request is clipped on the main thread and passed to the view. A null result is
			// skipped, and the loop lasts until the job is cancelled.
			clipJob = viewModel.viewModelScope.launch(Dispatchers.Main) {
				for ((mask, originX, originY) in clipRequests) {
					val clipResult = mask.clipWithMask(originX, originY)
					if (clipResult != null) {
						cutout_view.emitClipResultBitmap(clipResult)
					}
				}
			}
			touchJob = viewModel.viewModelScope.launch(Dispatchers.IO) {
				for (state in touchState) {
					// Visibility is true only when both flags in the pair are true.
					cutout_view.emitHasVisibility(state.first && state.second)
				}
			}
			iv_undo.onSingleClick { cutout_view.undo() }
			iv_redo.onSingleClick { cutout_view.redo() }
			// The buttons only post the mode. The modeLiveData observer applies it to the view and
			// swaps the icons and colours.
			iv_add.onSingleClick { viewModel.modeLiveData.postValue(CutOutView.Mode.DRAW) }
			iv_erase.onSingleClick { viewModel.modeLiveData.postValue(CutOutView.Mode.ERASE) }

			iv_close.onSingleClick { requireActivity().onBackPressed() }

			iv_confirm.onSingleClick {
				// The clip runs only when there is a drawn bitmap and at least one path.
				if (cutout_view.getDrawBitmap() != null && !cutout_view.drawingList.isEmpty()) {
					// Taken before the view is reset below, so the clip uses the drawn mask.
					val drawBitmap = cutout_view.getDrawBitmap()!!
					viewModel.viewModelScope.launch(Dispatchers.IO) {
						viewModel.clipWithMask(
							viewModel.originBitmap,
							drawBitmap
						)
					}
				}
				// Restore the initial mask and drop the drawn paths
				val cutOutView = cutout_view
				val initMask = cutOutView.initMaskBitmap
				// Without an initial mask the reset is skipped. Otherwise onPathCommitted queues a
				// preview of the restored mask.
				if (initMask != null) {
					cutOutView.currentMaskBitmap = initMask
					cutOutView.currentStep = 0
					cutOutView.drawingList.clear()
					cutOutView.updateView()
					cutOutView.listener?.onPathCommitted()
				}
				requireActivity().onBackPressed()
			}
			seek_bar
				.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
					override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
						// Progress 0 maps to size 1, so the brush size is never zero.
						viewModel.sizeLiveData.postValue(progress + 1)
					}

					override fun onStartTrackingTouch(seekBar: SeekBar?) {
						// The view is flagged for the whole drag and redrawn when the drag starts
						// and when it stops.
						cutout_view.setSizeChange(true)
						cutout_view.invalidate()
					}

					override fun onStopTrackingTouch(seekBar: SeekBar?) {
						cutout_view.setSizeChange(false)
						cutout_view.invalidate()
					}
				})
			cutout_view
				.setCallback(object : CutOutView.CutOutViewCallback {
					override fun onPathCommitted() {
						// Sends the current mask with the view's size. The `!!` throws if the view
						// has no draw bitmap.
						requestClip(
							cutout_view.getDrawBitmap()!!,
							cutout_view.getViewWidth().toFloat(),
							cutout_view.getViewHeight()
								.toFloat()
						)
					}

					override fun onModeChange(mode: CutOutView.Mode) {
						viewModel.modeLiveData.postValue(mode)
					}

					override fun onResetTap() {
						viewModel.resetLiveData.postValue(true)
					}
				})
			// resetLiveData starts at true, so this also runs on the first observe and rewinds the
			// view to initStep.
			viewModel.resetLiveData.observe(viewLifecycleOwner) {
				val cutOutView = cutout_view
				cutOutView.currentStep = cutOutView.initStep
				cutOutView.rebuildBitmap()
				cutOutView.updateView()
				cutOutView.listener?.onPathCommitted()
			}
			viewModel.modeLiveData.observe(viewLifecycleOwner) {
				cutout_view.setMode(it)
				when (it) {
					CutOutView.Mode.DRAW -> {
						iv_add.setImageResource(R.mipmap.cutout_add_select)
						tv_add.setTextColor(
							ContextCompat.getColor(requireContext(),R.color.ss_main)
						)
						iv_erase.setImageResource(R.mipmap.cutout_erase)
						tv_erase.setTextColor(
							ContextCompat.getColor(
								requireContext(),R.color.ss_white
							)
						)
					}
					CutOutView.Mode.ERASE -> {
						iv_add.setImageResource(R.mipmap.cutout_add)
						tv_add.setTextColor(
							ContextCompat.getColor(requireContext(),R.color.ss_white)
						)
						iv_erase.setImageResource(R.mipmap.cutout_erase_select)
						tv_erase.setTextColor(
							ContextCompat.getColor(requireContext(),R.color.ss_main)
						)
					}
				}
			}
			viewModel.sizeLiveData.observe(viewLifecycleOwner) {
				// sizeLiveData starts at 70, so the label first reads "70%".
				tv_zoom_size_value.text = "$it%"
				cutout_view.setPaintSize(it)
				cutout_view.invalidate()
			}

		}
	}

	// The picture at the view's size, kept where this mask is opaque.
	private fun Bitmap.clipWithMask(width: Float, height: Float): Bitmap? = BitmapEffects.composeBitmaps(
		BitmapEffects.scaleBitmap(viewModel.originBitmap, width.toInt(), height.toInt()), this, PorterDuff.Mode.SRC_IN
	)

	private fun requestClip(bitmap: Bitmap, width: Float, height: Float) {
		// The send is launched in the view model's scope rather than tied to this view.
		viewModel.viewModelScope.launch(Dispatchers.IO) {
			clipRequests.send(Triple(bitmap, width, height))
		}
	}

	override fun onDestroyView() {
		clipJob?.cancel()
		touchJob?.cancel()
		super.onDestroyView()
	}

	/**
	 * With one slot and DROP_OLDEST, a request the loop has not yet taken is replaced by the newer
	 * one, so quick commits yield only the latest preview.
	 */
	val clipRequests =
		Channel<Triple<Bitmap, Float, Float>>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
	/**
	 * Holds only the latest pair of flags, under the same one-slot policy.
	 */
	val touchState =
		Channel<Pair<Boolean, Boolean>>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
