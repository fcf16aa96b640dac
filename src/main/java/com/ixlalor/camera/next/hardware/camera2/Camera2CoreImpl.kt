package com.ixlalor.camera.next.hardware.camera2

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.opengl.GLES20
import android.os.SystemClock
import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.next.hardware.AbstractCameraCore
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraBuilder
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraDeviceThread
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.PreviewFilter
import com.ixlalor.camera.next.hardware.PreviewOutputReceiver
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SurfacePreviewOutputReceiver
import com.ixlalor.camera.next.hardware.camera2.camcorder.HighSpeedCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.NormalCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.PreviewFrameCamcorderBuilder
import com.ixlalor.camera.next.hardware.camera2.camcorder.TimeLapseCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.Camera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.FaceDetectionCameraImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.FlashCameraImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.OisCameraImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewResultHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.RawControlCameraImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.camera2.wrappers.ZoomCameraImpl
import com.ixlalor.camera.next.hardware.wrappers.PreviewFrameHandler
import com.ixlalor.camera.next.media.ByteArrayImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.camera.next.media.ImageWriter
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.shareOwnershipOrNull
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.EglObject
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.GLThread
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Implementation of [Camera2Core] over Camera2: opens the device through [CameraManager], creates the
 * capture session with preview and picture streams, sends preview and capture requests, collects
 * picture frames from the image reader and hands captured pictures to the wrappers and to the
 * handlers of [Camera.EVENT_PICTURE_CAPTURED].
 *
 * @param context Context.
 * @param cameraManager System camera manager.
 * @param cameraInfo Information of the camera.
 * @param canUseCache Whether cached data of the camera can be used or not.
 */
