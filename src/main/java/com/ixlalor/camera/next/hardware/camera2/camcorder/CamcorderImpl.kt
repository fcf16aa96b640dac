/*
 * Records video with MediaRecorder on a Camera2 camera, acting as a layer in the camera's preview
 * and capture pipeline whose stream hooks add the recorder's persistent input surface as a VIDEO
 * output, optionally fed through GL video filters. Public calls such as start, pause and stop run
 * on the dependency thread, set a transitional PROP_CAMCORDER_STATE value and post blocking
 * MediaRecorder work to recordDispatcher on a shared recorder thread. That work posts back
 * onRecorder* callbacks, which read the state again and carry on any transition requested
 * meanwhile. Each step carries recorderToken, and callbacks holding a replaced token are dropped.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.media.CamcorderProfile
import android.media.MediaCodec
import android.media.MediaRecorder
import android.net.Uri
import android.opengl.GLES20
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_ENABLE_HEVC
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_H264_BITRATE_1080P_30FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_H264_BITRATE_1080P_60FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_H264_BITRATE_4K_30FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_H264_BITRATE_4K_60FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_HEVC_BITRATE_1080P_30FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_HEVC_BITRATE_1080P_60FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_HEVC_BITRATE_4K_30FPS
import com.ixlalor.camera.next.hardware.Camcorder.Companion.FEATURE_HEVC_BITRATE_4K_60FPS
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.PreviewFilter
import com.ixlalor.camera.next.hardware.VideoCaptureEventArgs
import com.ixlalor.camera.next.hardware.VideoFilter
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isChangingFilterAvailable
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.maxDuration
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.EglObject
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.GLThread
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.gl.release
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import java.io.File
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import kotlin.math.roundToInt

/**
 * [Camcorder] implementation on top of [Camera2].
 *
 * Several interfaces here declare members with the same signature. Each override below therefore
 * names its target with super<Interface> to choose which default implementation runs.
 */
open class CamcorderImpl : AbstractCamera2Wrapper, Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {



