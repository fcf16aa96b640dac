/*
 * Wraps a Camera2 camera to run a screen flash: it follows the auto-exposure state in preview
 * results, decides whether flash is needed, and publishes the mode, enabling state and requirement
 * as properties. A capture without multiple pictures first waits out a shot-to-shot delay. If
 * flash is needed, it raises a pre-capture phase in which preview requests carry torch flash mode,
 * waits a lux-dependent time, locks metering and then lets the capture go on. Disable handles
 * force the mode to OFF until they are all released. Capture completion stamps the time, and
 * release clears the torch, lock and pending timer.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyFloatArray
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.isExposureLockingOrLocked
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.util.HashSet

/**
 * Implementation of [ScreenFlashCamera] interface for OnePlus camera hardware.
 */
internal class OPScreenFlashCameraImpl(val camera: Camera2, private val supportedModes: Set<ScreenFlashCamera.Mode>) : AbstractCamera2Wrapper(camera), ScreenFlashCamera, CaptureHandler, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only passes the unbind on to the wrapper base class; nothing of this class's own state
        // is reset here.
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Disabling handle.
     */
    private inner class DisablingHandle(flags: Int) : Handle("DisableFlash") {

        /**
         * Whether this is preemptible or not (bit 0 of flags).
         */
        val isPreemptible = ((flags and 1) != 0)

        /**
         * Complete operation and release handle directly.
         */
        fun complete() {
            // Called by updateMode when a property set ends preemptible disabling and the handles
            // are dropped in bulk.
            this.closeDirectly()
        }

        /** 
         * Called on closing.
         */
        override fun onClose(flags: Int) {
            // Closing the handle leads to enable, which removes it from the set and may restore
            // the enabled state.
            enable(this)
        }
    }


    /**
     * The two extras carry the lux index from preview params to capture params and mark captures
     * taken with the torch on. Feature values are read each time they are used.
     */
    companion object {
        /** Extra key of screen flash requirement. */
        private val EXTRA_IS_SCREEN_FLASH_REQUIRED = Camera.ExtraKey.create<Boolean>("OPScreenFlashCamera.IsScreenFlashRequired")
        /** Extra key of lux index. */
        private val EXTRA_LUX_INDEX = Camera.ExtraKey.create<Float>("OPScreenFlashCamera.LuxIndex")
        /** Key of the lux index. */
        private val KEY_LUX_INDEX = newCaptureResultKey<FloatArray>("com.qti.chi.statsaec.AecLux")
        /** Feature to query duration for waiting for converged state in dark scene. */
        private val FEATURE_CONVERGED_DURATION_DARK = Feature.create("OPScreenFlashCamera.ConvergedDurationDark")
        /** Feature to query duration for waiting for converged state in bright scene. */
        private val FEATURE_CONVERGED_DURATION_BRIGHT = Feature.create("OPScreenFlashCamera.ConvergedDurationBright")
        /** Feature to query lux index threshold above which the scene is treated as dark. */
        private val FEATURE_LUX_INDEX_THRESHOLD = Feature.create("OPScreenFlashCamera.LuxIndexThreshold")
        /** Feature to query delay between 2 shot when torch / screen flash is needed. */
        private val FEATURE_SHOT_TO_SHOT_DELAY = Feature.create("OPScreenFlashCamera.ShotToShotDelay")
    }


    // Private fields.
    private var aeState = 0
    /**
     * Metering lock taken at the end of the pre-capture wait and closed in
     * onReleaseCaptureResources.
     */
    private var aeLockHandle = Handle.INVALID
    /**
     * Outstanding disable handles. While any remain, checkScreenFlashRequirement reports false and
     * prepareCaptureRequest forces mode OFF.
     */
    private val disablingHandles = HashSet<DisablingHandle>()
    /**
     * Resolved on first use. It is null when this wrapper is not a Camera or the interface is not
     * provided, and then no metering lock is taken.
     */
    private val exposureControlCamera by lazy { (this as? Camera)?.asInterface(ExposureControlCamera::class.java) }
    /**
     * True from onPreCapture until onReleaseCaptureResources. While set and the mode is not OFF,
     * requests ask for torch flash mode.
     */
    private var isScreenFlashNeeded = false
    /**
     * Id of the delayed post that ends pre-capture, kept so release can cancel it. Zero means
     * none.
     */
    private var completePreCaptureOperationId = 0L
    /**
     * Effective mode returned by get(PROP_MODE). It can differ from requestedMode while disabled,
     * when it is OFF.
     */
    private var mode = ScreenFlashCamera.Mode.AUTO
    private var requestedMode = this.mode
    /**
     * Elapsed-realtime millis of the last capture completed with screen flash. Zero means none
     * yet, so the first delay computes to 0.
     */
    private var lastScreenFlashCaptureCompletedTime = 0L
    /**
     * AE state in force before the latest change, used to keep the requirement through a SEARCHING
     * phase.
     */
    private var previousAeState = 0
    /**
     * Coalesces deferred updateMode(false) calls. set cancels it before updating directly.
     */
    private val updateModeOperation = UniqueDispatcherOperation(this) {
        this.updateMode(false)
    }


    // Constructor.
    init {
        // Set initial mode.
        if (supportedModes.contains(ScreenFlashCamera.Mode.AUTO))
            // Starts in AUTO only when it is supported, otherwise OFF, and the requested mode
            // matches the effective one.
            this.mode = ScreenFlashCamera.Mode.AUTO
        else
            this.mode = ScreenFlashCamera.Mode.OFF
        this.requestedMode = this.mode

        // Set read-only property.
        this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
        this.setReadOnly(ScreenFlashCamera.PROP_SUPPORTED_MODES, supportedModes)

        // enable logs
        this.enablePropertyLogs(ScreenFlashCamera.PROP_ENABLING_STATE, 1)
        this.enablePropertyLogs(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, 1)
        this.enablePropertyLogs(ScreenFlashCamera.PROP_MODE, 1)
    }


    /**
     * Check whether screen flash is required or not.
     */
    @AccessOnDependencyThread
    private fun checkScreenFlashRequirement(): Boolean {
        // Must run on the dependency thread. Any disable handle makes the answer false regardless
        // of mode.
        this.verifyAccess()
        if (this.disablingHandles.isNotEmpty())
            return false
        when (this[ScreenFlashCamera.PROP_MODE]) {
            ScreenFlashCamera.Mode.OFF -> return false
            ScreenFlashCamera.Mode.ON -> return true
            ScreenFlashCamera.Mode.AUTO -> {
                if (this.aeState == CaptureResult.CONTROL_AE_STATE_SEARCHING)
                    // In AUTO, a SEARCHING state keeps the previous verdict. For example, a change
                    // from FLASH_REQUIRED to SEARCHING still reports true, while INACTIVE to
                    // SEARCHING reports false.
                    return (this.previousAeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED || this.previousAeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
                return (this.aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED || this.aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE)
            }
        }
        return false
    }


    // Disable function.
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle? {
        // check state
        this.verifyAccess()
        if (this.isReleased)
            // A released wrapper hands out no handle.
            return null

        // create handle
        val handle = DisablingHandle(flags)
        // The handle is tracked before the state checks so that every returned handle is later
        // matched in enable.
        this.disablingHandles.add(handle)

        // check current state
        when (this[ScreenFlashCamera.PROP_ENABLING_STATE]) {
            // Already fully disabled, so the new handle just adds to the count.
            EnablingState.DISABLED -> return handle
            EnablingState.PREEMPTIBLE_DISABLED -> {
                // A non-preemptible handle upgrades PREEMPTIBLE_DISABLED to DISABLED. A
                // preemptible one leaves the state as it is.
                if (!handle.isPreemptible)  // Preemptible state will be restored in enable()
                    this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)
                return handle
            }
            else -> {}
        }

        // update disabling state
        this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, if (handle.isPreemptible) EnablingState.PREEMPTIBLE_DISABLED else EnablingState.DISABLED)
        // With a disabled state, updateMode(false) resolves the effective mode to OFF.
        if (this.enablingState.isDisabled)
            this.updateModeOperation.invoke()

        // update screen flash requirement
        this.reportScreenFlashRequirement()

        // Asks the core to resend the preview so the new request carries AE mode ON without flash.
        this.core.requestSendPreviewRequest(this)

        // complete
        return handle
    }


    /**
     * Enable flash.
     */
    @AccessOnDependencyThread
    private fun enable(handle: DisablingHandle) {
        this.verifyAccess()
        // A handle not in the set is ignored, so a repeated release changes nothing.
        if (!this.disablingHandles.remove(handle))
            return
        if (this.disablingHandles.isEmpty()) {
            // setup enabling state
            if (this.setReadOnlyAndCheckFinalValue(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)) {
                // When the camera is closing or closed, the mode is applied at once instead of
                // being scheduled on the dispatcher.
                when (this.camera[Camera.PROP_STATE]) {
                // update mode immediately
                    Camera.State.CLOSING, Camera.State.CLOSED ->
                        this.updateMode(false)
                // mode will be updated later
                    else ->
                        this.updateModeOperation.schedule(DispatcherPriority.SEND)
                }
            }

            // update screen flash requirement
            this.reportScreenFlashRequirement()

            // request sending preview request to enable screen flash
            this.core.requestSendPreviewRequest(this)
        }
        else if (this.enablingState == EnablingState.DISABLED) {
            // update preemptible disabling state
            if (!this.disablingHandles.all { it.isPreemptible })
                return
            // Reached only when every remaining handle is preemptible. For example, releasing the
            // only non-preemptible handle of two lowers DISABLED to PREEMPTIBLE_DISABLED.
            this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.PREEMPTIBLE_DISABLED)
        }
    }


    // Get property.
    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>) = if (key == ScreenFlashCamera.PROP_MODE) this.mode as TValue else super.get(key)


    // Callback after capturing.
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // save last complete time, used for shot-to-shot delay in onPrepareCapturing
        if (params.extras[EXTRA_IS_SCREEN_FLASH_REQUIRED] == true)
            // Only captures marked by onPrepareCaptureRequest count, so onPrepareCapturing spaces
            // flash shots apart.
            this.lastScreenFlashCaptureCompletedTime = SystemClock.elapsedRealtime()
        super.onCaptureCompleted(params, result)
    }


    // Pre-capture.
    @AccessOnDependencyThread
    private fun onPreCapture(preparationHandle: Handle, params: Camera.CaptureParams) {
        // check capture parameters
        if (!this.core.isCurrentCaptureParams(params)) {
            // The capture these params belong to is no longer current, so the pre-capture is
            // dropped.
            Log.w(TAG, "onPreCapture() - Capture has been cancelled")
            return
        }

        Log.v(TAG, "onPreCapture()")

        // update screen flash requirement
        this.isScreenFlashNeeded = true

        // request sending preview request
        if (this.core.requestSendPreviewRequest(this)) {
            // complete pre-capturing after converged duration
            val luxIndex = params.extras[EXTRA_LUX_INDEX] ?: Float.NaN
            // A NaN lux, from no extra or an empty result, fails the comparison and picks the
            // bright duration. A lux above the integer threshold picks the dark duration.
            val feature = if (luxIndex > FEATURE_LUX_INDEX_THRESHOLD.getInt()) FEATURE_CONVERGED_DURATION_DARK else FEATURE_CONVERGED_DURATION_BRIGHT
            // Meanwhile preview requests carry the torch, giving AE the posted duration to
            // converge before the capture goes on.
            this.completePreCaptureOperationId = this.dispatcher.post(feature.getLong()) {
                this.exposureControlCamera?.let {
                    // Locks metering only if nothing else is locking it and this wrapper holds no
                    // lock already.
                    if (!it.isExposureLockingOrLocked && this.aeLockHandle.isInvalid)
                        this.aeLockHandle = it.lockMetering()
                }
                // Closing the preparation handle lets the core continue the capture.
                preparationHandle.close()
            }
        }
        else {
            // complete pre-capturing
            Log.e(TAG, "onPreCapture() - Failed to request pre-capture")
            // The failure flag tells the core the preparation did not succeed.
            preparationHandle.close(CameraCore.FLAG_FAILED)
        }
    }


    // Prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // prepare capture request
        if (!this.prepareCaptureRequest(params, captureRequestBuilder, this[ScreenFlashCamera.PROP_MODE]))
            return OperationResult.FAILED

        // save extra
        params.extras[EXTRA_IS_SCREEN_FLASH_REQUIRED] = this.isScreenFlashNeeded

        // complete
        return OperationResult.SUCCEEDED
    }


    // Prepare for capturing.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check multi-picture shot
        if (params.isMultiPictureShot)
            // Multi-picture shots skip the screen-flash preparation entirely, and
            // prepareCaptureRequest also forces OFF for them.
            return OperationResult.NONE

        // Remaining shot-to-shot gap in ms, with 1000 passed to getLong. For example, a 1000 ms
        // setting with the last flash capture 300 ms ago gives 700, and a gap over 1000 ms gives
        // 0.
        val delay = java.lang.Long.max(FEATURE_SHOT_TO_SHOT_DELAY.getLong(1000L) - (SystemClock.elapsedRealtime() - this.lastScreenFlashCaptureCompletedTime), 0L)
        this.dispatcher.post(DispatcherPriority.SEND, delay) {
            // check screen flash requirement
            if (this.checkScreenFlashRequirement()) {
                // The preview's last lux index is copied into the capture params for onPreCapture.
                // The requirement property is set true while the capture state stops
                // reportScreenFlashRequirement from overwriting it.
                Log.w(TAG, "onPrepareCapturing() - Pre-capture first")

                // save extras
                params.extras[EXTRA_LUX_INDEX] = previewParams.extras[EXTRA_LUX_INDEX]

                // set state
                this.setReadOnly(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, true)

                // pre-capture
                this.dispatcher.post(handle, params, this::onPreCapture)
                // Leaves the handle open. onPreCapture now owns closing it, after the converged
                // duration or on failure.
                return@post
            }

            // continue capturing
            handle.close()
        }
        Log.d(TAG, "onPrepareCapturing() - Delay from last torch capture : $delay")
        // The handle is closed later, either in the posted block or in onPreCapture, so the
        // preparation stays pending.
        return OperationResult.IN_PROGRESS
    }


    // Prepare capture request for preview session.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // prepare capture request
        if (!this.prepareCaptureRequest(null, captureRequestBuilder, this.get(ScreenFlashCamera.PROP_MODE)))
            return OperationResult.FAILED

        // complete
        return OperationResult.SUCCEEDED
    }


    // Capture completed for preview session
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // The base class handles the result first, then this wrapper updates its AE tracking.
        super.onPreviewCaptureCompleted(params, request, result, state)

        // update state
        val oldAeState = this.aeState
        // A result without an AE state counts as 0, which is CONTROL_AE_STATE_INACTIVE.
        val newAeState = (result[CaptureResult.CONTROL_AE_STATE] ?: 0)
        // previousAeState changes only on transitions, so it holds the state before the last
        // change rather than the last frame's.
        if (oldAeState != newAeState) {
            this.aeState = newAeState
            this.previousAeState = oldAeState
        }

        // update requirement
        this.reportScreenFlashRequirement()

        // save the lux index
        var luxIndex = result[KEY_LUX_INDEX, emptyFloatArray()]
        // Only the first element of the vendor lux array is used. An absent or empty array stores
        // NaN.
        params.extras[EXTRA_LUX_INDEX] = if (luxIndex.isEmpty()) Float.NaN else luxIndex[0]
    }


    // Release capturing resources.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // update screen flash requirement
        this.isScreenFlashNeeded = false

        // release exposure lock
        this.aeLockHandle = this.aeLockHandle.close()

        // request sending preview request
        this.core.requestSendPreviewRequest(this)

        // complete pre-capturing of current picture
        this.dispatcher.cancel(this.completePreCaptureOperationId)
        // Cancelling the pending post means a released capture never closes its preparation handle
        // or takes a lock afterwards.
        this.completePreCaptureOperationId = 0

        // update screen flash requirement
        this.reportScreenFlashRequirement()

        // release resources
        super.onReleaseCaptureResources(params)
    }


    // Release preview resources.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // A new preview session starts from INACTIVE, with no stale AUTO requirement.
        this.aeState = 0
        this.previousAeState = 0
        super.onReleasePreviewResources(params)
    }


    // Implementation of preparing capture request.
    @ThreadSafe
    private fun prepareCaptureRequest(captureParams: Camera.CaptureParams?, captureRequestBuilder: CaptureRequestBuilder, flashMode: ScreenFlashCamera.Mode): Boolean {
        // update screen flash mode
        var flashMode = flashMode
        // Disabling handles and multi-picture shots force OFF, whatever mode is passed in.
        if (this.disablingHandles.isNotEmpty() || captureParams?.isMultiPictureShot == true)
            flashMode = ScreenFlashCamera.Mode.OFF

        // set capture request
        val aeMode = when (flashMode) {
            // Maps the mode to the AE mode so the device's own flash logic follows OFF, ON or
            // AUTO.
            ScreenFlashCamera.Mode.OFF -> CameraMetadata.CONTROL_AE_MODE_ON
            ScreenFlashCamera.Mode.ON -> CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH
            ScreenFlashCamera.Mode.AUTO -> CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH
        }

        // ON and AUTO both request a single flash, which is replaced by torch during pre-capture.
        var flashManuMode = when (flashMode) {
            ScreenFlashCamera.Mode.OFF -> CameraMetadata.FLASH_MODE_OFF
            ScreenFlashCamera.Mode.ON -> CameraMetadata.FLASH_MODE_SINGLE
            ScreenFlashCamera.Mode.AUTO -> CameraMetadata.FLASH_MODE_SINGLE
        }

        captureRequestBuilder[CaptureRequest.CONTROL_AE_MODE] = aeMode
        // Example: AUTO during pre-capture gives AE ON_AUTO_FLASH with FLASH_MODE_TORCH. After
        // release, isScreenFlashNeeded is false and the request goes back to SINGLE.
        captureRequestBuilder[CaptureRequest.FLASH_MODE] =
            if (!this.isScreenFlashNeeded || flashMode == ScreenFlashCamera.Mode.OFF) flashManuMode
            else CameraMetadata.FLASH_MODE_TORCH // Keep torch on while screen flash is needed.

        // No branch above can fail, so the result is always true.
        return true
    }


    // Report screen flash requirement status,
    @AccessOnDependencyThread
    private fun reportScreenFlashRequirement() {
        // While a capture is starting or running, the requirement property is frozen at the value
        // set in onPrepareCapturing.
        when (this.captureState) {
            Camera.CaptureState.STARTING, Camera.CaptureState.CAPTURING -> return
            else -> {}
        }
        // Outside a capture, the property follows each AE update, mode change and enable or
        // disable.
        this.setReadOnly(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, this.checkScreenFlashRequirement())
    }


    // Set property.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, newValue: TValue): Boolean = when (key) {
        ScreenFlashCamera.PROP_MODE -> {
            // set requested mode
            val newMode = newValue as ScreenFlashCamera.Mode
            // An unsupported mode is rejected and changes neither the requested nor the effective
            // mode.
            if (newMode !in this.supportedModes)
                false
            else {
                val oldMode = this.mode
                this.requestedMode = newMode
                // Drops any deferred update, since the direct call below already reflects the new
                // request.
                this.updateModeOperation.cancel()
                this.updateMode(true)
                // Reports only a change of the effective mode. For example, requesting ON while
                // DISABLED stores the request but keeps OFF and returns false.
                oldMode != this.mode
            }
        }
        else -> super.set(key, newValue)
    }


    /**
     * Update flash mode according to current state.
     */
    @AccessOnDependencyThread
    private fun updateMode(fromProperty: Boolean) {
        val oldMode = this.mode
        // Example: with PREEMPTIBLE_DISABLED, a property set (fromProperty true) uses the
        // requested mode, but the scheduled path (false) gives OFF.
        val newMode = if (this.enablingState.isEnabled || (fromProperty && this.enablingState.isPreemptible)) this.requestedMode else ScreenFlashCamera.Mode.OFF
        if (oldMode == newMode)
            return

        // enable screen flash directly if preemptible
        if (this.enablingState == EnablingState.PREEMPTIBLE_DISABLED && newMode != ScreenFlashCamera.Mode.OFF) {
            Log.w(TAG, "updateMode() - Enable screen flash directly")
            for (handle in this.disablingHandles)
                handle.complete()
            this.disablingHandles.clear()
            // If listeners leave the state other than ENABLED, the mode is left unchanged.
            if (!this.setReadOnlyAndCheckFinalValue(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)) {
                Log.w(TAG, "updateMode() - Interrupted")
                return
            }
        }

        // update mode
        this.mode = newMode
        // The resent preview request picks up the new AE and flash modes.
        this.core.requestSendPreviewRequest(this)

        // notify changes
        this.notifyPropertyChanged(ScreenFlashCamera.PROP_MODE, oldMode, newMode)
    }
}
