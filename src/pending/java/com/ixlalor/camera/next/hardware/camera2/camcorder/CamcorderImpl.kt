package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.VideoFilter
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

/**
 * Several interfaces here declare members with the same signature. Each override below therefore
 * names its target with super<Interface> to choose which default implementation runs.
 */
open class CamcorderImpl : AbstractCamera2Wrapper, Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {



	// State of media recorder.
	private enum class InternalState {
		DATA_SOURCE_CONFIGURED,
		ERROR,
		INITIAL,
		INITIALIZED,
		PREPARED,
		RECORDING,
		RELEASED
	}

	// Video filter handle
	private inner class VideoFilterHandle(val filter: VideoFilter<*>) : Handle("VideoFilter") {
		// Called when closing handle.
		override fun onClose(flags: Int) {
			// Closing the handle takes its filter out of this camcorder's registration. Callers
			// remove a filter by closing the handle they were given.
			unregisterFilter(this)
		}
	}

	/**
	 * Constructor.
	 * @param camera Owner camera.
	 */
	constructor(camera: Camera2) : super(camera) {
		// camera is a val assigned in the constructor body after super(camera). It is not
		// initialized while the superclass constructor runs, so code reached from there must not
		// read it.
		this.camera = camera

		// setup properties
		this.enablePropertyLogs(Camcorder.PROP_CAMCORDER_STATE, 1)
		this.enablePropertyLogs(Camcorder.PROP_ERROR, 1)

        // create recorder for surface configuration
        this.recordDispatcher.post {
            Log.d(TAG, "Create recorder for surface configuration [start]")
            // MediaRecorder() is built inside a try, so a failed construction leaves
            // surfaceConfigRecorder null instead of throwing on the recorder thread. Anything that
            // reads it must handle null.
            this.surfaceConfigRecorder = try { MediaRecorder() } catch(e: Throwable) { null }
            Log.d(TAG, "Create recorder for surface configuration [end]")
        }
	}

	// Constants
    companion object {
        /**
         * Handler thread for camcorder.
         */
        val recorderThread by lazy { HandlerThread("CamcorderImpl Recorder", Process.THREAD_PRIORITY_AUDIO) }

        /**
         * 3000 ms between GL output log entries.
         */
        private const val GL_OUTPUT_LOG_INTERVAL = 3000L
        /**
         * 6000, unlike the Long constants here, is an Int.
         */
        private const val MAX_TIMEOUT_PREPARE_RECORDER_DURATION = 6000
        /**
         * This is compared with the MediaRecorder extra error code to tell the malformed case
         * apart from other errors.
         */
        private const val MEDIA_RECORDER_EXTRA_ERROR_MALFORMED = -1007
        /**
         * 2000 ms, or 2 seconds.
         */
        private const val MIN_DURATION = 2000L
        /**
         * 30000 ms, or 30 seconds.
         */
        private const val TIMEOUT_WAITING_RECORDER = 30000L
        private val FEATURE_ERROR_STOPPING_SIMULATION = Feature.create("Simulation.Camcorder.ErrorStopping")
        private val FEATURE_TIMEOUT_PREPARE_RECORDER = Feature.create("Camcorder.TimeoutPrepareRecorder")
        private val FEATURE_MIN_DURATION_TO_PAUSE = Feature.create("Camcorder.MinDurationToPause")
        private val FEATURE_PREPARATION_FAILURE_SIMULATION_PROBABILITY = Feature.create("Simulation.Probability.Camcorder.PreparationFailure")
        internal val FEATURE_SLOW_PREPARATION_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowPreparation")
        private val FEATURE_SLOW_PREVIEW_CAPTURING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowPreviewCapturing")
        private val FEATURE_SLOW_RELEASING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowReleasing")
        private val FEATURE_SLOW_STOPPING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowStopping")
        private val FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE = Feature.create("Camcorder.TimeoutPreviewCaptureComplete")
        /**
         * Long::class.javaObjectType gives the boxed java.lang.Long type. A primitive class would
         * not fit a generic extra key.
         */
        private val EXTRA_DURATION_TIME = Camera.ExtraKey.create("CamcorderImpl.DurationTime", Long::class.javaObjectType)
        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create("CamcorderImpl.OpenedFileDescriptor", ParcelFileDescriptor::class.java)
    }

