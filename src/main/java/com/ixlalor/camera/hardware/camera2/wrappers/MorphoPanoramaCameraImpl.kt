/*
 * Runs panorama capture on a back-facing primary Camera2 camera by feeding YUV picture frames to a
 * native stitching engine and turning its clipped output into one NV21 captured picture. Before
 * capture, the newest preview frame is scaled, rotated and converted to an RGBA bitmap on the
 * shared WORKER_THREAD and shown through previewPicture. During capture a repeating request fills
 * pictureFrameReader, the newest frame is attached to the engine on that same thread, and engine
 * preview bitmaps return to the dependency thread through bitmap pools. Per-capture state lives in
 * params.extras; onPrepareCapturing must create and start the engine before frames arrive, and
 * stopEngine ends it.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyByteArray
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isOdd
import com.ixlalor.camera.loadNativeLibraries
import com.ixlalor.camera.OOSVersion
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraDeviceThread
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.PanoramaCamera
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewFrameHandler
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isExposureLockingOrLocked
import com.ixlalor.camera.next.hardware.isFocusLockingOrLocked
import com.ixlalor.camera.next.hardware.isWhiteBalanceLocked
import com.ixlalor.camera.next.hardware.captureSuggestion
import com.ixlalor.camera.next.hardware.targetViewAngle
import com.ixlalor.camera.next.hardware.camera2.enqueueCapturedPictureFrame
import com.ixlalor.camera.next.hardware.camera2.removePictureStreams
import com.ixlalor.camera.next.media.ByteArrayImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImageReader
import com.ixlalor.camera.next.media.byteCount
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.diagnostics.Debug
import com.ixlalor.media.ImageUtils
import com.ixlalor.renderscript.RenderScriptHandlerThread
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.SizeUtils
import com.ixlalor.util.toByteArray

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedDeque

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Panorama [Camera] implementation using Morpho engine.
 */
