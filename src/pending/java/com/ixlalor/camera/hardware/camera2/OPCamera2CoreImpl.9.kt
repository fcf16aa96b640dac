package com.ixlalor.camera.hardware.camera2

import android.graphics.ImageFormat
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.findFirstPreviewStreamIndex
import com.ixlalor.camera.next.hardware.isOpened
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.RedirectHardwareBufferImageReader
import com.ixlalor.util.Feature
import java.util.Locale

open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore {
	companion object {
		// Constants
		internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create(
			"OPCamera2CoreImpl.PictureProcessingInfo",
			PictureProcessingInfo::class.java)

		// Private static fields

		/** Time of the last capture decision rate print */
		private val EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME =
			Camera.ExtraKey.create(
				"OPCamera2CoreImpl.CaptureDecisionLastPrintTime",
				Long::class.javaObjectType)

		private val EXTRA_CAPTURE_DECISION_COUNT =
			Camera.ExtraKey.create(
				"OPCamera2CoreImpl.CaptureDecisionCount",
				Long::class.javaObjectType)

		internal val EXTRA_IS_GYROSCOPE_ENABLED =
			Camera.ExtraKey.create(
				"OPCamera2CoreImpl.IsGyroscopeEnabled",
				Boolean::class.javaObjectType)

		private val EXTRA_LAST_CAPTURE_DECISION_TIME = Camera.ExtraKey.create(
			"OPCamera2CoreImpl.LastCaptureDecisionTime",
			Long::class.javaObjectType)

		private val EXTRA_PREVIEW_PREPROCESSING_ID = Camera.ExtraKey.create(
			"OPCamera2CoreImpl.PreviewPreprocessingId",
			String::class.java)

		private val EXTRA_PROCESSED_PICTURE_EXTRAS =
			Camera.ExtraKey.create(
				"OPCamera2CoreImpl.ProcessedPictureExtras",
				Bundle::class.java
			)

		private val FEATURE_CAPTURE_DECISION_MIN_INTERVAL_TIME = Feature.create("OPCamera2Core.CaptureDecisionMinIntervalTime")

		private val FEATURE_TRACE_CAPTURE_DECISION_RATE = Feature.create("Tracing.OPCamera2Core.CaptureDecisionRate")
		// Private static fields
		private lateinit var CONFIGURATION_OUTPUT_STREAM_USAGE_ORDER: Map<OutputStreamUsage, List<Int>>
	}

	// Private fields
	@Volatile
	private var internalCaptureDecisionProcessingId: String? = null
	private var redirectHardwareBufferImageReader: RedirectHardwareBufferImageReader? = null
	private var useAppPictureProcessing: Boolean = false
	private var useAppPreviewPreprocessing: Boolean = false
	private var useAsyncPictureProcessing: Boolean = false

	internal val disableCaptureDecisionHandles = HashSet<Handle>()

	private val gyroscopeEnablingHandles = HashSet<Handle>()

	private var isWaitingForConnectingPreviewProcService = false

	// Called when preparing streams.
	@AccessOnDependencyThread
	override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
		// call super
		val superResult = super.onPrepareStreams(device, params, inputStreamRef, outputStreams)
		// Any non-FAILED result from super is returned unchanged at the end, so a partial result
		// from super is preserved.
		if (superResult === OperationResult.FAILED) {
			return superResult
		}

		// replace preview stream for preview pre-processing
		if (this.useAppPreviewPreprocessing) {
			// check preview size
			val previewSize = params.size
			if (previewSize == null) {
				Log.e(TAG, "onPrepareStreams() - No preview size")
				return OperationResult.FAILED
			}

			// find preview stream (should be the first one)
			val index = findFirstPreviewStreamIndex(outputStreams)
			if (index == -1) {
				Log.e(TAG, "onPrepareStreams() - No preview stream")
				return OperationResult.FAILED
			}

			// prepare redirect image reader
			val imageReader = RedirectHardwareBufferImageReader(
				outputStreams[index].surface,
				previewSize.width,
				previewSize.height,
				ImageFormat.PRIVATE,
				2)
			// The listener is intentionally empty. Frames are redirected to the original preview
			// surface by the reader itself.
			imageReader.setListener({ }, this.imageHandlerThread.dispatcher)
			this.redirectHardwareBufferImageReader = imageReader
			Log.e(TAG, "onPrepareStreams() - Replace preview surface to redirect image reader surface")

			// replace preview surface to image reader
			outputStreams.removeAt(index)
			// The original index is kept so the replaced stream is still found by preview-stream
			// lookups before re-sorting.
			outputStreams.add(index,
				OutputStreamInfo(imageReader.surface, previewSize.width, previewSize.height, ImageFormat.PRIVATE, OutputStreamUsage.PREVIEW))
		}

		// re-sort
		val sorted = ArrayList<OutputStreamInfo>()
		// Streams are rebuilt in usage order, then by format order inside each usage. A stream
		// whose usage or format is not listed is dropped from the list here. A stream matching
		// several entries is added once per match.
		for (entry in CONFIGURATION_OUTPUT_STREAM_USAGE_ORDER) {
			val usage = entry.key
			for (format in entry.value) {
				for (info in outputStreams) {
					if (info.usage == usage && info.format == format) {
						sorted.add(info)
					}
				}
			}
		}
		outputStreams.clear()
		outputStreams.addAll(sorted)

		// complete
		return superResult
	}


	// Called when capturing preview frame completed.
	@AccessOnDependencyThread
	override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult) {
		// call super
		super.onPreviewCaptureCompleted(params, request, result)

		// preprocessing
		if (this.useAppPreviewPreprocessing && OPCameraCore.FEATURE_BYPASS_PREVIEW_PREPROCESSING.isFalse && !params.extras.contains(EXTRA_PREVIEW_PREPROCESSING_ID)) {
			// prepare parameters
			val processingParams = obtainBundle()

			// provider preprocessing parameters
			if (this.onPreparePreviewPreprocessing(params, result, processingParams) === OperationResult.FAILED) {
				Log.e(TAG, "onPreviewCaptureCompleted() - Fail to prepare preview preprocessing")
				return
			}

			// select processing units
			val selectedUnits = HashSet<String>()
			if (this.onSelectPreviewPreprocessingUnits(params, selectedUnits) === OperationResult.FAILED) {
				Log.e(TAG, "onPreviewCaptureCompleted() - Fail to select preview preprocessing units")
				return
			}

			// generate ID
			val processingId = "$id-${this.hashCode()}-preview-${SystemClock.elapsedRealtime()}"
			Log.v(TAG, "onPreviewCaptureCompleted() - Generated preview processing ID: $processingId")

			// access service
			val accessResult = this.accessPreviewProcessingService { service ->
				service.process(processingId, processingParams, this)
			}
			if (!accessResult) {
				Log.e(TAG, "onPreviewCaptureCompleted() - Failed to access preview processing service: $processingId")
				this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
				// The bundle is recycled only when the service call fails. On success, ownership
				// is assumed to pass with process().
				this.recycleBundle(processingParams)
				return
			}

			// save ID
			params.extras.set(EXTRA_PREVIEW_PREPROCESSING_ID, processingId)
		}

		// capture decision
		if (this.useAppPictureProcessing && OPCameraCore.FEATURE_BYPASS_CAPTURE_DECISION.isFalse) {
			// create processing for capture decision
			if (!this.createCaptureDecisionProcessing(params, result)) {
				Log.e(TAG, "onPreviewCaptureCompleted() - Failed to create capture decision processing")
				return
			}

			// check state
			if (this.disableCaptureDecisionHandles.isNotEmpty())
				return

			// minimum interval
			val minIntervalTime = FEATURE_CAPTURE_DECISION_MIN_INTERVAL_TIME.getInt().toLong()
			val lastDecisionTime = params.extras[EXTRA_LAST_CAPTURE_DECISION_TIME] ?: 0L
			var time = SystemClock.elapsedRealtime()
			// Throttles decisions per preview: with a 100 ms minimum, frames arriving 40 ms apart
			// run a decision roughly every third frame. With no stored time, the first frame
			// always passes because the stored time defaults to 0.
			if (time - lastDecisionTime < minIntervalTime)
				return
			// The time is saved before tracing may overwrite the local time variable, so the
			// throttle always uses the real current time.
			params.extras.set(EXTRA_LAST_CAPTURE_DECISION_TIME, time)

			// set capture decision rate tracing
			if (FEATURE_TRACE_CAPTURE_DECISION_RATE.isTrue) {
				// get parameters
				var count = params.extras[EXTRA_CAPTURE_DECISION_COUNT] ?: 0L
				val lastPrintTime = params.extras[EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME] ?: 0L

				// update count and print
				count += 1
				val duration = time - lastPrintTime
				// The first decision only records a print time (lastPrintTime is 0), so no rate is
				// printed until a second window has passed.
				if (lastPrintTime > 0 && duration >= 2000) {
					Log.v(TAG, String.format(Locale.US, "onPreviewCaptureCompleted() - Capture decision rate : %.02f", (count.toDouble() / duration) * 1000))
					count = 0
				} else if (lastPrintTime > 0) {
					// While under 2000 ms since the last print, the saved print time is kept
					// instead of the current time, so the rate is measured over the whole window.
					// For example, 60 decisions over 2000 ms logs 30.00 per second.
					time = lastPrintTime
				}

				// save parameters
				params.extras.set(EXTRA_CAPTURE_DECISION_COUNT, count)
				params.extras.set(EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME, time)
			}

			// do capture decision
			val processingId = this.internalCaptureDecisionProcessingId
			if (processingId != null) {
				// prepare parameters for capture decision
				val decisionParams = this.obtainBundle()

				// tag for further capture
				val captureDecisionTag = this.obtainBundle()

				// call
				if (this.onPrepareCaptureDecision(params, result, decisionParams, captureDecisionTag) !== OperationResult.SUCCEEDED) {
					Log.e(TAG, "onPreviewCaptureCompleted() - Failed to prepare capture decision")
					this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
					// The obtained decision bundles are not recycled on this path, unlike the
					// failure path below.
					return
				}

				// start capture decision
				val success = this.accessPictureProcessingService { service ->
					service.process(processingId, decisionParams, captureDecisionTag, this, params, result)
				}
				if (!success) {
					Log.e(TAG, "onPreviewCaptureCompleted() - Failed to start capture decision")
					this.recycleBundle(decisionParams)
					this.recycleBundle(captureDecisionTag)
				}
			}
		}
	}

	// Called when connecting to preview processing service completed.
	@AccessOnDependencyThread
	internal fun onPreviewProcServiceConnectionCompleted(connected: Boolean) {
		this.isWaitingForConnectingPreviewProcService = false
		if (connected) {
			Log.w(TAG, "onPreviewProcServiceConnectionCompleted()")
			checkAppPreviewProcState()
			// A reconnect only invalidates preview state while the camera is open, forcing streams
			// to be prepared again with the service available.
			if ( (this as Camera).isOpened)
				this.invalidatePreviewState()
		} else {
			Log.e(TAG, "onPreviewProcServiceConnectionCompleted() - Failed to connect")
			checkAppPreviewProcState()
		}
	}

	// Called when preview processing service disconnects.
	@AccessOnDependencyThread
	internal fun onPreviewProcServiceDisconnected() {
		// Losing the service during an active preview cannot be recovered here and is reported as
		// an error. When idle, the camera instead waits for a reconnect.
		if ( (this as Camera).isPreviewActive) {
			Log.e(TAG, "onPreviewProcServiceDisconnected() - Error preview state, state: ${(this as Camera).previewState}")
			this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
		} else {
			Log.w(TAG, "onPreviewProcServiceDisconnected()")
			this.isWaitingForConnectingPreviewProcService = true
			this.checkAppPreviewProcState()
		}
	}
	// Called when preview started.
	@AccessOnDependencyThread
	override fun onPreviewStarted(params: Camera.PreviewParams) {
		// call super
		super.onPreviewStarted(params)

		// set gyroscope
		if (this.gyroscopeEnablingHandles.isNotEmpty()) {
			if (params.extras[EXTRA_IS_GYROSCOPE_ENABLED] != true) {
				Log.d(TAG, "onPreviewStarted() - Enable gyroscope")
				params.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, true)
				// The flag is set before posting so that a later start of the same preview does
				// not post the enable again.
				this.sensorThread.dispatcher.post(params, this::enableGyroscope)
			}
		}
	}
    // Called when processed picture has been received.
	@AccessOnDependencyThread
	protected open fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
		// save extras
		captureParams.extras.set(EXTRA_PROCESSED_PICTURE_EXTRAS, extras)

		// check whether processed picture received by wrapper or not
		var wrapperResult = OperationResult.NONE
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
			val operationResult = it.onProcessedPictureReceived(captureParams, processingId, picture, extras)
			// NONE lets iteration continue to the next wrapper. SUCCEEDED or FAILED returns false,
			// which stops at the first wrapper that handled the picture.
			when (operationResult) {
				OperationResult.NONE -> return@forEachWrapper true
				OperationResult.SUCCEEDED -> {
					Log.d(TAG, "onProcessedPictureReceived() - [$processingId] Handled by $it")
					wrapperResult = OperationResult.SUCCEEDED
				}
				else -> {
					Log.e(TAG, "onProcessedPictureReceived() - [$processingId] Failed by $it")
					wrapperResult = OperationResult.FAILED
				}
			}
			false
		}
		// if any wrapper fails in processing, stop here
		if (OperationResult.FAILED == wrapperResult) {
			return OperationResult.FAILED
		}
		Log.v(TAG, "onProcessedPictureReceived() - [$processingId]")

		// treat processed picture as final picture if async processing is not used
		if (!this.useAsyncPictureProcessing) {
			// check picture
			if (picture == null) {
				Log.e(TAG, "onProcessedPictureReceived() - No picture to treat as final picture")
				return OperationResult.FAILED
			}

			// find capture request and result
			val info = captureParams.extras[EXTRA_PIC_PROC_INFO]
			if (info != null) {
				// Requests and results are paired in FIFO order. A result is only polled when a
				// request exists, so an empty result queue does not discard a request.
				val captureRequest = info.syncProcessedPictureRequests.pollFirst()
				val result = if (captureRequest != null) info.syncProcessedPictureResults.pollFirst() else null
				if (captureRequest != null && result != null) {
					Log.w(TAG, "onProcessedPictureReceived() - Treat as final picture")
					this.enqueueCapturedPicture(captureParams, captureRequest, result, processingId, picture)
				} else {
					Log.w(TAG, "onProcessedPictureReceived() - No capture request or result")
				}
			} else {
				Log.w(TAG, "onProcessedPictureReceived() - No picture processing info")
			}
		}

		// complete
		return OperationResult.SUCCEEDED
	}

}