    private var disablePreviewFrameHandle: Handle? = null
    private var durationStartTime = 0L
    private var durationTime = 0L
    internal var externalOESTexture: ExternalOESTexture? = null
    internal var externalOESTextureShader: TextureFragmentShader? = null
    internal var glDrawingContext: DrawingContext? = null
    internal var glFilterBufferTexture0: Texture2D? = null
    internal var glFilterBufferTexture1: Texture2D? = null
    private var glFilterTextureShader: TextureFragmentShader? = null
    private var glOutputLogTime = 0L
    /**
     * Marked volatile because this is written on one thread and read on others, for example the GL
     * and recorder threads, without a lock.
     */
    @Volatile
    internal var glRecordOperation: UniqueDispatcherOperation? = null
    internal var glRecordRectangle: Rectangle? = null
    @Volatile
    internal var glVideoFrameDelayTime = 0L
    private var includeVideoStreamInPreview = false
    private var isAudioZoomSupported = false
    private var isDurationTimerStarted = false
    internal var isMediaRecorderPaused = false
    private var isPreviewFrameCallbackSupported = false
    internal var isStoppingPrepared = false
    /**
     * Volatile so that a thread waiting on waitForStoppingLock sees the flag change made by the
     * thread finishing the stop.
     */
    @Volatile
    private var isWaitingForRecorderStopping = false
    private var prepareRecorderSurfaceFirst = false
    private var prepareRecorderTimeoutOperation: UniqueDispatcherOperation? = null
    internal var prepareStartingPreviewHandle: Handle? = null
    private var prestartRecordingParams: Camcorder.RecordingParams? = null
    private var previewCaptureCompletedTimeoutOperation: UniqueDispatcherOperation? = null
    @Volatile
    internal var previewDisplayOrientation = 0
    private var recorder: MediaRecorder? = null
    internal var recorderSurface: Surface? = null
    internal var scheduledPauseOperationId = 0L
    internal var streamSurface: Surface? = null
    internal var surfaceConfigRecorder: MediaRecorder? = null
    private var useOpenGLPreviewOutput = false
    private var videoFrameDelayTime = 0L
    protected val camera: Camera2
    /**
     * Handle.INVALID stands for "nothing held", so no null check is needed before closing or
     * comparing.
     */
    private var glPreviewFilterHandle: Handle = Handle.INVALID
    /**
     * Passing `this` while the object is still being constructed means InternalRecordingParams may
     * see fields that are not yet initialized.
     */
    private var internalRecordingParams = InternalRecordingParams(this, null)
    private var multiPictureCaptureDisablingHandle: Handle = Handle.INVALID
    private val videoFilterHandles = ArrayList<VideoFilterHandle>()
    /**
     * NaN means no capture rate has been set. It has to be tested with isNaN(), because NaN is
     * never equal to any value, including itself.
     */
    internal var recorderSurfaceCaptureRate = Double.NaN
    internal val recorderSurfaceSize = MutableSize()
    /**
     * A fresh Any() acts as an identity token. Replacing it makes work tied to the old token
     * recognizable by reference comparison.
     */
    internal var recorderToken = Any()
    private var requestPreviewEglContextHandle: Handle = Handle.INVALID
    internal var stoppingPreparationHandle: Handle = Handle.INVALID
    // Lock to wait for recorder stopping.
    private val waitForStoppingLock = Any()
    /**
     * The recorder state starts at INITIAL and moves through the other values in InternalState.
     */
    private var mediaRecorderState = InternalState.INITIAL
    internal val activeGLVideoFilters = ArrayList<GLVideoFilter<*>>()
    internal var currentEglSurfaceHandle: Handle = Handle.INVALID
    internal var eglSurfaceHandle: Handle = Handle.INVALID
    private val isManualControl = true
    private val isVideoSnapshotEnabled = true
    private val reusingRecorderSurface = true

