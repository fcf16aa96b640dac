/*
 * Controls screen flash for front-facing Camera2 cameras. It decides from the mode and each
 * preview result's AE state whether flash is required, and if so keeps capture preparation open
 * until exposure is ready. On platforms where isMFNREnabled is false, it sends an AE pre-capture
 * trigger and closes the preparation handle once AE leaves PRECAPTURE. Otherwise it waits a delay
 * derived from screen brightness, turns AE on, waits for several settled frames, locks AE
 * (retrying once if faces are seen), then closes the handle. Disabling handles collect in a set
 * that drives the enabling state, and resetDataForNextCapture clears the per-capture flags and
 * dispatchers and sets the state to OFF.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.provider.Settings

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.Camera.CaptureParams
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.threading.UniqueDispatcherOperation

import java.util.HashSet

/**
 * Implementation of [ScreenFlashCamera] on Camera2 API.
 */
class ScreenFlashCameraImpl private constructor(camera: Camera2, supportedModes: Set<ScreenFlashCamera.Mode>)
    : AbstractCamera2Wrapper(camera), ScreenFlashCamera, PreviewCaptureHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Delegates unchanged to the base class; no screen-flash fields, handles or dispatchers
        // are touched when unbinding.
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Delegates unchanged to the base class; no screen-flash state is set up here beyond what
        // the constructor already did.
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }


    // Companion objects.
    companion object {

        /**
         * AE converge timeout duration.
         */
        private const val AE_TIMEOUT_DURATION = 2500L

        /**
         * AE converge timeout duration for DxO.
         */
        private const val AE_TIMEOUT_DURATION_DXO = 3000L

        /**
         * Key of flag for denoting whether Ae is settled or not .
         */
        private  val KEY_IS_AEC_SETTLED: CaptureResult.Key<Int>? = newCaptureResultKey("com.qti.stats_control.aec_settle", Int::class.javaObjectType)

        /**
         * Key of flag for denoting whether screen flash is supported by Camera.
         */
        private val KEY_IS_SCREEN_FLASH_SUPPORTED: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "SupportFrontCamFlash", Int::class.javaObjectType)
    }

    // Builder of ScreenFlashCamera.
    class Builder : AbstractCameraInterfaceBuilder<ScreenFlashCamera>(ScreenFlashCamera::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        /**
         * Build camera interface.
         * @param camera Base camera.
         * @return Built interface.
         */
        override fun build(camera: Camera): ScreenFlashCamera? =
            // check Camera.
            if (camera !is Camera2)
                /**
                 * Only Camera2 cameras get this interface; any other camera gets null, so no
                 * screen flash is offered.
                 */
                null
            else if (camera.lensFacing != CameraInfo.LensFacing.FRONT)
                /**
                 * Screen flash is offered only for the front lens; every other facing gets null.
                 */
                null
            else if (HardwarePlatform.current < HardwarePlatform.SM8150 && camera.characteristics.get(KEY_IS_SCREEN_FLASH_SUPPORTED, 0) == 0)
                /**
                 * On platforms older than SM8150, the vendor characteristic must be non-zero; a
                 * value of 0, the default passed to get, means no interface.
                 */
                null
            else if (HardwarePlatform.current <= HardwarePlatform.SM8150) {
                // SM8150 and the older platforms that pass the check above use this class with
                // every Mode value supported.
                val supportedModes = HashSet<ScreenFlashCamera.Mode>()
                supportedModes.addAll(ScreenFlashCamera.Mode.values())
                ScreenFlashCameraImpl(camera, supportedModes)
            } else {
                val supportedModes = HashSet<ScreenFlashCamera.Mode>()
                supportedModes.addAll(ScreenFlashCamera.Mode.values())
                // Platforms newer than SM8150 get OPScreenFlashCameraImpl instead, also with the
                // full mode set.
                OPScreenFlashCameraImpl(camera, supportedModes)
            }
    }

    // Private members.
    private var isFaceDetected: Boolean = false
    /**
     * Latest AE state from preview results; previousAEState holds the value before the last
     * change, not the previous frame, because both are written only when the state changes.
     */
    private var aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE
    private var previousAEState = CaptureResult.CONTROL_AE_STATE_INACTIVE
    private var isAEConvergeTimeOut = false
    /**
     * Set once an AE lock request is accepted on the MFNR path; it keeps frame processing running
     * after aeConvergeTimeOutDispatcher is cancelled.
     */
    private var isAELockedForCapture = false
    /**
     * Refreshed on every preview result by updateAecSettled and read only on the MFNR path.
     */
    private var isAESettled = false
    /**
     * Limits face-triggered unlock-and-retry to one round per capture; resetDataForNextCapture
     * puts it back to 0.
     */
    private var aeConvergeRetryCount = 0
    /**
     * Counts consecutive settled frames; an unsettled frame sets it to 0. With
     * aeTotalFrameSkipCount 4, settled frames 1 to 4 raise it from 0 to 4 and return early, and
     * frame 5 requests the AE lock.
     */
    private var aeFrameSkipCount = 0
    private var aeTotalFrameSkipCount = 4
    /**
     * Live disabling handles; while non-empty, checkScreenFlashRequirement reports flash as not
     * required whatever the mode.
     */
    private val disablingHandle = HashSet<DisablingHandle>()
    /**
     * Its isScheduled state gates the MFNR branch of onPreviewCaptureCompleted together with
     * isAELockedForCapture; when it fires, onAEConvergeTimeOut closes the preparation handle.
     */
    private val aeConvergeTimeOutDispatcher = UniqueDispatcherOperation(dispatcher, this::onAEConvergeTimeOut) // Dispatcher for AE converge timeout.
    private val aeStateUpdateDispatcher = UniqueDispatcherOperation(dispatcher, this::onAEStateUpdated) // Dispatcher for AE state update.
    /**
     * Runs onScreenBrightnessProcessCompleted after the brightness-derived wait, which then turns
     * AE on.
     */
    private val initateMFNRDispatcher = UniqueDispatcherOperation(dispatcher, this::onScreenBrightnessProcessCompleted)
    /**
     * Handle passed to onPrepareCapturing while flash is required; callbacks compare it by
     * identity to tell a current preparation from a stale one.
     */
    private var capturePreparationHandle: Handle? = null
    /**
     * Pre-capture flags for the non-MFNR path: triggered is set when PRECAPTURE starts, by our
     * trigger or by AE itself, and completed is set when AE leaves PRECAPTURE.
     */
    private var isPreCaptureTriggered: Boolean = false
    private var isPreCaptureCompleted: Boolean = false
    private var isPreCaptureNeeded: Boolean = false
    /**
     * Set in init to true only on SM8150; it chooses between the MFNR path and the pre-capture
     * path in onPrepareCapturing and onPreviewCaptureCompleted.
     */
    private var isMFNREnabled: Boolean = false;
    /**
     * Wall-clock time of the last completed capture that needed flash in AUTO mode on the MFNR
     * path; 0 means none yet, and resetDataForNextCapture does not clear it.
     */
    private var previousCaptureCompleteTimeStamp: Long = 0

    // Initialize.
    init {
        // Check HW Platform
        isMFNREnabled = (HardwarePlatform.current== HardwarePlatform.SM8150)

        // set initial values of properties.
        this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
        // The state starts OFF; it goes ON only while a capture needing flash is being prepared.
        this.setReadOnly(ScreenFlashCamera.PROP_STATE, ScreenFlashCamera.State.OFF)
        // The supported modes are fixed at construction from the builder and are checked by set()
        // before any mode change.
        this.setReadOnly(ScreenFlashCamera.PROP_SUPPORTED_MODES, supportedModes)

        // get notification.
        this.enablePropertyLogs(ScreenFlashCamera.PROP_ENABLING_STATE, 1)
        this.enablePropertyLogs(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, 1)
        this.enablePropertyLogs(ScreenFlashCamera.PROP_MODE, 1)
        this.enablePropertyLogs(ScreenFlashCamera.PROP_STATE, 1)
    }


    // Called to check if screen flash is required or not.
    @AccessOnDependencyThread
    private fun checkScreenFlashRequirement() {
        // evaluate
        val isRequired = this.disablingHandle.isEmpty() && when (this[ScreenFlashCamera.PROP_MODE]) {
            // ON needs flash whenever no disabling handle is held.
            ScreenFlashCamera.Mode.ON -> true
            // AUTO follows AE: FLASH_REQUIRED or PRECAPTURE means flash is needed.
            ScreenFlashCamera.Mode.AUTO -> when (this.aeState) {
                CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
                CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> true
                // INACTIVE still counts as needing flash if the state before it was FLASH_REQUIRED
                // or PRECAPTURE, so the requirement survives AE dropping to inactive. For example,
                // FLASH_REQUIRED then INACTIVE gives true, while CONVERGED then INACTIVE gives
                // false.
                CaptureResult.CONTROL_AE_STATE_INACTIVE -> when (this.previousAEState) {
                    CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
                    CaptureResult.CONTROL_AE_STATE_PRECAPTURE -> true
                    else -> false
                }
                else -> false
            }
            else -> false
        }

        // update property
        this.setReadOnly(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, isRequired)
    }


    /**
     * Disable camera preview parameters setup for this camera device.
     * @param flags Flags.
     * @return Handle to re-enable.
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle? {
        // check state
        this.verifyAccess()
        // A released wrapper hands out no handle, so the caller gets null and nothing changes.
        if (this.isReleased)
            return null

        // create handle
        val handle = DisablingHandle(flags)
        // The handle is added before the state switch so that checkScreenFlashRequirement below
        // already sees a non-empty set and reports false.
        this.disablingHandle.add(handle)

        // update state
        when (this[ScreenFlashCamera.PROP_ENABLING_STATE]) {
            // Already fully disabled: the new handle only joins the set, and no preview request is
            // needed.
            EnablingState.DISABLED -> {} // already disabled
            EnablingState.PREEMPTIBLE_DISABLED -> {
                // A non-preemptible handle on top of preemptible ones raises the state to
                // DISABLED. Flash was already off, so no recompute or preview request follows.
                if (!handle.isPreemptible) // set to disabled
                    this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)
            }
            else -> {
                // From ENABLED, bit 0 of flags chooses PREEMPTIBLE_DISABLED or DISABLED; the
                // requirement is then recomputed to false and the preview request is resent
                // without flash.
                this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, if (handle.isPreemptible) EnablingState.PREEMPTIBLE_DISABLED else EnablingState.DISABLED)
                this.checkScreenFlashRequirement()
                this.core.requestSendPreviewRequest(this)
            }
        }

        // complete
        return handle
    }


    // Enable.
    @AccessOnDependencyThread
    private fun enable(handle: DisablingHandle) {
        // check state
        this.verifyAccess()
        // Runs from DisablingHandle.onClose. A handle no longer in the set, for example one
        // removed by the clear in set(), changes nothing.
        if (!this.disablingHandle.remove(handle)) // not disabled by this handle
            return

        // check state
        if (this.disablingHandle.isNotEmpty()) {
            // check whether all disabling are preemptible or not
            var isPreemptible = true
            // With handles left, the state becomes PREEMPTIBLE_DISABLED only if every remaining
            // handle is preemptible; otherwise it stays as it is. For example, with {A
            // preemptible, B not}, closing B leaves A, so the state becomes PREEMPTIBLE_DISABLED.
            for (temp in this.disablingHandle) {
                if (!temp.isPreemptible) {
                    isPreemptible = false
                    break
                }
            }
            if (isPreemptible) // all disabling are preemptible
                this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.PREEMPTIBLE_DISABLED)
            return
        }

        // update state
        this.setReadOnly(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
        // The last handle is gone, so the state is ENABLED again; the requirement is recomputed
        // and the preview request resent.
        this.checkScreenFlashRequirement()
        this.core.requestSendPreviewRequest(this)
    }


    /**
     * Turns the system brightness setting into the delay passed to initateMFNRDispatcher.schedule
     * using round((1023 - brightness) / 2.046). Brightness 0 gives 500, 255 gives 375 and 1023
     * gives 0. If reading the setting throws, the default of 300 is returned.
     */
    @AccessOnDependencyThread
    private fun getScreenBrightnessWaitTime(): Long {
        // query screen brightness from settings provider
        var delay = 300L
        try {
            val screenBrightness = Settings.System.getInt(this.context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            delay = screenBrightness.toFloat().let {
                Math.round((1023 - it) / 2.046F).toLong()
            }
            Log.d(TAG, "getScreenBrightnessWaitTime() - current screen brightness ${screenBrightness}")
            Log.d(TAG, "getScreenBrightnessWaitTime() - screen brightness wait time ${delay}")
        } catch (ex: Throwable) {
            Log.e(TAG, "getScreenBrightnessWaitTime() - failed to get screen brightness from settings provider", ex)
        }
        return delay
    }

    /**
     * Runs when the AE timeout fires before the lock path cancels it. It closes the preparation
     * handle without FLAG_FAILED, unlike the error paths, and with no handle it only resets.
     */
    @AccessOnDependencyThread
    private fun onAEConvergeTimeOut() {
        this.isAEConvergeTimeOut = true
        val handle = this.capturePreparationHandle
        if (handle == null) {
            Log.e(TAG, "onAEConvergeTimeOut() - Capture Handle is null")
            this.resetDataForNextCapture()
            return
        }
        handle.close()
    }

    /**
     * The delayed counterpart of the first-capture branch in onPrepareCapturing: it sets state ON
     * and starts the brightness wait.
     */
    @AccessOnDependencyThread
    private fun onAEStateUpdated() {
        this.setReadOnly(ScreenFlashCamera.PROP_STATE, ScreenFlashCamera.State.ON)
        this.initateMFNRDispatcher.schedule(this.getScreenBrightnessWaitTime())
    }

    // Called when capture process completed.
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) {
        // The time is recorded only for AUTO captures that needed flash on the MFNR path. From
        // then on, onPrepareCapturing takes the aeStateUpdateDispatcher branch instead of starting
        // the brightness wait at once.
        if (this.get(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED) &&
                (this.get(ScreenFlashCamera.PROP_MODE) == ScreenFlashCamera.Mode.AUTO) && isMFNREnabled) {
            previousCaptureCompleteTimeStamp = System.currentTimeMillis()
        }
        super.onCaptureCompleted(params, result)
    }


    /**
     * Final step of the MFNR path. A handle that is no longer the current preparation handle is
     * ignored without a reset.
     */
    @AccessOnDependencyThread
    private fun onMFNRProcessCompleted(handle: Handle) {
        if (this.capturePreparationHandle !== handle) {
            Log.w(TAG, "onMFNRProcessCompleted() - Invalid capture handle")
            return
        }
        handle.close()
    }

    /**
     * Posted from onPrepareCapturing. If a newer preparation has replaced the handle, this one is
     * dropped and the per-capture state reset.
     */
    @AccessOnDependencyThread
    private fun onPreCapture(handle: Handle) {
        if (this.capturePreparationHandle !== handle) {
            //return not valid handle
            Log.w(TAG, "onPreCapture() - Capture has been cancelled")
            this.resetDataForNextCapture()
            return
        }
        Log.v(TAG, "onPreCapture()")
        // Without a capture session no trigger can be sent, so preparation fails with FLAG_FAILED.
        if (this.core.captureSession == null) {
            Log.e(TAG, "onPreCapture() Disable- No capture session")
            this.resetDataForNextCapture()
            handle.close(CameraCore.FLAG_FAILED)
            return
        }

        // Sends a single preview capture with the pre-capture trigger. Once it is accepted,
        // onPreviewCaptureCompleted waits for AE to enter and then leave PRECAPTURE before closing
        // the handle.
        if (this.core.requestSinglePreviewCapture { builder ->
                    builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, Int::class.javaObjectType, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
                    OperationResult.SUCCEEDED
                }.isValid) {
            this.isPreCaptureTriggered = true
            this.isPreCaptureCompleted = false
        } else { //trigger precapture fail
            Log.e(TAG, "onPreCapture() - Failed to request pre-capture")
            this.resetDataForNextCapture()
            handle.close(CameraCore.FLAG_FAILED)
        }
    }

    /**
     * Closes the handle only if it is still the current preparation; a stale handle is ignored.
     */
    @AccessOnDependencyThread
    private fun onPreCaptureCompleted(handle: Handle) {
        if (this.capturePreparationHandle !== handle) {
            //return not valid handle
            Log.w(TAG, "onPreCaptureCompleted() - Invalid capture handle")
            return
        }
        handle.close()
    }

    // Prepare capturing.
    @AccessOnCameraDeviceThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {
        // A failure in the base class preparation is returned as is, and no flash work starts.
        if (super.onPrepareCapturing(handle, device, previewParams, params) == OperationResult.FAILED)
            return OperationResult.FAILED
        // A pre-capture is needed only when flash is required and the MFNR path is off.
        this.isPreCaptureNeeded = this.get(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED) && !isMFNREnabled
        // If flash is not required, preparation succeeds at once. Otherwise the handle is stored
        // and IN_PROGRESS is returned, and a later callback closes the handle, either normally or
        // with FLAG_FAILED.
        if (this.get(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED)){
            this.capturePreparationHandle = handle
            if (this.isPreCaptureNeeded) {
                this.setReadOnly(ScreenFlashCamera.PROP_STATE, ScreenFlashCamera.State.ON)
                // This method runs on the camera device thread, while onPreCapture is a
                // dependency-thread method, so the work is posted to the dispatcher with the
                // handle.
                this.dispatcher.post(handle, this::onPreCapture)
            } else {
                // After an earlier AUTO flash capture has been recorded, the ON state and the
                // brightness wait are deferred through aeStateUpdateDispatcher to
                // onAEStateUpdated.
                if (this.previousCaptureCompleteTimeStamp > 0) {
                    //previous capture completed, update AE state later
                    this.aeStateUpdateDispatcher.reschedule(700 - this.previousCaptureCompleteTimeStamp)
                } else {
                    //initate mfnr
                    this.setReadOnly(ScreenFlashCamera.PROP_STATE, ScreenFlashCamera.State.ON)
                    // The first capture that needs flash turns the state ON and starts the
                    // brightness wait at once.
                    this.initateMFNRDispatcher.schedule(this.getScreenBrightnessWaitTime())
                }
            }
            return OperationResult.IN_PROGRESS
        }
        return OperationResult.SUCCEEDED
    }
    // Called when preview capture has been completed.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // The base class handles the result first; screen-flash handling follows.
        super.onPreviewCaptureCompleted(params, request, result, state)

        // get capture handle
        val captureHandle = this.capturePreparationHandle

        // detect face
        val isFaceDetected = result[CaptureResult.STATISTICS_FACES].let {
            // A missing or empty face array counts as no face.
            if (it == null || it.isEmpty())
                false
            else
                true
        }
        // Faces count as consistent only when both this frame and the previous frame contained
        // faces.
        val isFacesDetectedConsistantly = this.isFaceDetected && isFaceDetected
        this.isFaceDetected = isFaceDetected


        val oldAEState = this.aeState
        // A result without an AE state is treated as INACTIVE.
        val newAEState = result[CaptureResult.CONTROL_AE_STATE] ?: CaptureResult.CONTROL_AE_STATE_INACTIVE
        val isAEStateUpdated = (oldAEState != newAEState)
        if (isAEStateUpdated) {
            // previousAEState moves only on a real change, which keeps the state before INACTIVE
            // available to checkScreenFlashRequirement.
            this.previousAEState = oldAEState
            this.aeState = newAEState
        }
        // The requirement is re-evaluated on every preview frame, so an AUTO mode tracks AE frame
        // by frame.
        this.checkScreenFlashRequirement()

        // Refreshes isAESettled on every frame, whichever path is active.
        this.updateAecSettled(result)

        if(!isMFNREnabled){
            // handle AE_STATE_PRECAPTURE transitions
            if (isAEStateUpdated) {

                // If AE enters PRECAPTURE without our trigger, it is marked as triggered anyway,
                // so leaving PRECAPTURE still completes preparation.
                if (newAEState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE && !this.isPreCaptureTriggered) {
                    Log.v(TAG, "onPreviewCaptureCompleted() - Pre-capture is triggered automatically")
                    this.isPreCaptureTriggered = true
                } else if (this.isPreCaptureCompleted && newAEState == CaptureResult.CONTROL_AE_STATE_INACTIVE) {
                    Log.v(TAG, "onPreviewCaptureCompleted() - Pre-capture is reset")
                    this.isPreCaptureCompleted = false
                    this.isPreCaptureTriggered = false
                } else if (oldAEState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        && this.isPreCaptureTriggered && !this.isPreCaptureCompleted) {
                    Log.v(TAG, "onPreviewCaptureCompleted() - Pre-capture completed")
                    this.isPreCaptureCompleted = true

                    //proceed capturing
                    captureHandle?.let { handle ->
                        this.onPreCaptureCompleted(handle)
                    } ?: let {
                        Log.w(TAG, "onPreviewCaptureCompleted() - Cannot continue photo capture")
                        this.resetDataForNextCapture()
                    }
                }
            }
        } else {
            // The MFNR path acts only while the AE timeout is pending (after AE was turned on) or
            // after the lock was requested. Otherwise frames are ignored.
            if (this.aeConvergeTimeOutDispatcher.isScheduled || this.isAELockedForCapture) {
                // The settled checks run before the LOCKED check below, so an unsettled frame
                // returns early even after the lock, and capture proceeds only on a LOCKED frame
                // that is also settled.
                if (isAESettled && aeFrameSkipCount<aeTotalFrameSkipCount) {
                    aeFrameSkipCount++
                    return
                }
                if (!isAESettled) {
                    aeFrameSkipCount = 0
                    return
                }
                if(isAESettled || this.get(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED)) {
                    if (this.aeFrameSkipCount >= aeTotalFrameSkipCount && !this.isAELockedForCapture) {
                        Log.v(TAG, "onPreviewCaptureCompleted() - AE is converged and consistent for ${this.aeFrameSkipCount}. Initiating AE lock process")
                        // Requests the AE lock once, on the frame after the count reaches
                        // aeTotalFrameSkipCount. When the request is accepted, the timeout is
                        // cancelled and only the LOCKED notification ends the wait.
                        if (this.core.requestSinglePreviewCapture { builder ->
                                    builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean::class.javaObjectType, true)
                                    OperationResult.SUCCEEDED
                                }.isValid) {
                            Log.v(TAG, "onPreviewCaptureCompleted() - AE lock has been requested")
                            this.isAELockedForCapture = true
                            this.aeConvergeTimeOutDispatcher.cancel()
                        } else {
                            //break capturing as HAL capture request fail
                            this.resetDataForNextCapture()
                            // The state is reset before the handle is closed with FLAG_FAILED, and
                            // if no handle is held only the reset happens.
                            captureHandle?.let { handle ->
                                Log.w(TAG, "onPreviewCaptureCompleted() - AE lock request failed. Aborting capture preparation process")
                                handle.close(CameraCore.FLAG_FAILED)
                            }
                        }
                    }


                }


                // notify AE lock
                if (newAEState == CaptureResult.CONTROL_AE_STATE_LOCKED && isAELockedForCapture) {
                   // Once AE reports LOCKED after our lock, faces in two consecutive frames lead
                   // to one unlock-and-retry round. A second LOCKED proceeds regardless of faces.
                   if (isFacesDetectedConsistantly) {
                        if(aeConvergeRetryCount < 1) {
                            //unlock AE and redo the process, break capturing if unlock fails
                            Log.w(TAG, "onPreviewCaptureCompleted() - Face decteted during AE lock.Redo the entire process again.")
                            // If the unlock request is rejected, preparation is aborted with
                            // FLAG_FAILED.
                            if (this.core.requestSinglePreviewCapture { builder ->
                                        builder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean::class.javaObjectType, false)
                                        OperationResult.SUCCEEDED
                                    }.isInvalid) {
                                Log.w(TAG, "onPreviewCaptureCompleted() - Cannot continue photo capture")
                                this.resetDataForNextCapture()
                                captureHandle?.let { handle ->
                                    handle.close(CameraCore.FLAG_FAILED)
                                }
                                return
                            }
                            // The retry restarts frame counting and clears the lock flag. The
                            // rescheduled timeout re-enables the MFNR branch gate, so counting
                            // starts again from zero settled frames.
                            this.aeConvergeRetryCount++
                            this.aeFrameSkipCount = 0;
                            this.isAELockedForCapture = false
                            // The timeout is restarted only when a preparation handle exists;
                            // without one, the gate stays closed.
                            if (captureHandle != null){
                                this.aeConvergeTimeOutDispatcher.reschedule(AE_TIMEOUT_DURATION)
                            }
                            return
                        }
                    }

                    // proceed capturing
                    captureHandle?.let { handle ->
                        this.onMFNRProcessCompleted(handle)
                    } ?: let {
                        // A LOCKED state with no preparation handle cannot lead to a capture, so
                        // only the reset happens.
                        Log.w(TAG, "onPreviewCaptureCompleted() - Cannot continue photo capture")
                        this.resetDataForNextCapture()
                    }
                }

            }
        }
    }


    // Called when capturing has been completed.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        // Per-capture flags and dispatchers are cleared before the base class releases its
        // resources.
        this.resetDataForNextCapture()
        super.onReleaseCaptureResources(params)
    }


    // Called when closing capture session.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        // AE history is cleared when the session closes, so an earlier FLASH_REQUIRED cannot make
        // AUTO report flash as required in the next session.
        this.aeState = CaptureResult.CONTROL_AE_STATE_INACTIVE
        this.previousAEState = CaptureResult.CONTROL_AE_STATE_INACTIVE
        super.onReleasePreviewResources(params)
    }


    /**
     * Runs after the brightness wait. A missing handle means preparation ended meanwhile, so only
     * the reset happens.
     */
    @AccessOnDependencyThread
    private fun onScreenBrightnessProcessCompleted() {
        // get capture handle
        val handle = this.capturePreparationHandle
        if (handle == null) {
            Log.w(TAG, "onScreenBrightnessProcessCompleted() - Capture has been cancelled")
            // breake captureing
            this.resetDataForNextCapture()
            return
        }

        Log.v(TAG, "onScreenBrightnessProcessCompleted()")

        // request preview capture to turn ON AE
        if (this.core.captureSession == null) {
            Log.e(TAG, "onScreenBrightnessProcessCompleted() - No Capture Session.")
            this.resetDataForNextCapture()
            handle.close(CameraCore.FLAG_FAILED)
            return
        }
        // Turns AE on with a single preview capture. If that is accepted, rescheduling the timeout
        // for AE_TIMEOUT_DURATION (2500) opens the MFNR gate in onPreviewCaptureCompleted.
        if (this.core.requestSinglePreviewCapture { builder ->
                    builder.set(CaptureRequest.CONTROL_AE_MODE, Int::class.javaObjectType, CaptureRequest.CONTROL_AE_MODE_ON)
                    OperationResult.SUCCEEDED
                }.isValid) { //turn ON AE
            this.aeConvergeTimeOutDispatcher.reschedule(AE_TIMEOUT_DURATION)
        } else { //send capture session fail
            Log.e(TAG, "onScreenBrightnessProcessCompleted() - Failed to turn ON AE")
            this.resetDataForNextCapture()
            handle.close(CameraCore.FLAG_FAILED)
        }
    }

    // Set property value.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // A mode change is checked first: it is rejected when the mode is the same (compared by
        // identity) or not supported.
        if (key == ScreenFlashCamera.PROP_MODE) {
            // check state
            val mode = value as ScreenFlashCamera.Mode
            if (this[ScreenFlashCamera.PROP_MODE] === mode)
                return false

            // check support mode
            if (!this[ScreenFlashCamera.PROP_SUPPORTED_MODES].contains(mode))
                return false

            // enable directly
            if (this[ScreenFlashCamera.PROP_ENABLING_STATE] == EnablingState.PREEMPTIBLE_DISABLED && mode != ScreenFlashCamera.Mode.OFF) {
                // Choosing a mode other than OFF while only preemptible handles are held completes
                // and drops all of them. If ENABLED does not stick, the mode is left unchanged and
                // false is returned.
                Log.w(TAG, "set() - Enable flash directly")
                for (handle in this.disablingHandle)
                    handle.complete()
                this.disablingHandle.clear()
                if (!this.setReadOnlyAndCheckFinalValue(ScreenFlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)) {
                    Log.w(TAG, "set() - Interrupted")
                    return false
                }
            }

            // set mode
            if (super.set(key, mode)) {
                // The requirement and preview request are refreshed only while enabled; while
                // disabled the new mode takes effect on the next enable.
                if (this[ScreenFlashCamera.PROP_ENABLING_STATE] == EnablingState.ENABLED) {
                    this.checkScreenFlashRequirement()
                    this.core.requestSendPreviewRequest(this)
                }
                return true
            }
            return false
        }
        // PROP_STATE is written with setReadOnly, so resetDataForNextCapture can set it through
        // set().
        if (key == ScreenFlashCamera.PROP_STATE) {
            val state = value as ScreenFlashCamera.State
            this.setReadOnly(key, value)
            return if (state == ScreenFlashCamera.State.ON) {
                true
            } else {
                true
            }
        }
        // Every other property goes to the base class unchanged.
        return super.set(key, value)
    }

    /**
     * Clears every per-capture flag, cancels all three dispatchers and sets the state OFF. It does
     * not clear capturePreparationHandle, the AE states or previousCaptureCompleteTimeStamp.
     */
    @AccessOnDependencyThread
    private fun resetDataForNextCapture() {
        this.aeConvergeRetryCount = 0
        this.aeFrameSkipCount = 0
        this.isAEConvergeTimeOut = false
        this.isAELockedForCapture = false
        this.isPreCaptureNeeded = false
        this.isPreCaptureCompleted = false
        this.isPreCaptureTriggered = false
        if (this.initateMFNRDispatcher.isScheduled) {
            this.initateMFNRDispatcher.cancel()
        }
        if (this.aeConvergeTimeOutDispatcher.isScheduled) {
            this.aeConvergeTimeOutDispatcher.cancel()
        }
        if (this.aeStateUpdateDispatcher.isScheduled) {
            this.aeStateUpdateDispatcher.cancel()
        }
        this.set(ScreenFlashCamera.PROP_STATE, ScreenFlashCamera.State.OFF)
    }



    // Update AEC Settled flag.
    @AccessOnDependencyThread
    private fun updateAecSettled(result: CaptureResult): Boolean {
        // Only a value of exactly 1 counts as settled; any other value, or none, leaves
        // isAESettled false.
        val flag = result[KEY_IS_AEC_SETTLED]
        this.isAESettled = flag == 1
        return true
    }



    // Disabling handle.
    private inner class DisablingHandle : Handle {

        // Properties.
        val isPreemptible: Boolean

        // Constructor.
        constructor(flags: Int) : super("DisableFlash") {
            // Bit 0 of flags marks a preemptible handle; for example, flags 1 or 3 are preemptible
            // and flags 0 or 2 are not.
            this.isPreemptible = flags and 1 != 0
        }

        // Complete.
        fun complete() {
            // Used by set() to drop preemptible handles; the set itself is cleared there.
            super.closeDirectly()
        }

        // Called when closing.
        override fun onClose(flags: Int) {
            // Closing a handle routes back to enable, which removes it and recomputes the enabling
            // state.
            this@ScreenFlashCameraImpl.enable(this)
        }
    }
}
