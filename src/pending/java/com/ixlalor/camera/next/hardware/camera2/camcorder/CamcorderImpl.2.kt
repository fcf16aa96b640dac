package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.media.MediaCodec
import android.media.MediaRecorder
import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.getPreviewState
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import kotlin.math.roundToInt

open class CamcorderImpl : AbstractCamera2Wrapper, Camcorder, CaptureHandler, GLPreviewFilter,
		PictureSizesSelector<Camera2>, PreviewStateReceiver<Camera2>, StreamConfigSelector, PreviewCaptureHandler {

	// Private members
	protected var includeVideoStreamInPreview: Boolean = false
		private set
	final override var isAudioZoomSupported: Boolean = false
		private set
	override val isManualControl: Boolean = false
	final override var isPreviewFrameCallbackSupported: Boolean = false
		private set
	override val isVideoSnapshotEnabled: Boolean = false
	private var prepareStartingPreviewHandle: Handle? = null
	private var recorder: MediaRecorder? = null
	private var recorderToken: Any? = null
	private var recorderSurface: Surface? = null
	private var recorderSurfaceCaptureRate: Double = 0.0
	private val recorderSurfaceSize = MutableSize(0, 0)
	private var streamSurface: Surface? = null
	private val videoFilterHandles = ArrayList<VideoFilterHandle>()
	private var mediaRecorderState = InternalState.INITIAL

	// Enumeration class for state of MediaRecorder.
	private enum class InternalState {
		DATA_SOURCE_CONFIGURED,
		ERROR,
		INITIAL,
		INITIALIZED,
		PREPARED,
		RECORDING,
		RELEASED
	}

	@AccessOnDependencyThread
	override fun onPostviewFrameCaptured(params: Camera.CaptureParams, streamIndex: Int, request: CaptureRequest, frame: Image): OperationResult {
		return super<CaptureHandler>.onPostviewFrameCaptured(params, streamIndex, request, frame)
	}

	@AccessOnDependencyThread
	override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
		return super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)
	}

	@AccessOnDependencyThread
	override fun onPrepareCaptureSessionParams(
			device: CameraDevice,
			params: Camera.PreviewParams,
			info: InputStreamInfo?,
			outputStreams: MutableList<OutputStreamInfo>,
			paramsBuilder: CaptureRequestBuilder
	): OperationResult {
		return super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)
	}

	@AccessOnDependencyThread
	override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
		super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
	}

	@AccessOnDependencyThread
	override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
		return super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)
	}

	@AccessOnDependencyThread
	override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
		return super<PreviewCaptureHandler>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
	}

	@AccessOnDependencyThread
	override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
		return super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
	}

	@AccessOnDependencyThread
	override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
		super<CaptureHandler>.onReleaseCaptureResources(params)
	}

	@AccessOnDependencyThread
	override fun onSelectActivePictureSize(
			outputStreams: MutableList<OutputStreamInfo>,
			activePictureSize: Ref<Size>
	): OperationResult {
		return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
	}

	@AccessOnDependencyThread
	override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
		return super<StreamConfigSelector>.onSelectCaptureSessionType(device, params, sessionTypeRef)
	}

	@AccessOnDependencyThread
	override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, currentMaxFrameCount: Int, frameCountRef: Ref<Int>): OperationResult {
		return super<CaptureHandler>.onSelectPictureFrameCount(device, params, currentMaxFrameCount, frameCountRef)
	}

	@AccessOnDependencyThread
	override fun onSelectPreviewBufferSize(
			device: CameraDevice,
			params: Camera.PreviewParams,
			selectedSize: MutableSize
	): OperationResult {
		return super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)
	}

	@AccessOnDependencyThread
	override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize: MutableSize): OperationResult {
		return super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)
	}

	@AccessOnDependencyThread
	override fun onSelectReprocessCaptureStreams( device: CameraDevice, params: Camera.CaptureParams, availableStreams: List<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
		return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
	}

	@AccessOnCameraDeviceThread
	override fun onSendPreviewRequest(
			device: CameraDevice,
			captureSession: CameraCaptureSession,
			params: Camera.PreviewParams,
			captureRequestBuilder: CaptureRequestBuilder,
			captureRequests: List<CaptureRequest>,
			captureCallback: CameraCaptureSession.CaptureCallback,
			flag: Boolean
	): OperationResult {
		return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, flag)
	}

	@AccessOnCameraDeviceThread
	override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
		return super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)
	}

	@AccessOnCameraDeviceThread
	override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult {
		return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
	}

	// Switch to READY once preview is started and the recorder surface exists
	@AccessOnDependencyThread
	internal fun checkReady() {
		// READY needs both a started preview and a recorder surface; whichever arrives last should
		// call this.
		if (
				getPreviewState(wrappedCamera) == OperationState.STARTED
				&& this.recorderSurface != null
		) {
			updateState(Camcorder.State.READY)
		}
	}

	// Create MediaRecorder
	@AccessOnDependencyThread
	private fun createMediaRecorder(recorderToken: Any, params: InternalRecordingParams) {
		// Creating twice would orphan the first recorder and its listeners, so an existing
		// recorder is kept.
		if (isDisabled || this.recorder != null) {
			return
		}
		Log.d(TAG, "createMediaRecorder()")
		val recorder = MediaRecorder()
		// Listeners capture this token and params so callbacks from an old recorder can be told
		// apart from the current one.
		recorder.setOnErrorListener { mr, what, extra ->
			this@CamcorderImpl.onError(recorderToken, params, mr, what, extra)
		}
		recorder.setOnInfoListener { mr: MediaRecorder, what: Int, extra: Int ->
			onInfo(recorderToken, mr, what, extra)
		}
		this.recorder = recorder
		// The state is reset on the record dispatcher, keeping every write of mediaRecorderState
		// on that thread.
		this.recordDispatcher.post {
			mediaRecorderState = InternalState.INITIAL
		}
	}

	@AccessOnDependencyThread
	internal fun completePreparingStartingPreview(handle: Handle, params: InternalRecordingParams, result: OperationResult) {
		// Compared by identity so a completion from an earlier, superseded preparation is ignored.
		if (handle !== this.prepareStartingPreviewHandle) {
			Log.w(TAG, "completePreparingStartingPreview() - Handle is not match")
			return
		}
		if (result != OperationResult.SUCCEEDED) {
			Log.w(TAG, "completePreparingStartingPreview() - Get result failed")
			core.completePreparingStartingPreview(handle, OperationResult.FAILED)
			return
		}
		// Preview start waits until every required part reports ready; each partial completion
		// returns here silently and the last one to arrive completes the handle. GL readiness only
		// matters when at least one video filter is registered.
		if ((isVideoFilterEnabled && !params.isGLPreparingReady) || !params.isRecorderPreparingReady) {
			if (!params.isGLPreparingReady) {
				Log.d(TAG, "completePreparingStartingPreview() - GL is not ready")
			}
			if (!params.isRecorderPreparingReady) {
				Log.d(TAG, "completePreparingStartingPreview() - Recorder is not ready")
			}
			return
		}
		Log.d(TAG, "completePreparingStartingPreview() - Preparation completed")
		core.completePreparingStartingPreview(handle, OperationResult.SUCCEEDED)
	}

	@AccessOnDependencyThread
	override fun estimateBitRate(videoSize: Size, captureRate: Double, frameRate: Double): Int? {
		verifyAccess()
		val captureRateString = if (captureRate.isNaN()) "NaN" else captureRate.roundToInt().toString()
		val frameRateString = if (frameRate.isNaN()) "NaN" else frameRate.roundToInt().toString()
		// A positive per-configuration override wins; the key joins size, rounded capture rate and
		// rounded frame rate, e.g. 1920x1080 at 30.0 and 29.97 gives "...1920x1080.30.30". Zero or
		// a missing value falls back to the profile.
		val predefinedBitRate = Feature.create("Camcorder.PredefinedBitRate.$videoSize.$captureRateString.$frameRateString").getInt(0)
		if (predefinedBitRate > 0) {
			return predefinedBitRate
		}
		// Returns the sum of audio and video bit rate, or null when no profile matches.
		return this.onSelectProfile(videoSize, captureRate, frameRate)?.let {
			it.audioBitRate + it.videoBitRate
		}
	}

	@AccessOnDependencyThread
	override fun getVideoSizes(targetFrameRate: Double): Set<Size> {
		// A disabled camcorder reports no sizes instead of querying the device.
		return if (isEnabled) {
			peekVideoSizes(targetFrameRate)
		} else emptySet()
	}

	@AccessOnDependencyThread
	private fun initializingRecorder(recorderToken: Any) {
		// A stale token means another recorder session has started since this call was scheduled;
		// acting on it would overwrite the newer session's surface.
		if (this.recorderToken !== recorderToken) {
			Log.w(TAG, "initializingRecorder() - Different recorder token")
			return
		}
		Log.d(TAG, "initializingRecorder()")
		val pHandle = this.prepareStartingPreviewHandle ?: run {
			Log.d(TAG, "initializingRecorder() - Initialize without preparation handle")
			null
		}
		val params = InternalRecordingParams(this, null)
		params.frameSize?.let { videoSize ->
			val recordCaptureRate = params.captureRate.let {
				// A missing or NaN capture rate falls back to 30.0, so the 0.1 tolerance check
				// always compares against a real number; e.g. a stored 30.0 and a NaN request are
				// treated as equal.
				if (it != null && it.isNaN() == false)
					it
				else
					30.0
			}
			// When reuse is off, any existing surface is dropped before the comparison below, so
			// the size and rate checks only ever apply to a surface kept for reuse.
			if (!reusingRecorderSurface) {
				this.recorderSurface?.let { surface ->
					this@CamcorderImpl.recordDispatcher.post {
						surface.release()
					}
				}
				this.recorderSurface = null
			}

			Log.v(TAG, "initializingRecorder() - Video size: $videoSize, capture rate: $recordCaptureRate")
			var createSurface = true
			if (this.recorderSurface != null) {
				if (this.recorderSurfaceCaptureRate.isCloseTo(recordCaptureRate, 0.1) == false) {
					Log.w(TAG, "initializingRecorder() - Different capture rate")
				} else if (this.recorderSurfaceSize.width != videoSize.width) {
					Log.w(TAG, "initializingRecorder() - Different video size")
				} else if (this.recorderSurfaceSize.height != videoSize.height) {
					Log.w(TAG, "initializingRecorder() - Different video size")
				} else {
					// Only reached when rate, width and height all match the existing surface; any
					// mismatch falls through and leaves the old surface in place, so createSurface
					// stays true.
					val surface = this.recorderSurface!!
					try {
						// Throws if the surface is no longer valid
						OutputConfiguration(surface)
						createSurface = false
						Log.d(TAG, "initializingRecorder() - Same video size")
					} catch (ex: Throwable) {
						Log.e(TAG, "initializingRecorder() - Recorder surface has been disconnected unexpectedly")
						// Release runs on the record dispatcher so it is ordered after any
						// recorder work already posted that may still hold the surface; the field
						// is cleared at once so a new surface is created below.
						this.recordDispatcher.post {
							surface.release()
						}
						this.recorderSurface = null
					}

				}
			}
			// Both a fresh start and the failed or released cases above land here; afterwards
			// recorderSurface is never null for the rest of this block.
			if (this.recorderSurface == null) {
				this.recorderSurface = MediaCodec.createPersistentInputSurface()
				Log.d(TAG, "initializingRecorder() - Create recorder surface - ${this.recorderSurface}")
			}
			val surface = this.recorderSurface!!
			this.streamSurface = surface
			Log.d(TAG, "initializingRecorder() - Stream surface - ${this.streamSurface}")
			// With no profile the surface is still kept as the stream surface but is never
			// attached to the recorder.
			selectProfile()?.let {
				params.profile = it
				recordDispatcher.post {
					// The stored rate is only updated when a new surface is made; a reused surface
					// already carries a rate within 0.1 of this one.
					if (createSurface) {
						this.recorderSurfaceCaptureRate = recordCaptureRate
					}
					// Recorder may have been released between posting and running this block, so
					// the call is skipped when it is null.
					this.recorder?.setInputSurface(surface)
				}
			} ?: run {
				Log.e(TAG, "initializingRecorder() - No profile")
			}
		} ?: run {
			Log.e(TAG, "initializingRecorder() - No video size")
			pHandle?.let {
				completePreparingStartingPreview(it, params, OperationResult.FAILED)
			}
		}
	}

	private fun isRecorderThread(): Boolean {
		return Thread.currentThread() == recorderThread
	}

	/**
	 * True while at least one video filter handle is registered.
	 */
	internal val isVideoFilterEnabled: Boolean
		get() = (this.videoFilterHandles.isEmpty().not())
}
