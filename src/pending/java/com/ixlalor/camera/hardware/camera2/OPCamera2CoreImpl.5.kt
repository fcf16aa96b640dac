package com.ixlalor.camera.hardware.camera2

import android.content.ComponentName
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.hardware.GyroscopeHandler
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.accessPictureProcessingService
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.isOpened
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.media.ByteArrayImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.isJpegFormat
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.io.FileUtils
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import java.util.HashMap
import java.util.HashSet

open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore {

	// Private Members
	private var isWaitingForConnectingPicProcService = false
	private var picProcServiceActivationToken: String? = null
	internal lateinit var picProcServiceBinder: PicProcServiceBinder
	private var useAppPictureProcessing = false
	private var useAsyncPictureProcessing = false
	private lateinit var gyroscopeDataQueue: CircularQueue<FloatArray>
	internal val picProcDeathNotifier = HashMap<String, Binder>()
	private val postviewAsPictureRequestingHandles = HashSet<Handle>()


	companion object {

		// Feature
		private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPCamera2Core.DiagnoseMemoryUsage")

		// Extra key
		internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create<PictureProcessingInfo>("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
		private val EXTRA_POSTVIEW_CAPTURE_RESULT = Camera.ExtraKey.create<TotalCaptureResult>("OPCamera2CoreImpl.PostviewCaptureResult", TotalCaptureResult::class.java)
		private val EXTRA_POSTVIEW_FRAME = Camera.ExtraKey.create<Image>("OPCamera2CoreImpl.PostviewFrame", Image::class.java)
	}


	// Picture processing service binder
	internal inner class PicProcServiceBinder(handler: Handler, connectionToken: String) : ServiceBinder(handler, connectionToken)
	{
		// Private Members
		private var connected = false


		override fun onServiceConnected(name: ComponentName, binder: IBinder)
		{
			// call super
			super.onServiceConnected(name, binder)

			// create picture processing service
			val service = IPictureProcessingService.Stub.asInterface(binder)
			pictureProcessingService = service
			Log.v(TAG, "onServiceConnected() - Service: $service")

			// check service state
			if (service == null)
			{
				// A null service interface is reported as a failed connection and leaves connected
				// false.
				onPicProcServiceConnectionCompleted(false)
				return
			}
			else
				connected = true

			// complete
			onPicProcServiceConnectionCompleted(true)
		}


		/**
		 * Disconnecting before a connection ever succeeded still reports a failed connection
		 * completion, so the core stops waiting for the service.
		 */
		override fun onServiceDisconnected(name: ComponentName)
		{
			// check state
			pictureProcessingService ?: return
			super.onServiceDisconnected(name)

			// check connection
			if (connected)
				connected = false
			else
				onPicProcServiceConnectionCompleted(false)

			// clear picture processing service
			pictureProcessingService = null
		}
	}


	// Called when device closed.
	@AccessOnDependencyThread
	override fun onDeviceClosed()
	{
		// deactivate picture processing service
		this.deactivatePicProcService()

		// call super
		super.onDeviceClosed()
	}


	// Called when device opened.
	@AccessOnDependencyThread
	override fun onDeviceOpened()
	{
		// activate picture processing service
		if (this.picProcServiceBinder.isConnected)
			// The service is activated only if the binder already connected; otherwise activation
			// happens once the connection completes while the device is opened.
			this.activatePicProcService()

		// call super
		super.onDeviceOpened()
	}


	// Called to estimate memory usage needed by picture processing.
	@AccessOnDependencyThread
	private fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, estimatedBytesRef: Ref<Long>): OperationResult
	{
		// estimate bytes
		val estimatedBytes = this.estimatePictureProcessingMemoryUsage()
		estimatedBytesRef.set(estimatedBytes)
		return OperationResult.SUCCEEDED
	}


	// Called to estimate memory usage needed by picture processing by wrappers.
	@AccessOnDependencyThread
	private fun onEstimatePictureProcessingMemoryUsageByWrappers(params: Camera.CaptureParams, estimatedBytesRef: Ref<Long>): OperationResult
	{
		// ask wrappers to estimate memory usage
		var result = OperationResult.NONE
		// Wrappers are asked in turn; the first one that returns SUCCEEDED or a failure ends the
		// loop, NONE passes to the next, and NONE is returned when no wrapper answers.
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) { captureHandler ->
			when (captureHandler.onEstimatePictureProcessingMemoryUsage(params, this.outputStreams, estimatedBytesRef))
			{
				OperationResult.SUCCEEDED ->
				{
					result = OperationResult.SUCCEEDED
					Log.v(TAG, "onEstimatePictureProcessingMemoryUsageByWrappers() - Image memory bytes "
							+ FileUtils.getFileSizeDescription(estimatedBytesRef.get()) + " selected by " + captureHandler)
					return@forEachWrapper false
				}
				OperationResult.NONE -> return@forEachWrapper true
				else ->
				{
					result = OperationResult.FAILED
					Log.v(TAG, "onEstimatePictureProcessingMemoryUsageByWrappers() - Failed to select format by $captureHandler")
					return@forEachWrapper false
				}
			}
		}

		// complete
		return result
	}


	// Called when gyroscope data received.
	@AccessOnDependencyThread
	protected open fun onGyroscopeDataReceived(params: Camera.PreviewParams, data: FloatArray)
	{
		// save data to queue for picture taking
		this.gyroscopeDataQueue.add(data)

		// notify wrappers
		this.forEachWrapper(GyroscopeHandler::class.java) { handler ->
			handler.onGyroscopeDataReceived(params, data)
			true
		}
	}


	// Called when picture processing service activated.
	@AccessOnDependencyThread
	internal fun onPicProcServiceActivationCompleted(token: String?)
	{
		// keep token
		this.picProcServiceActivationToken = token

		// check preview state
		if (!this.isPreviewActive)
		{
			// check picture processing state
			this.checkAppPicProcState()
			if (this.useAppPictureProcessing)
			{
				Log.w(TAG, "onPicProcServiceActivated() - Enable application picture processing")
			} else
			{
				Log.w(TAG, "onPicProcServiceActivated() - Disable application picture processing")
			}

			// start preview if needed
			this.invalidatePreviewState(DispatcherPriority.SEND)
		}
		else
		{
			if (token == null)
				this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
			else
				Log.w(TAG, "onPicProcServiceActivated() - Activated after starting preview")
		}
	}


	// Called when picture processing service connection completed.
	@AccessOnDependencyThread
	internal fun onPicProcServiceConnectionCompleted(connected: Boolean)
	{
		// check state
		this.isWaitingForConnectingPicProcService = false

		// check connection state
		if (connected)
		{
			Log.w(TAG, "onPicProcServiceConnectionCompleted()")

			// activate service if needed
			if (this.isOpened)
				this.activatePicProcService()
		}
		else
		{
			Log.e(TAG, "onPicProcServiceConnectionCompleted() - Failed to connect")

			// disable picture processing service
			this.deactivatePicProcService()
			this.checkAppPicProcState()
		}
	}


	// Called when picture processing service disconnected.
	@AccessOnDependencyThread
	internal fun onPicProcServiceDisconnected()
	{
		// disable picture processing service
		this.deactivatePicProcService()
		this.picProcDeathNotifier.clear()

		// check preview state
		if (this.isPreviewActive)
		{
			Log.e(TAG, "onPicProcServiceDisconnected() - Error preview state, state: ${this.previewState}")
			this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
		}
		else
		{
			Log.w(TAG, "onPicProcServiceDisconnected()")

			// reconnect service
			this.isWaitingForConnectingPicProcService = true
			this.checkAppPicProcState()
		}
	}


	// Called when picture frame capturing completed.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, flags: Int)
	{
		// ignore picture processing for jpeg format
		if (frame.isJpegFormat)
		{
			Log.d(TAG, "onPictureFrameCaptured() - Ignore picture processing for jpeg format")
			super.onPictureFrameCaptured(params, index, localIndex, request, result, frame, flags)
			return
		}

		// handle captured frame by action
		var picProcInfo = params.extras[EXTRA_PIC_PROC_INFO]
		if (picProcInfo == null)
		{
			super.onPictureFrameCaptured(params, index, localIndex, request, result, frame, flags)
			return
		}
		// A frame is part of one picture; FRAME_FLAG_FIRST starts it and FRAME_FLAG_LAST ends it,
		// so a one-frame picture carries both flags and runs both the setup and the completion
		// steps below.
		val firstFrame = (flags and Camera2Core.FRAME_FLAG_FIRST) != 0
		// Later frames reuse the id chosen by the first frame of the same picture.
		val pictureId: String
		if (firstFrame)
		{
			// The existing picture id is reused only for a single shot while a postview-as-picture
			// request is pending; every other first frame gets a fresh id that stays in
			// pendingProcessingId until its input frames are prepared.
			if (picProcInfo.pictureId.isNotEmpty()
					&& !this.postviewAsPictureRequestingHandles.isEmpty()
					&& !params.isMultiPictureShot)
				pictureId = picProcInfo.pictureId
			else
			{
				pictureId = generatePictureId()
				picProcInfo.pictureId = pictureId
				picProcInfo.pendingProcessingId.add(pictureId)
			}
		}
		else
			pictureId = picProcInfo.pictureId
		// Legacy processing hands the whole frame over as a captured picture and stops here; the
		// stored id is replaced at once so the next picture never reuses the id just enqueued.
		if (picProcInfo.isLegacy)
		{
			picProcInfo.pictureId = generatePictureId()
			this.enqueueCapturedPicture(params, request, result, pictureId, frame)
			return
		}
		if (firstFrame && !picProcInfo.bypassPictureProcessing)
			picProcInfo.addProcessingInputFrameHandle = this.performCaptureAction("Add processing input frames")
		val pictureIndex = picProcInfo.pictureIndex
		val lastFrame = (flags and Camera2Core.FRAME_FLAG_LAST) != 0
		// With a pending postview-as-picture request, async processing, a real-time or YUV
		// preview/postview stream and no multi-picture shot, the postview stands in for the
		// unprocessed picture, so the per-frame unprocessed handling below is skipped.
		if (!this.postviewAsPictureRequestingHandles.isEmpty()
				&& this.useAsyncPictureProcessing
				&& (this.outputStreams.any { it.isRealTime || it.isYuvPreview || it.isYuvPostview }
				&& !params.isMultiPictureShot))
		{
			if (!this.postviewAsPictureRequestingHandles.isEmpty())
			{
				// For a single shot that never received a postview frame, the latest preview frame
				// is used instead, or this capture frame when no preview copy exists, so a
				// postview is still delivered.
				if (lastFrame && params.isSingleShot && params.extras[EXTRA_POSTVIEW_FRAME] == null)
				{
					Log.w(TAG, "onPictureFrameCaptured() - Postview frame is empty, fill picture capture request, result and last preview frame")
					params.extras[EXTRA_POSTVIEW_CAPTURE_RESULT] = result
					val previewFrame = this.copyLatestPreviewFrame()?.makeOwnershipShareable() ?: frame.shareOwnership()
					try
					{
						this.onPostviewFrameCaptured(params, 0, request, previewFrame)
					}
					finally
					{
						// The shared copy is released after the postview call returns, even if the
						// call throws, so its ownership reference is dropped on every path.
						previewFrame?.release()
					}
				}
				if (firstFrame)
				{
					Log.d(TAG, "onPictureFrameCaptured() - Fill postview capture result")
					params.extras[EXTRA_POSTVIEW_CAPTURE_RESULT] = result
					this.consumePostviewAsPicture(params)
				}
			}
		}
		else if (picProcInfo.unprocessedPictureIndex < pictureIndex)
		{
			val exposureValue = result[CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION]
			// A null or non-zero exposure compensation means frames may differ in brightness, so
			// only the last frame is taken; with zero compensation the first arriving frame is
			// used.
			if (exposureValue == null || exposureValue != 0)
			{
				// non-zero exposure compensation, use last frame only
				if (lastFrame)
				{
					if (this.useAsyncPictureProcessing)
					{
						if (firstFrame)
							Log.v(TAG, "onPictureFrameCaptured() - Use frame [$localIndex] as unprocessed picture")
						else
							Log.w(TAG, "onPictureFrameCaptured() - Use last frame [$localIndex] as unprocessed picture")
						// The frame is copied into a byte-array image so the enqueued picture does
						// not depend on the capture frame buffer, and the local reference is
						// released afterwards.
						val frameCopy = ByteArrayImage(frame).makeOwnershipShareable()
						try
						{
							this.enqueueCapturedPicture(params, request, result, pictureId, frameCopy)
						}
						finally
						{
							frameCopy?.release()
						}
						++picProcInfo.unprocessedPictureIndex
					}
					else
					{
						if (firstFrame)
							Log.v(TAG, "onPictureFrameCaptured() - Use request and result of frame [$localIndex] for processed picture")
						else
							Log.w(TAG, "onPictureFrameCaptured() - Use request and result of last frame [$localIndex] for processed picture")
						// Without async processing the unprocessed picture is not enqueued here;
						// the request and result are kept in order so the processed picture can be
						// paired with them later.
						picProcInfo.syncProcessedPictureRequests.addLast(request)
						picProcInfo.syncProcessedPictureResults.addLast(result)
					}
				}
			}
			else
			{
				if (this.useAsyncPictureProcessing)
				{
					Log.v(TAG, "onPictureFrameCaptured() - Use frame [$localIndex] as unprocessed picture")
					val frameCopy = ByteArrayImage(frame).makeOwnershipShareable()
					try
					{
						this.enqueueCapturedPicture(params, request, result, pictureId, frameCopy)
					}
					finally
					{
						frameCopy?.release()
					}
					++picProcInfo.unprocessedPictureIndex
				}
				else
				{
					Log.v(TAG, "onPictureFrameCaptured() - Use request and result of frame [$localIndex] for processed picture")
					picProcInfo.syncProcessedPictureRequests.addLast(request)
					picProcInfo.syncProcessedPictureResults.addLast(result)
				}
			}
		}
		// pictureIndex advances only on the last frame, so every frame of a picture sees the same
		// index captured above.
		if (lastFrame)
			++picProcInfo.pictureIndex

		// prepare picture processing parameters for one picture
		val processingParams: Bundle?
		processingParams = if (firstFrame && !picProcInfo.bypassPictureProcessing)
		{
			this.obtainBundle().let {
				if (this.useAppPictureProcessing)
				{
					// select processing unit list
					if (!this.preparePictureProcessingParams(params, pictureIndex, pictureId, frame, it))
					{
						Log.e(TAG, "onPictureFrameCaptured() - Failed to prepare picture processing")
						this.recycleBundle(it)
						this.notifyError(Camera.Error.UNKNOWN)
						return
					}
					it
				}
				else
				{
					// Without app picture processing, only a single-picture capture is sent to the
					// service, with the "Legacy" unit; bursts are not processed.
					if (params.targetPictureCount == 1)
					{
						it.putStringArrayList("PictureProcessingUnitList", ArrayList<String>(listOf("Legacy")))
						it
					}
					else
					{
						Log.v(TAG, "onPrepareCapturing() - Ignore picture processing")
						null
					}
				}
			}
		}
		else
			null

		// prepare parameters for adding processing input frames
		val addProcessingInputFramesParams =
		if (lastFrame && !picProcInfo.bypassPictureProcessing)
		{
			this.obtainBundle().also {
				// On success the id moves from pending to active; on failure the bundle is
				// recycled and an error is raised before any service call or death notifier is
				// made.
				if (this.onPrepareProcessingInputFrames(params, pictureIndex, pictureId, it) == OperationResult.SUCCEEDED)
				{
					// add to active processing list
					picProcInfo.activeProcessingId.add(pictureId)
					picProcInfo.pendingProcessingId.remove(pictureId)
				}
				else
				{
					Log.e(TAG, "onPictureFrameCaptured() - Failed to prepare processing input frames")
					this.recycleBundle(it)
					this.notifyError(Camera.Error.UNKNOWN)
					return
				}
			}
		}
		else
			null

		// create input frame copy
		val frameCopy = frame.shareOwnership()

		// deposit death notifier
		if (processingParams != null)
		{
			// The service gets a Binder per picture id; keeping it in picProcDeathNotifier holds
			// it alive until the map is cleared when the service disconnects.
			val deathNotifier = Binder()
			this.picProcDeathNotifier[pictureId] = deathNotifier
			processingParams.putBinder("DeathNotifier", deathNotifier)
		}

		// prepare action for posting to picture processing service
		val pictureProcessingServiceAction: (IPictureProcessingService) -> Unit = { service ->
			// start processing by service
			if (processingParams != null)
			{
				Log.v(TAG, "onPictureFrameCaptured() - Start picture processing")
				service.startPictureProcessing(pictureId, frameCopy.toSharedImage(), processingParams)
			}
			else
				Log.v(TAG, "onPictureFrameCaptured() - No picture processing")

			// add input frames for processing
			if (addProcessingInputFramesParams != null)
			{
				Log.v(TAG, "onPictureFrameCaptured() - Add processing input frames")
				service.addProcessingInputFrames(pictureId, frame.makeSharedImage(), addProcessingInputFramesParams)
			}
			else
				Log.v(TAG, "onPictureFrameCaptured() - No more processing input frames")
		}

		// bypass picture processing
		if (picProcInfo.bypassPictureProcessing)
		{
			Log.w(TAG, "onPictureFrameCaptured() - Bypass picture processing")

			// clean up resources
			frameCopy.release()
		}
		// start picture processing
		else if (!this.accessPictureProcessingService(pictureProcessingServiceAction))
		{
			Log.e(TAG, "onPictureFrameCaptured() - Failed to start adding and processing input frame")

			// clean up resources
			frameCopy.release()
			this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
		}

		// record memory usage
		if (FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue && lastFrame)
			this.onePlusCamera.context.diagnoseMemoryUsage("Diagnose memory usage after receiving last picture frame.")
	}


}
