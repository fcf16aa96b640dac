package com.ixlalor.camera.hardware.camera2

import android.graphics.ImageFormat
import android.hardware.SensorEventListener
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.SessionConfiguration
import android.os.Binder
import android.os.Bundle
import android.util.Size
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.cache.PersistentBundle
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.RedirectHardwareBufferImageReader
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Camera2 core implementation for OnePlus cameras.
 */
open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore {

    // Constants.
    companion object {
        // Camera extra keys.
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * Boxed Long and Int types are used for these keys because the extra key is created from a
         * Java class object.
         */
        private val EXTRA_CAPTURE_DECISION_COUNT = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecisionCount", Long::class.javaObjectType)
        private val EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecisionLastPrintTime", Long::class.javaObjectType)
        /**
         * Its name uses the "OPCaptureSession." prefix rather than "OPCamera2CoreImpl.", so any
         * lookup by name has to use that string.
         */
        private val EXTRA_CAPTURE_SESSION_CONFIG = Camera.ExtraKey.create("OPCaptureSession.SessionConfiguration", SessionConfiguration::class.java)
        private val EXTRA_CAPTURE_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureTime", Long::class.javaObjectType)
        private val EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.EstimatedLastPictureFrameCaptureStartTime", Long::class.javaObjectType)
        private val EXTRA_MULTI_FRAME_COUNT = Camera.ExtraKey.create("OPCamera2CoreImpl.MultiFrameCount", Int::class.javaObjectType)
        private val EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.MultiFrameFirstCaptureStartTime", Long::class.javaObjectType)
        private val EXTRA_GYROSCOPE_LISTENER = Camera.ExtraKey.create("OPCamera2CoreImpl.GyroscopeListener", SensorEventListener::class.java)
        internal val EXTRA_IS_GYROSCOPE_ENABLED = Camera.ExtraKey.create("OPCamera2CoreImpl.IsGyroscopeEnabled", Boolean::class.javaObjectType)
        private val EXTRA_LAST_CAPTURE_DECISION_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.LastCaptureDecisionTime", Long::class.javaObjectType)
        private val EXTRA_LATEST_PREVIEW_FRAME = Camera.ExtraKey.create("OPCamera2CoreImpl.LatestPreviewFrame", Image::class.java)
        internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
        private val EXTRA_POSTVIEW_CAPTURE_REQUEST = Camera.ExtraKey.create("OPCamera2CoreImpl.PostviewCaptureRequest", CaptureRequest::class.java)
        private val EXTRA_POSTVIEW_CAPTURE_RESULT = Camera.ExtraKey.create("OPCamera2CoreImpl.PostviewCaptureResult", TotalCaptureResult::class.java)
        private val EXTRA_POSTVIEW_FRAME = Camera.ExtraKey.create("OPCamera2CoreImpl.PostviewFrame", Image::class.java)
        private val EXTRA_PREVIEW_PREPROCESSING_ID = Camera.ExtraKey.create("OPCamera2CoreImpl.PreviewPreprocessingId", String::class.java)
        private val EXTRA_PROCESSED_PICTURE_EXTRAS = Camera.ExtraKey.create("OPCamera2CoreImpl.ProcessedPictureExtras", Bundle::class.java)
        private val EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE = Camera.ExtraKey.create("OPCamera2CoreImpl.RequestPostviewAsPicture", Handle::class.java)
        private val EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION = Camera.ExtraKey.create("OPCamera2CoreImpl.UseServiceModeForCaptureDecision", Boolean::class.javaObjectType)

        // Capture request keys.
        private val KEY_BRACKET_MODE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BracketMode", Int::class.javaObjectType)
        private val KEY_GYROSCOPE_VALUE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "gyroFromAP", Float::class.javaObjectType)
        /**
         * Unlike the prefixed keys around it, this key and the stream map and live preview keys
         * below use fixed vendor names, so they keep working if
         * OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST changes.
         */
        private val KEY_IS_BURST_CAPTURE = newCaptureRequestKey("org.quic.camera.BurstFPS.burstfps", Int::class.javaObjectType)
        private val KEY_SCENE_MODE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "SceneMode", Int::class.javaObjectType)
        private val KEY_STREAM_MAP = newCaptureRequestKey("org.codeaurora.qcamera3.sessionParameters.availableStreamMap", IntArray::class.java)
        private val KEY_MULTI_SHOT_COUNT = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "MultiShotCount", Int::class.javaObjectType)
        private val KEY_LIVE_PREVIEW_ENABLE = newCaptureRequestKey("com.qti.chi.livePreview.enable", Int::class.javaObjectType)

        // Features
        val FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ConvertToNv21ForPictureProcessing")
        val FEATURE_USE_FLASH_AS_TORCH = Feature.create("OPCamera2Core.UseFlashAsTorch")
        private val FEATURE_ALWAYS_USING_APP_PICTURE_PROCESSING = Feature.create("OPCamera2Core.AlwaysUsingAppPictureProcessing")
        private val FEATURE_CAPTURE_DECISION_MIN_INTERVAL_TIME = Feature.create("OPCamera2Core.CaptureDecisionMinIntervalTime")
        private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPCamera2Core.DiagnoseMemoryUsage")
        private val FEATURE_DISABLE_APP_PICTURE_PROCESSING = Feature.create("OPCamera2Core.DisableAppPictureProcessing")
        private val FEATURE_DISABLE_APP_PREVIEW_PROCESSING = Feature.create("OPCamera2Core.DisableAppPreviewProcessing")
        private val FEATURE_DUMP_VENDOR_TAG_MAP = Feature.create("Dump.OPCamera2Core.VendorTagMap")
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START = Feature.create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.EnableByDefault")
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_DEFAULT_INTERVAL = Feature.create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval")
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING = Feature.create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding")
        private val FEATURE_FORCE_USING_SYNC_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ForceUsingSynchronousPictureProcessing")
        private val FEATURE_GYRO_DATA_QUEUE_SIZE = Feature.create("OPCamera2Core.GyroscopeDataQueueSize")
        private val FEATURE_TRACE_CAPTURE_DECISION_RATE = Feature.create("Tracing.OPCamera2Core.CaptureDecisionRate")
        private val FEATURE_TARGET_PREVIEW_FRAME_CB_HEIGHT = Feature.create("OPCamera2Core.TargetPreviewFrameCallbackHeight")
        private val FEATURE_TRACE_GYROSCOPE = Feature.create("Tracing.OPCamera2Core.Gyroscope")
        private val FEATURE_USE_APP_PICTURE_PROCESSING_FOR_SERVICE_MODE = Feature.create("OPCamera2Core.UseAppPictureProcessingForServiceMode")

        // Intervals.
        private const val INTERVAL_PRINT_PREVIEW_DECISION = 2000L

        // Time out.
        private const val TIMEOUT_CONNECT_PICPROC_SERVICE = 3000L
        private const val TIMEOUT_CONNECT_PREVIEW_PROC_SERVICE = 3000L

        // Cache keys,
        private const val CACHE_KEY_MULTI_LENSES_PICTURE_SIZES = "OPCamera2CoreImpl.MultiLensesPictureSizes"

        // Session types.
        private const val SESSION_TYPE_FRONT_CAMERA_SERVICE_MODE = 40981

        /**
         * Empty, so this class declares no interface builders of its own here.
         */
        private val OP_CAMERA_INTERFACE_BUILDERS = arrayOf<CameraInterfaceBuilder<*>>()

        /**
         * Interface types listed here are meant to be left out of the standard set this camera
         * exposes.
         */
        private val REMOVING_STANDARD_CAMERA_INTERFACES = arrayOf<Class<*>>(CaptureExtendableRequestInterface::class.java )

        // Threads
        private val SENSOR_THREAD by lazy { HandlerThread("Gyroscope").apply { start() } }

        // Other constants.
        private const val BUNDLE_POOL_CAPACITY = 16

        /**
         * For each output stream usage, the image formats listed in order; PREVIEW lists
         * YUV_420_888 ahead of JPEG_R, and PICTURE lists JPEG_R ahead of JPEG.
         */
        private val CONFIGURATION_OUTPUT_STREAM_USAGE_ORDER: Map<OutputStreamUsage, List<Int>> = mapOf(
                OutputStreamUsage.PREVIEW to listOf(ImageFormat.YUV_420_888, ImageFormat.JPEG_R),
                OutputStreamUsage.PICTURE to listOf(ImageFormat.JPEG_R, ImageFormat.JPEG)
        )
    }

    internal var previewParams: Camera.PreviewParams? = null
    private var useAsyncPictureProcessing = false
    private var useAppPictureProcessing = false
    private var useAppPreviewPreprocessing = false

    private var picProcServiceActivationToken: String? = null
    @Volatile
    private var picProcServiceThread: HandlerThread? = null
    private val picProcServiceThreadLock = Any()
    @Volatile
    private var previewProcServiceThread: HandlerThread? = null
    private val previewProcServiceThreadLock = Any()
    /**
     * Pool of reusable Bundle objects; a concurrent deque lets several threads take and return
     * bundles without an outer lock.
     */
    private val bundlePool = ConcurrentLinkedDeque<Bundle>()
    private val customPictureSizes = HashSet<Size>()
    @Volatile
    private var internalCaptureDecisionProcessingId: String? = null
    /**
     * While this set holds any handle, capture decisions are meant to be disabled; an empty set
     * leaves them enabled.
     */
    internal val disableCaptureDecisionHandles = HashSet<Handle>()
    private val disableEstimatingLastPicFrameCaptureStartHandles = HashSet<Handle>()

    /**
     * Fixed-size queue of gyroscope readings, each a FloatArray; once full, older entries give way
     * to new ones.
     */
    private val gyroscopeDataQueue: CircularQueue<FloatArray>
    /**
     * Handles asking for the gyroscope; it stays in use while at least one handle remains.
     */
    private val gyroscopeEnablingHandles = HashSet<Handle>()
    private var isWaitingForConnectingPicProcService = false
    private var isWaitingForConnectingPreviewProcService = false
    /**
     * Increases on each activation of the picture processing service, which lets a late reply from
     * an older activation be told apart from the current one.
     */
    internal var picProcServiceActivationId = 0
    /**
     * Binder objects keyed by string, used to detect the death of a picture processing client.
     */
    internal val picProcDeathNotifier = HashMap<String, Binder>()

    /**
     * Each of these handle sets stands for one request from a caller; a feature stays on only
     * while its set is non-empty.
     */
    private val postviewAsPictureRequestingHandles = HashSet<Handle>()
    private var redirectHardwareBufferImageReader: RedirectHardwareBufferImageReader? = null
    private val previewFrameAsPostviewRequestingHandles = HashSet<Handle>()
    private val syncAppPicProcRequestHandles = HashSet<Handle>()

    private val onePlusCamera: OnePlusCamera
    private val logicalLenses: Int
    private val persistentCache: PersistentBundle
    private val specificPictureSizes: List<Size>
}
