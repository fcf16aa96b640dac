/*
 * Adds a night capture mode on top of a wrapped Camera2 camera. While preview runs, each completed
 * preview frame in READY capture state measures gyro motion and lux index. Those frames store
 * hand-shake and night-mode values in the preview params' extras and publish night detection and
 * an estimated exposure time. onPrepareCapturing copies those values into the capture params,
 * onPrepareCaptureRequest writes them into vendor request keys, and onPrepareCaptureSummary
 * reports them. A non-OFF mode disables flash, HDR, zoom and several core features through handles
 * kept in one HandleSet, which is closed when the mode goes back to OFF.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.closeToNull
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPNightCamera
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.ExposureTimeEstimator
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.estimatedExposureTime
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.isTripodModeEnabled
import com.ixlalor.camera.next.hardware.luxIndex
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.util.Feature

/**
 * Night camera implementation for SM8150 platform.
 *
 * @property supportedModes Supported modes of this camera.
 * @property supportedDiscreteZoomFactors Supported discrete zoom factors.
 */
@Suppress("EXPERIMENTAL_API_USAGE")
internal class SM8150NightCameraImpl(
        camera: Camera2, override val supportedModes: Set<NightCamera.Mode>, override val supportedDiscreteZoomFactors: List<Float>) :
    OPCamera2Wrapper(camera),
    OPNightCamera, PreviewCaptureHandler, CaptureHandler, StreamConfigSelector, ExposureTimeEstimator {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    // Companion
    companion object {
        /**
         * The EXTRA_ keys carry values between callbacks through params.extras. The KEY_ values
         * are vendor capture request keys, built on OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST,
         * that those values are finally written to.
         */
        private val EXTRA_ACTIVE_ZOOM = Camera.ExtraKey.create("SM8150NightCameraImpl.DigitalZoom", Float::class.javaObjectType)
        private val EXTRA_DISABLE_AUTO_SHUTTER_STATE_CHANGE_HANDLE = Camera.ExtraKey.create("SM8150NightCameraImpl.DisableAutoShutterStateChangeHandle", Handle::class.java)
        private val EXTRA_GYRO_VALUE = Camera.ExtraKey.create("SM8150NightCameraImpl.GyroValue", Float::class.javaObjectType)
        private val EXTRA_IS_HAND_SHAKE_DETECTED = Camera.ExtraKey.create("SM8150NightCameraImpl.IsHandShakeDetected", Boolean::class.javaObjectType)
        private val EXTRA_OP_NIGHT_MODE = Camera.ExtraKey.create("SM8150NightCameraImpl.OpNightMode", Int::class.javaObjectType)
        private val EXTRA_LUX_INDEX = Camera.ExtraKey.create("SM8150NightCameraImpl.LuxIndex", Float::class.javaObjectType)
        private val KEY_F_SCALE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "fScale", Float::class.javaObjectType)
        private val KEY_GYRO_VALUE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "gyroFromAP", Float::class.javaObjectType)
        private val KEY_IS_HAND_SHAKE_DETECTED = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "hsDetected", Int::class.javaObjectType)
        /**
         * Night mode is an Int in the extras but a Byte in the request, so onPrepareCaptureRequest
         * narrows it with toByte().
         */
        private val KEY_OP_NIGHT_MODE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "OPNightMode", Byte::class.javaObjectType)
        /**
         * Compared against luxIndex in onPreviewCaptureCompleted; the wide lens uses the higher
         * threshold.
         */
        private const val THRESHOLD_LUX_INDEX_DEFAULT = 240
        private const val THRESHOLD_LUX_INDEX_WIDE = 320
        /**
         * Gyro values above this count as hand shake even when tripod mode is enabled.
         */
        private const val THRESHOLD_HAND_SHAKE = 0.01f
        /**
         * Session type written into sessionTypeRef by onSelectCaptureSessionType when the mode is
         * ON.
         */
        private const val STREAM_CONFIG_MODE_NIGHT_MODE = 32793
    }
    // Properties
    private var cameraDisablingHandleSet: HandleSet? = null
    // Properties
    private val exposureControlCamera by lazy {
        // The first access registers this object as exposure time estimator, which is why set()
        // touches this property when a non-OFF mode is chosen.
        val exposureControlCamera = asInterface<ExposureControlCamera>()
        exposureControlCamera?.registerExposureTimeEstimator(this)
        exposureControlCamera
    }
    /**
     * Each of these is null when the wrapped camera lacks the interface, so every use goes through
     * a safe call.
     */
    private val flashCamera by lazy { asInterface<FlashCamera>() }
    private val hdrCamera: HdrCamera? by lazy { asInterface<HdrCamera>() }
    private val zoomCamera: ZoomCamera? by lazy { asInterface<ZoomCamera>() }

    // Constructor
    init {
        // Logs changes of PROP_MODE.
        enablePropertyLogs(NightCamera.PROP_MODE, 1)
    }

    // Always called from camera device thread.
    @AccessOnCameraDeviceThread
    override fun onCapture(
            captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback
    ): OperationResult {
        // call super
        if (super.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback) == OperationResult.FAILED) {
            // A FAILED result from the base handler is passed on and skips the shutter
            // notification.
            return OperationResult.FAILED
        }

        // notify shutter state
        core.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)
        // Unlike the other handlers, this does not check the mode, so CAPTURING is reported for
        // every capture the base handler did not fail.
        return OperationResult.NONE
    }

    // Get active digital zoom.
    @AccessOnDependencyThread
    private val activeZoom: Float
        get() = when {
            (this.mode == NightCamera.Mode.AUTO) -> this.zoomCamera?.zoom ?: 1.0f
                    // use zoom of zoom camera in auto mode

            (this.supportedDiscreteZoomFactors.isNotEmpty()) -> this.zoom
                    // discrete zoom factors supported
            else -> 1.0f
        }

    // Get lux index.
    @ThreadSafe
    private val luxIndex: Float
        get() = this.exposureControlCamera?.luxIndex ?: Float.NaN

    // Called when preparing summary of capture result of picture.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // A missing night-mode extra counts as 0, for example when onPrepareCapturing returned
        // early because the mode was OFF.
        val nightMode = params.extras.get(EXTRA_OP_NIGHT_MODE) ?: 0
        summaryBuilder.set(NightCamera.SUMMARY_IS_ACTIVE, nightMode > 0)
        // Example: nightMode 2 without hand shake gives activated mode 3, and with hand shake
        // gives 2. A value of 0 or above 2 gives 0. A missing hand-shake extra counts as no shake.
        summaryBuilder.set(OPNightCamera.SUMMARY_ACTIVATED_MODE,
                when {
                    (nightMode <= 0) -> 0
                        // not active
                    (nightMode in 1..2 && !(params.extras.get(EXTRA_IS_HAND_SHAKE_DETECTED) ?: false)) -> 3
                    (nightMode in 1..2 && (params.extras.get(EXTRA_IS_HAND_SHAKE_DETECTED) ?: false)) -> 2
                    else -> 0
                })

        // check offline processing
        summaryBuilder.set(Camera.SUMMARY_HAS_OFFLINE_PROCESSING, false)
    }

    // Prepare for capture.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // With mode OFF nothing is stored in params.extras, so the later request and summary steps
        // fall back to their defaults.
        if (this.mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }

        // disable auto shutter state change
        params.extras.set(EXTRA_DISABLE_AUTO_SHUTTER_STATE_CHANGE_HANDLE, this.core.disableAutoShutterStateChangeWhenCapturing())

        // set active zoom, gyro value, hand shake
        params.extras.set(EXTRA_ACTIVE_ZOOM, this.activeZoom)
        // The lux index is NaN when no ExposureControlCamera is available.
        params.extras.set(EXTRA_LUX_INDEX, this.luxIndex)
        // Gyro, hand-shake and night-mode values come from the latest preview frame handled by
        // onPreviewCaptureCompleted and may be absent if none was stored yet.
        params.extras.set(EXTRA_GYRO_VALUE, previewParams.extras.get(EXTRA_GYRO_VALUE))
        params.extras.set(EXTRA_IS_HAND_SHAKE_DETECTED, previewParams.extras.get(EXTRA_IS_HAND_SHAKE_DETECTED))
        params.extras.set(EXTRA_OP_NIGHT_MODE, previewParams.extras.get(EXTRA_OP_NIGHT_MODE))

        // notify shutter state closed
        this.dispatcher.post(this.estimatedExposureTime) {
            // The post runs after the estimated exposure time. CLOSED is sent only if these params
            // are still the current capture.
            if (core.isCurrentCaptureParams(params)) {
                com.ixlalor.base.Log.d(TAG, "onPrepareCapturing() - Notify shutter state closed")
                core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    // Prepare capture request when a single frame is going to be captured.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (this.mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }

        // Uses the zoom stored at prepare time rather than the live activeZoom, so zoom changes
        // after preparing do not alter this capture's crop.
        this.setScalerCropRegion(captureRequestBuilder, params.extras.get(EXTRA_ACTIVE_ZOOM) ?: 1.0f)
        captureRequestBuilder.set(KEY_GYRO_VALUE, params.extras.get(EXTRA_GYRO_VALUE) ?: 0.0f)
        // The vendor key takes an Int flag: 1 only when the extra is true, and 0 when it is false
        // or missing.
        captureRequestBuilder.set(KEY_IS_HAND_SHAKE_DETECTED, if (params.extras.get(EXTRA_IS_HAND_SHAKE_DETECTED) == true) 1 else 0)
        // A missing night mode is sent as 0.
        captureRequestBuilder.set(KEY_OP_NIGHT_MODE, (params.extras.get(EXTRA_OP_NIGHT_MODE) ?: 0).toByte())

        return OperationResult.SUCCEEDED
    }

    // Prepare capture request when preview is going to be captured.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (this.mode == NightCamera.Mode.OFF) {
            return OperationResult.NONE
        }

        // Preview uses the live activeZoom on every request. In AUTO mode this is the zoom
        // camera's zoom, or 1.0 without one. Otherwise it is this camera's zoom when discrete
        // factors exist, else 1.0.
        this.setScalerCropRegion(captureRequestBuilder, this.activeZoom)
        return OperationResult.SUCCEEDED
    }

    // Parse preview capture result.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super.onPreviewCaptureCompleted(params, request, result, state)

        // Values are refreshed only while capture state is READY; in other states the previously
        // stored extras stay as they were.
        if (this.captureState == Camera.CaptureState.READY) {
            // get gyro value
            val gyroValue = (this.core as? OPCameraCore)?.averageGyroscopeValueXY ?: 0.0f
            // Falls back to 0 when core is not an OPCameraCore, which then counts as shake below.
            params.extras.set(EXTRA_GYRO_VALUE, gyroValue)

            // get hand shake detected
            val isTripodModeEnabled = this.isTripodModeEnabled
            // Shake is assumed unless tripod mode is on. With tripod mode, a gyro value of 0.005
            // counts as steady, while 0.02 (above 0.01), or any value at or below 0, counts as
            // shake.
            val isHandShakeDetected = !isTripodModeEnabled || gyroValue > THRESHOLD_HAND_SHAKE || gyroValue <= 0
            params.extras.set(EXTRA_IS_HAND_SHAKE_DETECTED, isHandShakeDetected)

            // get night mode
            val luxIndexThreshold = if (this.lensType == CameraInfo.LensType.WIDE) THRESHOLD_LUX_INDEX_WIDE else THRESHOLD_LUX_INDEX_DEFAULT
            // Example on the wide lens: lux index 300 is below 320 and gives 0 (no night), while
            // 330 gives 2. Other lenses switch at 240. Only 0 and 2 are produced here.
            val nightMode = when {
                (this.luxIndex < luxIndexThreshold) -> 0 // lux index < threshold
                else -> 2
            }

            params.extras.set(EXTRA_OP_NIGHT_MODE, nightMode)

            // check night detection
            val isNightDetected = (nightMode > 0)
            this.setReadOnly(NightCamera.PROP_IS_NIGHT_DETECTED, isNightDetected)

            // estimate exposure time
            if (nightMode > 0) {
                val estimatedExposureTime = when (nightMode) {
                    // With shake the hand-held feature value is used, otherwise the tripod one.
                    1, 2 -> if (isHandShakeDetected) OPNightCamera.FEATURE_ESTIMATED_TIME_HAND_HELD.getLong() else OPNightCamera.FEATURE_ESTIMATED_TIME_TRIPOD.getLong()
                    else -> 0L
                }

                this.setReadOnly<Long>(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, estimatedExposureTime)
            }
        }
    }

    // Release resources used for capturing single frame or picture.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Resets the estimate to 0 and closes the handle that onPrepareCapturing got from
        // disableAutoShutterStateChangeWhenCapturing. The extra is absent when the mode was OFF,
        // and close() is called on the nullable value as is.
        this.setReadOnly<Long>(ExposureTimeEstimator.PROP_ESTIMATED_EXPOSURE_TIME, 0L)
        params.extras.get(EXTRA_DISABLE_AUTO_SHUTTER_STATE_CHANGE_HANDLE).close()
        // The base class releases its resources after this wrapper's own cleanup.
        super.onReleaseCaptureResources(params)
    }

    // Select preferred session type.
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check mode
        if (this.mode != NightCamera.Mode.ON) {
            // Only ON requests the night session type; AUTO and OFF leave the choice to other
            // handlers.
            return OperationResult.NONE
        }

        // check already selected session type
        val sessionType = sessionTypeRef.get()
        if (sessionType != null) {
            // If a type was already chosen, the same value is accepted and any other value is a
            // conflict that fails the selection.
            if (sessionType == STREAM_CONFIG_MODE_NIGHT_MODE) {
                return OperationResult.SUCCEEDED
            }
            com.ixlalor.base.Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $sessionType")
            return OperationResult.FAILED
        }

        // select session type
        sessionTypeRef.set(STREAM_CONFIG_MODE_NIGHT_MODE)
        return OperationResult.SUCCEEDED
    }

    // Set property value.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean = when {
        (key == NightCamera.PROP_MODE) -> {
            // Throws only for an actual change while preview is active; setting the current mode
            // again is allowed.
            if (value != get(NightCamera.PROP_MODE) && isPreviewActive)
                throw IllegalStateException("Cannot change mode when preview is active")
            // An unsupported mode, or a refusal from super.set, returns false and leaves the
            // handle set untouched.
            if ((value as NightCamera.Mode) !in this.supportedModes || !super.set(key, value))
                false
            else when (value) {
                NightCamera.Mode.OFF -> {
                    // re-enable all related cameras
                    cameraDisablingHandleSet = cameraDisablingHandleSet.closeToNull()

                    // complete
                    true
                }
                else -> {
                    // create handle set
                    HandleSet().let {
                        // disable cameras
                        it.addHandle((this.core as Camera2Core).disableMultiPictureCapture())
                        // Each disable call returns a handle, and keeping them all in one set lets
                        // OFF undo every one with a single closeToNull().
                        it.addHandle((this.core as OPCameraCore).disableLastPictureFrameCaptureStartEstimation())
                        // Optional interfaces add a handle only when present and when disable()
                        // returns one.
                        this.flashCamera?.disable()?.let { handle -> it.addHandle(handle) }
                        this.hdrCamera?.disable()?.let { handle -> it.addHandle(handle) }
                        this.zoomCamera?.disable()?.let { handle -> it.addHandle(handle) }
                        // A switch between two non-OFF modes closes the previous set before
                        // storing the new one.
                        cameraDisablingHandleSet.closeToNull()
                        // The new set is the one that a later switch to OFF closes.
                        cameraDisablingHandleSet = it

                        // start monitoring exposure value
                        this.exposureControlCamera

                        // complete
                        true
                    }
                }
            }
        }

        // DO NOT use super.set() for zoom factor
        (key == NightCamera.PROP_ZOOM) -> false

        else -> super.set(key, value)
    }

    // Update scaler crop region.
    @AccessOnDependencyThread
    private fun setScalerCropRegion(captureRequestBuilder: CaptureRequestBuilder, digitalZoom: Float) {
        // The crop rectangle is computed from the active sensor size scaled by the digital zoom.
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java,
            this.calculateScalerCropRegion(this.activeSensorSize, digitalZoom))
        // With 3 logical lenses fScale is sent as 0. Otherwise the digital zoom itself is sent,
        // e.g. 2.0 for 2x.
        captureRequestBuilder.set(KEY_F_SCALE, if ((this.core as OPCameraCore).logicalLenses == 3) 0.0f else digitalZoom)
    }
}
