package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.RawControlCamera
import com.ixlalor.camera.next.media.IONImageReader
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.useAndRelease
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * Camera wrapper of RAW control camera.
 */
class RawControlCameraImpl(camera: Camera2)
	: AbstractCamera2Wrapper(camera), CaptureHandler, PreviewCaptureHandler, RawControlCamera, StreamConfigSelector
{

	// Called when unbinding from camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: Camera2) {
		super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
	}


	// Called when binding to camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: Camera2) {
		super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
	}

	// Handles of RAW input, output and output activation.
	private inner class RawInputHandle(val width: Int, val height: Int) : Handle("RawInput")
	{
		// Close handle.
		override fun onClose(flags: Int)
		{
			this@RawControlCameraImpl.closeInputHandle(this)
		}

		// To string.
		override fun toString() = "${this.name}-${this.width}x${this.height}-${this.hashCode()}"
	}
	private inner class RawOutputHandle(val width: Int, val height: Int) : Handle("RawOutput")
	{
		// Close handle.
		override fun onClose(flags: Int)
		{
			this@RawControlCameraImpl.closeOutputHandle(this)
		}

		// To string.
		override fun toString() = "${this.name}-${this.width}x${this.height}-${this.hashCode()}"
	}
	// One activation ties a requested RAW output to a single capture's params and callback; it is
	// completed when capture resources are released.
	private inner class RawOutputActivationHandle(val outputHandle: RawOutputHandle, val params: CaptureParams, val callback: ((CaptureParams, Image) -> Unit)?) : Handle("RawOutputActivation")
	{
		// Complete frame reception.
		fun complete()
		{
			// complete
			this.closeDirectly()
		}

		// Close handle.
		override fun onClose(flags: Int)
		{
			this@RawControlCameraImpl.closeOutputActivationHandle(this)
		}
	}


	// Companion objects.
	companion object
	{
		// Features.
		private val FEATURE_TRACE_REQUEST_RAW = Feature.create("Tracing.RawControlCamera.RequestRaw")
	}


	// Raw handle and stream.
	private val rawInputHandles = HashSet<RawInputHandle>()
	// Per-size RAW output state: handles requesting this size, activations for the current
	// capture, and the reader and stream info that exist only while preview resources are held.
	private class RawOutputStream(val width: Int, val height: Int) : Any()
	{
		val activationHandles = HashSet<RawOutputActivationHandle>()
		var outputStreamInfo : OutputStreamInfo? = null
		var pictureReader : ImageReader? = null
		val requestingHandles = HashSet<RawOutputHandle>()
	}
	// Keyed by size, so at most one RAW stream exists per resolution.
	private val rawOutputStreams = HashMap<Size, RawOutputStream>()


	// Activate RAW output.
	@AccessOnDependencyThread
	override fun activateRawOutput(outputHandle: Handle, params: CaptureParams, outputStreamRef: Ref<OutputStreamInfo>?, callback: ((CaptureParams, Image) -> Unit)?): Handle
	{
		// verify access
		this.verifyAccess()

		// check handle
		if (outputHandle !is RawOutputHandle)
		{
			Log.e(TAG, "activateRawOutput() - Fail to activate. Incorrect handle type.")
			return Handle.INVALID
		}

		// check handle state
		val size = Size(outputHandle.width, outputHandle.height)
		// The stream is found by size, since handles of the same size share one stream.
		val stream = this.rawOutputStreams[size] ?: let {
			Log.e(TAG, "activateRawOutput() - Unknown RAW output: $outputHandle")
			return Handle.INVALID
		}
		// Only a handle still held in requestingHandles may be activated; a closed handle of the
		// same size gives INVALID.
		if (!stream.requestingHandles.contains(outputHandle))
		{
			Log.e(TAG, "activateRawOutput() - Fail to activate. handle: $outputHandle is never requested.")
			return Handle.INVALID
		}

		// set output stream reference
		outputStreamRef?.set(stream.outputStreamInfo)

		// create activation handle
		val handle = RawOutputActivationHandle(outputHandle, params, callback)
		// The activation stays until the capture resources are released or its output handle is
		// closed.
		stream.activationHandles.add(handle)

		// complete
		Log.v(TAG, "activateRawOutput() - Activate $outputHandle, handle: $handle, handle count: ${stream.activationHandles.size}")
		return handle
	}


	// Close input handle.
	@AccessOnDependencyThread
	private fun closeInputHandle(handle: RawInputHandle)
	{
		// verify access
		this.verifyAccess()

		// check preview state
		if (this.isPreviewActive)
			// Input handles can't change while preview runs because the session's input stream
			// depends on them.
			throw IllegalStateException("Can't close handle when preview is active.")

		// remove
		if (this.rawInputHandles.remove(handle))
		{
			Log.v(TAG, "closeInputHandle() - Close $handle, handle count: ${this.rawInputHandles.size}")
		}
	}


	// Close output activation handle.
	@AccessOnDependencyThread
	private fun closeOutputActivationHandle(outputActivationHandle: RawOutputActivationHandle)
	{
		// verify access
		this.verifyAccess()

		// check preview state
		if (this.isPreviewActive)
			// Activations last one capture only, so onReleaseCaptureResources may complete them
			// while preview runs.
			Log.v(TAG, "closeOutputActivationHandle() - Close $outputActivationHandle while preview is active")

		// remove
		val stream = this.rawOutputStreams[Size(outputActivationHandle.outputHandle.width, outputActivationHandle.outputHandle.height)]
		// A missing stream or a handle already removed is ignored, so repeated closes are
		// harmless.
		if (stream?.activationHandles?.remove(outputActivationHandle)  == true)
		{
			Log.v(TAG, "closeOutputActivationHandle() - Close $outputActivationHandle, handle count: ${stream.activationHandles.size}")
		}
	}


	// Close output handle.
	@AccessOnDependencyThread
	private fun closeOutputHandle(handle: RawOutputHandle)
	{
		// verify access
		this.verifyAccess()

		// check preview state
		if (this.isPreviewActive)
			// Closing while preview runs throws instead of returning, because the stream is still
			// part of the live session.
			throw IllegalStateException("Can't close handle when preview is active.")

		// remove
		val size = Size(handle.width, handle.height)
		// Closing a handle twice, or one whose stream is already gone, returns quietly.
		val stream = this.rawOutputStreams[size] ?: return
		if (!stream.requestingHandles.remove(handle))
			return
		Log.v(TAG, "closeOutputHandle() - Close $handle, handle count: ${stream.requestingHandles.size}")
		// Activations made through this output handle go with it, without calling their close
		// path.
		stream.activationHandles.removeIf { it.outputHandle === handle }
		// The stream and its reader are dropped only when the last handle of that size closes, so
		// other requesters of the same size keep their stream.
		if (stream.requestingHandles.isEmpty())
		{
			stream.pictureReader?.release()
			this.rawOutputStreams.remove(size)
		}
	}


	// Called to build capture requests for picture capturing.
	@AccessOnDependencyThread
	override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, index: Int, pictureCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>) =
		super.onBuildCaptureRequests(device, params, index, pictureCount, captureRequestBuilder, captureRequests)


	// Called to build capture requests for preview capturing.
	@AccessOnDependencyThread
	override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>) =
		super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)


	// Called to build capture request for reprocessing.
	@AccessOnDependencyThread
	override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>) =
		super.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)


	// Called when event of capturing request received.
	@AccessOnCameraDeviceThread
	override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback) =
		super.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)


	// Called after picture capturing completed.
	@AccessOnDependencyThread
	override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) =
		super.onCaptureCompleted(params, result)


	// Called when closing capture session.
	@AccessOnCameraDeviceThread
	override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams) =
		super.onClosingCaptureSession(device, captureSession, params)


	// Called to estimate time for starting capturing first frame.
	@ThreadSafe
	override fun onEstimateFirstPictureFrameCaptureStartDuration(params: CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>) =
		super.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)


	// Called when picture captured.
	@AccessOnDependencyThread
	override fun onPictureCaptured(params: CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?) =
		super.onPictureCaptured(params, index, request, result, pictureId, picture, summary)


	// Called when frame capturing of captured picture completed.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, index: Int, captureRequestCount: Int, result: TotalCaptureResult, frameIndex: Int) =
		super.onPictureFrameCaptureCompleteEnqueued(params, index, captureRequestCount, result, frameIndex)


	// Called when status of frame capturing started received, but before completion of frame capturing.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptureStartEnqueued(params: CaptureParams, index: Int, captureRequestCount: Int, request: CaptureRequest, frameTimestamp: Long, frameIndex: Int) =
		super.onPictureFrameCaptureStartEnqueued(params, index, captureRequestCount, request, frameTimestamp, frameIndex)


	// Called when frame of picture captured.
	@AccessOnDependencyThread
	override fun onPictureFrameCaptured(params: CaptureParams, index: Int, captureRequestCount: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, frameIndex: Int) =
		super.onPictureFrameCaptured(params, index, captureRequestCount, request, result, frame, frameIndex)


	// Called when reprocessing capture completed and picture reprocessed.
	@AccessOnDependencyThread
	override fun onPictureReprocessed(params: CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image) =
		super.onPictureReprocessed(params, request, result, pictureId, picture)


	// Called when postview captured.
	@AccessOnDependencyThread
	override fun onPostviewCaptured(params: CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image) =
		super.onPostviewCaptured(params, index, request, postviewId, postview)


	// Called when status of postview frame capturing started received, but before completion of frame capturing.
	@AccessOnDependencyThread
	override fun onPostviewFrameCaptureStartEnqueued(params: CaptureParams, index: Int, request: CaptureRequest, frameTimestamp: Long) =
		super.onPostviewFrameCaptureStartEnqueued(params, index, request, frameTimestamp)


	// Called when frame of postview captured.
	@AccessOnDependencyThread
	override fun onPostviewFrameCaptured(params: CaptureParams, index: Int, request: CaptureRequest, frame: Image) =
		super.onPostviewFrameCaptured(params, index, request, frame)


	// Called to prepare template capture request builder before getting capture request.
	@AccessOnDependencyThread
	override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder) =
		super.onPrepareCaptureRequest(device, params, captureRequestBuilder)


	// Called to prepare parameters of capture session.
	@AccessOnDependencyThread
	override fun onPrepareCaptureSessionParams(device: CameraDevice, params: PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder) =
		super.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)


	// Prepare summary of one frame picture capturing.
	@AccessOnDependencyThread
	override fun onPrepareCaptureSummary(device: CameraDevice, params: CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) =
		super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)


	// Called when starting capturing.
	@AccessOnDependencyThread
	override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult
	{
		// super
		if (super.onPrepareCapturing(handle, device, previewParams, params) == OperationResult.FAILED)
			// A failed base preparation stops here, before any RAW listener is attached.
			return OperationResult.FAILED

		// set callback of capture
		for (stream in this.rawOutputStreams.values)
		{
			// Listeners are attached per capture, with the current params captured in the closure,
			// so onRawPictureReceived can match frames to activations made with these same params.
			stream.pictureReader?.setListener({ reader ->
				reader.tryAcquireNextImage()?.useAndRelease {
					this.onRawPictureReceived(stream, params, it)
				}
			}, this.core.imageHandlerThread.dispatcher)
		}

		// complete
		return OperationResult.SUCCEEDED
	}


	// Called when starting preview.
	@AccessOnDependencyThread
	override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult
	{
		// super
		if (super.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED)
			// If the base fails, no readers are created, so onPrepareStreams adds no RAW outputs.
			return OperationResult.FAILED

		// create picture reader
		for (stream in this.rawOutputStreams.values)
		{
			// Readers are created only when preview starts, so onPrepareStreams finds a surface
			// only for streams that existed at this point; a stream added later has no reader and
			// is skipped. Each reader holds a single RAW_SENSOR buffer.
			stream.pictureReader = IONImageReader(stream.width, stream.height, ImageFormat.RAW_SENSOR, 1)
		}

		// complete
		return OperationResult.SUCCEEDED
	}


	// Called when preparing streams for preview.
	@AccessOnDependencyThread
	override fun onPrepareStreams(device: CameraDevice, params:PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult
	{
		// super
		if (super.onPrepareStreams(device, params, inputStreamRef, outputStreams) == OperationResult.FAILED)
			// Base streams are prepared first; RAW input and outputs are added only on success.
			return OperationResult.FAILED

		// check input
		rawInputHandles.firstOrNull()?.let { inputHandle ->
			Log.d(TAG, "onPrepareStreams() - Input size: ${inputHandle.width}x${inputHandle.height}")
			// An input stream set earlier in the chain is accepted only if it has the RAW input
			// size and RAW_SENSOR format; any other input fails stream preparation, because a
			// session has one input stream.
			inputStreamRef.get()?.let {
				if (it.width != inputHandle.width || it.height != inputHandle.height || it.format != ImageFormat.RAW_SENSOR) {
					Log.e(TAG, "onPrepareStreams() - Input stream has been occupied by $it")
					return OperationResult.FAILED
				}
			} ?: let {
				Log.d(TAG, "onPrepareStreams() - Add RAW input stream")
				inputStreamRef.set(InputStreamInfo(inputHandle.width, inputHandle.height, ImageFormat.RAW_SENSOR))
			}
		}

		// add output streams
		for (stream in this.rawOutputStreams.values)
		{
			// A stream without a reader contributes no surface and gets no outputStreamInfo, so
			// activateRawOutput would hand out a null reference for it.
			val surface = stream.pictureReader?.surface ?: continue
			Log.d(TAG, "onPrepareStreams() - Add ${stream.width}x${stream.height}")
			val outputStreamInfo = OutputStreamInfo(surface, stream.width, stream.height, ImageFormat.RAW_SENSOR, OutputStreamUsage.PICTURE)
			outputStreams.add(outputStreamInfo)
			stream.outputStreamInfo = outputStreamInfo
		}

		// complete
		return OperationResult.SUCCEEDED
	}


	// Called when received RAW picture.
	@AccessOnDependencyThread
	private fun onRawPictureReceived(stream: RawOutputStream, params: CaptureParams, picture: Image)
	{
		Log.d(TAG, "onRawPictureReceived() - $params")
		for (handle in stream.activationHandles)
		{
			Log.d(TAG, "onRawPictureReceived() - handle params: ${handle.params}")
			// The match is by reference, not equality: only activations made with this exact
			// params object get the picture, and every matching activation on the stream is
			// called.
			if (handle.params === params)
			{
				Log.d(TAG, "onRawPictureReceived() - callback called. $handle")
				handle.callback?.invoke(params, picture)
			}
		}
	}


	// Called when capture resources should be closed.
	@AccessOnDependencyThread
	override fun onReleaseCaptureResources(params: CaptureParams) 
	{
		// Activations live for one capture only: they are completed and listeners removed here,
		// while readers and output handles survive until preview resources are released.
		for (stream in this.rawOutputStreams.values) {
			// close activation handles
			for (handle in stream.activationHandles.toList()) {
				// Completing closes the handle directly, and that close reaches
				// closeOutputActivationHandle, which removes it from the set; a copy is iterated
				// and the clear after the loop then empties whatever is left.
				handle.complete()
			}
			stream.activationHandles.clear()
			// remove listener
			stream.pictureReader?.setListener(null, null)
		}
		// The base class is called last, so its release runs after the RAW activations are gone
		// and no listener can deliver into them.
		super.onReleaseCaptureResources(params)
	}


	// Called when preview resources should be closed.
	@AccessOnDependencyThread
	override fun onReleasePreviewResources(params: PreviewParams)
	{
		for (stream in this.rawOutputStreams.values)
		{
			// The released reader is kept in the field rather than cleared, so a later close of
			// the last output handle still calls release on it.
			stream.pictureReader = stream.pictureReader?.also { it.release() }
			stream.outputStreamInfo = null
		}
		super.onReleasePreviewResources(params)
	}


	// Called when selecting active picture size.
	@AccessOnDependencyThread
	override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>) =
		super.onSelectActivePictureSize(outputStreams, activePictureSize)


	// Called when selecting capture request template ID.
	@AccessOnDependencyThread
	override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: CaptureParams, templateRef: Ref<Int>) =
		super.onSelectCaptureRequestTemplate(device, params, templateRef)


	// Called when selecting capture session type.
	@AccessOnDependencyThread
	override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>) =
		super.onSelectCaptureSessionType(device, params, sessionTypeRef)


	// Called when selecting streams for capture request.
	@AccessOnDependencyThread
	override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) =
		super.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)


	// Called to select frame count of picture capturing.
	@AccessOnDependencyThread
	override fun onSelectPictureFrameCount(device: CameraDevice, params: CaptureParams, index: Int, frameCountRef: Ref<Int>) =
		super.onSelectPictureFrameCount(device, params, index, frameCountRef)


	// Called when selecting format of picture stream.
	@AccessOnDependencyThread
	override fun onSelectPictureStreamFormat(device: CameraDevice, params: PreviewParams, formatRef: Ref<Int>) =
		super.onSelectPictureStreamFormat(device, params, formatRef)


	// Called when selecting buffer size of preview.
	@AccessOnDependencyThread
	override fun onSelectPreviewBufferSize(device: CameraDevice, params: PreviewParams, selectedSize: MutableSize) =
		super.onSelectPreviewBufferSize(device, params, selectedSize)


	// Called when selecting capture request template ID for preview.
	@AccessOnDependencyThread
	override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: PreviewParams, templateRef: Ref<Int>) =
		super.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)


	// Called when selecting preview output size.
	@AccessOnDependencyThread
	override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: PreviewParams, selectedSize: MutableSize) =
		super.onSelectPreviewFrameCallbackSize(device, params, selectedSize)


	// Called when selecting streams for preview.
	@AccessOnDependencyThread
	override fun onSelectPreviewStreams(device: CameraDevice, params: PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) =
		super.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)


	// Called when selecting streams for reprocess capture request.
	@AccessOnDependencyThread
	override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) =
		super.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)


	// Called when sending preview capture request.
	@AccessOnCameraDeviceThread
	override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, sendAsRepeatingRequest: Boolean) =
		super.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, sendAsRepeatingRequest)


	// Called when stopping capturing.
	@AccessOnCameraDeviceThread
	override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams) =
		super.onStopCapturing(handle, device, captureSession, params)


	// Called when stopping capturing for stopping preview.
	@AccessOnCameraDeviceThread
	override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: CaptureParams) =
		super.onStopCapturingForStoppingPreview(device, params)


	// Called when stopping preview.
	@AccessOnCameraDeviceThread
	override fun onStoppingPreview(params: PreviewParams) =
		super.onStoppingPreview(params)

	// Request RAW input for processing.
	@AccessOnDependencyThread
	override fun requestRawInput(width: Int, height: Int, flags: Int): Handle
	{
		// print trace log
		if (FEATURE_TRACE_REQUEST_RAW.isTrue)
			// Tracing is opt-in by feature flag and only logs the caller's stack.
			Log.printShortStackTrace(TAG)

		// check access
		this.verifyAccess()

		// check preview state
		if (this.isPreviewActive)
		{
			Log.e(TAG, "requestRawInput() - Preview is active")
			return Handle.INVALID
		}

		// check current size
		this.rawInputHandles.firstOrNull()?.let {
			// Every RAW input handle must have the same size as those already open, since only one
			// input stream is configured; a mismatch returns INVALID and adds nothing.
			if (it.width != width || it.height != height)
			{
				Log.e(TAG, "requestRawInput() - Incompatible size: ${width}x${height}, ${it.width}x${it.height} required")
				return Handle.INVALID
			}
		}

		// create handle
		val handle = RawInputHandle(width, height)
		this.rawInputHandles.add(handle)

		// complete
		Log.d(TAG, "requestRawInput() - Size: ${width}x${height}, handle count: ${this.rawInputHandles.size}")
		return handle
	}


	// Request RAW picture output.
	@AccessOnDependencyThread
	override fun requestRawOutput(width: Int, height: Int, flags: Int): Handle
	{
		// print trace log
		if (FEATURE_TRACE_REQUEST_RAW.isTrue)
			Log.printShortStackTrace(TAG)

		// check access
		this.verifyAccess()

		// check preview state
		if (this.isPreviewActive)
		{
			Log.e(TAG, "requestRawOutput() - Preview is active")
			return Handle.INVALID
		}

		// create handle
		val size = Size(width, height)
		// Requests of the same size share one stream and reader; each request still gets its own
		// handle, counted in requestingHandles.
		val stream = this.rawOutputStreams.getOrPut(size) { RawOutputStream(width, height) }
		val handle = RawOutputHandle(width, height)
		stream.requestingHandles.add(handle)

		// complete
		Log.d(TAG, "requestRawOutput() - Size: ${width}x${height}, handle count: ${stream.requestingHandles.size}")
		return handle
	}


	// Builder of camera wrapper.
	class Builder : AbstractCameraInterfaceBuilder<RawControlCameraImpl>(
			RawControlCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW)
	{
		// Build new camera wrapper.
		override fun build(camera: Camera): RawControlCameraImpl?
		{
			// check camera
			if (camera !is Camera2)
				return null
			// check camera capacity
			if (camera.characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW) == true) {
				return RawControlCameraImpl(camera)
			}

			// raw capacity is not declared
			return null
		}
	}
}