    @AccessOnDependencyThread
    override fun calculateMaxDuration() {
        // Camcorder is named explicitly because a bare super call is ambiguous when more than one
        // supertype provides this member.
        super<Camcorder>.calculateMaxDuration()
    }

    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(
        device: CameraDevice,
        params: Camera.CaptureParams,
        pictureIndex: Int,
        frameIndex: Int,
        captureRequestBuilder: CaptureRequestBuilder,
        captureRequests: MutableList<CaptureRequest>
    ): OperationResult {
        // This forwards to the CaptureHandler default unchanged; the capture-request overrides
        // below follow the same pattern.
        return super<CaptureHandler>.onBuildCaptureRequests(device, params, pictureIndex, frameIndex, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(
        device: CameraDevice,
        captureSession: CameraCaptureSession,
        params: Camera.PreviewParams,
        captureRequestBuilder: CaptureRequestBuilder,
        captureRequests: MutableList<CaptureRequest>
    ): OperationResult {
        // Preview requests go to PreviewCaptureHandler, not CaptureHandler, because the preview
        // path has its own default.
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(
        device: CameraDevice,
        params: Camera.CaptureParams,
        captureRequestBuilder: CaptureRequestBuilder,
        captureRequestRef: Ref<CaptureRequest>
    ): OperationResult {
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }

    /**
     * This runs on the camera device thread, not the dependency thread, and passes the session and
     * callback straight to the CaptureHandler default.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(
        captureActionHandle: Handle,
        device: CameraDevice,
        captureSession: CameraCaptureSession,
        params: Camera.CaptureParams,
        captureRequestBuilder: CaptureRequestBuilder,
        captureRequests: List<List<CaptureRequest>>,
        captureCallback: CameraCaptureSession.CaptureCallback
    ): OperationResult {
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }

    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(
        params: Camera.CaptureParams,
        captureRequests: List<List<CaptureRequest>>,
        durationRef: Ref<Long>
    ): OperationResult {
        return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }

    @AccessOnDependencyThread
    override fun onPictureCaptured(
        params: Camera.CaptureParams,
        pictureIndex: Int,
        request: CaptureRequest,
        result: TotalCaptureResult,
        pictureId: String,
        picture: Image,
        summary: CaptureSummary?
    ): OperationResult {
        return super<CaptureHandler>.onPictureCaptured(params, pictureIndex, request, result, pictureId, picture, summary)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(
        params: Camera.CaptureParams,
        pictureIndex: Int,
        frameIndex: Int,
        result: TotalCaptureResult,
        frameCount: Int
    ): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, pictureIndex, frameIndex, result, frameCount)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(
        params: Camera.CaptureParams,
        pictureIndex: Int,
        frameIndex: Int,
        request: CaptureRequest,
        timestamp: Long,
        frameCount: Int
    ): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, pictureIndex, frameIndex, request, timestamp, frameCount)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(
        params: Camera.CaptureParams,
        pictureIndex: Int,
        frameIndex: Int,
        request: CaptureRequest,
        result: TotalCaptureResult,
        frame: Image,
        frameCount: Int
    ): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptured(params, pictureIndex, frameIndex, request, result, frame, frameCount)
    }

    @AccessOnDependencyThread
    override fun onPictureReprocessed(
        params: Camera.CaptureParams,
        request: CaptureRequest,
        result: TotalCaptureResult,
        pictureId: String,
        picture: Image
    ): OperationResult {
        return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
    }

    @AccessOnDependencyThread
    override fun onPostviewCaptured(
        params: Camera.CaptureParams,
        pictureIndex: Int,
        request: CaptureRequest,
        postviewId: String,
        postview: Image
    ): OperationResult {
        return super<CaptureHandler>.onPostviewCaptured(params, pictureIndex, request, postviewId, postview)
    }

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(
        params: Camera.CaptureParams,
        pictureIndex: Int,
        request: CaptureRequest,
        timestamp: Long
    ): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, pictureIndex, request, timestamp)
    }
}
