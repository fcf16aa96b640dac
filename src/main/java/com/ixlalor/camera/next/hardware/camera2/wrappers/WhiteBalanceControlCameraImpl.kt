/*
 * Wraps a Camera2 camera to expose white balance control: choosing an AWB mode and locking AWB on
 * optional regions. The builder creates the wrapper only when the camera reports AWB modes, and
 * those modes define which modes may be set. lockWhiteBalance and setWhiteBalanceModeProp change
 * the awbMode, awbRegions and isAwbLocked fields, then ask the core to resend the preview request.
 * onPreparePreviewCaptureRequest copies those fields into each preview request.
 * onPreviewCaptureCompleted turns each result's AWB state into the white balance state property,
 * and closing the lock handle clears the lock and regions through unlockWhiteBalance.
 */
package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera.WhiteBalanceMode
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera.WhiteBalanceState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.toMeteringRectangles

/**
 * The constructor is protected, so instances come from Builder, which passes the camera's raw
 * CONTROL_AWB_AVAILABLE_MODES array as awbModes.
 */
open class WhiteBalanceControlCameraImpl protected constructor(camera: Camera2, private val awbModes: IntArray) : AbstractCamera2Wrapper(camera), WhiteBalanceControlCamera, PreviewCaptureHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The explicit super qualifier selects the wrapper base class implementation; no white
        // balance state is reset here.
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding only runs the base class logic; AWB fields keep their initial values until a
        // mode is set or a lock is requested.
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }

    /**
     * Last raw CONTROL_AWB_STATE read from a preview result; a result without that key is stored
     * as INACTIVE.
     */
    private var awbState = CaptureResult.CONTROL_AWB_STATE_INACTIVE
    /**
     * Written into CONTROL_AWB_LOCK of every preview request; true only between a successful
     * lockWhiteBalance and the following unlock.
     */
    private var isAwbLocked = false
    /**
     * The current lock handle; a new lock completes the earlier one before replacing it.
     */
    private var lockWhiteBalanceHandle: LockWhiteBalanceHandle? = null
    /**
     * Raw camera2 AWB mode sent with preview requests; lockWhiteBalance refuses to lock unless
     * this is AUTO.
     */
    private var awbMode = CaptureRequest.CONTROL_AWB_MODE_AUTO
    /**
     * Regions sent as CONTROL_AWB_REGIONS; EMPTY_AWB_REGIONS stands for "no region" after reset or
     * an empty ROI list.
     */
    private var awbRegions = EMPTY_AWB_REGIONS

    /**
     * Resolved on first use, so the zoom interface is looked up only when a lock with regions
     * needs the zoom factor; it stays null if none is available.
     */
    private val zoomCamera: ZoomCamera? by lazy { asInterface(ZoomCamera::class.java) }

    /**
     * One region at most, matching the single-item EMPTY_AWB_REGIONS used as the reset value.
     */
    @ThreadSafe
    override val maxWhiteBalanceROICount = 1

    @ThreadSafe
    override val supportedWhiteBalanceModes: Set<WhiteBalanceMode>

    /**
     * Maps each raw mode to the public enum. LinkedHashSet keeps the device's order and drops
     * duplicates, and any unknown raw value becomes OFF through convert(Int).
     */
    init {
        val supportedWhiteBalanceModes = LinkedHashSet<WhiteBalanceMode>()
        for (awbMode in awbModes)
            supportedWhiteBalanceModes.add(convert(awbMode))
        this.supportedWhiteBalanceModes = supportedWhiteBalanceModes.toSet()

        // Runs after the field initializers above, which are declared before this block.
        enablePropertyLogs(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE, 1)
    }

    @AccessOnDependencyThread
    protected open fun convert(mode: WhiteBalanceMode) = when (mode) {
        WhiteBalanceMode.AUTO -> CaptureRequest.CONTROL_AWB_MODE_AUTO
        WhiteBalanceMode.CLOUDY_DAYLIGHT -> CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT
        WhiteBalanceMode.DAYLIGHT -> CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT
        WhiteBalanceMode.FLUORESCENT -> CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT
        WhiteBalanceMode.INCANDESCENT -> CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT
        WhiteBalanceMode.SHADE -> CaptureRequest.CONTROL_AWB_MODE_SHADE
        WhiteBalanceMode.TWILIGHT -> CaptureRequest.CONTROL_AWB_MODE_TWILIGHT
        WhiteBalanceMode.WARM_FLUORESCENT -> CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT
        else -> CaptureRequest.CONTROL_AWB_MODE_OFF
    }

    @AccessOnDependencyThread
    protected open fun convert(awbMode: Int) = when (awbMode) {
        CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT -> WhiteBalanceMode.CLOUDY_DAYLIGHT
        CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT -> WhiteBalanceMode.DAYLIGHT
        CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT -> WhiteBalanceMode.FLUORESCENT
        CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT -> WhiteBalanceMode.INCANDESCENT
        CaptureRequest.CONTROL_AWB_MODE_SHADE -> WhiteBalanceMode.SHADE
        CaptureRequest.CONTROL_AWB_MODE_TWILIGHT -> WhiteBalanceMode.TWILIGHT
        CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT -> WhiteBalanceMode.WARM_FLUORESCENT
        CaptureRequest.CONTROL_AWB_MODE_AUTO -> WhiteBalanceMode.AUTO
        else -> WhiteBalanceMode.OFF
    }

    /**
     * Sets the lock and regions first, then resends preview and restores both fields if that
     * fails. The LOCKING state, the ROI property and a new handle are produced only after the
     * resend succeeds. Closing the returned handle releases the lock.
     */
    @AccessOnDependencyThread
    override fun lockWhiteBalance(roi: List<NormalizedROI>, flags: Int): Handle {
        // Verify access
        this.verifyAccess()

        // check awb mode
        if (this.awbMode != CaptureRequest.CONTROL_AWB_MODE_AUTO) {
            // A fixed mode such as DAYLIGHT has nothing to converge, so no handle is returned.
            Log.w(TAG, "lockWhiteBalance() - No need to lock awb if awb is already fixed")
            return Handle.INVALID
        }

        // complete current locking request
        lockWhiteBalanceHandle?.complete()

        // save current metering region
        val previousAwbRegions = this.awbRegions
        // Captured after the earlier handle is completed, so a failed resend rolls back to the
        // state that follows that completion.
        val previousAwbLocked = this.isAwbLocked

        // calculate awb regions
        if (flags and WhiteBalanceControlCamera.FLAG_IGNORE_WHITE_BALANCE_REGIONS == 0) {
            // With FLAG_IGNORE_WHITE_BALANCE_REGIONS set, this whole block is skipped, so the
            // current regions stay in place while the lock is still applied.
            if (roi.isEmpty()) {
                this.awbRegions = EMPTY_AWB_REGIONS
            } else {
                // The zoom passed in is never below 1. A missing zoom interface, a null zoom or a
                // value such as 0.5 all become 1f, while 2.0 is used as is.
                this.awbRegions = roi.toMeteringRectangles(this.activeSensorSize,
                        this.zoomCamera?.zoom?.takeIf { it >= 1 } ?: 1f)
            }
        }
        // The lock flag is set even when regions are ignored, so the next preview request always
        // carries CONTROL_AWB_LOCK = true.
        this.isAwbLocked = true

        // apply to preview
        if (!this.core.requestSendPreviewRequest(this)) {
            // Both fields go back to their saved values, so the next preview request sends the
            // same AWB settings as before this call.
            Log.e(TAG, "lockWhiteBalance() - Fail to apply awb regions and awb locked")
            this.awbRegions = previousAwbRegions
            this.isAwbLocked = previousAwbLocked
            return Handle.INVALID
        }

        // update property
        this.setReadOnly(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_STATE, WhiteBalanceState.LOCKING)
        // Stores the ROI list as the caller passed it, not the converted metering rectangles.
        this.setReadOnly(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_ROI, roi)

        // create handle
        this.lockWhiteBalanceHandle = LockWhiteBalanceHandle()
        // Non-null because it was assigned on the line before.
        return this.lockWhiteBalanceHandle!!
    }

    /**
     * Still-capture request building is passed to the base class unchanged; in this class, AWB
     * settings are written only in onPreparePreviewCaptureRequest.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice,
                                        params: Camera.CaptureParams,
                                        index: Int,
                                        count: Int,
                                        captureRequestBuilder: CaptureRequestBuilder,
                                        captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super.onBuildCaptureRequests(device, params, index, count, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice,
                                               captureSession: CameraCaptureSession,
                                               params: Camera.PreviewParams,
                                               captureRequestBuilder: CaptureRequestBuilder,
                                               captureRequests: MutableList<CaptureRequest>): OperationResult {
        // Delegates unchanged; the preview AWB keys are added in onPreparePreviewCaptureRequest,
        // not here.
        return super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice,
                                                params: Camera.CaptureParams,
                                                captureRequestBuilder: CaptureRequestBuilder,
                                                captureRequestRef: Ref<CaptureRequest>): OperationResult {
        return super.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }

    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // Delegates unchanged; the capture keeps whatever AWB settings the base class request
        // building produces.
        return super.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        super.onCaptureCompleted(params, result)
    }

    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super.onClosingCaptureSession(device, captureSession, params)
    }

    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
        return super.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }

    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        return super.onPictureCaptured(params, index, request, result, pictureId, picture, summary)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, count: Int, result: TotalCaptureResult, frameIndex: Int): OperationResult {
        return super.onPictureFrameCaptureCompleteEnqueued(params, index, count, result, frameIndex)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, count: Int, request: CaptureRequest, timestamp: Long, frameIndex: Int): OperationResult {
        return super.onPictureFrameCaptureStartEnqueued(params, index, count, request, timestamp, frameIndex)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, count: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, frameIndex: Int): OperationResult {
        return super.onPictureFrameCaptured(params, index, count, request, result, frame, frameIndex)
    }

    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        return super.onPictureReprocessed(params, request, result, pictureId, picture)
    }

    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        return super.onPostviewCaptured(params, index, request, postviewId, postview)
    }

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult {
        return super.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
    }

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult {
        return super.onPostviewFrameCaptured(params, index, request, frame)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // Still-capture request preparation adds no AWB keys; only the preview path reads awbMode,
        // awbRegions and isAwbLocked.
        return super.onPrepareCaptureRequest(device, params, captureRequestBuilder)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
    }

    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        return super.onPrepareCapturing(handle, device, previewParams, params)
    }

    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // Delegates unchanged; AWB settings are applied once preview requests are prepared.
        return super.onPrepareStartingPreview(handle, device, params)
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        super.onReleaseCaptureResources(params)
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        super.onReleasePreviewResources(params)
    }

    /**
     * The three AWB fields reach the camera only here, so a change to them takes effect with the
     * next preview request built after a resend.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // apply auto white balance
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, this.awbMode)
        // Sends EMPTY_AWB_REGIONS, not null, when no region is in use.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_REGIONS, this.awbRegions)
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, this.isAwbLocked)
        Log.d(TAG, "onPreparePreviewCaptureRequest() - Apply awb mode : " + this.awbMode +
                ", awb regions : " + this.awbRegions + ", awb lock : " + this.isAwbLocked)

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Runs for each preview result and reports the white balance state from that result's
     * CONTROL_AWB_STATE.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // Base handling runs first, before the AWB state is read.
        super.onPreviewCaptureCompleted(params, request, result, state)

        // get awb state
        this.awbState = result.get(CaptureResult.CONTROL_AWB_STATE) ?: CaptureResult.CONTROL_AWB_STATE_INACTIVE

        // update state
        val awbState: WhiteBalanceState = when (this.awbState) {
            CaptureResult.CONTROL_AWB_STATE_INACTIVE -> WhiteBalanceState.INACTIVE
            CaptureResult.CONTROL_AWB_STATE_CONVERGED -> WhiteBalanceState.CONVERGED
            CaptureResult.CONTROL_AWB_STATE_LOCKED -> WhiteBalanceState.LOCKED
            // While a valid lock handle exists, SEARCHING is reported as LOCKING. For example, a
            // lock requested during convergence shows LOCKING until the camera reports LOCKED.
            CaptureResult.CONTROL_AWB_STATE_SEARCHING -> {
                if (this.lockWhiteBalanceHandle.isValid)
                    WhiteBalanceState.LOCKING
                else
                    WhiteBalanceState.SEARCHING
            }
            else -> throw IllegalStateException("Invalid awb state : " + this.awbState)
        }
        // Written on every preview result, so the state property follows the latest frame.
        this.setReadOnly(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_STATE, awbState)
    }

    @AccessOnDependencyThread
    override operator fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Only the mode key is handled here, so validation and the preview resend happen before
        // the base class stores the value; every other key goes straight to the base class.
        if (key == WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE)
            return this.setWhiteBalanceModeProp(value as WhiteBalanceMode)
        return super.set(key, value)
    }

    /**
     * Returns false and leaves everything unchanged when the mode is not one the device listed.
     * For example, on a device listing only AUTO and DAYLIGHT, setting SHADE is rejected.
     */
    @AccessOnDependencyThread
    private fun setWhiteBalanceModeProp(mode: WhiteBalanceMode): Boolean {
        // Verify access
        this.verifyAccess()

        // check awb mode
        if (mode !in this.supportedWhiteBalanceModes) {
            Log.w(TAG, "setWhiteBalanceModeProp() - Unsupported mode : " + mode)
            return false
        }

        // set AWB mode
        val actualAwbMode = this.convert(mode)
        // Saved so a failed resend can restore the previous raw mode.
        val oldAwbMode = this.awbMode
        // Set before the resend so the rebuilt preview request carries the new mode.
        this.awbMode = actualAwbMode

        // apply to preview
        if (this.isPreviewActive) {
            if (!this.core.requestSendPreviewRequest(this)) {
                Log.e(TAG, "setWhiteBalanceModeProp() - Fail to apply awb mode")
                // Restores the old raw mode and returns false before the property is updated, so
                // the property keeps its previous value.
                this.awbMode = oldAwbMode
                return false
            }
        }

        // update property
        return super.set(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE, mode)
    }

    /**
     * Release white balance lock and reset AWB regions.
     */
    @AccessOnDependencyThread
    private fun unlockWhiteBalance() {
        // Verify access
        this.verifyAccess()

        // reset awb regions and awb locked state
        this.lockWhiteBalanceHandle?.complete()
        // Regions and lock are cleared even if the resend below fails; unlike lockWhiteBalance,
        // there is no rollback here.
        this.awbRegions = EMPTY_AWB_REGIONS
        this.isAwbLocked = false
        Log.d(TAG, "unlockWhiteBalance()")

        // apply to preview
        if (!this.core.requestSendPreviewRequest(this))
            // A failure is only logged, so the fields stay reset even though the camera may still
            // hold the old lock until another preview request is sent.
            Log.e(TAG, "unlockWhiteBalance() - Fail to reset awb regions and awb lock")

        // update property
        this.setReadOnly(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_ROI, WhiteBalanceControlCamera.PROP_WHITE_BALANCE_ROI.defaultValue)
    }

    /**
     * Handle for white balance locking.
     */
    private inner class LockWhiteBalanceHandle : Handle("Lock White Balance Handle") {
        /**
         * Mark as completed.
         */
        fun complete() {
            // Closes the handle directly; this class's onClose override then calls
            // unlockWhiteBalance.
            this.closeDirectly()
        }

        /* Close handle. */
        override fun onClose(flags: Int) {
            // Closing the handle, from the caller or through complete(), ends in
            // unlockWhiteBalance, which clears the lock and regions and resets the ROI property.
            this@WhiteBalanceControlCameraImpl.unlockWhiteBalance()
        }
    }

    /**
     * Builder for [WhiteBalanceControlCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<WhiteBalanceControlCameraImpl>(WhiteBalanceControlCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.NORMAL) {
        /**
         * Returns null for a camera that is not Camera2, or whose characteristics report no AWB
         * modes, so no wrapper exists for it.
         */
        override fun build(camera: Camera): WhiteBalanceControlCameraImpl? {
            if (camera !is Camera2)
                return null
            // The raw array is passed on as it is; the constructor turns it into
            // supportedWhiteBalanceModes.
            val awbModes = camera.characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
            if (awbModes == null || awbModes.isEmpty())
                return null
            return WhiteBalanceControlCameraImpl(camera, awbModes)
        }
    }



    companion object {
        /**
         * Empty AWB regions.
         */
        private val EMPTY_AWB_REGIONS = arrayOf(MeteringRectangle(0, 0, 0, 0, 0))
    }
}