	// State of media recorder.
	internal enum class InternalState {
		/**
		 * Lifecycle of the MediaRecorder itself, kept apart from the public camcorder state. It is
		 * written from work on the record dispatcher, and the worker stop and release paths read
		 * it: RECORDING leads to stop(), INITIAL leads to release(), and any other value at stop
		 * time leads to reset().
		 */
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
			// unregisterFilter is private and reached only from here, so closing the handle is how
			// a filter is removed. Because that method throws when isChangingFilterAvailable is
			// false, closing the handle in a state that forbids filter changes throws out of
			// close.
			unregisterFilter(this)
		}
	}

	/**
	 * Constructor.
	 * @param camera Owner camera.
	 */
	constructor(camera: Camera2) : super(camera) {
		this.camera = camera

		// setup properties
		this.enablePropertyLogs(Camcorder.PROP_CAMCORDER_STATE, 1)
		this.enablePropertyLogs(Camcorder.PROP_ERROR, 1)

        // create recorder for surface configuration
        this.recordDispatcher.post {
            Log.d(TAG, "Create recorder for surface configuration [start]")
            // Built on the recorder thread so the constructor does not wait for it. Any throwable
            // from the MediaRecorder constructor leaves the field null; onRelease releases this
            // instance on the same dispatcher.
            this.surfaceConfigRecorder = try { MediaRecorder() } catch(e: Throwable) { null }
            Log.d(TAG, "Create recorder for surface configuration [end]")
        }
	}

	// Constants
    companion object {
        /**
         * Lives in the companion object, so every CamcorderImpl shares one recorder thread; the
         * lazy delegate starts it on first access.
         */
        val recorderThread: HandlerThread get() {
            return recorderThreadDelegate.value
        }

        private const val GL_OUTPUT_LOG_INTERVAL = 3000L
        private const val MAX_TIMEOUT_PREPARE_RECORDER_DURATION = 6000
        /**
         * onError maps a MediaRecorder error whose extra equals this value to
         * Camcorder.Error.PREPARE_ERROR; every other extra becomes MEDIA_RECORDER.
         */
        private const val MEDIA_RECORDER_EXTRA_ERROR_MALFORMED = -1007
        /**
         * Shortest recording, in milliseconds, the worker stop path lets through: a recording
         * measured at 1200 ms makes onStopRecorder sleep 800 ms before stop(). It is also the
         * fallback when no duration extra exists, which makes that wait zero.
         */
        private const val MIN_DURATION = 2000L
        private const val TIMEOUT_WAITING_RECORDER = 30000L
        /**
         * When true, the worker onStopRecorder throws after a successful stop(), sending it
         * through the failure branch that reports MEDIA_RECORDER and raises the captured event
         * with FAILED.
         */
        private val FEATURE_ERROR_STOPPING_SIMULATION: Feature =
            Feature.create("Simulation.Camcorder.ErrorStopping")
        /**
         * Delay in milliseconds before prepareRecorderTimeoutOperation reports PREPARE_ERROR;
         * prepareMediaRecorder reschedules it before each prepare() and cancels it afterwards.
         */
        private val FEATURE_TIMEOUT_PREPARE_RECORDER = Feature.create("Camcorder.TimeoutPrepareRecorder")
        /**
         * onPauseRecorder compares the recorded time with this value: with 1000 configured and 400
         * ms recorded, the pause is posted with a 600 ms delay and durationTime becomes 1000.
         */
        private val FEATURE_MIN_DURATION_TO_PAUSE = Feature.create("Camcorder.MinDurationToPause") // millisecond
        /**
         * Probability used by prepareMediaRecorder: a positive value p makes preparation throw
         * whenever Math.random() <= p, so 0.25 fails about a quarter of preparations.
         */
        private val FEATURE_PREPARATION_FAILURE_SIMULATION_PROBABILITY = Feature.create("Simulation.Probability.Camcorder.PreparationFailure")
        /**
         * Sleep in prepareMediaRecorder before prepare(); a delay longer than
         * FEATURE_TIMEOUT_PREPARE_RECORDER fires the timeout operation at once and makes the
         * preparation return false.
         */
        internal val FEATURE_SLOW_PREPARATION_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowPreparation")
        /**
         * Sleep in onPreviewCaptureCompleted, applied only while the duration timer runs; a delay
         * longer than the preview capture timeout fires that timeout directly.
         */
        private val FEATURE_SLOW_PREVIEW_CAPTURING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowPreviewCapturing")
        // Private constants.
        /**
         * Slow releasing simulation delay [Feature].
         */
        private val FEATURE_SLOW_RELEASING_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowReleasing")
        /**
         * Sleep right before stop() in the worker onStopRecorder, at a point where the camera
         * device thread has already been notified.
         */
        private val FEATURE_SLOW_STOPPING_SIMULATION_DELAY: Feature =
            Feature.create("Simulation.Delay.Camcorder.SlowStopping")
        /**
         * A feature to set timeout value of completion for preview capturing in recording.
         */
        private val FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE = Feature.create("Camcorder.TimeoutPreviewCaptureComplete")
        /**
         * Recorded duration in milliseconds, written into the params' extras by the
         * dependency-thread onStopRecorder before the worker stop is posted, and read by the
         * worker to decide how long to pad a short recording.
         */
        private val EXTRA_DURATION_TIME = Camera.ExtraKey.create("CamcorderImpl.DurationTime", Long::class.javaObjectType)
        /**
         * [Extra][Camera.Extra] for holding opened [ParcelFileDescriptor].
         */
        private val EXTRA_OPENED_FILE_DESCRIPTOR = Camera.ExtraKey.create<ParcelFileDescriptor>("CamcorderImpl.OpenedFileDescriptor", ParcelFileDescriptor::class.java)

        /**
         * HandlerThread named Camcorder recorder, created and started when recorderThread is first
         * read.
         */
        private val recorderThreadDelegate = lazy { HandlerThread("Camcorder recorder").apply { start() } }
    }

    /**
     * Obtained from core when the camcorder is enabled and preview frame callbacks are not
     * supported; closed when it is disabled.
     */
    private var disablePreviewFrameHandle: Handle? = null
    /**
     * Elapsed real time when the duration timer was started.
     * Reference [android.os.SystemClock#elapsedRealtime]
     */
    private var durationStartTime: Long = 0
    /**
     * Recorded milliseconds excluding pauses. Each pause or stop adds elapsedRealtime minus
     * durationStartTime; for example 3000 ms recorded, a pause, then 2000 ms more gives 5000 at
     * stop.
     */
    private var durationTime = 0L
    /**
     * GL objects used by outputGLVideo on the GL preview thread; that method returns without
     * drawing when the texture, drawing context or record rectangle is null, and
     * releaseGLVideoOutput releases and replaces all of them.
     */
    internal var externalOESTexture: ExternalOESTexture? = null
    internal var externalOESTextureShader: TextureFragmentShader? = null
    internal var glDrawingContext: DrawingContext? = null
    /**
     * Two buffers the filter chain alternates between: each filter that returns SUCCEEDED swaps
     * their roles, so the latest result is always in the current source texture.
     */
    internal var glFilterBufferTexture0: Texture2D? = null
    internal var glFilterBufferTexture1: Texture2D? = null
    /**
     * Shader over the last filter output, cached and rebuilt only when the final source texture
     * differs from the one it wraps.
     */
    private var glFilterTextureShader: TextureFragmentShader? = null
    /**
     * elapsedRealtime of the last periodic drawing-time log while GL tracing is on; a new log line
     * appears once more than 3000 ms have passed.
     */
    private var glOutputLogTime = 0L
    @Volatile
    internal var glRecordOperation: UniqueDispatcherOperation? = null
    /**
     * Rectangle drawn into the EGL surface; outputGLVideo sets its fragment shader on every frame
     * to either the OES shader or the filter output shader.
     */
    internal var glRecordRectangle: Rectangle? = null
    // Private fields.
    @Volatile
    internal var glVideoFrameDelayTime: Long = 0
	// Private members
	protected open val includeVideoStreamInPreview: Boolean = false
	override val isAudioZoomSupported: Boolean = false
    /**
     * Record if the duration timer has been started.
     */
    private var isDurationTimerStarted: Boolean = false
    /**
     * When set, the worker stop path resumes the recorder before padding a short recording; that
     * path clears it before every stop or reset.
     */
    internal var isMediaRecorderPaused = false
	override val isPreviewFrameCallbackSupported: Boolean = false
    /**
     * Marks the second phase of a two-phase stop: onStopRecorder first runs onPrepareStopping and
     * only stops the recorder once the preparation handle has closed and set this to true.
     */
    internal var isStoppingPrepared = false
    /**
     * Set under waitForStoppingLock when stopping starts and cleared with notifyAll by the worker
     * stop path; onClosingCaptureSession waits on the lock while it is true, so the capture
     * session is not closed before the recorder thread reaches that point.
     */
    @Volatile
    private var isWaitingForRecorderStopping = false
    /**
     * Whether application can prepare [MediaRecorder] with recording surface first, then
     * create recording session.
     */
    protected open val prepareRecorderSurfaceFirst: Boolean = false
    /**
     * Created once by prepareMediaRecorder and rescheduled on every preparation; it runs on
     * dispatcher, so a prepare() blocked on the recorder thread still gets reported.
     */
    private var prepareRecorderTimeoutOperation: UniqueDispatcherOperation? = null
    /**
     * Handle of the pending preview-start preparation. completePreparingStartingPreview and
     * prepareGLVideoOutput ignore any handle that is not this one, and onReleasePreviewResources
     * resets it to Handle.INVALID.
     */
    internal var prepareStartingPreviewHandle: Handle? = null
    /**
     * Params prepared by the last prestart. startRecorder requires new params to equal them, and
     * both startRecorder and onRecorderReleased clear them.
     */
    private var prestartRecordingParams: Camcorder.RecordingParams? = null
    /**
     * Watchdog on preview captures: created at preview STARTED, pushed back by every completed
     * capture, cancelled at STOPPING.
     */
    private var previewCaptureCompletedTimeoutOperation: UniqueDispatcherOperation? = null
    @Volatile
    internal var previewDisplayOrientation = 0
    /**
     * Current MediaRecorder. createMediaRecorder creates one only when this is null, so start
     * reuses a prestarted recorder while prestart nulls the field first to get a new one.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Persistent input surface from MediaCodec.createPersistentInputSurface, which can outlive a
     * MediaRecorder and be set on the next one through setInputSurface. Releases of it are posted
     * to recordDispatcher so they run after recorder work already queued there.
     */
    internal var recorderSurface: Surface? = null
    /**
     * Id returned by recordDispatcher.post for a delayed pause; resumeRecorder and stopRecorder
     * try to cancel it and reset it to 0.
     */
    internal var scheduledPauseOperationId = 0L
    /**
     * Surface given to the camera as the VIDEO output stream; initializingRecorder sets it to the
     * recorder surface, and prepare() treats a non-null value as already preparing or prepared.
     */
    internal var streamSurface: Surface? = null
    /**
     * Recorder created in the constructor and only released in onRelease.
     */
    internal var surfaceConfigRecorder: MediaRecorder? = null
    /**
     * When true, enabling the camcorder also requests a preview filter with this object from core;
     * the handle is closed on disable.
     */
    @ThreadSafe
    protected open val useOpenGLPreviewOutput: Boolean = false
    /**
     * Passed to PreviewSuccessAction on the GL preview thread when preparing preview with video
     * filters.
     */
    @ThreadSafe
    protected open val videoFrameDelayTime: Long = 0
    protected val camera: Camera2
    /**
     * This handle and multiPictureCaptureDisablingHandle are acquired in
     * set(PROP_IS_CAMCORDER_ENABLED, true) only while invalid, so enabling twice does not request
     * twice, and they are closed back to invalid on disable.
     */
    private var glPreviewFilterHandle: Handle = Handle.INVALID
    /**
     * Params of the current recording session. It starts as a snapshot of the current properties
     * and is replaced by prestartRecorder, and by startRecorder when no prestart is pending;
     * pause, resume, stop and release use it.
     */
    private var internalRecordingParams = InternalRecordingParams(this, null)
    private var multiPictureCaptureDisablingHandle: Handle = Handle.INVALID
    /**
     * Registered filter handles; a non-empty list is what isVideoFilterEnabled reports, which
     * routes camera frames through GL.
     */
    private val videoFilterHandles = ArrayList<VideoFilterHandle>()
    /**
     * Capture rate the current recorderSurface was created for; initializingRecorder reuses the
     * surface only when the new rate is within 0.1 of it, and writes this on the record dispatcher
     * only for a newly created surface.
     */
    internal var recorderSurfaceCaptureRate = Double.NaN
    internal val recorderSurfaceSize = MutableSize()
    /**
     * Identity token of the current recorder generation. Listeners and posted steps capture it and
     * compare with !==; onPrepareStartingPreview replaces it with a new object, which makes every
     * older pending step ignore itself.
     */
    internal var recorderToken = Any()
    /**
     * Preview EGL context request, made once on the first filtered preview preparation and closed
     * in onRelease.
     */
    private var requestPreviewEglContextHandle: Handle = Handle.INVALID
    /**
     * Handle of the stop preparation in progress; while it is valid, a repeated onStopRecorder
     * returns without starting a second preparation.
     */
    internal var stoppingPreparationHandle: Handle = Handle.INVALID
    /**
     * Monitor for isWaitingForRecorderStopping, shared by the stopping side, the recorder thread
     * and the camera device thread.
     */
    private val waitForStoppingLock = Object()
    internal var mediaRecorderState = InternalState.INITIAL
    /**
     * GL filters applied in order by outputGLVideo; releaseGLVideoOutput stops and clears them.
     */
    internal val activeGLVideoFilters = ArrayList<GLVideoFilter<*>>()
    /**
     * EGL surface handles; eglSurfaceHandle is the target of swapBuffers in outputGLVideo, and
     * both are closed in releaseGLVideoOutput.
     */
    internal var currentEglSurfaceHandle: Handle = Handle.INVALID
    internal var eglSurfaceHandle: Handle = Handle.INVALID
	override val isManualControl: Boolean = false
	override val isVideoSnapshotEnabled: Boolean = false
    /**
     * When false, initializingRecorder releases the existing recorder surface every time and
     * creates a new one.
     */
    protected open val reusingRecorderSurface: Boolean = false

    @AccessOnDependencyThread
    override fun calculateMaxDuration() {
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
	override fun onSelectReprocessCaptureStreams( device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
		return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
	}

	@AccessOnCameraDeviceThread
	override fun onSendPreviewRequest(
			device: CameraDevice,
			captureSession: CameraCaptureSession,
			params: Camera.PreviewParams,
			captureRequestBuilder: CaptureRequestBuilder,
			captureRequests: MutableList<CaptureRequest>,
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
		// No camcorder state is checked here, so whether READY is taken is left to updateState; a
		// successful switch also resets PROP_ERROR to NONE. It is called when preview reaches
		// STARTED and after a recorder reset in onError.
		if (
				wrappedCamera.previewState == OperationState.STARTED
				&& this.recorderSurface != null
		) {
			updateState(Camcorder.State.READY)
		}
	}

	// Create MediaRecorder
	@AccessOnDependencyThread
	private fun createMediaRecorder(recorderToken: Any, params: InternalRecordingParams) {
		// Returns while disabled, and also when a recorder already exists, which is how
		// onStartRecorder reuses a recorder prestarted earlier.
		if (isDisabled || this.recorder != null) {
			return
		}
		Log.d(TAG, "createMediaRecorder()")
		val recorder = MediaRecorder()
		// Both listeners capture this call's token, so events from a recorder of an older
		// generation are dropped by the token check in onError and onInfo.
		recorder.setOnErrorListener { mr, what, extra ->
			this@CamcorderImpl.onError(recorderToken, params, mr, what, extra)
		}
		recorder.setOnInfoListener { mr: MediaRecorder, what: Int, extra: Int ->
			onInfo(recorderToken, mr, what, extra)
		}
		this.recorder = recorder
		// Posted so that the state reset lands after anything already queued for the previous
		// recorder on the record dispatcher.
		this.recordDispatcher.post {
			mediaRecorderState = InternalState.INITIAL
		}
	}

	@AccessOnDependencyThread
	internal fun completePreparingStartingPreview(handle: Handle, params: InternalRecordingParams, result: OperationResult) {
		// A completion carrying an older or cleared handle belongs to a preparation that has been
		// replaced, so it is ignored.
		if (handle !== this.prepareStartingPreviewHandle) {
			Log.w(TAG, "completePreparingStartingPreview() - Handle is not match")
			return
		}
		if (result != OperationResult.SUCCEEDED) {
			Log.w(TAG, "completePreparingStartingPreview() - Get result failed")
			// A failure from either part fails the whole preview preparation at once.
			core.completePreparingStartingPreview(handle, OperationResult.FAILED)
			return
		}
		// Preview preparation has up to two parts: the recorder surface part and, with video
		// filters, the GL part. Each part calls this method when it finishes, and only the last
		// one reaches core with SUCCEEDED; without filters only the recorder part is awaited.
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
		// Builds a feature key from the size and rounded rates; 1920x1080 at capture rate 29.97
		// and frame rate NaN gives Camcorder.PredefinedBitRate.1920x1080.30.NaN.
		val captureRateString = if (captureRate.isNaN()) "NaN" else captureRate.roundToInt().toString()
		val frameRateString = if (frameRate.isNaN()) "NaN" else frameRate.roundToInt().toString()
		val predefinedBitRate = Feature.create("Camcorder.PredefinedBitRate.$videoSize.$captureRateString.$frameRateString").getInt(0)
		// A positive configured value wins; otherwise the result is the profile's audio plus video
		// bit rate from onSelectProfile, or null when it picks no profile.
		if (predefinedBitRate > 0) {
			return predefinedBitRate
		}
		return this.onSelectProfile(videoSize, captureRate, frameRate)?.let {
			it.audioBitRate + it.videoBitRate
		}
	}

	@AccessOnDependencyThread
	override fun getVideoSizes(targetFrameRate: Double): Set<Size> {
		// While disabled no sizes are offered, although peekVideoSizes itself does not check the
		// state.
		return if (isEnabled) {
			peekVideoSizes(targetFrameRate)
		} else emptySet()
	}

	@AccessOnDependencyThread
	private fun initializingRecorder(recorderToken: Any) {
		// A call from an older generation does nothing, so a preparation started before a token
		// change cannot touch the new surfaces.
		if (this.recorderToken !== recorderToken) {
			Log.w(TAG, "initializingRecorder() - Different recorder token")
			return
		}
		Log.d(TAG, "initializingRecorder()")
		// No handle means the call came from prepare() rather than from preview preparation, so no
		// completion is reported and the GL part is skipped.
		val pHandle = this.prepareStartingPreviewHandle ?: run {
			Log.d(TAG, "initializingRecorder() - Initialize without preparation handle")
			null
		}
		// A new snapshot of current size and rates is used here, not internalRecordingParams.
		val params = InternalRecordingParams(this, null)
		params.frameSize?.let { videoSize ->
			val recordCaptureRate = params.captureRate.let {
				// Falls back to 30 when the capture rate property is null or NaN, the same default
				// onPrepareMediaRecorder uses for a NaN frame rate.
				if (it != null && it.isNaN() == false)
					it
				else
					30.0
			}
			// Without surface reuse the old surface is dropped here, so the checks below find
			// nothing and a new persistent surface is created.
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
			// A kept surface is reused only if the capture rate is within 0.1, width and height
			// are equal, and the surface still builds an OutputConfiguration; otherwise a new one
			// is created.
			if (this.recorderSurface != null) {
				if (this.recorderSurfaceCaptureRate.isCloseTo(recordCaptureRate, 0.1) == false) {
					Log.w(TAG, "initializingRecorder() - Different capture rate")
				} else if (this.recorderSurfaceSize.width != videoSize.width) {
					Log.w(TAG, "initializingRecorder() - Different video size")
				} else if (this.recorderSurfaceSize.height != videoSize.height) {
					Log.w(TAG, "initializingRecorder() - Different video size")
				} else {
					val surface = this.recorderSurface!!
					try {
						// Throws if the surface is no longer valid
						OutputConfiguration(surface)
						createSurface = false
						Log.d(TAG, "initializingRecorder() - Same video size")
					} catch (ex: Throwable) {
						Log.e(TAG, "initializingRecorder() - Recorder surface has been disconnected unexpectedly")
						// An invalid surface is released on the record dispatcher and cleared, so
						// a new one is created right after.
						this.recordDispatcher.post {
							surface.release()
						}
						this.recorderSurface = null
					}

				}
			}
			if (this.recorderSurface == null) {
				// A persistent input surface is not tied to one MediaRecorder, which lets later
				// recorders take it through setInputSurface.
				this.recorderSurface = MediaCodec.createPersistentInputSurface()
				Log.d(TAG, "initializingRecorder() - Create recorder surface - ${this.recorderSurface}")
			}
			val surface = this.recorderSurface!!
			// streamSurface is what onPrepareStreams and onSelectPreviewStreams hand to the camera
			// as the VIDEO stream.
			this.streamSurface = surface
			Log.d(TAG, "initializingRecorder() - Stream surface - ${this.streamSurface}")
			// with video filters the camera draws into the GL video output, which draws into the recorder surface
			if (this.isVideoFilterEnabled && pHandle != null) {
				// Filters are copied into the params so the GL preparation works on the list as it
				// is at this moment.
				for (filterHandle in this.videoFilterHandles)
					params.filterList.add(filterHandle.filter)
				// If the GL preparation cannot be posted, the preview preparation fails right
				// away.
				if (!this.prepareGLVideoOutput(pHandle, params))
					completePreparingStartingPreview(pHandle, params, OperationResult.FAILED)
			}
			// The profile comes from the current properties; without one the preview preparation
			// fails.
			selectProfile()?.let {
				params.profile = it
				recordDispatcher.post {
					// The stored rate is updated only when a new surface was created, so a reused
					// surface keeps its original value.
					if (createSurface) {
						this.recorderSurfaceCaptureRate = recordCaptureRate
					}
					// Sets the surface on a recorder that already exists; before the first
					// prestart or start the recorder is null and this is skipped.
					this.recorder?.setInputSurface(surface)
					// the recorder's surface is ready: complete its part of preview preparation, as
					// GLVideoOutputPreparer does for the GL part
					pHandle?.let { handle ->
						this.dispatcher.post(DispatcherPriority.SEND) {
							// Runs back on the dependency thread at SEND priority, where the ready
							// flags and completePreparingStartingPreview are handled.
							params.isRecorderPreparingReady = true
							completePreparingStartingPreview(handle, params, OperationResult.SUCCEEDED)
						}
					}
				}
			} ?: run {
				Log.e(TAG, "initializingRecorder() - No profile")
				pHandle?.let {
					completePreparingStartingPreview(it, params, OperationResult.FAILED)
				}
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
	 * registerFilter accepts only GLVideoFilter instances, so this means at least one GL filter is
	 * registered.
	 */
	internal val isVideoFilterEnabled: Boolean
		get() = (this.videoFilterHandles.isEmpty().not())

    /**
     * Insert video stream into selected streams.
     * @param info
     * Video stream to insert.
     * @param streams
     * List of selected streams.
     * @return True if video stream inserted, false otherwise.
     */
    @AccessOnDependencyThread
    protected open fun onInsertVideoStream(info: OutputStreamInfo, streams: MutableList<OutputStreamInfo>): Boolean {
        // Walks the selected streams once. A second VIDEO stream is refused. PREVIEW streams not
        // in PRIVATE format are removed, and the first removed position, or else the first
        // non-preview stream, becomes the insert point. [PREVIEW PRIVATE, other] becomes [PREVIEW
        // PRIVATE, VIDEO, other]; [non-PRIVATE PREVIEW, PREVIEW PRIVATE] becomes [VIDEO, PREVIEW
        // PRIVATE].
        val iterator = streams.iterator()
        var insertIndex = -1
        var index = 0
        while (iterator.hasNext()) {
            val stream = iterator.next()
            if (stream.usage == OutputStreamUsage.VIDEO) {
                Log.e(TAG, "onInsertVideoStream() - Not support multiple video streams, return false")
                return false
            }
            if (stream.usage == OutputStreamUsage.PREVIEW) {
                // remove preview streams which are not in private format
                if (stream.format != ImageFormat.PRIVATE) {
                    if (insertIndex < 0)
                        insertIndex = index
                    Log.w(TAG, "onInsertVideoStream() - Remove output stream info: $stream")
                    iterator.remove()
                    // index is not advanced after a removal, so it stays aligned with positions in
                    // the shortened list.
                    continue
                }
            } else if (insertIndex < 0) {
                insertIndex = index
            }
            ++index
        }
        // With no insert point the video stream goes last, for example after a list holding only
        // PRIVATE preview streams.
        if (insertIndex >= 0)
            streams.add(insertIndex, info)
        else
            streams.add(info)
        return true
    }

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    /** {@inheritDoc}  */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Follows the camera's preview state: STARTED may turn the camcorder READY, and STOPPING
        // stops any recording. Changes are ignored while disabled.
        addCallback(Camera.PROP_PREVIEW_STATE, PropertyChangedCallback<OperationState> { _, _, e ->
            if (isDisabled)
                return@PropertyChangedCallback
            Log.d(TAG, "PROP_PREVIEW_STATE: ${e.oldValue} -> ${e.newValue}")
            when (e.newValue) {
                OperationState.STARTED -> checkReady()
                OperationState.STOPPING -> stop()
                else -> {
                }
            }
        })
    }

    /**
     * Called when closing capture session.
     * @param device
     * [CameraDevice] being closed.
     * @param captureSession
     * [CameraCaptureSession] to be closed.
     * @param params
     * Related [PreviewParams].
     * @return
     * Operation result.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // A failure from the base preview handler is passed on unchanged.
        if (super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params) == OperationResult.FAILED)
            return OperationResult.FAILED
        // Blocks the camera device thread for up to 30 s until the recorder thread clears the flag
        // in its stop path; the flag is read again under the lock, so a notify that came first is
        // not waited for.
        if (isEnabled && isWaitingForRecorderStopping) {
            synchronized(this.waitForStoppingLock) {
                if (this.isWaitingForRecorderStopping) {
                    Log.w(TAG, "onClosingCaptureSession() - Wait for recorder thread [start]")
                    this.waitForStoppingLock.wait(30000)
                    Log.w(TAG, "onClosingCaptureSession() - Wait for recorder thread [end]")
                }
            }
        }
        return OperationResult.NONE
    }

    /**
     * Called when error occurred.
     * @param recorderToken
     * Corresponding recorder token.
     * @param params
     * Corresponding parameters for recording.
     * @param error
     * [Camcorder.Error].
     * @param message
     * Message.
     */
    @AccessOnDependencyThread
    internal fun onError(recorderToken: Any?, params: InternalRecordingParams?, error: Camcorder.Error, message: String) {
        // Errors from an older recorder generation are logged and dropped.
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onError() - Different recorder token: $recorderToken")
            return
        }
        Log.e(TAG, "onError() - $message")
        // update error
        when (camcorderState) {
            // While unavailable or releasing, neither the error property nor the state changes;
            // the preview stream update and the reset below still happen.
            Camcorder.State.UNAVAILABLE, Camcorder.State.RELEASING -> {
            }
            else -> {
                setReadOnly(Camcorder.PROP_ERROR, error)
                this.updateState(Camcorder.State.ERROR)
            }
        }
        // update preview streams
        core.requestUpdatePreviewStreams()
        // reset recorder
        val recorder = recorder
        // The recorder is reset, not released, on the record dispatcher, and its internal state
        // goes back to INITIAL; checkReady then runs on the dependency thread so the camcorder can
        // return to READY if preview is still running and a surface exists.
        if (recorder != null)
            recordDispatcher.post {
                try {
                    Log.d(TAG, "onError() - Recorder reset [Start]")
                    recorder.reset()
                    Log.d(TAG, "onError() - Recorder reset [End]")
                } catch (e: Throwable) {
                    Log.e(TAG, "onError() - Fail to release MediaRecorder", e)
                }

                mediaRecorderState = InternalState.INITIAL
                dispatcher.post { checkReady() }
            }
    }

    /** {@inheritDoc}  */
    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        // Preview filter hooks do nothing and return NONE; this layer is only registered as a
        // preview filter when useOpenGLPreviewOutput is true.
        return OperationResult.NONE
    }

    /**
     * Called to handle MediaRecorder error event.
     * @param recorderToken
     * Recorder token.
     * @param params
     * Corresponding recording parameters.
     * @param mediaRecorder
     * MediaRecorder.
     * @param what
     * Error type.
     * @param extra
     * Error-specific code.
     */
    @AccessOnDependencyThread
    internal fun onError(recorderToken: Any?, params: InternalRecordingParams, mediaRecorder: MediaRecorder, what: Int, extra: Int) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onError() - Different recorder token: $recorderToken")
            return
        }
        // Extra -1007 with any what value becomes PREPARE_ERROR; any other extra, such as 100,
        // becomes MEDIA_RECORDER.
        when (extra) {
            MEDIA_RECORDER_EXTRA_ERROR_MALFORMED -> this.onError(recorderToken, params, Camcorder.Error.PREPARE_ERROR, "MediaRecorder error: $mediaRecorder, $what, $extra")
            else -> this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "MediaRecorder error: $mediaRecorder, $what, $extra")
        }
    }

    /**
     * Called to handle Recorder info.
     * @param recorderToken
     * Recorder token.
     * @param mediaRecorder
     * MediaRecorder.
     * @param what
     * Info type.
     * @param extra
     * Error-specific code.
     */
    @AccessOnDependencyThread
    private fun onInfo(recorderToken: Any?, mediaRecorder: MediaRecorder, what: Int, extra: Int) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onInfo() - Different recorder token: $recorderToken")
            return
        }
        // Max duration simply stops; max file size also records MAX_FILE_SIZE_REACHED in
        // PROP_ERROR without moving to ERROR, then stops. Other info codes are ignored.
        when (what) {
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> this.stop()
            MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> {
                this.setReadOnly(Camcorder.PROP_ERROR, Camcorder.Error.MAX_FILE_SIZE_REACHED)
                this.stop()
            }
            else -> {
            }
        }
    }

    /**
     * Called to select preview streams.
     * @param device
     * [CameraDevice] to be configured.
     * @param params
     * Related [PreviewParams].
     * @param availableStreams
     * List of available streams.
     * @param selectedStreams
     * List of selected stream.
     * @return
     * Operation result.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams,
                                        availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE

        // check stream mode
        if (!this.includeVideoStreamInPreview) {
            // Unless the video stream belongs to preview permanently, it is only added from
            // STARTING through STOPPING; onStartRecorder and onRecorderStopped request a preview
            // stream update so this choice is made again.
            when (camcorderState) {
                Camcorder.State.STARTING,
                Camcorder.State.RECORDING,
                Camcorder.State.PAUSING,
                Camcorder.State.PAUSED,
                Camcorder.State.RESUMING,
                Camcorder.State.STOPPING -> {
                }
                else ->
                    // no need to add video stream in this mode
                    return OperationResult.NONE
            }

        }

        // check video size
        val videoSize = this.videoSize
        if (videoSize == null) {
            Log.e(TAG, "onSelectPreviewStreams() - Failed: Can not find video Size")
            return OperationResult.FAILED
        }
        // check surface
        val streamSurface = this.streamSurface
        if (streamSurface == null) {
            Log.e(TAG, "onSelectPreviewStreams() - Failed: Can not find surface")
            return OperationResult.FAILED
        }
        // find stream info
        var streamInfo: OutputStreamInfo? = null
        // Finds the entry onPrepareStreams built: the same video size, the current streamSurface,
        // PRIVATE format and VIDEO usage.
        for (info in availableStreams) {
            if (info.width == videoSize.width
                    && info.height == videoSize.height
                    && info.surface == this.streamSurface
                    && info.format == ImageFormat.PRIVATE
                    && info.usage == OutputStreamUsage.VIDEO) {
                Log.d(TAG, "onSelectPreviewStreams() - Stream surface : $streamSurface")
                streamInfo = info
                break
            }
        }
        if (streamInfo == null) {
            Log.e(TAG, "onSelectPreviewStreams() - Failed: Can not find selected stream")
            return OperationResult.FAILED
        }
        // insert stream info
        return if (this.onInsertVideoStream(streamInfo, selectedStreams)) OperationResult.SUCCEEDED else OperationResult.FAILED
    }

    /**
     * Called to pause recorder.
     * @param recorderToken
     * Recorder token.
     * @param params
     * Related recording parameters.
     */
    @AccessOnDependencyThread
    private fun onPauseRecorder(recorderToken: Any?, params: InternalRecordingParams) {
        // Pausing from an older generation is ignored.
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onPauseRecorder() - Different recorder token: $recorderToken")
            return
        }
        // A resume or stop that came in meanwhile has moved the state on, and then nothing is
        // paused.
        if (camcorderState != Camcorder.State.PAUSING)
            return
        val recorder = this.recorder
        if (recorder != null) {
            Log.d(TAG, "onPauseRecorder()")
            // Time since the last start or resume is added now, and the timer stays stopped until
            // onResumeRecorder restarts it.
            this.durationTime += SystemClock.elapsedRealtime() - this.durationStartTime
            val duration = this.durationTime
            this.isDurationTimerStarted = false
            var delay: Long = 0
            // A pause requested too soon after recording began is delayed instead of refused, and
            // the delay is counted as recorded time.
            if (duration < FEATURE_MIN_DURATION_TO_PAUSE.getLong()) {
                delay = FEATURE_MIN_DURATION_TO_PAUSE.getLong() - duration
                this.durationTime = duration + delay
            }
            // The id lets resumeRecorder and stopRecorder cancel the delayed pause; if cancelling
            // fails, the pause has already run or is running, and onRecorderPaused continues with
            // whatever state they set.
            this.scheduledPauseOperationId = recordDispatcher.post(delay) {
                try {
                    recorder.pause()
                } catch (e: Throwable) {
                    Log.e(TAG, "onPauseRecorder() - Fail to pause MediaRecorder", e)
                    // A failed pause is reported as MEDIA_RECORDER on the dependency thread.
                    dispatcher.post { onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "Fail to pause MediaRecorder") }
                    return@post
                }
                dispatcher.post {
                    onRecorderPaused(recorderToken, params)
                }
            }
        } else {
            Log.e(TAG, "onPauseRecorder() - Cannot find recorder")
        }
    }

    /**
     * Called to prepare MedieRecorder.
     * @param mediaRecorder
     * MediaRecorder.
     * @param params
     * Recording parameters.
     * @return True if MediaRecorder prepared successfully, false otherwise.
     */
    @AccessOnWorkerThread
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    protected open fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: InternalRecordingParams): Boolean {
        // Calls MediaRecorder setters in the order its state machine requires: sources, then
        // output format, then encoders, sizes and rates, with prepare() left to the caller. A null
        // audio source records video only.
        Log.d(TAG, "onPrepareMediaRecorder()")

        // video/audio source
        var hasAudio = false
        val audioSource = this.onSelectAudioSource()
        if (audioSource != null) {
            hasAudio = true
            mediaRecorder.setAudioSource(audioSource)
        }
        mediaRecorder.setVideoSource(this.onSelectVideoSource())

        // check parameters
        val videoSize = params.frameSize
        val frameRate = params.frameRate
        val captureRate = params.captureRate
        val maxDuration = params.maxDuration
        // Returns false before the output format is set if a snapshot value or the profile is
        // missing; the sources above have already been set by then.
        if (videoSize == null || frameRate == null || captureRate == null) {
            Log.e(TAG, "onPrepareMediaRecorder() - No video size, capture rate or frame rate")
            return false
        }
        val profile = params.profile
        if (profile == null) {
            Log.e(TAG, "onPrepareMediaRecorder() - No profile selected")
            return false
        }

        // set output format
        mediaRecorder.setOutputFormat(profile.fileFormat)

        // set audio info
        if (hasAudio) {
            mediaRecorder.setAudioEncoder(profile.audioEncoder)
            mediaRecorder.setAudioChannels(profile.audioChannels)
            mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate)
            mediaRecorder.setAudioSamplingRate(profile.audioSampleRate)
        }

        // set video info
        mediaRecorder.setVideoEncoder(profile.videoEncoder)
        // Bit rate and frame size come from the profile, not from params.frameSize, so
        // onSelectProfile's adjusted values are what is recorded.
        mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate)
        mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight)

        // set frame rate
        var realFrameRate = frameRate
        // NaN rates are filled in: a NaN frame rate becomes 30 and a NaN capture rate becomes the
        // frame rate. With capture 120 and frame 30 the recorder gets frame rate 30 and capture
        // rate 120.
        if (java.lang.Double.isNaN(frameRate)) {
            realFrameRate = 30.0
        }
        var realCaptureRate = captureRate
        if (java.lang.Double.isNaN(captureRate))
            realCaptureRate = realFrameRate
        if (realCaptureRate > 0) {
            // The frame rate is truncated to Int, so 29.97 becomes 29.
            mediaRecorder.setVideoFrameRate(realFrameRate.toInt())
            mediaRecorder.setCaptureRate(realCaptureRate)
        }

        // set max duration
        if (maxDuration > 0)
            // Zero or negative durations leave the recorder's maximum unset.
            mediaRecorder.setMaxDuration(maxDuration)

        // set orientation
        val rotation = get(Camera.PROP_CAPTURE_ROTATION)
        // The orientation hint is set only when PROP_CAPTURE_ROTATION has a value.
        if (rotation != null)
            mediaRecorder.setOrientationHint(calculateOrientationDiff(rotation))

        // set output file
        val output = params.outputTarget
        // The output target may be a File, FileDescriptor, ParcelFileDescriptor, Uri or String
        // path; any other type sets no output file.
        if (output is File)
            mediaRecorder.setOutputFile(output as File?)
        else if (output is FileDescriptor)
            mediaRecorder.setOutputFile(output as FileDescriptor?)
        else if (output is ParcelFileDescriptor)
            mediaRecorder.setOutputFile(output.fileDescriptor)
        else if (output is Uri) {
            try {
                Log.w(TAG, "onPrepareMediaRecorder() - Open $output")
                // A Uri is opened for writing here and its descriptor kept in the params' extras,
                // so the stop and release paths can close it after stop().
                val fd = context.contentResolver.openFile(output, "w", null)
                if (fd == null) {
                    Log.e(TAG, "onPrepareMediaRecorder() - Failed to open $output")
                    return false
                }
                params.extras.set(EXTRA_OPENED_FILE_DESCRIPTOR, fd)
                mediaRecorder.setOutputFile(fd.fileDescriptor)
            } catch (e: Throwable) {
                Log.e(TAG, "onPrepareMediaRecorder() - Failed to open $output", e)
                return false
            }

        } else if (output is String)
            mediaRecorder.setOutputFile(output)

        // set location
        val location = params.location
        if (location != null) {
            Log.d(TAG, "onPrepareMediaRecorder() - Set geographic location")
            // Coordinates are narrowed to Float, as setLocation takes them.
            mediaRecorder.setLocation(location.latitude.toFloat(), location.longitude.toFloat())
        }

        // set max file size
        val maxFileSize = params.maxFileSize
        if (maxFileSize != null) {
            // Only a positive size limit is set; reaching it makes onInfo stop with
            // MAX_FILE_SIZE_REACHED.
            val fileSize = maxFileSize.toLong()
            if (fileSize > 0)
                mediaRecorder.setMaxFileSize(fileSize)
        }

        // complete
        return true
    }

    /**
     * Callback method to inform preview capture has been completed.
     *
     * @param params
     * Related [PreviewParams].
     * @param request
     * Capture request.
     * @param result
     * Capture result.
     * @param state
     * Extras of preview capturing.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        if (this.isDisabled)
            return
        // simulate slow preview capturing
        val simulateDelay = FEATURE_SLOW_PREVIEW_CAPTURING_SIMULATION_DELAY.getLong()
        // The simulation applies only while recording time is being counted.
        if (simulateDelay > 0 && this.isDurationTimerStarted) {
            Log.w(TAG, "onPreviewCaptureCompleted() - Simulate slow preview capturing with $simulateDelay ms")
            Thread.sleep(simulateDelay)

            // A simulated delay beyond the timeout fires the timeout now, if it is still
            // scheduled, instead of pushing it back.
            if (simulateDelay > FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE.getLong()) {
                this.previewCaptureCompletedTimeoutOperation?.invokeIfScheduled()
                return
            }
        }

        // reschedule timeout operation
        this.previewCaptureCompletedTimeoutOperation?.reschedule(FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE.getLong())
    }

    /**
     * Called to handle preview capture complete timeout.
     */
    private fun onPreviewCaptureCompletedTimeout(recorderToken: Any?) {
        // calculate duration time
        var duration = this.durationTime
        // Brings durationTime up to now when the timer is running, so the error choice below uses
        // the full recorded time.
        if (this.isDurationTimerStarted)
            duration += SystemClock.elapsedRealtime() - this.durationStartTime
        this.durationTime = duration
        if (recorderToken === this.recorderToken)
            // Under 6000 ms of recording with the timer running counts as PREPARE_ERROR, anything
            // else as UNKNOWN: a stall at 4000 ms gives PREPARE_ERROR, and one at 8000 ms or while
            // paused gives UNKNOWN.
            this.onError(recorderToken, this.internalRecordingParams, if (duration < 6000 && this.isDurationTimerStarted) Camcorder.Error.PREPARE_ERROR else Camcorder.Error.UNKNOWN, "Preview capture completely timeout")
        else
            Log.w(TAG, "onPreviewCaptureCompletedTimeout() - Different recorder token: $recorderToken")
    }

    // Preview state changed.
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        super<PreviewStateReceiver>.onPreviewStateChanged(prevState, newState)

        // prepare for preview.
        if (newState == OperationState.STARTED && isDisabled && prepareRecorderSurfaceFirst) {
            // With prepareRecorderSurfaceFirst the recorder surface is built when preview starts
            // even though the camcorder is disabled; prepare() returns early by itself if a stream
            // surface already exists.
            Log.w(TAG, "onPreviewStateChanged() - Prepare first")
            prepare()
        }

        // Everything below concerns the capture watchdog, which only an enabled camcorder uses.
        if (!isEnabled) {
            return
        }

        // update state.
        when (newState) {
            OperationState.STARTED -> {
                // The watchdog reports only if preview is still STARTED when it fires, and it
                // reads the token at that moment, not when it is created.
                previewCaptureCompletedTimeoutOperation = UniqueDispatcherOperation(this) {
                    if (this@CamcorderImpl.previewState == OperationState.STARTED) {
                        onPreviewCaptureCompletedTimeout(recorderToken)
                    }
                }.apply { schedule(FEATURE_TIMEOUT_PREVIEW_CAPTURE_COMPLETE.getLong()) }
            }
            OperationState.STOPPING -> {
                // The watchdog is dropped as preview stops, so the stop itself is not reported as
                // a stall.
                previewCaptureCompletedTimeoutOperation?.cancel()
                previewCaptureCompletedTimeoutOperation = null
            }
            else -> {
            }
        }
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice,
                                          params: Camera.PreviewParams): OperationResult {
        // check state
        if (isDisabled)
            return OperationResult.NONE

        Log.d(TAG, "onPrepareStartingPreview()")

        // initialize video data and frame delay time
        if (isVideoFilterEnabled) {
            // With video filters, GL setup is posted to the GL preview thread first; the preview
            // EGL context is requested only on the first such preparation, while the handle is
            // still invalid.
            val videoFrameDelayTime = this.videoFrameDelayTime

            val posted: Boolean = if (requestPreviewEglContextHandle.isInvalid) {
                requestPreviewEglContextHandle = core.requestPreviewEglContext()
                core.runOnGLPreviewThread(Handle.INVALID, PreviewSuccessAction(this, videoFrameDelayTime))
            } else {
                core.runOnGLPreviewThread(Handle.INVALID, PreviewSuccessAction(this, videoFrameDelayTime))
            }
            // If the post does not reach the GL preview thread, preview preparation fails before
            // the handle is stored.
            if (!posted) {
                Log.e(TAG, "onPrepareStartingPreview() - Fail to post to GL preview thread")
                return OperationResult.FAILED
            }

            Log.d(TAG, "onPrepareStartingPreview() - Video frame delay time : $videoFrameDelayTime")
        }

        // prepare
        this.prepareStartingPreviewHandle = handle
        // A new recorder generation starts only from RELEASING or UNAVAILABLE: the state becomes
        // PREPARING and, if that succeeds, a new token cuts off pending work of the old
        // generation. From RELEASING, onRecorderReleased later sees PREPARING and runs
        // initializingRecorder again once the old recorder is gone.
        when (camcorderState) {
            Camcorder.State.RELEASING, Camcorder.State.UNAVAILABLE -> {
                Log.d(TAG, "onPrepareStartingPreview() - Prepare")
                if (updateState(Camcorder.State.PREPARING)) {
                    recorderToken = Object()
                    Log.w(TAG, "onPrepareStartingPreview() - Recorder token: $recorderToken")
                }
                initializingRecorder(recorderToken)
            }
            else -> {
            }
        }

        // IN_PROGRESS means core waits until completePreparingStartingPreview reports the result
        // for this handle.
        return OperationResult.IN_PROGRESS
    }

    @AccessOnDependencyThread
    protected open fun onPrepareStopping(handle: Handle, recorder: MediaRecorder, callStop: Boolean): OperationResult {
        // The default finishes at once. An override may return IN_PROGRESS and close the handle
        // later; closing it resumes onStopRecorder with isStoppingPrepared set, and any other
        // result makes the caller close it at SEND priority.
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams,
                                  inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (isDisabled)
            return OperationResult.NONE

        // check video size
        val videoSize = videoSize
        // Video size and stream surface must both exist; streamSurface is only set by
        // initializingRecorder, so that method must have run.
        if (videoSize == null) {
            Log.e(TAG, "onPrepareStreams() - Failed: Can not find video size")
            return OperationResult.FAILED
        }

        // check surface
        val surface = streamSurface
        if (surface == null) {
            Log.e(TAG, "onPrepareStreams() - Failed: Can not find surface")
            return OperationResult.FAILED
        }
        Log.d(TAG, "onPrepareStreams() - Stream surface : $surface")

        // insert video stream
        if (!onInsertVideoStream(OutputStreamInfo(surface, videoSize.width, videoSize.height, ImageFormat.PRIVATE, OutputStreamUsage.VIDEO), outputStreams)) {
            // The stream built here is the exact entry onSelectPreviewStreams later looks for:
            // PRIVATE format, VIDEO usage, the video size and the stream surface.
            return OperationResult.FAILED
        }

        return OperationResult.SUCCEEDED
    }

    // Prestart recorder.
    @AccessOnDependencyThread
    private fun onPrestartRecorder(recorderToken: Any?, params: InternalRecordingParams) {
        // check state
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onPrestartRecorder() - Different recorder token: $recorderToken")
            return
        }
        // Only a prestart just requested by prestartRecorder proceeds.
        if (camcorderState != Camcorder.State.PRESTARTING) {
            Log.e(TAG, "onPrestartRecorder() - Invalid state : " + camcorderState)
            return
        }

        // release previous recorder
        this.recorder?.also { previousRecorder ->
            recordDispatcher.post {
                try {
                    previousRecorder.release()
                } catch (ex: Throwable) {
                }
            }
        }
        // The old recorder is released on the record dispatcher and the field cleared, so
        // createMediaRecorder below builds a new recorder, unless disabled, with listeners bound
        // to the current token.
        this.recorder = null

        // create media recorder
        createMediaRecorder(recorderToken, params)
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onPrestartRecorder() - Cannot find recorder")
            return
        }

        // check surface
        val surface = this.recorderSurface
        if (surface == null) {
            Log.e(TAG, "onPrestartRecorder() - Cannot find surface")
            return
        }

        // update recording parameters
        if (params.profile == null) {
            // A profile already set in the params is kept; otherwise the current properties
            // decide.
            val profile = selectProfile()
            if (profile == null) {
                Log.e(TAG, "onPrestartRecorder() - No profile")
                return
            }
            params.profile = profile
        }
        Log.d(TAG, "onPrestartRecorder() - Recorder surface : $surface")

        // configure recorder and prepare recorder surface
        prestartRecordingParams = params
        // Preparation runs on the recorder thread; success marks the recorder PREPARED and hands
        // back to onRecorderPrestarted, while failure is reported as UNKNOWN.
        recordDispatcher.post {
            if (!prepareMediaRecorder(recorder, surface, params)) {
                dispatcher.post {
                    onError(recorderToken, params, Camcorder.Error.UNKNOWN, "onPrestartRecorder() - Fail to prepare recorder")
                }
                return@post
            }
            mediaRecorderState = InternalState.PREPARED
            dispatcher.post {
                onRecorderPrestarted(recorderToken, params)
            }
        }
    }

    // Called when recorder has been paused.
    @AccessOnDependencyThread
    internal fun onRecorderPaused(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderPaused() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (camcorderState) {
            // Each branch finishes what was requested while the pause was in flight: a resume,
            // stop or release issued after pause() is carried out here.
            Camcorder.State.PAUSING -> {
                Log.d(TAG, "onRecorderPaused()")
                updateState(Camcorder.State.PAUSED)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderPaused() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            Camcorder.State.RESUMING -> {
                Log.d(TAG, "onRecorderPaused() - Resume recorder")
                onResumeRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderPaused() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            else -> {
                Log.e(TAG, "onRecorderPaused() - Invalid state : " + camcorderState);
            }
        }
    }

    // Called when recorder has been prepared.
    @AccessOnDependencyThread
    internal fun onRecorderPrestarted(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderPrestarted() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (camcorderState) {
            // When start() arrived during prestart, startRecorder only set STARTING, and the
            // recorder starts here with the prestart params; the params given to start() are not
            // used in that case.
            Camcorder.State.PRESTARTING -> {
                Log.d(TAG, "onRecorderPrestarted()")
                updateState(Camcorder.State.PRESTARTED)
            }

            Camcorder.State.STARTING -> {
                Log.d(TAG, "onRecorderPrestarted() - Start recorder")
                onStartRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderPrestarted() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderPrestarted() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            else -> {
                Log.e(TAG, "onRecorderPrestarted() - Invalid state : " + camcorderState);
            }
        }
    }

    // Called when recorder has been released.
    @AccessOnDependencyThread
    internal fun onRecorderReleased(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderReleased() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (camcorderState) {
            // Both RELEASING and PREPARING finish a release: the recorder and prestart params are
            // dropped, and the surface too unless prepareRecorderSurfaceFirst keeps it. PREPARING
            // then rebuilds the surface with the current token, while RELEASING ends in
            // UNAVAILABLE.
            Camcorder.State.RELEASING, Camcorder.State.PREPARING -> {
                Log.d(TAG, "onRecorderReleased()")
                this.recorder = null
                prestartRecordingParams = null
                if (!prepareRecorderSurfaceFirst) {
                    this.recorderSurface?.also { surface ->
                        recordDispatcher.post {
                            try {
                                surface.release()
                            } catch (ex: Throwable) {
                            }
                        }
                    }
                    this.recorderSurface = null
                }
                this.streamSurface = null
                when (camcorderState) {
                    Camcorder.State.PREPARING -> {
                        Log.d(TAG, "onRecorderReleased() - Initial recorder")
                        initializingRecorder(this.recorderToken)
                    }
                    else -> updateState(Camcorder.State.UNAVAILABLE)
                }
            }
            else -> {
            }
        }
    }

    // Called when recorder has been resumed.
    @AccessOnDependencyThread
    internal fun onRecorderResumed(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderResumed() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (camcorderState) {
            // As with the other completion callbacks, a pause, release or stop requested during
            // the resume is carried out now.
            Camcorder.State.RESUMING -> {
                Log.d(TAG, "onRecorderResumed()")
                updateState(Camcorder.State.RECORDING)
            }

            Camcorder.State.PAUSING -> {
                Log.d(TAG, "onRecorderResumed() - Pause recorder")
                onPauseRecorder(recorderToken, params)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderResumed() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderResumed() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            else -> {
                Log.w(TAG, "onRecorderResumed() - Invalid state : " + camcorderState);
            }
        }
    }

    // Called when recorder has been started.
    @AccessOnDependencyThread
    internal fun onRecorderStarted(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderStarted() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (camcorderState) {
            // RESUMING is accepted here too and likewise leads to RECORDING.
            Camcorder.State.RESUMING, Camcorder.State.STARTING -> {
                Log.d(TAG, "onRecorderStarted()")
                updateState(Camcorder.State.RECORDING)
            }

            Camcorder.State.PAUSING -> {
                Log.d(TAG, "onRecorderStarted() - Pause recorder")
                onPauseRecorder(recorderToken, params)
            }

            Camcorder.State.RELEASING -> {
                Log.d(TAG, "onRecorderStarted() - Stop recorder")
                onReleaseRecorder(recorderToken, params)
            }

            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderStarted() - Stop recorder")
                onStopRecorder(recorderToken, params)
            }

            else -> {
                Log.e(TAG, "onRecorderStarted() - Invalid state : " + camcorderState);
            }
        }
    }

    // Called when recorder has been stopped.
    @AccessOnDependencyThread
    internal fun onRecorderStopped(recorderToken: Any?, params: InternalRecordingParams) {
        // check token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onRecorderStopped() - Different recorder token: $recorderToken")
            return
        }

        // update state
        when (camcorderState) {
            // A normal stop returns to READY; the preview streams are then recomputed so
            // onSelectPreviewStreams can drop the video stream unless it always stays in preview.
            Camcorder.State.STOPPING -> {
                Log.d(TAG, "onRecorderStopped()")
                updateState(Camcorder.State.READY)
                if (!includeVideoStreamInPreview) {
                    core.requestUpdatePreviewStreams()
                }
            }

            // A stop that finished during a release or a new preparation goes on to
            // onReleaseRecorder.
            Camcorder.State.RELEASING, Camcorder.State.PREPARING -> {
                Log.d(TAG, "onRecorderStopped() - Release recorder")
                onReleaseRecorder(recorderToken, params)
            }

            else -> {
                // A stop completing in any other state is treated as an UNKNOWN error.
                onError(recorderToken, params, Camcorder.Error.UNKNOWN,
                        "onRecorderStopped() - Invalid state : " + camcorderState)
            }
        }
    }

    // Called when release.
    @AccessOnDependencyThread
    protected override fun onRelease() {
        // cancel requesting preview context
        requestPreviewEglContextHandle.close()

        // release recorder
        val recorder = this.recorder
        // Recorder and surface are taken from the fields on the dependency thread and cleared at
        // once, so later calls see none while the actual releases happen on the recorder thread.
        val recorderReleased: MediaRecorder?
        if (recorder != null) {
            recorderReleased = recorder
            this.recorder = null
        } else {
            recorderReleased = null
        }

        // release surface
        val surface = this.recorderSurface
        val surfaceReleased: Surface?
        if (surface != null) {
            surfaceReleased = surface
            this.recorderSurface = null
        } else {
            surfaceReleased = null
        }

        // release input stream
        this.streamSurface = null

        // release recorder
        val frame = Dispatcher.Frame()
        // On the recorder thread the surface configuration recorder, the surface and the recorder
        // are released in that order, each ignoring exceptions, and then the wait below is ended.
        recordDispatcher.post {
            this.surfaceConfigRecorder?.also { surfaceConfigRecorder ->
                Log.d(TAG, "onRelease() - Release surface configuration recorder")
                try {
                    surfaceConfigRecorder.release()
                } catch (ex: Throwable) {
                }
            }
            this.surfaceConfigRecorder = null
            // release surface
            if (surfaceReleased != null) {
                Log.d(TAG, "onRelease() - Release recorder surface $surfaceReleased")
                try {
                    surfaceReleased.release()
                } catch (ex: Throwable) {
                }
            }
            // release recorder
            if (recorderReleased != null) {
                Log.w(TAG, "onRelease() - Release recorder")
                try {
                    recorderReleased.release()
                } catch (ex: Throwable) {
                }
            }
            // complete waiting
            dispatcher.post {
                frame.pop()
            }
        }

        // wait releasing
        dispatcher.post(10000L) {
            // Fallback: the wait ends after 10 s even if the recorder thread never gets to the
            // posted work.
            frame.pop()
        }
        Log.d(TAG, "onRelease() - Start waiting for releasing recorder resources")
        // Waits in a nested dispatcher frame on this thread until one of the two frame.pop() calls
        // arrives, so super.onRelease() follows either the recorder release or the timeout.
        frame.push()
        Log.d(TAG, "onRelease() - Complete waiting for releasing recorder resources")

        // call super
        super.onRelease()
    }

    /**
     * Called to release resources used for preview.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        if(isDisabled)
            return
        // GL objects are released on the GL preview thread and the recorder through the normal
        // release state machine; clearing the preparation handle afterwards makes any late
        // completion for it mismatch.
        Log.d(TAG, "onReleasePreviewResources()")

        // release GLSurface
        core.runOnGLPreviewThread(Handle.INVALID) { _ ->
            releaseGLVideoOutput()
        }

        // release MediaRecorder
        releaseRecorder()

        prepareStartingPreviewHandle = Handle.INVALID
    }

    /**
     * Called to release resources used for recording
     *
     * @param recorderToken Token to identify the recorder.
     * @param params Current params.
     */
    @AccessOnDependencyThread
    private fun onReleaseRecorder(recorderToken: Any, params: InternalRecordingParams) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onReleaseRecorder() - Different recorder token: $recorderToken")
            return
        }
        // Releasing continues only while the state is still RELEASING; a state change in between
        // cancels it.
        if (camcorderState != Camcorder.State.RELEASING) {
            Log.w(TAG, "onReleaseRecorder() - Releasing is canceled, state : $camcorderState")
            return
        }
        // With a recorder, the blocking release runs on the recorder thread and onRecorderReleased
        // follows at SEND priority; without one, onRecorderReleased is posted directly.
        recorder?.let {
            recordDispatcher.post {
                onReleaseRecorder(recorderToken, params, it)
                dispatcher.post(DispatcherPriority.SEND, recorderToken, params, ::onRecorderReleased)
            }
            return
        } ?: run {
            Log.w(TAG, "onReleaseRecorder() - No recorder to release")
            dispatcher.post(DispatcherPriority.SEND, recorderToken, params, ::onRecorderReleased)
        }
    }

    /**
     * Called to release resources used for recording
     * @param mediaRecorder recorder to be released
     * @param recorderToken Token to identify the recorder.
     * @param params Current params.
     */
    @AccessOnWorkerThread
    protected open fun onReleaseRecorder(recorderToken: Any, params: InternalRecordingParams, mediaRecorder: MediaRecorder) {
        // A recorder still RECORDING is stopped first; the finally block resets audio restriction
        // on Android R and later and closes any Uri descriptor even when stop() throws, and the
        // recorder then counts as INITIAL and is released below.
        if (mediaRecorderState == InternalState.RECORDING) {
            try {
                Log.d(TAG, "onReleaseRecorder() - Recorder stop [Start]")
                mediaRecorder.stop()
                Log.d(TAG, "onReleaseRecorder() - Recorder stop [End]")

                // check whether need to simulate slow-releasing
                val releaseDelay = FEATURE_SLOW_RELEASING_SIMULATION_DELAY.getLong()
                if (releaseDelay > 0) {
                    Log.w(TAG, "onReleaseRecorder() - Simulate slow releasing with $releaseDelay ms")
                    Thread.sleep(releaseDelay)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "onReleaseRecorder() - Fail to stop or release MediaRecorder", e)
            }finally {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (core as Camera2Core).accessCameraDevice(ResetAudioRestrictionAction)
                }
                // close file descriptor of output target
                params.extras[EXTRA_OPENED_FILE_DESCRIPTOR]?.let {
                    Log.w(TAG, "onReleaseRecorder() - Close file descriptor of output target")
                    try {
                        it.close()
                    } catch (e: Throwable) {
                    }
                }
            }
            mediaRecorderState = InternalState.INITIAL
        }
        if (mediaRecorderState == InternalState.INITIAL) {
            try {
                Log.d(TAG, "onReleaseRecorder() - Recorder release [Start]")
                mediaRecorder.release()
                Log.d(TAG, "onReleaseRecorder() - Recorder release [End]")
            } catch (e: Throwable) {
            }
            // A released MediaRecorder cannot be used again, which RELEASED records.
            this.mediaRecorderState = InternalState.RELEASED
        }
    }

    /**
     * Called to select audio source.
     *
     * @return The selected audio source. Returns [MediaRecorder.AudioSource.CAMCORDER] by default.
     */
    @AccessOnDependencyThread
    protected open fun onSelectAudioSource(): Int? {
        // Override to change the audio source; returning null makes onPrepareMediaRecorder skip
        // every audio setting.
        return MediaRecorder.AudioSource.CAMCORDER
    }

    /**
     * Called to select [Camcorder.Profile].
     *
     * @param videoSize Video resolution.
     * @param captureRate Capture rate.
     * @param frameRate Frame rate.
     * @return Selected profile. Returns null if there is no proper profile.
     */
    @AccessOnDependencyThread
    protected open fun onSelectProfile(videoSize: Size, captureRate: Double = Double.NaN, frameRate: Double = Double.NaN): Camcorder.Profile? {
        verifyAccess()
        // A capture rate counts as normal when NaN or within 0.1 of 30, so 29.97 and 30.05 are
        // normal while 60 is not.
        val isNormal = captureRate.isNaN() || captureRate.isCloseTo(30.0, 0.1)
        try {
            // Each supported height requires one width and maps to a CamcorderProfile quality; a
            // non-normal rate needs at least 100 for the high speed quality, so 1280x720 at 120
            // gives QUALITY_HIGH_SPEED_720P while 1280x720 at 60 gives null. Unlisted heights give
            // null.
            return CamcorderProfile.get(when (videoSize.height) {
                144 -> {
                    if (videoSize.width != 176 || !isNormal) {
                        return null
                    }
                    CamcorderProfile.QUALITY_QCIF
                }
                720 -> {
                    if (videoSize.width != 1280) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_720P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_720P
                    } else {
                        return null
                    }
                }
                822 -> {
                    if (videoSize.width != 1920) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_1080P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_1080P
                    } else {
                        return null
                    }
                }
                //1080p
                1080 -> {
                    if (videoSize.width != 1920) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_1080P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_1080P
                    } else {
                        return null
                    }
                }
                1644 -> {
                    if (videoSize.width != 3840) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_2160P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_2160P
                    } else {
                        return null
                    }
                }
                //4k
                2160 -> {
                    if (videoSize.width != 3840) {
                        return null
                    }
                    if (isNormal) {
                        CamcorderProfile.QUALITY_2160P
                    } else if (captureRate >= 100) {
                        CamcorderProfile.QUALITY_HIGH_SPEED_2160P
                    } else {
                        return null
                    }
                }
                else -> return null
            }).also {
                // reduced heights reuse the profile of the full height with their own frame height
                when (videoSize.height) {
                    822, 1644 -> it.videoFrameHeight = videoSize.height
                }
            }.let {
                var videoBitRate = it.videoBitRate
                val videoCodec = it.videoCodec

                // Bit rate overrides follow the encoder property: HEVC uses the HEVC features,
                // H264 uses the H264 features only when FEATURE_ENABLE_HEVC is true, and other
                // cases keep the profile's rate. Each feature has a default, so 3840x2160 at a
                // normal rate with HEVC gives 26,000,000 unless configured otherwise; heights
                // other than 1080, 1644 and 2160 keep the profile rate.
                val videoEncoder = this[Camcorder.PROP_VIDEO_ENCODER]
                if(videoEncoder != MediaRecorder.VideoEncoder.HEVC){

                    if(FEATURE_ENABLE_HEVC.isTrue && this[Camcorder.PROP_VIDEO_ENCODER] == MediaRecorder.VideoEncoder.H264){
                        videoBitRate = if(isNormal){
                            when(videoSize.height){
                                1080 -> FEATURE_H264_BITRATE_1080P_30FPS.getInt(20 *1000 * 1000)
                                1644, 2160 -> FEATURE_H264_BITRATE_4K_30FPS.getInt(42*1000*1000)
                                else -> videoBitRate
                            }
                        }else{
                            when(videoSize.height){
                                1080 -> FEATURE_H264_BITRATE_1080P_60FPS.getInt(25*1000*1000)
                                1644, 2160 -> FEATURE_H264_BITRATE_4K_60FPS.getInt(80 *1000*1000)
                                else -> videoBitRate
                            }
                        }
                    }
                }else{
                    videoBitRate = if(isNormal){
                        when(videoSize.height){
                            1080 -> FEATURE_HEVC_BITRATE_1080P_30FPS.getInt(10*1000* 1000)
                            1644, 2160 -> FEATURE_HEVC_BITRATE_4K_30FPS.getInt(26*1000* 1000)
                            else -> videoBitRate
                        }
                    }else{
                        when(videoSize.height){
                            1080 -> FEATURE_HEVC_BITRATE_1080P_60FPS.getInt(15*1000* 1000)
                            1644, 2160 -> FEATURE_HEVC_BITRATE_4K_60FPS.getInt(40*1000*1000)
                            else -> videoBitRate
                        }
                    }
                }
                // Returns a Camcorder.Profile built from the platform profile with the chosen bit
                // rate; the encoder is HEVC when requested, otherwise the profile's own video
                // codec.
                Camcorder.Profile(it).also { newProfile ->
                    newProfile.videoBitRate = videoBitRate
                    newProfile.videoEncoder = if (videoEncoder == MediaRecorder.VideoEncoder.HEVC) MediaRecorder.VideoEncoder.HEVC else videoCodec
                }
            }
        } catch (e: Throwable) {
            // Any throwable while looking up or adjusting the profile, for instance from
            // CamcorderProfile.get, yields null.
            return null
        }
    }

    /**
     * Called to select proper capture request template.
     *
     * @param device Target camera device.
     * @param params Parameters used for capture.
     * @param templateRef Template to be selected for [CaptureRequest][android.hardware.camera2.CaptureRequest].
     * For example, [CameraDevice.TEMPLATE_PREVIEW].
     *
     * @return Result of layer.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        // Another layer may already have chosen a template; anything other than video snapshot is
        // a conflict and fails, otherwise video snapshot is set.
        templateRef.get()?.let {
            if (it != CameraDevice.TEMPLATE_VIDEO_SNAPSHOT) {
                Log.e(TAG, "onSelectCaptureRequestTemplate() - Failed: Can not set template")
                return OperationResult.FAILED
            }
        }
        templateRef.set(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT)
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select proper capture streams.
     *
     * @param device Target camera device.
     * @param params Parameters used for capture.
     * @param availableStreams Available streams that configured by application.
     * @param selectedStreams Selected streams used for capture.
     *
     * @return Result of layer.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE

        // check video stream
        if (selectedStreams.any { it.isVideo }) {
            // Another layer already selected a video stream, so nothing is added.
            return OperationResult.NONE
        }

        // get available video stream
        val videoStream = availableStreams.firstOrNull { it.isVideo } ?: run {
            // Without an available video stream the capture goes on unchanged, and this is not
            // treated as a failure.
            Log.w(TAG, "onSelectCaptureStreams() - No video stream")
            return OperationResult.SUCCEEDED
        }

        // select proper position (after the first private preview stream) to insert video stream
        var isVideoStreamAdded = false
        // Puts the video stream right after the first PRIVATE preview stream: [PREVIEW PRIVATE,
        // JPEG] becomes [PREVIEW PRIVATE, VIDEO, JPEG]; with no such stream it goes first.
        for (i in 0 until selectedStreams.size) {
            val stream = selectedStreams[i]
            if (stream.isPreview && stream.isPrivateFormat) {
                selectedStreams.add(i + 1, videoStream)
                isVideoStreamAdded = true
                break
            }
        }

        // insert video stream in case of no private preview stream found
        if (!isVideoStreamAdded) {
            Log.w(TAG, "onSelectCaptureStreams() - No preview stream")
            selectedStreams.add(0, videoStream)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select proper picture sizes for camera capturing.
     *
     * @param selectedSizes Selected picture sizes which will be updated by layer if necessary.
     *
     * @return Result of layer.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE

        // clear
        selectedSizes.clear()

        // use recording size as picture size
        val recordingSize = this.videoSize
        // Still pictures use the video size; sizes chosen by other layers were cleared above, and
        // without a video size the selection fails.
        if (recordingSize != null) {
            selectedSizes.add(recordingSize)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.FAILED
    }

    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        // JPEG is forced only when the feature for the camera's facing is not false; a camera that
        // is neither back nor front always gets it. A format preset to anything but JPEG fails.
        if (this.isBackCamera) {
            if (Camcorder.FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_BACK.isFalse)
                return OperationResult.NONE
        }
        if (this.isFrontCamera) {
            if (Camcorder.FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_FRONT.isFalse)
                return OperationResult.NONE
        }
        val format = formatRef.get()
        if (format != null) {
            if (format != ImageFormat.JPEG) {
                Log.e(TAG, "onSelectPictureStreamFormat() - Format was set to $format")
                return OperationResult.FAILED
            }
            return OperationResult.SUCCEEDED
        }
        formatRef.set(ImageFormat.JPEG)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        val template = templateRef.get()
        // Preview while the camcorder is enabled must use the record template; a different
        // template preset by another layer fails.
        if (template != null && template != CameraDevice.TEMPLATE_RECORD) {
            Log.e(TAG, "onPrepareStartingPreview() - Failed: Can not set template")
            return OperationResult.FAILED
        }
        templateRef.set(CameraDevice.TEMPLATE_RECORD)
        return OperationResult.SUCCEEDED
    }

    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        return OperationResult.NONE
    }

    /**
     * Call this method to start recorder asynchronously.
     */
    @AccessOnDependencyThread
    private fun onStartRecorder(recorderToken: Any, params: InternalRecordingParams) {
        // check recorder token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onStartRecorder() - Different recorder token: $recorderToken")
            return
        }

        // check state
        if (this.camcorderState != Camcorder.State.STARTING) {
            // Only a start requested by startRecorder, or deferred through onRecorderPrestarted,
            // proceeds.
            Log.e(TAG, "onStartRecorder() - Invalid state : " + this.camcorderState)
            return
        }

        // create or get recorder
        this.createMediaRecorder(recorderToken, params)
        // createMediaRecorder keeps an existing recorder, so a recorder prepared by prestart is
        // the one started here.
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onStartRecorder() - Cannot find recorder")
            return
        }

        // get recorder surface
        val recorderSurface = this.recorderSurface
        if (recorderSurface == null) {
            Log.e(TAG, "onStartRecorder() - Cannot find surface")
            return
        }
        Log.d(TAG, "onStartRecorder() - Recorder surface : $recorderSurface")

        // reset duration time
        this.durationTime = 0
        // Duration counting restarts at zero for every start.
        this.durationStartTime = SystemClock.elapsedRealtime()
        this.isDurationTimerStarted = true

        // check is need to request update preview
        if (!this.includeVideoStreamInPreview)
            // Preview streams are recomputed now that the state is STARTING, which makes
            // onSelectPreviewStreams include the video stream.
            this.core.requestUpdatePreviewStreams()

        // select profile
        if (params.profile == null) {
            val profile = this.selectProfile()
            if (profile != null)
                params.profile = profile
            else {
                Log.e(TAG, "onStartRecorder() - No profile")
                return
            }
        }

        // start recorder action
        val action: () -> Unit = StartRecorderAction(this, recorderSurface, recorder, params, recorderToken)
        // With video filters the start action is wrapped in GlThreadStartAction and posted to the
        // GL preview thread, reporting UNKNOWN if posting fails; otherwise the action goes
        // straight to the record dispatcher.
        if (this.isVideoFilterEnabled) {
            this.core.runOnGLPreviewThread(Handle.INVALID, GlThreadStartAction(this, recorderToken, params, action)).let {
                if (!it)
                    this.onError(recorderToken, params, Camcorder.Error.UNKNOWN, "starting() - Operation failed")
            }
        } else
            this.recordDispatcher.post(action)
    }

    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        if (this.isDisabled)
            return
        Log.d(TAG, "onStoppingPreview()")
        val WAIT_TIME: Long = 30 * 1000
        val startTime = System.currentTimeMillis()
        // Blocks the camera device thread for up to 30 s while an empty action runs on the
        // recorder thread, so work queued there before it finishes first; a timeout is only
        // logged.
        if (!recorderThread.dispatcher.invoke(WAIT_TIME) { Log.d(TAG, "onStoppingPreview() - Recorder thread finished") })
            Log.e(TAG, "onStoppingPreview() - Time out for waiting recorder thread")
        Log.d(TAG, "onStoppingPreview() - Process duration is ${System.currentTimeMillis() - startTime}")
        // On Android R and later, audio restriction is reset through the camera device after the
        // wait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            (this.core as Camera2Core).let { c2c ->
                c2c.accessCameraDevice(ResetAudioRestrictionAction)
            }
    }

    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        return OperationResult.NONE
    }

    /**
     * Call this method to stop recorder asynchronously.
     */
    @AccessOnDependencyThread
    internal fun onStopRecorder(recorderToken: Any, params: InternalRecordingParams) {
        // check recorder token
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onStopRecorder() - Different recorder token: $recorderToken")
            return
        }

        // check state
        if (this.camcorderState != Camcorder.State.STOPPING)
            // Stopping proceeds only from STOPPING; a callback that arrives after another
            // transition does nothing.
            return

        // get recorder
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onStopRecorder() - Cannot find recorder")
            return
        }
        Log.d(TAG, "onStopRecorder()")

        // prepare stop recorder
        if (!this.isStoppingPrepared) {
            // check state
            if (this.stoppingPreparationHandle.isValid) {
                // A preparation is already running, and its handle calls back here when closed.
                Log.w(TAG, "onStopRecorder() - Already preparing")
                return
            }

            // prepare to stop
            Log.d(TAG, "onStopRecorder() - Prepare")
            // Closing this handle ends phase one: it sets isStoppingPrepared and calls this method
            // again with the same token and params, which now goes on to stop the recorder.
            val handle = object : Handle("PrepareStopping") {
                override fun onClose(flags: Int) {
                    // continue stopping after preparation
                    this@CamcorderImpl.isStoppingPrepared = true
                    this@CamcorderImpl.onStopRecorder(recorderToken, params)
                }
            }
            this.stoppingPreparationHandle = handle

            // call preparing method
            val result = this.onPrepareStopping(handle, recorder, true)

            // SUCCEEDED and unexpected results close the handle at SEND priority, so the second
            // phase runs as a separate dispatcher step; IN_PROGRESS leaves closing to whoever
            // onPrepareStopping handed the handle to.
            when (result) {
                OperationResult.SUCCEEDED -> {
                    // complete preparation later
                    this.dispatcher.post(DispatcherPriority.SEND, 0) { flags: Int -> handle.close(flags) }
                }

                OperationResult.IN_PROGRESS -> {
                    // wait to start
                    Log.d(TAG, "onStopRecorder() - Waiting for preparation")
                }

                else -> {
                    Log.e(TAG, "onStopRecorder() - Unexpected preparation result")
                    this.dispatcher.post(DispatcherPriority.SEND, 0) { flags: Int -> handle.close(flags) }
                }
            }

            return
        }
        // The running segment is folded in unless the timer is stopped, as it is while paused.
        if (this.isDurationTimerStarted) {
            this.durationTime += SystemClock.elapsedRealtime() - this.durationStartTime
        }
        this.isDurationTimerStarted = false

        // The final duration goes into the params' extras so the recorder thread can pad a short
        // recording before stop().
        Log.d(TAG, "onStopRecorder() - Total duration is ${this.durationTime}")
        // pass out the duration time
        params.extras[EXTRA_DURATION_TIME] = this.durationTime

        // stop recorder
        this.recordDispatcher.post {
            // stop recorder
            this.onStopRecorder(recorderToken, params, recorder)
            // notify dispatcher
            this.dispatcher.post(DispatcherPriority.SEND, recorderToken, params) { token: Any, stoppedParams: InternalRecordingParams ->
                if (token === this.recorderToken)
                    // Resets the two-phase flag for the next recording, but only if no new
                    // generation has replaced this one.
                    this.isStoppingPrepared = false
            }
            // Posted after the flag reset at the same priority, so whatever
            // RecorderStoppedCallback does runs with the flag already cleared.
            this.dispatcher.post(DispatcherPriority.SEND, recorderToken, params, RecorderStoppedCallback(this))
        }
    }

    /**
     * Call this method to stop recorder synchronously. It should be called from recorder thread only.
     */
    @AccessOnWorkerThread
    protected open fun onStopRecorder(recorderToken: Any, params: InternalRecordingParams, mediaRecorder: MediaRecorder) {
        // get recorded duration
        val duration = params.extras[EXTRA_DURATION_TIME].let {
            // A missing duration counts as MIN_DURATION, which means no padding.
            if (it != null) it else MIN_DURATION
        }
        // wait when the video duration is too short
        if (duration < MIN_DURATION) {
            // A paused recorder is resumed first so the padding time below is recorded.
            if (this.isMediaRecorderPaused) {
                try {
                    // resume paused recorder before stopping
                    mediaRecorder.resume()
                } catch (e: Throwable) {}
            }
            Log.w(TAG, "onStopRecorder() - The video duration is too short, wait ${MIN_DURATION - duration}")
            // Sleeps the remainder: 1500 ms recorded means 500 ms more before stop().
            Thread.sleep(MIN_DURATION - duration)
        }
        // notify camera device thread if required
        synchronized(this.waitForStoppingLock) {
            // The camera device thread waiting in onClosingCaptureSession is released before
            // stop(), so session closing does not wait for stop() itself.
            this.isWaitingForRecorderStopping = false
            this.waitForStoppingLock.notifyAll()
            Log.w(TAG, "onStopRecorder() - Notify camera device thread")
        }

        // change the media recorder state
        this.isMediaRecorderPaused = false

        // Only a recorder that reached RECORDING is stopped; a prepared or idle one is reset
        // instead.
        if (this.mediaRecorderState == InternalState.RECORDING) {
            // stop recorder
            var error = OperationResult.SUCCEEDED
            try {
                // code to add simulation feature
                run {
                    val simulationDelay = FEATURE_SLOW_STOPPING_SIMULATION_DELAY.getLong()
                    if (simulationDelay > 0L)
                        Thread.sleep(simulationDelay)
                }
                Log.d(TAG, "onStopRecorder() - Recorder stop [Start]")
                mediaRecorder.stop()
                Log.d(TAG, "onStopRecorder() - Recorder stop [End]")
                // code to add simulation feature
                run {
                    if (FEATURE_ERROR_STOPPING_SIMULATION.getBoolean())
                        throw RuntimeException(FEATURE_ERROR_STOPPING_SIMULATION.name)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "onStopRecorder() - Fail to stop or reset MediaRecorder", e)
                error = OperationResult.FAILED
                this.dispatcher.post(DispatcherPriority.SEND) {
                    this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "onStopRecorder() - Fail to stop or reset MediaRecorder")
                }
                // The error is reported on its own; the finally block below still runs before this
                // return.
                return
            } finally {
                // Runs after success and failure alike: audio restriction reset on Android R and
                // later, the Uri descriptor closed, and EVENT_VIDEO_CAPTURED raised on the
                // dependency thread with the result.
                val c2c = this.core as Camera2Core
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    c2c.accessCameraDevice(ResetAudioRestrictionAction)
                }
                // close file descriptor
                params.extras[EXTRA_OPENED_FILE_DESCRIPTOR].let {
                    if (it != null) {
                        Log.w(TAG, "onStopRecorder() - Close file descriptor of output target")
                        try {
                            it.close()
                        } catch (e: Throwable) {}
                    }
                }
                // notify result
                this.dispatcher.post(Camcorder.EVENT_VIDEO_CAPTURED, VideoCaptureEventArgs(params, error), this::raise)
            }
        } else {
            // reset recorder
            try {
                // A recorder that never started recording, such as one stopped right after
                // prestart, is only reset, which returns it to its initial state.
                Log.d(TAG, "onStopRecorder() - Recorder reset [Start]")
                mediaRecorder.reset()
                Log.d(TAG, "onStopRecorder() - Recorder reset [End]")
            } catch (e: Throwable) {
                Log.e(TAG, "onStopRecorder() - Fail to stop or reset MediaRecorder", e)
                this.dispatcher.post(DispatcherPriority.SEND) {
                    this.onError(recorderToken, params, Camcorder.Error.MEDIA_RECORDER, "onStopRecorder() - Fail to stop or reset MediaRecorder")
                }
            }
        }

        // change the media recorder state
        this.mediaRecorderState = InternalState.INITIAL

        // remove texture listener
        if (this.isVideoFilterEnabled) {
            // Listener removal is posted to the GL preview thread, the thread on which
            // outputGLVideo uses the texture.
            this.core.runOnGLPreviewThread(Handle.INVALID) {
                try {
                    this.externalOESTexture?.surfaceTexture?.setOnFrameAvailableListener(null)
                } catch (e: Throwable) {
                    Log.e(TAG, "onStopRecorder() - Failed to remove texture listener", e)
                }
            }
        }
    }

    /**
     * Draw current video frame with OpenGL and output it to recorder.
     * @param glThread GL thread.
     */
    @AccessOnWorkerThread
    internal fun outputGLVideo(glThread: GLThread) {
        // Missing GL objects mean output has not been prepared or has been released, and the frame
        // is skipped.
        val externalOESTexture = this.externalOESTexture
        if (externalOESTexture == null) {
            Log.w(TAG, "outputGLVideo() - External OES Texture does not exist")
            return
        }
        val glDrawingContext = this.glDrawingContext
        if (glDrawingContext == null) {
            Log.w(TAG, "outputGLVideo() - Drawing context does not exist")
            return
        }
        val glRecordRectangle = this.glRecordRectangle
        if (glRecordRectangle == null) {
            Log.w(TAG, "outputGLVideo() - Preview rectangle does not exist")
            return
        }
        // Timing is measured only with tracing on; with it off every timing value stays 0.
        val isTracing = Camcorder.FEATURE_TRACE_GL_VIDEO_OUTPUT.isTrue
        val startTime = if (isTracing) SystemClock.elapsedRealtime() else 0L

        // clear buffer
        GLES20.glDepthMask(true)
        // Opaque black clear of color and depth, so any area the rectangle does not cover is
        // black.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // refresh texture
        externalOESTexture.refresh()
        val refreshTime = if (startTime > 0) SystemClock.elapsedRealtime() - startTime else 0L

        // apply filters
        if (this.activeGLVideoFilters.isNotEmpty()) {
            // Filters run ping-pong between the two buffer textures. Starting with src T0 and dst
            // T1: filter A returning SUCCEEDED swaps them to src T1; filter B returning NONE
            // leaves them; filter C writing into T0 with SUCCEEDED swaps back to src T0, which is
            // drawn. A missing buffer skips the frame.
            var srcTexture = this.glFilterBufferTexture0 ?: return
            var dstTexture = this.glFilterBufferTexture1 ?: return
            // The camera frame is copied into the source buffer with the sensor orientation before
            // the first filter runs.
            externalOESTexture.copyTo(srcTexture, this.sensorOrientation)
            for (filter in this.activeGLVideoFilters) {
                when (filter.onFilter(srcTexture, dstTexture)) {
                    OperationResult.SUCCEEDED -> {
                        // filtered result becomes source of next filter
                        val texture = dstTexture
                        dstTexture = srcTexture
                        srcTexture = texture
                    }
                    OperationResult.NONE -> {
                    }
                    else -> Log.e(TAG, "outputGLPreview() - Filter $filter process error")
                }
            }
            var glFilterTextureShader = this.glFilterTextureShader
            // Because the final texture flips between the two buffers, the cached shader is
            // rebuilt whenever the number of successful filters changes between odd and even.
            if (glFilterTextureShader == null || glFilterTextureShader.texture !== srcTexture) {
                this.glFilterTextureShader = EglObject.release(this.glFilterTextureShader)
                glFilterTextureShader = TextureFragmentShader(srcTexture, false)
                this.glFilterTextureShader = glFilterTextureShader
            }
            glRecordRectangle.fragmentShader = glFilterTextureShader
        } else {
            // Without active filters the camera texture is drawn directly through its own shader.
            glRecordRectangle.fragmentShader = this.externalOESTextureShader
        }

        // draw
        glDrawingContext.draw(glRecordRectangle)
        glDrawingContext.commit()

        // output frame with delayed timestamp
        val swapStartTime = if (startTime > 0) SystemClock.elapsedRealtime() else 0L
        // Each frame is presented with the camera timestamp minus glVideoFrameDelayTime, so all
        // frames shift by the same amount.
        glThread.swapBuffers(this.eglSurfaceHandle, externalOESTexture.timestamp - this.glVideoFrameDelayTime)
        val swapTime = if (swapStartTime > 0) SystemClock.elapsedRealtime() - swapStartTime else 0L

        if (isTracing) {
            val currentTime = SystemClock.elapsedRealtime()
            val drawingTime = currentTime - startTime
            // Frames taking 16 ms or more are logged with a breakdown, and a drawing time is
            // logged at most every 3000 ms.
            if (drawingTime >= 16) {
                Log.p(TAG, "outputGLVideo() - Take long time to output: $drawingTime ms, refresh OES texture: $refreshTime ms, swap buffers: $swapTime ms")
            }
            if (currentTime - this.glOutputLogTime > 3000) {
                Log.d(TAG, "outputGLVideo() - Drawing time: $drawingTime ms")
                this.glOutputLogTime = currentTime
            }
        }
    }

    /**
     * Pause recording session.
     * @return Whether recorder pausing operation can be performed or not.
     */
    @AccessOnDependencyThread
    override fun pause(): Boolean {
        verifyAccess()
        Log.d(TAG, "pause()")
        return this.pauseRecorder(this.recorderToken, this.internalRecordingParams)
    }

    /**
     * Pause recording session.
     * @param recorderToken Recorder token.
     * @param params Recording params.
     * @return Whether recorder pausing operation can be performed or not.
     */
    @AccessOnDependencyThread
    private fun pauseRecorder(recorderToken: Any, params: InternalRecordingParams): Boolean {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "pauseRecorder() - Different recorder token: $recorderToken")
            return false
        }
        val prevState = this.camcorderState
        // Pause is accepted from STARTING, RESUMING and RECORDING. While starting or resuming the
        // recorder call is still in flight, so onRecorderStarted or onRecorderResumed sees PAUSING
        // and pauses later; from RECORDING it pauses now.
        when (prevState) {
            Camcorder.State.STARTING, Camcorder.State.RESUMING, Camcorder.State.RECORDING ->
                this.updateState(Camcorder.State.PAUSING)
            else -> {
                Log.w(TAG, "pauseRecorder() - Invalid state : $prevState")
                return false
            }
        }

        when (prevState) {
            Camcorder.State.STARTING, Camcorder.State.RESUMING ->
                // pause later
                Log.w(TAG, "pauseRecorder() - Pause later")
            else -> // Pause recording
                this.onPauseRecorder(recorderToken, params)
        }
        return true
    }

    /**
     * Peak available video sizes on current camera hardware.
     * @param targetFrameRate Frame rate returned size need to support. Available video sizes
     * will be returned if this value is NAN.
     * @return A set of available size.
     */
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> {
        // NaN or rates below 60 return the sizes the stream configuration map offers for
        // MediaRecorder, or none if it offers null; 59.94 gives sizes while 60 gives an empty set.
        if (java.lang.Double.isNaN(targetFrameRate) || targetFrameRate < 60) {
            return this.core.streamConfigurationMap.getOutputSizes(MediaRecorder::class.java)?.toSet() ?: emptySet()
        }
        return emptySet()
    }

    /**
     * Prestart recording.
     * @return Whether recorder prestarting operation can be performed or not.
     */
    @AccessOnDependencyThread
    override fun prestart(params: Camcorder.RecordingParams): Boolean {
        verifyAccess()
        Log.d(TAG, "prestart()")
        return this.prestartRecorder(this.recorderToken, params)
    }

    /**
     * Prestart recording.
     * @param recorderToken Recorder token.
     * @param params Recording parameters.
     * @return Whether recorder prestarting operation can be performed or not.
     */
    @AccessOnDependencyThread
    private fun prestartRecorder(recorderToken: Any, params: Camcorder.RecordingParams): Boolean {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "prestartRecorder() - Different recorder token: $recorderToken")
            return false
        }
        when (this.camcorderState) {
            // Prestart is possible only from READY; the new params become current and
            // onPrestartRecorder also keeps them as the prestart params.
            Camcorder.State.READY -> {
                Log.d(TAG, "prestartRecorder()")
                this.updateState(Camcorder.State.PRESTARTING)
                val internalParams = InternalRecordingParams(this, params)
                this.internalRecordingParams = internalParams
                this.onPrestartRecorder(recorderToken, internalParams)
                return true
            }
            else -> {
                Log.e(TAG, "prestartRecorder() - Invalid state : " + this.camcorderState)
                return false
            }
        }
    }

    /**
     * Call to initialize recorder.
     * @param flags Flags.
     * @return Whether preparation can be started or not.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int): Boolean {
        verifyAccess()
        // check already enabled
        if (this.isEnabled) {
            // Enabled camcorders return false here, and an existing stream surface counts as
            // already prepared and returns true.
            Log.v(TAG, "prepare() - No need to prepare when enabled")
            return false
        }
        // check prepared
        if (this.streamSurface != null) {
            Log.v(TAG, "prepare() - Already preparing or prepared")
            return true
        }

        Log.w(TAG, "prepare()")

        // create & initialize recorder
        this.initializingRecorder(this.recorderToken)

        return true
    }

    /**
     * Prepare MediaRecorder.
     * @param mediaRecorder MediaRecorder to prepare.
     * @param surface Input surface.
     * @param params Recording parameters.
     * @return Whether MediaRecorder prepared successfully or not.
     */
    @AccessOnWorkerThread
    internal fun prepareMediaRecorder(mediaRecorder: MediaRecorder, surface: Surface?, params: InternalRecordingParams): Boolean {
        Log.d(TAG, "prepareMediaRecorder()")
        try {
            // prepare
            this.onPrepareMediaRecorder(mediaRecorder, params)
            // The input surface is set after configuration and before prepare(), the order
            // MediaRecorder requires.
            mediaRecorder.setInputSurface(surface)
            if (this.prepareRecorderTimeoutOperation == null) {
                // Created once and posted on dispatcher; when it fires it reports PREPARE_ERROR
                // through onError.
                this.prepareRecorderTimeoutOperation = UniqueDispatcherOperation(this.dispatcher, {
                    if (this@CamcorderImpl.recorderToken === this@CamcorderImpl.recorderToken)
                        this@CamcorderImpl.onError(this@CamcorderImpl.recorderToken, params, Camcorder.Error.PREPARE_ERROR, "MediaRecorder prepare timeout")
                    else
                        Log.w(TAG, "prepareMediaRecorder() - Different recorder token: " + this@CamcorderImpl.recorderToken)
                })
            }
            // Rearmed for every preparation and cancelled after prepare() returns or throws, so it
            // fires only for a prepare() that blocks longer than the configured timeout.
            this.prepareRecorderTimeoutOperation?.reschedule(Companion.FEATURE_TIMEOUT_PREPARE_RECORDER.getLong())
            val simulateFailureProb = Companion.FEATURE_PREPARATION_FAILURE_SIMULATION_PROBABILITY.getDouble()
            if (simulateFailureProb > 0 && Math.random() <= simulateFailureProb) {
                Log.w(TAG, "prepareMediaRecorder() - Simulate preparation failure")
                throw RuntimeException("Simulate preparation failure")
            }
            val simulateTime = Companion.FEATURE_SLOW_PREPARATION_SIMULATION_DELAY.getLong()
            if (simulateTime > 0) {
                Log.w(TAG, "prepareMediaRecorder() - Simulate slow preparation with $simulateTime ms")
                Thread.sleep(simulateTime)
                // A simulated delay beyond the timeout invokes the timeout directly and skips
                // prepare().
                if (simulateTime > Companion.FEATURE_TIMEOUT_PREPARE_RECORDER.getLong()) {
                    this.prepareRecorderTimeoutOperation?.invoke()
                    return false
                }
            }
            mediaRecorder.prepare()
            this.prepareRecorderTimeoutOperation?.cancel()
        } catch (e: Throwable) {
            Log.e(TAG, "prepareMediaRecorder() - Fail to prepare MediaRecorder", e)
            this.prepareRecorderTimeoutOperation?.cancel()
            return false
        }

        return true
    }

    /**
     * Prepare to output video frames with OpenGL.
     * @param handle Handle of asynchronous operation.
     * @param params Recording parameters.
     * @return Whether GL video output is preparing or not.
     */
    @AccessOnDependencyThread
    internal fun prepareGLVideoOutput(handle: Handle, params: InternalRecordingParams): Boolean {
        if (handle !== this.prepareStartingPreviewHandle) {
            Log.e(TAG, "prepareGLVideoOutput() - Handle is not match")
            return false
        }
        val surface = this.recorderSurface
        if (surface != null) {
            Log.d(TAG, "prepareGLVideoOutput() - Recorder surface : $surface")
            // GLVideoOutputPreparer runs on the GL preview thread with this handle and surface;
            // the return value only tells whether it was posted.
            return this.core.runOnGLPreviewThread(Handle.INVALID, GLVideoOutputPreparer(this, params, handle, surface))
        } else {
            Log.e(TAG, "prepareGLVideoOutput() - Can not find recorder surface")
            return false
        }
    }

    /**
     * Release recorder.
     */
    @AccessOnDependencyThread
    private fun releaseRecorder() {
        // Nothing to do when already releasing or released; otherwise the state becomes RELEASING
        // and the release chain starts with the current token and params.
        when (this.camcorderState) {
            Camcorder.State.RELEASING, Camcorder.State.UNAVAILABLE -> return
            else -> {
            }
        }
        Log.d(TAG, "releaseRecorder()")
        this.updateState(Camcorder.State.RELEASING)
        this.onReleaseRecorder(this.recorderToken, this.internalRecordingParams)
    }

    /**
     * Release all GL objects.
     */
    @AccessOnWorkerThread
    private fun releaseGLVideoOutput() {
        Log.d(TAG, "releaseGLVideoOutput()")

        // stop GL filters
        for (filter in this.activeGLVideoFilters)
            // Filters are stopped and the list cleared; a failure to stop is only logged.
            when (filter.onStopFilter()) {
                OperationResult.SUCCEEDED, OperationResult.NONE -> {
                }
                else -> Log.e(TAG, "releaseGLVideoOutput() - Failed to stop filter $filter")
            }
        this.activeGLVideoFilters.clear()

        // release operations
        this.glRecordOperation?.cancel()

        // release GL objects
        this.glDrawingContext = this.glDrawingContext.release()
        this.glRecordRectangle = this.glRecordRectangle.release()
        this.externalOESTextureShader = this.externalOESTextureShader.release()
        this.glFilterBufferTexture0 = this.glFilterBufferTexture0.release()
        this.glFilterBufferTexture1 = this.glFilterBufferTexture1.release()
        this.glFilterTextureShader = this.glFilterTextureShader.release()

        // release EGL surface
        this.currentEglSurfaceHandle = this.currentEglSurfaceHandle.close()
        this.eglSurfaceHandle = this.eglSurfaceHandle.close()
    }

    /**
     * Resume paused recording.
     * @return Whether recorder resuming operation can be performed or not.
     */
    @AccessOnDependencyThread
    override fun resume(): Boolean {
        verifyAccess()
        Log.d(TAG, "resume()")
        return this.resumeRecorder(this.recorderToken, this.internalRecordingParams)
    }

    /**
     * Resume paused recording.
     * @param recorderToken Recorder token
     * @param params Recording parameters.
     * @return Whether recorder resuming operation can be performed or not.
     */
    @AccessOnDependencyThread
    private fun resumeRecorder(recorderToken: Any, params: InternalRecordingParams): Boolean {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "resumeRecorder() - Different recorder token: $recorderToken")
            return false
        }
        var removePauseLater = false
        val prevState = this.camcorderState
        // Resume is accepted from PAUSED and PAUSING. From PAUSING the delayed pause is cancelled;
        // if cancelling fails, the pause is already running and onRecorderPaused, seeing RESUMING,
        // resumes afterwards. If cancelling succeeds, the resume is issued at once.
        when (prevState) {
            Camcorder.State.PAUSED -> {
            }
            Camcorder.State.PAUSING -> {
                removePauseLater = !this.recordDispatcher.cancel(this.scheduledPauseOperationId)
                this.scheduledPauseOperationId = 0
            }
            else -> {
                Log.w(TAG, "resumeRecorder() - Invalid state : $prevState")
                return false
            }
        }
        this.updateState(Camcorder.State.RESUMING)

        // resume recording or resume later
        if (prevState == Camcorder.State.PAUSING && removePauseLater) {
            Log.d(TAG, "resumeRecorder() - Resume later")
            return true
        }
        this.onResumeRecorder(recorderToken, params)
        return true
    }

    /**
     * Resume paused recording.
     * @param recorderToken Recorder token
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    private fun onResumeRecorder(recorderToken: Any, params: InternalRecordingParams) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onResumeRecorder() - Different recorder token: $recorderToken")
            return
        }
        val prevState = this.camcorderState
        if (prevState != Camcorder.State.RESUMING)
            return
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onResumeRecorder() - Can not find recorder")
            return
        }
        Log.d(TAG, "onResumeRecorder()")
        // The timer restarts now, before the recorder thread actually resumes.
        this.durationStartTime = SystemClock.elapsedRealtime()
        this.isDurationTimerStarted = true
        // ResumeRecorderAction runs on the record dispatcher with this recorder, token and params.
        this.recordDispatcher.post(ResumeRecorderAction(this, recorder, recorderToken, params))
    }

    internal val recordDispatcher: Dispatcher get() = recordDispatcherDelegate.value

    @AccessOnDependencyThread
    override fun registerFilter(filter: VideoFilter<*>): Handle {
        this.verifyAccess()
        // A refused change returns Handle.INVALID here, while unregistering in the same situation
        // throws.
        if (!isChangingFilterAvailable) {
            Log.e(TAG, "registerFilter() - RECORDING state " + get(Camcorder.PROP_CAMCORDER_STATE) + " is not available")
            return Handle.INVALID
        }
        //GLVideoFilter
        if (filter is GLVideoFilter) {
            // Adding the first filter drops the current recorder surface, so the next
            // initializingRecorder creates a new one.
            if (videoFilterHandles.isEmpty()) {
                val surface = recorderSurface
                if (surface != null) {
                    recordDispatcher.post { surface.release() }
                    recorderSurface = null
                }
            }
            val handle = VideoFilterHandle(filter)
            videoFilterHandles.add(handle)
            return handle
        }
        // Filters of any other type are refused with Handle.INVALID.
        Log.e(TAG, "registerFilter() - Filter " + filter + " is not available")
        return Handle.INVALID
    }

    @AccessOnDependencyThread
    protected fun selectProfile(): Camcorder.Profile? {
        // Size, capture rate and frame rate all come from properties; if any of them is null there
        // is no profile.
        val size = get(Camcorder.PROP_VIDEO_SIZE)
        if (size == null) {
            Log.e(TAG, "selectProfile() - No video size")
            return null
        }
        val captureRate = get(Camcorder.PROP_CAPTURE_RATE)
        if (captureRate == null) {
            Log.e(TAG, "selectProfile() - No capture rate")
            return null
        }
        val frameRate = get(Camcorder.PROP_VIDEO_FRAME_RATE)
        if (frameRate != null) {
            return onSelectProfile(size, captureRate, frameRate)
        }
        Log.e(TAG, "selectProfile() - No frame rate")
        return null
    }

    /**
     * Set read-only property; also used by the split-out recorder actions (StartRecorderAction).
     */
    public override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean = super.setReadOnly(key, value)

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Size and rate properties can change only while UNAVAILABLE, ERROR or RELEASING, and any
        // other state throws; a size change also invalidates picture sizes, since
        // onSelectPictureSizes uses the video size.
        if (key == Camcorder.PROP_CAPTURE_RATE || key == Camcorder.PROP_VIDEO_FRAME_RATE || key == Camcorder.PROP_VIDEO_SIZE) {
            when (get(Camcorder.PROP_CAMCORDER_STATE)) {
                Camcorder.State.UNAVAILABLE,
                Camcorder.State.ERROR,
                Camcorder.State.RELEASING -> {
                    if (super.set(key, value)) {
                        if (key == Camcorder.PROP_VIDEO_SIZE) {
                            core.invalidatePictureSizes()
                        }
                        return true
                    }
                    return false
                }
                else -> {}
            }
            throw RuntimeException("Set " + key + " is not available on " + get(Camcorder.PROP_CAMCORDER_STATE))
        } else if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
            // Enabling is limited to the same states. Turning it on acquires those core handles
            // that are still invalid, and turning it off closes all three; either way preview and
            // picture sizes are invalidated, because the stream hooks return early while disabled.
            when (get(Camcorder.PROP_CAMCORDER_STATE)) {
                Camcorder.State.UNAVAILABLE,
                Camcorder.State.ERROR,
                Camcorder.State.RELEASING -> {
                    if (super.set(key, value as Boolean)) {
                        if (value as Boolean) {
                            if (multiPictureCaptureDisablingHandle.isInvalid()) {
                                multiPictureCaptureDisablingHandle = (core as Camera2Core).disableMultiPictureCapture()
                            }
                            if (!isPreviewFrameCallbackSupported && disablePreviewFrameHandle.isInvalid()) {
                                disablePreviewFrameHandle = core.disablePreviewFrameCallback()
                            }
                            if (useOpenGLPreviewOutput && glPreviewFilterHandle.isInvalid()) {
                                glPreviewFilterHandle = core.requestPreviewFilter(this as PreviewFilter)
                            }
                        } else {
                            multiPictureCaptureDisablingHandle = multiPictureCaptureDisablingHandle.close()
                            disablePreviewFrameHandle = disablePreviewFrameHandle.close()
                            glPreviewFilterHandle = glPreviewFilterHandle.close()
                        }
                        core.invalidatePreviewSizes()
                        core.invalidatePictureSizes()
                        return true
                    }
                    return false
                }
                else -> {}
            }
            throw RuntimeException("Set " + key + " is not available on " + get(Camcorder.PROP_CAMCORDER_STATE))
        }
        // Every other property is set normally.
        return super.set(key, value)
    }

    @AccessOnDependencyThread
    override fun start(params: Camcorder.RecordingParams): Boolean {
        this.verifyAccess()
        Log.d(TAG, "start()")
        return startRecorder(recorderToken, params)
    }

    @AccessOnDependencyThread
    private fun startRecorder(recorderToken: Any?, params: Camcorder.RecordingParams): Boolean {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "startRecorder() - Different recorder token: " + recorderToken)
            return false
        }
        val currentState = camcorderState
        // Start is accepted from READY, PRESTARTED and PRESTARTING, and the state becomes STARTING
        // first. From PRESTARTING the start is deferred to onRecorderPrestarted.
        when (currentState) {
            Camcorder.State.PRESTARTED,
            Camcorder.State.PRESTARTING,
            Camcorder.State.READY -> {
                updateState(Camcorder.State.STARTING)
                when (currentState) {
                    Camcorder.State.PRESTARTING -> {
                        Log.d(TAG, "startRecorder() - Start later")
                        return true
                    }
                    else -> {
                        val recordingParams1 = InternalRecordingParams(this, params)
                        // After a prestart the new params must equal the prestart params or
                        // start() returns false; without a prestart they become the current
                        // params.
                        if (prestartRecordingParams == null) {
                            internalRecordingParams = recordingParams1
                        } else if (recordingParams1 != prestartRecordingParams) {
                            Log.w(TAG, "startRecorder() - RECORDING params are not the same: " + recordingParams1 + ", " + prestartRecordingParams)
                            return false
                        }
                        prestartRecordingParams = null
                        // Stop-preparation state is cleared so the coming recording starts with a
                        // fresh two-phase stop.
                        isStoppingPrepared = false
                        stoppingPreparationHandle = Handle.INVALID
                        onStartRecorder(recorderToken, recordingParams1)
                        return true
                    }
                }
            }
            else -> {
                Log.e(TAG, "startRecorder() - Invalid state : " + currentState)
                return false
            }
        }
    }

    @AccessOnDependencyThread
    override fun stop() {
        this.verifyAccess()
        if (isDisabled) {
            return
        }
        Log.d(TAG, "stop()")
        stopRecorder(recorderToken, internalRecordingParams)
    }

    @AccessOnDependencyThread
    private fun stopRecorder(recorderToken: Any?, params: InternalRecordingParams) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "stopRecorder() - Different recorder token: " + recorderToken)
            return
        }
        // true when the scheduled pause could not be cancelled any more
        var isPauseNotCancelled = false
        // Recording-related states move to STOPPING and others are ignored; from PAUSING the
        // delayed pause is cancelled if possible.
        val currentState = camcorderState
        when (currentState) {
            Camcorder.State.PRESTARTING,
            Camcorder.State.STARTING,
            Camcorder.State.RESUMING,
            Camcorder.State.PRESTARTED -> {
            }
            Camcorder.State.PAUSING -> {
                isPauseNotCancelled = !recordDispatcher.cancel(scheduledPauseOperationId)
                scheduledPauseOperationId = 0
            }
            Camcorder.State.PAUSED,
            Camcorder.State.RECORDING -> {
            }
            else -> {
                Log.d(TAG, "stopRecorder() - Ignore state : " + currentState)
                return
            }
        }
        updateState(Camcorder.State.STOPPING)
        // Set under the lock so onClosingCaptureSession on the camera device thread waits until
        // the recorder thread has reached its stop.
        synchronized(this.waitForStoppingLock) {
            isWaitingForRecorderStopping = true
        }
        // The pause is already on the recorder thread; onRecorderPaused will see STOPPING and
        // stop.
        if (isPauseNotCancelled) {
            Log.w(TAG, "stopRecorder() - Stop later for pause")
            return
        }
        // A prestart, start or resume in flight finishes first, and its completion callback sees
        // STOPPING and calls onStopRecorder; PRESTARTED, PAUSED, RECORDING and a cancelled pause
        // stop now.
        if (!isPauseNotCancelled &&
                (currentState == Camcorder.State.PRESTARTING ||
                        currentState == Camcorder.State.STARTING ||
                        currentState == Camcorder.State.RESUMING)) {
            Log.w(TAG, "stopRecorder() - Stop later")
            return
        }
        this.onStopRecorder(recorderToken, params)
    }

    @AccessOnDependencyThread
    private fun updateState(state: Camcorder.State): Boolean {
        // Fails when the property does not end at the requested state; onPrepareStartingPreview
        // depends on this result before replacing the token. Entering READY clears PROP_ERROR to
        // NONE.
        if (!this.setReadOnlyAndCheckFinalValue(Camcorder.PROP_CAMCORDER_STATE, state)) {
            Log.e(TAG, "updateState() - Fail to update state " + this.camcorderState + " to " + state)
            return false
        }
        if (state === Camcorder.State.READY) {
            this.setReadOnly(Camcorder.PROP_ERROR, Camcorder.Error.NONE)
        }
        return true
    }

    @AccessOnDependencyThread
    private fun unregisterFilter(handle: VideoFilterHandle) {
        this.verifyAccess()
        if (!this.isChangingFilterAvailable) {
            throw RuntimeException("unregisterFilter() - RECORDING state " + this.get(Camcorder.PROP_CAMCORDER_STATE) + " is not available")
        } else if (this.videoFilterHandles.remove(handle)) {
            // Removing the last filter drops the recorder surface just as adding the first one
            // does, so the next initializingRecorder builds a new one.
            if (this.videoFilterHandles.isEmpty()) {
                val surface = this.recorderSurface
                if (surface != null) {
                    this.recordDispatcher.post { surface.release() }
                    this.recorderSurface = null
                }
            }
        } else {
            Log.d(TAG, "unregisterFilter() - Can not find Handle in list")
        }
    }

    /**
     * Callback to select video source.
     *
     * @return Video source type, can be [MediaRecorder.VideoSource.DEFAULT], [MediaRecorder.VideoSource.SURFACE]
     * or [MediaRecorder.VideoSource.CAMERA].
     */
    @AccessOnDependencyThread
    protected open fun onSelectVideoSource(): Int {
        // SURFACE matches the persistent input surface given through setInputSurface, which
        // MediaRecorder accepts only with a surface video source.
        return MediaRecorder.VideoSource.SURFACE
    }

    private val recordDispatcherDelegate: Lazy<Dispatcher> = lazy(RecordDispatcherProvider)

    // Internal parameters for recording.
    class InternalRecordingParams(recorder: Camcorder, params: Camcorder.RecordingParams?) : Camcorder.RecordingParams(params) {
        // Snapshot of the camcorder's capture rate, frame rate, video size and max duration taken
        // at construction, on top of the caller's RecordingParams; later property changes do not
        // alter an existing instance.
        val captureRate: Double?
        val filterList: ArrayList<VideoFilter<*>>
        val frameRate: Double?
        val frameSize: Size?
        val maxDuration: Int
        // These are volatile because they are written on one thread and read on another: the
        // profile, for instance, is set on the dependency thread and read on the recorder thread
        // in onPrepareMediaRecorder.
        @Volatile
        var isRecorderPreparingReady: Boolean = false
        @Volatile
        var isGLPreparingReady: Boolean = false
        @Volatile
        var profile: Camcorder.Profile? = null

        init {
            this.captureRate = recorder.captureRate
            this.frameRate = recorder.videoFrameRate
            this.frameSize = recorder.videoSize
            this.maxDuration = recorder.maxDuration
            this.filterList = ArrayList<VideoFilter<*>>()
        }
    }
}
