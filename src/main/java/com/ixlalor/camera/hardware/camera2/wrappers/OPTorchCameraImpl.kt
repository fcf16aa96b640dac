/*
 * Gets ready for a flash capture on Camera2 by turning on the torch in preview requests for a
 * while before preparation completes. onPrepareCapturing waits until at least one second has
 * passed since the last torch capture, then checks whether flash is needed. If it is, onPreCapture
 * sets isTorchNeeded, re-sends the preview, and closes the preparation handle after a duration
 * chosen by comparing luxIndex with a threshold. Both preview and capture requests read
 * isTorchNeeded, which is cleared on the last picture frame or on release. Each preview result
 * refreshes luxIndex, and multi-picture shots disable this interface through a handle that is
 * closed on release.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.emptyFloatArray
import com.ixlalor.base.isInvalid
import com.ixlalor.base.Log
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.wrappers.FlashCameraImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.camera.next.hardware.FlashCamera.Mode

/**
 * Advanced implementation of flash camera interface.
 */
class OPTorchCameraImpl private constructor(camera: Camera2, supportedModes: Set<FlashCamera.Mode>) : FlashCameraImpl(camera, supportedModes) {

    /**
     * Thresholds and durations are read from features each time they are used, and the vendor keys
     * are created once here.
     */
    companion object {
        /**
         * The threshold of lux index.
         * below: [FEATURE_TORCH_DURATION_MIN]
         * above: [FEATURE_TORCH_DURATION_MAX]
         */
        private val FEATURE_LUX_INDEX_THRESHOLD = Feature.create("OPTorchCamera.LuxIndexThreshold")
        /**
         * The threshold of tele camera lux index.
         */
        private val FEATURE_LUX_INDEX_THRESHOLD_TELE = Feature.create("OPTorchCamera.LuxIndexThreshold.Tele")
        /**
         * Maximum duration to fire torch before start capturing.
         * Unit: millisecond.
         */
        private val FEATURE_TORCH_DURATION_MAX = Feature.create("OPTorchCamera.TorchDuration.Max")
        /**
         * Minimum duration to fire torch before start capturing.
         * Unit: millisecond.
         */
        private val FEATURE_TORCH_DURATION_MIN = Feature.create("OPTorchCamera.TorchDuration.Min")
        /**
         * Capture result key for lux index.
         */
        private val KEY_LUX_INDEX = newCaptureResultKey("com.qti.chi.statsaec.AecLux", FloatArray::class.java)
        /**
         * Extra key for whether is flash is required.
         */
        private val EXTRA_IS_FLASH_REQUIRED = Camera.ExtraKey.create("OPTorchCameraImpl.IsFlashRequired", Boolean::class.javaObjectType)
        /**
         * Count down to next flash.
         */
        private val KEY_COUNT_DOWN_FLASH = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "CountDownFlash", Int::class.javaObjectType)
    }


    /**
     * Builder of [OPTorchCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPTorchCameraImpl>(OPTorchCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        /**
         * Returns null, so no interface is made, unless the camera is Camera2, reports a flash
         * unit and lists AE modes that map to at least one flash mode besides OFF.
         */
        override fun build(camera: Camera): OPTorchCameraImpl? {
            // check camera
            if (camera !is Camera2)
                return null
            // Comparing with true also rejects a null characteristic, not only a false one.
            if (camera.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true)
                return null

            // check flash modes
            val availableModes = camera.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return null
            // OFF is always added, so a set of size one means no listed AE mode mapped. For
            // example, [OFF, ON] gives {OFF, ON} and is built, while [OFF] alone gives {OFF} and
            // returns null.
            val supportedModes = HashSet<Mode>()
            supportedModes.add(Mode.OFF)
            for (mode in availableModes) {
                when (mode) {
                    CameraCharacteristics.CONTROL_AE_MODE_ON -> supportedModes.add(Mode.ON)
                    CameraCharacteristics.CONTROL_AE_MODE_ON_AUTO_FLASH -> supportedModes.add(Mode.AUTO)
                    CameraCharacteristics.CONTROL_AE_MODE_ON_ALWAYS_FLASH -> supportedModes.add(Mode.TORCH)
                }
            }
            if (supportedModes.size <= 1)
                return null

            // create interface
            return OPTorchCameraImpl(camera, supportedModes)
        }
    }


    /**
     * Id of the delayed post that closes the pre-capture handle, or 0 when none is pending.
     * onReleaseCaptureResources cancels it.
     */
    private var completePreCaptureOperationId: Long = 0
    /**
     * Holds the handle from disable() during a multi-picture shot and is INVALID otherwise.
     */
    private var disableHandleForMultiPictureCapture = Handle.INVALID
    /**
     * Read by both request-preparation methods to add torch settings. onPreCapture sets it, and
     * the last picture frame or release clears it.
     */
    private var isTorchNeeded = false
    /**
     * elapsedRealtime() at the end of the last capture that had EXTRA_IS_FLASH_REQUIRED set. It
     * starts at 0, so the first one-second wait normally works out to zero.
     */
    private var lastTorchCaptureCompletedTime: Long = 0
    /**
     * NaN until a preview result carries the lux key. A NaN comparison is false, so onPreCapture
     * then picks the minimum duration.
     */
    private var luxIndex = java.lang.Float.NaN


    /**
     * Apply [isNeeded] to [captureRequestBuilder].
     */
    @AccessOnDependencyThread
    private fun applyTorchNeeded(isNeeded: Boolean, captureRequestBuilder: CaptureRequestBuilder) {
        // When the torch isn't needed nothing is written, so the AE and flash values set by the
        // superclass stay in place.
        if (isNeeded) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, Int::class.javaObjectType, CaptureRequest.CONTROL_AE_MODE_ON)
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, Int::class.javaObjectType, CaptureRequest.FLASH_MODE_TORCH)
        }
    }

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // The flag was stored in the extras by onPrepareCaptureRequest, so only torch captures
        // move the time that onPrepareCapturing measures against.
        if (params.extras.get(EXTRA_IS_FLASH_REQUIRED) == true)
            this.lastTorchCaptureCompletedTime = SystemClock.elapsedRealtime()
        super.onCaptureCompleted(params, result)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, result: TotalCaptureResult, flags: Int): OperationResult {
        // Waits for the final frame so every frame of the picture is taken with the torch on. The
        // preview is then re-sent without torch settings.
        if (flags and Camera2Core.FRAME_FLAG_LAST != 0 && this.isTorchNeeded) {
            this.isTorchNeeded = false
            core.requestSendPreviewRequest(this@OPTorchCameraImpl)
        }
        return OperationResult.NONE
    }

    /**
     * Called to send pre-capture request.
     */
    @AccessOnDependencyThread
    private fun onPreCapture(preparationHandle: Handle, params: Camera.CaptureParams) {
        // check capture params
        if (!core.isCurrentCaptureParams(params)) {
            Log.w(TAG, "onPreCapture() - Capture has been cancelled")
            return
        }

        // send pre-capture request
        Log.v(TAG, "onPreCapture()")
        // Set before the preview is re-sent, so the new preview request picks up the torch
        // settings.
        this.isTorchNeeded = true
        // The wait before closing depends on the last lux index. With a threshold of 300, an index
        // of 350 uses the maximum duration, while 200 or NaN uses the minimum.
        if (this.core.requestSendPreviewRequest(this)) {
            // complete operation
            this.completePreCaptureOperationId = this.dispatcher.post(
                    if (this.luxIndex > FEATURE_LUX_INDEX_THRESHOLD.getInt())
                        FEATURE_TORCH_DURATION_MAX.getLong()
                    else
                        FEATURE_TORCH_DURATION_MIN.getLong(),
                    { preparationHandle.close() })
        } else {
            // fail
            Log.e(TAG, "onPreCapture() - Failed to request pre-capture")
            // If the preview can't be re-sent, preparation fails at once instead of waiting.
            preparationHandle.close(CameraCore.FLAG_FAILED)
        }
    }

    /**
     * Adds the torch settings to the still-capture request as well, and records in the extras
     * whether the torch was on so onCaptureCompleted can stamp the time.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // prepare base
        if (super.onPrepareCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            return OperationResult.FAILED

        // apply torch control
        applyTorchNeeded(this.isTorchNeeded, captureRequestBuilder)

        // update extras
        params.extras.set(EXTRA_IS_FLASH_REQUIRED, this.isTorchNeeded)

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Completes preparation later on the dispatcher and returns IN_PROGRESS. A multi-picture shot
     * instead disables this interface and returns NONE.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // disable flash interface for multi-picture shot
        if (params.isMultiPictureShot) {
            // Only takes a disable handle when none is held, so repeated calls don't stack
            // handles.
            if (this.disableHandleForMultiPictureCapture.isInvalid)
                this.disableHandleForMultiPictureCapture = disable()
            return OperationResult.NONE
        }

        // prepare capturing later, at least 1 second after last torch capture
        val delay = Math.max(1000L - (SystemClock.elapsedRealtime() - this.lastTorchCaptureCompletedTime), 0L)
        // Example of the delay: a torch capture 400 ms ago gives max(1000 − 400, 0) = 600 ms, and
        // one 1500 ms ago gives max(−500, 0) = 0.
        dispatcher.post(DispatcherPriority.SEND, delay) {
            // Pre-capture runs only if flash is required and the mode isn't already TORCH.
            // Otherwise the handle is closed right away.
            if (checkFlashRequirement() && get<Mode>(FlashCamera.PROP_MODE) as Mode != Mode.TORCH) {
                // run pre-capture first
                Log.w(TAG, "onPrepareCapturing() - Pre-capture first")
                this@OPTorchCameraImpl.dispatcher.post<Handle, Camera.CaptureParams, Unit>(handle, params,
                        this@OPTorchCameraImpl::onPreCapture)
                // Published after onPreCapture is posted, so the flash-required state is visible
                // while the torch warms up.
                this.setReadOnly(FlashCamera.PROP_IS_FLASH_REQUIRED, true)
            } else {
                // complete preparation
                handle.close()
            }
        }
        Log.d(TAG, "onPrepareCapturing() - Delay from last torch capture : $delay")
        // The handle is closed later, either by the posted block or by onPreCapture's timer or
        // failure path.
        return OperationResult.IN_PROGRESS
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // prepare base
        if (super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            return OperationResult.FAILED

        // apply torch control
        applyTorchNeeded(this.isTorchNeeded, captureRequestBuilder)

        // apply flash hint
        captureRequestBuilder.set(KEY_COUNT_DOWN_FLASH, Int::class.javaObjectType, if (this.checkForceTorchFlash()) 1 else 0)

        // complete
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super.onPreviewCaptureCompleted(params, request, result, state)
        // A result without the key yields an empty array, which turns into NaN below. Only the
        // first element is used.
        val luxIndexArray: FloatArray = result.get(KEY_LUX_INDEX, emptyFloatArray())
        this.luxIndex = if (luxIndexArray.isEmpty()) java.lang.Float.NaN else luxIndexArray[0]
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Resets the torch and lux state and re-sends the preview so it stops carrying the torch
        // settings.
        this.isTorchNeeded = false
        this.luxIndex = java.lang.Float.NaN
        this.core.requestSendPreviewRequest(this)
        // Cancels a pending handle close that hasn't run yet, then zeroes the id.
        this.dispatcher.cancel(this.completePreCaptureOperationId)
        this.completePreCaptureOperationId = 0
        // Closes the handle taken for a multi-picture shot and stores what close() returns.
        this.disableHandleForMultiPictureCapture = this.disableHandleForMultiPictureCapture.close()
        super.onReleaseCaptureResources(params)
    }
}
