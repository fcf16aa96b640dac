package com.ixlalor.camera.hardware.camera2

import android.content.ComponentName
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.SessionConfiguration
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyByteArray
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.cache.PersistentBundle
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.hardware.GyroscopeHandler
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.accessPictureProcessingService
import com.ixlalor.camera.hardware.accessPreviewProcessingService
import com.ixlalor.camera.hardware.camera2.wrappers.ASLensStainDetectionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.ASObjectTrackingCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.AlliesNormalCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.AncBokehCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.AppPreviewProcessingHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.InfraredCameraBuilder
import com.ixlalor.camera.hardware.camera2.wrappers.MonoCameraBuilder
import com.ixlalor.camera.hardware.camera2.wrappers.MorphoPanoramaCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPBlurlessCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPColorEdgeCorrectionImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPExposureControlCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPFaceBeautyCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPFaceSuperResolutionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPFilterCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPFocusControlCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPFullPictureSizeCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPHdrCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPHdrCameraBuilder
import com.ixlalor.camera.hardware.camera2.wrappers.OPHighSpeedCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPHyperImageStabilizationCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPJpegUpscaleCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPMacroCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPMacroSuggestionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPManualCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPMfnrCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPMicroscopeCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPMirrorCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPMultiPictureShotJpegCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPNightCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPNightCameraBuilder
import com.ixlalor.camera.hardware.camera2.wrappers.OPNightSuggestionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPQcfaControlCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPQuickSnapshotCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPRawPictureCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPSatControlCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPSceneEnhancementCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPSuperClearCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPSuperResolutionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPTimeLapseCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPTorchCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPVividEffectCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPWhiteBalanceControlCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPWideLandscapeSuggestionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.OPZoomCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.QualcommInterpolationCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.ScreenFlashCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.bokeh.OPBokehCameraBuilder
import com.ixlalor.camera.hardware.camera2.wrappers.bokeh.OPBokehSuggestionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.scenedetect.SceneDetectionCameraBuilder
import com.ixlalor.camera.hardware.camera2.wrappers.watermark.OPWatermarkCameraBuilder
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.isAdvancedServiceMode
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.HighSpeedCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.NormalCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.TimeLapseCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.accessNativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.findFirstPreviewStreamIndex
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.getTag
import com.ixlalor.camera.next.hardware.camera2.isStandard
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.generatePostviewId
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isOpened
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.ByteArrayImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.RedirectHardwareBufferImageReader
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.isJpegFormat
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.camera.pictureprocessing.PictureProcessing
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService
import com.ixlalor.camera.previewprocessing.PreviewProcessing
import com.ixlalor.io.FileUtils
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.SizeUtils
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Camera2 core implementation for OnePlus cameras.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class OPCamera2CoreImpl(override val onePlusCamera: OnePlusCamera, cameraManager: CameraManager, cameraInfo: OPCamera2Info, canUseCache: Boolean) : Camera2CoreImpl(onePlusCamera.context, cameraManager, cameraInfo, canUseCache), OPCameraCore {

    // Constants.
    companion object {
		/**
		 * Camera.ExtraKey used saving capture decision for processing request.
		 */
		private val EXTRA_CAPTURE_DECISION: Camera.ExtraKey<CaptureDecision> = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * Count of capture decisions since the last rate print, kept in preview params extras; it
         * is read and written only when FEATURE_TRACE_CAPTURE_DECISION_RATE is true, and reset to
         * 0 after each printed rate.
         */
        private val EXTRA_CAPTURE_DECISION_COUNT = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecisionCount", Long::class.javaObjectType)

		// Private static fields

		/** Time of the last capture decision rate print */
		private val EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME =
			Camera.ExtraKey.create(
				"OPCamera2CoreImpl.CaptureDecisionLastPrintTime",
				Long::class.javaObjectType)
        /**
         * Session configuration saved by onCreateCaptureSession into preview params extras;
         * onPrepareCaptureDecisionProcessing reads its sessionType into the "OperationMode"
         * processing parameter.
         */
        private val EXTRA_CAPTURE_SESSION_CONFIG = Camera.ExtraKey.create("OPCaptureSession.SessionConfiguration", SessionConfiguration::class.java)

        // Extra keys.
        /**
         * Extra key for capture request time.
         */
        private val EXTRA_CAPTURE_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureTime", Long::class.javaObjectType)
        /**
         * Extra key for last picture frame capture start time (valid in multi-frame capture only).
         */
        private val EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.EstimatedLastPictureFrameCaptureStartTime", Long::class.javaObjectType)
        /**
         * Extra key for number of captured multi-frame picture. (Valid when requesting multi-frame capture only)
         */
        private val EXTRA_MULTI_FRAME_COUNT = Camera.ExtraKey
                .create("OPCamera2CoreImpl.MultiFrameCount", Int::class.javaObjectType)
        /**
         * Extra key for first picture frame capture start time (valid in multi-frame capture only).
         */
        private val EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.MultiFrameFirstCaptureStartTime", Long::class.javaObjectType)
        /**
         * Gyroscope listener created on the sensor thread by enableGyroscope(params) and kept in
         * the preview params extras, so that disableGyroscope(params) unregisters the very same
         * instance; each preview params gets at most one.
         */
        private val EXTRA_GYROSCOPE_LISTENER = Camera.ExtraKey.create("OPCamera2CoreImpl.GyroscopeListener", SensorEventListener::class.java)
		/**
		 * Camera.ExtraKey used to indicate if gyroscope is enabled or not.
		 */
		val EXTRA_IS_GYROSCOPE_ENABLED = Camera.ExtraKey.create("OPCamera2CoreImpl.IsGyroscopeEnabled", Boolean::class.javaObjectType);

		/**
		 * Elapsed-realtime millisecond stamp of the last started capture decision;
		 * onPreviewCaptureCompleted compares it with FEATURE_CAPTURE_DECISION_MIN_INTERVAL_TIME to
		 * throttle decisions within one preview.
		 */
		private val EXTRA_LAST_CAPTURE_DECISION_TIME = Camera.ExtraKey.create(
			"OPCamera2CoreImpl.LastCaptureDecisionTime",
			Long::class.javaObjectType)
        /**
         * Extra key for latest preview frame which can be extra postview.
         */
        private val EXTRA_LATEST_PREVIEW_FRAME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.LatestPreviewFrame", Image::class.java)
        /**
         * Extra key for application side picture processing info.
         */
        internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
        /**
         * Extra key for capture request of postview.
         */
        private val EXTRA_POSTVIEW_CAPTURE_REQUEST = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PostviewCaptureRequest", CaptureRequest::class.java)
        /**
         * Extra key for capture result of postview.
         */
        private val EXTRA_POSTVIEW_CAPTURE_RESULT = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PostviewCaptureResult", TotalCaptureResult::class.java)
        /**
         * Extra key for postview frame.
         */
        private val EXTRA_POSTVIEW_FRAME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PostviewFrame", Image::class.java)

		/**
		 * Preview preprocessing ID, stored only once the service access that creates it succeeds;
		 * while present, later preview frames create no new processing, and
		 * onReleasePreviewResources uses it to cancel that processing.
		 */
		private val EXTRA_PREVIEW_PREPROCESSING_ID = Camera.ExtraKey.create(
			"OPCamera2CoreImpl.PreviewPreprocessingId",
			String::class.java)

		/**
		 * Extras bundle of the most recent processed picture of a capture, saved by
		 * onProcessedPictureReceived and read by onPrepareReprocessCaptureRequest for its
		 * "CropRegion" rectangle.
		 */
		private val EXTRA_PROCESSED_PICTURE_EXTRAS =
			Camera.ExtraKey.create(
				"OPCamera2CoreImpl.ProcessedPictureExtras",
				Bundle::class.java
			)
		/**
		 * Camera.ExtraKey for passing handle of postview as picture request.
		 */
		private val EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE = Camera.ExtraKey.create("OPCamera2CoreImpl.RequestPostviewAsPicture", Handle::class.java)
        /**
         * Extra key for whether use service mode for capture decision.
         */
        private val EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION = Camera.ExtraKey
                .create("OPCamera2CoreImpl.UseServiceModeForCaptureDecision", Boolean::class.javaObjectType)

        // Capture request keys.
        private val KEY_BRACKET_MODE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BracketMode", Int::class.javaObjectType)
        /**
         * Receives averageGyroscopeValueXY in onPrepareCaptureRequest; left unset when no
         * gyroscope sample is queued and the average is NaN.
         */
        private val KEY_GYROSCOPE_VALUE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "gyroFromAP", Float::class.javaObjectType)
        /**
         * Set to 1 for multi-picture shots and 0 otherwise in onPrepareCaptureRequest.
         */
        private val KEY_IS_BURST_CAPTURE = newCaptureRequestKey("org.quic.camera.BurstFPS.burstfps", Int::class.javaObjectType)
        /**
         * Receives the decided scene mode, which onCaptureDecisionCompleted reads from the service
         * key "ApsSceneMode".
         */
        private val KEY_SCENE_MODE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "SceneMode", Int::class.javaObjectType)
		/**
		 * Vendor capture request key for the available stream map.
		 */
		private val KEY_STREAM_MAP = newCaptureRequestKey("org.codeaurora.qcamera3.sessionParameters.availableStreamMap", IntArray::class.java)
        /**
         * Set to the capture's targetPictureCount on every still capture request.
         */
        private val KEY_MULTI_SHOT_COUNT = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "MultiShotCount", Int::class.javaObjectType)
        /**
         * Set to 1 in session parameters for every lens type except MULTIPLE.
         */
        private val KEY_LIVE_PREVIEW_ENABLE = newCaptureRequestKey("com.qti.chi.livePreview.enable", Int::class.javaObjectType)

        // Features
        val FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ConvertToNv21ForPictureProcessing")

        // Feature flags.
        /**
         * Feature flag to use FLASH camera as TORCH camera.
         */
        private val FEATURE_USE_FLASH_AS_TORCH = Feature.create("OPCamera2Core.UseFlashAsTorch")

        // App feature IDs.
        private val FEATURE_ALWAYS_USING_APP_PICTURE_PROCESSING = Feature.create("OPCamera2Core.AlwaysUsingAppPictureProcessing")
        /**
         * Read with getInt() as the minimum gap in milliseconds between two capture decisions of
         * the same preview.
         */
        private val FEATURE_CAPTURE_DECISION_MIN_INTERVAL_TIME = Feature.create("OPCamera2Core.CaptureDecisionMinIntervalTime")

		// Feature
		private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPCamera2Core.DiagnoseMemoryUsage")
        /**
         * When true, checkAppPicProcState keeps app picture processing off even with a connected
         * and activated service.
         */
        private val FEATURE_DISABLE_APP_PICTURE_PROCESSING = Feature.create("OPCamera2Core.DisableAppPictureProcessing")
        /**
         * When true, the preview processing service is never connected, preview preprocessing
         * stays off, and preview start does not wait for that connection.
         */
        private val FEATURE_DISABLE_APP_PREVIEW_PROCESSING = Feature.create("OPCamera2Core.DisableAppPreviewProcessing")
        // Features
        private val FEATURE_DUMP_VENDOR_TAG_MAP: Feature = Feature.create("Dump.OPCamera2Core.VendorTagMap")
        /**
         * Feature flag for enable estimating last picture frame capture start time by default.
         */
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START = Feature
                .create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.EnableByDefault")
        /**
         * Feature value for initial interval (milliseconds) between two picture frame captures
         * before first time calling of onPictureFrameCaptureStartEnqueued().
         */
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_DEFAULT_INTERVAL = Feature
                .create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval")
        /**
         * Feature value for last picture frame capture start time padding (milliseconds).
         */
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING = Feature
                .create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding")
        /**
         * Makes checkAsyncAppPicProcState choose synchronous processing whenever app picture
         * processing is on.
         */
        private val FEATURE_FORCE_USING_SYNC_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ForceUsingSynchronousPictureProcessing")
        /**
         * Capacity of gyroscopeDataQueue, read once when the core is built, defaulting to 1
         * sample.
         */
        private val FEATURE_GYRO_DATA_QUEUE_SIZE = Feature.create("OPCamera2Core.GyroscopeDataQueueSize")
        /**
         * Enables the capture decision rate log in onPreviewCaptureCompleted.
         */
        private val FEATURE_TRACE_CAPTURE_DECISION_RATE = Feature.create("Tracing.OPCamera2Core.CaptureDecisionRate")
        /**
         * Target height for choosing the preview frame callback size; defaults to the preview
         * height.
         */
        private val FEATURE_TARGET_PREVIEW_FRAME_CB_HEIGHT = Feature.create("OPCamera2Core.TargetPreviewFrameCallbackHeight")
        /**
         * Enables trace logs of gyroscope handle counts and of register and unregister timing.
         */
        private val FEATURE_TRACE_GYROSCOPE = Feature.create("Tracing.OPCamera2Core.Gyroscope")
        /**
         * Allows app picture processing in service mode, which checkAppPicProcState otherwise
         * turns off.
         */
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
         * Builders appended by onPrepareCameraInterfaceBuilders after the standard builders
         * matching REMOVING_STANDARD_CAMERA_INTERFACES have been dropped, so these implementations
         * take the place of the removed ones.
         */
        private val OP_CAMERA_INTERFACE_BUILDERS = arrayOf<CameraInterfaceBuilder<*>>(
            AlliesNormalCamcorderImpl.Builder(),
            AncBokehCamcorderImpl.Builder(),
            ASLensStainDetectionCameraImpl.Builder(),
            ASObjectTrackingCameraImpl.Builder(),
            InfraredCameraBuilder(),
            MonoCameraBuilder(),
            MorphoPanoramaCameraImpl.Builder(),
            OPBlurlessCameraImpl.Builder(),
            OPBokehCameraBuilder(),
            OPBokehSuggestionCameraImpl.Builder(),
            OPColorEdgeCorrectionImpl.Builder(),
            OPExposureControlCameraImpl.Builder(),
            OPFaceBeautyCameraImpl.Builder(),
            OPFocusControlCameraImpl.Builder(),
            OPFilterCameraImpl.Builder(),
            OPFaceSuperResolutionCameraImpl.Builder(),
            OPFullPictureSizeCameraImpl.Builder(),
            OPHdrCamcorderImpl.Builder(),
            OPHdrCameraBuilder(),
            OPHighSpeedCamcorderImpl.Builder(),
            OPHyperImageStabilizationCameraImpl.Builder(),
            OPJpegUpscaleCameraImpl.Builder(),
            OPMacroCameraImpl.Builder(),
            OPMacroSuggestionCameraImpl.Builder(),
            OPManualCameraImpl.Builder(),
            OPMfnrCameraImpl.Builder(),
            OPMicroscopeCameraImpl.Builder(),
            OPMirrorCameraImpl.Builder(),
            OPMultiPictureShotJpegCameraImpl.Builder(),
            OPNightCamcorderImpl.Builder(),
            OPNightCameraBuilder(),
            OPNightSuggestionCameraImpl.Builder(),
            OPQcfaControlCameraImpl.Builder(),
            OPQuickSnapshotCameraImpl.Builder(),
            OPRawPictureCameraImpl.Builder(),
            OPSatControlCameraImpl.Builder(),
            OPSceneEnhancementCameraImpl.Builder(),
            OPSuperClearCameraImpl.Builder(),
            OPSuperResolutionCameraImpl.Builder(),
            OPTimeLapseCamcorderImpl.Builder(),
            OPVividEffectCameraImpl.Builder(),
            OPWatermarkCameraBuilder(),
            OPWhiteBalanceControlCameraImpl.Builder(),
            OPWideLandscapeSuggestionCameraImpl.Builder(),
            OPZoomCameraImpl.Builder(),
            QualcommInterpolationCamcorderImpl.Builder(),
            SceneDetectionCameraBuilder(),
            ScreenFlashCameraImpl.Builder()
        )
        /**
         * Standard camera interfaces which should be removed.
         */
        private val REMOVING_STANDARD_CAMERA_INTERFACES = arrayOf<Class<*>>(
                EdofCamera::class.java,
                NormalCaptureCamera::class.java,
                ControlledHandEraseCamera::class.java,
                HdrCamera::class.java,
                HdrPlusCamera::class.java,
                MotionPhotoCapturer::class.java,
                Bokeh.RefocusableCamera::class.java,
                TimeWarpMotionShootCamera::class.java,
                WideSelfieCamera::class.java,
                RearMacroCamera::class.java,
                FaceBeautyCamera::class.java,
                LowLightCamera::class.java,
                FrontMirrorCamera::class.java,
                QuadrantCamera::class.java,
                SuperNightCamera::class.java,
                ZoomCamera::class.java,
                HighSpeedCamcorderImpl::class.java,
                NormalCamcorderImpl::class.java,
                TimeLapseCamcorderImpl::class.java)

        /**
         * Shared by every instance because it lives in the companion object; created on first
         * access through SensorThreadCreator, and all gyroscope register and unregister calls run
         * on it.
         */
        private val SENSOR_THREAD: HandlerThread by lazy(SensorThreadCreator)

        // Other constants.
        private const val BUNDLE_POOL_CAPACITY = 16

        /**
         * Ordered image formats for each output stream usage when configuring outputs.
         */
        private val CONFIGURATION_OUTPUT_STREAM_USAGE_ORDER = mapOf(
            Pair(OutputStreamUsage.PREVIEW, listOf<Int>(ImageFormat.PRIVATE)),
            Pair(OutputStreamUsage.VIDEO, listOf<Int>(ImageFormat.PRIVATE)),
            Pair(OutputStreamUsage.PICTURE, listOf<Int>(ImageFormat.JPEG, ImageFormat.YUV_420_888, ImageFormat.RAW_SENSOR)),
            Pair(OutputStreamUsage.POSTVIEW, listOf<Int>(ImageFormat.YUV_420_888, ImageFormat.NV21)),
            Pair(OutputStreamUsage.REALTIME, listOf<Int>(ImageFormat.YUV_420_888)))
    }
    /**
     * Parameters for preview.
     */
    override var previewParams: Camera.PreviewParams? = null
        /**
         * Only this class and subclasses assign it: onPrepareStartingPreview sets it,
         * onReleasePreviewResources clears it, and the gyroscope enable and disable paths treat
         * null as no preview prepared and then only record handles.
         */
        protected set
    /**
     * Recomputed only by checkAsyncAppPicProcState, which leaves it untouched while capturing or
     * stopping, so one capture keeps the same synchronous or asynchronous path from start to end.
     */
    private var useAsyncPictureProcessing: Boolean = false
    /**
     * Recomputed by checkAppPicProcState, which returns without change while preview is active, so
     * the value holds for a whole preview session.
     */
    private var useAppPictureProcessing = false
    /**
     * Recomputed by checkAppPreviewProcState under the same preview-inactive rule;
     * onPrepareStreams and onPreviewCaptureCompleted read it.
     */
    private var useAppPreviewPreprocessing = false

    /**
     * Token returned by service activation; non-null means activated. It is reset to null when the
     * binder is not connected at activation time and on deactivation, and onCheckCanStartPreview
     * waits while it is null on a connected binder.
     */
    private var picProcServiceActivationToken: String? = null
    /**
     * Volatile so that the unlocked first read in pictureProcessingServiceThread sees a thread
     * published under picProcServiceThreadLock.
     */
    @Volatile
    private var picProcServiceThread: HandlerThread? = null
    /**
     * Guards creation and quitting of picProcServiceThread.
     */
    private val picProcServiceThreadLock = Any()
    /**
     * Volatile for the same double-checked creation in previewProcessingServiceThread.
     */
    @Volatile
    private var previewProcServiceThread: HandlerThread? = null
    /**
     * Guards creation and quitting of previewProcServiceThread.
     */
    private val previewProcServiceThreadLock = Any()
    /**
     * Pool of cleared bundles reused by obtainBundle and refilled by recycleBundle up to 16
     * entries; a concurrent deque because bundles are recycled from both the dispatcher and the
     * service threads.
     */
    private val bundlePool = ConcurrentLinkedDeque<Bundle>()

    /**
     * Sizes that replace the selected picture sizes in onSelectPictureSizes; filled in init only
     * for single-lens cameras on HardwarePlatform.SM8250 or later.
     */
    private val customPictureSizes = HashSet<Size>()

    /**
     * Set as soon as the creation action has been posted to the service thread, before the service
     * confirms creation; while set, no further capture decision processing is created, and
     * onReleasePreviewResources clears it.
     */
    @Volatile
    private var internalCaptureDecisionProcessingId: String? = null
    /**
     * While any handle is open, capture decision processing is still created on preview frames but
     * no decision is started.
     */
    internal val disableCaptureDecisionHandles = HashSet<Handle>()
    /**
     * While any handle is open, onPictureFrameCaptureStartEnqueued skips estimating the last frame
     * capture start.
     */
    private val disableEstimatingLastPicFrameCaptureStartHandles = HashSet<Handle>()
    /**
     * Gyroscope samples, each a FloatArray read as x, y and z by the average properties; cleared
     * when preview resources are released.
     */
    private val gyroscopeDataQueue = CircularQueue<FloatArray>(FEATURE_GYRO_DATA_QUEUE_SIZE.getInt(1))
    /**
     * Open EnableGyroscope handles; the sensor is registered while this set is non-empty and a
     * preview is prepared.
     */
    private val gyroscopeEnablingHandles = HashSet<Handle>()
    /**
     * Starts true so preview cannot start before the connection outcome is known; set false when
     * connecting completes or the service package is missing, and true again on a disconnect while
     * preview is inactive.
     */
    private var isWaitingForConnectingPicProcService = true
    /**
     * Same meaning for the preview processing service, consulted by onCheckCanStartPreview only
     * while app preview processing is not disabled by feature.
     */
    private var isWaitingForConnectingPreviewProcService = true
    /**
     * Incremented on each activation and each deactivation; the activation's value is handed to
     * ActivatePicProcServiceTask.
     */
    internal var picProcServiceActivationId = 0
    /**
     * Binder per processing ID handed to the service as "DeathNotifier"; the empty-string key
     * holds the activation's binder. Entries are removed on processing completion or deactivation,
     * and all at once on disconnect or preview release.
     */
    internal val picProcDeathNotifier = HashMap<String, Binder>()

    /**
     * Open handles from requestPostviewAsPicture; while non-empty, postviews and preview frames
     * may be enqueued as the captured picture.
     */
    private val postviewAsPictureRequestingHandles = HashSet<Handle>()
    /**
     * Reader put in place of the preview surface when app preview preprocessing is on.
     */
    private var redirectHardwareBufferImageReader: RedirectHardwareBufferImageReader? = null
	/**
	 * Handles requesting preview frame as postview.
	 */
	private val previewFrameAsPostviewRequestingHandles = HashSet<Handle>()
    /**
     * Open handles from requestSyncAppPictureProcessing; while non-empty,
     * checkAsyncAppPicProcState picks synchronous processing.
     */
    private val syncAppPicProcRequestHandles = HashSet<Handle>()
    /**
     * Copied from cameraInfo at construction.
     */
    override val logicalLenses: Int
    /**
     * Persistent cache of the camera.
     */
    override val persistentCache: PersistentBundle

    /**
     * Parsed once in init from cached or characteristics bytes; empty when neither holds data.
     */
    @ThreadSafe
    final override val specificPictureSizes: List<Size>
    /**
     * Created on first use; registered with the service when capture decision processing is
     * created and unregistered on preview release.
     */
    internal val picProcCallback by lazy { PictureProcessingCallback(this) }
    /**
     * Both binders are built with their service intents but not connected here; acquireAccessToken
     * starts the connections.
     */
    internal val picProcServiceBinder: PictureProcessingServiceBinder
    internal val previewProcServiceBinder: PreviewProcessingServiceBinder


    /**
     * Order matters: the binders exist before anything reads them, and specificPictureSizes is set
     * before customPictureSizes is filled from it. The closing enableGyroscope() call only records
     * a handle, since previewParams is still null, and the returned handle is not kept, so nothing
     * in this class closes it. The final checkAppPicProcState runs before any connection, so app
     * picture processing starts off unless FEATURE_ALWAYS_USING_APP_PICTURE_PROCESSING is set.
     */
    init {
        // Init binder for service connecting
        this.picProcServiceBinder = PictureProcessingServiceBinder(this, this.context, PictureProcessing.buildServiceIntent(), IPictureProcessingService::class.java, 3000, false)
        this.previewProcServiceBinder = PreviewProcessingServiceBinder(this, this.context, PreviewProcessing.buildServiceIntent(), IPreviewProcessingService::class.java, 3000, false)
        this.logicalLenses = cameraInfo.logicalLenses
        this.persistentCache = cameraInfo.persistentCache

        // Load specific picture list
        this.specificPictureSizes = persistentCache.let { it2 ->
            var data = it2.getByteArray("OPCamera2CoreImpl.MultiLensesPictureSizes")
            // A cache miss reads the characteristic, defaulting to an empty array, and writes it
            // back so later constructions for the same cache skip the characteristics lookup.
            if (data == null) {
                data = cameraInfo.characteristics.get(OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES, emptyByteArray())
                it2.set("OPCamera2CoreImpl.MultiLensesPictureSizes", data)
            }
            // The bytes are decoded as a UTF-8 string and parsed by SizeUtils.stringToSizeList; an
            // empty array yields an empty list.
            if ((data.isNotEmpty())) SizeUtils.stringToSizeList(String(data))
            else listOf<Size>()
        }
        // Skipped entirely when lensCount is null.
        lensCount?.let { count: Int ->
            // Single lens on SM8250 or newer: use the multi-lenses picture sizes as custom picture sizes
            if (count == 1 && HardwarePlatform.current >= HardwarePlatform.SM8250) {
                // Optional diagnostic dump of the raw characteristic for this camera.
                if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
                    cameraInfo.characteristics.dump(this.rawId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES)
                }
                if (this.specificPictureSizes.isNotEmpty()) {
                    customPictureSizes.addAll(this.specificPictureSizes)
                    Log.d(TAG, "Custom picture sizes: " + this.specificPictureSizes)
                }
            }
        }
        // Enable gyroscope
        this.enableGyroscope()
        // Check state of app picture processing
        this.checkAppPicProcState()
    }

    // Handle for disabling capture decision.
    internal inner class DisableCaptureDecisionHandle
    (
        /**
         * Owner
         */
        private val owner: OPCamera2CoreImpl, disableUser: String, name: String

    ) : Handle(name) {

        /**
         * Close handle.
         */
        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            // Removing the last handle lets onPreviewCaptureCompleted start decisions again on the
            // next preview frame, subject to the minimum interval.
            owner.disableCaptureDecisionHandles.remove(this)
        }
    }

    /**
     * Get capture decision processing ID when taking picture.
     */
    final override val captureDecisionProcessingId: String?
        get() = internalCaptureDecisionProcessingId
    
    /**
     * Acquire access token.
     * @param timeoutMillis Access timeout in milliseconds.
     * @param callback Callback when state of access token changed.
     * @return Access token.
     */
    @AccessOnDependencyThread
    override fun acquireAccessToken(timeoutMillis: Long, callback: (Handle, String, Boolean) -> Unit): Handle {
        // Connects the preview and picture processing services only when neither connected nor
        // connecting, so repeated token acquisitions start each connection once; an invalid handle
        // from super returns before touching either service. Reading
        // pictureProcessingServiceThread near the end starts that thread now.
        val handle = super.acquireAccessToken(timeoutMillis, callback)
        if (handle.isInvalid)
            return Handle.INVALID

        // connect preview processing service if needed
        if (FEATURE_DISABLE_APP_PREVIEW_PROCESSING.isFalse) {
            val serviceBinder = previewProcServiceBinder
            if (!serviceBinder.isConnected && !serviceBinder.isConnecting) {
                var packageExists = false
                // getPackageInfo throws when the package is not installed; any throwable is
                // treated as a missing package.
                try {
                    serviceBinder.context.packageManager.getPackageInfo("com.ixlalor.camera", 0)
                    packageExists = true
                } catch (ex: Throwable) {}

                // A failed connect() is only logged and the waiting flag is not changed here.
                if (packageExists) {
                    // connect to preview processing service
                    Log.w(TAG, "acquireAccessToken() - Start connecting to preview processing service")
                    if (!serviceBinder.connect()) {
                        Log.e(TAG, "acquireAccessToken() - Failed to connect to preview processing service")
                    }
                } else {
                    // With no package there is nothing to wait for, so the flag is cleared and the
                    // state recomputed, which lets onCheckCanStartPreview pass this check.
                    isWaitingForConnectingPreviewProcService = false
                    checkAppPreviewProcState()
                }
            }
        }

        // connect picture processing service
        val serviceBinder = picProcServiceBinder
        if (!serviceBinder.isConnected && !serviceBinder.isConnecting) {
            var packageExists = false
            try {
                // Same package check for the picture processing service.
                serviceBinder.context.packageManager.getPackageInfo("com.ixlalor.camera.pictureprocessing", 0)
                packageExists = true
            } catch (ex: Throwable) {}

            if (packageExists) {
                // connect to service
                Log.w(TAG, "acquireAccessToken() - Start connecting to picture processing service")
                if (!serviceBinder.connect()) {
                    Log.e(TAG, "acquireAccessToken() - Failed to connect to picture processing service")
                }
            } else {
                // Clearing the flag lets preview start without app picture processing;
                // checkAppPicProcState then takes its unavailable branch and turns it off.
                isWaitingForConnectingPicProcService = false
                checkAppPicProcState()
            }
        }

        // prepare picture processing service thread
        val picProcServiceThread = pictureProcessingServiceThread

        return handle
    }
    
    /**
     * Activate picture processing service.
     */
    @AccessOnDependencyThread
    private fun activatePicProcService() {
        // Called on device open and on connection completion. Without a connected binder the token
        // is cleared and nothing is posted; with a token already present the call does nothing, so
        // a second device open does not activate twice.
        if (!picProcServiceBinder.isConnected) {
            if (picProcServiceBinder.isConnecting) {
                Log.w(TAG, "activatePicProcService() - Connecting to service")
            } else {
                Log.e(TAG, "activatePicProcService() - Service disconnected")
            }
            picProcServiceActivationToken = null
            return
        }
        if (picProcServiceActivationToken != null)
            return
        Log.d(TAG, "activatePicProcService()")
        // The counter is bumped before posting so the task carries this activation's number.
        val token = ++picProcServiceActivationId
        val deathNotifier = Binder()
        // Activation binder stored under the empty-string key; deactivatePicProcService removes
        // it.
        picProcDeathNotifier[""] = deathNotifier
        
        val picProcServiceThread = pictureProcessingServiceThread
        // The activation binder call runs on the service thread, not on the dispatcher.
        picProcServiceThread.dispatcher.post(ActivatePicProcServiceTask(this, deathNotifier, token))
    }
    
    /**
     * Get average value of gyroscope data.
     * @return Average value of gyroscope data.
     */
    override val averageGyroscopeValue: Float get() {
        // Averages the magnitude sqrt(x*x+y*y+z*z) of each queued sample, e.g. samples (3,4,0) and
        // (0,0,2) give (5+2)/2 = 3.5; NaN when the queue is empty. verifyAccess restricts callers
        // to the access thread.
        verifyAccess()
        val valueCount = this.gyroscopeDataQueue.size
        if (valueCount > 0) {
            var gyrovalueSum = 0.0f
            for (values in this.gyroscopeDataQueue) {
                val gyrovalue = Math.sqrt((values[0] * values[0] + values[1] * values[1] + values[2] * values[2]).toDouble()).toFloat()
                gyrovalueSum += gyrovalue
            }
            return gyrovalueSum / valueCount
        }
        return java.lang.Float.NaN
    }

    /**
     * Get average value of gyroscope data in x-y plane.
     * @return Average value of gyroscope data in x-y plane.
     */
    override val averageGyroscopeValueXY: Float get() {
        // Like averageGyroscopeValue but without z, e.g. sample (3,4,12) gives 5; this is the
        // value sent with capture requests and decisions, and NaN when no sample is queued.
        verifyAccess()
        val gyrovalueXYCount = this.gyroscopeDataQueue.size
        if (gyrovalueXYCount > 0) {
            var gyrovalueXYSum = 0.0f
            for (gyrovalueXYValues in this.gyroscopeDataQueue) {
                val gyrovalueXY = Math.sqrt((gyrovalueXYValues[0] * gyrovalueXYValues[0] + gyrovalueXYValues[1] * gyrovalueXYValues[1]).toDouble()).toFloat()
                gyrovalueXYSum += gyrovalueXY
            }
            return gyrovalueXYSum / gyrovalueXYCount
        }
        return java.lang.Float.NaN
    }

    /**
     * Check whether application picture processing should be used or not.
     */
    @AccessOnDependencyThread
    private fun checkAppPicProcState() {
        // Skipped while preview is active. Otherwise: forced on by feature; else decided by a
        // connected service (activation, disable feature, service mode, then version); else off
        // whether still waiting or unavailable. The async flag is recomputed at the end from the
        // new value.
        if (isPreviewActive) {
            // do not disturb when preview is active
            return
        }

        if (FEATURE_ALWAYS_USING_APP_PICTURE_PROCESSING.isTrue) {
            // enable application picture processing forcefully
            Log.w(TAG, "checkAppPicProcState() - Enable application picture processing without checking")
            useAppPictureProcessing = true
        } else if (picProcServiceBinder.isConnected) {
            var useApp = false
            // check service version
            if (picProcServiceActivationToken != null) {
                // A throwing service call leaves useApp false, turning app processing off.
                try {
                    if (FEATURE_DISABLE_APP_PICTURE_PROCESSING.isTrue) {
                        Log.w(TAG, "checkAppPicProcState() - Disable picture processing")
                    } else if (FEATURE_USE_APP_PICTURE_PROCESSING_FOR_SERVICE_MODE.isFalse && onePlusCamera.isServiceMode) { // Disable picture processing in service mode
                        Log.w(TAG, "checkAppPicProcState() - Disable picture processing in service mode")
                    } else {
                        // A null service reads as version -1, so it fails the check like any
                        // version below 1.
                        val serviceVersion = pictureProcessingService?.version ?: -1
                        Log.v(TAG, "checkAppPicProcState() - Service version: $serviceVersion")
                        useApp = serviceVersion >= 1
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "checkAppPicProcState() - Service invoke failed", ex)
                }

            } else {
                // picture processing service is not activated
                Log.w(TAG, "checkAppPicProcState() - Service is not activated yet")
            }
            useAppPictureProcessing = useApp
        } else if (isWaitingForConnectingPicProcService) {
            Log.w(TAG, "checkAppPicProcState() - Waiting for service connection")
            useAppPictureProcessing = false
        } else {
            Log.w(TAG, "checkAppPicProcState() - Service is unavailable")
            useAppPictureProcessing = false
        }
        checkAsyncAppPicProcState()
    }
    
    /**
     * Check whether application preview pre-processing should be used or not.
     */
    @AccessOnDependencyThread
    private fun checkAppPreviewProcState() {
        // Returns early while preview is active so streams configured for one mode are not changed
        // under a running preview; otherwise off when disabled by feature, on for a connected
        // service of version 1 or higher, and off while waiting or unavailable.
        if (isPreviewActive) {
            // do not disturb when preview is active
            return
        }
        this.useAppPreviewPreprocessing = if (FEATURE_DISABLE_APP_PREVIEW_PROCESSING.isTrue) {
            false
        } else if (previewProcServiceBinder.isConnected) {
            // check service version
            val serviceVersion = previewProcessingService?.version ?: -1
            Log.v(TAG, "checkAppPreviewProcState() - Service version: $serviceVersion")
            serviceVersion >= 1
        } else {
            if (isWaitingForConnectingPreviewProcService) {
                Log.w(TAG, "checkAppPreviewProcState() - Waiting for service connection")
            } else {
                Log.w(TAG, "checkAppPreviewProcState() - Service is unavailable")
            }
            false
        }
    }
    
    /**
     * Check whether using asynchronous picture processing or not.
     */
    @AccessOnDependencyThread
    private fun checkAsyncAppPicProcState() {
        // Left unchanged while capturing or stopping; otherwise async only when app processing is
        // on, not in service mode, not forced synchronous by feature, and no synchronous request
        // handle is open.
        val state = captureState
        when (state) {
            Camera.CaptureState.CAPTURING, Camera.CaptureState.STOPPING -> {
            }
            else -> {
                useAsyncPictureProcessing = if (!useAppPictureProcessing) {
                    false
                } else if (onePlusCamera.isServiceMode) {
                    Log.w(TAG, "checkAsyncAppPicProcState() - Disable asynchronous picture processing in service mode")
                    false
                } else if (FEATURE_FORCE_USING_SYNC_PICTURE_PROCESSING.isTrue) {
                    Log.w(TAG, "checkAsyncAppPicProcState() - Force use synchronous picture processing")
                    false
                } else if (syncAppPicProcRequestHandles.isEmpty()) {
                    Log.v(TAG, "checkAsyncAppPicProcState() - Use asynchronous picture processing")
                    true
                } else {
                    Log.w(TAG, "checkAsyncAppPicProcState() - Request using synchronous picture processing")
                    false
                }
            }
        }
    }

    /**
     * Create capture request with preview parameters.
     * @return [CaptureRequestBuilder] object.
     */
    @AccessOnDependencyThread
    override fun createPreviewCaptureRequest(): CaptureRequestBuilder? {
        // Adds the stream map key on HardwarePlatform.SM8250 or later, built from the current
        // output streams without logging; a null builder from super is passed through as null.
        val captureRequestBuilder = super.createPreviewCaptureRequest()

        if (captureRequestBuilder != null) {
            if (HardwarePlatform.current >= HardwarePlatform.SM8250) {

                captureRequestBuilder.set(KEY_STREAM_MAP, IntArray::class.java, prepareStreamMap(outputStreams))
            }
            return captureRequestBuilder
        }
        return null
    }
    // Create capture decision processing
    @AccessOnDependencyThread
    private fun createCaptureDecisionProcessing(params: Camera.PreviewParams, result: TotalCaptureResult): Boolean {
        // Returns false when app picture processing is off and true without work once an ID
        // exists, so the body runs once until onReleasePreviewResources clears the ID.
        if (!useAppPictureProcessing)
            return false
        if (captureDecisionProcessingId != null)
            return true
        
        // create processing ID
        val id = this.id + "-" + hashCode() + "-" + SystemClock.elapsedRealtime()
        // The ID built above joins camera id, object hash and elapsed time, e.g.
        // "0-12345678-98765", so it differs between camera objects and creation moments.
        Log.v(TAG, "createCaptureDecisionProcessing() - Generated capture decision processing ID: $id")
        
        // get combined metadata
        val combinedMetadataRef = kotlin.jvm.internal.Ref.ObjectRef<NativeCameraMetadata?>()
        // The action fills this holder with combined native metadata; still null afterwards means
        // combining failed and the error is reported.
        combinedMetadataRef.element = null
        characteristics.accessNativeCameraMetadata(CaptureDecisionProcessingAction(this, result, combinedMetadataRef))
        if (combinedMetadataRef.element == null) {
            Log.e(TAG, "createCaptureDecisionProcessing() - Failed to combine metadata")
            notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            return false
        }
        
        // create processing parameters
        val processingParams = obtainBundle()
        val selectedUnit = HashSet<String>()
        // On preparation failure the pooled bundle and the metadata are given back before
        // reporting the error.
        if (onPrepareCaptureDecisionProcessing(params, result, processingParams, selectedUnit) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "createCaptureDecisionProcessing() - Failed to prepare capture decision processing")
            recycleBundle(processingParams)
            combinedMetadataRef.element?.release()
            notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            return false
        }
        
        // create processing in service
        Log.w(TAG, "createCaptureDecisionProcessing() - Start creating capture decision processing '$id'")
        // Each capture decision processing gets its own notifier binder keyed by its ID.
        val deathNotifier = Binder()
        picProcDeathNotifier[id] = deathNotifier
        processingParams.putBinder("DeathNotifier", deathNotifier)

        // Runs on the picture processing service thread and owns processingParams and the metadata
        // from here on: every path through it recycles the bundle and releases the metadata, and
        // removals from picProcDeathNotifier are posted back to the dispatcher, where that map is
        // used.
        val action: () -> Unit = action@{
            Log.v(TAG, "createCaptureDecisionProcessing() - Register call-back")
            try {
                pictureProcessingService?.registerCallback(picProcCallback)
            } catch (ex: Throwable) {
                Log.e(TAG, "createCaptureDecisionProcessing() - Failed to register call-back", ex)
                recycleBundle(processingParams)
                combinedMetadataRef.element?.release()
                dispatcher.post(id, picProcDeathNotifier::remove)
                notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
                return@action
            }

            // The metadata parcel is added only on the service thread, right before
            // createProcessing.
            processingParams.putParcelable("CameraCharacteristics", combinedMetadataRef.element)
            var processingCreated = false
            try {
                if (pictureProcessingService?.createProcessing(id, processingParams) == true) {
                    processingCreated = true
                } else {
                    Log.e(TAG, "createCaptureDecisionProcessing() - Failed to create processing")
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "createCaptureDecisionProcessing() - Failed to create processing", ex)
            }
            if (!processingCreated) {
                dispatcher.post(id, picProcDeathNotifier::remove)
                notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            }
            // recycle created objects
            recycleBundle(processingParams)
            combinedMetadataRef.element?.release()
        }
        // The unit list is put before posting, so the action sees it when it runs.
        processingParams.putStringArrayList("PictureProcessingUnitList", ArrayList(selectedUnit))
        // The callback needs these params to route decision results back to this preview.
        picProcCallback.previewParams = params
        // A zero return means the post failed and the action will never run; the ID is recorded
        // only on success, and on failure this method frees the bundle and metadata itself.
        if (pictureProcessingServiceThread.dispatcher.post(action) != 0L) {
            internalCaptureDecisionProcessingId = id
            return true
        }
        Log.e(TAG, "createCaptureDecisionProcessing() - Failed to start creating capture decision processing")
        recycleBundle(processingParams)
        combinedMetadataRef.element?.release()
        return false
    }
    
    /**
     * Deactivate picture processing service.
     */
    @AccessOnDependencyThread
    private fun deactivatePicProcService() {
        // Without a token there is nothing to deactivate. Otherwise the token is cleared and the
        // counter bumped at once on this thread, while the deactivate call itself runs later on
        // the service thread with any error ignored.
        val token = picProcServiceActivationToken ?: return
        picProcServiceActivationToken = null
        picProcServiceActivationId++
        picProcDeathNotifier.remove("")
        Log.d(TAG, "deactivatePicProcService()")
        
        val picProcServiceThread = pictureProcessingServiceThread
        picProcServiceThread.dispatcher.post {
            try {
                Log.w(TAG, "deactivatePicProcService() - Deactivate service")
                pictureProcessingService?.deactivate(token)
            } catch (ex: Throwable) {
            }
        }
    }
    
    /**
     * Disable capture decision.
     * @param disableUser Name of user
     * @param flags Flags
     * @return Handle to enable capture decision.
     */
    @AccessOnDependencyThread
    override fun disableCaptureDecision(disableUser: String, flags: Int): Handle {
        // Each call returns a new handle; decisions stay off until every handle returned has been
        // closed.
        verifyAccess()
        Log.d(TAG, "disableCaptureDecision() - Disable capture decision by $disableUser")
        val handle = DisableCaptureDecisionHandle(this, disableUser, "DisableCaptureDecisionBy$disableUser")
        disableCaptureDecisionHandles.add(handle)
        return handle
    }

    /**
     * Returns a handle that suppresses last-frame capture start estimation until closed; handles
     * are held in a set, so each caller closes its own.
     */
    @AccessOnDependencyThread
    override fun disableLastPictureFrameCaptureStartEstimation(flags: Int): Handle {
        verifyAccess()
        val handle = SimpleHandle("DisableLastPictureFrameCaptureStartEstimation", { disableEstimatingLastPicFrameCaptureStartHandles.remove(it) })
        disableEstimatingLastPicFrameCaptureStartHandles.add(handle)
        return handle
    }
	/**
	 * Disable gyroscope.
	 */
	@AccessOnDependencyThread
	private fun disableGyroscope(handle: Handle?) {
		// Only a handle still in the set counts, so closing twice or passing an unknown handle
		// does nothing; the sensor is unregistered only when the last handle goes and the prepared
		// preview has the gyroscope flag set.
		this.verifyAccess()
		if (!this.gyroscopeEnablingHandles.remove(handle))
			return
		if (FEATURE_TRACE_GYROSCOPE.isTrue)
			Log.t(TAG, "disableGyroscope() - ${this.gyroscopeEnablingHandles.size} remains")
		if (this.gyroscopeEnablingHandles.isNotEmpty())
			return
		this.previewParams?.let { previewParams->
			if (previewParams.extras.get(EXTRA_IS_GYROSCOPE_ENABLED) == true) {
				Log.d(TAG, "disableGyroscope() - Disable gyroscope")
				// The flag is cleared here on the dependency thread before posting, so an enable
				// that follows sees false and posts a fresh registration.
				previewParams.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, false)
				sensorThread.dispatcher.post(previewParams) { params -> this.disableGyroscope(params) }
			}
		}
	}

	/**
	 * Disable gyroscope.
	 */
	@AccessOnWorkerThread
	private fun disableGyroscope(params: Camera.PreviewParams) {
		// get gyroscope listener.
		val listener = params.extras.get(EXTRA_GYROSCOPE_LISTENER)
		// No listener means registration never ran for these params, so there is nothing to
		// unregister.
		if (listener == null)
			return
		// disable gyroscope.
		try {
			val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
			Log.d(TAG, "disableGyroscope() - Disable gyroscope")
			val startTime = if (FEATURE_TRACE_GYROSCOPE.isTrue) SystemClock.elapsedRealtime() else 0
			sensorManager.unregisterListener(listener)
			if (startTime > 0)
				Log.t(TAG, "enableGyroscope() - Take ${SystemClock.elapsedRealtime() - startTime} ms")
		}
		catch (t: Throwable) {
			Log.w(TAG, "disableGyroscope() - Failed to disable gyroscope", t)
		}
	}

	/**
	 * Enable gyroscope.
	 */
	@AccessOnWorkerThread
	override fun enableGyroscope(flags: Int): Handle {
		// Always records a handle. With a prepared preview it posts registration to the sensor
		// thread unless the flag says the gyroscope is on; before preview it only logs, and
		// onPreviewStarted registers later.
		this.verifyAccess()
		// create handle.
		val handle = SimpleHandle("EnableGyroscope") { h -> this.disableGyroscope(h) }
		this.gyroscopeEnablingHandles.add(handle)
		// check preview parameters.
		val previewParams = this.previewParams
		if (previewParams != null) {
			if (FEATURE_TRACE_GYROSCOPE.isTrue)
				Log.t(TAG, "enableGyroscope() - ${this.gyroscopeEnablingHandles.size} handle(s)")
			// check state.
			if (previewParams.extras.get(EXTRA_IS_GYROSCOPE_ENABLED) == true)
				return handle
			// enable gyroscope.
			Log.d(TAG, "enableGyroscope() - Enable gyroscope")
			previewParams.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, true)
			sensorThread.dispatcher.post(previewParams) { params -> this.enableGyroscope(params) }
		}
		else {
			if (FEATURE_TRACE_GYROSCOPE.isTrue)
				Log.t(TAG, "enableGyroscope() - Enable before starting preview, ${this.gyroscopeEnablingHandles.size} handle(s)")
			else
				Log.w(TAG, "enableGyroscope() - Enable before starting preview")
		}
		return handle
	}

	/**
	 * Enable gyroscope.
	 */
	@AccessOnWorkerThread
	private fun enableGyroscope(params: Camera.PreviewParams) {
		// check preview parameters.
		if (!this.isCurrentPreviewParams(params))
			// Skips stale params, so a registration posted for a preview that has since been
			// replaced never registers a listener.
			return
		// get gyroscope listener.
		var listener: SensorEventListener? = params.extras.get(EXTRA_GYROSCOPE_LISTENER)
		// The listener is reused across enable cycles of the same preview params.
		if (listener == null) {
			listener = GyroscopeSensorListener(this, params)
			params.extras.set(EXTRA_GYROSCOPE_LISTENER, listener)
		}
		// enable gyroscope.
		try {
			val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
			val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
			if (sensor != null) {
				Log.d(TAG, "enableGyroscope() - Enable gyroscope")
				val startTime = if (FEATURE_TRACE_GYROSCOPE.isTrue) SystemClock.elapsedRealtime() else 0
				// The listener posts each sample, at game rate while preview is on, to
				// onGyroscopeDataReceived.
				sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
				if (startTime > 0)
					Log.t(TAG, "enableGyroscope() - Take ${SystemClock.elapsedRealtime() - startTime} ms")
			}
			else {
				// Without a gyroscope sensor the queue stays empty and both averages stay NaN.
				Log.e(TAG, "enableGyroscope() - No gyroscope")
			}
		}
		catch (t: Throwable) {
			Log.e(TAG, "enableGyroscope() - Failed to enable gyroscope", t)
		}
	}

	/**
	 * Estimate memory size, in byte, which required to take all pictures.
	 */
	@ThreadSafe
	override fun estimatePictureProcessingMemoryUsage(pictureStream: OutputStreamInfo, pictureCount: Int): Long {
		// Returns 0 for zero or negative counts. With
		// FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING, YUV_420_888 streams are sized as NV21,
		// matching the input format that onPreparePictureProcessing reports.
		if (pictureCount <= 0)
			return 0
		else if (FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && pictureStream.format == ImageFormat.YUV_420_888)
			return Image.getEstimatedImageBytes(pictureStream.width, pictureStream.height, ImageFormat.NV21, pictureCount)
		return Image.getEstimatedImageBytes(pictureStream.width, pictureStream.height, pictureStream.format, pictureCount)
	}

	final override val isAppPictureProcessingEnabled: Boolean
		get() = this.useAppPictureProcessing

	final override val isAppPreviewPreprocessingEnabled: Boolean
		get() = this.useAppPreviewPreprocessing

	/**
	 * Check whether asynchronous application picture processing is enabled or not.
	 *
	 * @return True if application picture processing is asynchronous.
	 */
	override val isAsyncAppPictureProcessingEnabled: Boolean get() {
		return this.useAsyncPictureProcessing
	}

	/**
	 * Obtain [Bundle] for extra data.
	 *
	 * @return [Bundle] instance.
	 */
	@ThreadSafe
	internal fun obtainBundle(): Bundle {
		// Takes the most recently recycled bundle, or a new one when the pool is empty;
		// recycleBundle clears bundles before pooling, so no earlier data is left in them.
		return bundlePool.pollLast() ?: Bundle()
	}

	/**
	 * Called when all capture decision completed.
	 *
	 * @param previewParams Preview parameters of the capture decision.
	 * @param result Result of completed.
	 * @param data Data of the capture decision.
	 * @param tag Tag of the capture decision.
	 */
	@AccessOnDependencyThread
	internal open fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle) {
		// check result
		if (result != OperationResult.SUCCEEDED) {
			// A failed decision leaves the stored decision values as they were.
			Log.e(TAG, "onCaptureDecisionCompleted() - Failed")
			return
		}

		// notify capture decision handlers.
		this.forEachWrapper(CaptureDecisionHandler::class.java) { handler ->
			val wrappedResult = handler.onCaptureDecisionCompleted(previewParams, result, data, tag)
			// Handlers run in wrapper order until one fails; a failure stops the iteration and
			// reports an error, but the decision values below are still updated.
			when (wrappedResult) {
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> {}
				else -> {
					Log.e(TAG, "onCaptureDecisionCompleted() - Failed by $handler")
					this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
					return@forEachWrapper false
				}
			}
			true
		}

		// update capture information.
		val decision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
		// The decision object is created by onPrepareCaptureDecisionProcessing; missing keys read
		// as 0, e.g. a bundle without "BracketMode" sets bracketMode to 0.
		if (decision != null) {
			decision.bracketMode = data.getInt("BracketMode", 0)
			decision.sceneMode = data.getInt("ApsSceneMode", 0)
		}
	}

	/**
	 * Called when capturing picture.
	 */
	@AccessOnCameraDeviceThread
	@Throws(CameraAccessException::class)
	override fun onCapture(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, wrappersResult: OperationResult, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
		// diagnose memory usage
		if (FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue)
			// Memory is diagnosed before super starts the capture.
			onePlusCamera.context.diagnoseMemoryUsage("Diagnose memory usage before capturing.")
		val captureStartResult = super.onCapture(device, captureSession, params, wrappersResult, captureRequestBuilder, captureRequests, captureCallback)
		// Capture time and frame count are recorded only when super did not fail; NONE passes
		// through like SUCCEEDED.
		if (captureStartResult == OperationResult.FAILED)
			return OperationResult.FAILED
		// remember capture time
		params.extras.set(EXTRA_CAPTURE_TIME, SystemClock.elapsedRealtime())

		// remember count of multi-frame
		if (params.isSingleShot && captureRequests.isNotEmpty() && captureRequests[0].isNotEmpty())
			// Frame count is the size of the first request list, e.g. 5 requests make
			// EXTRA_MULTI_FRAME_COUNT 5; onPictureFrameCaptureStartEnqueued reads it as
			// multiFrameCount.
			params.extras.set(EXTRA_MULTI_FRAME_COUNT, captureRequests[0].size)
		return captureStartResult
	}

	/**
	 * Called when complete capturing picture.
	 *
	 * @param params  Camera capture parameters used to capture picture.
	 * @param result Operation result
	 */
	@AccessOnDependencyThread
	override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
		// notify picture processing to cancel if need
		if (result != OperationResult.SUCCEEDED) {
			// Any non-success result marks the capture for full cancellation, so
			// onReleaseCaptureResources cancels active IDs as well as pending ones.
			val info = params.extras.get(EXTRA_PIC_PROC_INFO)
			if (info != null) {
				info.isCancellingAllProcessingNeeded = true
			}
		}
		super.onCaptureCompleted(params, result)
	}

	/**
	 * Called when check whether able to start preview or not.
	 */
	@AccessOnDependencyThread
	override fun onCheckCanStartPreview(): Boolean {
		// call super
		if (!super.onCheckCanStartPreview())
			// Preview waits, in order, for super, the preview service connection outcome (unless
			// disabled by feature), the picture service connection outcome, and activation of a
			// connected picture service. onPicProcServiceActivationCompleted and
			// onPreviewProcServiceConnectionCompleted call invalidatePreviewState to retry a
			// held-back start.
			return false
		// check OnePlus camera service connection
		if (FEATURE_DISABLE_APP_PREVIEW_PROCESSING.isFalse && this.isWaitingForConnectingPreviewProcService) {
			Log.w(TAG, "onCheckCanStartPreview() - Waiting for preview processing service connection")
			return false
		}
		if (this.isWaitingForConnectingPicProcService) {
			Log.w(TAG, "onCheckCanStartPreview() - Waiting for picture processing service connection")
			return false
		}
		// check activation of processing service
		if (this.picProcServiceBinder.isConnected && this.picProcServiceActivationToken == null) {
			Log.w(TAG, "onCheckCanStartPreview() - Waiting for activating picture processing service")
			return false
		}
		return true
	}

	/**
	 * Called when creating capture session.
	 */
	@AccessOnCameraDeviceThread
	@Throws(CameraAccessException::class)
	override fun onCreateCaptureSession(device: CameraDevice, sessionConfiguration: SessionConfiguration, params: Camera.PreviewParams): Boolean {
		// Saved first so capture decision can report the session type whichever creation path
		// follows.
		params.extras.set(EXTRA_CAPTURE_SESSION_CONFIG, sessionConfiguration)

		// create capture session
		if (null == sessionConfiguration.inputConfiguration && HardwarePlatform.current < HardwarePlatform.SM8250) {
			// Before HardwarePlatform.SM8250, sessions without an input configuration are created
			// through the surface-list CameraDevice calls; other session types fall through to
			// super.
			val callback: CameraCaptureSession.StateCallback = sessionConfiguration.stateCallback
			var surfaces = mutableListOf<Surface>()
			for (ocf in sessionConfiguration.outputConfigurations) {
				// Output configurations without a surface are left out of the list.
				ocf.surface?.let {
					surfaces.add(it)
				}
			}

			when (sessionConfiguration.sessionType) {
				SessionConfiguration.SESSION_REGULAR -> {
					device.createCaptureSession(surfaces, callback, this.dispatcher.handler)
					return true
				}
				SessionConfiguration.SESSION_HIGH_SPEED -> {
					device.createConstrainedHighSpeedCaptureSession(surfaces, callback, this.dispatcher.handler)
					return true
				}
			}
		}
		return super.onCreateCaptureSession(device, sessionConfiguration, params)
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
			// If the binder is not connected yet, onPicProcServiceConnectionCompleted activates
			// later, once it sees the device opened.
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
		// Takes the value from the no-argument estimatePictureProcessingMemoryUsage overload;
		// onPrepareCapturing uses this path when no wrapper gives an estimate.
		estimatedBytesRef.set(estimatedBytes)
		return OperationResult.SUCCEEDED
	}


	// Called to estimate memory usage needed by picture processing by wrappers.
	@AccessOnDependencyThread
	private fun onEstimatePictureProcessingMemoryUsageByWrappers(params: Camera.CaptureParams, estimatedBytesRef: Ref<Long>): OperationResult
	{
		// ask wrappers to estimate memory usage
		var result = OperationResult.NONE
		// The first wrapper returning anything other than NONE decides: SUCCEEDED keeps its value
		// in estimatedBytesRef, any other result fails. If every wrapper returns NONE, the result
		// stays NONE and onPrepareCapturing falls back to the core estimate.
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) { captureHandler ->
			when (captureHandler.onEstimatePictureProcessingMemoryUsage(params, this.outputStreams.toMutableList(), estimatedBytesRef))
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
	internal open fun onGyroscopeDataReceived(params: Camera.PreviewParams, data: FloatArray)
	{
		// save data to queue for picture taking
		this.gyroscopeDataQueue.add(data)

		// notify wrappers
		this.forEachWrapper(GyroscopeHandler::class.java) { handler ->
			handler.onGyroscopeDataReceived(params, data)
			// Each sample is queued first, then every GyroscopeHandler wrapper gets it; returning
			// true continues to the next handler.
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
			// With preview inactive, the token takes effect at once: modes are recomputed and
			// invalidatePreviewState at SEND priority retries a preview start that
			// onCheckCanStartPreview held back. With preview active, a null token is reported as
			// an error and a non-null one only applies from the next preview.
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
			// A successful connection activates only when the device is open; onDeviceOpened
			// covers the opposite order.
			Log.w(TAG, "onPicProcServiceConnectionCompleted()")

			// activate service if needed
			if (this.isOpened)
				this.activatePicProcService()
		}
		else
		{
			// On failure the token is dropped and checkAppPicProcState turns app processing off,
			// since the waiting flag is already false.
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
		// Every death notifier is dropped along with the token.
		this.picProcDeathNotifier.clear()

		// check preview state
		if (this.isPreviewActive)
		{
			// A preview configured with the service cannot continue without it, so this is
			// reported as an error.
			Log.e(TAG, "onPicProcServiceDisconnected() - Error preview state, state: ${this.previewState}")
			this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
		}
		else
		{
			Log.w(TAG, "onPicProcServiceDisconnected()")

			// reconnect service
			this.isWaitingForConnectingPicProcService = true
			// Marking the service as awaited makes onCheckCanStartPreview hold the next preview
			// until a connection result arrives, and checkAppPicProcState turns app processing off
			// meanwhile.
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
			// JPEG frames skip app processing and go straight to super.
			Log.d(TAG, "onPictureFrameCaptured() - Ignore picture processing for jpeg format")
			super.onPictureFrameCaptured(params, index, localIndex, request, result, frame, flags)
			return
		}

		// handle captured frame by action
		var picProcInfo = params.extras[EXTRA_PIC_PROC_INFO]
		// No info means onPrepareCapturing chose not to process this capture.
		if (picProcInfo == null)
		{
			super.onPictureFrameCaptured(params, index, localIndex, request, result, frame, flags)
			return
		}
		// Frame flags drive the flow: the first frame of a picture sets up its ID and processing
		// parameters, and the last frame advances pictureIndex and prepares adding input frames.
		val firstFrame = (flags and Camera2Core.FRAME_FLAG_FIRST) != 0
		val pictureId: String
		if (firstFrame)
		{
			// On a first frame, a pictureId already set when a postview was enqueued as this
			// picture is reused when postview-as-picture is requested and the capture is not a
			// multi-picture shot; otherwise a fresh ID is created and marked pending. Later frames
			// reuse the first frame's ID.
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
		// Legacy info enqueues each frame directly under the current ID and prepares a new ID for
		// the next frame; nothing is sent to the service.
		if (picProcInfo.isLegacy)
		{
			picProcInfo.pictureId = generatePictureId()
			this.enqueueCapturedPicture(params, request, result, pictureId, frame)
			return
		}
		if (firstFrame && !picProcInfo.bypassPictureProcessing)
			// The capture action handle is kept in the info; onStopCapturing posts
			// StopCapturingAction with this info once capture stops.
			picProcInfo.addProcessingInputFrameHandle = this.performCaptureAction("Add processing input frames")
		// Index taken before the last-frame increment below, so every frame of one picture shares
		// it.
		val pictureIndex = picProcInfo.pictureIndex
		val lastFrame = (flags and Camera2Core.FRAME_FLAG_LAST) != 0
		// Postview-as-picture path: requested, asynchronous processing, a realtime, YUV preview or
		// YUV postview stream configured, and not a multi-picture shot.
		if (!this.postviewAsPictureRequestingHandles.isEmpty()
				&& this.useAsyncPictureProcessing
				&& (this.outputStreams.any { it.isRealTime || it.isYuvPreview || it.isYuvPostview }
				&& !params.isMultiPictureShot))
		{
			if (!this.postviewAsPictureRequestingHandles.isEmpty())
			{
				// If no postview frame arrived by the last frame of a single shot, the latest
				// preview frame copy, or a shared reference to this frame, stands in as the
				// postview; the local reference is released after use.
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
						previewFrame?.release()
					}
				}
				// consumePostviewAsPicture returns early until request, result and frame are all
				// stored, so the picture is enqueued by whichever of this call or
				// onPostviewCaptured completes the set.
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
			// unprocessedPictureIndex starts at -1, so picture 0 qualifies; after one frame is
			// enqueued asynchronously it becomes 0, and later frames of picture 0 are skipped
			// until pictureIndex reaches 1.
			val exposureValue = result[CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION]
			// With a missing or non-zero exposure compensation, e.g. -2, only the frame flagged
			// last is used; with compensation 0 the first qualifying frame is used.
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
						// The frame is wrapped as a shareable ByteArrayImage for the queue; the
						// local reference is released in finally even if enqueueing throws.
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
						// Synchronous mode keeps request and result in FIFO queues that
						// onProcessedPictureReceived pairs with processed pictures;
						// unprocessedPictureIndex is not advanced here, so every qualifying frame
						// adds a pair.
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
		if (lastFrame)
			++picProcInfo.pictureIndex

		// prepare picture processing parameters for one picture
		val processingParams: Bundle?
		processingParams = if (firstFrame && !picProcInfo.bypassPictureProcessing)
		{
			// Processing parameters are built only on a first frame that is not bypassed: full
			// parameters with app processing, the single "Legacy" unit for a one-picture capture
			// otherwise, and none for multi-picture captures without app processing.
			this.obtainBundle().let {
				if (this.useAppPictureProcessing)
				{
					// select processing unit list
					if (!this.preparePictureProcessingParams(params, pictureIndex, pictureId, frame, it))
					{
						Log.e(TAG, "onPictureFrameCaptured() - Failed to prepare picture processing")
						this.recycleBundle(it)
						this.notifyError(Camera.Error.UNKNOWN)
						// Returning here skips the rest of the frame handling after reporting the
						// error.
						return
					}
					it
				}
				else
				{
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
				// On success the ID moves from pending to active, the set that
				// PictureProcessingCallback.onProcessingCompleted requires before it reports
				// completion.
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
			// A notifier is registered per picture only when processing parameters are sent.
			val deathNotifier = Binder()
			this.picProcDeathNotifier[pictureId] = deathNotifier
			processingParams.putBinder("DeathNotifier", deathNotifier)
		}

		// prepare action for posting to picture processing service
		val pictureProcessingServiceAction: (IPictureProcessingService) -> Unit = PictureFrameCapturedAction(frameCopy, pictureIndex,
				processingParams, pictureId, addProcessingInputFramesParams, picProcInfo, this, flags, params, request, result, frame, localIndex)

		// bypass picture processing
		if (picProcInfo.bypassPictureProcessing)
		{
			// With processing bypassed the shared reference is released here because no action
			// takes it.
			Log.w(TAG, "onPictureFrameCaptured() - Bypass picture processing")

			// clean up resources
			frameCopy.release()
		}
		// start picture processing
		else if (!this.accessPictureProcessingService(action = pictureProcessingServiceAction))
		{
			// If the service cannot be accessed the action never runs, so the reference is
			// released here.
			Log.e(TAG, "onPictureFrameCaptured() - Failed to start adding and processing input frame")

			// clean up resources
			frameCopy.release()
			this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
		}

		// record memory usage
		if (FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue && lastFrame)
			this.onePlusCamera.context.diagnoseMemoryUsage("Diagnose memory usage after receiving last picture frame.")
	}


    /**
     * Called when enqueuing single frame capture start in processing thread.
     * @param params CaptureParams.
     * @param index index of requesting.
     * @param localIndex local index of requesting.
     * @param request CaptureRequest.
     * @param timestamp Timestamp.
     * @param flags Flags.
     * @return Operation result.
     * Valid return values are only [OperationResult.NONE], [OperationResult.SUCCEEDED] and [OperationResult.FAILED].
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int,
                                                    request: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        // call super
        val result = super.onPictureFrameCaptureStartEnqueued(params, index, localIndex, request, timestamp, flags)
        // Only a FAILED super result stops here; otherwise the super result is returned unchanged.
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED

        // notify shutter state
        run {
            // Estimation runs for single-shot multi-frame captures on each frame except the one
            // flagged last. Trace with multiFrameCount 4, default interval 100, padding 50,
            // capture time 1000: at frame 0, now 1010, the first estimate 1450 is not reached, so
            // 1000+3*100+50 = 1350 is stored; frame 1 at 1120 averages 110 and stores 1380; frame
            // 2 at 1400 reaches 1380 and the shutter is reported closed.
            val multiFrameCount = params.extras.get(EXTRA_MULTI_FRAME_COUNT) ?: 1
            // enable estimating last picture frame capture start time by default
            if (FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START.isTrue && this.isCaptureStartCallbackEstimationEnabled
                    && this.disableEstimatingLastPicFrameCaptureStartHandles.isEmpty() && params.isSingleShot
                    && multiFrameCount > 1 && (flags and Camera2Core.FRAME_FLAG_LAST) == 0) {
                // get first picture frame capture start time
                val firstCaptureStartTime: Long
                if ((flags and Camera2Core.FRAME_FLAG_FIRST) == 0) {
                    // If the first-flagged frame was never seen, the start time reads as 0.
                    firstCaptureStartTime = params.extras.get(EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME) ?: 0L
                } else {
                    firstCaptureStartTime = SystemClock.elapsedRealtime()
                    params.extras.set(EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME, firstCaptureStartTime)
                }
                // estimate last picture frame capture start time
                if (localIndex == 0)
                    Log.d(TAG, "onPictureFrameCaptureStartEnqueued() - First capture start for multi-frame capture")
                val currentTime = SystemClock.elapsedRealtime()
                val captureTime = params.extras.get(EXTRA_CAPTURE_TIME) ?: 0L
                val averageInterval: Long
                if (localIndex > 0)
                    // Integer division, e.g. 390 ms over 2 intervals gives 195.
                    averageInterval = (currentTime - firstCaptureStartTime) / localIndex.toLong()
                else
                    averageInterval = FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_DEFAULT_INTERVAL.getLong()
                var lastFrameCaptureStartTime: Long
                if (localIndex > 0)
                    // After the first frame the stored estimate is compared, defaulting to
                    // Long.MAX_VALUE, so a missing estimate never closes the shutter.
                    lastFrameCaptureStartTime = params.extras.get(EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME) ?: java.lang.Long.MAX_VALUE
                else if (averageInterval > 0)
                    lastFrameCaptureStartTime = averageInterval * multiFrameCount + captureTime + FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING.getLong()
                else
                    lastFrameCaptureStartTime = java.lang.Long.MAX_VALUE
                if (currentTime >= lastFrameCaptureStartTime) {
                    Log.w(TAG, "onPictureFrameCaptureStartEnqueued() - Estimated last capture start time reached")
                    this.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                } else if (averageInterval > 0) {
                    // The stored estimate is re-anchored to the capture time with the latest
                    // average; a negative total clamps to 0.
                    val estimatedDuration = Math.max(0L, (multiFrameCount - 1) * averageInterval + FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING.getLong())
                    Log.d(TAG, "onPictureFrameCaptureStartEnqueued() - Average interval : " + averageInterval + ", estimated total duration : " + estimatedDuration)
                    lastFrameCaptureStartTime = captureTime + estimatedDuration
                    params.extras.set(EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME, lastFrameCaptureStartTime)
                }
            }
        }

        // complete
        return result
    }


    /**
     * Called when application side picture processing completed in processing thread.
     * @param captureParams Capture parameters.
     * @param processingId Application-defined picture processing ID.
     * @param result Processing result. Zero if no error occurred.
     * @param extras Extra data.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String,
                                                    result: Int, extras: Bundle): OperationResult {
        // Wrappers run first and any failure among them wins; otherwise the service result
        // decides, with cancellation counted as success so it raises no error.
        var opResult = OperationResult.NONE

        // notify wrappers
        this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
            val handlerResult = it.onPictureProcessingCompleted(captureParams, processingId, result, extras)
            when (handlerResult) {
                OperationResult.NONE, OperationResult.SUCCEEDED -> return@forEachWrapper true
                else -> {
                    Log.e(TAG, "onPictureProcessingCompleted() - Failed by " + it)
                    opResult = OperationResult.FAILED
                    return@forEachWrapper false
                }
            }
        }
        if (opResult === OperationResult.FAILED)
            return OperationResult.FAILED

        // check state (0: succeeded, 1: cancelled)
        when (result) {
            0 -> return OperationResult.SUCCEEDED
            1 -> {
                Log.e(TAG, "onPictureProcessingCompleted() - Processing cancelled during capturing")
                return OperationResult.SUCCEEDED
            }
            else -> {
                Log.e(TAG, "onPictureProcessingCompleted() - Processing failed during capturing")
                return OperationResult.FAILED
            }
        }
    }

    /**
     * Consume postview as captured picture.
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    private fun consumePostviewAsPicture(params: Camera.CaptureParams) {
        // check state
        val captureRequest = params.extras.get(EXTRA_POSTVIEW_CAPTURE_REQUEST) ?: return
        // Enqueues only when request, result and postview frame are all stored; a missing one
        // returns early and a later call completes the set.
        val captureResult = params.extras.get(EXTRA_POSTVIEW_CAPTURE_RESULT) ?: return
        // shareOwnership gives this function its own reference, released in finally.
        val postview = params.extras.get(EXTRA_POSTVIEW_FRAME)?.shareOwnership() ?: return
        val pi = params.extras.get(EXTRA_PIC_PROC_INFO)
        var pictureId: String
        if (pi != null) {
            // An existing pictureId is reused, so this picture and the frames arriving for it
            // share one ID; an empty one gets a fresh ID marked pending. Without info a fresh ID
            // is used.
            if (pi.pictureId.isEmpty()) {
                pictureId = generatePictureId()
                pi.pictureId = pictureId
                pi.pendingProcessingId.add(pictureId)
            } else
                pictureId = pi.pictureId
            if (pictureId == null)
                pictureId = generatePictureId()
        } else
            pictureId = generatePictureId()

        // enqueue captured picture
        Log.w(TAG, "consumePostviewAsPicture() - Enqueue postview as captured picture : " + pictureId)
        try {
            this.enqueueCapturedPicture(params, captureRequest, captureResult, pictureId, postview)
        } finally {
            // The shared copy is released even when enqueueing throws. The extra keeps its own
            // reference afterwards.
            postview?.release()
        }
    }

    /**
     * Called when postview captured.
     * @param params Capture parameters.
     * @param index Postview index.
     * @param request CaptureRequest.
     * @param postviewId Postview ID.
     * @param postview Postview image.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image) {
        // call super
        super.onPostviewCaptured(params, index, request, postviewId, postview)

        // check whether need to use as picture or not
        if (!this.postviewAsPictureRequestingHandles.isEmpty() && params.isSingleShot && index == 0) {
            // Only the first postview of a single shot is used, and only in asynchronous mode,
            // since synchronous mode pairs processed pictures with queued requests instead.
            if (!this.useAsyncPictureProcessing) {
                Log.w(TAG, "onPostviewCaptured() - Cannot use postview as picture when using synchronous application picture processing")
                return
            }
            Log.w(TAG, "onPostviewCaptured() - Fill postview capture request and postview frame")
            params.extras.set(EXTRA_POSTVIEW_CAPTURE_REQUEST, request)
            // release current postview frame
            val curPostviewFrame = params.extras.get(EXTRA_POSTVIEW_FRAME)
            // The previous frame's reference is released before the extra is overwritten, so a
            // replaced postview does not keep its buffer.
            curPostviewFrame?.release()
            // fill new postview frame
            params.extras.set(EXTRA_POSTVIEW_FRAME, AnonymousNativeImage(postview,
                    Camera.PREVIEW_FRAME_ANONYMOUS_NATIVE_BUFFER_POOL).makeOwnershipShareable())
            // enqueue as picture
            this.consumePostviewAsPicture(params)
        }
    }

    /**
     * Called when postview frame captured.
     * @param params Capture parameters.
     * @param index Postview index.
     * @param request CaptureRequest.
     * @param frame Captured frame.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image) {
        // get latest preview frame
        val previewFrame = params.extras.get(EXTRA_LATEST_PREVIEW_FRAME)
        // When a preview frame copy was taken at capture preparation, it was already enqueued as
        // the postview at capture start, so this frame is not passed to super.
        if (previewFrame != null) {
            Log.w(TAG, "onPostviewFrameCaptured() - Use latest preview frame as postview")
            return
        }
        // call super
        super.onPostviewFrameCaptured(params, index, request, frame)
    }

    /**
     * Called when enqueuing postview frame capture start in processing thread.
     * @param params CaptureParams.
     * @param index index of requesting.
     * @param request CaptureRequest.
     * @param timestamp Timestamp.
     * @return Operation result.
     * Valid return values are only [OperationResult.NONE], [OperationResult.SUCCEEDED] and [OperationResult.FAILED].
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest,
                                                     timestamp: Long): OperationResult {
        // enqueue latest preview frame as postview
        val previewFrame = params.extras.get(EXTRA_LATEST_PREVIEW_FRAME)
        // Only the first postview uses the preview frame copy, under a freshly generated postview
        // ID.
        if (previewFrame != null && index == 0) {
            Log.w(TAG, "onPostviewFrameCaptureStartEnqueued() - Use latest preview frame as postview")
            enqueueCapturedPostview(params, request, generatePostviewId(), previewFrame)
        }
        // call super
        return super.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
    }

    /**
     * Called in processing thread before filling camera interface builders to make core understandable of supported camera interfaces.
     * @param builders Set to fill camera interface builders. All added builders must be thread-safe.
     */
    @AccessOnDependencyThread
    override fun onPrepareCameraInterfaceBuilders(builders: MutableSet<CameraInterfaceBuilder<*>>) {
        // call super
        super.onPrepareCameraInterfaceBuilders(builders)
        // check whether FLASH should be used as TORCH or not
        val useFlashAsTorch = FEATURE_USE_FLASH_AS_TORCH.isTrue
        // remove standard camera interfaces
        var builderIterator: MutableIterator<CameraInterfaceBuilder<*>> = builders.iterator()
        // isAssignableFrom removes every builder whose camera class is one of the listed types or
        // a subtype; with FEATURE_USE_FLASH_AS_TORCH, FlashCamera builders are removed too and a
        // torch builder added. The extra builders are added last.
        while (builderIterator.hasNext()) {
            val cameraClass = builderIterator.next().cameraClass
            for (i in REMOVING_STANDARD_CAMERA_INTERFACES.indices) {
                if (REMOVING_STANDARD_CAMERA_INTERFACES[i].isAssignableFrom(cameraClass))
                    builderIterator.remove()
            }
            if (useFlashAsTorch && FlashCamera::class.java.isAssignableFrom(cameraClass))
                builderIterator.remove()
        }
        // add additional camera interfaces
        if (useFlashAsTorch)
            builders.add(OPTorchCameraImpl.Builder())
        builders.addAll(OP_CAMERA_INTERFACE_BUILDERS)
    }


    /**
     * Called when preparing capture decision in processing thread.
     * @param previewParams PreviewParams.
     * @param previewCaptureResult Capture result of preview.
     * @param decisionParams Bundle to fill decision parameters for wrappers.
     * @param tag User data.
     * @return Operation result.
     * Valid return values are only [OperationResult.NONE], [OperationResult.SUCCEEDED] and [OperationResult.FAILED].
     */
    @AccessOnDependencyThread
    protected open fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams,
                                                previewCaptureResult: TotalCaptureResult,
                                                decisionParams: Bundle, tag: Bundle): OperationResult {
        // fill capture session type
        val captureSessionType = this.captureSessionType
        // Fills the decision bundle with session type, XY gyroscope average (left out when NaN)
        // and the service-mode flag, then lets each CaptureDecisionHandler add to it; the first
        // failing handler makes the whole preparation fail.
        if (captureSessionType != null)
            decisionParams.putInt("CaptureSessionType", captureSessionType)

        // fill gyroscope data
        val avgGyroXY = this.averageGyroscopeValueXY
        if (!java.lang.Float.isNaN(avgGyroXY))
            decisionParams.putFloat("AverageGyroscopeValue", avgGyroXY)

        // fill other parameters
        val isServiceMode = previewParams.extras.get(EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION) ?: false
        // The flag was stored by onPrepareCaptureDecisionProcessing; absent reads as false.
        decisionParams.putBoolean("IsServiceMode", isServiceMode)
        // notify wrappers
        var result = OperationResult.NONE
        this.forEachWrapper(CaptureDecisionHandler::class.java) {
            val handlerResult = it.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
            when (handlerResult) {
                OperationResult.NONE, OperationResult.SUCCEEDED -> return@forEachWrapper true
                else -> {
                    Log.e(TAG, "onPrepareCaptureDecision() - Failed by " + it)
                    result = OperationResult.FAILED
                    return@forEachWrapper false
                }
            }
        }
        if (result === OperationResult.FAILED)
            return OperationResult.FAILED

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Builds the parameters for creating capture decision processing: camera IDs, session type, a
     * flattened vendor tag list and the selected units. On success it stores a fresh
     * CaptureDecision in the preview extras, replacing any earlier one; onCaptureDecisionCompleted
     * fills it and onPrepareCapturing copies it.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check camera service mode before capture decision
        val useDecisionInAdvMode = onePlusCamera.isServiceMode && !onePlusCamera.isAdvancedServiceMode
        // set camera ID
        val cameraId = rawId?.toIntOrNull() ?: 0
        // The flag computed above is true only in service mode that is not advanced service mode;
        // it is stored in preview extras below and sent with each decision. A rawId that is null
        // or not numeric becomes camera ID 0.
        processingParams.putInt("CameraID", cameraId)
        // Back-facing cameras with more than one lens also report physical camera ID 0.
        if ((lensCount ?: 0) > 1) {
            if (lensFacing == CameraInfo.LensFacing.BACK) {
                processingParams.putInt("PhysicalCameraID", 0)
            }
        }

        // set capture session config
        previewParams.extras.get(EXTRA_CAPTURE_SESSION_CONFIG)?.apply {
            // Present only when onCreateCaptureSession ran for these params.
            processingParams.putInt("OperationMode", sessionType)
        }

        // put capture decision parameters
        previewParams.extras.set(EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION, useDecisionInAdvMode)

        // put vendor tags
        val vendorTagList = ArrayList<String>()
        val vendorTags = HashMap<String, Long>()
        // Non-standard keys are gathered from characteristics first, then from the preview result;
        // a name present in both keeps the result's tag.
        for (key in characteristics.keys) {
            if (key.isStandard)
                continue
            characteristics.getTag(key)?.let { tag ->
                vendorTags[key.name] = tag
            }
        }
        for (key in previewResult.keys) {
            if (key.isStandard)
                continue
            previewResult.getTag(key)?.let { tag ->
                vendorTags[key.name] = tag
            }
        }
        if (FEATURE_DUMP_VENDOR_TAG_MAP.isTrue) {
            Log.d(TAG, "[Dump] Vendor tags:")
        }
        for ((name, tag) in vendorTags) {
            if (FEATURE_DUMP_VENDOR_TAG_MAP.isTrue) {
                Log.d(TAG, String.format("  [Dump] %s [0x%08x]", name, tag))
            }
            // Flattened as name, tag pairs, e.g. two tags give a list of 4 strings and the log
            // reports 2.
            vendorTagList.add(name)
            vendorTagList.add(tag.toString())
        }
        Log.d(TAG, "createCaptureDecisionProcessing() - Prepare ${vendorTagList.size / 2} vendor tag(s)")
        processingParams.putStringArrayList("ApsCameraVendorTags", vendorTagList)

        // select capture decision unit and prepare distortion correction decision
        selectedUnit.add("CaptureParamsDecision")
        // The capture decision unit is always selected; distortion correction is added when its
        // mode is not OFF.
        prepareDistortionCorrectionDecision(processingParams, selectedUnit)

        // prepare processing with wrappers
        var result: OperationResult = OperationResult.NONE
        forEachWrapper(CaptureDecisionHandler::class.java) { item ->
            when (item.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit)) {
                OperationResult.NONE,
                OperationResult.SUCCEEDED -> {
                    // do nothing
                }
                else -> {
                    Log.e(TAG, "onPrepareCaptureDecisionProcessing() - Failed by $item")
                    result = OperationResult.FAILED
                    return@forEachWrapper false
                }
            }
            return@forEachWrapper true
        }
        if (result === OperationResult.FAILED)
            return OperationResult.FAILED

        // create capture decision for processing
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision())
        return OperationResult.SUCCEEDED
    }

    /**
     * Adds vendor and scene settings to still capture requests; any non-success from super fails
     * the request.
     */
    @AccessOnDependencyThread
    protected override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (super.onPrepareCaptureRequest(device, params, captureRequestBuilder) != OperationResult.SUCCEEDED)
            return OperationResult.FAILED

        // prepare capture parameters
        if (params.isMultiPictureShot) {
            // Multi-picture shots on HardwarePlatform.SM8150 or earlier switch to the sports scene
            // mode.
            if (HardwarePlatform.current <= HardwarePlatform.SM8150) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
                captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_SPORTS)
            }
        }
        captureRequestBuilder.set(KEY_MULTI_SHOT_COUNT, params.targetPictureCount)

        // set stream map
        if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            // Stream map built from the configured streams with per-stream logging.
            captureRequestBuilder.set(KEY_STREAM_MAP, prepareStreamMap(outputStreams, true))
        }

        // prepare capture decision parameters
        params.extras.get(EXTRA_CAPTURE_DECISION)?.let { decision ->
            Log.v(TAG, "onPrepareCaptureRequest() - Bracket mode: ${decision.bracketMode}")
            // Decision values come from the copy made in onPrepareCapturing, so later preview
            // decisions do not change this capture.
            captureRequestBuilder.set(KEY_BRACKET_MODE, decision.bracketMode)
            Log.v(TAG, "onPrepareCaptureRequest() - Scene mode: ${decision.sceneMode}")
            captureRequestBuilder.set(KEY_SCENE_MODE, decision.sceneMode)
        }

        // prepare gyroscope value
        averageGyroscopeValueXY.let { value ->
            if (value.isNaN())
                Log.w(TAG, "onPrepareCaptureRequest() - No gyroscope data")
            else {
                Log.d(TAG, "onPrepareCaptureRequest() - Average gyroscope value: $value")
                captureRequestBuilder.set(KEY_GYROSCOPE_VALUE, value)
            }
        }

        // prepare burst capture parameters
        if (params.isMultiPictureShot) {
            captureRequestBuilder.set(KEY_IS_BURST_CAPTURE, 1)
        } else {
            captureRequestBuilder.set(KEY_IS_BURST_CAPTURE, 0)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Sets vendor session parameters: the stream map from the streams being configured, and live
     * preview for non-MULTIPLE lens types.
     */
    @AccessOnDependencyThread
    protected override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        // stream map
        if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            paramsBuilder.set(KEY_STREAM_MAP, prepareStreamMap(outputStreams, true))
        }

        // live preview for physical cameras
        if (lensType != CameraInfo.LensType.MULTIPLE) {
            paramsBuilder.set(KEY_LIVE_PREVIEW_ENABLE, 1)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Marks the summary as having offline processing when this capture carries processing info and
     * app processing runs asynchronously.
     */
    @AccessOnDependencyThread
    protected override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // check picture processing
        if (params.extras.get(EXTRA_PIC_PROC_INFO) != null && this.isAppPictureProcessingEnabled && useAsyncPictureProcessing) {
            summaryBuilder[Camera.SUMMARY_HAS_OFFLINE_PROCESSING] = true
        }
    }

    /**
     * Capture preparation after super: a memory check for app processing of single-shot-style
     * captures, copying the preview decision, attaching PictureProcessingInfo, taking the preview
     * frame copy and requesting postview as picture.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(preparationHandle: Handle, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult
	{
        // call super
        val result: OperationResult = super.onPrepareCapturing(preparationHandle, previewParams, params)
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED

		if (this.useAppPictureProcessing && !params.isMultiPictureShot)
		{
			val estimateBytesRef = SimpleRef<Long>()
			// Wrappers estimate first; NONE falls back to the core estimate, SUCCEEDED keeps the
			// wrapper value, anything else fails.
			val estimateResult = this.onEstimatePictureProcessingMemoryUsageByWrappers(params, estimateBytesRef)
			when(estimateResult)
			{
				OperationResult.NONE -> {
					if (this.onEstimatePictureProcessingMemoryUsage(params, estimateBytesRef) != OperationResult.SUCCEEDED)
					{
						Log.e(TAG, "onPrepareCapturing() - Failed to estimate picture processing memory usage")
						return OperationResult.FAILED
					}
				}
				OperationResult.SUCCEEDED -> {

				}
				else -> {
					Log.e(TAG, "onPrepareCapturing() - Failed to estimate picture processing memory usage")
					return OperationResult.FAILED
				}
			}
			val estimateBytesVal = estimateBytesRef.get()
			if (estimateBytesVal == null)
			{
				Log.e(TAG, "onPrepareCapturing() - No picture processing memory usage estimated")
				return OperationResult.FAILED
			}
			// check estimated memory usage
			val estimateBytes = estimateBytesVal.toLong()
			// Zero or negative estimates are rejected.
			if (estimateBytes <= 0)
			{
				Log.e(TAG, "onPrepareCapturing() - Estimate wrong memory bytes $estimateBytes")
				return OperationResult.FAILED
			}
			// get service
			val service = this.pictureProcessingService
			if (service == null)
			{
				Log.e(TAG, "onPrepareCapturing() - Get free memory usage bytes failed.")
				this.notifyCaptureError(params, Camera.CaptureError.BACKGROUND_SERVICE_ERROR)
				return OperationResult.FAILED
			}
			// get free memory from picture processing service
			val freeMemoryUsageBytes = service.getFreeMemoryUsageBytes()
			// The service's free memory must cover the estimate, e.g. 150 MB free against 200 MB
			// estimated fails with BACKGROUND_SERVICE_MEMORY_FULL before any frame is captured.
			if (freeMemoryUsageBytes < estimateBytes)
			{
				Log.e(TAG, "onPrepareCapturing() - Only ${FileUtils.getFileSizeDescription(freeMemoryUsageBytes)} free memory for image processing " +
						"${FileUtils.getFileSizeDescription(estimateBytes)} not enough")
				this.notifyCaptureError(params, Camera.CaptureError.BACKGROUND_SERVICE_MEMORY_FULL)
				return OperationResult.FAILED
			}
		}

        // copy and save capture decision
        val previewDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        if (previewDecision != null)
            // A copy, so decisions arriving during capture do not change this capture's values.
            params.extras.set(EXTRA_CAPTURE_DECISION, previewDecision.copy())

        // check picture processing
		val picProcInfo: PictureProcessingInfo
		// App processing yields non-legacy info; a single-picture capture without app processing
		// yields legacy info; multi-picture captures without app processing get no info and return
		// here, skipping every later step of this method.
		if (this.useAppPictureProcessing)
			picProcInfo = PictureProcessingInfo(false, OPCameraCore.FEATURE_BYPASS_PICTURE_PROCESSING.isTrue)
		else if (params.targetPictureCount == 1)
			picProcInfo = PictureProcessingInfo(true, OPCameraCore.FEATURE_BYPASS_PICTURE_PROCESSING.isTrue)
        else
        {
            Log.v(TAG, "onPrepareCapturing() - Ignore picture processing")
            return result
        }
		// capture time is recorded in capture parameters
		picProcInfo.captureTime = params.captureTime
		picProcInfo.let {
			// set info
			params.extras.set(EXTRA_PIC_PROC_INFO, it)
		}

		// make copy of latest preview frame
		if (this.previewFrameAsPostviewRequestingHandles.isNotEmpty()
				&& params.isSingleShot)
		{
			// The copy is owned by the capture extras and released in onReleaseCaptureResources.
			val frame = this.copyLatestPreviewFrame()
			if (frame != null)
			{
				Log.w(TAG, "onPrepareCapturing() - Use latest preview frame as postview")
				params.extras.set(EXTRA_LATEST_PREVIEW_FRAME, frame.makeOwnershipShareable())
			}
			else
				Log.w(TAG, "onPrepareCapturing() - No latest preview frame to be treated as postview")
		}

		// check whether request postview as picture or not
		if (this.useAsyncPictureProcessing
				&& params.isSingleShot
				&& this.get(Camera.PROP_DISTORTION_CORRECTION_MODE) != CameraInfo.DistortionCorrectionMode.OFF
				&& this.lensType == CameraInfo.LensType.WIDE)
			// The returned handle is stored in extras and closed in onReleaseCaptureResources, so
			// the request lasts for this capture only.
			params.extras.set(EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE, this.requestPostviewAsPicture())

        // set capture params to Picture processing callback
        this.picProcCallback.captureParams = params

        // complete
        return result
    }

	// called before processing image
	@AccessOnDependencyThread
	protected fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult
	{
		// check capture decision
		val captureDecisionId = this.captureDecisionProcessingId
		// Requires an existing capture decision processing, whose ID becomes the parent of this
		// picture's processing, and processing info for the capture time.
		if (captureDecisionId == null)
		{
			Log.e(TAG, "onPreparePictureProcessing() - No capture decision processing")
			return OperationResult.FAILED
		}

		// check picture processing info
		captureParams.extras.get(EXTRA_PIC_PROC_INFO)?.let {
			// set parent processing ID
			processingParams.putString("ParentPictureProcessing", captureDecisionId)

			// set capture time
			processingParams.putLong("CaptureTime", it.captureTime)
		} ?: return OperationResult.FAILED

		// get input image information
		val inputFormat = if (FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && frame.format == ImageFormat.YUV_420_888)
			// With NV21 conversion enabled, YUV_420_888 frames are reported as NV21 input.
			ImageFormat.NV21
		else
			frame.format
		val inputWidth = frame.width
		val inputHeight = frame.height

		// set input image information
		processingParams.putInt("InputFormat", inputFormat)
		processingParams.putParcelable("InputFrameSize", MutableSize(inputWidth, inputHeight))

		// set location
		captureParams.location?.let {
			processingParams.putParcelable("Location", it)
		}

		// apply LDC parameters
		this.prepareDistortionCorrectionDecision(processingParams, processingUnit)

		// prepare other wrappers
		var wrapperResult = OperationResult.NONE
		// The first failing wrapper stops iteration and fails preparation.
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
			when(it.onPreparePictureProcessing(captureParams, index, processingId, frame, processingParams, processingUnit))
			{
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> true
				else -> {
					Log.e(TAG, "onPreparePictureProcessing() - Failed by $it")
					wrapperResult = OperationResult.FAILED
					return@forEachWrapper false
				}
			}
		}
		if (wrapperResult == OperationResult.FAILED)
			return OperationResult.FAILED

		// complete
		return OperationResult.SUCCEEDED
	}

    // Called before configuring capture request builder to capture preview frame.
	@AccessOnDependencyThread
	override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, wrappersResult: OperationResult, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
        // call super
        if (super.onPreparePreviewCaptureRequest(device, params, wrappersResult, captureRequestBuilder) != OperationResult.SUCCEEDED)
            return OperationResult.FAILED

        // set input stream map
        if (HardwarePlatform.current >= HardwarePlatform.SM8250)
        {
			// Preview requests on HardwarePlatform.SM8250 or later carry the stream map, built
			// without logging.
			val streamMap = this.prepareStreamMap(this.outputStreams)
            captureRequestBuilder.set(KEY_STREAM_MAP, IntArray::class.java, streamMap)
        }

		// complete
		return OperationResult.SUCCEEDED
    }

	// Called before processing preview frame.
	@AccessOnDependencyThread
	private fun onPreparePreviewPreprocessing(params: Camera.PreviewParams, captureResult: TotalCaptureResult, processingParams: Bundle): OperationResult
	{
		// prepare other wrappers
		var wrapperResult = OperationResult.NONE
		// Each AppPreviewProcessingHandler may fill the bundle; the first failure stops iteration
		// and fails.
		this.forEachWrapper(AppPreviewProcessingHandler::class.java) {
			when(it.onPreparePreviewPreprocessing(params, captureResult, processingParams))
			{
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> true
				else -> {
					Log.e(TAG, "onPreparePreviewPreprocessing() - Failed by $it")
					wrapperResult = OperationResult.FAILED
					return@forEachWrapper false
				}
			}
		}
		if (wrapperResult == OperationResult.FAILED)
			return OperationResult.FAILED

		// complete
		return OperationResult.SUCCEEDED
	}

	/**
	 * Lets AppPictureProcessingCaptureHandler wrappers fill parameters for adding a picture's
	 * input frames; called on a picture's last frame, and the first failure stops iteration and
	 * fails.
	 */
	@AccessOnDependencyThread
	protected fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle): OperationResult
	{
		// prepare other wrappers
		var wrapperResult = OperationResult.NONE
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
			when(it.onPrepareProcessingInputFrames(captureParams, index, processingId, processingParams))
			{
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> true
				else -> {
					Log.e(TAG, "onPrepareProcessingInputFrames() - Failed by $it")
					wrapperResult = OperationResult.FAILED
					return@forEachWrapper false
				}
			}
		}
		if (wrapperResult == OperationResult.FAILED)
			return OperationResult.FAILED

		// complete
		return OperationResult.SUCCEEDED
	}

    // Called before configuring capture request builder to capture reprocessed frame
	@AccessOnDependencyThread
	override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
        // call super
        if (super.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            // Here NONE from super passes; only FAILED stops.
            return OperationResult.FAILED

        // change crop region
        params.extras.get(EXTRA_PROCESSED_PICTURE_EXTRAS)?.let {
            // The crop region of the last processed picture overrides the reprocess request's
            // crop.
            it.getParcelable<Rect>("CropRegion")?.let { cropRegion ->
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, cropRegion)
            }
        }
		
        return OperationResult.SUCCEEDED;
    }


    /**
     * Assigned before super so enableGyroscope calls from this point on target these params.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(params: Camera.PreviewParams): OperationResult
	{
        this.previewParams = params
        return super.onPrepareStartingPreview(params)
    }

    /**
     * The flag is cleared and unregistration posted to the sensor thread before super stops
     * preview.
     */
    @AccessOnDependencyThread
    override fun onPreparingStoppingPreview(params: Camera.PreviewParams)
	{
        // disable gyroscope
		if (params.extras.get(EXTRA_IS_GYROSCOPE_ENABLED) == true)
        {
            Log.d(TAG, "onPreparingStoppingPreview() - Disable gyroscope")
			params.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, false)
            this.sensorThread.dispatcher.post(params) {
                p ->
                this.disableGyroscope(p)
            }
        }
        // call super
        super.onPreparingStoppingPreview(params)
    }

	// Called when preparing streams.
	@AccessOnDependencyThread
	override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
		// call super
		val superResult = super.onPrepareStreams(device, params, inputStreamRef, outputStreams)
		// Only FAILED stops; NONE and SUCCEEDED continue and are returned unchanged.
		if (superResult === OperationResult.FAILED) {
			return superResult
		}

		// replace preview stream for preview pre-processing
		if (this.useAppPreviewPreprocessing) {
			// check preview size
			val previewSize = params.size
			// Preview preprocessing swaps the first preview stream, keeping its position, for a
			// reader surface of the preview size in PRIVATE format; a missing preview size or
			// preview stream fails stream preparation.
			if (previewSize == null) {
				Log.e(TAG, "onPrepareStreams() - No preview size")
				return OperationResult.FAILED
			}

			// find preview stream (should be the first one)
			val index = outputStreams.findFirstPreviewStreamIndex()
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
			// The reader redirects a frame to the original preview surface once its image is
			// released, so the listener acquires and releases each one.
			imageReader.setListener(ImageReaderReleaseAction, this.imageHandlerThread.dispatcher)
			this.redirectHardwareBufferImageReader = imageReader
			Log.e(TAG, "onPrepareStreams() - Replace preview surface to redirect image reader surface")

			// replace preview surface to image reader
			outputStreams.removeAt(index)
			outputStreams.add(index,
				OutputStreamInfo(imageReader.surface, previewSize.width, previewSize.height, ImageFormat.PRIVATE, OutputStreamUsage.PREVIEW))
		}

		// re-sort
		val sorted = ArrayList<OutputStreamInfo>()
		// Streams are rebuilt in usage order, then by format order inside each usage. A stream
		// whose usage or format is not listed is kept after the listed ones. A stream matching
		// several entries is added once per match.
		for (entry in CONFIGURATION_OUTPUT_STREAM_USAGE_ORDER) {
			// Example: [PICTURE YUV_420_888, POSTVIEW NV21, PREVIEW PRIVATE] becomes [PREVIEW
			// PRIVATE, PICTURE YUV_420_888, POSTVIEW NV21], since mapOf keeps the listed usage
			// order.
			val usage = entry.key
			for (format in entry.value) {
				for (info in outputStreams) {
					if (info.usage == usage && info.format == format) {
						sorted.add(info)
					}
				}
			}
		}
		for (info in outputStreams) {
			if (!sorted.contains(info))
				sorted.add(info)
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
				// Preview preprocessing is created once per preview params, the stored ID blocking
				// later frames; a failure in this part returns early and skips capture decision
				// for this frame too.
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
				CreatePreviewProcessingAction(service, this, processingId, processingParams)()
			}
			// The ID is stored only after the service access succeeds, so a failed access is
			// retried on the next frame.
			if (!accessResult) {
				Log.e(TAG, "onPreviewCaptureCompleted() - Failed to access preview processing service: $processingId")
				this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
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
				// Creation failure skips this frame's decision.
				Log.e(TAG, "onPreviewCaptureCompleted() - Failed to create capture decision processing")
				return
			}

			// check state
			if (this.disableCaptureDecisionHandles.isNotEmpty())
				// Decision processing is created even while disabled, but no decision starts.
				return

			// minimum interval
			val minIntervalTime = FEATURE_CAPTURE_DECISION_MIN_INTERVAL_TIME.getInt().toLong()
			val lastDecisionTime = params.extras[EXTRA_LAST_CAPTURE_DECISION_TIME] ?: 0L
			var time = SystemClock.elapsedRealtime()
			// With a 100 ms minimum, a last decision at 1000 and now 1050, the frame is skipped;
			// the stamp is updated only when a decision proceeds.
			if (time - lastDecisionTime < minIntervalTime)
				return
			params.extras.set(EXTRA_LAST_CAPTURE_DECISION_TIME, time)

			// set capture decision rate tracing
			if (FEATURE_TRACE_CAPTURE_DECISION_RATE.isTrue) {
				// get parameters
				var count = params.extras[EXTRA_CAPTURE_DECISION_COUNT] ?: 0L
				// The first traced call only stores a print time; until 2000 ms pass the stored
				// time stays put while count grows, then the rate prints, e.g. 50 decisions over
				// 2500 ms show 20.00 per second, and count resets to 0.
				val lastPrintTime = params.extras[EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME] ?: 0L

				// update count and print
				count += 1
				val duration = time - lastPrintTime
				if (lastPrintTime > 0 && duration >= 2000) {
					Log.v(TAG, String.format(Locale.US, "onPreviewCaptureCompleted() - Capture decision rate : %.02f", (count.toDouble() / duration) * 1000))
					count = 0
				} else if (lastPrintTime > 0) {
					time = lastPrintTime
				}

				// save parameters
				params.extras.set(EXTRA_CAPTURE_DECISION_COUNT, count)
				params.extras.set(EXTRA_CAPTURE_DECISION_LAST_PRINT_TIME, time)
			}

			// do capture decision
			val processingId = this.internalCaptureDecisionProcessingId
			// Decisions start only when creation set the ID; the decision bundle and tag go to
			// StartCaptureDecisionTask on the service thread.
			if (processingId != null) {
				// prepare parameters for capture decision
				val decisionParams = this.obtainBundle()

				// tag for further capture
				val captureDecisionTag = this.obtainBundle()

				// call
				if (this.onPrepareCaptureDecision(params, result, decisionParams, captureDecisionTag) !== OperationResult.SUCCEEDED) {
					Log.e(TAG, "onPreviewCaptureCompleted() - Failed to prepare capture decision")
					this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
					return
				}

				// start capture decision
				val success = this.accessPictureProcessingService { service ->
					StartCaptureDecisionTask(service, decisionParams, processingId, captureDecisionTag, this, params, result)()
				}
				// If access fails the task never runs, so both bundles go back to the pool here.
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
		// Clears the waiting flag and recomputes preview preprocessing; on success with an opened
		// camera, invalidatePreviewState retries a held-back preview start.
		this.isWaitingForConnectingPreviewProcService = false
		if (connected) {
			Log.w(TAG, "onPreviewProcServiceConnectionCompleted()")
			checkAppPreviewProcState()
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
		// An active preview reports an error; otherwise the service is awaited again before the
		// next preview, and preprocessing is off meanwhile.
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
			// Handles requested before preview started are honoured here; the flag prevents
			// posting a second registration.
			if (params.extras[EXTRA_IS_GYROSCOPE_ENABLED] != true) {
				Log.d(TAG, "onPreviewStarted() - Enable gyroscope")
				params.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, true)
				this.sensorThread.dispatcher.post(params, this::enableGyroscope)
			}
		}
	}
    // Called when processed picture has been received.
	@AccessOnDependencyThread
	internal open fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
		// save extras
		captureParams.extras.set(EXTRA_PROCESSED_PICTURE_EXTRAS, extras)

		// check whether processed picture received by wrapper or not
		var wrapperResult = OperationResult.NONE
		// The first wrapper returning non-NONE stops iteration: FAILED ends the method, while
		// SUCCEEDED still lets the core handle the picture below.
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
			val operationResult = it.onProcessedPictureReceived(captureParams, processingId, picture, extras)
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
				// Synchronous mode needs the picture itself to enqueue as the final image.
				Log.e(TAG, "onProcessedPictureReceived() - No picture to treat as final picture")
				return OperationResult.FAILED
			}

			// find capture request and result
			val info = captureParams.extras[EXTRA_PIC_PROC_INFO]
			if (info != null) {
				// Pairs this picture with the oldest queued request and result; a result is taken
				// only when a request exists.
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


	// onRelease
	@AccessOnDependencyThread
	override fun onRelease() {
		// release preview processing service
		var succeeded = false
		// Each service is released through an action posted to its thread; with no service or a
		// failed post, the binder is disconnected directly. Each thread is then asked to quit
		// safely, after work already posted to it.
		this.previewProcessingService?.let {
			if (this@OPCamera2CoreImpl.previewProcessingServiceThread.dispatcher
				.post(PreviewProcessingReleaseAction(it, this@OPCamera2CoreImpl)) != 0L)
				succeeded = true
			else
				Log.e("OPCameraCore", "accessPreviewProcessingService() - Failed to post")
		} ?: Log.e("OPCameraCore", "accessPreviewProcessingService() - No service")
		if (!succeeded)
			this.previewProcServiceBinder.disconnect()
		synchronized(this.previewProcServiceThreadLock) { this.previewProcServiceThread?.quitSafely() }

		// release picture processing service
		succeeded = false
		this.pictureProcessingService?.let {
			if (this@OPCamera2CoreImpl.pictureProcessingServiceThread.dispatcher
				.post(PictureProcessingReleaseAction(it, this@OPCamera2CoreImpl)) != 0L)
				succeeded = true
			else
				Log.e("OPCameraCore", "accessPictureProcessingService() - Failed to post")
		} ?: Log.e("OPCameraCore", "accessPictureProcessingService() - No service")
		if (!succeeded)
			this.picProcServiceBinder.disconnect()
		// Detaching the camera makes later service callbacks return without posting.
		this.picProcCallback.camera = null
		synchronized(this.picProcServiceThreadLock) { this.picProcServiceThread?.quitSafely() }

		// super
		super.onRelease()
	}


	//  Release resources required by decision capturing.
	@AccessOnDependencyThread
	protected open fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
		// Each CaptureDecisionHandler releases what it holds for these preview params.
		this.forEachWrapper(CaptureDecisionHandler::class.java, ReleaseCaptureDecisionResourcesAction(previewParams))
	}


	// onReleaseCaptureResources
	@AccessOnDependencyThread
	override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
		// release picture processing resources
		val picProcInfo = params.extras.get(EXTRA_PIC_PROC_INFO)
		// Pending IDs are always posted for cancellation, active IDs only after a non-success
		// capture, e.g. a failed capture with active {A} and pending {B} cancels both.
		if (picProcInfo != null) {
			val procIds = HashSet<String>(picProcInfo.pendingProcessingId)
			if (picProcInfo.isCancellingAllProcessingNeeded)
				procIds.addAll(picProcInfo.activeProcessingId)
			if (procIds.isNotEmpty())
				this.pictureProcessingServiceThread.dispatcher.post(CancelPictureProcessingAction(procIds, this))
		}

		// release input frame
		params.extras.get(EXTRA_LATEST_PREVIEW_FRAME)?.release()

		// release postview frame
		params.extras.get(EXTRA_POSTVIEW_FRAME)?.release()

		// clear capturing parameters
		this.picProcCallback.captureParams = null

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
		// Cancels this preview's preprocessing on the preview service thread when one was created.
		if (processingId != null) {
			this.previewProcessingService?.let {
				if (this@OPCamera2CoreImpl.previewProcessingServiceThread.dispatcher
					.post(CancelPreviewProcessingAction(it, processingId, this))  == 0L)
					Log.e("OPCameraCore", "accessPreviewProcessingService() - Failed to post")
			} ?: Log.e("OPCameraCore", "accessPreviewProcessingService() - No service")
		}

		// unregister call-back and stop capture decision
		if (this.useAppPictureProcessing) {
			// With app processing on, the ID is cleared at once, so the next preview creates new
			// decision processing; unregistering the callback and cancelling the old processing
			// run on the service thread with errors ignored.
			val captureDecisionProcId = this.internalCaptureDecisionProcessingId
			this.internalCaptureDecisionProcessingId = null
			this.pictureProcessingServiceThread.dispatcher.post {
				Log.d(TAG, "onReleasePreviewResources() - Unregister call-back")
				try { this@OPCamera2CoreImpl.pictureProcessingService?.unregisterCallback(this@OPCamera2CoreImpl.picProcCallback) } catch (ex: Throwable) {}
				if (captureDecisionProcId != null) {
					Log.w(TAG, "onReleasePreviewResources() - Start stopping capture decision processing '$captureDecisionProcId'")
					try { this@OPCamera2CoreImpl.pictureProcessingService?.cancelProcessing(captureDecisionProcId) } catch (ex: Throwable) {}
				}
			}
		}

		// check state
		this.checkAppPreviewProcState()
		// Both mode checks return early if isPreviewActive still reports true at this point.
		this.checkAppPicProcState()

		// clear data
		this.gyroscopeDataQueue.clear()
		// Per-preview data is dropped, including every death notifier.
		this.picProcDeathNotifier.clear()
		this.picProcCallback.previewParams = null
		this.previewParams = null

		// super
		super.onReleasePreviewResources(params)
	}


	// onSelectCaptureSessionType
	@AccessOnDependencyThread
	override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: com.ixlalor.base.Ref<Int>): OperationResult {
		// The front camera in service mode uses a vendor-defined session type; other cases defer
		// to super.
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
		// Custom sizes replace the selection entirely when present.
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
			// YUV_420_888 is forced with app processing or on HardwarePlatform.SM8250 or later.
			formatRef.set(ImageFormat.YUV_420_888)
			return OperationResult.SUCCEEDED
		}

		// super
		return super.onSelectPictureStreamFormat(device, params, formatRef)
	}


	// onSelectPreviewFrameCallbackSize
	@AccessOnDependencyThread
	override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, wrappersResult: OperationResult, selectedSize: MutableSize): OperationResult {
		// A wrapper SUCCEEDED with a size wins; SUCCEEDED with an empty size falls through to
		// selection here.
		if (wrappersResult == OperationResult.SUCCEEDED) {
			if (selectedSize.isNotEmpty())
				return OperationResult.SUCCEEDED
			Log.w(TAG, "onSelectPreviewFrameCallbackSize() - Wrapper result is SUCCEEDED but no size selected")
		}
		// No preview size fails selection.
		val previewSize = params.size ?: return OperationResult.FAILED

		// select preview size by height and aspect-ratio
		var suitableSize: Size? = null
		val supportedSizes = this.getPreviewSizes()
		val ratio = AspectRatio.get(previewSize)
		val targetHeight = FEATURE_TARGET_PREVIEW_FRAME_CB_HEIGHT.getInt(previewSize.height)
		// Chooses the supported size nearest the target height with the preview's aspect ratio,
		// else nearest of any ratio; ties keep the earlier size. E.g. a 1920x1080 preview with
		// target 720 and sizes 1920x1080 and 1280x720 picks 1280x720.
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
		// Reached only when no supported size exists.
		return super.onSelectPreviewFrameCallbackSize(device, params, wrappersResult, selectedSize)
	}


	// Select units for preview pre-processing.
	@AccessOnDependencyThread
	private fun onSelectPreviewPreprocessingUnits(params: Camera.PreviewParams, selectedUnits: MutableSet<String>): OperationResult {
		// The first failing handler stops iteration and fails; otherwise SUCCEEDED, even when no
		// handler chose units.
		var result = OperationResult.NONE
		this.forEachWrapper(AppPreviewProcessingHandler::class.java) {
			val r = it.onSelectPreviewPreprocessingUnits(params, selectedUnits)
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
		if (result != OperationResult.SUCCEEDED)
			return OperationResult.FAILED

		// remove sizes with width of 3840 or more for multi-lens cameras on platforms before SM8250
		if (HardwarePlatform.current < HardwarePlatform.SM8250 && this.lensType == CameraInfo.LensType.MULTIPLE) {
			// E.g. 3840x2160 is removed while 2560x1440 stays.
			val it = selectedSizes.iterator();
			while (it.hasNext()) {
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
		// Runs on the camera device thread, so work on the processing info is posted to the
		// dispatcher at SEND priority, and only after super stopped successfully.
		val result = super.onStopCapturing(device, captureSession, params)
		if (result == OperationResult.SUCCEEDED) {
			// close processing input frame handle
			val picProcInfo = params.extras.get(EXTRA_PIC_PROC_INFO)
			if (picProcInfo != null) {
				Log.w(TAG, "onStopCapturing() - Close processing input frame handle")
				this.dispatcher.post(DispatcherPriority.SEND, StopCapturingAction(picProcInfo))
			}
		}
		return result
	}

	// Get binder of picture processing service.
	override val pictureProcessingService: IPictureProcessingService? get() =
		this.picProcServiceBinder.getService()


	/**
	 * Double-checked creation: the unlocked read skips the lock once a thread exists; creation
	 * after release throws so no thread starts for a released camera.
	 */
	override val pictureProcessingServiceThread: HandlerThread get() {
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
				thread = PictureProcessingServiceThread("PicProc service thread ($id)", this)
				Log.v(TAG, "Start picture processing service thread")
				this.picProcServiceThread = thread
				thread!!.start()
			}
			thread
		}!!
	}
    // Private classes.
    internal class PictureProcessingCallback (

        // Public fields.
        @Volatile var camera: OPCamera2CoreImpl?

    ) : com.ixlalor.camera.pictureprocessing.PictureProcessingCallback() {

        // Public fields.
        @Volatile var captureParams : Camera.CaptureParams? = null
        /**
         * The callback posts its work to the camera's dispatcher; captureParams and previewParams
         * pick which capture and preview its results belong to, and both are volatile because the
         * callback methods read them off the dispatcher.
         */
        @Volatile var previewParams : Camera.PreviewParams? = null


        // Called when capture parameters decision completed.
        override fun onCaptureParamsDecisionCompleted(id : String?, rawResult : Int, data : Bundle?, tag : Bundle?) {
            // convert processing status
            val result = if (rawResult == 0)
                // Raw result 0 is success, anything else failure.
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED

            // Results without data or tag, or arriving after previewParams was cleared, are
            // dropped.
            if (data == null || tag == null)
                return
            this.camera?.let {
                val previewParams = this.previewParams ?: return
                it.dispatcher.post(CaptureDecisionCompletedAction(it, previewParams, result, data, tag))
            }
        }


        // Called when picture processing completed.
        override fun onProcessingCompleted(id: String?, result: Int, extras: Bundle?) {
            // ignore invalid ID
            if (id == null) {
                return
            }

            // check state
            this.camera?.let { camera->

                // handle on dispatcher thread
                camera.dispatcher.post {

                    // remove death notifier
                    camera.picProcDeathNotifier.remove(id)

                    // check capture
                    val captureParams = this@PictureProcessingCallback.captureParams

                    // Results for a capture other than the current one are ignored, after their
                    // notifier is removed.
                    if (!camera.isCurrentCaptureParams(captureParams)) {
                        return@post
                    }

                    // check extra
                    val captureParamsNonNull = captureParams ?: return@post
                    val picProcInfo = captureParamsNonNull.extras.get(EXTRA_PIC_PROC_INFO) ?: return@post

                    // remove processing ID
                    if (picProcInfo.activeProcessingId.remove(id) == false) {
                        // IDs that are not active, such as ones never added or already completed,
                        // are ignored, so each ID completes once.
                        return@post
                    }

                    // call virtual callback
                    picProcInfo?.let {
                        // A missing extras bundle is passed on as Bundle.EMPTY.
                        if (camera.onPictureProcessingCompleted(captureParamsNonNull, id, result, extras ?: Bundle.EMPTY) != OperationResult.SUCCEEDED) {
                            Log.e(camera.TAG, "onProcessingCompleted() - Failed to handle processing result")
                            camera.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
                        }
                    }
                }
            }
        }


        // Called when picture has been processed.
        override fun onPictureProcessed(id: String?, picture: SharedMemoryImage?, extras: Bundle?) {
            // check state
            if (id != null) {
                this.camera?.let {
                    it.dispatcher.post(PictureProcessedTask(this, it, id, picture, extras))
                }
                // With a valid ID the picture goes to PictureProcessedTask; without one it is
                // released here.
                return
            }

            // release picture without valid ID
            picture?.release()
        }
    }


    // Public properties.
    @ThreadSafe
    override val previewProcessingService: IPreviewProcessingService?
        get() = this.previewProcServiceBinder.getService()

    /**
     * Same double-checked creation as pictureProcessingServiceThread.
     */
    @ThreadSafe
    override val previewProcessingServiceThread: HandlerThread
        get() {
            return this.previewProcServiceThread ?: synchronized(this.previewProcServiceThreadLock) {
                this.previewProcServiceThread ?: run {
                    if (this.isReleased)
                        throw RuntimeException("Camera has been released")
                    val thread = PreviewProcessingServiceThread("PreviewProc service thread (${this.id})", this)
                    Log.v(TAG, "Start preview processing service thread")
                    this.previewProcServiceThread = thread
                    thread.start()
                    thread
                }
            }
        }

    /**
     * Every instance returns the shared companion thread.
     */
    @ThreadSafe
    override val sensorThread: HandlerThread
        get() = SENSOR_THREAD


    // Select distortion correction unit if distortion correction is enabled.
    @AccessOnCameraDeviceThread
    private fun prepareDistortionCorrectionDecision(processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // Adds the distortion correction unit when the mode is not OFF and returns SUCCEEDED; NONE
        // otherwise.
        return if (this.get(Camera.PROP_DISTORTION_CORRECTION_MODE) != CameraInfo.DistortionCorrectionMode.OFF) {
            selectedUnit.add("DistortionCorrection")
            OperationResult.SUCCEEDED
        }
        else
            OperationResult.NONE
    }


    /**
     * Fills processingParams for one picture: rejects stale captures and negative indexes, clears
     * the bundle, lets onPreparePictureProcessing fill it, then stores the selected units.
     */
    @AccessOnDependencyThread
    override fun preparePictureProcessingParams(captureParams: Camera.CaptureParams, pictureIndex: Int, processingId: String, frame: Image, processingParams: Bundle): Boolean {
        // check state
        this.verifyAccess()
        if (!this.isCurrentCaptureParams(captureParams)) {
            Log.e(TAG, "preparePictureProcessingParams() - Not current capture")
            return false
        }
        if (pictureIndex < 0) {
            Log.e(TAG, "preparePictureProcessingParams() - Invalid picture index: $pictureIndex")
            return false
        }

        // prepare
        processingParams.clear()
        val processingUnits = HashSet<String>()
        if (this.onPreparePictureProcessing(captureParams, pictureIndex, processingId, frame, processingParams, processingUnits) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "preparePictureProcessingParams() - Failed to prepare")
            return false
        }
        processingParams.putStringArrayList("PictureProcessingUnitList", ArrayList(processingUnits))
        return true
    }


    // Build stream map, each stream takes 16 entries and the first 8 of them are filled.
    @AccessOnDependencyThread
    private fun prepareStreamMap(outputStreams: List<OutputStreamInfo>, printLog: Boolean = false): IntArray {
        // Each stream gets 16 ints, the first 8 filled as width, height, format, stream index,
        // usage code, picture ordinal, non-preview-non-video flag and YUV postview flag. Usage
        // codes: POSTVIEW 2, PREVIEW and REALTIME 1, VIDEO 3, others 4 with a video stream and 2
        // without. The ordinal counts only flagged streams, so the first flagged stream gets 0 and
        // the next 1.
        val hasVideoStream = outputStreams.any { it.isVideo }
        val streamCount = outputStreams.size
        val streamMap = IntArray(streamCount * 16)
        var pictureStreamIndex = 0
        for (i in 0 until streamCount) {
            val info = outputStreams[i]
            val entry = IntArray(8)
            entry[0] = info.width
            entry[1] = info.height
            entry[2] = info.format
            entry[3] = i
            entry[4] = when (info.usage) {
                OutputStreamUsage.POSTVIEW -> 2
                OutputStreamUsage.PREVIEW, OutputStreamUsage.REALTIME -> 1
                OutputStreamUsage.VIDEO -> 3
                else -> if (hasVideoStream) 4 else 2
            }
            entry[6] = if (!info.isPreview && !info.isVideo) 1 else 0
            entry[5] = if (entry[6] != 0) pictureStreamIndex++ else 0
            entry[7] = if (info.isYuvPostview) 1 else 0
            if (printLog)
                Log.v(TAG, "prepareStreamMap() - Stream map [$i] = ${entry.contentToString()}")
            System.arraycopy(entry, 0, streamMap, i * 16, 8)
        }
        return streamMap
    }


    // Put bundle back to pool for reuse.
    @ThreadSafe
    internal fun recycleBundle(bundle: Bundle) {
        // The pool holds at most 16 bundles; extra ones are simply not kept.
        if (this.bundlePool.size < 16) {
            bundle.clear()
            this.bundlePool.addLast(bundle)
        }
    }


    /**
     * Closing the last sync request recomputes the async mode when preview state allows; closing
     * an unknown handle or one of several does nothing.
     */
    @AccessOnDependencyThread
    private fun releaseSyncAppPictureProcessing(handle: Handle) {
        this.verifyAccess()
        if (!this.syncAppPicProcRequestHandles.remove(handle) || this.syncAppPicProcRequestHandles.isNotEmpty())
            return
        val previewState = this.previewState
        when (previewState) {
            OperationState.UNAVAILABLE,
            OperationState.PREPARING,
            OperationState.READY,
            OperationState.STARTING,
            OperationState.STARTED -> {
                Log.d(TAG, "releaseSyncAppPictureProcessing() - All requests cleared")
                this.checkAsyncAppPicProcState()
            }
            else -> Log.w(TAG, "releaseSyncAppPictureProcessing() - Release when preview state is $previewState")
        }
    }


    /**
     * Returns a handle that keeps postview-as-picture requested until closed.
     */
    @AccessOnDependencyThread
    override fun requestPostviewAsPicture(flags: Int): Handle {
        this.verifyAccess()
        val handle = SimpleHandle("PostviewAsPicture") { handle ->
            this.postviewAsPictureRequestingHandles.remove(handle)
        }
        this.postviewAsPictureRequestingHandles.add(handle)
        return handle
    }


    /**
     * Returns a handle that makes onPrepareCapturing take a preview frame copy as postview for
     * single shots until closed.
     */
    @AccessOnDependencyThread
    override fun requestPreviewFrameAsPostview(flags: Int): Handle {
        this.verifyAccess()
        val handle = SimpleHandle("PreviewFrameAsPostview") { handle ->
            this.previewFrameAsPostviewRequestingHandles.remove(handle)
        }
        this.previewFrameAsPostviewRequestingHandles.add(handle)
        return handle
    }


    /**
     * Returns Handle.INVALID while capturing or stopping, or in any other preview state; the first
     * open handle recomputes the async mode at once, under checkAsyncAppPicProcState's rules.
     */
    @AccessOnDependencyThread
    override fun requestSyncAppPictureProcessing(flags: Int): Handle {
        this.verifyAccess()

        // cannot request while capturing
        when (this.captureState) {
            Camera.CaptureState.CAPTURING,
            Camera.CaptureState.STOPPING -> return Handle.INVALID
            else -> Unit
        }

        // check preview state
        val previewState = this.previewState
        return when (previewState) {
            OperationState.UNAVAILABLE,
            OperationState.PREPARING,
            OperationState.READY,
            OperationState.STARTING,
            OperationState.STARTED -> {
                Log.d(TAG, "requestSyncAppPictureProcessing()")
                val handle = SimpleHandle("RequestSyncAppPicProc", this::releaseSyncAppPictureProcessing)
                this.syncAppPicProcRequestHandles.add(handle)
                if (this.syncAppPicProcRequestHandles.size == 1)
                    this.checkAsyncAppPicProcState()
                handle
            }
            else -> {
                Log.e(TAG, "requestSyncAppPictureProcessing() - Cannot request when preview state is $previewState")
                Handle.INVALID
            }
        }
    }


    /**
     * Empty body; calling it has no effect.
     */
    @AccessOnDependencyThread
    private fun preprocessPreview() {}


    /**
     * Empty body; calling it has no effect.
     */
    @ThreadSafe
    override fun invalidatePreviewPreprocessingUnits() {}

    /**
     * A data class so onPrepareCapturing can take an independent copy for each capture.
     */
    private data class CaptureDecision(
        @Volatile var bracketMode: Int = 0,
        @Volatile var sceneMode: Int = 0
    )

    /**
     * Picture processing information
     */
    internal inner class PictureProcessingInfo(val isLegacy: Boolean, val bypassPictureProcessing: Boolean) {
        /**
         * Per-capture processing state stored under EXTRA_PIC_PROC_INFO: isLegacy selects direct
         * enqueueing without the service, and bypassPictureProcessing skips sending frames.
         * captureTime is set from the capture params and sent as "CaptureTime".
         */
        var captureTime: Long = 0
        /**
         * Set on a non-success capture so release also cancels active IDs.
         */
        var isCancellingAllProcessingNeeded: Boolean = false
        /**
         * Index of the picture being assembled, advanced on each last frame.
         */
        var pictureIndex: Int = 0
        /**
         * IDs whose input frames were prepared; completion reports are accepted only for these.
         */
        val activeProcessingId = HashSet<String>()
        /**
         * Obtained on the first frame of a processed picture; onStopCapturing hands the info to
         * StopCapturingAction.
         */
        var addProcessingInputFrameHandle: Handle = Handle.INVALID
        /**
         * IDs created but not yet active; always passed for cancellation on release.
         */
        val pendingProcessingId = HashSet<String>()
        /**
         * Empty until a first frame or an enqueued postview assigns an ID.
         */
        var pictureId: String = ""
        /**
         * FIFO queues of requests and results for synchronous processing, consumed in pairs by
         * onProcessedPictureReceived.
         */
        val syncProcessedPictureRequests = ArrayDeque<CaptureRequest>()
        val syncProcessedPictureResults = ArrayDeque<TotalCaptureResult>()
        /**
         * Index of the last picture given an unprocessed copy; -1 so picture 0 qualifies.
         */
        var unprocessedPictureIndex = -1
    }
}