@Suppress("KotlinJniMissingFunction")
class MorphoPanoramaCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "MorphoPanorama"), CaptureHandler, PanoramaCamera, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewFrameHandler<Camera2>, PreviewStateReceiver<Camera2>, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The explicit OPSimpleFeatureCamera qualifier picks which supertype implementation runs;
        // nothing else is released here.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding does no extra setup; the frame reader and engine are created later in
        // onPrepareStartingPreview and onPrepareCapturing.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Motion detection mode.
    enum class MotionDetectionMode {
        /**
         * FAST is used unless FEATURE_USE_HIGH_QUALITY_STITCHING_EFFECT is true, which selects
         * HIGH_QUALITY together with the seam and deform settings; the enum object itself is
         * passed to setMotionDetectionModeNative.
         */
        FAST,
        HIGH_QUALITY
    }


    // Sensor data.
    class SensorData(timestamp: Long, values: FloatArray) {
        /**
         * Kept as the SensorEvent timestamp, in nanoseconds; instances are queued by
         * onGyroDataUpdated and sent as arrays to setGyroscopeDataNative.
         */
        val timestamp = timestamp
        /**
         * Widened to Double into a fresh array, so later changes to the caller's float array do
         * not reach a queued entry.
         */
        private val values = DoubleArray(values.size) { index -> values[index].toDouble() }
    }


    // Native engine parameters.
    class Params {
        /**
         * All fields are filled in onPrepareCapturing and the whole object goes to
         * initializeNativeEngine; direction holds one of the DIRECTION_* codes and both formats
         * are IMAGE_FORMAT.
         */
        var inputFormat: String? = null
        var outputFormat: String? = null
        var direction: Int = 0
        var inputWidth: Int = 0
        var inputHeight: Int = 0
        var frameHorizontalViewAngle: Double = 0.0
        var frameVerticalViewAngle: Double = 0.0
        var outputRotation: Int = 0
        /**
         * onPrepareCapturing sets both target sides to 0; the result angle is given through
         * preferredResultViewAngle, taken from targetViewAngle.
         */
        var targetWidth = 0
        var targetHeight = 0
        var preferredResultViewAngle = 0.0

        /**
         * Only printed when FEATURE_PROFILE_ENGINE_INFO logging is on, to show the values given to
         * the engine.
         */
        override fun toString(): String {
            return "[Param] input format : ${this.inputFormat}, "
                    .plus("output format : ${this.outputFormat}, ")
                    .plus("direction : ${this.direction}, ")
                    .plus("input width : ${this.inputWidth}, ")
                    .plus("input height : ${this.inputHeight}, ")
                    .plus("frame horizontal view angle : ${this.frameHorizontalViewAngle}, ")
                    .plus("frame vertical view angle : ${this.frameVerticalViewAngle}, ")
                    .plus("output rotation : ${this.outputRotation}, ")
                    .plus("target width : ${this.targetWidth}, ")
                    .plus("target height : ${this.targetHeight}, ")
                    .plus("preferred result view angle : ${this.preferredResultViewAngle}")
        }
    }


    /**
     * Picture frame bitmap.
     *
     * @param bitmap Bitmap.
     */
    class PictureFrame(val bitmap: Bitmap) {

        // Region of the bitmap covered by attached frames.
        val bounds: Rect = Rect()
    }


    // Constants.
    companion object {
        /**
         * Keys for per-capture state kept in Camera.CaptureParams.extras, so each capture carries
         * its own engine, angles, request and results; EXTRA_ANGLE_CAPTURED sums gyro degrees over
         * frames and stopEngine clamps it to at most 360.
         */
        private val EXTRA_ANGLE_CAPTURED = Camera.ExtraKey.create<Float>("MorphoPanoramaCameraImpl.AngleCaptured")
        private val EXTRA_ANGLE_CAPTURED_IN_CORRECT_DIRECTION = Camera.ExtraKey.create<Float>("MorphoPanoramaCameraImpl.AngleCapturedInCorrectDirrection")
        /**
         * Its presence marks a capture started by onCapture; onPictureFrameCaptured,
         * onPrepareCaptureSummary and onStopCapturing return NONE without it, and
         * processPictureFrame closes the stored handle after setting
         * EXTRA_PANORAMA_CAPTURE_RESULT.
         */
        internal val EXTRA_CAPTURE_ACTION_HANDLE = Camera.ExtraKey.create<Handle>("MorphoPanoramaCameraImpl.CaptureActionHandle")
        private val EXTRA_CAPTURE_REQUEST = Camera.ExtraKey.create<CaptureRequest>("MorphoPanoramaCameraImpl.CaptureRequest")
        private val EXTRA_CAPTURE_SESSION = Camera.ExtraKey.create<CameraCaptureSession>("MorphoPanoramaCameraImpl.CaptureSession")
        /**
         * Native engine handle from createNativeEngine; stopEngine sets it to null after
         * deinitializeNative, so a later stopEngine call for the same params returns null without
         * touching the engine.
         */
        private val EXTRA_ENGINE = Camera.ExtraKey.create<Long>("MorphoPanoramaCameraImpl.Engine")
        private val EXTRA_IS_CAPTURED_PICTURE_FROM_ENGINE = Camera.ExtraKey.create<Boolean>("MorphoPanoramaCameraImpl.IsCapturedPictureFromEngine")
        /**
         * NV21 copy of the newest processed picture frame; stopEngine uses it when the engine
         * gives an empty clipping rect and releases it at the end.
         */
        internal val EXTRA_LATEST_PICTURE_IMAGE = Camera.ExtraKey.create<Image>("MorphoPanoramaCameraImpl.LatestPictureImage")
        internal val EXTRA_PANORAMA_CAPTURE_RESULT = Camera.ExtraKey.create<PanoramaCamera.CaptureResult>("MorphoPanoramaCameraImpl.PanoramaCaptureResult")
        private val EXTRA_TOTAL_CAPTURE_RESULT = Camera.ExtraKey.create<TotalCaptureResult>("MorphoPanoramaCameraImpl.TotalCaptureResult")
        private const val IMAGE_FORMAT = "YVU420_SEMIPLANAR"
        /**
         * With 20 queued samples the 21st removes the oldest, so setGyroscopeDataNative never gets
         * more than 20 entries per frame.
         */
        private const val MAX_FUSION_GYRO_DATA_COUNTS = 20
        /**
         * Caps on pool bitmaps created from scratch; when a pool has no free bitmap and its cap is
         * reached, the incoming frame is released unprocessed.
         */
        private const val MAX_PICTURE_IMAGE_BITMAP_COUNT = 2
        private const val MAX_PREVIEW_IMAGE_BITMAP_COUNT = 2
        /**
         * Locks guarding latestPictureImage and latestPreviewImage, which are written by frame
         * callbacks and taken by the worker thread.
         */
        internal val SYNC_PICTURE_IMAGE = Any()
        private val SYNC_PREVIEW_IMAGE = Any()
        /**
         * Shared by every instance and created on first use; it runs preview conversion, picture
         * attaching, engine calls and gyro callbacks, and supplies the RenderScript context.
         */
        val WORKER_THREAD: RenderScriptHandlerThread by lazy(MorphoPanoramaWorkerThreadFactory)

        /**
         * Engine direction codes for Params.direction; onPrepareCapturing maps RIGHT to
         * DIRECTION_VERTICAL_UP, LEFT to DIRECTION_VERTICAL_DOWN and UNDEFINED to
         * DIRECTION_VERTICAL.
         */
        private const val DIRECTION_AUTO = 0
        private const val DIRECTION_VERTICAL = 1
        private const val DIRECTION_HORIZONTAL = 2
        private const val DIRECTION_VERTICAL_UP = 3
        private const val DIRECTION_VERTICAL_DOWN = 4
        private const val DIRECTION_HORIZONTAL_LEFT = 5
        private const val DIRECTION_HORIZONTAL_RIGHT = 6
        /**
         * Passed to endNative: stopEngine picks CANCEL below 1e-5 degrees, MAKE_360 at 360 and
         * NOT_MAKE_360 in between.
         */
        private const val END_MODE_MAKE_360 = 0
        private const val END_MODE_NOT_MAKE_360 = 1
        private const val END_MODE_CANCEL = 2
        /**
         * Fractions of the picture size, turned into pixel limits per capture: with a 4000x3000
         * picture the pitch limits become 320 to enter and 120 to leave the move-up or move-down
         * suggestion and 640 to stop, and the move-too-fast limit is 3000 * 0.15 = 450.
         */
        private const val THRESHOLD_PITCH_TOO_MUCH_ENTER = 0.08f
        private const val THRESHOLD_PITCH_TOO_MUCH_EXIT = 0.03f
        private const val THRESHOLD_PITCH_TOO_MUCH_STOP = 0.16f
        private const val THRESHOLD_MOVE_TOO_FAST_STOP = 0.15f
        /**
         * Unlike the others this is in degrees, compared directly with the gap between the current
         * total angle and the extreme total kept for the chosen direction.
         */
        private const val THRESHOLD_BACKWARD_STOP = 7.0f

        // Default engine settings
        private const val DEFAULT_CALCSEAM_PIXNUM = 0
        /**
         * Sent to the engine before startNative; the seam pixel count and deform flag only when
         * FEATURE_USE_HIGH_QUALITY_STITCHING_EFFECT is true.
         */
        private const val DEFAULT_USE_DEFORM = false
        private const val DEFAULT_USE_LUMINANCE_CORRECTION = false
        private const val DEFAULT_Z_ROTATION_COEFF = 0.95
        private const val DEFAULT_UNSHARP_STRENGTH = 1024
        private const val DEFAULT_NOISE_REDUCTION_MODE = 2

        /**
         * Also sent before startNative, on every capture, whatever the stitching-quality feature
         * says.
         */
        private const val DEFAULT_DRAW_THRESHOLD = 1.0
        private const val DEFAULT_SEAM_SEARCH_RATIO = 0.0
        private const val DEFAULT_ROTATION_RATIO = 0.96

        // Stream config modes
        private val STREAM_CONFIG_MODE_PANORAMA_MODE = if (HardwarePlatform.current >= HardwarePlatform.SM8250)
            /**
             * Session type claimed in onSelectCaptureSessionType; the value depends on whether
             * HardwarePlatform.current is at least SM8250.
             */
            0xA003
        else
            0x8003

        // Features.
        private val FEATURE_DEFAULT_SHRINK_RATIO = Feature.create("MorphoPanoramaCamera.DefaultShrinkRatio")
        /**
         * When true, onStopCapturing calls abortCaptures; otherwise it calls stopRepeating.
         */
        internal val FEATURE_IS_ABORT_CAPTURES_ENABLED = Feature.create("MorphoPanoramaCamera.IsAboutCapturesEnabled")
        /**
         * Read with a 5000 ms default in processPictureFrame; frames without a center point are
         * skipped until that time has passed since onPrepareCapturing.
         */
        private val FEATURE_TIMEOUT_GET_CENTER_POINT = Feature.create("MorphoPanoramaCamera.TimeoutGetCenterPoint")
        private val FEATURE_USE_HIGH_QUALITY_STITCHING_EFFECT = Feature.create("MorphoPanoramaCamera.UseHighQualityStitchingEffect")
    }


    // Private fields.
    private var attachedFrameIndex = 0
    /**
     * Current [x, y] engine center, overwritten by getCurrentCenterNative for every attached
     * frame; x is measured against outputSize[0].
     */
    private val attachCenterPoint = DoubleArray(2)
    /**
     * [x, y] of the first center of a capture; both near zero means not yet set, which
     * onPrepareCapturing restores by zeroing it.
     */
    private val attachCenterPointStart = DoubleArray(2)
    private var backwardXStart: Float? = null
    /**
     * Starts as the default direction; when UNDEFINED, the first usable center point decides LEFT
     * or RIGHT.
     */
    private var direction = PanoramaCamera.Direction.UNDEFINED
    private var enginePreviewBitmap: Bitmap? = null
    /**
     * Plain ArrayDeque without locking; it is only touched on WORKER_THREAD, where the gyro
     * listener is registered and frames are processed.
     */
    private val gyroDataQueue = ArrayDeque<SensorData>()
    /**
     * elapsedRealtime at capture preparation, the base for the center-point timeout.
     */
    private var getCenterPointStartTime = 0L
    /**
     * True from onCapture until onReleaseCaptureResources; while true, preview frames are dropped
     * and engine frames drive previewPicture.
     */
    private var isCapturing = false
    private var isFirstPictureFrame = false
    /**
     * Only changed on WORKER_THREAD: turned on by onPrepareStartingPreview, off by
     * onReleasePreviewResources, and checked first in processPreviewFrame.
     */
    private var isProcessPreviewFrameEnabled = false
    /**
     * 0 means no previous gyro sample, so the next sample only records its time.
     */
    private var latestGyroUpdatedTime = 0L
    /**
     * Newest unprocessed picture frame, at most one; guarded by SYNC_PICTURE_IMAGE and taken by
     * processPictureFrame.
     */
    internal var latestPictureImage: Image? = null
    private var latestPreviewImage: Image? = null
    /**
     * 3A lock handles taken in onPrepareCapturing and closed in onReleaseCaptureResources.
     */
    private var lock3AHandles = Handle.INVALID
    /**
     * RenderScript input allocation for the rotated NV21 bytes; rebuilt only when the byte size
     * changes and destroyed in onReleasePreviewResources.
     */
    private var nv21Allocation: Allocation? = null
    /**
     * Reused copy buffer for NV21 bytes, shared by preview and picture processing, which both run
     * on WORKER_THREAD; attachNative reads it.
     */
    private var nv21ByteArray = emptyByteArray()
    private var nv21ToRgbaScript: ScriptIntrinsicYuvToRGB? = null
    /**
     * Engine output image size [width, height] from getOutputImageSizeNative; used to size preview
     * bitmaps and judge direction and coverage.
     */
    private val outputSize = IntArray(2)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Picture-frame pool: consumed holds free bitmaps, produced holds bitmaps with fresh engine
     * previews waiting for updatePreviewPicture; concurrent deques because worker and dependency
     * threads both use them.
     */
    private val pictureFrameBitmapConsumed = ConcurrentLinkedDeque<PictureFrame>()
    private val pictureFrameBitmapProduced = ConcurrentLinkedDeque<PictureFrame>()
    /**
     * Number of pool bitmaps created from scratch, capped by MAX_PICTURE_IMAGE_BITMAP_COUNT; a
     * replacement for a wrongly sized bitmap does not add to it.
     */
    private var pictureFrameBitmapCounts = 0
    /**
     * Screen width by scaled engine height, set when the engine starts; while empty, picture
     * frames are released unprocessed.
     */
    private val pictureFrameBitmapSize = MutableSize()
    private var pictureFrameReader: ImageReader? = null
    /**
     * Gyro degrees gathered since the last processed picture frame; processPictureFrame reads it
     * and resets it to 0.
     */
    private var partialRotatedAngle = 0.0f
    /**
     * Preview-frame pool with the same free and produced roles as the picture-frame pool, capped
     * by MAX_PREVIEW_IMAGE_BITMAP_COUNT.
     */
    private val previewFrameBitmapConsumed = ConcurrentLinkedDeque<Bitmap>()
    private val previewFrameBitmapProduced = ConcurrentLinkedDeque<Bitmap>()
    private var previewFrameBitmapCounts = 0
    /**
     * Created per capture in onPrepareCapturing, bound to that capture's params, and cancelled and
     * cleared in onReleaseCaptureResources.
     */
    private var processPictureFrameOperation: UniqueDispatcherOperation? = null
    /**
     * Created once and bound to processPreviewFrame on WORKER_THREAD.
     */
    private val processPreviewFrameOperation = UniqueDispatcherOperation(WORKER_THREAD, this::processPreviewFrame)
    private var rotatedNv21ByteArray = emptyByteArray()
    /**
     * Scaled preview size with sides swapped, matching the 90-degree rotation done before RGBA
     * conversion.
     */
    private val rotatedPreviewFrameSize = MutableSize(0, 0)
    private var scaledNv21ByteArray = emptyByteArray()
    private val scaledPreviewFrameSize = MutableSize(0, 0)
    /**
     * Forwards each gyro event's timestamp and values to onGyroDataUpdated; accuracy changes are
     * ignored.
     */
    internal val sensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }

        override fun onSensorChanged(event: SensorEvent) {
            this@MorphoPanoramaCameraImpl.onGyroDataUpdated(event.timestamp, event.values)
        }
    }
    /**
     * Pixel thresholds derived from the picture size in onPrepareCapturing; zero until the engine
     * has started.
     */
    private var thresholdPitchTooMuchEnter = 0.0f
    private var thresholdPitchTooMuchExit = 0.0f
    private var thresholdPitchTooMuchStop = 0.0f
    private var thresholdMovingTooFastStop = 0.0f
    private var rgbaAllocation: Allocation? = null


    // Private properties.
    internal val sensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    // Properties.
    @ThreadSafe
    override val supportedDirections = setOf(PanoramaCamera.Direction.LEFT, PanoramaCamera.Direction.RIGHT, PanoramaCamera.Direction.UNDEFINED)
    @ThreadSafe
    override var previewPicture: Bitmap? = null
        internal set
    @ThreadSafe
    override var previewPictureBounds: Rect? = null
        internal set


    // Builder of camera interface.
    class Builder : AbstractCameraInterfaceBuilder<MorphoPanoramaCameraImpl>(MorphoPanoramaCameraImpl::class.java) {

        // Build camera interface.
        override fun build(camera: Camera): MorphoPanoramaCameraImpl? {
            // check camera
            if (camera !is Camera2 || camera !is OPCameraCore)
                // No interface is built unless the camera is both Camera2 and OPCameraCore, faces
                // back, has the default lens type and primary role, and is not special-mode-only.
                return null
            if (camera.lensFacing != CameraInfo.LensFacing.BACK)
                return null
            if (camera.lensType != CameraInfo.LensType.DEFAULT
                    || camera.role != CameraInfo.Role.PRIMARY
                    || camera.isSpecialModeOnly)
                return null

            // create interface
            return MorphoPanoramaCameraImpl(camera)
        }
    }


    /**
     * Called when checking for supporting on current device.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true


    /**
     * Called to process one capture request.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // check state
        if (!this.isEnabled)
            // A disabled interface leaves capture untouched; otherwise the first request of the
            // first group is made repeating on this interface's dispatcher handler, so picture
            // frames keep flowing until stopRepeating or abortCaptures.
            return OperationResult.NONE

        // do capturing
        captureSession.setRepeatingRequest(captureRequests[0][0], captureCallback, this.dispatcher.handler)

        // update params
        params.extras.set(EXTRA_CAPTURE_ACTION_HANDLE, captureActionHandle)
        // The session and request are kept for onCaptureCompleted, which stops the repeating
        // request, and for stopEngine, which needs the request with a TotalCaptureResult to
        // enqueue the final picture.
        params.extras.set(EXTRA_CAPTURE_REQUEST, captureRequests[0][0])
        params.extras.set(EXTRA_CAPTURE_SESSION, captureSession)
        this.core.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)

        // update state
        this.isCapturing = true

        // IN_PROGRESS: the stored handle is closed later, for example by processPictureFrame once
        // the engine reports a capture result.
        return OperationResult.IN_PROGRESS
    }


    /**
     * Called when capture completed.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // check state
        if (!this.isEnabled)
            return

        // stop panorama repeating request
        params.extras.get(EXTRA_CAPTURE_SESSION)?.also { session ->
            CameraDeviceThread.current().dispatcher.post(DispatcherPriority.SEND) {
                // Posted with SEND priority to the dispatcher of CameraDeviceThread.current();
                // captures without a stored session stop nothing here.
                session.stopRepeating()
            }
        }

        // resume preview
        this.core.requestSendPreviewRequest(this)
    }


    /**
     * Called when camera interface disabled.
     */
    @AccessOnDependencyThread
    override fun onDisabled() {
        // Picture sizes are invalidated before the base disable and again after enabling, since
        // onSelectPictureSizes only answers while enabled.
        this.core.invalidatePictureSizes()
        super.onDisabled()
    }


    /**
     * Called when camera interface enabled.
     */
    @AccessOnDependencyThread
    override fun onEnabled() {
        super.onEnabled()
        this.core.invalidatePictureSizes()
    }


    /**
     * Called when enabling camera interface.
     */
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        if (super.onEnabling() == OperationResult.FAILED)
            return OperationResult.FAILED

        // Each disable handle is added to enablingResources, with Handle.INVALID where an
        // interface is missing; this turns off multi-picture capture, capture decision, zoom, HDR,
        // flash and screen flash for as long as enablingResources keeps the handles.
        this.enablingResources += (this.core as Camera2Core).disableMultiPictureCapture()
        this.enablingResources += (this.core as OPCameraCore).disableCaptureDecision(TAG)
        this.enablingResources += asInterface(ZoomCamera::class.java)?.disable() ?: Handle.INVALID
        this.enablingResources += asInterface(HdrCamera::class.java)?.disable() ?: Handle.INVALID
        this.enablingResources += asInterface(FlashCamera::class.java)?.disable() ?: Handle.INVALID
        this.enablingResources += asInterface(ScreenFlashCamera::class.java)?.disable() ?: Handle.INVALID

        return OperationResult.SUCCEEDED
    }


    // Called when gyro data updated.
    @AccessOnWorkerThread
    fun onGyroDataUpdated(timestamp: Long, values: FloatArray) {
        // update queue
        this.gyroDataQueue.add(SensorData(timestamp, values))
        // Keeps only the 20 newest samples for the engine.
        if (this.gyroDataQueue.size > MAX_FUSION_GYRO_DATA_COUNTS)
            this.gyroDataQueue.remove()

        // update angle (radians to degrees, nanoseconds to seconds)
        if (this.latestGyroUpdatedTime > 0)
            // values[1] is the y-axis rate in rad/s; with 0.5 rad/s and 20,000,000 ns since the
            // last sample, 0.5 * 57.29578 * 0.02 adds about 0.573 degrees.
            this.partialRotatedAngle += values[1] * 57.29578f * ((timestamp - this.latestGyroUpdatedTime) / 1000000000.0f)
        this.latestGyroUpdatedTime = timestamp
    }

    /**
     * Called after a new frame was captured.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, localIndex: Int,
                                        request: CaptureRequest, result: TotalCaptureResult,
                                        frame: Image, flags: Int): OperationResult {
        // check state
        if (params.extras.get(EXTRA_CAPTURE_ACTION_HANDLE) == null)
            // A frame is only processed for a capture started by onCapture.
            return OperationResult.NONE

        // cache result
        params.extras.set(EXTRA_TOTAL_CAPTURE_RESULT, result)

        // cache image
        synchronized(SYNC_PICTURE_IMAGE) {
            // The newest TotalCaptureResult is stored for stopEngine, and only the newest frame is
            // kept: a frame still waiting when the next arrives is released unprocessed, so a slow
            // worker skips frames instead of queueing them.
            this.latestPictureImage?.release()
            this.latestPictureImage = frame.shareOwnership()
        }

        // schedule processing
        this.processPictureFrameOperation?.schedule()

        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare a new capture summary.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // check state
        if (!params.extras.contains(EXTRA_CAPTURE_ACTION_HANDLE))
            return

        // set angle
        summaryBuilder[PanoramaCamera.SUMMARY_CAPTURED_ANGLE] = params.extras.get(EXTRA_ANGLE_CAPTURED) ?: 0.0f

        // set offline processing flag
        summaryBuilder[Camera.SUMMARY_HAS_OFFLINE_PROCESSING] = false

        // set orientation
        if (params.extras.get(EXTRA_IS_CAPTURED_PICTURE_FROM_ENGINE) == true)
            // Engine output is reported with orientation 0; a fallback frame from
            // EXTRA_LATEST_PICTURE_IMAGE gets the difference to PROP_CAPTURE_ROTATION, PORTRAIT
            // when unset.
            summaryBuilder[Camera.SUMMARY_ORIENTATION] = 0
        else
            summaryBuilder[Camera.SUMMARY_ORIENTATION] = this.calculateOrientationDiff(this.get(Camera.PROP_CAPTURE_ROTATION)
                ?: Rotation.PORTRAIT)
    }

    /**
     * Called to prepare for starting panorama capturing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // create picture image processing operation
        this.processPictureFrameOperation = UniqueDispatcherOperation(WORKER_THREAD.dispatcher) {
            // Bound to this capture's params, so every picture frame is processed against the
            // engine and extras of this capture.
            this.processPictureFrame(params)
        }

        // prepare direction
        val defaultDirection = if (OOSVersion.current >= OOSVersion.OOS_11)
            // From OOS_11 on the direction starts undecided and the first frame chooses LEFT or
            // RIGHT; before that it is fixed to RIGHT.
            PanoramaCamera.Direction.UNDEFINED
        else
            PanoramaCamera.Direction.RIGHT
        // Both default choices are in supportedDirections, so with the current set this check does
        // not fail.
        if (supportedDirections.contains(defaultDirection) == false) {
            Log.e(TAG, "onPrepareCapturing() - Unsupported direction : $defaultDirection")
            return OperationResult.FAILED
        }

        // initialize engine
        val morpho = this
        // Engine setup runs on WORKER_THREAD, where all engine calls happen; the returned value is
        // 0L when the message could not be posted.
        val initEngineResult = WORKER_THREAD.dispatcher.post {
            // create engine
            val engine = morpho.createNativeEngine()
            // Stored right away, so a later stopEngine finds it whether or not initialization
            // succeeds.
            params.extras.set(EXTRA_ENGINE, engine)

            // get picture size
            val pictureSize = morpho.get(Camera.PROP_REQUESTED_PICTURE_SIZE) ?: throw IllegalStateException("Empty requested picture size")

            // initialize engine
            val nativeParams = Params()
            nativeParams.direction = when (defaultDirection) {
                PanoramaCamera.Direction.RIGHT -> DIRECTION_VERTICAL_UP
                PanoramaCamera.Direction.LEFT -> DIRECTION_VERTICAL_DOWN
                PanoramaCamera.Direction.UNDEFINED -> DIRECTION_VERTICAL
                else -> {
                    Log.e(TAG, "onPrepareCapturing() - $defaultDirection is not implemented yet")
                    DIRECTION_VERTICAL
                }
            }
            nativeParams.inputHeight = pictureSize.height
            nativeParams.inputWidth = pictureSize.width
            nativeParams.targetHeight = 0
            nativeParams.targetWidth = 0
            val viewAngles = this.calculateViewAngles()
            nativeParams.frameHorizontalViewAngle = viewAngles[0].toDouble()
            nativeParams.frameVerticalViewAngle = viewAngles[1].toDouble()
            nativeParams.inputFormat = IMAGE_FORMAT
            nativeParams.outputFormat = IMAGE_FORMAT
            nativeParams.outputRotation = 90
            nativeParams.preferredResultViewAngle = this.targetViewAngle.toDouble()
            val resultFlags: Int
            if (!morpho.initializeNativeEngine(engine, nativeParams)) {
                Log.e(TAG, "onPrepareCapturing() - Fail to initialize native engine")
                // The failure travels as FLAG_FAILED when the preparation handle is closed below;
                // engine settings are skipped, but gyro registration and state resets still run.
                resultFlags = CameraCore.FLAG_FAILED
            }
            else {
                if (PanoramaCamera.FEATURE_PROFILE_ENGINE_INFO.getBoolean())
                    Log.v(TAG, "[PROFILE_PANORAMA_ENGINE] Engine initialized, engine : $engine, params : $nativeParams")

                // set motion detection mode
                if (FEATURE_USE_HIGH_QUALITY_STITCHING_EFFECT.isTrue) {
                    morpho.setCalcseamPixnumNative(engine, DEFAULT_CALCSEAM_PIXNUM)
                    morpho.setUseDeformNative(engine, DEFAULT_USE_DEFORM)
                    morpho.setMotionDetectionModeNative(engine, MotionDetectionMode.HIGH_QUALITY)
                }
                else
                    morpho.setMotionDetectionModeNative(engine, MotionDetectionMode.FAST)

                // start engine
                morpho.setShrinkRatioNative(engine, FEATURE_DEFAULT_SHRINK_RATIO.getDouble())
                morpho.setDrawThresholdNative(engine, DEFAULT_DRAW_THRESHOLD)
                morpho.setUnsharpStrengthNative(engine, DEFAULT_UNSHARP_STRENGTH)
                morpho.setZRotationCoeffNative(engine, DEFAULT_Z_ROTATION_COEFF)
                morpho.setUseLuminanceCorrectionNative(engine, DEFAULT_USE_LUMINANCE_CORRECTION)
                morpho.setNoiseReductionParamNative(engine, DEFAULT_NOISE_REDUCTION_MODE)
                morpho.setSeamSearchRatioNative(engine, DEFAULT_SEAM_SEARCH_RATIO)
                morpho.setRotationRatioNative(engine, DEFAULT_ROTATION_RATIO)
                morpho.startNative(engine)
                morpho.getOutputImageSizeNative(engine, this.outputSize)
                val screenSize = morpho.onePlusCamera.get(OnePlusCamera.PROP_SCREEN_SIZE)
                // The preview bitmap keeps the engine output aspect at screen width: output
                // 8000x1600 on a 1080-wide screen gives 1080 x (1600 * 1080 / 8000) = 1080x216,
                // which is also sent to setPreviewImageSizeNative.
                this.pictureFrameBitmapSize.set(screenSize.width, this.outputSize[1] * screenSize.width / this.outputSize[0])
                morpho.setPreviewImageSizeNative(engine, this.pictureFrameBitmapSize.width, this.pictureFrameBitmapSize.height)

                // update settings
                this.thresholdMovingTooFastStop = pictureSize.height * THRESHOLD_MOVE_TOO_FAST_STOP
                this.thresholdPitchTooMuchEnter = pictureSize.width * THRESHOLD_PITCH_TOO_MUCH_ENTER
                this.thresholdPitchTooMuchExit = pictureSize.width * THRESHOLD_PITCH_TOO_MUCH_EXIT
                this.thresholdPitchTooMuchStop = pictureSize.width * THRESHOLD_PITCH_TOO_MUCH_STOP
                if (PanoramaCamera.FEATURE_PROFILE_ENGINE_INFO.getBoolean())
                    Log.d(TAG, "[PROFILE_PANORAMA_ENGINE] Engine started, engine : $engine, output image size : ${this.outputSize.contentToString()}, preview image size : ${this.pictureFrameBitmapSize}")
                resultFlags = 0
            }

            // initialize capture data
            this.sensorManager.registerListener(this.sensorEventListener, this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME, WORKER_THREAD.dispatcher.handler) // register gyro sensor
            this.direction = defaultDirection
            this.backwardXStart = null
            this.attachedFrameIndex = 0
            this.partialRotatedAngle = 0.0f
            this.latestGyroUpdatedTime = 0
            // Per-capture state is reset in the same worker task as engine setup.
            this.isFirstPictureFrame = true
            (0 until 2).forEach { i ->
                this.attachCenterPoint[i] = 0.0
                this.attachCenterPointStart[i] = 0.0
            }

            this.getCenterPointStartTime = SystemClock.elapsedRealtime()

            // report preparation result
            this.dispatcher.post(resultFlags) { flags ->
                handle.close(flags)
            }
        }
        if (initEngineResult == 0L) {
            Log.e(TAG, "onPrepareCapturing() - Fail to dispatch initializing message")
            return OperationResult.FAILED
        }

        // lock 3A
        val lock3AHandles = HandleSet()
        this.asInterface(FocusControlCamera::class.java)?.also {
            if (!it.isFocusLockingOrLocked)
                lock3AHandles.addHandle(it.lockFocus())
        }
        this.asInterface(ExposureControlCamera::class.java)?.also {
            if (!it.isExposureLockingOrLocked)
                lock3AHandles.addHandle(it.lockMetering())
        }
        this.asInterface(WhiteBalanceControlCamera::class.java)?.also {
            if (!it.isWhiteBalanceLocked)
                lock3AHandles.addHandle(it.lockWhiteBalance())
        }
        this.lock3AHandles = lock3AHandles

        // update initial properties
        this.setReadOnly(PanoramaCamera.PROP_ATTACHING_CENTER_Y_DIFF, 0.0f)
        // An undecided direction asks the user to move either way; a fixed direction starts
        // without a suggestion.
        this.setReadOnly(PanoramaCamera.PROP_CAPTURE_SUGGESTION, when (defaultDirection) {
            PanoramaCamera.Direction.UNDEFINED -> PanoramaCamera.CaptureSuggestion.MOVE_LEFT_OR_RIGHT
            else -> PanoramaCamera.CaptureSuggestion.NONE
        })
        this.setReadOnly(PanoramaCamera.PROP_DIRECTION, defaultDirection)

        // listen for picture frame
        this.pictureFrameReader?.setListener({ frame ->
            this.core.enqueueCapturedPictureFrame(params, frame)
        }, this.core.imageHandlerThread.dispatcher)

        // IN_PROGRESS: the handle closes from the worker once engine setup ends; meanwhile the
        // reader listener set just above hands each frame, with these params, to
        // core.enqueueCapturedPictureFrame.
        return OperationResult.IN_PROGRESS
    }


    /**
     * Called when preparing to start new preview.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // enable preview frame processing
        WORKER_THREAD.dispatcher.post {
            // Posted before the state check, so preview processing is turned on even for a
            // disabled interface; the flag is written only on WORKER_THREAD.
            this.isProcessPreviewFrameEnabled = true
        }

        // check state
        if(this.isDisabled)
            return OperationResult.NONE

        // create picture frame reader
        val previewSize = this.get(Camera.PROP_REQUESTED_PICTURE_SIZE)
        if (previewSize != null) {
            // A three-image YUV_420_888 reader at the requested picture size becomes the picture
            // stream in onPrepareStreams and supplies panorama frames during capture.
            this.pictureFrameReader = ImageReader(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 3)
        }
        else {
            Log.e(TAG, "onPrepareStartingPreview() - No picture size")
            return OperationResult.FAILED
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare input and output streams.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // add picture frame stream
        this.pictureFrameReader?.also {
            // The reader's surface replaces any other picture stream; without a reader the streams
            // are left as they are.
            outputStreams.removePictureStreams()
            outputStreams.add(OutputStreamInfo(it.surface, it.size,
                    it.format, OutputStreamUsage.PICTURE))
            return OperationResult.SUCCEEDED
        }

        return OperationResult.NONE
    }

    /**
     * Called when receiving a new preview frame.
     */
    @AccessOnWorkerThread
    override fun onPreviewFrameReceived(frame: Image, state: Camera.Extras) {
        // check state
        if (!this.isEnabled)
            return

        // While capturing, a pending preview frame is released and its scheduled processing
        // cancelled; new preview frames are not cached.
        if (this.isCapturing) {
            // drop pending preview image while capturing
            if (this.latestPreviewImage != null) {
                synchronized(SYNC_PREVIEW_IMAGE) {
                    this.latestPreviewImage?.release()
                    this.latestPreviewImage = null
                }
                this.processPreviewFrameOperation.cancel()
            }
            return
        }

        // cache image
        synchronized(SYNC_PREVIEW_IMAGE) {
            // Latest-only cache as for picture frames: an older unprocessed frame is released.
            this.latestPreviewImage?.release()
            this.latestPreviewImage = frame.shareOwnership()
        }

        // schedule processing
        this.processPreviewFrameOperation.schedule()
    }

    /**
     * Called when preview state changed.
     */
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // Native libraries are loaded whenever preview starts while enabled, which must happen
        // before any external engine function runs.
        if (newState == OperationState.STARTED && this.isEnabled)
            loadNativeLibraries()
    }

    /**
     * Called when releasing all capture resources.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // update state
        this.isCapturing = false

        // release picture image processing operation
        this.processPictureFrameOperation?.cancel()
        // Cancelling and clearing the operation stops picture work being scheduled for a finished
        // capture.
        this.processPictureFrameOperation = null

        // unlock 3A
        this.lock3AHandles.close()

        // reset frame listener
        this.pictureFrameReader?.setListener(null, null)

        // notify capture completed
        val captureResult = params.extras.get(EXTRA_PANORAMA_CAPTURE_RESULT) ?: PanoramaCamera.CaptureResult.SUCCESS
        // No stored result means the capture ended without a stop reason, reported as SUCCESS.
        this.raise(PanoramaCamera.EVENT_CAPTURE_COMPLETED, PanoramaCamera.CaptureCompletedEventArgs(captureResult))

        // release engine
        WORKER_THREAD.dispatcher.post {
            // If an earlier stopEngine already cleared EXTRA_ENGINE this returns at once;
            // otherwise the engine is torn down with isStoppingPreview true, which keeps the
            // picture out of the core queue, and the returned image is not used here.
            this.sensorManager.unregisterListener(this.sensorEventListener)
            this.gyroDataQueue.clear()
            this.stopEngine(params, true)
        }
    }

    /**
     * Called when releasing all preview resources.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // release preview frame resources
        if(this.isEnabled) {
            // invoke blocks this thread up to 3000 ms while the worker releases the pending frame
            // and its RenderScript buffers, which only the worker uses; on timeout only an error
            // is logged and the rest of the cleanup still runs.
            if (WORKER_THREAD.dispatcher.invoke(3000L) {
                        Log.d(TAG, "onReleasePreviewResources() - Waiting for processing")
                        synchronized(SYNC_PREVIEW_IMAGE) {
                            this.latestPreviewImage?.release()
                            this.latestPreviewImage = null
                        }
                        // Resetting the count lets new preview bitmaps be created after the pools
                        // are cleared below.
                        this.previewFrameBitmapCounts = 0
                        this.nv21Allocation?.also {
                            it.destroy()
                            this.nv21Allocation = null
                        }
                        this.rgbaAllocation?.also {
                            it.destroy()
                            this.rgbaAllocation = null
                        }
                        this.nv21ByteArray = emptyByteArray()
                        this.scaledNv21ByteArray = emptyByteArray()
                        this.rotatedNv21ByteArray = emptyByteArray()
                        this.isProcessPreviewFrameEnabled = false
                    }) Log.d(TAG, "onReleasePreviewResources() - Waiting for processing completed") else Log.e(TAG, "onReleasePreviewResources() - Waiting for processing timeout")
        }
        // Pools, reader and preview picture are dropped after the worker step, and listeners are
        // told the preview picture is now null.
        this.processPreviewFrameOperation.cancel()
        this.previewFrameBitmapConsumed.clear()
        this.previewFrameBitmapProduced.clear()
        this.pictureFrameReader?.release()
        this.pictureFrameReader = null
        this.previewPicture = null
        this.previewPictureBounds = null
        this.raise(PanoramaCamera.EVENT_PREVIEW_PICTURE_UPDATED, EventArgs.EMPTY)

        // super
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    /**
     * Called to select preview capture session type.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // select
        val sessionType = sessionTypeRef.get()
        if (sessionType != null) {
            if (sessionType == STREAM_CONFIG_MODE_PANORAMA_MODE)
                return OperationResult.SUCCEEDED

            Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionType")
            return OperationResult.FAILED
        }
        sessionTypeRef.set(STREAM_CONFIG_MODE_PANORAMA_MODE)

        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select picture capture streams.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (this.isDisabled) {
            return OperationResult.NONE
        }

        // select panorama picture streams
        this.pictureFrameReader?.surface?.also { surface ->
            for (stream in availableStreams) {
                // Matched by surface identity, so only the stream created for pictureFrameReader
                // is chosen.
                if (stream.surface === surface) {
                    selectedStreams.removePictureStreams()
                    selectedStreams.add(stream)
                    return OperationResult.SUCCEEDED
                }
            }
            return OperationResult.NONE
        }

        return OperationResult.NONE
    }

    /**
     * Called to select actual picture sizes supported by this camera.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // select
        val actualPictureSizes = this.core.streamConfigurationMap.getOutputSizes(android.media.ImageReader::class.java)
        if (actualPictureSizes != null) {
            selectedSizes.addAll(actualPictureSizes)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.FAILED
    }

    /**
     * Called to select picture stream format.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // select
        val format = formatRef.get()
        // Same rule as the session type: an earlier YUV_420_888 choice is accepted, any other
        // format fails, and an empty choice is set.
        if (format != null) {
            if (format == ImageFormat.YUV_420_888)
                return OperationResult.SUCCEEDED

            Log.e(TAG, "onSelectPictureStreamFormat() - Picture format has been set to $format")
            return OperationResult.FAILED
        }
        formatRef.set(ImageFormat.YUV_420_888)

        return OperationResult.SUCCEEDED
    }

    /**
     * Called to send new preview request.
     */
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession,
                                      params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder,
                                      captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback,
                                      isSingleCapture: Boolean): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE
        // During capture the repeating request from onCapture stays active and this reports
        // SUCCEEDED without adding requests; otherwise NONE.
        if (!this.isCapturing)
            return OperationResult.NONE

        return OperationResult.SUCCEEDED
    }

    /**
     * Raise event; also used by the helper classes of this package.
     */
    public override fun <TArgs : EventArgs> raise(key: EventKey<TArgs>, e: TArgs) = super.raise(key, e)

    /**
     * Called to stopping capturing.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
        // check state
        if (!params.extras.contains(EXTRA_CAPTURE_ACTION_HANDLE))
            return OperationResult.NONE

        // stop capturing
        WORKER_THREAD.dispatcher.post {
            // stop panorama request
            if (FEATURE_IS_ABORT_CAPTURES_ENABLED.isTrue)
                // Runs on WORKER_THREAD, serialized with frame processing and other engine calls.
                captureSession.abortCaptures()
            else
                captureSession.stopRepeating()

            // drop pending picture frame
            synchronized(SYNC_PICTURE_IMAGE) {
                // Dropping the pending frame leaves processPictureFrame nothing more to attach.
                this.latestPictureImage?.release()
                this.latestPictureImage = null
            }

            // stop engine and enqueue result
            this.stopEngine(params)
        }
        // stopEngine here enqueues the final picture, since isStoppingPreview defaults to false;
        // IN_PROGRESS leaves the handle open.
        return OperationResult.IN_PROGRESS
    }

    // Called when processing captured picture frame.
    @AccessOnWorkerThread
    private fun processPictureFrame(params: Camera.CaptureParams) {
        // get picture frame image
        val frame = synchronized(SYNC_PICTURE_IMAGE) {
            // Takes the frame and clears the field under the lock, so each frame is processed
            // once; null means nothing is pending.
            this.latestPictureImage.also {
                this.latestPictureImage = null
            }
        } ?: return

        // get engine
        val engine = params.extras.get(EXTRA_ENGINE)
        // A null engine means stopEngine already ran, so late frames are just released.
        if (engine == null) {
            frame.release()
            return
        }

        // check state
        if (this.pictureFrameBitmapSize.isEmpty()) {
            // The size is only set after the engine starts.
            Log.w(TAG, "processPictureFrame() - Invalid picture frame size")
            frame.release()
            return
        }

        // get frame bitmap
        var frameBitmap = this.pictureFrameBitmapConsumed.poll()
        // Free bitmaps are reused; a new one is created only below MAX_PICTURE_IMAGE_BITMAP_COUNT,
        // otherwise the frame is dropped. A reused bitmap of the wrong size is replaced without
        // changing the count.
        if (frameBitmap == null) {
            if (this.pictureFrameBitmapCounts >= MAX_PICTURE_IMAGE_BITMAP_COUNT) {
                frame.release()
                return
            }
            ++this.pictureFrameBitmapCounts
            frameBitmap = PictureFrame(Bitmap.createBitmap(this.pictureFrameBitmapSize.width, this.pictureFrameBitmapSize.height, Bitmap.Config.ARGB_8888))
        } else if (frameBitmap.bitmap.width != this.pictureFrameBitmapSize.width
            || frameBitmap.bitmap.height != this.pictureFrameBitmapSize.height) {
            frameBitmap = PictureFrame(Bitmap.createBitmap(this.pictureFrameBitmapSize.width, this.pictureFrameBitmapSize.height, Bitmap.Config.ARGB_8888))
        }

        // print frame
        val startTime = SystemClock.elapsedRealtime()
        if (PanoramaCamera.FEATURE_PROFILE_PANORAMA_FRAME.getBoolean())
            Log.d(TAG, "processPictureFrame() - Start")
        // Sleeps on the worker thread when FEATURE_SLOW_FRAME_PROCESSING_DELAY is positive,
        // delaying this frame and everything queued behind it.
        val delayMillis = PanoramaCamera.FEATURE_SLOW_FRAME_PROCESSING_DELAY.getLong()
        if (delayMillis > 0) {
            Thread.sleep(delayMillis)
        }
        try {
            // get NV21 image
            val nv21 = frame.tryConvertToNV21()?.makeOwnershipShareable()
            if (nv21 != null) {
                try {
                    // cache latest picture
                    params.extras.get(EXTRA_LATEST_PICTURE_IMAGE)?.release()
                    params.extras.set(EXTRA_LATEST_PICTURE_IMAGE, nv21.shareOwnership())

                    // copy byte array
                    if (this.nv21ByteArray.size != nv21.byteCount)
                        // The buffer is reallocated only when the byte count changes; otherwise
                        // the bytes are read into the existing array.
                        this.nv21ByteArray = nv21.planes[0].buffer.toByteArray()
                    else
                        nv21.planes[0].buffer.get(this.nv21ByteArray)

                    // send gyro data
                    if (this.attachedFrameIndex > 0)
                        // Gyro data goes to the engine only after the first attached frame; the
                        // queue is cleared in both cases, so each frame gets the samples since the
                        // previous one.
                        this.setGyroscopeDataNative(engine, this.gyroDataQueue.toTypedArray())
                    this.gyroDataQueue.clear()
                    // Snapshot and reset the angle gathered since the last frame, so it is counted
                    // once.
                    val partialRotatedAngle = this.partialRotatedAngle
                    this.partialRotatedAngle = 0.0f

                    // process frame
                    val isPictureFrameProcessedRef = SimpleRef(false)
                    val captureSuggestionRef = SimpleRef<PanoramaCamera.CaptureSuggestion>(PanoramaCamera.CaptureSuggestion.NONE)
                    val stopRef = SimpleRef<PanoramaCamera.CaptureResult?>(null)
                    val result = this.processPictureFrame(engine, frameBitmap, nv21, params, partialRotatedAngle, isPictureFrameProcessedRef, captureSuggestionRef, stopRef)
                    // NONE means no center point yet; the inner method already returned the bitmap
                    // to the free pool.
                    if (result == OperationResult.NONE)
                        return
                    // Any set result, SUCCESS included, ends the capture: the engine is stopped on
                    // this thread and the final picture enqueued.
                    if (stopRef.get() != null) {
                        Log.w(TAG, "processPictureFrame() - Stop capture : " + stopRef.get())

                        // stop engine
                        this.stopEngine(params)

                        // recycle frame bitmap
                        this.pictureFrameBitmapConsumed.add(frameBitmap)

                        // stop capturing with the result
                        this.dispatcher.post {
                            // Stored on the dependency thread before the handle is closed, so
                            // onReleaseCaptureResources can read it for the completion event.
                            params.extras.set(EXTRA_PANORAMA_CAPTURE_RESULT, stopRef.get())
                            params.extras.get(EXTRA_CAPTURE_ACTION_HANDLE)?.close()
                        }
                        return
                    }
                    val captureSuggestion = captureSuggestionRef.get()
                    when (captureSuggestion) {
                        // A bitmap whose engine preview was updated goes to produced for display;
                        // otherwise, including the wrong-direction case, it returns to the free
                        // pool.
                        PanoramaCamera.CaptureSuggestion.MOVE_TO_CORRECT_DIRECTION -> this.pictureFrameBitmapConsumed.add(frameBitmap)
                        else -> {
                            // continue capture
                            if (isPictureFrameProcessedRef.get() == true)
                                this.pictureFrameBitmapProduced.add(frameBitmap)
                            else
                                this.pictureFrameBitmapConsumed.add(frameBitmap)
                        }
                    }

                    // update state
                    this.dispatcher.post {
                        // While capturing, the suggestion is published and a produced frame shown;
                        // after capture ends, one produced bitmap is moved back to the free pool
                        // instead.
                        if (this.isCapturing) {
                            this.setReadOnly(PanoramaCamera.PROP_CAPTURE_SUGGESTION, captureSuggestion)

                            // update preview picture if a processed frame is ready
                            if (this.pictureFrameBitmapProduced.isNotEmpty())
                                this.updatePreviewPicture()
                        }
                        else {
                            // only consume frame bitmap if capturing state end
                            this.pictureFrameBitmapProduced.poll()?.also {
                                this.pictureFrameBitmapConsumed.add(it)
                            }
                        }
                    }
                } finally {
                    nv21.release()
                }
            }
        } finally {
            frame.release()
        }
        if (PanoramaCamera.FEATURE_PROFILE_PANORAMA_FRAME.getBoolean())
            Log.d(TAG, "processPictureFrame() - End, spent : ${SystemClock.elapsedRealtime() - startTime}ms")
    }

    // Process one picture frame
    @AccessOnWorkerThread
    private fun processPictureFrame(engine: Long, bitmap: PictureFrame, nv21: Image, params: Camera.CaptureParams, gyroAngle: Float, isPictureFrameProcessedRef: Ref<Boolean>, captureSuggestionRef: Ref<PanoramaCamera.CaptureSuggestion>, captureResultRef: Ref<PanoramaCamera.CaptureResult?>): OperationResult {
        // attach frame
        if (!this.attachNative(engine, this.nv21ByteArray)) {
            Log.w(TAG, "processPictureFrame() - Fail to attach frame")
            captureResultRef.set(PanoramaCamera.CaptureResult.ATTACH_FAILED)
            return OperationResult.FAILED
        }

        // get center point
        var prevAttachedX = this.attachCenterPoint[0]
        // prevAttachedX, read just above, keeps the previous x for the move-too-fast check, since
        // the new center overwrites attachCenterPoint.
        if (!this.getCurrentCenterNative(engine, this.attachCenterPoint)) {
            Log.w(TAG, "processPictureFrame() - Fail to get current center")

            // fail if the center point cannot be got in time
            if (SystemClock.elapsedRealtime() - this.getCenterPointStartTime < FEATURE_TIMEOUT_GET_CENTER_POINT.getLong(5000L)) {
                // recycle frame bitmap
                this.pictureFrameBitmapConsumed.add(bitmap)
                // Within the FEATURE_TIMEOUT_GET_CENTER_POINT time, counted from
                // onPrepareCapturing with a 5000 ms default, the frame is skipped and its bitmap
                // freed; after it, the capture fails with ATTACH_FAILED.
                return OperationResult.NONE
            }

            Log.w(TAG, "processPictureFrame() - Timeout to get current center")
            captureResultRef.set(PanoramaCamera.CaptureResult.ATTACH_FAILED)
            return OperationResult.FAILED
        }

        // update center start point
        var isAttachedStartedWithWrongPosition = false
        // A zero start means this is the first center of the capture; it becomes the start, and
        // prevAttachedX is set to it so the first move check sees no motion.
        if (this.attachCenterPointStart[0] < 0.000001 && this.attachCenterPointStart[1] < 0.000001) {
            this.attachCenterPointStart[0] = this.attachCenterPoint[0]
            this.attachCenterPointStart[1] = this.attachCenterPoint[1]
            prevAttachedX = this.attachCenterPoint[0]

            // A first center near either end of the output width, by isCloseTo with 150, marks a
            // bad start; the direction is then left undecided and the capture stops with
            // PITCH_TOO_MUCH below.
            if (this.attachCenterPointStart[0].isCloseTo(
                    this.outputSize[0].toDouble(), 150.0) || this.attachCenterPointStart[0].isCloseTo(0.0, 150.0))
                isAttachedStartedWithWrongPosition = true
            else {
                if (this.direction == PanoramaCamera.Direction.UNDEFINED)
                    // A start left of the middle means sweeping right: with output width 8000, x =
                    // 1200 < 4000 gives RIGHT.
                    this.direction = if (this.attachCenterPointStart[0] < this.outputSize[0] / 2) { // attaching from left to right
                        PanoramaCamera.Direction.RIGHT
                    }
                    else { // attaching from right to left
                        PanoramaCamera.Direction.LEFT
                    }
                // Published on the dependency thread, where the other properties are set.
                this.dispatcher.post {
                    this.setReadOnly(PanoramaCamera.PROP_DIRECTION, this.direction)
                }
            }
        }

        // calculate attaching state
        val attachingCenterYDiff = (this.attachCenterPoint[1] - this.attachCenterPointStart[1]) / (this.outputSize[1] / 2)
        // Vertical drift as a fraction of half the output height: y 850 against a start of 800
        // with height 1600 gives 50 / 800 = 0.0625.
        this.dispatcher.post {
            this.setReadOnly(PanoramaCamera.PROP_ATTACHING_CENTER_Y_DIFF, attachingCenterYDiff.toFloat())
        }
        // Covered length along x plus one frame height: RIGHT with start 500, center 2500 and
        // frame height 3000 gives 5000; an undecided direction gives 0.
        val attachedSize = when (this.direction) {
            PanoramaCamera.Direction.RIGHT -> this.attachCenterPoint[0] - this.attachCenterPointStart[0] + nv21.height
            PanoramaCamera.Direction.LEFT -> this.attachCenterPointStart[0] - this.attachCenterPoint[0] + nv21.height
            else -> {
                Log.e(TAG, "processPictureFrame() - Unsupported direction")
                0.0
            }
        }
        // With output width 8000, 5000 gives 0.625; the bounds then cover 675 of 1080 pixels from
        // the left for RIGHT, or from 405 to the right edge for LEFT, inset 10 pixels top and
        // bottom.
        val attachedPortion = attachedSize / this.outputSize[0]
        when (this.direction) {
            PanoramaCamera.Direction.RIGHT -> bitmap.bounds.set(0, 10,
                (bitmap.bitmap.width * attachedPortion).roundToInt(), bitmap.bitmap.height - 10)
            PanoramaCamera.Direction.LEFT -> bitmap.bounds.set(((bitmap.bitmap.width) * (1 - attachedPortion)).roundToInt(), 10,
                (bitmap.bitmap.width), bitmap.bitmap.height - 10)
            else -> Log.e(TAG, "processPictureFrame() - Unsupported direction to set bounds")
        }
        // Less than one frame height covered means the center is behind the start, say 100 pixels
        // against the direction, or the direction is undecided; the user is told to move the right
        // way and the engine preview is not updated.
        if (attachedSize < nv21.height) {
            Log.w(TAG, "processPictureFrame() - Attached size is too small")
            captureSuggestionRef.set(PanoramaCamera.CaptureSuggestion.MOVE_TO_CORRECT_DIRECTION)
        }
        else if (!this.updatePreviewImageNative(engine, bitmap.bitmap)) {
            Log.w(TAG, "processPictureFrame() - Fail to update preview image")
        }
        else
            isPictureFrameProcessedRef.set(true)

        // Adds the gyro degrees since the last frame to the running total.
        val nextAngleCaptured = (params.extras.get(EXTRA_ANGLE_CAPTURED) ?: 0.0f) + gyroAngle
        params.extras.set(EXTRA_ANGLE_CAPTURED, nextAngleCaptured)

        // update angle captured in correct direction
        var angleCapturedInCorrectDirection = params.extras.get(EXTRA_ANGLE_CAPTURED_IN_CORRECT_DIRECTION) ?: 0.0f
        // For RIGHT this keeps the lowest total seen and for LEFT the highest: RIGHT with totals
        // 0, -20, -30, -22 keeps -30, and -22 is then 8 degrees away, over the backward limit.
        if (this.direction == PanoramaCamera.Direction.RIGHT && angleCapturedInCorrectDirection > nextAngleCaptured
                || this.direction == PanoramaCamera.Direction.LEFT && angleCapturedInCorrectDirection < nextAngleCaptured)
            angleCapturedInCorrectDirection = nextAngleCaptured
        params.extras.set(EXTRA_ANGLE_CAPTURED_IN_CORRECT_DIRECTION, angleCapturedInCorrectDirection)

        // log
        if (PanoramaCamera.FEATURE_PROFILE_ENGINE_INFO.getBoolean())
            Log.d(TAG, "[PROFILE_PANORAMA_ENGINE] Attached ${this.attachedFrameIndex}, angle captured : $nextAngleCaptured, angle captured in correct : $angleCapturedInCorrectDirection, attach center : ${this.attachCenterPoint.contentToString()}, attach start : ${this.attachCenterPointStart.contentToString()}")

        // dump frame
        if (PanoramaCamera.FEATURE_DUMP_PANORAMA_FRAME.getBoolean(false)) {
            // Writes the raw NV21 bytes to a debug stream when FEATURE_DUMP_PANORAMA_FRAME is on;
            // failures are only logged.
            try {
                Debug.openOutputStream(this.context, "panorama_frames", "panorama_${nv21.width}_${nv21.height}").use { it.write(this.nv21ByteArray) }
            } catch (t: Throwable) {
                Log.e(TAG, "onFrameCaptured() - Fail to start saving frame ${this.attachedFrameIndex}", t)
            }
        }

        // update to create next frame
        this.attachedFrameIndex++

        // check capture result and suggestion
        when {
            // First match wins: over 360 degrees or full coverage succeeds before any failure is
            // checked; then a bad start, pitch past the stop limit, an x jump past the move limit,
            // and going back more than 7 degrees stop the capture, in that order.
            abs(params.extras.get(EXTRA_ANGLE_CAPTURED) ?: 0.0f) > 360 -> captureResultRef.set(PanoramaCamera.CaptureResult.SUCCESS)
            attachedPortion >= 1 -> captureResultRef.set(PanoramaCamera.CaptureResult.SUCCESS)
            isAttachedStartedWithWrongPosition -> captureResultRef.set(PanoramaCamera.CaptureResult.PITCH_TOO_MUCH)
            abs(this.attachCenterPoint[1] - this.attachCenterPointStart[1]) > this.thresholdPitchTooMuchStop -> captureResultRef.set(PanoramaCamera.CaptureResult.PITCH_TOO_MUCH)
            abs(this.attachCenterPoint[0] - prevAttachedX) > this.thresholdMovingTooFastStop -> captureResultRef.set(PanoramaCamera.CaptureResult.MOVE_TOO_FAST)
            abs(nextAngleCaptured - angleCapturedInCorrectDirection) > THRESHOLD_BACKWARD_STOP -> captureResultRef.set(PanoramaCamera.CaptureResult.BACKWARD)
            // With no stop and no earlier suggestion, pitch drift picks MOVE_UPPER or MOVE_LOWER
            // with hysteresis: with enter 320 and exit 120, a diff of 400 enters MOVE_UPPER, 200
            // keeps it only if already shown, and 100 falls back to the sweep direction.
            captureSuggestionRef.get() == PanoramaCamera.CaptureSuggestion.NONE -> {
                val prevState = this.captureSuggestion
                val diff = this.attachCenterPoint[1] - this.attachCenterPointStart[1]
                when {
                    diff > this.thresholdPitchTooMuchEnter || (prevState == PanoramaCamera.CaptureSuggestion.MOVE_UPPER && diff > this.thresholdPitchTooMuchExit) -> captureSuggestionRef.set(PanoramaCamera.CaptureSuggestion.MOVE_UPPER)
                    diff < -this.thresholdPitchTooMuchEnter || (prevState == PanoramaCamera.CaptureSuggestion.MOVE_LOWER && diff < -this.thresholdPitchTooMuchExit) -> captureSuggestionRef.set(PanoramaCamera.CaptureSuggestion.MOVE_LOWER)
                    this.direction == PanoramaCamera.Direction.LEFT -> captureSuggestionRef.set(PanoramaCamera.CaptureSuggestion.MOVE_LEFT)
                    this.direction == PanoramaCamera.Direction.RIGHT -> captureSuggestionRef.set(PanoramaCamera.CaptureSuggestion.MOVE_RIGHT)
                    else -> Unit
                }
            }
        }
        // SUCCESS and no result both report SUCCEEDED; the caller still stops on SUCCESS because
        // the result is set.
        val captureResult = captureResultRef.get()
        if (captureResult != null && captureResult != PanoramaCamera.CaptureResult.SUCCESS)
            return OperationResult.FAILED

        return OperationResult.SUCCEEDED
    }

    // Called when processing preview frame.
    @AccessOnWorkerThread
    private fun processPreviewFrame() {
        // check state
        if (!this.isProcessPreviewFrameEnabled)
            // Preview processing is off before onPrepareStartingPreview and after
            // onReleasePreviewResources.
            return

        // get frame
        val frame = synchronized(SYNC_PREVIEW_IMAGE) {
            // Takes and clears the pending frame under its lock; null means nothing new arrived.
            this.latestPreviewImage.also {
                this.latestPreviewImage = null
            }
        } ?: return
        val startTime = SystemClock.elapsedRealtime()
        if (PanoramaCamera.FEATURE_PROFILE_PANORAMA_FRAME.getBoolean())
            Log.v(TAG, "processPreviewFrame() - Start")
        // The scaled size comes from SizeUtils with FEATURE_MAX_PREVIEW_FRAME_SIDE as both limits.
        SizeUtils.getRatioStretchedSize(frame.width, frame.height, PanoramaCamera.FEATURE_MAX_PREVIEW_FRAME_SIDE.getInt(), PanoramaCamera.FEATURE_MAX_PREVIEW_FRAME_SIDE.getInt(), true, this.scaledPreviewFrameSize)
        // NV21 needs even sides for its half-size chroma, so a 641x481 result becomes 640x480.
        if (this.scaledPreviewFrameSize.width.isOdd())
            --this.scaledPreviewFrameSize.width
        if (this.scaledPreviewFrameSize.height.isOdd())
            --this.scaledPreviewFrameSize.height
        // Rotating by 90 degrees swaps the sides: 640x480 becomes a 480x640 bitmap.
        this.rotatedPreviewFrameSize.set(this.scaledPreviewFrameSize.height, this.scaledPreviewFrameSize.width)
        // NV21 bytes are full-size luma plus half as much chroma: 640 * 480 * 3 / 2 = 460800.
        val nv21Size = this.scaledPreviewFrameSize.width * this.scaledPreviewFrameSize.height * 3 / 2

        // get frame bitmap
        var bitmap = this.previewFrameBitmapConsumed.poll()
        // Same pool rule as picture frames: reuse a free bitmap, create one only below
        // MAX_PREVIEW_IMAGE_BITMAP_COUNT, and replace one of the wrong size without changing the
        // count.
        if (bitmap == null) {
            if (this.previewFrameBitmapCounts >= MAX_PREVIEW_IMAGE_BITMAP_COUNT) {
                frame.release()
                return
            }
            ++this.previewFrameBitmapCounts
            bitmap = Bitmap.createBitmap(this.rotatedPreviewFrameSize.width, this.rotatedPreviewFrameSize.height, Bitmap.Config.ARGB_8888)
        } else if (bitmap.width != this.rotatedPreviewFrameSize.width
                || bitmap.height != this.rotatedPreviewFrameSize.height) {
            bitmap = Bitmap.createBitmap(this.rotatedPreviewFrameSize.width, this.rotatedPreviewFrameSize.height, Bitmap.Config.ARGB_8888)
        }

        // convert to NV21
        try {
            val nv21 = frame.tryConvertToNV21()
            if (nv21 != null) {
                try {
                    // get RenderScript
                    val renderScript = WORKER_THREAD.renderScript

                    // prepare script
                    val script = this.nv21ToRgbaScript
                        ?: ScriptIntrinsicYuvToRGB.create(renderScript, Element.RGBA_8888(renderScript)).also {
                            this.nv21ToRgbaScript = it
                        }

                    // get allocation
                    var allocation: Allocation
                    this.nv21Allocation.also {
                        // Rebuilt only when the byte size differs, destroying the old allocation
                        // first.
                        if (it == null || it.bytesSize != nv21Size) {
                            it?.destroy()
                            allocation = Allocation.createSized(renderScript, Element.U8(renderScript), nv21Size)
                            this.nv21Allocation = allocation
                        }
                        else
                            allocation = it
                    }

                    // get NV21 byte array
                    if (this.nv21ByteArray.size != nv21.byteCount)
                        this.nv21ByteArray = nv21.planes[0].buffer.toByteArray()
                    else
                        nv21.planes[0].buffer.get(this.nv21ByteArray)

                    // resize
                    if (this.scaledNv21ByteArray.size != nv21Size) {
                        // The scaled and rotated buffers share one size and are reallocated
                        // together.
                        this.scaledNv21ByteArray = ByteArray(nv21Size)
                        this.rotatedNv21ByteArray = ByteArray(nv21Size)
                    }
                    // Scales to the target size, then rotates by 90 degrees into
                    // rotatedNv21ByteArray.
                    ImageUtils.scaleNV21Image(this.nv21ByteArray, nv21.width, nv21.height, this.scaledNv21ByteArray, this.scaledPreviewFrameSize.width, this.scaledPreviewFrameSize.height)
                    ImageUtils.rotateNV21Image(this.scaledNv21ByteArray, this.scaledPreviewFrameSize.width, this.scaledPreviewFrameSize.height, 90, this.rotatedNv21ByteArray)

                    // convert to Bitmap through script
                    script.setInput(allocation)
                    // The rotated bytes are the script input.
                    allocation.copyFrom(this.rotatedNv21ByteArray)
                    this.rgbaAllocation.also {
                        // The output allocation is tied to the bitmap and rebuilt when width *
                        // height * 4 bytes no longer match, e.g. 480 * 640 * 4 = 1228800; from
                        // here the local allocation variable refers to the output.
                        if (it == null || it.bytesSize != bitmap.width * bitmap.height * 4) {
                            it?.destroy()
                            allocation = Allocation.createFromBitmap(renderScript, bitmap)
                            this.rgbaAllocation = allocation
                        }
                        else
                            allocation = it
                    }
                    script.forEach(allocation)
                    // Converts NV21 to RGBA and copies the pixels into the pool bitmap.
                    allocation.copyTo(bitmap)
                    this.previewFrameBitmapProduced.add(bitmap)

                    // update view
                    this.dispatcher.post {
                        // Outside capture the frame is shown; during capture it goes straight back
                        // to the free pool.
                        if (!this.isCapturing)
                            this.updatePreviewPicture()
                        else {
                            // only consume frame bitmap while capturing
                            this.previewFrameBitmapProduced.poll()?.also { producedBitmap ->
                                this.previewFrameBitmapConsumed.add(producedBitmap)
                            }
                        }
                    }
                } finally {
                    nv21.release()
                }
            }
        } finally {
            frame.release()
        }
        if (PanoramaCamera.FEATURE_PROFILE_PANORAMA_FRAME.getBoolean())
            Log.v(TAG, "processPreviewFrame() - End, spent : ${SystemClock.elapsedRealtime() - startTime}")
    }

    // Stop engine and get final image.
    @AccessOnWorkerThread
    internal fun stopEngine(params: Camera.CaptureParams, isStoppingPreview: Boolean = false): Image? {
        // get engine
        val engine = params.extras.get(EXTRA_ENGINE) ?: return null

        // get angle captured
        var angleCaptured = abs(params.extras.get(EXTRA_ANGLE_CAPTURED) ?: 0.0f)
        // The total gyro angle becomes a magnitude capped at 360: -370 becomes 360 and selects
        // END_MODE_MAKE_360, 0 selects END_MODE_CANCEL, 120 selects END_MODE_NOT_MAKE_360.
        if (angleCaptured > 360)
            angleCaptured = 360f
        // The clamped value is written back, so the capture summary reports at most 360.
        params.extras.set(EXTRA_ANGLE_CAPTURED, angleCaptured)

        val endMode = when {
            angleCaptured < 1.0e-05f -> END_MODE_CANCEL
            angleCaptured >= 360 -> END_MODE_MAKE_360
            else -> END_MODE_NOT_MAKE_360
        }

        // release
        Log.w(TAG, "stopEngine() - Stop engine, captured angles : $angleCaptured")
        var capturedImage: Image? = null
        // Only a successful end produces a picture; the engine is deinitialized either way.
        if (this.endNative(engine, endMode, angleCaptured.toDouble())) {
            // get clipping result
            val clippingRect = IntArray(4)
            // The rect is [left, top, right, bottom]: [100, 50, 7900, 1650] gives 7800x1600 and an
            // NV21 buffer of 7800 * 1600 * 3 / 2 = 18720000 bytes.
            this.getClippingRectNative(engine, clippingRect)
            val imageWidth = clippingRect[2] - clippingRect[0]
            val imageHeight = clippingRect[3] - clippingRect[1]
            if (imageWidth > 0 && imageHeight > 0) {
                Log.d(TAG, "stopEngine() - Clipping rect : ${clippingRect.contentToString()}")
                val imageByteArray = ByteArray(imageWidth * imageHeight * 3 / 2)
                if (this.getOutputImageNative(engine, imageByteArray, clippingRect[0], clippingRect[1], clippingRect[2], clippingRect[3])) {
                    // Marks the picture as engine output, so the summary reports orientation 0.
                    params.extras.set(EXTRA_IS_CAPTURED_PICTURE_FROM_ENGINE, true)
                    val request = params.extras.get(EXTRA_CAPTURE_REQUEST)
                    val captureResult = params.extras.get(EXTRA_TOTAL_CAPTURE_RESULT)
                    // The stored request and the newest TotalCaptureResult must both exist to
                    // build a captured picture; otherwise it is dropped with a warning.
                    if (request != null && captureResult != null)  {
                        val outputImage = ByteArrayImage(ImageFormat.NV21, imageWidth, imageHeight, 0, imageByteArray)
                        val outputSharedImage = outputImage.makeOwnershipShareable()
                        try {
                            // While preview is stopping, the image is returned to the caller
                            // instead of enqueued to the core.
                            if (isStoppingPreview)
                                capturedImage = outputSharedImage
                            else
                                this.core.enqueueCapturedPicture(params, request, captureResult, generatePictureId(), outputSharedImage)
                        } finally {
                            outputSharedImage?.release()
                        }
                    }
                    else
                        Log.w(TAG, "stopEngine() - Empty capture request or result")
                }
            }
            else {
                // An empty clipping rect falls back to the newest NV21 picture frame, returned or
                // enqueued the same way.
                Log.w(TAG, "stopEngine() - Empty clipping rect, use latest picture image")
                val engineImage = params.extras.get(EXTRA_LATEST_PICTURE_IMAGE)
                if (engineImage != null) {
                    val request = params.extras.get(EXTRA_CAPTURE_REQUEST)
                    val captureResult = params.extras.get(EXTRA_TOTAL_CAPTURE_RESULT)
                    if (request != null && captureResult != null) {
                        if (isStoppingPreview)
                            capturedImage = engineImage
                        else
                            this.core.enqueueCapturedPicture(params, request, captureResult, generatePictureId(), engineImage)
                    }
                    else
                        Log.w(TAG, "stopEngine() - Empty capture request or result when enqueuing captured picture")
                }
                else
                    Log.w(TAG, "stopEngine() - Latest picture image is empty")
            }
            if (PanoramaCamera.FEATURE_PROFILE_ENGINE_INFO.getBoolean())
                Log.v(TAG, "[PROFILE_PANORAMA_ENGINE] Engine stopped, captured angles : $angleCaptured, clipping rect : ${clippingRect.contentToString()}")
        }
        else
            Log.w(TAG, "stopEngine() - Fail to end engine")

        // deinitialize engine
        this.deinitializeNative(engine)
        if (PanoramaCamera.FEATURE_PROFILE_ENGINE_INFO.getBoolean())
            Log.v(TAG, "[PROFILE_PANORAMA_ENGINE] Engine deinitialized, engine : $engine")

        // The cached frame is released and the engine cleared, so a repeated call returns null at
        // once.
        params.extras.get(EXTRA_LATEST_PICTURE_IMAGE)?.also {
            it.release()
        }
        params.extras.set(EXTRA_ENGINE, null)
        return capturedImage
    }

    // Update preview picture.
    @AccessOnDependencyThread
    private fun updatePreviewPicture() {
        if (!this.isEnabled)
            return

        // get merged frame
        if (this.pictureFrameBitmapProduced.isNotEmpty()) {
            // poll from produced list
            val frame = this.pictureFrameBitmapProduced.poll() ?: return
            // Engine frames take priority over raw preview frames; each shown bitmap goes back to
            // its free pool afterwards.
            val frameWidth = frame.bitmap.width
            val frameHeight = frame.bitmap.height

            // double check size and create bitmap
            var previewPicture = this.previewPicture
            // The preview picture is recreated only when the size changes, so listeners usually
            // see the same Bitmap redrawn.
            if (previewPicture == null || previewPicture.width != frameWidth || previewPicture.height != frameHeight) {
                previewPicture = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
                this.previewPicture = previewPicture
            }

            // draw frame
            Canvas(previewPicture).apply {
                // Copies the engine preview and its covered bounds; the bounds go into the
                // existing Rect when there is one.
                drawBitmap(frame.bitmap, 0f, 0f, paint)
                this@MorphoPanoramaCameraImpl.previewPictureBounds.let {
                    if (it == null) {
                        val bounds = Rect()
                        bounds.set(frame.bounds)
                        this@MorphoPanoramaCameraImpl.previewPictureBounds = bounds

                    }
                    else
                        it.set(frame.bounds)
                }
            }
            this@MorphoPanoramaCameraImpl.pictureFrameBitmapConsumed.add(frame)
        }

        // get raw frame
        else if (this.previewFrameBitmapProduced.isNotEmpty()) {
            val frame = this.previewFrameBitmapProduced.poll() ?: return
            val frameWidth = frame.width
            val frameHeight = frame.height

            // double check size and create bitmap
            var previewPicture = this.previewPicture
            if (previewPicture == null || previewPicture.width != frameWidth || previewPicture.height != frameHeight) {
                // Raw preview frames use an RGB_565 picture, and their bounds cover the whole
                // frame.
                previewPicture = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565)
                this.previewPicture = previewPicture
            }

            // draw frame
            Canvas(previewPicture).drawBitmap(frame, 0f, 0f, paint)
            this@MorphoPanoramaCameraImpl.previewPictureBounds.let {
                val rect = if (it == null) {
                    val newRect = Rect()
                    this@MorphoPanoramaCameraImpl.previewPictureBounds = newRect
                    newRect
                }
                else
                    it
                rect.set(0, 0, frameWidth, frameHeight)
            }
            this@MorphoPanoramaCameraImpl.previewFrameBitmapConsumed.add(frame)
        }
        // Raised even when neither pool had a frame to draw.
        this.raise(PanoramaCamera.EVENT_PREVIEW_PICTURE_UPDATED, EventArgs.EMPTY)
    }


    // Create native engine.
    private external fun createNativeEngine(): Long


    // Initalize engine.
    private external fun initializeNativeEngine(engineNative: Long, params: Params): Boolean


    // Deinitialize engine.
    private external fun deinitializeNative(engineNative: Long): Boolean


    // Set gyroscope data.
    private external fun setGyroscopeDataNative(engineNative: Long, sensorDatas: Array<SensorData>): Boolean


    // Attach frame.
    private external fun attachNative(engineNative: Long, inputImage: ByteArray?): Boolean


    // Start engine.
    private external fun startNative(engineNative: Long): Boolean


    // Get current center point.
    private external fun getCurrentCenterNative(engineNative: Long, center: DoubleArray): Boolean


    // End engine.
    private external fun endNative(engine: Long, mode: Int, hardwareDegree: Double): Boolean


    // Get engine clipping rect.
    private external fun getClippingRectNative(engineNative: Long, outRect: IntArray): Boolean


    // Get output image.
    private external fun getOutputImageNative(engineNative: Long, outputImage: ByteArray?, left: Int, top: Int, right: Int, bottom: Int): Boolean


    // Get output image size.
    private external fun getOutputImageSizeNative(engineNative: Long, size: IntArray): Boolean


    // Update preview image.
    private external fun updatePreviewImageNative(engineNative: Long, outImage: Bitmap): Boolean


    // Set preview image size.
    private external fun setPreviewImageSizeNative(engineNative: Long, width: Int, height: Int): Boolean


    // Set motion detection mode.
    private external fun setMotionDetectionModeNative(engineNative: Long, mode: MotionDetectionMode): Boolean


    // Set shrink ratio.
    private external fun setShrinkRatioNative(engineNative: Long, shrinkRatio: Double): Boolean


    // Set draw threshold.
    private external fun setDrawThresholdNative(engineNative: Long, threshold: Double): Boolean


    // Set unsharp strength.
    private external fun setUnsharpStrengthNative(engineNative: Long, strength: Int): Boolean


    // Set seam search ratio.
    private external fun setSeamSearchRatioNative(engineNative: Long, seamSearchRatio: Double): Boolean


    // Set rotation ratio.
    private external fun setRotationRatioNative(engineNative: Long, rotationRatio: Double): Boolean

    // Set noise reduction mode.
    private external fun setNoiseReductionParamNative(engineNative: Long, noiseReductionMode: Int): Boolean


    // Set Z rotation coefficient.
    private external fun setZRotationCoeffNative(engineNative: Long, coeff: Double): Boolean


    // Set use luminance correction.
    private external fun setUseLuminanceCorrectionNative(engineNative: Long, isEnable: Boolean): Boolean


    // Set calcseam pixnum.
    private external fun setCalcseamPixnumNative(engineNative: Long, pixnum: Int): Boolean


    // Set use deform.
    private external fun setUseDeformNative(engineNative: Long, isEnable: Boolean): Boolean
}
