package com.ixlalor.camera.hardware.camera2

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Binder
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isReleased
import com.ixlalor.cache.PersistentBundle
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.AppPreviewProcessingHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import java.lang.ref.WeakReference

open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore {

	companion object {
		private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPCamera2Core.DiagnoseMemoryUsage")
		private val FEATURE_TARGET_PREVIEW_FRAME_CB_HEIGHT = Feature.create("OPCamera2Core.TargetPreviewFrameCallbackHeight")
		private val EXTRA_LATEST_PREVIEW_FRAME = Camera.ExtraKey.create("OPCamera2CoreImpl.LatestPreviewFrame", Image::class.java)
		internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
		private val EXTRA_POSTVIEW_FRAME = Camera.ExtraKey.create("OPCamera2CoreImpl.PostviewFrame", Image::class.java)
		private val EXTRA_PREVIEW_PREPROCESSING_ID = Camera.ExtraKey.create("OPCamera2CoreImpl.PreviewPreprocessingId", String::class.java)
		private val EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE = Camera.ExtraKey.create("OPCamera2CoreImpl.RequestPostviewAsPicture", Handle::class.java)
	}


	private val persistentCache:PersistentBundle = PersistentBundle(this)

	private lateinit var customPictureSizes: HashSet<Size>
	private lateinit var gyroscopeDataQueue: CircularQueue<FloatArray>
	@Volatile
	private var internalCaptureDecisionProcessingId: String? = null
	lateinit var picProcDeathNotifier: HashMap<String, Binder>
	@Volatile
	private var picProcServiceThread: HandlerThread? = null
	private lateinit var picProcServiceThreadLock: Any
	var previewParams: Camera.PreviewParams? = null
	@Volatile
	private var previewProcServiceThread: HandlerThread? = null
	private lateinit var previewProcServiceThreadLock: Any
	lateinit var picProcServiceBinder: PicProcServiceBinder
	private var useAppPictureProcessing: Boolean = false
	lateinit var previewProcServiceBinder: PreviewProcServiceBinder


	// onRelease
	@AccessOnDependencyThread
	override fun onRelease() {
		// release preview processing service
		var succeeded = false
		this.getPreviewProcessingService()?.let {
			if (this@OPCamera2CoreImpl.getPreviewProcessingServiceThread().dispatcher
				.post(releasePreviewProcessingServiceTask(it, this@OPCamera2CoreImpl)) != 0L)
				succeeded = true
			else
				Log.e("OPCameraCore", "accessPreviewProcessingService() - Failed to post")
		} ?: Log.e("OPCameraCore", "accessPreviewProcessingService() - No service")
		// If no service exists or the release task could not be posted, nothing else will
		// disconnect the binder, so it is disconnected here directly.
		if (!succeeded)
			this.previewProcServiceBinder.disconnect()
		// The thread is quit only after the release task was posted, so quitSafely still runs that
		// already queued task before the looper stops.
		synchronized(this.previewProcServiceThreadLock) { this.previewProcServiceThread?.quitSafely() }

		// release picture processing service
		succeeded = false
		this.getPictureProcessingService()?.let {
			if (this@OPCamera2CoreImpl.getPictureProcessingServiceThread().dispatcher
				.post(releasePictureProcessingServiceTask(it, this@OPCamera2CoreImpl)) != 0L)
				succeeded = true
			else
				Log.e("OPCameraCore", "accessPictureProcessingService() - Failed to post")
		} ?: Log.e("OPCameraCore", "accessPictureProcessingService() - No service")
		if (!succeeded)
			this.picProcServiceBinder.disconnect()
		// Detaching the camera from the call-back keeps late call-backs from the service from
		// reaching a released camera.
		this.picProcCallback.setCamera(null)
		synchronized(this.picProcServiceThreadLock) { this.picProcServiceThread?.quitSafely() }

		// super
		super.onRelease()
	}


	//  Release resources required by decision capturing.
	@AccessOnDependencyThread
	protected open fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
		this.forEachWrapper(CaptureDecisionHandler::class.java, releaseCaptureDecisionHandler(previewParams))
	}


	// onReleaseCaptureResources
	@AccessOnDependencyThread
	override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
		// release picture processing resources
		val picProcInfo = params.extras.get(EXTRA_PIC_PROC_INFO)
		if (picProcInfo != null) {
			// Pending processing is always released; active processing is added only when all
			// processing must be cancelled, and a set keeps an ID listed in both from being
			// released twice. Nothing is posted when the set is empty.
			val procIds = HashSet<String>(picProcInfo.pendingProcessingId)
			if (picProcInfo.isCancellingAllProcessingNeeded)
				procIds.addAll(picProcInfo.activeProcessingId)
			if (procIds.isNotEmpty())
				this.pictureProcessingServiceThread.dispatcher.post(releaseCaptureResourcesTask(procIds, this))
		}

		// release input frame
		params.extras.get(EXTRA_LATEST_PREVIEW_FRAME)?.release()

		// release postview frame
		params.extras.get(EXTRA_POSTVIEW_FRAME)?.release()

		// clear capturing parameters
		this.picProcCallback.setCaptureParams(null)

		// close postview-as-image handle
		params.extras.get(EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE).close()

		// check for memory usage
		if (FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue)
			diagnoseMemoryUsage(this.onePlusCamera.context, "Diagnose memory usage after capturing.")

		// super
		super.onReleaseCaptureResources(params)
	}


	// onReleasePreviewResources
	@AccessOnDependencyThread
	override fun onReleasePreviewResources(params: Camera.PreviewParams) {
		// release resources related to capture decision
		this.onReleaseCaptureDecisionResources(params)

		// release preview processing data
		val processingId = params.extras.get(EXTRA_PREVIEW_PREPROCESSING_ID)
		if (processingId != null) {
			this.getPreviewProcessingService()?.let {
				if (this@OPCamera2CoreImpl.getPreviewProcessingServiceThread().dispatcher
					.post(releasePreviewProcessingTask(it, processingId, this))  == 0L)
					Log.e("OPCameraCore", "accessPreviewProcessingService() - Failed to post")
			} ?: Log.e("OPCameraCore", "accessPreviewProcessingService() - No service")
		}

		// unregister call-back and stop capture decision
		if (this.useAppPictureProcessing) {
			// The ID is read and cleared before posting, so the posted task works on its own copy
			// and a later preview session cannot have its new ID cancelled by this task.
			val captureDecisionProcId = this.internalCaptureDecisionProcessingId
			this.internalCaptureDecisionProcessingId = null
			this.pictureProcessingServiceThread.dispatcher.post {
				Log.d(TAG, "onReleasePreviewResources() - Unregister call-back")
				// Failures from the remote service are swallowed so cancelling the capture
				// decision below still runs even if unregistering throws.
				try { this@OPCamera2CoreImpl.getPictureProcessingService()?.unregisterCallback(this@OPCamera2CoreImpl.picProcCallback) } catch (ex: Throwable) {}
				if (captureDecisionProcId != null) {
					Log.w(TAG, "onReleasePreviewResources() - Start stopping capture decision processing '$captureDecisionProcId'")
					try { this@OPCamera2CoreImpl.getPictureProcessingService()?.cancelProcessing(captureDecisionProcId) } catch (ex: Throwable) {}
				}
			}
		}

		// check state
		this.checkAppPreviewProcState()
		this.checkAppPicProcState()

		// clear data
		this.gyroscopeDataQueue.clear()
		this.picProcDeathNotifier.clear()
		this.picProcCallback.setPreviewParams(null)
		this.previewParams = null

		// super
		super.onReleasePreviewResources(params)
	}


	// onSelectCaptureSessionType
	@AccessOnDependencyThread
	override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: com.ixlalor.base.Ref<Int>): OperationResult {
		// Front camera in service mode uses a vendor-defined session type instead of the one
		// selected by the base class.
		if (this.onePlusCamera.isServiceMode && this.isFrontCamera) {
			// vendor-defined session type
			sessionTypeRef.set(40981)
			Log.v(TAG, "onSelectCaptureSessionType() - Session type : ${sessionTypeRef.get()}")
			return OperationResult.SUCCEEDED
		}

		// super
		return super.onSelectCaptureSessionType(device, params, sessionTypeRef)
	}


	// onSelectPictureSizes
	@AccessOnDependencyThread
	override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
		// A non-empty custom size set replaces whatever sizes were proposed; an empty set falls
		// back to the base selection.
		if (!this.customPictureSizes.isEmpty()) {
			selectedSizes.clear()
			selectedSizes.addAll(this.customPictureSizes)
			return OperationResult.SUCCEEDED
		}
		return super.onSelectPictureSizes(selectedSizes)
	}


	// onSelectPictureStreamFormat
	@AccessOnDependencyThread
	override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: com.ixlalor.base.Ref<Int>): OperationResult {
		// select YUV format
		if (this.useAppPictureProcessing || HardwarePlatform.current >= HardwarePlatform.SM8250) {
			formatRef.set(ImageFormat.YUV_420_888)
			return OperationResult.SUCCEEDED
		}

		// super
		return super.onSelectPictureStreamFormat(device, params, formatRef)
	}


	// onSelectPreviewFrameCallbackSize
	@AccessOnDependencyThread
	override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, wrappersResult: OperationResult, selectedSize: MutableSize): OperationResult {
		// A size already picked by wrappers is kept; a SUCCEEDED result with an empty size is
		// treated as if no wrapper chose one.
		if (wrappersResult == OperationResult.SUCCEEDED) {
			if (selectedSize.isNotEmpty())
				return OperationResult.SUCCEEDED
			Log.w(TAG, "onSelectPreviewFrameCallbackSize() - Wrapper result is SUCCEEDED but no size selected")
		}
		val previewSize = params.size ?: return OperationResult.FAILED

		// select preview size by height and aspect-ratio
		var suitableSize: Size? = null
		val supportedSizes = this.getPreviewSizes()
		val ratio = AspectRatio.get(previewSize)
		// The target height defaults to the preview height unless the feature overrides it.
		val targetHeight = FEATURE_TARGET_PREVIEW_FRAME_CB_HEIGHT.getInt(previewSize.height)
		// First pass keeps only sizes with the same aspect ratio and picks the one whose height is
		// closest to the target; ties keep the earlier size because only a strictly smaller
		// difference replaces it. E.g. target 1080 with 16:9 sizes of height 720 and 1440:
		// differences 360 and 360, so 720 wins if listed first.
		if (ratio != AspectRatio.UNKNOWN) {
			var diff = Int.MAX_VALUE
			for (size in supportedSizes) {
				val r = AspectRatio.get(size)
				if (r != ratio)
					continue
				val d = Math.abs(targetHeight - size.height)
				if (d < diff) {
					suitableSize = size
					diff = d
				}
			}
		}
		// Second pass ignores aspect ratio; it runs when the preview ratio is unknown or no
		// supported size matched it.
		if (suitableSize == null) {
			var diff = Int.MAX_VALUE
			for (size in supportedSizes) {
				val d = Math.abs(targetHeight - size.height)
				if (d < diff) {
					suitableSize = size
					diff = d
				}
			}
		}
		if (suitableSize != null) {
			selectedSize.set(suitableSize)
			return OperationResult.SUCCEEDED
		}
		// Reached only when the supported size list is empty.
		return super.onSelectPreviewFrameCallbackSize(device, params, wrappersResult, selectedSize)
	}


	// Select units for preview pre-processing.
	@AccessOnDependencyThread
	private fun onSelectPreviewPreprocessingUnits(params: Camera.PreviewParams, selectedUnits: MutableSet<String>): OperationResult {
		var result = OperationResult.NONE
		this.forEachWrapper(AppPreviewProcessingHandler::class.java) {
			val r = it.onSelectPreviewPreprocessingUnits(params, selectedUnits)
			// Returning false stops iterating the wrappers, so the first failing wrapper ends the
			// selection with FAILED; NONE from every wrapper still counts as SUCCEEDED.
			return@forEachWrapper when (r) {
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> {
					true
				}
				else -> {
					Log.e(TAG, "onSelectPreviewPreprocessingUnits() - Failed by $it")
					result = OperationResult.FAILED
					false
				}
			}
		}
		if (result == OperationResult.FAILED)
			return OperationResult.FAILED
		return OperationResult.SUCCEEDED
	}


	// onSelectPreviewSizes
	@AccessOnDependencyThread
	override fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult {
		// super
		val result = super.onSelectPreviewSizes(targetFrameRate, selectedSizes)
		// Any non-success result from the base class, including NONE, is reported as FAILED.
		if (result != OperationResult.SUCCEEDED)
			return OperationResult.FAILED

		// remove sizes with width of 3840 or more for multi-lens cameras on platforms before SM8250
		if (HardwarePlatform.current < HardwarePlatform.SM8250 && this.getLensType() == CameraInfo.LensType.MULTIPLE) {
			val it = selectedSizes.iterator();
			while (it.hasNext()) {
				// E.g. 3840x2160 is removed, while 1920x1080 is kept.
				if (it.next().width >= 3840) {
					it.remove()
				}
			}
		}
		return OperationResult.SUCCEEDED
	}


	// onStopCapturing
	@AccessOnCameraDeviceThread
	override fun onStopCapturing(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
		val result = super.onStopCapturing(device, captureSession, params)
		if (result == OperationResult.SUCCEEDED) {
			// close processing input frame handle
			val picProcInfo = params.extras.get(EXTRA_PIC_PROC_INFO)
			if (picProcInfo != null) {
				Log.w(TAG, "onStopCapturing() - Close processing input frame handle")
				// Posted with SEND priority so the input frame handle is closed ahead of normally
				// queued work.
				this.dispatcher.post(DispatcherPriority.SEND, closeInputFrameTask(picProcInfo))
			}
		}
		return result
	}


	final override fun getPersistentCache() : PersistentBundle = this.persistentCache

	// Get binder of picture processing service.
	override fun getPictureProcessingService(): IPictureProcessingService? =
		this.picProcServiceBinder.service


	// Internal class for controlling picture processing service thread.
	private class PicProcServiceThread(name: String, core: OPCamera2CoreImpl): HandlerThread(name) {

		// Private fields
		private val m_Core: WeakReference<OPCamera2CoreImpl>


		// Constructor
		init {
			// A weak reference keeps the thread from holding the camera core alive after it is
			// dropped.
			this.m_Core = WeakReference(core)
		}


		// getHostName
		override fun getHostName(): String {
			// Uses the identity hash of the core so threads of different camera cores get distinct
			// host names; falls back to the default once the core is garbage collected.
			return this.m_Core.get()?.let { Integer.toHexString(System.identityHashCode(it)) } ?: super.getHostName()
		}


		// onRelease
		override fun onRelease() {
			// super
			super.onRelease()

			// call-back
			this.m_Core.get()?.onPictureProcessingServiceThreadReleased()
		}
	}
	/**
	 * Lazily creates the picture processing thread with double-checked locking: the volatile field
	 * is read once without the lock for the fast path, then re-read under the lock so two callers
	 * never start two threads. Throws instead of creating a thread once the camera has been
	 * released.
	 */
	override fun getPictureProcessingServiceThread(): HandlerThread {
		// check current thread
		var thread = this.picProcServiceThread
		if (thread != null)
			return thread

		// create and start HandlerThread
		return synchronized(this.picProcServiceThreadLock) {
			thread = this.picProcServiceThread
			if (thread == null) {
				if (this.isReleased)
					throw RuntimeException("Camera has been released")
				// The lock makes check-and-create atomic; the field is set before start so callers
				// on the fast path see only a thread that is being started.
				thread = PicProcServiceThread("PicProc service thread ($id)", this)
				Log.v(TAG, "Start picture processing service thread")
				this.picProcServiceThread = thread
				thread!!.start()
			}
			thread
		}!!
	}
}