open class Camera2CoreImpl(context: Context, protected val cameraManager: CameraManager, cameraInfo: Camera2Info, protected val canUseCache: Boolean)
	: AbstractCameraCore<CameraDevice, Camera2Info>(context, cameraInfo), Camera2Core
{
	/**
	 * Initialize new [Camera2CoreImpl] instance which can use cached data.
	 */
	constructor(context: Context, cameraManager: CameraManager, cameraInfo: Camera2Info) : this(context, cameraManager, cameraInfo, true)


	// Constants, features and extras.
	companion object
	{
		/**
		 * Log stopping repeating request with duration.
		 */
		val FEATURE_PROFILE_STOP_REPEATING = Feature.create("Profiling.Camera2CoreImpl.StopRepeating")
		/**
		 * Simulated delay of capture callbacks in milliseconds.
		 */
		val FEATURE_SLOW_CAPTURE_CALLBACK_STATE_DELAY = Feature.create("Simulation.Camera2CoreImpl.SlowCaptureCallbackStateDelay")
		/**
		 * Use capture burst instead of repeating request for multi-picture shot.
		 */
		val FEATURE_USE_CAPTURE_BURST_FOR_MULTI_SHOT = Feature.create("Camera2CoreImpl.UseCaptureBurstForMultiShot")
		/**
		 * Handle of capture action of current capture.
		 */
		val EXTRA_CAPTURE_ACTION_HANDLE = Camera.ExtraKey.create("Camera2CoreImpl.CaptureActionHandle", Handle::class.java)
		/**
		 * Whether the capture session of the preview has been closed or not.
		 */
		val EXTRA_IS_CAPTURE_SESSION_CLOSED = Camera.ExtraKey.create("Camera2CoreImpl.IsCaptureSessionClosed", Boolean::class.javaObjectType)
		/**
		 * Whether the capture requests are sent by a wrapper or not.
		 */
		val EXTRA_IS_CAPTURING_BY_WRAPPER = Camera.ExtraKey.create("Camera2CoreImpl.IsCapturingByWrapper", Boolean::class.javaObjectType)
		/**
		 * Whether capture start of first frame has been sent or not.
		 */
		val EXTRA_IS_FIRST_FRAME_CAPTURE_START_SENT = Camera.ExtraKey.create("Camera2CoreImpl.IsFirstFrameCaptureStartSent", Boolean::class.javaObjectType)
		/**
		 * Whether first preview request has been sent or not.
		 */
		val EXTRA_IS_FIRST_PREVIEW_REQUEST_SENT = Camera.ExtraKey.create("Camera2CoreImpl.IsFirstPreviewRequestSent", Boolean::class.javaObjectType)

		/**
		 * RenderScript used on GL preview thread.
		 */
		@Volatile
		var glRenderScript: RenderScript? = null

		// Maximum number of images kept in picture reader.
		private const val MAX_PICTURE_IMAGE_COUNT = 4
		// Maximum number of images kept in preview frame reader.
		private const val MAX_PREVIEW_FRAME_IMAGE_COUNT = 3
		// Timeout of copying latest preview frame from GL preview thread.
		private const val TIMEOUT_COPY_PREVIEW_FRAME = 1000L
	}


	/**
	 * Capture callback which can also be called by the core itself.
	 */
	abstract class InternalCaptureCallback : CameraCaptureSession.CaptureCallback()
	{
		/**
		 * Called when capture started.
		 * @param calledInternally True if called by the core instead of camera device.
		 */
		abstract fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long, calledInternally: Boolean)

		// Called by camera device.
		final override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long)
		{
			this.onCaptureStarted(session, request, timestamp, frameNumber, false)
		}
	}


	/**
	 * Capture start of one picture or postview frame.
	 */
	class CaptureStart(val request: CaptureRequest, val timestamp: Long, val flags: Int)


	/**
	 * State of one capture: frames, results and capture starts waiting to be matched.
	 * @param pictureFrameCounts Number of frames of each picture, in capture order.
	 */
	inner class InternalCaptureState(val params: Camera.CaptureParams, val pictureFrameCounts: List<Int>)
	{
		/**
		 * Number of frames of all pictures.
		 */
		val totalPictureFrameCount: Int = pictureFrameCounts.sum()

		/**
		 * Capture action which completes after consuming last picture frame.
		 */
		@Volatile
		var pictureFrameCaptureActionHandle: Handle = Handle.INVALID
		/**
		 * Capture action which completes after receiving postview frame.
		 */
		@Volatile
		var postviewFrameCaptureActionHandle: Handle = Handle.INVALID

		// Queues of picture frames.
		internal val pictureFrameCaptureStarts = ArrayDeque<CaptureStart>()
		internal val pictureFrameResults = ArrayDeque<TotalCaptureResult>()
		internal val pictureFrames = ArrayDeque<Image>()
		internal var pictureFrameIndex = 0
		internal var pictureFrameCaptureStartCount = 0
		internal var pictureFrameResultCount = 0
		internal val reprocessPictureIds = ArrayDeque<String>()

		// Queues of postview frames.
		internal val postviewFrameCaptureStarts = ArrayDeque<CaptureStart>()
		internal val postviewFrames = ArrayDeque<Image>()
		internal var postviewFrameIndex = 0

		/**
		 * Release all frames waiting.
		 */
		internal fun release()
		{
			while (this.pictureFrames.isNotEmpty())
				this.pictureFrames.poll()?.release()
			while (this.postviewFrames.isNotEmpty())
				this.postviewFrames.poll()?.release()
			this.pictureFrameCaptureStarts.clear()
			this.pictureFrameResults.clear()
			this.postviewFrameCaptureStarts.clear()
		}

		/**
		 * Locate the frame at [frameIndex] of the capture: its picture index, its index in the picture and
		 * its [Camera2Core.FRAME_FLAG_FIRST]/[Camera2Core.FRAME_FLAG_LAST] flags. A frame beyond the selected
		 * counts is a picture of its own.
		 */
		internal fun locateFrame(frameIndex: Int): Triple<Int, Int, Int>
		{
			var localIndex = frameIndex
			for (index in this.pictureFrameCounts.indices)
			{
				val frameCount = this.pictureFrameCounts[index]
				if (localIndex < frameCount)
				{
					var flags = 0
					if (localIndex == 0)
						flags = flags or Camera2Core.FRAME_FLAG_FIRST
					if (localIndex == frameCount - 1)
						flags = flags or Camera2Core.FRAME_FLAG_LAST
					return Triple(index, localIndex, flags)
				}
				localIndex -= frameCount
			}
			return Triple(this.pictureFrameCounts.size + localIndex, 0, Camera2Core.FRAME_FLAG_FIRST or Camera2Core.FRAME_FLAG_LAST)
		}
	}


	/**
	 * Consumer of one captured picture frame, in the form used with [CapturedPictureFrameHandler].
	 */
	inner class CapturedPictureFrameConsumer(val params: Camera.CaptureParams, val index: Int, val localIndex: Int, val captureStart: CaptureStart, val result: TotalCaptureResult, val flags: IntRef)
	{
		/**
		 * The core.
		 */
		val camera: Camera2CoreImpl
			get() = this@Camera2CoreImpl
	}


	/**
	 * Handle of preview preparation by a [PreviewCaptureHandler].
	 */
	inner class PreviewPreparationHandle(val handler: PreviewCaptureHandler, val params: Camera.PreviewParams) : Handle("PreviewPreparation")
	{
		/**
		 * Mark the preparation as completed.
		 */
		fun complete()
		{
			this.closeDirectly()
		}

		// Close handle.
		override fun onClose(flags: Int)
		{
			this@Camera2CoreImpl.completePreparingStartingPreview(this, OperationResult.FAILED)
		}
	}


	/**
	 * Handle of a single preview capture request.
	 */
	inner class SinglePreviewCaptureHandle(val captureCallback: DroppableCaptureCallback?, val preparationCallback: (CaptureRequestBuilder) -> OperationResult) : Handle("SinglePreviewCapture")
	{
		/**
		 * Mark the capture as completed.
		 */
		fun complete()
		{
			this.closeDirectly()
		}

		// Close handle.
		override fun onClose(flags: Int)
		{
			this@Camera2CoreImpl.singlePreviewCaptureHandles.remove(this)
			this.captureCallback?.onDropped()
		}
	}


	/**
	 * Handle of a registered [PreviewOutputReceiver].
	 */
	inner class PreviewOutputReceiverHandle(val receiver: PreviewOutputReceiver<*>) : Handle("PreviewOutputReceiver")
	{
		/**
		 * The core.
		 */
		val camera: Camera2CoreImpl
			get() = this@Camera2CoreImpl

		/**
		 * Callback of the receiver's [PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE].
		 */
		internal val readyStateChangedCallback = PreviewOutputReceiverReadyStateChangedCallback<Boolean>(this)

		// Close handle.
		override fun onClose(flags: Int)
		{
			this.receiver.removeCallback(PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE, this.readyStateChangedCallback)
			this@Camera2CoreImpl.previewOutputReceiverHandles.remove(this)
			this@Camera2CoreImpl.runOnGLPreviewThread(Handle.INVALID) { this@Camera2CoreImpl.releaseGLPreviewOutputReceiverSurface(this) }
			this@Camera2CoreImpl.invalidatePreviewOutput()
		}
	}


	/**
	 * List of output streams which keeps base streams and the changes made on them.
	 */
	class TraceableOutputStreamList(baseOutputStreams: List<OutputStreamInfo>) : ArrayList<OutputStreamInfo>(baseOutputStreams)
	{
		/**
		 * Output streams before changes.
		 */
		val baseOutputStreams: List<OutputStreamInfo> = ArrayList(baseOutputStreams)
		/**
		 * Description of changes.
		 */
		val tracingActions: List<String>
			get() = this.actions
		private val actions = ArrayList<String>()

		// Add stream.
		override fun add(element: OutputStreamInfo): Boolean
		{
			this.actions.add("Add $element")
			return super.add(element)
		}

		// Remove stream.
		override fun remove(element: OutputStreamInfo): Boolean
		{
			this.actions.add("Remove $element")
			return super.remove(element)
		}
	}


	// Private classes.
	private class PictureStream(val reader: ImageReader, val info: OutputStreamInfo)
	private class PreparedCaptureSession(val outputStreams: List<OutputStreamInfo>, val sessionType: Int?, val paramsBuilder: CaptureRequestBuilder)


	// Fields.
	@Volatile
	private var captureState: InternalCaptureState? = null
	@Volatile
	internal var internalCaptureSession: CameraCaptureSession? = null
	@Volatile
	private var internalCaptureSessionType: Int? = null
	@Volatile
	private var internalInputStream = InputStreamInfo(0, 0, ImageFormat.UNKNOWN)
	@Volatile
	private var internalOutputStreams: List<OutputStreamInfo> = emptyList()
	@Volatile
	private var internalPreviewStreams: List<OutputStreamInfo> = emptyList()
	// Streams, session type and parameters prepared on the dependency thread for the preview being started.
	@Volatile
	private var preparedCaptureSession: PreparedCaptureSession? = null
	private val captureStartCallbackEstimationDisablingHandles = ArrayList<Handle>()
	private val autoShutterStateChangeDisablingHandles = ArrayList<Handle>()
	private val preCapturePostviewHandles = ArrayList<Handle>()
	private val receivingPreviewSuspendingHandles = ArrayList<Handle>()
	@Volatile
	private var pictureStream: PictureStream? = null
	@Volatile
	private var previewFrameReader: ImageReader? = null
	@Volatile
	private var inputImageWriter: ImageWriter? = null
	@Volatile
	private var previewSurface: Surface? = null
	private var previewRequestBuilder: CaptureRequestBuilder? = null
	@Volatile
	private var openingDevice = false
	@Volatile
	internal var isPreviewStarted = false
	@Volatile
	internal var isPreviewStarting = false
	@Volatile
	internal var previewCaptureCallback: CameraCaptureSession.CaptureCallback? = null
	internal val previewPreparationHandles = ArrayList<PreviewPreparationHandle>()
	internal val singlePreviewCaptureHandles = ArrayList<SinglePreviewCaptureHandle>()
	internal val previewOutputReceiverHandles = CopyOnWriteArrayList<PreviewOutputReceiverHandle>()
	internal val stopRepeatingStartPerfCheckPoint = PerformanceCheckPoint("StartStopRepeating")
	internal val stopRepeatingEndPerfCheckPoint = PerformanceCheckPoint("EndStopRepeating")
	internal var eglSurfaceHandle: Handle = Handle.INVALID
	internal var glPreviewFrameAllocation: Allocation? = null
	internal var glPreviewFrameAllocationEglSurfaceHandle: Handle = Handle.INVALID
	private var glThread: GLThread? = null
	private val previewEglContextHandles = ArrayList<Handle>()
	private val previewFilters = ArrayList<PreviewFilter>()
	// GL preview output, on GL preview thread.
	private val activeGLPreviewFilters = ArrayList<PreviewFilter>()
	private var glFilterBufferTexture0: Texture2D? = null
	private var glFilterBufferTexture1: Texture2D? = null
	private var glFilterTextureShader: TextureFragmentShader? = null
	private var glPreviewDrawingContext: DrawingContext? = null
	private var glPreviewOutputParams: Camera.PreviewParams? = null
	private var glPreviewRectangle: Rectangle? = null
	private var glPreviewTexture: ExternalOESTexture? = null
	private var glPreviewTextureShader: TextureFragmentShader? = null
	// EGL surface of each ready surface preview output receiver, with the surface it is over.
	private val glPreviewOutputReceiverSurfaces = HashMap<PreviewOutputReceiverHandle, Pair<Surface, Handle>>()
	private var isGLPreviewOutputStarted = false
	/**
	 * Number of preview frames each preview filter started on GL preview thread has filtered.
	 */
	internal val glPreviewFilterFrameCounts = ConcurrentHashMap<PreviewFilter, Int>()
	private var pictureIndex = 0
	// Index of each picture ID of the current capture: a picture enqueued again (e.g. flipped by a wrapper) keeps its index.
	private val pictureIndices = HashMap<String, Int>()

	/**
	 * Preview parameters of the preview being started or started.
	 */
	open var previewParams: Camera.PreviewParams? = null
		/**
		 * Set by this class and its subclasses while a preview starts and after it stops.
		 */
		protected set

	/**
	 * Parameters of current capture.
	 */
	internal val captureParams: Camera.CaptureParams?
		get() = this.captureState?.params


	// Threads.
	final override val cameraStateCallbackThread: HandlerThread by lazy { HandlerThread.createAndStart("Camera state call-back thread") }
	final override val captureCallbackThread: HandlerThread by lazy(CaptureCallbackThreadCreator)
	final override val imageHandlerThread: HandlerThread by lazy(PreviewFrameHandlerThreadCreator)


	// Callback of camera device state.
	private val deviceStateCallback = object : CameraDevice.StateCallback()
	{
		override fun onOpened(device: CameraDevice)
		{
			Log.w(TAG, "onOpened() - Camera device '${device.id}' opened")
			openingDevice = false
			completeOpeningDevice(device)
		}

		override fun onDisconnected(device: CameraDevice)
		{
			Log.e(TAG, "onDisconnected() - Camera device '${device.id}' disconnected")
			onDeviceStateError(device, Camera.Error.EVICTED)
		}

		override fun onError(device: CameraDevice, error: Int)
		{
			Log.e(TAG, "onError() - Error $error on camera device '${device.id}'")
			onDeviceStateError(device, when (error) {
				ERROR_CAMERA_DISABLED -> Camera.Error.DISABLED
				ERROR_CAMERA_IN_USE, ERROR_MAX_CAMERAS_IN_USE -> Camera.Error.EVICTED
				else -> Camera.Error.UNKNOWN
			})
		}

		override fun onClosed(device: CameraDevice)
		{
			Log.w(TAG, "onClosed() - Camera device '${device.id}' closed")
		}
	}


	// Camera information.
	override val builderClass: Class<out CameraBuilder>
		get() = this.cameraInfo.builderClass


	// Camera2 properties.
	override val characteristics: CameraCharacteristics
		get() = this.cameraInfo.characteristics
	override val inputStream: InputStreamInfo?
		get() = this.internalInputStream.takeIf { it.format != ImageFormat.UNKNOWN }
	override val outputStreams: List<OutputStreamInfo>
		get() = this.internalOutputStreams
	override val previewStreams: List<OutputStreamInfo>
		get() = this.internalPreviewStreams
	override val captureSession: CameraCaptureSession
		get() = this.internalCaptureSession ?: throw IllegalStateException("No capture session")
	override val captureSessionType: Int?
		get() = this.internalCaptureSessionType
	override val isCaptureStartCallbackEstimationEnabled: Boolean
		get() = this.captureStartCallbackEstimationDisablingHandles.isEmpty()
	override val streamConfigurationMap: StreamConfigurationMap
		get() = this.characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP] ?: throw IllegalStateException("No stream configuration map")


	/**
	 * Access camera device if it is opened.
	 */
	@ThreadSafe
	override fun accessCameraDevice(action: (CameraDevice) -> Unit): Boolean
	{
		val device = this.device ?: return false
		action(device)
		return true
	}


	/**
	 * Change shutter state of current capture unless automatic change is disabled.
	 */
	@ThreadSafe
	override fun changeShutterStateWhenCapturing(shutterState: Camera.ShutterState)
	{
		this.dispatcher.post(DispatcherPriority.SEND) {
			val params = this.captureParams ?: return@post
			if (this.autoShutterStateChangeDisablingHandles.isEmpty())
				this.notifyShutterStateChanged(params, shutterState)
		}
	}


	/**
	 * Complete preview preparation of a [PreviewCaptureHandler].
	 */
	@AccessOnDependencyThread
	override fun completePreparingStartingPreview(handle: Handle, result: OperationResult): Boolean
	{
		this.verifyAccess()
		if (handle !is PreviewPreparationHandle || !this.previewPreparationHandles.remove(handle))
		{
			Log.w(TAG, "completePreparingStartingPreview() - Invalid handle : $handle")
			return false
		}
		handle.complete()
		val params = handle.params
		if (result != OperationResult.SUCCEEDED)
		{
			Log.e(TAG, "completePreparingStartingPreview() - Preparation by ${handle.handler} failed")
			for (h in this.previewPreparationHandles)
				h.complete()
			this.previewPreparationHandles.clear()
			this.completePreparingStartingPreview(params, OperationResult.FAILED)
			return true
		}
		if (this.previewPreparationHandles.isEmpty())
		{
			Log.v(TAG, "completePreparingStartingPreview() - All preparations completed")
			this.completePreparingStartingPreview(params, this.prepareCaptureSession(params))
		}
		return true
	}


	/**
	 * Complete stopping capture which has been in-progress.
	 */
	@ThreadSafe
	override fun completeStoppingCapturing(handle: Handle, result: OperationResult): Boolean
	{
		val params = this.captureParams ?: return false
		this.completeStoppingCapturing(params, result)
		return true
	}


	/**
	 * Create capture request for still capture.
	 */
	@AccessOnDependencyThread
	override fun createCaptureRequest(): CaptureRequestBuilder
	{
		val device = this.device ?: throw IllegalStateException("No camera device")
		return CaptureRequestBuilder.create(device, CameraDevice.TEMPLATE_STILL_CAPTURE)
	}


	/**
	 * Create capture request for preview.
	 */
	@AccessOnDependencyThread
	override fun createPreviewCaptureRequest(): CaptureRequestBuilder?
	{
		val device = this.device ?: return null
		val builder = CaptureRequestBuilder.create(device, CameraDevice.TEMPLATE_PREVIEW)
		builder.streams.addAll(this.internalPreviewStreams)
		return builder
	}


	/**
	 * Disable changing shutter state automatically during capture.
	 */
	@AccessOnDependencyThread
	override fun disableAutoShutterStateChangeWhenCapturing(flags: Int): Handle?
	{
		this.verifyAccess()
		return this.addHandle(this.autoShutterStateChangeDisablingHandles, "DisableAutoShutterStateChange")
	}


	/**
	 * Disable estimating capture start callback.
	 */
	@AccessOnDependencyThread
	override fun disableCaptureStartCallbackEstimation(flags: Int): Handle
	{
		this.verifyAccess()
		return this.addHandle(this.captureStartCallbackEstimationDisablingHandles, "DisableCaptureStartCallbackEstimation")
	}


	// Add handle to list, which removes itself when closed.
	private fun addHandle(list: MutableList<Handle>, name: String): Handle
	{
		val handle = object : Handle(name)
		{
			override fun onClose(flags: Int)
			{
				dispatcher.post(DispatcherPriority.SEND) { list.remove(this) }
			}
		}
		list.add(handle)
		return handle
	}


	/**
	 * Enqueue a captured picture to be handed to wrappers and handlers.
	 */
	@ThreadSafe
	override fun enqueueCapturedPicture(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): Boolean
	{
		// callers release their own reference once enqueued, the queued picture is a share of it
		val sharedPicture = picture.shareOwnershipOrNull() ?: return false
		if (this.dispatcher.post(DispatcherPriority.SEND) {
			if (!this.isCurrentCaptureParams(params))
			{
				Log.w(TAG, "enqueueCapturedPicture() - Picture of previous capture, drop")
				sharedPicture.release()
				return@post
			}
			this.onPictureCaptured(params, this.pictureIndices.getOrPut(pictureId) { this.pictureIndex++ }, request, result, pictureId, sharedPicture)
		} != 0L)
			return true
		sharedPicture.release()
		return false
	}


	/**
	 * Enqueue a captured picture frame from the picture stream.
	 */
	@ThreadSafe
	override fun enqueueCapturedPictureFrame(params: Camera.CaptureParams, frame: Image, flags: Int): Boolean
	{
		// callers release their own reference once enqueued: the queued frame is a share of it, or a copy where its ownership cannot be shared
		if (!this.isDependencyThread)
		{
			val sharedFrame = frame.shareOwnershipOrNull(false) ?: ByteArrayImage(frame).makeOwnershipShareable()
			if (this.dispatcher.post(DispatcherPriority.SEND) {
				this.enqueueCapturedPictureFrame(params, sharedFrame, flags)
				sharedFrame.release()
			} != 0L)
				return true
			sharedFrame.release()
			return false
		}
		val state = this.captureState
		if (state == null || state.params != params)
		{
			Log.w(TAG, "enqueueCapturedPictureFrame() - No capture for frame, drop")
			return false
		}
		state.pictureFrames.add(frame.shareOwnershipOrNull(false) ?: ByteArrayImage(frame).makeOwnershipShareable())
		this.consumeCapturedPictureFrames(state)
		return true
	}


	/**
	 * Enqueue a captured postview.
	 */
	@ThreadSafe
	override fun enqueueCapturedPostview(params: Camera.CaptureParams, request: CaptureRequest, postviewId: String, postview: Image): Boolean
	{
		// the caller keeps and releases its own reference: the core handles a share of its own, released
		// once handled (a subclass handling it after its super call still reads it)
		val sharedPostview = postview.shareOwnership()
		val posted = this.dispatcher.post(DispatcherPriority.SEND) {
			try
			{
				if (this.isCurrentCaptureParams(params))
				{
					// wrappers first, the core only when none took the postview
					val index = this.captureState?.postviewFrameIndex ?: 0
					var wrapperResult = OperationResult.NONE
					this.forEachWrapper(CaptureHandler::class.java) { handler ->
						wrapperResult = handler.onPostviewCaptured(params, index, request, postviewId, sharedPostview)
						wrapperResult == OperationResult.NONE
					}
					when (wrapperResult)
					{
						OperationResult.NONE -> this.onPostviewCaptured(params, index, request, postviewId, sharedPostview)
						OperationResult.SUCCEEDED -> Log.v(TAG, "enqueueCapturedPostview() - Postview [$index] handled by wrapper")
						else -> {
							Log.e(TAG, "enqueueCapturedPostview() - Failed to handle postview [$index] by wrapper")
							params.extras[EXTRA_CAPTURE_ACTION_HANDLE]?.close(CameraCore.FLAG_FAILED)
						}
					}
				}
			}
			finally
			{
				sharedPostview.release()
			}
		} != 0L
		if (!posted)
			sharedPostview.release()
		return posted
	}


	/**
	 * Enqueue a captured postview frame.
	 */
	@ThreadSafe
	override fun enqueueCapturedPostviewFrame(params: Camera.CaptureParams, frame: Image): Boolean
	{
		return this.dispatcher.post(DispatcherPriority.SEND) {
			val state = this.captureState
			if (state == null || state.params != params)
			{
				frame.release()
				return@post
			}
			state.postviewFrames.add(frame)
			this.consumeCapturedPostviewFrames(state)
		} != 0L
	}


	/**
	 * Enqueue capture result of a picture frame.
	 */
	@ThreadSafe
	override fun enqueuePictureFrameCaptureComplete(params: Camera.CaptureParams, result: TotalCaptureResult, flags: Int): Boolean
	{
		return this.dispatcher.post(DispatcherPriority.SEND) {
			val state = this.captureState
			if (state == null || state.params != params)
				return@post
			val (index, localIndex, frameFlags) = if ((flags and Camera2Core.FLAG_REPROCESS) == 0) state.locateFrame(state.pictureFrameResultCount++) else Triple(0, 0, 0)
			this.forEachWrapper(CaptureHandler::class.java) { handler ->
				handler.onPictureFrameCaptureCompleteEnqueued(params, index, localIndex, result, flags or frameFlags) == OperationResult.NONE
			}
			state.pictureFrameResults.add(result)
			this.consumeCapturedPictureFrames(state)
		} != 0L
	}


	/**
	 * Notify that capture sequence of picture frames completed.
	 */
	@ThreadSafe
	override fun enqueuePictureFrameCaptureSequenceComplete(params: Camera.CaptureParams, flags: Int): Boolean
	{
		return this.dispatcher.post(DispatcherPriority.SEND) {
			if (!this.isCurrentCaptureParams(params))
				return@post
			Log.v(TAG, "enqueuePictureFrameCaptureSequenceComplete() - Capture sequence completed")
			if (this.autoShutterStateChangeDisablingHandles.isEmpty())
				this.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
		} != 0L
	}


	/**
	 * Enqueue capture start of a picture frame.
	 */
	@ThreadSafe
	override fun enqueuePictureFrameCaptureStart(params: Camera.CaptureParams, request: CaptureRequest, timestamp: Long, flags: Int): Boolean
	{
		return this.dispatcher.post(DispatcherPriority.SEND) {
			val state = this.captureState
			if (state == null || state.params != params)
				return@post
			val isReprocess = (flags and Camera2Core.FLAG_REPROCESS) != 0
			val frameIndex = if (isReprocess) -1 else state.pictureFrameCaptureStartCount++
			val (index, localIndex, frameFlags) = if (isReprocess) Triple(0, 0, 0) else state.locateFrame(frameIndex)
			if (this.onPictureFrameCaptureStartEnqueued(params, index, localIndex, request, timestamp, flags or frameFlags) == OperationResult.FAILED)
			{
				Log.e(TAG, "enqueuePictureFrameCaptureStart() - Failed to handle capture start [$index, $localIndex]")
				params.extras[EXTRA_CAPTURE_ACTION_HANDLE]?.close(CameraCore.FLAG_FAILED)
				return@post
			}
			state.pictureFrameCaptureStarts.add(CaptureStart(request, timestamp, flags))
			if (frameIndex == 0 && this.autoShutterStateChangeDisablingHandles.isEmpty())
				this.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)
			this.consumeCapturedPictureFrames(state)
		} != 0L
	}


	/**
	 * Enqueue capture start of a postview frame.
	 */
	@ThreadSafe
	override fun enqueuePostviewFrameCaptureStart(params: Camera.CaptureParams, request: CaptureRequest, timestamp: Long): Boolean
	{
		return this.dispatcher.post(DispatcherPriority.SEND) {
			val state = this.captureState
			if (state == null || state.params != params)
				return@post
			val index = state.postviewFrameIndex + state.postviewFrameCaptureStarts.size
			if (this.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp) == OperationResult.FAILED)
			{
				Log.e(TAG, "enqueuePostviewFrameCaptureStart() - Failed to handle capture start of postview [$index]")
				return@post
			}
			state.postviewFrameCaptureStarts.add(CaptureStart(request, timestamp, 0))
			this.consumeCapturedPostviewFrames(state)
		} != 0L
	}


	// Match picture frames with their capture starts and results, then consume them in order.
	@AccessOnDependencyThread
	private fun consumeCapturedPictureFrames(state: InternalCaptureState)
	{
		while (state.pictureFrames.isNotEmpty() && state.pictureFrameCaptureStarts.isNotEmpty() && state.pictureFrameResults.isNotEmpty())
		{
			val frame = state.pictureFrames.poll() ?: break
			val captureStart = state.pictureFrameCaptureStarts.poll() ?: break
			val result = state.pictureFrameResults.poll() ?: break
			if ((captureStart.flags and Camera2Core.FLAG_REPROCESS) != 0)
			{
				this.onPictureReprocessed(state.params, captureStart.request, result, state.reprocessPictureIds.poll() ?: "${this.rawId}-${state.params.captureTime}-reprocess", frame)
				continue
			}
			// the frames of each picture, from its first to its last one, as their counts were selected
			val frameIndex = state.pictureFrameIndex++
			val (index, localIndex, frameFlags) = state.locateFrame(frameIndex)
			PictureFrameConsumer(this, state, frame, index, localIndex, IntRef().also { it.element = captureStart.flags or frameFlags }, state.params, captureStart, result).invoke()
			// the consumer completes the frames when the picture index reaches the frame count, as when each picture has one frame
			if (frameIndex == state.totalPictureFrameCount - 1 && state.totalPictureFrameCount != state.pictureFrameCounts.size)
				state.pictureFrameCaptureActionHandle.close()
		}
	}


	// Match postview frames with their capture starts, then consume them in order.
	@AccessOnDependencyThread
	private fun consumeCapturedPostviewFrames(state: InternalCaptureState)
	{
		while (state.postviewFrames.isNotEmpty() && state.postviewFrameCaptureStarts.isNotEmpty())
		{
			val frame = state.postviewFrames.poll() ?: break
			val captureStart = state.postviewFrameCaptureStarts.poll() ?: break
			val index = state.postviewFrameIndex++
			PostviewFrameConsumer(this, state, frame, index, state.params, captureStart).invoke()
			if (state.postviewFrameIndex >= state.totalPictureFrameCount)
				state.postviewFrameCaptureActionHandle.close()
		}
	}


	/**
	 * Invalidate selected picture size.
	 */
	@AccessOnDependencyThread
	override fun invalidateActivePictureSize()
	{
		this.verifyAccess()
		this.invalidatePictureSizes()
		this.selectActivePictureSize()
	}


	// Select active picture size from the prepared output streams (the picture stream's size unless a wrapper selects another).
	@AccessOnDependencyThread
	private fun selectActivePictureSize()
	{
		val sizeRef = SimpleRef<Size>()
		val outputStreams = ArrayList(this.internalOutputStreams)
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			handler.onSelectActivePictureSize(outputStreams, sizeRef) == OperationResult.NONE
		}
		val size = sizeRef.get() ?: this.pictureStream?.info?.let { Size(it.width, it.height) } ?: return
		this.setReadOnly(Camera.PROP_ACTIVE_PICTURE_SIZE, size)
	}


	/**
	 * Invalidate preview output to the registered receivers.
	 */
	@ThreadSafe
	override fun invalidatePreviewOutput()
	{
		this.dispatcher.post(DispatcherPriority.SEND) { this.invalidatePreviewState() }
		this.runOnGLPreviewThread(this.eglSurfaceHandle) { glThread -> this.glPreviewOutputParams?.let { this.drawGLPreview(glThread, it, this.eglSurfaceHandle) } }
	}


	/**
	 * Notify shutter state of current capture.
	 */
	@ThreadSafe
	override fun notifyShutterStateChanged(params: Camera.CaptureParams, state: Camera.ShutterState): Boolean
	{
		if (!this.isDependencyThread)
			return this.dispatcher.post(DispatcherPriority.SEND) { this.notifyShutterStateChanged(params, state) } != 0L
		if (!this.isCurrentCaptureParams(params))
			return false
		return this.setReadOnly(Camera.PROP_SHUTTER_STATE, state)
	}


	/**
	 * Reprocess picture through input stream.
	 */
	@AccessOnDependencyThread
	override fun reprocessPicture(params: Camera.CaptureParams, pictureId: String, inputPicture: Image, inputResult: TotalCaptureResult, captureCallback: DroppableCaptureCallback?): Boolean
	{
		this.verifyAccess()
		val device = this.device ?: return false
		val session = this.internalCaptureSession ?: return false
		val inputImageWriter = this.inputImageWriter ?: run {
			Log.e(TAG, "reprocessPicture() - No input stream")
			return false
		}

		// prepare request
		val builder = CaptureRequestBuilder.createReprocess(device, inputResult)
		val selectedStreams = this.selectCaptureStreams(CaptureHandler::class.java, listOfNotNull(this.pictureStream?.info)) { handler, available, selected ->
			handler.onSelectReprocessCaptureStreams(device, params, available, selected)
		} ?: run {
			Log.e(TAG, "reprocessPicture() - Failed to select reprocess capture streams")
			return false
		}
		builder.streams.addAll(selectedStreams)
		if (this.onPrepareReprocessCaptureRequest(device, params, builder) != OperationResult.SUCCEEDED)
		{
			Log.e(TAG, "reprocessPicture() - Failed to prepare reprocess capture request")
			return false
		}
		val requestRef = SimpleRef<CaptureRequest>()
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			handler.onBuildReprocessCaptureRequest(device, params, builder, requestRef) == OperationResult.NONE
		}
		val request = requestRef.get() ?: builder.build()

		// reprocess on camera device thread
		val sharedInputPicture = inputPicture.shareOwnershipOrNull() ?: return false
		Log.v(TAG, "reprocessPicture() - Reprocess picture '$pictureId'")
		if (CameraDeviceThread.current().dispatcher.post(ReprocessPictureAction(this, params, captureCallback, sharedInputPicture, inputImageWriter, session, request)) == 0L)
		{
			sharedInputPicture.release()
			return false
		}
		// the reprocessed picture arrives in the picture stream under this ID
		this.captureState?.takeIf { it.params == params }?.reprocessPictureIds?.add(pictureId)
		return true
	}


	// Let the capture (or preview capture) handlers select the streams of a request from the base streams; null if one failed or none is selected.
	@AccessOnDependencyThread
	private fun <THandler : Camera2Wrapper> selectCaptureStreams(handlerType: Class<THandler>, baseStreams: List<OutputStreamInfo>, select: (THandler, MutableList<OutputStreamInfo>, MutableList<OutputStreamInfo>) -> OperationResult): List<OutputStreamInfo>?
	{
		val selectedStreams = TraceableOutputStreamList(baseStreams)
		val availableStreams = ArrayList(this.internalOutputStreams)
		var selectionResult = OperationResult.NONE
		this.forEachWrapper(handlerType) { handler ->
			if (select(handler, availableStreams, selectedStreams) == OperationResult.FAILED)
				selectionResult = OperationResult.FAILED
			selectionResult != OperationResult.FAILED
		}
		return selectedStreams.takeIf { selectionResult != OperationResult.FAILED && it.isNotEmpty() }
	}


	/**
	 * Request postview before capture.
	 */
	@AccessOnDependencyThread
	override fun requestPreCapturePostview(flags: Int): Handle?
	{
		this.verifyAccess()
		return this.addHandle(this.preCapturePostviewHandles, "PreCapturePostview")
	}


	/**
	 * Send preview request again on behalf of [requester].
	 */
	@AccessOnDependencyThread
	override fun requestSendPreviewRequest(requester: PreviewCaptureHandler): Boolean
	{
		this.verifyAccess()
		val params = this.previewParams ?: return false
		if (!this.isPreviewStarted)
			return false
		return this.sendPreviewRequest(params, false)
	}


	/**
	 * Send one preview capture request.
	 */
	@AccessOnDependencyThread
	override fun requestSinglePreviewCapture(captureCallback: DroppableCaptureCallback?, flags: Int, preparationCallback: (CaptureRequestBuilder) -> OperationResult): Handle?
	{
		this.verifyAccess()
		val params = this.previewParams ?: return null
		if (!this.isPreviewStarted)
			return null
		val handle = SinglePreviewCaptureHandle(captureCallback, preparationCallback)
		this.singlePreviewCaptureHandles.add(handle)
		val handles = arrayListOf(handle)
		val builder = this.createPreviewCaptureRequest() ?: return null
		if (preparationCallback(builder) == OperationResult.FAILED)
		{
			this.singlePreviewCaptureHandles.remove(handle)
			return null
		}
		val request = builder.build()
		if (CameraDeviceThread.current().dispatcher.post {
				val session = this.internalCaptureSession
				val device = this.device
				if (session != null && device != null)
					SendPreviewRequestAction(this, params, SinglePreviewCaptureCallback(this, handles), listOf(request), device, session, builder, true).invoke()
			} == 0L)
		{
			this.singlePreviewCaptureHandles.remove(handle)
			return null
		}
		return handle
	}


	/**
	 * Called when a single preview capture completed.
	 */
	internal open fun onSinglePreviewCaptureCompleted(result: OperationResult)
	{
		Log.v(TAG, "onSinglePreviewCaptureCompleted() - $result")
	}


	/**
	 * Restart preview with updated preview streams.
	 */
	@AccessOnDependencyThread
	override fun requestUpdatePreviewStreams(): Boolean
	{
		this.verifyAccess()
		val params = this.previewParams ?: return false
		if (!this.isPreviewStarted)
			return false
		return this.sendPreviewRequest(params, false)
	}


	/**
	 * Select template for still capture request.
	 */
	@AccessOnDependencyThread
	override fun selectDefaultCaptureRequestTemplate(params: Camera.CaptureParams, templateRef: Ref<Int>): Boolean
	{
		templateRef.set(CameraDevice.TEMPLATE_STILL_CAPTURE)
		return true
	}


	/**
	 * Suspend receiving preview frames until the returned handle is closed.
	 */
	@AccessOnDependencyThread
	override fun suspendReceivingPreview(requester: Camera2Wrapper, flags: Int): Handle
	{
		this.verifyAccess()
		return this.addHandle(this.receivingPreviewSuspendingHandles, "SuspendReceivingPreview")
	}


	// Open device.
	@AccessOnCameraDeviceThread
	override fun onOpenDevice(deviceRef: Ref<CameraDevice>): OperationResult
	{
		Log.w(TAG, "onOpenDevice() - Open camera device '$rawId'")
		this.openingDevice = true
		this.cameraManager.openCamera(this.rawId, this.deviceStateCallback, this.cameraStateCallbackThread.handler)
		return OperationResult.IN_PROGRESS
	}


	// Handle error of camera device.
	private fun onDeviceStateError(device: CameraDevice, error: Camera.Error)
	{
		if (this.openingDevice)
		{
			this.openingDevice = false
			try
			{
				device.close()
			}
			catch (ex: Throwable)
			{
				Log.e(TAG, "onDeviceStateError() - Failed to close device", ex)
			}
			this.completeOpeningDevice(null, error)
		}
		else
			this.dispatcher.post(DispatcherPriority.SEND) { this.notifyError(error) }
	}


	// Close device.
	@AccessOnCameraDeviceThread
	override fun onCloseDevice(device: CameraDevice): OperationResult
	{
		this.closeCaptureSession()
		if (this.cameraStateCallbackThread.dispatcher.post(CloseDeviceAction(device, this)) == 0L)
		{
			device.close()
			return OperationResult.SUCCEEDED
		}
		return OperationResult.IN_PROGRESS
	}


	// Close capture session and release streams.
	private fun closeCaptureSession()
	{
		this.previewParams?.let { it.extras[EXTRA_IS_CAPTURE_SESSION_CLOSED] = true }
		this.internalCaptureSession?.let { session ->
			try
			{
				session.close()
			}
			catch (ex: Throwable)
			{
				Log.e(TAG, "closeCaptureSession() - Failed to close capture session", ex)
			}
		}
		this.internalCaptureSession = null
		this.internalCaptureSessionType = null
		this.inputImageWriter?.release()
		this.inputImageWriter = null
		this.pictureStream?.reader?.release()
		this.pictureStream = null
		this.previewFrameReader?.release()
		this.previewFrameReader = null
		this.previewSurface = null
		this.previewCaptureCallback = null
	}


	// Prepare starting preview.
	@AccessOnDependencyThread
	override fun onPrepareStartingPreview(params: Camera.PreviewParams): OperationResult
	{
		val device = this.device ?: return OperationResult.FAILED
		this.previewParams = params
		this.isPreviewStarting = true
		val resultRef = kotlin.jvm.internal.Ref.ObjectRef<OperationResult>()
		resultRef.element = OperationResult.SUCCEEDED
		this.forEachWrapper(PreviewCaptureHandler::class.java, PrepareStartingPreviewAction(this, params, device, resultRef))
		if (resultRef.element != OperationResult.SUCCEEDED)
			return resultRef.element
		return if (this.previewPreparationHandles.isEmpty()) this.prepareCaptureSession(params) else OperationResult.IN_PROGRESS
	}


	// Prepare streams, session type and session parameters once preparations completed, before the start task is posted.
	@AccessOnDependencyThread
	private fun prepareCaptureSession(params: Camera.PreviewParams): OperationResult
	{
		val device = this.device ?: return OperationResult.FAILED

		// prepare streams (no input stream unless a wrapper asks for one)
		val inputStreamRef = SimpleRef<InputStreamInfo>()
		val outputStreams = TraceableOutputStreamList(emptyList())
		if (this.onPrepareStreams(device, params, inputStreamRef, outputStreams) != OperationResult.SUCCEEDED || outputStreams.isEmpty())
		{
			Log.e(TAG, "prepareCaptureSession() - Failed to prepare streams")
			return OperationResult.FAILED
		}
		this.internalInputStream = inputStreamRef.get() ?: InputStreamInfo(0, 0, ImageFormat.UNKNOWN)
		this.internalOutputStreams = ArrayList(outputStreams)
		this.internalPreviewStreams = outputStreams.filter { it.isPreview || it.isYuvPreview }
		this.selectActivePictureSize()

		// select session type (none selected by the wrappers: a regular session)
		val sessionTypeRef = SimpleRef<Int>()
		this.onSelectCaptureSessionType(device, params, sessionTypeRef)
		this.internalCaptureSessionType = sessionTypeRef.get()

		// session parameters
		val paramsBuilder = CaptureRequestBuilder.create(device, CameraDevice.TEMPLATE_PREVIEW)
		this.onPrepareCaptureSessionParams(device, params, null, outputStreams, paramsBuilder)
		this.preparedCaptureSession = PreparedCaptureSession(outputStreams, sessionTypeRef.get(), paramsBuilder)
		return OperationResult.SUCCEEDED
	}


	/**
	 * Prepare output streams for preview and capture.
	 */
	@AccessOnDependencyThread
	protected open fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult
	{
		// preview stream, its buffer size as the wrappers select it (the preview size otherwise)
		val previewSize = params.size ?: run {
			Log.e(TAG, "onPrepareStreams() - No preview size")
			return OperationResult.FAILED
		}
		val bufferSize = MutableSize(previewSize)
		var bufferSizeResult = OperationResult.NONE
		this.forEachWrapper(StreamConfigSelector::class.java) { selector ->
			bufferSizeResult = selector.onSelectPreviewBufferSize(device, params, bufferSize)
			bufferSizeResult == OperationResult.NONE
		}
		if (bufferSizeResult == OperationResult.FAILED || bufferSize.isEmpty())
		{
			Log.e(TAG, "onPrepareStreams() - Failed to select preview buffer size")
			return OperationResult.FAILED
		}
		val previewBufferSize = bufferSize.toSize()
		val previewSurface = when (val target = params.target)
		{
			is Surface -> target
			is SurfaceHolder -> target.surface
			is SurfaceTexture -> {
				target.setDefaultBufferSize(previewBufferSize.width, previewBufferSize.height)
				Surface(target)
			}
			else -> null
		}
		if (previewSurface != null)
		{
			// the camera draws into the GL preview input, which draws into the preview target
			val streamSurface = (if (Camera2Core.FEATURE_ALWAYS_USING_OPENGL_PREVIEW_OUTPUT.isTrue) this.prepareGLPreviewOutput(params, previewBufferSize, previewSurface) else null) ?: previewSurface
			this.previewSurface = streamSurface
			outputStreams.add(OutputStreamInfo(streamSurface, previewBufferSize, ImageFormat.PRIVATE, OutputStreamUsage.PREVIEW))
		}
		else
			Log.w(TAG, "onPrepareStreams() - No preview target")

		// picture stream
		val pictureSize = this.get(Camera.PROP_REQUESTED_PICTURE_SIZE)
		if (pictureSize != null)
		{
			val formatRef = SimpleRef(this.get(Camera.PROP_REQUESTED_PICTURE_FORMAT))
			this.onSelectPictureStreamFormat(device, params, formatRef)
			val reader = ImageReader(pictureSize.width, pictureSize.height, formatRef.get(), MAX_PICTURE_IMAGE_COUNT)
			val info = OutputStreamInfo(reader.surface, pictureSize, formatRef.get(), OutputStreamUsage.PICTURE)
			reader.setListener({ r -> this.onPictureFrameAvailable(r) }, this.imageHandlerThread.dispatcher)
			this.pictureStream = PictureStream(reader, info)
			outputStreams.add(info)
		}
		else
			Log.w(TAG, "onPrepareStreams() - No picture size")

		// YUV preview stream, while preview frame callbacks or preview frame handlers want frames, at the size the wrappers and the core select
		if ((this.hasPreviewFrameCallbacks && !this.isPreviewFrameCallbackDisabled) || this.hasEnabledPreviewFrameHandlers())
		{
			val frameSize = MutableSize()
			var wrappersResult = OperationResult.NONE
			this.forEachWrapper(StreamConfigSelector::class.java) { selector ->
				wrappersResult = selector.onSelectPreviewFrameCallbackSize(device, params, frameSize)
				wrappersResult == OperationResult.NONE
			}
			if (this.onSelectPreviewFrameCallbackSize(device, params, wrappersResult, frameSize) != OperationResult.FAILED)
			{
				if (frameSize.isEmpty())
					frameSize.set(previewSize)
				val reader = ImageReader(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, MAX_PREVIEW_FRAME_IMAGE_COUNT)
				reader.setListener({ r -> this.onPreviewFrameAvailable(r) }, this.imageHandlerThread.dispatcher)
				this.previewFrameReader = reader
				outputStreams.add(OutputStreamInfo(reader.surface, frameSize.width, frameSize.height, ImageFormat.YUV_420_888, OutputStreamUsage.REALTIME))
			}
			else
				Log.e(TAG, "onPrepareStreams() - Failed to select preview frame size, no preview frames")
		}

		// prepare by wrappers
		this.forEachWrapper(StreamConfigSelector::class.java) { selector ->
			selector.onPrepareStreams(device, params, inputStreamRef, outputStreams)
			true
		}
		return OperationResult.SUCCEEDED
	}


	// Called on image handler thread when a picture frame is available.
	private fun onPictureFrameAvailable(reader: ImageReader)
	{
		val frame = reader.tryAcquireNextImage()?.makeOwnershipShareable() ?: return
		val params = this.captureParams
		if (params == null)
		{
			Log.w(TAG, "onPictureFrameAvailable() - No capture, drop frame")
			frame.release()
			return
		}
		this.enqueueCapturedPictureFrame(params, frame)
		frame.release()
	}


	// Whether a preview frame handler wants preview frames: its feature or bokeh mode is enabled.
	@ThreadSafe
	private fun isPreviewFrameHandlerEnabled(handler: PreviewFrameHandler<*>): Boolean = when (handler)
	{
		is SimpleFeatureCamera -> handler.isEnabled
		is BokehCamera -> handler.isEnabled
		else -> true
	}


	// Whether any preview frame handler wants preview frames.
	@AccessOnDependencyThread
	private fun hasEnabledPreviewFrameHandlers(): Boolean
	{
		var hasEnabled = false
		this.forEachWrapper(PreviewFrameHandler::class.java) { handler ->
			hasEnabled = this.isPreviewFrameHandlerEnabled(handler)
			!hasEnabled
		}
		return hasEnabled
	}


	// Called on image handler thread when a preview frame is available: hand it to the preview frame callbacks of its format (NV21 ones get
	// it as NV21) and to the enabled preview frame handlers, then release it.
	@AccessOnWorkerThread
	private fun onPreviewFrameAvailable(reader: ImageReader)
	{
		val frame = reader.tryAcquireNextImage()?.makeOwnershipShareable() ?: return
		try
		{
			val params = this.previewParams ?: return
			this.forEachPreviewFrameCallbackFormat { format ->
				when (format)
				{
					frame.format -> this.notifyPreviewFrameCallback(params, frame)
					ImageFormat.NV21 -> frame.tryConvertToNV21()?.makeOwnershipShareable()?.let { nv21Frame ->
						this.notifyPreviewFrameCallback(params, nv21Frame)
						nv21Frame.release()
					}
				}
			}
			val forwardFrame = ForwardPreviewFrame(frame, params.extras)
			this.forEachWrapper(PreviewFrameHandler::class.java) { handler ->
				!this.isPreviewFrameHandlerEnabled(handler) || forwardFrame(handler)
			}
		}
		finally
		{
			frame.release()
		}
	}


	/**
	 * Select format of picture stream.
	 */
	@AccessOnDependencyThread
	protected open fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult
	{
		this.forEachWrapper(StreamConfigSelector::class.java) { selector ->
			selector.onSelectPictureStreamFormat(device, params, formatRef)
			true
		}
		return OperationResult.SUCCEEDED
	}


	/**
	 * Select type of capture session.
	 */
	@AccessOnDependencyThread
	protected open fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult
	{
		this.forEachWrapper(StreamConfigSelector::class.java) { selector ->
			selector.onSelectCaptureSessionType(device, params, sessionTypeRef)
			true
		}
		return OperationResult.SUCCEEDED
	}


	/**
	 * Select size of preview frames for preview frame callbacks.
	 */
	@AccessOnDependencyThread
	protected open fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, wrappersResult: OperationResult, selectedSize: MutableSize): OperationResult
	{
		return wrappersResult
	}


	/**
	 * Prepare parameters of capture session.
	 */
	@AccessOnDependencyThread
	protected open fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult
	{
		this.forEachWrapper(StreamConfigSelector::class.java) { selector ->
			selector.onPrepareCaptureSessionParams(device, params, inputStream, outputStreams, paramsBuilder)
			true
		}
		return OperationResult.SUCCEEDED
	}


	/**
	 * Create capture session.
	 * @return True if creation started.
	 */
	@AccessOnCameraDeviceThread
	protected open fun onCreateCaptureSession(device: CameraDevice, sessionConfiguration: SessionConfiguration, params: Camera.PreviewParams): Boolean
	{
		device.createCaptureSession(sessionConfiguration)
		return true
	}


	// Start preview with the streams, session type and session parameters prepared on the dependency thread.
	@AccessOnCameraDeviceThread
	override fun onStartPreview(device: CameraDevice, params: Camera.PreviewParams): OperationResult
	{
		val prepared = this.preparedCaptureSession ?: run {
			Log.e(TAG, "onStartPreview() - No prepared streams")
			return OperationResult.FAILED
		}
		this.preparedCaptureSession = null
		this.internalCaptureSessionType = prepared.sessionType

		// create session
		val executor = Executor { r -> this.cameraStateCallbackThread.dispatcher.post(r::run) }
		val outputConfigs = prepared.outputStreams.map { stream ->
			OutputConfiguration(stream.surface).also { config -> stream.physicalCameraId?.let { config.setPhysicalCameraId(it) } }
		}
		val sessionConfig = SessionConfiguration(prepared.sessionType ?: SessionConfiguration.SESSION_REGULAR, outputConfigs, executor, object : CameraCaptureSession.StateCallback()
		{
			override fun onConfigured(session: CameraCaptureSession)
			{
				Log.w(TAG, "onConfigured() - Capture session configured")
				CameraDeviceThread.current().dispatcher.post { onCaptureSessionConfigured(session, params) }
			}

			override fun onConfigureFailed(session: CameraCaptureSession)
			{
				Log.e(TAG, "onConfigureFailed() - Failed to configure capture session")
				completeStartingPreview(params, OperationResult.FAILED)
			}
		})
		val inputStream = this.internalInputStream
		if (inputStream.format != ImageFormat.UNKNOWN)
			sessionConfig.inputConfiguration = InputConfiguration(inputStream.width, inputStream.height, inputStream.format)
		try
		{
			sessionConfig.sessionParameters = prepared.paramsBuilder.build()
		}
		catch (ex: Throwable)
		{
			Log.w(TAG, "onStartPreview() - Failed to set session parameters", ex)
		}
		if (!this.onCreateCaptureSession(device, sessionConfig, params))
		{
			Log.e(TAG, "onStartPreview() - Failed to create capture session")
			return OperationResult.FAILED
		}
		return OperationResult.IN_PROGRESS
	}


	// Called on camera device thread when capture session configured.
	@AccessOnCameraDeviceThread
	private fun onCaptureSessionConfigured(session: CameraCaptureSession, params: Camera.PreviewParams)
	{
		this.internalCaptureSession = session
		if (session.isReprocessable)
			session.inputSurface?.let { this.inputImageWriter = ImageWriter(it, MAX_PICTURE_IMAGE_COUNT) }
		// the wrappers prepare the request on the dependency thread
		if (this.dispatcher.post { if (!this.sendPreviewRequest(params, true)) this.completeStartingPreview(params, OperationResult.FAILED) } == 0L)
			this.completeStartingPreview(params, OperationResult.FAILED)
	}


	// Build repeating preview request, and send it on camera device thread (the first one completes starting preview).
	@AccessOnDependencyThread
	private fun sendPreviewRequest(params: Camera.PreviewParams, isFirst: Boolean): Boolean
	{
		val device = this.device ?: return false
		val session = this.internalCaptureSession ?: return false

		// select template (the wrappers', otherwise the core's default) and streams (the preview and YUV preview streams unless wrappers select others)
		val templateRef = SimpleRef<Int>()
		var templateResult = OperationResult.NONE
		this.forEachWrapper(PreviewCaptureHandler::class.java) { handler ->
			templateResult = handler.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
			templateResult != OperationResult.FAILED
		}
		if (templateResult == OperationResult.FAILED)
		{
			Log.e(TAG, "sendPreviewRequest() - Failed to select preview request template")
			return false
		}
		val builder = CaptureRequestBuilder.create(device, templateRef.get() ?: CameraDevice.TEMPLATE_PREVIEW)
		val selectedStreams = this.selectCaptureStreams(PreviewCaptureHandler::class.java, this.internalOutputStreams.filter { it.isPreview || it.isYuvPreview }) { handler, available, selected ->
			handler.onSelectPreviewStreams(device, params, available, selected)
		} ?: run {
			Log.e(TAG, "sendPreviewRequest() - Failed to select preview streams")
			return false
		}
		this.internalPreviewStreams = selectedStreams
		builder.streams.addAll(selectedStreams)
		var wrappersResult = OperationResult.NONE
		this.forEachWrapper(PreviewCaptureHandler::class.java) { handler ->
			val result = handler.onPreparePreviewCaptureRequest(device, params, builder)
			if (result != OperationResult.NONE)
				wrappersResult = result
			result != OperationResult.FAILED
		}
		if (this.onPreparePreviewCaptureRequest(device, params, wrappersResult, builder) == OperationResult.FAILED)
		{
			Log.e(TAG, "sendPreviewRequest() - Failed to prepare preview request")
			return false
		}
		val requests = ArrayList<CaptureRequest>()
		this.forEachWrapper(PreviewCaptureHandler::class.java) { handler ->
			handler.onBuildPreviewCaptureRequests(device, session, params, builder, requests) == OperationResult.NONE
		}
		if (requests.isEmpty())
			requests.add(builder.build())
		val callback = PreviewCaptureCallback(this, params)
		this.previewCaptureCallback = callback
		this.previewRequestBuilder = builder
		return CameraDeviceThread.current().dispatcher.post {
			SendPreviewRequestAction(this, params, callback, requests, device, session, builder, false).invoke()
			if (isFirst && this.internalCaptureSession === session)
			{
				this.isPreviewStarting = false
				this.isPreviewStarted = true
				this.completeStartingPreview(params, OperationResult.SUCCEEDED)
			}
		} != 0L
	}


	/**
	 * Prepare preview capture request.
	 */
	@AccessOnDependencyThread
	protected open fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, wrappersResult: OperationResult, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		return if (wrappersResult == OperationResult.FAILED) OperationResult.FAILED else OperationResult.SUCCEEDED
	}


	/**
	 * Send preview requests by wrappers.
	 */
	internal fun onSendPreviewRequestByWrappers(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder,
			captureRequests: List<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isSingleCapture: Boolean): OperationResult
	{
		var sendingResult = OperationResult.NONE
		this.forEachWrapper(PreviewCaptureHandler::class.java) { handler ->
			sendingResult = handler.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests.toMutableList(), captureCallback, isSingleCapture)
			sendingResult == OperationResult.NONE
		}
		return sendingResult
	}


	/**
	 * Send preview requests to capture session unless sent by wrappers.
	 */
	internal open fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, wrappersResult: OperationResult,
			captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isSingleCapture: Boolean): OperationResult
	{
		if (wrappersResult == OperationResult.SUCCEEDED)
			return OperationResult.SUCCEEDED
		val handler = this.captureCallbackThread.handler
		if (isSingleCapture)
		{
			if (captureRequests.size == 1)
				captureSession.capture(captureRequests[0], captureCallback, handler)
			else
				captureSession.captureBurst(captureRequests, captureCallback, handler)
		}
		else
		{
			if (captureRequests.size == 1)
				captureSession.setRepeatingRequest(captureRequests[0], captureCallback, handler)
			else
				captureSession.setRepeatingBurst(captureRequests, captureCallback, handler)
		}
		return OperationResult.SUCCEEDED
	}


	/**
	 * Called on dependency thread when preview capture completed.
	 */
	@AccessOnDependencyThread
	open fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult)
	{
		if (!this.get(Camera.PROP_IS_PREVIEW_RECEIVED))
			this.setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, true)
		this.forEachWrapper(PreviewResultHandler::class.java) { handler ->
			handler.onPreviewCaptureCompleted(params, request, result, params.extras)
			true
		}
	}


	// Stop preview.
	@AccessOnCameraDeviceThread
	override fun onStopPreview(device: CameraDevice, params: Camera.PreviewParams): OperationResult
	{
		this.forEachWrapper(PreviewCaptureHandler::class.java) { handler ->
			handler.onStoppingPreview(params)
			true
		}
		this.isPreviewStarted = false
		this.isPreviewStarting = false
		val session = this.internalCaptureSession
		if (session != null)
		{
			this.forEachWrapper(PreviewCaptureHandler::class.java) { handler ->
				handler.onClosingCaptureSession(device, session, params)
				true
			}
			session.stopRepeatingSafely()
		}
		this.closeCaptureSession()
		this.runOnGLPreviewThread(Handle.INVALID) { this.stopGLPreviewOutput() }
		return OperationResult.SUCCEEDED
	}


	// Called when stopping preview.
	override fun onPreparingStoppingPreview(params: Camera.PreviewParams)
	{
		super.onPreparingStoppingPreview(params)
	}


	// Prepare capturing.
	@AccessOnDependencyThread
	override fun onPrepareCapturing(preparationHandle: Handle, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult
	{
		val device = this.device ?: return OperationResult.FAILED
		var result = OperationResult.SUCCEEDED
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			when (handler.onPrepareCapturing(preparationHandle, device, previewParams, params))
			{
				OperationResult.FAILED -> {
					result = OperationResult.FAILED
					false
				}
				OperationResult.IN_PROGRESS -> {
					result = OperationResult.IN_PROGRESS
					true
				}
				else -> true
			}
		}
		return result
	}


	/**
	 * Prepare still capture request.
	 */
	@AccessOnDependencyThread
	protected open fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		var result = OperationResult.SUCCEEDED
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			if (handler.onPrepareCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
			{
				result = OperationResult.FAILED
				false
			}
			else
				true
		}
		return result
	}


	/**
	 * Prepare capture request for reprocessing.
	 */
	@AccessOnDependencyThread
	protected open fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		var result = OperationResult.SUCCEEDED
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			if (handler.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
			{
				result = OperationResult.FAILED
				false
			}
			else
				true
		}
		return result
	}


	/**
	 * Prepare summary of captured picture.
	 */
	@AccessOnDependencyThread
	protected open fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder)
	{
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			handler.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
			true
		}
	}


	// Capture: the request is prepared on the dependency thread, as the capture handlers' annotations say, and sent on camera device thread.
	@AccessOnCameraDeviceThread
	override fun onCapture(captureActionHandle: Handle, device: CameraDevice, params: Camera.CaptureParams): OperationResult
	{
		val session = this.internalCaptureSession ?: run {
			Log.e(TAG, "onCapture() - No capture session")
			return OperationResult.FAILED
		}
		val pictureStream = this.pictureStream ?: run {
			Log.e(TAG, "onCapture() - No picture stream")
			return OperationResult.FAILED
		}
		if (this.dispatcher.post {
				try { this.prepareCapture(captureActionHandle, device, session, pictureStream, params) }
				catch (e: Throwable)
				{
					Log.e(TAG, "onCapture() - Unhandled error occurred while preparing capture", e)
					captureActionHandle.close(CameraCore.FLAG_FAILED)
				}
			} == 0L)
			return OperationResult.FAILED
		return OperationResult.IN_PROGRESS
	}


	// Prepare still capture requests, then send them on camera device thread.
	@AccessOnDependencyThread
	private fun prepareCapture(captureActionHandle: Handle, device: CameraDevice, session: CameraCaptureSession, pictureStream: PictureStream, params: Camera.CaptureParams)
	{
		// select template
		val templateRef = SimpleRef(CameraDevice.TEMPLATE_STILL_CAPTURE)
		this.selectDefaultCaptureRequestTemplate(params, templateRef)
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			handler.onSelectCaptureRequestTemplate(device, params, templateRef) == OperationResult.NONE
		}

		// prepare request with the streams selected (the picture stream unless wrappers select others)
		val builder = CaptureRequestBuilder.create(device, templateRef.get())
		val selectedStreams = this.selectCaptureStreams(CaptureHandler::class.java, listOf(pictureStream.info)) { handler, available, selected ->
			handler.onSelectCaptureStreams(device, params, available, selected)
		} ?: run {
			Log.e(TAG, "onCapture() - Failed to select capture streams")
			captureActionHandle.close(CameraCore.FLAG_FAILED)
			return
		}
		builder.streams.addAll(selectedStreams)
		// location and orientation of the picture, which the camera writes into the JPEG
		params.location?.let { builder[CaptureRequest.JPEG_GPS_LOCATION] = it }
		this[Camera.PROP_CAPTURE_ROTATION]?.let { builder[CaptureRequest.JPEG_ORIENTATION] = this.calculateOrientationDiff(it) }
		if (this.onPrepareCaptureRequest(device, params, builder) != OperationResult.SUCCEEDED)
		{
			Log.e(TAG, "onCapture() - Failed to prepare capture request")
			captureActionHandle.close(CameraCore.FLAG_FAILED)
			return
		}
		// build the frames of each picture (one unless wrappers select more)
		val pictureCount = if (params.isSingleShot) 1 else Math.max(1, params.targetPictureCount)
		val requests = ArrayList<CaptureRequest>()
		val pictureFrameCounts = ArrayList<Int>()
		for (index in 0 until pictureCount)
		{
			val frameCountRef = SimpleRef<Int>()
			var frameCountResult = OperationResult.NONE
			this.forEachWrapper(CaptureHandler::class.java) { handler ->
				if (handler.onSelectPictureFrameCount(device, params, index, frameCountRef) == OperationResult.FAILED)
					frameCountResult = OperationResult.FAILED
				frameCountResult != OperationResult.FAILED
			}
			if (frameCountResult == OperationResult.FAILED)
			{
				Log.e(TAG, "onCapture() - Failed to select frame count of picture [$index]")
				captureActionHandle.close(CameraCore.FLAG_FAILED)
				return
			}
			val frameCount = Math.max(1, frameCountRef.get() ?: 1)
			val requestCount = requests.size
			this.forEachWrapper(CaptureHandler::class.java) { handler ->
				handler.onBuildCaptureRequests(device, params, index, frameCount, builder, requests) == OperationResult.NONE
			}
			if (requests.size == requestCount)
			{
				for (i in 0 until frameCount)
					requests.add(builder.build())
			}
			pictureFrameCounts.add(requests.size - requestCount)
		}
		Log.v(TAG, "onCapture() - Frames of pictures : $pictureFrameCounts")

		// prepare state
		val state = InternalCaptureState(params, pictureFrameCounts)
		if (this.captureState?.params != params)
			this.captureState?.release()
		this.captureState = state
		this.pictureIndex = 0
		this.pictureIndices.clear()
		state.pictureFrameCaptureActionHandle = this.performCaptureAction("PictureFrames")
		params.extras[EXTRA_CAPTURE_ACTION_HANDLE] = captureActionHandle

		// send requests on camera device thread
		val requestList = ArrayList<CaptureRequest?>(requests)
		val callback = OnReadyToCaptureCaptureCallback(this, params, requestList)
		val requestLists = listOf<List<CaptureRequest>>(requests)
		// estimated capture start of a single frame, reported before the device reports it
		val durationRef = SimpleRef<Long>()
		if (this.isCaptureStartCallbackEstimationEnabled && requests.size == 1)
		{
			this.forEachWrapper(CaptureHandler::class.java) { handler ->
				handler.onEstimateFirstPictureFrameCaptureStartDuration(params, requestLists, durationRef) == OperationResult.NONE
			}
		}
		val estimatedCaptureStartDuration = durationRef.get()
		if (CameraDeviceThread.current().dispatcher.post {
				var wrappersResult = OperationResult.NONE
				val result = try
				{
					if (this.internalCaptureSession !== session)
						throw IllegalStateException("Capture session closed")
					this.forEachWrapper(CaptureHandler::class.java) { handler ->
						wrappersResult = handler.onCapture(captureActionHandle, device, session, params, builder, requestLists, callback)
						wrappersResult == OperationResult.NONE
					}
					if (wrappersResult != OperationResult.NONE)
						params.extras[EXTRA_IS_CAPTURING_BY_WRAPPER] = true
					this.onCapture(device, session, params, wrappersResult, builder, requestLists, callback)
				}
				catch (e: Throwable)
				{
					Log.e(TAG, "onCapture() - Unhandled error occurred while capturing", e)
					OperationResult.FAILED
				}
				if (estimatedCaptureStartDuration != null && (result == OperationResult.SUCCEEDED || result == OperationResult.IN_PROGRESS))
				{
					this.captureCallbackThread.dispatcher.post(estimatedCaptureStartDuration) {
						if (params.extras[EXTRA_IS_FIRST_FRAME_CAPTURE_START_SENT] != true)
							callback.onCaptureStarted(session, requests[0], SystemClock.elapsedRealtimeNanos(), 0L, true)
					}
				}
				when (result)
				{
					OperationResult.IN_PROGRESS -> {}
					OperationResult.SUCCEEDED -> this.dispatcher.post(DispatcherPriority.SEND) { captureActionHandle.close() }
					else -> this.dispatcher.post(DispatcherPriority.SEND) { captureActionHandle.close(CameraCore.FLAG_FAILED) }
				}
			} == 0L)
			captureActionHandle.close(CameraCore.FLAG_FAILED)
	}


	/**
	 * Send still capture requests unless sent by wrappers.
	 */
	@AccessOnCameraDeviceThread
	protected open fun onCapture(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, wrappersResult: OperationResult,
			captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult
	{
		when (wrappersResult)
		{
			OperationResult.NONE -> {}
			OperationResult.SUCCEEDED, OperationResult.IN_PROGRESS -> return wrappersResult
			else -> return OperationResult.FAILED
		}
		val handler = this.captureCallbackThread.handler
		for (requests in captureRequests)
		{
			if (requests.size == 1)
				captureSession.capture(requests[0], captureCallback, handler)
			else
				captureSession.captureBurst(requests, captureCallback, handler)
		}
		return OperationResult.SUCCEEDED
	}


	/**
	 * Called when capture start of a picture frame has been enqueued.
	 */
	@AccessOnDependencyThread
	protected open fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, timestamp: Long, flags: Int): OperationResult
	{
		var result = OperationResult.NONE
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			result = handler.onPictureFrameCaptureStartEnqueued(params, index, localIndex, request, timestamp, flags)
			result == OperationResult.NONE
		}
		return result
	}


	/**
	 * Called when capture start of a postview frame has been enqueued.
	 */
	@AccessOnDependencyThread
	protected open fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult
	{
		var result = OperationResult.NONE
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			result = handler.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
			result == OperationResult.NONE
		}
		return result
	}


	/**
	 * Called when a picture frame has been captured and not handled by wrappers.
	 * The frame is released after returning; the enqueued picture is a share of it.
	 */
	@AccessOnDependencyThread
	open fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int)
	{
		val pictureId = "${this.rawId}-${params.captureTime}-$index"
		this.enqueueCapturedPicture(params, request, result, pictureId, frame)
	}


	/**
	 * Called when a postview frame has been captured and not handled by wrappers.
	 */
	@AccessOnDependencyThread
	open fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image)
	{
		val postviewId = "${this.rawId}-${params.captureTime}-postview-$index"
		this.enqueueCapturedPostview(params, request, postviewId, frame.makeOwnershipShareable())
	}


	/**
	 * Called when an intermediate picture has been reprocessed: hand it to wrappers, otherwise enqueue it as captured picture.
	 * The picture is released after returning.
	 */
	@AccessOnDependencyThread
	protected open fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image)
	{
		try
		{
			var wrapperResult = OperationResult.NONE
			this.forEachWrapper(CaptureHandler::class.java) { handler ->
				wrapperResult = handler.onPictureReprocessed(params, request, result, pictureId, picture)
				wrapperResult == OperationResult.NONE
			}
			when (wrapperResult)
			{
				OperationResult.NONE -> this.enqueueCapturedPicture(params, request, result, pictureId, picture)
				OperationResult.SUCCEEDED -> Log.v(TAG, "onPictureReprocessed() - Picture '$pictureId' handled by wrapper")
				else -> {
					Log.e(TAG, "onPictureReprocessed() - Failed to handle picture '$pictureId' by wrapper")
					params.extras[EXTRA_CAPTURE_ACTION_HANDLE]?.close(CameraCore.FLAG_FAILED)
				}
			}
		}
		finally
		{
			picture.release()
		}
	}


	/**
	 * Called when a picture has been captured: hand it to wrappers, otherwise to event handlers.
	 */
	@AccessOnDependencyThread
	protected open fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image)
	{
		try
		{
			// summary
			val summaryBuilder = CaptureSummary.Builder(this)
			summaryBuilder[Camera2.SUMMARY_CAPTURE_RESULT] = result
			summaryBuilder[Camera.SUMMARY_PICTURE_INDEX] = index
			// location and orientation of the picture, as put into the still request
			params.location?.let { summaryBuilder[Camera.SUMMARY_LOCATION] = it }
			(request[CaptureRequest.JPEG_ORIENTATION] ?: this[Camera.PROP_CAPTURE_ROTATION]?.let { this.calculateOrientationDiff(it) })?.let { summaryBuilder[Camera.SUMMARY_ORIENTATION] = it }
			this.device?.let { this.onPrepareCaptureSummary(it, params, request, summaryBuilder) }
			val summary = summaryBuilder.build()

			// handle by wrappers
			var wrapperResult = OperationResult.NONE
			this.forEachWrapper(CaptureHandler::class.java) { handler ->
				wrapperResult = handler.onPictureCaptured(params, index, request, result, pictureId, picture, summary)
				wrapperResult == OperationResult.NONE
			}
			when (wrapperResult)
			{
				OperationResult.NONE -> {
					Log.v(TAG, "onPictureCaptured() - Picture [$index] '$pictureId' captured")
					this.raise(Camera.EVENT_PICTURE_CAPTURED, ImageCaptureEventArgs(index, result, pictureId, picture, summary))
				}
				OperationResult.SUCCEEDED -> Log.v(TAG, "onPictureCaptured() - Picture [$index] handled by wrapper")
				else -> {
					Log.e(TAG, "onPictureCaptured() - Failed to handle picture [$index] by wrapper")
					params.extras[EXTRA_CAPTURE_ACTION_HANDLE]?.close(CameraCore.FLAG_FAILED)
				}
			}
		}
		finally
		{
			picture.release()
		}
	}


	/**
	 * Called when a postview has been captured and not handled by wrappers: dump it if asked, then hand it to event handlers.
	 */
	@AccessOnDependencyThread
	protected open fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image)
	{
		if (Camera2Core.FEATURE_DUMP_POSTVIEW_YUV_DATA.isTrue)
		{
			val sharedPostview = postview.shareOwnership()
			if (this.imageHandlerThread.dispatcher.post(SavePostviewFrameTask(sharedPostview, this, postview)) == 0L)
				sharedPostview.release()
		}
		this.raise(Camera.EVENT_POSTVIEW_CAPTURED, ImageCaptureEventArgs(index, null, postviewId, postview))
	}


	// Stop capturing.
	@AccessOnCameraDeviceThread
	override fun onStopCapturing(device: CameraDevice, params: Camera.CaptureParams): OperationResult
	{
		val session = this.internalCaptureSession ?: return OperationResult.FAILED
		return this.onStopCapturing(device, session, params)
	}


	/**
	 * Stop capturing on the capture session.
	 */
	@AccessOnCameraDeviceThread
	protected open fun onStopCapturing(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult
	{
		var result = OperationResult.NONE
		val handle = params.extras[EXTRA_CAPTURE_ACTION_HANDLE] ?: Handle.INVALID
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			result = handler.onStopCapturing(handle, device, captureSession, params)
			result == OperationResult.NONE
		}
		if (result != OperationResult.NONE)
			return result
		if (params.isMultiPictureShot)
			this.dispatcher.post(StopRepeatingCompletedTask(captureSession, this))
		return OperationResult.SUCCEEDED
	}


	// Stop capturing because preview is stopping.
	@AccessOnCameraDeviceThread
	override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult
	{
		var result = OperationResult.NONE
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			result = handler.onStopCapturingForStoppingPreview(device, params)
			result == OperationResult.NONE
		}
		return OperationResult.SUCCEEDED
	}


	// Called when capture completed.
	override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult)
	{
		super.onCaptureCompleted(params, result)
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			handler.onCaptureCompleted(params, result)
			true
		}
	}


	// Release capture resources.
	override fun onReleaseCaptureResources(params: Camera.CaptureParams)
	{
		super.onReleaseCaptureResources(params)
		this.forEachWrapper(CaptureHandler::class.java) { handler ->
			handler.onReleaseCaptureResources(params)
			true
		}
		this.captureState?.let { state ->
			if (state.params == params)
			{
				state.release()
				this.captureState = null
			}
		}
	}


	// Release preview resources.
	override fun onReleasePreviewResources(params: Camera.PreviewParams)
	{
		super.onReleasePreviewResources(params)
		this.forEachWrapper(PreviewResultHandler::class.java) { handler ->
			handler.onReleasePreviewResources(params)
			true
		}
		if (this.previewParams == params)
			this.previewParams = null
	}


	// Select supported picture sizes.
	override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult
	{
		val format = this.get(Camera.PROP_REQUESTED_PICTURE_FORMAT)
		val sizes = try
		{
			this.streamConfigurationMap.getOutputSizes(format)
		}
		catch (ex: Throwable)
		{
			Log.e(TAG, "onSelectPictureSizes() - Failed to get output sizes of format $format", ex)
			null
		}
		sizes?.let { selectedSizes.addAll(it) }
		return OperationResult.SUCCEEDED
	}


	// Select supported preview sizes.
	override fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult
	{
		val sizes = try
		{
			this.streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java)
		}
		catch (ex: Throwable)
		{
			Log.e(TAG, "onSelectPreviewSizes() - Failed to get output sizes", ex)
			null
		}
		sizes?.let { selectedSizes.addAll(it) }
		return OperationResult.SUCCEEDED
	}


	// Check whether preview frame format is supported or not.
	override fun isPreviewFrameFormatSupported(format: Int): Boolean
	{
		return format == ImageFormat.NV21 || format == ImageFormat.YUV_420_888
	}


	/**
	 * Output GL preview to the EGL surface of [eglSurfaceHandle].
	 */
	internal fun outputGLPreview(params: Camera.PreviewParams, eglSurfaceHandle: Handle): Boolean
	{
		return this.runOnGLPreviewThread(eglSurfaceHandle) { glThread -> this.drawGLPreview(glThread, params, eglSurfaceHandle) }
	}


	/**
	 * Draw latest preview frame into the current EGL surface through the preview output handlers, then
	 * swap it to the surface's consumer.
	 */
	@AccessOnWorkerThread
	private fun drawGLPreview(glThread: GLThread, params: Camera.PreviewParams, eglSurfaceHandle: Handle): Boolean
	{
		val texture = this.glPreviewTexture ?: return false
		val rectangle = this.glPreviewRectangle ?: return false
		val drawingContext = this.glPreviewDrawingContext ?: return false
		GLES20.glClearColor(0f, 0f, 0f, 1f)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
		drawingContext.draw(rectangle)
		val handlers = ArrayList<GLPreviewOutputHandler>()
		this.forEachWrapper(GLPreviewOutputHandler::class.java, CollectPreviewOutputHandler(handlers))
		for (handler in handlers)
		{
			if (handler.onOutputPreview(params, drawingContext, rectangle) == OperationResult.FAILED)
				Log.e(TAG, "drawGLPreview() - Failed to output preview by $handler")
		}
		drawingContext.commit()
		return glThread.swapBuffers(eglSurfaceHandle, texture.timestamp)
	}


	/**
	 * Run the active preview filters in turn on latest preview frame, as the camcorder runs its video
	 * filters, and let the preview rectangle draw their result.
	 */
	@AccessOnWorkerThread
	private fun filterGLPreview(texture: ExternalOESTexture, rectangle: Rectangle)
	{
		if (this.activeGLPreviewFilters.isEmpty())
		{
			rectangle.fragmentShader = this.glPreviewTextureShader
			return
		}
		var srcTexture = this.glFilterBufferTexture0 ?: return
		var dstTexture = this.glFilterBufferTexture1 ?: return
		texture.copyTo(srcTexture)
		for (filter in this.activeGLPreviewFilters)
		{
			when ((filter as? GLPreviewFilter)?.onFilterPreview(srcTexture, dstTexture) ?: OperationResult.NONE)
			{
				OperationResult.SUCCEEDED -> {
					// filtered result becomes source of next filter
					val filtered = dstTexture
					dstTexture = srcTexture
					srcTexture = filtered
					this.glPreviewFilterFrameCounts[filter] = (this.glPreviewFilterFrameCounts[filter] ?: 0) + 1
				}
				OperationResult.NONE -> {}
				else -> Log.e(TAG, "filterGLPreview() - Filter $filter process error")
			}
		}
		var shader = this.glFilterTextureShader
		if (shader == null || shader.texture !== srcTexture)
		{
			EglObject.release(shader)
			shader = TextureFragmentShader(srcTexture, false)
			this.glFilterTextureShader = shader
		}
		rectangle.fragmentShader = shader
	}


	/**
	 * Called on GL preview thread when a preview frame is available in the GL preview input: refresh it,
	 * let the preview output handlers receive it, filter it and draw it into the preview target.
	 */
	@AccessOnWorkerThread
	private fun onGLPreviewFrameAvailable(glThread: GLThread)
	{
		val params = this.glPreviewOutputParams ?: return
		val texture = this.glPreviewTexture ?: return
		val rectangle = this.glPreviewRectangle ?: return
		if (!this.isGLPreviewOutputStarted || this.receivingPreviewSuspendingHandles.isNotEmpty())
			return
		texture.refresh()
		val size = params.size ?: return
		val handlers = ArrayList<GLPreviewOutputHandler>()
		this.forEachWrapper(GLPreviewOutputHandler::class.java, CollectPreviewOutputHandler(handlers))
		for (handler in handlers)
			handler.onReceivingPreview(params, size.width, size.height, texture.surfaceTexture ?: return, texture)
		this.filterGLPreview(texture, rectangle)
		val currentSurfaceHandle = glThread.setCurrentEglSurface(this.eglSurfaceHandle)
		if (currentSurfaceHandle.isInvalid)
			return
		this.drawGLPreview(glThread, params, this.eglSurfaceHandle)
		currentSurfaceHandle.close()
		this.outputGLPreviewToReceivers(glThread, params)
	}


	/**
	 * Draw latest preview frame also into the surface of each ready [SurfacePreviewOutputReceiver], through an
	 * EGL surface of its own at the size it expects, between its [SurfacePreviewOutputReceiver.onPrepareReceivingPreviewOutput]
	 * and [SurfacePreviewOutputReceiver.onPreviewOutputReceived], on GL preview thread.
	 */
	@AccessOnWorkerThread
	private fun outputGLPreviewToReceivers(glThread: GLThread, params: Camera.PreviewParams)
	{
		for (handle in this.previewOutputReceiverHandles)
		{
			val receiver = handle.receiver as? SurfacePreviewOutputReceiver<*> ?: continue
			val surface = receiver.surfaceToReceivePreviewOutput
			if (!receiver[PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE] || surface == null)
			{
				this.releaseGLPreviewOutputReceiverSurface(handle)
				continue
			}
			if (receiver.onPrepareReceivingPreviewOutput(params) != OperationResult.SUCCEEDED)
				continue
			var receiverSurface = this.glPreviewOutputReceiverSurfaces[handle]
			if (receiverSurface?.first !== surface)
			{
				this.releaseGLPreviewOutputReceiverSurface(handle)
				val size = receiver.sizeOfPreviewToReceive
				val eglSurfaceHandle = glThread.createEglSurface(surface, size.width, size.height)
				if (eglSurfaceHandle.isInvalid)
				{
					Log.e(TAG, "outputGLPreviewToReceivers() - Failed to create EGL surface of $receiver")
					continue
				}
				receiverSurface = Pair(surface, eglSurfaceHandle)
				this.glPreviewOutputReceiverSurfaces[handle] = receiverSurface
			}
			val currentSurfaceHandle = glThread.setCurrentEglSurface(receiverSurface.second)
			if (currentSurfaceHandle.isInvalid)
				continue
			this.drawGLPreview(glThread, params, receiverSurface.second)
			currentSurfaceHandle.close()
			receiver.onPreviewOutputReceived(params)
		}
	}


	/**
	 * Release the EGL surface of a preview output receiver, on GL preview thread.
	 */
	@AccessOnWorkerThread
	private fun releaseGLPreviewOutputReceiverSurface(handle: PreviewOutputReceiverHandle)
	{
		this.glPreviewOutputReceiverSurfaces.remove(handle)?.second?.close()
	}


	/**
	 * Prepare GL preview output: the camera draws into an [ExternalOESTexture] on GL preview thread, whose
	 * frames are drawn (through the preview filters) into [target].
	 * @return Surface of the texture for the preview stream, or null if GL preview output can't be prepared.
	 */
	private fun prepareGLPreviewOutput(params: Camera.PreviewParams, size: Size, target: Surface): Surface?
	{
		val glThread = this.startGLThread()
		val filters = ArrayList(this.previewFilters)
		val surface = ObjectRef<Surface?>()
		glThread.dispatcher.invoke {
			this.releaseGLPreviewOutput()
			val eglSurfaceHandle = glThread.createEglSurface(target, size.width, size.height)
			if (eglSurfaceHandle.isInvalid)
			{
				Log.e(TAG, "prepareGLPreviewOutput() - Failed to create EGL surface of preview target")
				return@invoke
			}
			Log.v(TAG, "prepareGLPreviewOutput() - Output preview ${size.width}x${size.height} through GL")
			val texture = ExternalOESTexture(true)
			texture.surfaceTexture?.setDefaultBufferSize(size.width, size.height)
			texture.surfaceTexture?.setOnFrameAvailableListener { glThread.dispatcher.post { this.onGLPreviewFrameAvailable(glThread) } }
			val shader = TextureFragmentShader(texture, false)
			this.eglSurfaceHandle = eglSurfaceHandle
			this.glPreviewTexture = texture
			this.glPreviewTextureShader = shader
			this.glPreviewRectangle = Rectangle(RectF(-1f, 1f, 1f, -1f)).also { it.fragmentShader = shader }
			this.glPreviewDrawingContext = DrawingContext()
			this.glPreviewOutputParams = params
			this.isGLPreviewOutputStarted = true
			for (filter in filters)
				this.startGLPreviewFilter(filter)
			surface.element = texture.surface
		}
		return surface.element
	}


	/**
	 * Release GL preview output, on GL preview thread.
	 */
	@AccessOnWorkerThread
	private fun releaseGLPreviewOutput()
	{
		this.stopGLPreviewOutput()
		for (handle in ArrayList(this.glPreviewOutputReceiverSurfaces.keys))
			this.releaseGLPreviewOutputReceiverSurface(handle)
		this.eglSurfaceHandle = this.eglSurfaceHandle.close()
		this.glPreviewRectangle = EglObject.release(this.glPreviewRectangle)
		this.glPreviewDrawingContext = EglObject.release(this.glPreviewDrawingContext)
		this.glPreviewTextureShader = EglObject.release(this.glPreviewTextureShader)
		this.glPreviewTexture = EglObject.release(this.glPreviewTexture)
		this.glPreviewOutputParams = null
	}


	/**
	 * Start preview filter if GL preview output is started, on GL preview thread.
	 */
	@AccessOnWorkerThread
	private fun startGLPreviewFilter(filter: PreviewFilter)
	{
		val params = this.glPreviewOutputParams ?: return
		val size = params.size ?: return
		if (!this.isGLPreviewOutputStarted || this.activeGLPreviewFilters.contains(filter))
			return
		when (filter.onStartPreviewFilter(params, size.width, size.height))
		{
			OperationResult.SUCCEEDED -> Log.v(TAG, "startGLPreviewFilter() - Start $filter")
			OperationResult.NONE -> return
			else -> {
				Log.e(TAG, "startGLPreviewFilter() - Failed to start $filter")
				return
			}
		}
		this.activeGLPreviewFilters.add(filter)
		this.glPreviewFilterFrameCounts.putIfAbsent(filter, 0)
		if (this.glFilterBufferTexture0 == null)
		{
			this.glFilterBufferTexture0 = Texture2D(Texture2D.Format.RGBA_8888, size.width, size.height)
			this.glFilterBufferTexture1 = Texture2D(Texture2D.Format.RGBA_8888, size.width, size.height)
		}
	}


	/**
	 * Stop GL preview output with the preview: stop receiving frames and the preview filters, keeping
	 * latest frame to be copied, on GL preview thread.
	 */
	@AccessOnWorkerThread
	private fun stopGLPreviewOutput()
	{
		this.isGLPreviewOutputStarted = false
		this.glPreviewTexture?.surfaceTexture?.setOnFrameAvailableListener(null)
		for (filter in ArrayList(this.activeGLPreviewFilters))
			this.stopGLPreviewFilter(filter)
	}


	/**
	 * Stop preview filter if it is active, on GL preview thread.
	 */
	@AccessOnWorkerThread
	private fun stopGLPreviewFilter(filter: PreviewFilter)
	{
		if (!this.activeGLPreviewFilters.remove(filter))
			return
		Log.v(TAG, "stopGLPreviewFilter() - Stop $filter after ${this.glPreviewFilterFrameCounts[filter]} frames")
		filter.onStopPreviewFilter()
		if (this.activeGLPreviewFilters.isEmpty())
		{
			this.glFilterTextureShader = EglObject.release(this.glFilterTextureShader)
			this.glFilterBufferTexture0 = EglObject.release(this.glFilterBufferTexture0)
			this.glFilterBufferTexture1 = EglObject.release(this.glFilterBufferTexture1)
			this.glPreviewRectangle?.fragmentShader = this.glPreviewTextureShader
		}
	}


	// Register preview output receiver.
	override fun registerPreviewOutputReceiver(receiver: PreviewOutputReceiver<*>): Handle
	{
		this.verifyAccess()
		val handle = PreviewOutputReceiverHandle(receiver)
		receiver.addCallback(PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE, handle.readyStateChangedCallback)
		this.previewOutputReceiverHandles.add(handle)
		this.invalidatePreviewOutput()
		return handle
	}


	/**
	 * Called when ready state of a preview output receiver changed.
	 */
	internal fun onPreviewOutputReceiverReadyStateChanged(handle: PreviewOutputReceiverHandle)
	{
		if (!this.previewOutputReceiverHandles.contains(handle))
			return
		if (!handle.receiver[PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE])
			this.runOnGLPreviewThread(Handle.INVALID) { this.releaseGLPreviewOutputReceiverSurface(handle) }
		this.invalidatePreviewOutput()
	}


	// Run action on GL preview thread.
	override fun runOnGLPreviewThread(targetEglSurfaceHandle: Handle, action: (GLThread) -> Unit): Boolean
	{
		val glThread = this.glThread ?: return false
		return glThread.dispatcher.post(GlPreviewAction(targetEglSurfaceHandle, glThread, action)) != 0L
	}


	// Calculate field of view.
	override fun calculateViewAngles(): FloatArray
	{
		val focalLength = this.focalLength
		val sensorSize = this.sensorPhysicalSize
		if (focalLength <= 0)
			return floatArrayOf(0f, 0f)
		return floatArrayOf(
			Math.toDegrees(2 * Math.atan(sensorSize.width / (2.0 * focalLength))).toFloat(),
			Math.toDegrees(2 * Math.atan(sensorSize.height / (2.0 * focalLength))).toFloat())
	}


	// Copy latest preview frame from GL preview thread.
	override fun copyLatestPreviewFrame(): Image?
	{
		val params = this.previewParams ?: return null
		val frameSize = params.size ?: return null
		val glThread = this.glThread ?: run {
			Log.w(TAG, "copyLatestPreviewFrame() - No GL preview thread")
			return null
		}
		val lock = Object()
		val cancelled = BooleanRef()
		val frame = ObjectRef<Image?>()
		val receiver = PreviewFrameReceiver(lock, cancelled, glThread, this, frame, frameSize, params)
		synchronized(lock) {
			if (glThread.dispatcher.post(CopyLatestPreviewFrameTask(receiver, lock, cancelled, glThread, this, frame, frameSize, params)) == 0L)
				return null
			lock.wait(TIMEOUT_COPY_PREVIEW_FRAME)
			cancelled.element = true
			return frame.element
		}
	}


	// Whether camera is compound.
	override val isCompound: Boolean
		get() = false


	// Whether camera is provided by system.
	override val isSystem: Boolean
		get() = true


	// Format of raw preview frames.
	override val rawPreviewFrameCallbackFormat: Int
		get() = ImageFormat.YUV_420_888


	// Request EGL context on GL preview thread.
	@AccessOnDependencyThread
	override fun requestPreviewEglContext(flags: Int): Handle
	{
		this.verifyAccess()
		this.startGLThread()
		return this.addHandle(this.previewEglContextHandles, "PreviewEglContext")
	}


	// Start GL preview thread with its EGL context, if not started yet.
	private fun startGLThread(): GLThread
	{
		this.glThread?.let { return it }
		Log.v(TAG, "startGLThread()")
		val glThread = GLThread("Camera2 GL preview thread")
		glThread.start()
		glThread.dispatcher.post(EglContextCreator(glThread))
		this.glThread = glThread
		return glThread
	}


	// Apply preview filter.
	@AccessOnDependencyThread
	override fun requestPreviewFilter(previewFilter: PreviewFilter?): Handle
	{
		this.verifyAccess()
		if (previewFilter != null)
		{
			this.previewFilters.add(previewFilter)
			this.runOnGLPreviewThread(Handle.INVALID) { this.startGLPreviewFilter(previewFilter) }
		}
		this.invalidatePreviewOutput()
		return object : Handle("PreviewFilter")
		{
			override fun onClose(flags: Int)
			{
				dispatcher.post(DispatcherPriority.SEND) {
					if (previewFilter != null && this@Camera2CoreImpl.previewFilters.remove(previewFilter))
					{
						runOnGLPreviewThread(Handle.INVALID) { stopGLPreviewFilter(previewFilter) }
						invalidatePreviewOutput()
					}
				}
			}
		}
	}


	// Prepare builders of standard camera interfaces over Camera2.
	override fun onPrepareCameraInterfaceBuilders(builders: MutableSet<CameraInterfaceBuilder<*>>)
	{
		super.onPrepareCameraInterfaceBuilders(builders)
		builders.add(FaceDetectionCameraImpl.Builder())
		builders.add(FlashCameraImpl.Builder())
		builders.add(HighSpeedCamcorderImpl.Builder())
		builders.add(NormalCamcorderImpl.Builder())
		builders.add(OisCameraImpl.Builder())
		builders.add(PreviewFrameCamcorderBuilder())
		builders.add(RawControlCameraImpl.Builder())
		builders.add(TimeLapseCamcorderImpl.Builder())
		builders.add(ZoomCameraImpl.Builder())
	}


	// Release.
	override fun onRelease()
	{
		super.onRelease()
		this.captureState?.release()
		this.captureState = null
		this.pictureStream?.reader?.release()
		this.pictureStream = null
		this.previewFrameReader?.release()
		this.previewFrameReader = null
		this.runOnGLPreviewThread(Handle.INVALID) { this.releaseGLPreviewOutput() }
		this.glThread?.quitSafely()
		this.glThread = null
	}
}
