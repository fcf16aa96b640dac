package com.ixlalor.camera.hardware.camera2

import android.graphics.ImageFormat
import android.hardware.camera2.CameraManager
import android.os.Binder
import android.os.Bundle
import android.util.Size
import com.ixlalor.base.emptyByteArray
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.cache.PersistentBundle
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.ASLensStainDetectionCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.ASObjectTrackingCameraImpl
import com.ixlalor.camera.hardware.camera2.wrappers.AlliesNormalCamcorderImpl
import com.ixlalor.camera.hardware.camera2.wrappers.AncBokehCamcorderImpl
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
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.camera.pictureprocessing.PictureProcessing
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService
import com.ixlalor.camera.previewprocessing.PreviewProcessing
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeUtils
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * Opens the class that adds OnePlus camera interfaces, picture and preview processing service
 * binders and a gyroscope sample queue on top of the Camera2 core.
 */
open class OPCamera2CoreImpl(private val onePlusCamera: OnePlusCamera, cameraManager: CameraManager, cameraInfo: OPCamera2Info, canUseCache: Boolean) : Camera2CoreImpl(onePlusCamera.context, cameraManager, cameraInfo, canUseCache), OPCameraCore {
    companion object {
        /**
         * Feature key that sets the gyroscope sample queue capacity; it is read once when an
         * instance is created.
         */
        private val FEATURE_GYRO_DATA_QUEUE_SIZE = Feature.create("OPCamera2Core.GyroscopeDataQueueSize")

        /**
         * Builders offered for creating the OnePlus camera interfaces; a builder appearing here
         * does not by itself mean its interface is created on every device.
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
         * Standard camera interfaces to be removed.
         */
        private val REMOVING_STANDARD_CAMERA_INTERFACES = arrayOf<Class<*>>(
            com.ixlalor.camera.next.hardware.HdrCamera::class.java,
            com.ixlalor.camera.next.hardware.HighSpeedCamcorder::class.java,
            com.ixlalor.camera.next.hardware.NightCamera::class.java,
            com.ixlalor.camera.next.hardware.NormalCamcorder::class.java,
            com.ixlalor.camera.next.hardware.RawPictureCamera::class.java,
            com.ixlalor.camera.next.hardware.TimeLapseCamcorder::class.java,
            com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera::class.java,
            com.ixlalor.camera.next.hardware.ZoomCamera::class.java
        )

        /**
         * Sensor thread, created on first use.
         */
        private val SENSOR_THREAD by lazy { HandlerThread.create("Sensor") }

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
     * Returns the same OnePlusCamera whose context was passed to the base class in the
     * constructor.
     */
    override fun getOnePlusCamera() = this.onePlusCamera

    /**
     * Pool of reusable [Bundle] instances.
     */
    private val bundlePool = ConcurrentLinkedDeque<Bundle>()

    /**
     * Filled only during construction from the multi-lens picture sizes; being a set, any
     * duplicate sizes in the parsed list are stored once.
     */
    private val customPictureSizes = HashSet<Size>()
    /**
     * Parameters for preview.
     */
    override var previewParams: Camera.PreviewParams? = null
        /**
         * Only this class and subclasses can replace the preview parameters; it stays null until
         * they are set.
         */
        protected set


    /**
     * Capture decision stays disabled while at least one handle is present in this set.
     */
    val disableCaptureDecisionHandles = HashSet<Handle>() // Handles which disable capture decision
    /**
     * Each set of handles below works as a request counter: a feature stays active while its set
     * holds any handle, and duplicate handles count once.
     */
    private val disableEstimatingLastPicFrameCaptureStartHandles = HashSet<Handle>()
    /**
     * Capacity comes from a feature value and defaults to 1, so without that feature only the most
     * recent gyroscope sample is kept.
     */
    private val gyroscopeDataQueue = CircularQueue<FloatArray>(FEATURE_GYRO_DATA_QUEUE_SIZE.getInt(1))
    private val gyroscopeEnablingHandles = HashSet<Handle>()
    /**
     * Both flags start true, so the processing services are treated as not yet connected until
     * their binders report otherwise.
     */
    private var isWaitingForConnectingPicProcService = true
    private var isWaitingForConnectingPreviewProcService = true
    private val picProcCallback by lazy { PictureProcessingCallback(this) }
    /**
     * Starts at 1 for the picture processing service.
     */
    var picProcServiceActivationId = 1
    val picProcDeathNotifier = HashMap<String, Binder>()
    /**
     * Separate lock objects let the picture and preview processing service threads be guarded on
     * their own, so neither blocks the other.
     */
    private val picProcServiceThreadLock = Any()
    private val postviewAsPictureRequestingHandles = HashSet<Handle>()
    val picProcServiceBinder: PicProcServiceBinder
    val previewProcServiceBinder: PreviewProcServiceBinder
    private val previewFrameAsPostviewRequestingHandles = HashSet<Handle>()
    override val logicalLenses: Int
    /**
     * Persistent cache of the camera.
     */
    val persistentCache: PersistentBundle
    private val previewProcServiceThreadLock = Any()
    /**
     * Never null: an empty list means no multi-lens picture sizes were found in the cache or in
     * the characteristics.
     */
    private val specificPictureSizes: List<Size>
    private val syncAppPicProcRequestHandles = HashSet<Handle>()


    /**
     * Order matters: the service binders and persistentCache must be assigned before the picture
     * size list is loaded, and enableGyroscope and checkAppPicProcState run last so they see a
     * fully initialised object.
     */
    init {
        // Init binder for service connecting
        this.picProcServiceBinder = PicProcServiceBinder(this, this.context, PictureProcessing.buildServiceIntent(), IPictureProcessingService::class.java, 3000, false)
        this.previewProcServiceBinder = PreviewProcServiceBinder(this, this.context, PreviewProcessing.buildServiceIntent(), IPreviewProcessingService::class.java, 3000, false)
        // logicalLenses and persistentCache are copied from cameraInfo once, so later changes to
        // cameraInfo are not picked up by this instance.
        this.logicalLenses = cameraInfo.logicalLenses
        this.persistentCache = cameraInfo.persistentCache

        // Load specific picture list
        this.specificPictureSizes = persistentCache.let { it2 ->
            var data = it2.getByteArray("OPCamera2CoreImpl.MultiLensesPictureSizes")
            if (data == null) {
                // On a cache miss the value falls back to an empty array when the characteristic
                // is absent, and that empty result is still stored, so later instances skip the
                // characteristics lookup even when the device reports nothing.
                data = cameraInfo.characteristics.get(OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES, emptyByteArray())
                it2.set("OPCamera2CoreImpl.MultiLensesPictureSizes", data)
            }
            // An empty byte array means no sizes are available and yields an empty list instead of
            // parsing an empty string; otherwise the bytes are decoded with the platform default
            // charset and parsed into sizes.
            if ((data.isNotEmpty())) SizeUtils.stringToSizeList(String(data))
            else listOf<Size>()
        }
        // Nothing here is added to the custom picture sizes when the lens count is unknown (null).
        getLensCount()?.let { count: Int ->
            // Single lens on SM8250 or newer: use the multi-lenses picture sizes as custom picture sizes
            if (count == 1 && HardwarePlatform.current >= HardwarePlatform.SM8250) {
                // The dump is diagnostic only and depends solely on the feature flag; it runs even
                // when the size list turns out to be empty.
                if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
                    cameraInfo.characteristics.dump(this.rawId, OPCameraMetadata.KEY_MULTI_LENSES_PICTURE_SIZES)
                }
                // Skips logging when there are no sizes, so customPictureSizes stays empty rather
                // than being filled with nothing.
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
}
