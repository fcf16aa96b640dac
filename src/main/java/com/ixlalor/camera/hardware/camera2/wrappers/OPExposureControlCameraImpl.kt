/*
 * Wraps a Camera2 camera to give it exposure control: compensation, manual or partly manual
 * exposure time and ISO, AE metering regions, AE lock, lux and sensitivity reporting, and
 * long-exposure detection. Property setters and the metering calls change fields and then ask the
 * core to resend the preview request. The onPrepare* hooks copy those fields into every preview
 * and still-capture request, and preview results are turned back into read-only properties. A
 * long-exposure estimate is taken from capture decisions and registered estimators, then
 * recomputed through a scheduled operation. The handles this class holds (disabled flash, HDR and
 * screen flash, suspended capture-start estimation, sync processing) are taken when a mode starts
 * and closed when it ends.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.os.Bundle
import android.util.Range

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.ExposureTimeEstimator
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.estimatedExposureTime
import com.ixlalor.camera.next.hardware.exposureCompensationRange
import com.ixlalor.camera.next.hardware.exposureMode
import com.ixlalor.camera.next.hardware.isAutoExposureOn
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isManualExposure
import com.ixlalor.camera.next.hardware.isPartialAutoExposureOn
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.requestedExposureTime
import com.ixlalor.camera.next.hardware.requestedSensitivity
import com.ixlalor.camera.next.hardware.toMeteringRectangles
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.util.ArrayList

import kotlin.math.roundToLong

class OPExposureControlCameraImpl : AbstractCamera2Wrapper, CaptureDecisionHandler, CaptureHandler, ExposureControlCamera, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only forwards to the wrapper base class; nothing extra is released here.
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only forwards to the wrapper base class; nothing extra is set up here.
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Per-preview data kept in the preview params extras under EXTRA_CAPTURE_DECISION, so later
     * capture steps can read the last decision's exposure estimate.
     */
    private class CaptureDecision(
        params: Camera.PreviewParams
    ) : PreviewCaptureHandler.InternalPreviewInfo(params) {

        /**
         * Raw value of the decision bundle's "EstimatedTotalExposureTime" entry, 0 when the bundle
         * lacks it; volatile because it is written by the decision callback and may be read from
         * other threads.
         */
        @Volatile
        var estimatedTotalExposureTime : Long = 0
    }

    /**
     * Per-capture data put in the capture params extras under EXTRA_CAPTURE_INFO, only when a long
     * exposure is detected in onPrepareCapturing.
     */
    private class CaptureInfo(
        params: Camera.CaptureParams,
        captureDecision: CaptureDecision?
    ) : Camera.InternalCaptureInfo(params) {

        /**
         * Volatile like the decision estimate, since capture callbacks can read it from other
         * threads.
         */
        @Volatile
        var estimatedTotalExposureTime : Long = 0

        /**
         * Set to true by onPrepareCapturing at the point this object is created.
         */
        @Volatile
        var isLongExposure = false
    }

    /**
     * Creates this interface before preview starts, so the first preview request already goes
     * through onPreparePreviewCaptureRequest.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPExposureControlCameraImpl>(OPExposureControlCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        /**
         * Returns null for any camera that is not a Camera2, so no exposure interface is offered
         * for it.
         */
        override fun build(camera: Camera): OPExposureControlCameraImpl? {
            if (camera !is Camera2)
                return null
            return OPExposureControlCameraImpl(camera)
        }
    }

    /**
     * Handle returned by lockMetering and startMetering; closing it runs resetMetering, which
     * drops the lock and regions and resends the preview request.
     */
    private inner class ExposureHandle : Handle("Exposure Handle") {

        /**
         * Closes the handle through closeDirectly; lockMetering, startMetering and resetMetering
         * call it on the previous handle before replacing it.
         */
        fun complete() {
            closeDirectly()
        }

        /**
         * Runs when the handle is closed, so any owner that closes a metering handle puts AE back
         * to unlocked, whole-frame metering.
         */
        override fun onClose(flags: Int) {
            this@OPExposureControlCameraImpl.resetMetering()
        }
    }

    /**
     * Values written to KEY_ISO_EXP_PRIORITY: DISABLE when exposure is fully auto or fully manual,
     * ISO or EXPOSURE_TIME for which value is fixed in partial auto mode. GAIN is not used in this
     * class.
     */
    private class ISOExposureTimePriority {
        companion object {
            const val DISABLE = -1
            const val ISO = 0
            const val EXPOSURE_TIME = 1
            const val GAIN = 2
        }
    }

    companion object {

        /**
         * Standard ISO steps used to round reported sensitivity up. A value of 150 is reported as
         * 160, and anything at or above 9600 is reported as 9600.
         */
        private val SENSITIVITY_MAPPING_LIST = intArrayOf(
            100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000, 1250,
            1600, 2000, 2500, 3200, 4000, 5000, 6400, 9600)

        /**
         * Marks "no requested exposure time"; while it holds, AE chooses the exposure time.
         */
        private const val EXPOSURE_TIME_AUTO = -1L
        /**
         * Marks "no requested sensitivity"; while it holds, AE chooses the ISO.
         */
        private const val SENSITIVITY_AUTO = -1

        /**
         * Upper limit of 100,000,000 ns, that is 0.1 s, for the preview exposure time. Requested
         * times at or above it also turn on the long-exposure capture path.
         */
        private const val PREVIEW_EXPOSURE_TIME_MAX = 100000000L

        /**
         * Threshold compared against the combined estimated exposure time in
         * updateEstimatedExposureTime to raise PROP_IS_LONG_EXPOSURE_DETECTED.
         */
        val FEATURE_THRESHOLD_LONG_EXPOSURE_TIME = Feature.create("OPExposureControlCamera.ThresholdLongExposureTime")

        /**
         * Vendor request keys for ISO/exposure-time priority. They are typed nullable, and the
         * request builder receives them as they are.
         */
        private val KEY_ISO_EXP_PRIORITY: CaptureRequest.Key<Int>? = newCaptureRequestKey("org.codeaurora.qcamera3.iso_exp_priority.select_priority", Int::class.javaObjectType)
        private val KEY_ISO_EXP_PRIORITY_MODE: CaptureRequest.Key<Long>? = newCaptureRequestKey("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long::class.javaObjectType)
        private val KEY_ISO_EXP_PRIORITY_USE_ISO_VALUE: CaptureRequest.Key<Int>? = newCaptureRequestKey("org.codeaurora.qcamera3.iso_exp_priority.use_iso_value", Int::class.javaObjectType)
        /**
         * Vendor result key; a value above 0 marks a long exposure in onPreviewCaptureCompleted.
         */
        private val KEY_IS_LONG_EXPOSURE_DETECTED: CaptureResult.Key<Int>? = newCaptureResultKey("com.qti.stats_control.long_Exposure_Snapshot", Int::class.javaObjectType)
        /**
         * Vendor result key; only the first array element is published as the lux index.
         */
        private val KEY_LUX_INDEX: CaptureResult.Key<FloatArray>? = newCaptureResultKey("com.qti.chi.statsaec.AecLux", FloatArray::class.java)

        /**
         * Keys for this class's own data in the preview and capture params extras.
         */
        private var EXTRA_CAPTURE_DECISION: Camera.ExtraKey<CaptureDecision> = Camera.ExtraKey.create("CaptureDecision", CaptureDecision::class.java)
        private var EXTRA_CAPTURE_INFO: Camera.ExtraKey<CaptureInfo> = Camera.ExtraKey.create("CaptureInfo", CaptureInfo::class.java)
        /**
         * Holds the sync app picture processing handle from onPrepareCapturing until
         * onReleaseCaptureResources closes it.
         */
        private val EXTRA_SYNC_APP_PROCESSING_HANDLE = Camera.ExtraKey.create("SyncAppProcessingHandle", Handle::class.java)

        /**
         * Single rectangle of zero size and zero weight, used as "no metering region" after resets
         * and for empty region lists.
         */
        private val EMPTY_AE_REGIONS = arrayOf( MeteringRectangle(0, 0, 0, 0, 0) )
    }

    /**
     * Exposure estimate from the latest capture decision, divided by one million and rounded; it
     * is one input to updateEstimatedExposureTime.
     */
    @AccessOnDependencyThread
    private var _estimatedExposureTime : Long = 0

    @AccessOnDependencyThread
    private var aeMode : Int? = null

    /**
     * Current AE compensation, already clamped to the compensation range and written into every
     * request.
     */
    @AccessOnDependencyThread
    private var compensation = 0

    /**
     * True between a successful lockMetering and resetMetering; written as CONTROL_AE_LOCK into
     * every request.
     */
    @AccessOnDependencyThread
    private var isAeLock = false

    /**
     * Current AE regions, written into both preview and capture requests; lockMetering and
     * startMetering restore the previous array when the resend fails.
     */
    @AccessOnDependencyThread
    private var aeRegions = EMPTY_AE_REGIONS

    /**
     * Held only while a long-exposure capture is in progress; closing it in
     * onReleaseCaptureResources turns default capture-start estimation back on.
     */
    @AccessOnDependencyThread
    private var disableCaptureStartCBEstimationHandle = Handle.INVALID

    /**
     * Flash and screen-flash disable handles taken by lockMetering with FLAG_DISABLE_FLASH_CAMERA
     * and released by the next lock or by resetMetering.
     */
    @AccessOnDependencyThread
    private var disableFlashHandle = Handle.INVALID
    
    /**
     * Held while exposure is manual, so the flash stays off; updateFlashCameraDisablingState takes
     * and releases it.
     */
    @AccessOnDependencyThread
    private var disableFlashForManualExposureHandle = Handle.INVALID
    
    /**
     * Held while exposure is partial auto, so HDR stays off; updateHdrCameraDisablingState takes
     * and releases it.
     */
    @AccessOnDependencyThread
    private var disableHdrCameraHandle = Handle.INVALID

    @AccessOnDependencyThread
    private var disableScreenFlashCameraHandle = Handle.INVALID

    /**
     * Estimators added through registerExposureTimeEstimator; the largest of their estimates and
     * _estimatedExposureTime is published.
     */
    @AccessOnDependencyThread
    private val exposureTimeEstimators : MutableList<ExposureTimeEstimator> = ArrayList()

    /**
     * Sibling interfaces are looked up on first use, and each may be null when the camera does not
     * offer it.
     */
    private val flashCamera by lazy { asInterface(FlashCamera::class.java) }

    private val hdrCamera by lazy { asInterface(HdrCamera::class.java) }

    /**
     * Valid while AE is locked. Preview results then report SEARCHING and PRECAPTURE states as
     * LOCKING, and startMetering refuses to run.
     */
    @AccessOnDependencyThread
    private var lockMeteringHandle : ExposureHandle? = null

    /**
     * Handle of the current unlocked metering started by startMetering.
     */
    @AccessOnDependencyThread
    private var meteringHandle : ExposureHandle? = null

    /**
     * Exposure time in nanoseconds after clamping to exposureTimeRange, or EXPOSURE_TIME_AUTO;
     * sent as SENSOR_EXPOSURE_TIME in capture requests and capped at 0.1 s for preview.
     */
    @AccessOnDependencyThread
    private var opRequestedExposureTime = EXPOSURE_TIME_AUTO

    /**
     * Sensor ISO part of the requested sensitivity, or SENSITIVITY_AUTO; any amount above the
     * sensor range is moved into sensitivityBoost.
     */
    @AccessOnDependencyThread
    private var opRequestedSensitivity = SENSITIVITY_AUTO

    private val screenFlashCamera by lazy { asInterface(ScreenFlashCamera::class.java) }

    /**
     * Post-RAW boost in percent, where 100 means no boost, so the effective ISO is
     * opRequestedSensitivity * sensitivityBoost / 100.
     */
    private var sensitivityBoost = 100

    /**
     * Set once a capture decision arrives in READY state; from then on onPreviewCaptureCompleted
     * leaves long-exposure detection to the decision path. This class never clears it.
     */
    @AccessOnDependencyThread
    private var useCaptureDecisionForLongExposureDetection = false

    private val zoomCamera by lazy { asInterface(ZoomCamera::class.java) }

    /**
     * Any estimator's estimate change only schedules a recompute; the work happens in
     * updateEstimatedExposureTime.
     */
    private val estimatedExposureTimeChangedCallback = object : PropertyChangedCallback<Long> {

        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Long>, e: PropertyChangeEventArgs<Long>) {
            updateEstimatedExposureTimeOperation.schedule()
        }
    }

    /**
     * Schedules updateEstimatedExposureTime; onPrepareCapturing runs it at once if it is still
     * pending.
     */
    private val updateEstimatedExposureTimeOperation = UniqueDispatcherOperation { updateEstimatedExposureTime() }

    /**
     * The four ranges below come from camera characteristics once in the constructor and never
     * change afterwards.
     */
    @ThreadSafe
    override val exposureTimeRange : Range<Long>

    @ThreadSafe
    override val maxExposureRegionCount : Int

    @ThreadSafe
    override val sensitivityBoostRange : Range<Int>

    @ThreadSafe
    override val sensitivityRange : Range<Int>

    /**
     * Missing characteristics fall back to an exposure range of (0, 0) and sensitivity and boost
     * ranges of (100, 100). Only one AE region is advertised.
     */
    private constructor(camera: Camera2): super(camera) {
        this.exposureTimeRange = camera.characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(0L, 0L))
        this.maxExposureRegionCount = 1
        this.sensitivityBoostRange = camera.characteristics.get(CameraCharacteristics.CONTROL_POST_RAW_SENSITIVITY_BOOST_RANGE, Range(100, 100))
        this.sensitivityRange = camera.characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 100))
        // Turns on logging of changes for the listed exposure properties.
        this.enablePropertyLogs(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION_RANGE, 1)
        this.enablePropertyLogs(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION_STEP, 1)
        this.enablePropertyLogs(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, 1)
        this.enablePropertyLogs(ExposureControlCamera.PROP_EXPOSURE_STATE, 1)
        this.enablePropertyLogs(ExposureControlCamera.PROP_IS_LONG_EXPOSURE_DETECTED, 1)
        this.enablePropertyLogs(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, 1)
        this.enablePropertyLogs(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, 1)
        // Compensation range and step are published as they are, with no fallback when the camera
        // does not report them.
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION_RANGE, camera.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE))
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION_STEP, camera.characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP))
    }

    /**
     * Locks AE, optionally on new regions. It requires an active preview and auto exposure;
     * otherwise it returns INVALID and changes nothing.
     */
    @AccessOnDependencyThread
    override fun lockMetering(regions: List<NormalizedROI>, flags: Int): Handle {
        this.verifyAccess()
        if (!this.isPreviewActive) {
            Log.w(TAG, "lockMetering() - Preview is not active")
            return Handle.INVALID
        }
        if (!this.isAutoExposureOn) {
            Log.w(TAG, "lockMetering() - Cannot lock exposure when auto exposure is off")
            return Handle.INVALID
        }

        // Ends any earlier lock or metering handle and releases earlier flash disables before the
        // new lock takes their place.
        this.lockMeteringHandle?.complete()
        this.meteringHandle?.complete()
        this.disableFlashHandle = this.disableFlashHandle.close()
        this.disableScreenFlashCameraHandle = this.disableScreenFlashCameraHandle.close()
        // With FLAG_DISABLE_FLASH_CAMERA, both flash and screen flash are disabled until the lock
        // is reset; a missing interface leaves its handle INVALID.
        if (flags and ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA != 0) {
            this.disableFlashHandle = this.flashCamera?.disable(0) ?: Handle.INVALID
            this.disableScreenFlashCameraHandle = this.screenFlashCamera?.disable(0) ?: Handle.INVALID
        }
        this.isAeLock = true

        // A zoom below 1 is treated as 1 when regions are mapped onto the sensor; without a zoom
        // interface the value is 1.
        val zoom = this.zoomCamera?.zoom ?: 1f
        val effectiveZoom = if (zoom < 1) 1f else zoom

        // store original regions
        val ignoreExposureRegions = flags and ExposureControlCamera.FLAG_IGNORE_EXPOSURE_REGIONS != 0
        // With FLAG_IGNORE_EXPOSURE_REGIONS the current regions stay; otherwise an empty list
        // clears them and other lists are mapped to sensor coordinates.
        val prevRegions = this.aeRegions
        if (!ignoreExposureRegions)
            this.aeRegions = if (regions.isEmpty()) EMPTY_AE_REGIONS else regions.toMeteringRectangles(this.activeSensorSize, effectiveZoom)

        Log.d(TAG, "lockMetering()")
        // If the request cannot be sent, the lock flag and regions go back to their earlier
        // values, and the caller gets INVALID.
        if (!this.core.requestSendPreviewRequest(this)) {
            Log.e(TAG, "lockMetering() - Fail to apply ae lock & regions")
            this.isAeLock = false

            // revert regions
            this.aeRegions = prevRegions

            return Handle.INVALID
        }
        // START_LOCKING is reported at once; the next preview results replace it with the state AE
        // actually reports.
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_STATE, ExposureControlCamera.ExposureState.START_LOCKING)
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_REGIONS, regions)
        return ExposureHandle().also { this.lockMeteringHandle = it }
    }

    /**
     * Stores each capture decision's exposure estimate in the preview params and, only while the
     * camera is READY to capture, publishes it as the estimate.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, decision: Bundle, tag: Bundle): OperationResult {
        // call super
        if (super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, decision, tag) == OperationResult.FAILED)
            // A failure in the base handler stops here, leaving the stored estimate and published
            // state unchanged.
            return OperationResult.FAILED

        // store estimated exposure time
        var d = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        // The first decision for these preview params creates the CaptureDecision; later ones
        // reuse and overwrite it.
        if (d == null) {
            d = CaptureDecision(previewParams)
            previewParams.extras.set(EXTRA_CAPTURE_DECISION, d)
        }
        // Estimates of zero or below give 0; otherwise the value is divided by one million and
        // rounded, so 33,600,000 gives 34.
        d.estimatedTotalExposureTime = decision.getLong("EstimatedTotalExposureTime", 0)
        if (this.captureState == Camera.CaptureState.READY) {
            this._estimatedExposureTime = if (d.estimatedTotalExposureTime in 1..Long.MAX_VALUE)
                (d.estimatedTotalExposureTime / 1E6).roundToLong()
            else
                0
            this.useCaptureDecisionForLongExposureDetection = true
            this.updateEstimatedExposureTimeOperation.schedule()
        }

        // report result
        return OperationResult.SUCCEEDED
    }

    /**
     * When requested exposure is at least 0.1 s the postview frame is marked handled here by
     * returning SUCCEEDED; otherwise NONE is returned.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult {
        if (this.opRequestedExposureTime >= OPExposureControlCameraImpl.PREVIEW_EXPOSURE_TIME_MAX) {
            Log.d(TAG, "onPostviewFrameCaptured() - Ignore postview captured")
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    /**
     * Copies the full exposure state into a still-capture request. Unlike preview, the exposure
     * time is not capped.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {

        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.compensation)
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, this.isAeLock)
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, this.aeRegions)
        captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.opRequestedSensitivity)
        captureRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, this.sensitivityBoost)
        captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, this.opRequestedExposureTime)

        // CONTROL_MODE is forced to AUTO only when HDR is disabled and the shot is not
        // multi-picture.
        if (hdrCamera?.enablingState.isDisabled() && !params.isMultiPictureShot)
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)

        // AE is turned off only in fully manual mode; in other modes the AE mode set elsewhere in
        // the builder is kept.
        if (this.isManualExposure) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
        }

        // Partial auto: with auto ISO the exposure time is fixed and sent as the priority value;
        // with a fixed ISO the ISO is sent. Other modes disable priority.
        if (this.isPartialAutoExposureOn) {
            if (this.opRequestedSensitivity == SENSITIVITY_AUTO) {
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY, ISOExposureTimePriority.EXPOSURE_TIME)
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY_MODE, this.opRequestedExposureTime)
            } else {
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY, ISOExposureTimePriority.ISO)
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY_MODE, 8L)
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY_USE_ISO_VALUE, this.opRequestedSensitivity)
            }
        } else {
            captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY, ISOExposureTimePriority.DISABLE)
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Before a still capture, sets up the long-exposure path: sync app processing for exposure of
     * 0.1 s or more, and suspended capture-start estimation when a long exposure was detected.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        if (this.opRequestedExposureTime >= OPExposureControlCameraImpl.PREVIEW_EXPOSURE_TIME_MAX) {
            Log.d(TAG, "onPrepareCapturing() - Request sync app picture processing")
            // The handle saved in the capture extras is closed in onReleaseCaptureResources when
            // the capture's resources are released.
            params.extras.set(EXTRA_SYNC_APP_PROCESSING_HANDLE, (this.core as OPCameraCore).requestSyncAppPictureProcessing())
        }

        // disable default estimation on start capture called-back during long exposure
        if (this[ExposureControlCamera.PROP_IS_LONG_EXPOSURE_DETECTED]) {
            // The handle is kept in a field until onReleaseCaptureResources closes it. The
            // CaptureInfo carries this preview's decision, if there is one.
            Log.w(TAG, "onPrepareCapturing() - Disable default capture start call-back estimation because of long exposure")
            this.disableCaptureStartCBEstimationHandle = this.core.disableCaptureStartCallbackEstimation()
            params.extras.set(EXTRA_CAPTURE_INFO, CaptureInfo(params, previewParams.extras.get(EXTRA_CAPTURE_DECISION)).also { it.isLongExposure = true })
        }
        // Runs any pending estimate update now, right after the long-exposure check above has read
        // the current flag.
        this.updateEstimatedExposureTimeOperation.invokeIfScheduled()

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Builds each preview request from the same fields as capture, but caps exposure at 0.1 s and
     * picks the AE mode from the flash setting.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {

        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, this.compensation)
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, this.isAeLock)
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, this.aeRegions)
        captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.opRequestedSensitivity)
        captureRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, this.sensitivityBoost)
        // For example, a requested 2 s (2,000,000,000 ns) gives 100,000,000 ns for preview. The
        // EXPOSURE_TIME_AUTO value of -1 is below the cap and passes through unchanged.
        val previewExposureTime = if (this.opRequestedExposureTime > PREVIEW_EXPOSURE_TIME_MAX) PREVIEW_EXPOSURE_TIME_MAX else this.opRequestedExposureTime
        captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, previewExposureTime)

        // Unlike capture, CONTROL_MODE is forced to AUTO whenever HDR is disabled, whatever the
        // shot type.
        if (hdrCamera?.enablingState.isDisabled())
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)

        // Preview should correspond to the flash setting.
        val aeMode = if (this.opRequestedSensitivity != SENSITIVITY_AUTO && this.opRequestedExposureTime != EXPOSURE_TIME_AUTO)
            // With both time and ISO requested, AE is off. Otherwise flash OFF and TORCH map to AE
            // on, AUTO to auto flash, ON to always flash, and anything else keeps the builder's
            // current AE mode.
            CaptureRequest.CONTROL_AE_MODE_OFF // always AE manual
        else if (this.flashCamera != null) {
            when (this.flashCamera?.mode) {
                FlashCamera.Mode.OFF, FlashCamera.Mode.TORCH -> CaptureRequest.CONTROL_AE_MODE_ON // off
                FlashCamera.Mode.AUTO -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH // auto
                FlashCamera.Mode.ON -> CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH // on
                else -> captureRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE)
            }
        } else
            captureRequestBuilder.get(CaptureRequest.CONTROL_AE_MODE)
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode)

        // Same priority keys as in capture, but the exposure-time priority uses the capped preview
        // time.
        if (this.isPartialAutoExposureOn) {
            if (this.opRequestedSensitivity == SENSITIVITY_AUTO) {
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY, ISOExposureTimePriority.EXPOSURE_TIME)
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY_MODE, previewExposureTime)
            } else {
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY, ISOExposureTimePriority.ISO)
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY_MODE, 8L)
                captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY_USE_ISO_VALUE, this.opRequestedSensitivity)
            }
        } else {
            captureRequestBuilder.set(KEY_ISO_EXP_PRIORITY, ISOExposureTimePriority.DISABLE)
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Turns each preview result into the exposure state, lux, exposure time, sensitivity and,
     * before the first capture decision, long-exposure properties.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // AE state.
        val aeState = result.get(CaptureResult.CONTROL_AE_STATE) ?: CaptureResult.CONTROL_AE_STATE_INACTIVE
        val exposureState = when (aeState) {
            CaptureResult.CONTROL_AE_STATE_INACTIVE -> ExposureControlCamera.ExposureState.INACTIVE
            // While a lock handle is held, SEARCHING and PRECAPTURE are reported as LOCKING, so
            // callers see that a lock is in progress.
            CaptureResult.CONTROL_AE_STATE_SEARCHING -> {
                if (this.lockMeteringHandle.isInvalid)
                    ExposureControlCamera.ExposureState.SEARCHING
                else
                    ExposureControlCamera.ExposureState.LOCKING
            }
            CaptureResult.CONTROL_AE_STATE_CONVERGED -> ExposureControlCamera.ExposureState.CONVERGED
            CaptureResult.CONTROL_AE_STATE_LOCKED -> ExposureControlCamera.ExposureState.LOCKED
            // FLASH_REQUIRED is reported as CONVERGED, so callers do not see a separate
            // flash-needed state.
            CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED -> ExposureControlCamera.ExposureState.CONVERGED
            CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> {
                if (this.lockMeteringHandle.isInvalid)
                    ExposureControlCamera.ExposureState.SEARCHING
                else
                    ExposureControlCamera.ExposureState.LOCKING
            }
            else -> throw IllegalStateException("Unexpected ae state : $aeState")
        }
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_STATE, exposureState)

        // Lux index
        val luxValueArray = result.get(KEY_LUX_INDEX)
        // NaN is published when the vendor key is missing or the array is empty.
        val luxValue: Float = if (luxValueArray != null && luxValueArray.isNotEmpty()) luxValueArray[0] else Float.NaN
        this.setReadOnly(ExposureControlCamera.PROP_LUX_INDEX, luxValue)

        // Exposure time
        result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { exposureTime ->
            if (exposureTime < 0) this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_TIME, null)
            else this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_TIME, exposureTime)
        }

        // Sensitivity.
        result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { sensitivity ->
            if (sensitivity < 0) this.setReadOnly(ExposureControlCamera.PROP_SENSITIVITY, null) // invalid
            else {
                // A missing boost counts as 100 (no boost), so ISO 400 with boost 150 gives 600.
                val boost = result.get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST, 100)
                // With auto ISO and a requested exposure above the preview cap, the ISO is scaled
                // by cap/requested: 600 at a 0.4 s request becomes 600 * 0.1 / 0.4 = 150.
                var estimatedSensitivity = sensitivity * boost / 100

                // scale down to the preview exposure time limit
                if (this.opRequestedSensitivity == SENSITIVITY_AUTO
                    && this.opRequestedExposureTime > PREVIEW_EXPOSURE_TIME_MAX) {
                    estimatedSensitivity = (estimatedSensitivity * PREVIEW_EXPOSURE_TIME_MAX / this.opRequestedExposureTime).toInt()
                }

                // Rounds up to the next step in SENSITIVITY_MAPPING_LIST, so 150 becomes 160 and
                // 90 becomes 100; values from 9600 upward become 9600.
                val finalSensitivity = if (estimatedSensitivity < OPExposureControlCameraImpl.SENSITIVITY_MAPPING_LIST.last()) {
                    OPExposureControlCameraImpl.SENSITIVITY_MAPPING_LIST.find { value -> estimatedSensitivity <= value } ?: estimatedSensitivity
                } else {
                    OPExposureControlCameraImpl.SENSITIVITY_MAPPING_LIST.last()
                }

                this.setReadOnly(ExposureControlCamera.PROP_SENSITIVITY, finalSensitivity)
            }
        }

        // Long exposure detection.
        if (!this.useCaptureDecisionForLongExposureDetection && this.captureState == Camera.CaptureState.READY) {
            // Only before any capture decision and while READY: the vendor flag or a requested
            // time above 1 s (1,000,000,000 ns) marks a long exposure.
            val isLongExposure = result.get(KEY_IS_LONG_EXPOSURE_DETECTED, 0) > 0
            val isOverLongExposureTime = this.opRequestedExposureTime > 1000000000L
            this.setReadOnly(ExposureControlCamera.PROP_IS_LONG_EXPOSURE_DETECTED, isLongExposure || isOverLongExposureTime)
        }
    }

    /**
     * Ends the long-exposure capture path after each capture, whatever state onPrepareCapturing
     * left.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {

        // complete sync app picture processing handle
        params.extras.get(EXTRA_SYNC_APP_PROCESSING_HANDLE)?.let {
            // Present only when onPrepareCapturing requested sync app processing for this capture.
            Log.d(TAG, "onReleaseCaptureResources() - Close sync app picture processing handle")
            it.close()
        }

        // re-enable default estimation on start capture called-back
        this.disableCaptureStartCBEstimationHandle = this.disableCaptureStartCBEstimationHandle.close()

        super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    /**
     * Adds an estimator whose estimate feeds updateEstimatedExposureTime; closing the returned
     * handle removes both the callback and the estimator.
     */
    @AccessOnDependencyThread
    override fun registerExposureTimeEstimator(estimator: ExposureTimeEstimator): Handle {
        val handle = SimpleHandle("ExposureTimeEstimatorHandle") {
            estimator.removeCallback(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, this.estimatedExposureTimeChangedCallback)
            this.exposureTimeEstimators.remove(estimator)
        }
        // Adding the estimator does not schedule a recompute; the first update comes when its
        // estimate changes.
        this.exposureTimeEstimators.add(estimator)
        estimator.addCallback(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, this.estimatedExposureTimeChangedCallback)
        return handle
    }

    /**
     * Ends lock and metering: completes both handles, releases the flash disables, clears lock and
     * regions, resends the preview request and resets the published regions.
     */
    @AccessOnDependencyThread
    private fun resetMetering() {
        this.verifyAccess()
        this.lockMeteringHandle?.complete()
        this.meteringHandle?.complete()
        this.disableFlashHandle = this.disableFlashHandle.close()
        this.disableScreenFlashCameraHandle = this.disableScreenFlashCameraHandle.close()
        this.isAeLock = false
        this.aeRegions = EMPTY_AE_REGIONS
        Log.d(TAG, "resetMetering()")
        // A send failure is only logged here; the cleared fields are still used by the next
        // request that is built.
        if (!this.core.requestSendPreviewRequest(this))
            Log.e(TAG, "resetMetering() - Fail to reset ae regions")
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_REGIONS, ExposureControlCamera.PROP_EXPOSURE_REGIONS.defaultValue)
    }

    /**
     * Three exposure properties go to custom setters that clamp and apply their values; all other
     * keys go to the base class.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        return when (key) {
            ExposureControlCamera.PROP_EXPOSURE_COMPENSATION -> this.setExposureCompensationProp(value as Int)
            ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME -> this.setRequestedExposureTimeProp(value as Long?)
            ExposureControlCamera.PROP_REQUESTED_SENSITIVITY -> this.setRequestedSensitivityProp(value as Int?)
            else -> super.set(key, value)
        }
    }

    /**
     * Clamps compensation to the advertised range and applies it only when it changes; for a range
     * of -12..12, 20 becomes 12. Returns false when the clamped value equals the current one.
     */
    @AccessOnDependencyThread
    private fun setExposureCompensationProp(compensationParam: Int): Boolean {

        // check state
        this.verifyAccess()

        // clip by range
        val clippedCompensation =
            when {
                compensationParam < this.exposureCompensationRange.lower -> this.exposureCompensationRange.lower
                compensationParam > this.exposureCompensationRange.upper -> this.exposureCompensationRange.upper
                else -> compensationParam
            }

        // set compensation
        if (this.compensation != clippedCompensation) {
            this.compensation = clippedCompensation

            // apply change
            if (this.isPreviewActive && !this.core.requestSendPreviewRequest(this)) {
                Log.w(TAG, "setExposureCompensationProp() - Fail to request send preview request : $compensationParam")
            }

            // complete
            return super.set(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, clippedCompensation)
        }
        return false
    }

    /**
     * Sets or clears (null) the requested exposure time, clamps it to exposureTimeRange and
     * applies it, then updates the mode, flash and HDR.
     */
    @AccessOnDependencyThread
    private fun setRequestedExposureTimeProp(exposureTimeParam: Long?) : Boolean {
        this.verifyAccess()

        // Asking for the current value just resends the preview request and reports true without
        // changing anything.
        return if (this.requestedExposureTime == exposureTimeParam) {
            this.core.requestSendPreviewRequest(this)
            true
        } else {
            val prevRequestedExposureTime = this.opRequestedExposureTime
            // Null means auto, and the published value is null. Otherwise values below range.lower
            // or above range.upper are clamped to that bound.
            val clippedExposureTime = if (exposureTimeParam == null) {
                this.opRequestedExposureTime = EXPOSURE_TIME_AUTO
                null
            } else {
                this.opRequestedExposureTime = if (exposureTimeParam < this.exposureTimeRange.lower) {
                    Log.w(TAG, "setRequestedExposureTimeProp() - Adjust requested exposure time to lower of exposure time range")
                    this.exposureTimeRange.lower
                } else
                    exposureTimeParam

                if (this.opRequestedExposureTime > this.exposureTimeRange.upper) {
                    Log.w(TAG, "setRequestedExposureTimeProp() - Adjust requested exposure time to upper of exposure time range")
                    this.opRequestedExposureTime = this.exposureTimeRange.upper
                }

                this.opRequestedExposureTime
            }
            // If the preview request cannot be sent, the earlier time is restored and false is
            // returned, so the mode, flash, HDR and property stay as they were.
            if (this.isPreviewActive && !this.core.requestSendPreviewRequest(this)) {
                if (exposureTimeParam == null)
                    Log.e(TAG, "setRequestedExposureTimeProp() - Fail to request send preview request")
                else
                    Log.e(TAG, "setRequestedExposureTimeProp() - Fail to request send preview request : $opRequestedExposureTime")
                this.opRequestedExposureTime = prevRequestedExposureTime
                return false
            }
            // Mode is updated first because the flash and HDR updates read the mode this step
            // derives.
            this.updateExposureMode()
            this.updateFlashCameraDisablingState()
            this.updateHdrCameraDisablingState()
            return super.set(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME as PropertyKey<Long?>, clippedExposureTime)
        }
    }

    /**
     * Sets or clears (null) the requested ISO. Values above the sensor's maximum are split into
     * sensor ISO and post-RAW boost.
     */
    @AccessOnDependencyThread
    private fun setRequestedSensitivityProp(sensitivityParam: Int?) : Boolean {
        this.verifyAccess()

        // Asking for the current value just resends the preview request and reports true without
        // changing anything.
        return if (this.requestedSensitivity == sensitivityParam) {
            this.core.requestSendPreviewRequest(this)
            true
        } else {
            val prevRequestedSensitivity = this.opRequestedSensitivity
            val prevSensitivityBoost = this.sensitivityBoost
            var adjustedSensitivityParam = sensitivityParam
            if (adjustedSensitivityParam == null) {
                this.sensitivityBoost = 100
                this.opRequestedSensitivity = SENSITIVITY_AUTO
            } else {
                // Values below the sensor minimum are raised to it, and that raised value is the
                // one published.
                if (adjustedSensitivityParam < this.sensitivityRange.lower) {
                    Log.w(TAG, "setRequestedSensitivityProp() - Adjust requested sensitivity to lower of sensitivity range")
                    adjustedSensitivityParam = this.sensitivityRange.lower!!
                }

                if (adjustedSensitivityParam <= this.sensitivityRange.upper) {
                    this.sensitivityBoost = 100
                    this.opRequestedSensitivity = adjustedSensitivityParam
                } else {
                    // Boost is the ratio to the sensor maximum in percent, rounded up: 5000 over a
                    // maximum of 3200 gives 156.25, so 157. It is capped at the top of the boost
                    // range.
                    val requestedBoost = adjustedSensitivityParam.toFloat() / this.sensitivityRange.upper * 100
                    this.sensitivityBoost = ((requestedBoost + 0.99999).toInt())
                    val maxBoost = this.sensitivityBoostRange.upper
                    if (this.sensitivityBoost > maxBoost) {
                        this.sensitivityBoost = maxBoost
                    }
                    // The sensor ISO then gets what is left after the boost, rounded: 5000 / 157 *
                    // 100 + 0.5 gives 3185.
                    this.opRequestedSensitivity = (adjustedSensitivityParam.toFloat() / this.sensitivityBoost * 100 + 0.5).toInt()
                }
            }

            // If sending fails, both ISO and boost are restored and false is returned, leaving the
            // mode, flash, HDR and property unchanged.
            if (this.isPreviewActive && !this.core.requestSendPreviewRequest(this)) {
                if (sensitivityParam == null)
                    Log.e(TAG, "setRequestedSensitivityProp() - Fail to request send preview request")
                else
                    Log.e(TAG, "setRequestedSensitivityProp() - Fail to request send preview request, boost : " + this.sensitivityBoost + ", sensitivity : " + this.opRequestedSensitivity)
                this.sensitivityBoost = prevSensitivityBoost
                this.opRequestedSensitivity = prevRequestedSensitivity
                return false
            }
            this.updateExposureMode()
            this.updateExposureMode()
            this.updateFlashCameraDisablingState()
            this.updateHdrCameraDisablingState()
            return super.set(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY as PropertyKey<Int?>, adjustedSensitivityParam)
        }
    }

    /**
     * Starts unlocked metering on the given regions. It returns null with no active preview, in
     * manual mode, or while AE is locked.
     */
    @AccessOnDependencyThread
    override fun startMetering(regions: List<NormalizedROI>, flags: Int): Handle? {
        this.verifyAccess()
        if (!this.isPreviewActive) {
            Log.w(TAG, "startMetering() - Preview is not active")
            return null
        }
        if (this.exposureMode == ExposureControlCamera.ExposureMode.MANUAL) {
            Log.w(TAG, "startMetering() - Cannot lock exposure in manual exposure")
            return null
        }
        if (this.lockMeteringHandle.isValid) {
            Log.w(TAG, "startMetering() - Cannot metering when metering is locked")
            return null
        }
        // Replaces earlier unlocked metering. The caller's previous handle is completed here
        // rather than left open.
        this.meteringHandle?.complete()

        val effectiveZoom = (this.zoomCamera?.zoom ?: 1f).let { if (it < 1) 1f else it }

        // store original regions
        val prevRegions = this.aeRegions
        // The list is mapped as it is, with no special case for an empty list as lockMetering has.
        this.aeRegions = regions.toMeteringRectangles(this.activeSensorSize, effectiveZoom)

        Log.d(TAG, "startMetering()")
        // If the request cannot be sent, the earlier regions are restored and null is returned.
        if (!this.core.requestSendPreviewRequest(this)) {
            Log.e(TAG, "startMetering() - Fail to apply ae lock & regions")
            // revert regions
            this.aeRegions = prevRegions
            return null
        }
        // START_SEARCHING is reported at once; later preview results replace it with the state AE
        // reports.
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_STATE, ExposureControlCamera.ExposureState.START_SEARCHING)

        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_REGIONS, regions)
        return ExposureHandle().also { this.meteringHandle = it }
    }

    /**
     * Publishes the largest estimate among the capture decision and all registered estimators,
     * then derives the long-exposure flag from it.
     */
    @AccessOnDependencyThread
    private fun updateEstimatedExposureTime() {
        var estimatedExposureTime = this._estimatedExposureTime
        for (estimator in this.exposureTimeEstimators) {
            if (estimator.estimatedExposureTime > estimatedExposureTime)
                estimatedExposureTime = estimator.estimatedExposureTime
        }
        this.setReadOnly(ExposureControlCamera.PROP_ESTIMATED_EXPOSURE_TIME, estimatedExposureTime)
        // Long exposure is flagged when the estimate is above the feature threshold, or when the
        // requested time is above 1 s, whatever the estimate.
        val isLongExposureDetected = estimatedExposureTime > FEATURE_THRESHOLD_LONG_EXPOSURE_TIME.getLong() ||
                this.opRequestedExposureTime > 1000000000L
        this.setReadOnly(ExposureControlCamera.PROP_IS_LONG_EXPOSURE_DETECTED, isLongExposureDetected)
    }

    /**
     * Update exposure mode with current exposure settings.
     */
    @AccessOnDependencyThread
    private fun updateExposureMode() {
        // Both auto gives AUTO and both requested gives MANUAL. Exactly one requested, such as a
        // fixed time with auto ISO, gives PARTIAL_AUTO.
        this.setReadOnly(ExposureControlCamera.PROP_EXPOSURE_MODE,
            if (this.opRequestedExposureTime == EXPOSURE_TIME_AUTO && this.opRequestedSensitivity == SENSITIVITY_AUTO)
                ExposureControlCamera.ExposureMode.AUTO
            else if (this.opRequestedExposureTime != EXPOSURE_TIME_AUTO && this.opRequestedSensitivity != SENSITIVITY_AUTO)
                ExposureControlCamera.ExposureMode.MANUAL
            else
                ExposureControlCamera.ExposureMode.PARTIAL_AUTO)
    }

    /**
     * Keeps the flash disabled while exposure is manual and releases it otherwise, taking at most
     * one disable handle at a time.
     */
    @AccessOnDependencyThread
    private fun updateFlashCameraDisablingState() {
        if (this.isManualExposure) {
            // Disable flash in manual exposure
            if (disableFlashForManualExposureHandle.isInvalid) {
                disableFlashForManualExposureHandle = this.flashCamera?.disable() ?: Handle.INVALID
            }
        } else {
            this.disableFlashForManualExposureHandle = this.disableFlashForManualExposureHandle.close()
        }
    }

    /**
     * Keeps HDR disabled while exposure is partial auto and releases it otherwise, again holding
     * at most one handle.
     */
    @AccessOnDependencyThread
    private fun updateHdrCameraDisablingState() {
        if (this.isPartialAutoExposureOn) {
            // Disable HDR for partial auto exposure
            if (this.disableHdrCameraHandle.isInvalid) {
                this.disableHdrCameraHandle = this.hdrCamera?.disable() ?: Handle.INVALID
            }
        } else {
            this.disableHdrCameraHandle = this.disableHdrCameraHandle.close()
        }
    }

}
