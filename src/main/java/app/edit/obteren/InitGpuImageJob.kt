/*
 * Loads a picked image into the GPU edit canvas and reports the outcome to a listener. run
 * resolves the Uri to a file path, decodes it and applies its EXIF orientation, then stores the
 * bitmap on the view model. It then wires a new GpuContextManager between the surface view and the
 * shared ArtContext and inserts the bitmap as the background element. Finally it runs the portrait
 * model to get a depth/mask pair, reports the result on the main dispatcher and requests a frame
 * render.
 */
package app.edit.obteren

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.camera.core.impl.utils.Exif
import app.art.ArtContext
import app.art.ContentLayer
import app.art.RenderFrameAction
import app.art.edit.filter.BitmapLayerFilter
import app.art.edit.filter.BitmapLayerFilter.Companion.setBitmap
import app.crash.AppUtils
import ml.model.PortraitModel
import ml.model.TfliteModel
import app.image.BitmapEffects
import app.image.MediaPathUtils
import app.render.GpuContextManager
import app.render.ScaleType
import com.art.des.DesUtil
import jp.co.cyberagent.android.gpuimage.GLXSurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitGpuImageJob(
	private val viewModel: EditViewModel,
	private val uri: Uri?,
	private val callback: EditViewModel.ObterenResultListener,
	private val glxSurfaceView: GLXSurfaceView,
	private val initDefaultStyle: Boolean
) {

	/**
	 * The listener gets onCancel when the Uri is null or nothing decodes; otherwise onSuccess is
	 * posted through onResult, whether or not the model produced a mask.
	 */
	suspend fun run(scope: CoroutineScope) {
		val artContext = ArtContext.instance
		if (uri == null) {
			scope.launch(Dispatchers.Main) {
				callback.onCancel()
			}
			return
		}

		// Media documents carry ids such as "image:42", which become the selection "_id=42".
		// Download documents must have a numeric id, or the path stays null.
		val path: String? = if (DocumentsContract.isDocumentUri(AppUtils.getContext(), uri)) {
			val docId = DocumentsContract.getDocumentId(uri)
			if ("com.android.providers.media.documents" == uri.authority) {
				val id = docId.split(":".toRegex()).toTypedArray()[1]
				val selection = MediaStore.Images.ImageColumns._ID + "=" + id
				MediaPathUtils.queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
			} else if ("com.android.providers.downloads.documents" == uri.authority) {
				docId.toLongOrNull()?.let { numericId ->
					val contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"),
						numericId
					)
					MediaPathUtils.queryDataPath(contentUri, null)
				}
			} else {
				null
			}
		} else if ("content".equals(uri.scheme, ignoreCase = true)) {
			// Other content Uris are queried directly, while file Uris already hold the path.
			MediaPathUtils.queryDataPath(uri, null)
		} else if ("file".equals(uri.scheme, ignoreCase = true)) {
			uri.path
		} else {
			null
		}

		var decoded = BitmapFactory.decodeFile(path)
		// Build the transform that undoes the EXIF orientation of the source image
		val matrix = Matrix()
		// The orientation is read from a stream on the Uri itself rather than from the resolved
		// path.
		val input = AppUtils.getContext().getContentResolver().openInputStream(uri)
		val orientation = input!!.use { Exif.createFromInputStream(it).getOrientation() }
		// These are the standard EXIF orientation codes: 2 and 4 are mirrors, 3, 6 and 8 are
		// rotations, and 5 and 7 combine a rotation with a horizontal flip. Any other value leaves
		// the matrix as identity.
		when (orientation) {
			2 -> matrix.preScale(-1f, 1f)
			3 -> matrix.postRotate(180f)
			4 -> matrix.preScale(1f, -1f)
			5 -> {
				matrix.preRotate(-90f)
				matrix.preScale(-1f, 1f)
			}

			6 -> matrix.postRotate(90f)
			7 -> {
				matrix.preRotate(90f)
				matrix.preScale(-1f, 1f)
			}

			8 -> matrix.postRotate(270f)
		}

		var rotated: Bitmap? = null
		if (decoded != null) {
			try {
				// If the rotated copy does not fit in memory, the error is swallowed and the
				// unrotated bitmap is used.
				rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
			} catch (o: OutOfMemoryError) {
			}

			if (rotated == null) {
				rotated = decoded
			}

			// createBitmap can hand back the source itself, so decoded is recycled only when a
			// separate rotated copy exists.
			if (decoded != rotated) {
				decoded.recycle()
			}

			decoded = rotated
		}
		val bitmap = decoded

		if (bitmap == null) {
			scope.launch(Dispatchers.Main) {
				callback.onCancel()
			}
			return
		}

		// The fallback bitmap is stored before any GPU setup.
		viewModel.fallbackBitmap = bitmap

		// The renderer attaches to the view first, then to the context, and the view keeps a
		// reference to that same context.
		val renderer = GpuContextManager(AppUtils.getContext())
		renderer.attachView(glxSurfaceView)
		artContext.attach(renderer)
		glxSurfaceView.artContext = artContext
		if (initDefaultStyle) {
			artContext.initDefaultLayers()
		}

		// Without initDefaultLayers this lookup can return null, and the background element is
		// then created but never added.
		val layerBackground = artContext.rootComponent.findByTag<ContentLayer>(
			"layer_background")
		val backgroundElement: BitmapLayerFilter = artContext.createElement(BitmapLayerFilter::class.java, "element_bg")
		backgroundElement.setBitmap(bitmap)
		backgroundElement.saveParam("scale_type", ScaleType.CenterInside)
		layerBackground?.addElement(backgroundElement, 0)

		// The pair's first bitmap is the depth map, which is stored on the view model; the second
		// is the mask. A null pair reports both as null.
		val onResult = { depthAndMask: Pair<Bitmap?, Bitmap?>? ->
			viewModel.depthBitmap = depthAndMask?.first
			scope.launch(Dispatchers.Main) {
				callback.onSuccess(bitmap, depthAndMask?.second, depthAndMask?.first)
			}
		}
		var portraitModel: PortraitModel? = null
		try {
			try {
				// A null decryption result is turned into an exception, so it ends up in the same
				// null-model branch.
				val bytes = DesUtil.decryptModel("portrait_256.des", "com.example.app", AppUtils.getContext().getAssets())
					?: throw Exception("模型解密失败")
				portraitModel = PortraitModel(TfliteModel.Device.CPU, 2, bytes)
			} catch (e: Exception) {
				// A model that cannot be loaded is not fatal; the result is reported as empty
				try {
					throw Exception("模型解密失败 - $e")
				} catch (ignored: Exception) {
				}
				portraitModel = null
			}
			if (portraitModel != null) {
				try {
					val mask = portraitModel.infer(bitmap)!!
					// The mask is sized from the model's sizeCache, and the second bitmap is
					// blurred in place before it is reported.
					val maskPair = BitmapEffects.buildMaskPair(mask, bitmap, portraitModel.sizeCache.first.toInt(), portraitModel.sizeCache.second.toInt())
					val maskBitmap = maskPair.second
					BitmapEffects.blurBitmap(bitmap = maskBitmap)
					onResult(Pair(maskPair.first, maskBitmap))
				} catch (ignored: Exception) {
					onResult(null)
				}
			} else {
				onResult(null)
			}
		} finally {
			// The model is closed even when inference or reporting throws.
			portraitModel?.close()
		}

		// The frame is rendered only after the background element has been added.
		artContext.withGpuImage(RenderFrameAction)
	}
}
