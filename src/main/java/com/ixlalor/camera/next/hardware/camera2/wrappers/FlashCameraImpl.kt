/*
 * Exposes a Camera2 device's flash as a FlashCamera. It keeps a requested mode and an effective
 * mode, and turns the effective mode into AE mode and flash mode values on every preview and still
 * request. It also runs an AE pre-capture sequence before a still capture when flash is needed.
 * Disable handles and forced-torch handles are counted in sets, and updateMode recomputes the
 * effective mode whenever the enabling state, the requested mode or the HDR mode changes. AE state
 * from preview results drives both the IS_FLASH_REQUIRED property and the pre-capture state
 * machine, which closes the preparation handle given to onPrepareCapturing.
 */
package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.isAutoExposureOn
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.FlashCamera.Mode
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.CaptureState
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * supportedModes decides which modes set() accepts and which mode init picks as the starting one.
 */
open class FlashCameraImpl(camera: Camera2, private val supportedModes: kotlin.collections.Set<FlashCamera.Mode>) : AbstractCamera2Wrapper(camera), FlashCamera, PreviewCaptureHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }

    /**
     * Bit 0 of flags marks the handle as preemptible. A preemptible disable leaves the state at
     * PREEMPTIBLE_DISABLED, which updateMode can override when the mode is set explicitly.
     */
    private inner class DisablingHandle(flags: Int) : Handle("DisableFlash") {
        private val preemptible: Boolean

        init {
            this.preemptible = (flags and 1) != 0
        }

        /**
         * Used by updateMode to end the handle through closeDirectly instead of close, whose
         * onClose would route back into enable().
         */
        fun complete() {
            super.closeDirectly()
        }

        /**
         * Closing the handle from outside goes through enable(), which drops it from
         * disablingHandles and recomputes the enabling state.
         */
        override fun onClose(flags: Int) {
            this@FlashCameraImpl.enable(this)
        }

        fun isPreemptible(): Boolean {
            return this.preemptible
        }
    }

    /**
     * While any of these handles is open, requests use TORCH whatever the mode is, and updateMode
     * makes no changes.
     */
    private inner class ForceTorchFlashHandle : Handle("TorchFlash") {
        override fun onClose(flags: Int) {
            this@FlashCameraImpl.cancelForceTorchFlash(this)
        }
    }

    /**
     * aeState is the last CONTROL_AE_STATE seen in a preview result. previousAeState is the value
     * it had before the latest change, not simply the value from the previous frame.
     */
    private var aeState: Int = 0
    private var capturePreparationHandle: Handle? = null
    private val disablingHandles: MutableSet<DisablingHandle> = HashSet()
    /**
     * Opened once per multi-picture capture in onPrepareCapturing and closed in
     * onReleaseCaptureResources.
     */
    private var disableHandleForMultiPictureCapture: Handle = Handle.INVALID
    private var exposureControlCamera: ExposureControlCamera? = null
    private val forceTorchingHandles: MutableSet<ForceTorchFlashHandle> = HashSet()
    /**
     * The lookup is lazy, so the HDR mode callback is registered once, on first access. Any HDR
     * mode change schedules updateMode, because the effective flash mode can depend on it.
     */
    private val hdrCamera: HdrCamera? by lazy {
        val hdrCamera = (this as Camera?)?.asInterface(HdrCamera::class.java)
        if (hdrCamera != null) {
            hdrCamera.addCallback(HdrCamera.PROP_MODE, { sender, key, args ->
                updateModeOperation.schedule(DispatcherPriority.SEND)
            })
        }
        hdrCamera
    }
    /**
     * Holds the HDR disable taken while the flash mode is ON, and is closed when the mode leaves
     * ON.
     */
    private var hdrDisablingHandle: Handle? = null
    /**
     * These three flags track pre-capture for the capture in progress: whether it is needed,
     * whether the AE trigger (or the device) started it, and whether AE has left the pre-capture
     * state.
     */
    private var isPreCaptureCompleted: Boolean = false
    private var isPreCaptureNeeded: Boolean = false
    private var isPreCaptureTriggered: Boolean = false
    /**
     * mode is the effective mode that get(PROP_MODE) reports. requestedMode is the last value
     * accepted by set(), and updateMode may swap it for OFF or AUTO.
     */
    private var mode: FlashCamera.Mode
    private var previousAeState: Int = 0
    private var requestedMode: FlashCamera.Mode
    /**
     * Runs updateMode with fromProperty false. It is scheduled from callbacks and cancelled by
     * set() before set() runs updateMode directly.
     */
    private val updateModeOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(this, { this.updateMode() })

    @AccessOnDependencyThread
    private fun cancelForceTorchFlash(handle: ForceTorchFlashHandle) {
        verifyAccess()
        this.forceTorchingHandles.remove(handle)
        // updateMode returns early while torch handles exist, so the mode is recomputed once the
        // last one closes, and the preview is resent without TORCH.
        if (this.forceTorchingHandles.isEmpty() && isPreviewActive) {
            updateMode()
            this.core.requestSendPreviewRequest(this)
        }
        Log.d(TAG, "cancelForceTorchFlash() - Handle : $handle, Remains : ${this.forceTorchingHandles.size}")
    }

    @AccessOnDependencyThread
    protected fun checkFlashRequirement(): Boolean {
        verifyAccess()
        // While any disable handle is open, flash never counts as required.
        if (this.disablingHandles.isEmpty()) {
            val mode = get<FlashCamera.Mode>(FlashCamera.PROP_MODE)
            if (mode != null) {
                when (mode) {
                    Mode.TORCH -> return true
                    Mode.AUTO -> {
                        // AE state 4 = FLASH_REQUIRED, 5 = PRECAPTURE, 1 = SEARCHING
                        when (this.aeState) {
                            4 -> return true
                            5 -> return true
                            // SEARCHING right after FLASH_REQUIRED or PRECAPTURE keeps the answer
                            // true. For example, a 4 to 1 transition leaves previousAeState at 4,
                            // so the requirement does not drop while AE reconverges.
                            1 -> {
                                when (this.previousAeState) {
                                    4 -> return true
                                    5 -> return true
                                    else -> return false
                                }
                            }
                            else -> return false
                        }
                    }
                    Mode.ON -> return true
                    else -> return false
                }
            }
        }
        return false
    }

    @AccessOnDependencyThread
    protected fun checkForceTorchFlash(): Boolean {
        verifyAccess()
        return !this.forceTorchingHandles.isEmpty()
    }

    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        verifyAccess()
        // A released camera gives out no handle, and its state is left unchanged.
        if (isReleased) {
            return Handle.INVALID
        }
        val handle = DisablingHandle(flags)
        this.disablingHandles.add(handle)
        // DISABLED is the strongest state, so it never moves down. PREEMPTIBLE_DISABLED only moves
        // up, to DISABLED, when a non-preemptible handle is added. From ENABLED, the state changes
        // and the mode is recomputed at once.
        when (enablingState) {
            EnablingState.DISABLED -> {
            }
            EnablingState.PREEMPTIBLE_DISABLED -> if (!handle.isPreemptible()) {
                setReadOnly(FlashCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)
            }
            else -> {
                val targetState = if (handle.isPreemptible()) EnablingState.PREEMPTIBLE_DISABLED else EnablingState.DISABLED
                setReadOnly(FlashCamera.PROP_ENABLING_STATE, targetState)
                if (enablingState.isDisabled) {
                    // invoke runs updateMode synchronously, so the mode is already OFF before the
                    // requirement is reported and the preview request is sent.
                    updateModeOperation.invoke()
                }
                reportFlashRequirement()
                this.core.requestSendPreviewRequest(this)
            }
        }
        return handle
    }

    @AccessOnDependencyThread
    private fun enable(handle: DisablingHandle) {
        verifyAccess()
        // A handle that was already removed, for example one ended by complete(), is ignored.
        if (this.disablingHandles.remove(handle)) {
            var preemptibleAll = false
            if (this.disablingHandles.isEmpty()) {
                val flashMode = EnablingState.ENABLED
                val flag = setReadOnlyAndCheckFinalValue(FlashCamera.PROP_ENABLING_STATE, flashMode)
                // The mode is recomputed only if ENABLED really became the final property value.
                if (flag) {
                    updateModeOperation.schedule(DispatcherPriority.SEND)
                }
                reportFlashRequirement()
                this.core.requestSendPreviewRequest(this)
            } else if (enablingState === EnablingState.DISABLED) {
                preemptibleAll = true
                for (h in this.disablingHandles) {
                    if (!h.isPreemptible()) {
                        preemptibleAll = false
                        break
                    }
                }
                if (preemptibleAll) {
                    setReadOnly(FlashCamera.PROP_ENABLING_STATE, EnablingState.PREEMPTIBLE_DISABLED)
                }
            }
        }
    }

    @AccessOnDependencyThread
    override fun forceTorchOn(): Handle {
        verifyAccess()
        val handle = ForceTorchFlashHandle()
        this.forceTorchingHandles.add(handle)
        // Only the first handle needs a new preview request, because prepareCaptureRequest picks
        // TORCH for any non-empty set.
        if (this.forceTorchingHandles.size == 1) {
            this.core.requestSendPreviewRequest(this)
        }
        Log.d(TAG, "forceTorchOn() - Handle : $handle, Remains : ${this.forceTorchingHandles.size}")
        return handle
    }

    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>): TValue {
        // PROP_MODE is served from the mode field instead of the property store, since updateMode
        // is the only code that changes it.
        if (key == FlashCamera.PROP_MODE) {
            return this.mode as TValue
        }
        return super.get(key)
    }

    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
        // The exposure control interface decides in prepareCaptureRequest whether the AE mode may
        // be written.
        this.exposureControlCamera = wrappedCamera.asInterface(ExposureControlCamera::class.java)
    }

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) {
        // If pre-capture ran for this capture, one exclusive preview request with trigger value 2
        // follows the capture; the log marks this as cancelling pre-capture.
        if (this.isPreCaptureNeeded) {
            Log.v(TAG, "onCaptureCompleted() - Cancel pre-capture")
            this.core.requestSinglePreviewCapture(null, Camera2Core.FLAG_EXCLUSIVE) { builder ->
                builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 2)
                OperationResult.SUCCEEDED
            }
        }
        super.onCaptureCompleted(params, result)
    }

    @AccessOnDependencyThread
    private fun onPreCapture(handle: Handle) {
        // The identity check drops a post whose capture was replaced or released, since
        // onReleaseCaptureResources sets capturePreparationHandle to null.
        if (this.capturePreparationHandle !== handle) {
            Log.w(TAG, "onPreCapture() - Capture has been cancelled")
            return
        }
        Log.v(TAG, "onPreCapture()")
        if (this.core.captureSession == null) {
            Log.e(TAG, "onPreCapture() - No capture session")
            handle.close(CameraCore.FLAG_FAILED)
        } else if (Handle.isValid(this.core.requestSinglePreviewCapture { builder ->
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, 1)
            OperationResult.SUCCEEDED
        })) {
            this.isPreCaptureTriggered = true
            this.isPreCaptureCompleted = false
        } else {
            Log.e(TAG, "onPreCapture() - Failed to request pre-capture")
            handle.close(CameraCore.FLAG_FAILED)
        }
    }

    @AccessOnDependencyThread
    private fun onPreCaptureCompleted(handle: Handle) {
        if (this.capturePreparationHandle !== handle) {
            Log.w(TAG, "onPreCaptureCompleted() - Invalid capture handle")
        } else {
            // Closing the preparation handle ends the IN_PROGRESS preparation that
            // onPrepareCapturing returned.
            handle.close()
        }
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (!prepareCaptureRequest(params, captureRequestBuilder)) {
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {
        // Multi-picture shots never flash. Flash is disabled once for the whole shot, and NONE is
        // returned, so no pre-capture runs.
        if (params.isMultiPictureShot) {
            if (this.disableHandleForMultiPictureCapture.isInvalid()) {
                this.disableHandleForMultiPictureCapture = disable()
            }
            return OperationResult.NONE
        }
        // A TORCH flash is already lit during preview, so pre-capture is only needed for the other
        // modes when flash is reported as required.
        this.isPreCaptureNeeded = get(FlashCamera.PROP_IS_FLASH_REQUIRED) && get(FlashCamera.PROP_MODE) !== FlashCamera.Mode.TORCH
        if (!this.isPreCaptureNeeded) {
            return OperationResult.SUCCEEDED
        }
        Log.w(TAG, "onPrepareCapturing() - Pre-capture first")
        this.capturePreparationHandle = handle
        // The trigger is posted instead of sent directly, and the capture waits on the handle
        // until onPreviewCaptureCompleted sees pre-capture finish.
        dispatcher.post(handle, this::onPreCapture)
        return OperationResult.IN_PROGRESS
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (!prepareCaptureRequest(null, captureRequestBuilder)) {
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Extras) {
        super.onPreviewCaptureCompleted(params, request, result, state)
        val prevAeState = this.aeState
        // A missing AE state is read as 0.
        val newAeState = result.get(CaptureResult.CONTROL_AE_STATE) as Int? ?: 0
        val stateChanged = prevAeState != newAeState
        if (stateChanged) {
            this.previousAeState = prevAeState
            this.aeState = newAeState
        }
        // The requirement is re-reported on every frame, not only on AE changes, because the
        // capture state may have left STARTING or CAPTURING since the last frame.
        reportFlashRequirement()
        if (stateChanged) {
            // Reaching 5 without this class triggering it means the device started pre-capture on
            // its own, and that is still tracked.
            if (newAeState == 5 && !this.isPreCaptureTriggered) {
                Log.v(TAG, "onPreviewCaptureCompleted() - Pre-capture is triggered automatically")
                this.isPreCaptureTriggered = true
            } else {
                // Once pre-capture has completed, a return to SEARCHING clears both flags so that
                // a later sequence can be tracked.
                if (this.isPreCaptureCompleted && newAeState == 1) {
                    Log.v(TAG, "onPreviewCaptureCompleted() - Pre-capture is reset")
                    this.isPreCaptureCompleted = false
                    this.isPreCaptureTriggered = false
                    return
                }
                // Completion means leaving state 5 after a trigger. For example, after the
                // trigger, 1 to 5 returns here because the previous state was 1, and then 5 to 4
                // passes and completes.
                if (prevAeState != 5 || !this.isPreCaptureTriggered || this.isPreCaptureCompleted) {
                    return
                }
                Log.v(TAG, "onPreviewCaptureCompleted() - Pre-capture completed")
                this.isPreCaptureCompleted = true
                val handle = this.capturePreparationHandle
                if (handle != null) {
                    onPreCaptureCompleted(handle)
                } else {
                    Log.w(TAG, "onPreviewCaptureCompleted() - Cannot continue photo capture")
                    this.isPreCaptureCompleted = false
                    this.isPreCaptureTriggered = false
                }
            }
        }
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        this.capturePreparationHandle = null
        this.isPreCaptureCompleted = false
        this.isPreCaptureNeeded = false
        this.isPreCaptureTriggered = false
        // The multi-picture disable handle is replaced by the value that close() returns, so the
        // next multi-picture shot opens a new one.
        this.disableHandleForMultiPictureCapture = this.disableHandleForMultiPictureCapture.close()
        reportFlashRequirement()
        super.onReleaseCaptureResources(params)
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams) {
        // Resetting both AE states stops stale values from keeping flash required after the
        // preview stops.
        this.aeState = 0
        this.previousAeState = 0
        reportFlashRequirement()
        super.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: CaptureParams, templateRef: Ref<Int>): OperationResult {
        // NONE leaves the template choice to other handlers when no pre-capture is planned.
        if (!this.isPreCaptureNeeded) {
            return OperationResult.NONE
        }
        // Pre-capture requires the still capture template (2)
        val template = templateRef.get()
        if (template == null) {
            templateRef.set(2)
        } else if (template != 2) {
            Log.e(TAG, "onSelectCaptureRequestTemplate() - Template has been set to ${templateRef.get()}")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    @ThreadSafe
    private fun prepareCaptureRequest(captureParams: CaptureParams?, captureRequestBuilder: CaptureRequestBuilder): Boolean {
        val flashMode: FlashCamera.Mode
        // The priority is: torch handles first, then OFF for any disable handle or a multi-picture
        // capture, and otherwise the effective mode. A preview request passes null params, so only
        // the disable handles can force OFF there.
        if (!this.forceTorchingHandles.isEmpty()) {
            flashMode = Mode.TORCH
        } else if (this.disablingHandles.isEmpty() && (captureParams == null || !captureParams.isMultiPictureShot)) {
            flashMode = this.mode
        } else {
            flashMode = Mode.OFF
        }
        // AE mode: 1 = ON, 2 = ON_AUTO_FLASH, 3 = ON_ALWAYS_FLASH; flash mode: 0 = OFF, 2 = TORCH
        val aeMode: Int
        val aeLock: Int
        // The variable named aeLock carries the FLASH_MODE value. For example, AUTO gives AE mode
        // 2 and flash mode 0, and TORCH gives AE mode 1 and flash mode 2.
        when (flashMode) {
            Mode.AUTO -> {
                aeMode = 2
                aeLock = 0
            }
            Mode.TORCH -> {
                aeMode = 1
                aeLock = 2
            }
            Mode.ON -> {
                aeMode = 3
                aeLock = 0
            }
            else -> {
                aeMode = 1
                aeLock = 0
            }
        }
        val controller = this.exposureControlCamera
        // The AE mode is left alone when an exposure controller exists with auto exposure off,
        // while the flash mode is written on every call.
        if (controller == null || controller.isAutoExposureOn) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode)
        }
        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, aeLock)
        return true
    }

    @AccessOnDependencyThread
    private fun reportFlashRequirement() {
        // While a capture is starting or running, the reported requirement stays as it was, so it
        // cannot change underneath the capture.
        when ((this as Camera).captureState) {
            CaptureState.STARTING, CaptureState.CAPTURING -> {
            }
            else -> setReadOnly(FlashCamera.PROP_IS_FLASH_REQUIRED, checkFlashRequirement())
        }
    }

    @AccessOnDependencyThread
    private fun updateMode(fromProperty: Boolean = false) {
        if (this.forceTorchingHandles.isNotEmpty()) {
            Log.w(TAG, "updateMode() - Force torch flash, skip to update mode")
            return
        }

        val currentMode = this.mode
        val flashHdrPriority = FlashCamera.FEATURE_FLASH_HDR_PRIORITY.getString("flash")
        // Disabled gives OFF, except when set() calls this under a preemptible disable. In that
        // case the requested mode goes through, and the disable is ended further down.
        val newMode: FlashCamera.Mode = if ((this as FlashCamera).enablingState.isEnabled || (this.enablingState.isPreemptible && fromProperty)) {
            val requested = this.requestedMode
            when {
                flashHdrPriority == "hdr" -> {
                    val hdr = this.hdrCamera
                    when (hdr?.mode) {
                        // With the priority "hdr" and a mode change not made through set(), HDR
                        // takes the lead. HDR AUTO lowers a requested ON to AUTO, and HDR ON
                        // forces OFF. A call from set() always keeps the requested mode.
                        HdrCamera.Mode.AUTO -> if (!fromProperty && requested == Mode.ON) Mode.AUTO else requested
                        HdrCamera.Mode.ON -> if (!fromProperty) Mode.OFF else requested
                        else -> requested
                    }
                }
                else -> requested
            }
        } else {
            FlashCamera.Mode.OFF
        }

        if (currentMode !== newMode) {
            // A non-OFF mode under a preemptible disable ends every disable handle and returns the
            // state to ENABLED. If that value does not stick, the mode is left unchanged.
            if ((this as FlashCamera).enablingState === EnablingState.PREEMPTIBLE_DISABLED && newMode !== Mode.OFF) {
                Log.w(TAG, "updateMode() - Enable flash directly")
                for (disablingHandle in this.disablingHandles) {
                    disablingHandle.complete()
                }
                this.disablingHandles.clear()
                val flag = setReadOnlyAndCheckFinalValue(FlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
                if (!flag) {
                    Log.w(TAG, "updateMode() - Interrupted")
                    return
                }
            }

            if (newMode === Mode.ON) {
                // Entering ON disables HDR with flag 1 unless the priority is "none" or a handle
                // is already held.
                if (this.hdrDisablingHandle.isInvalid() && flashHdrPriority != "none") {
                    this.hdrDisablingHandle = this.hdrCamera?.disable(1)
                }
            } else {
                this.hdrDisablingHandle = Handle.close(this.hdrDisablingHandle)
            }
            this.mode = newMode
            this.core.requestSendPreviewRequest(this)
            // The preview request and the property notification happen only when the effective
            // mode really changes.
            notifyPropertyChanged(FlashCamera.PROP_MODE, currentMode, newMode)
        }
    }

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        if (key == FlashCamera.PROP_MODE) {
            var mode = value as FlashCamera.Mode
            // Modes outside supportedModes are rejected, and requestedMode is not touched.
            if (!this.supportedModes.contains(mode)) {
                return false
            }
            val currentMode = this.mode
            this.requestedMode = mode
            // The pending scheduled update is cancelled, so it cannot later recompute the mode
            // with fromProperty false and undo this change.
            this.updateModeOperation.cancel()
            updateMode(true)
            mode = this.mode
            // The result is true only if the effective mode changed. Setting the current mode
            // again, or a request that HDR or a disable turns into the current mode, returns
            // false.
            if (currentMode !== mode) {
                return true
            }
            return false
        }
        return super.set(key, value)
    }

    init {
        // AUTO is the starting mode when it is supported, and OFF otherwise.
        this.mode = if (this.supportedModes.contains(Mode.AUTO)) Mode.AUTO else Mode.OFF
        this.requestedMode = this.mode
        setReadOnly(FlashCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
        setReadOnly(FlashCamera.PROP_SUPPORTED_MODES, this.supportedModes)
        enablePropertyLogs(FlashCamera.PROP_ENABLING_STATE, 1)
        enablePropertyLogs(FlashCamera.PROP_IS_FLASH_REQUIRED, 1)
        enablePropertyLogs(FlashCamera.PROP_MODE, 1)
    }

    class Builder : AbstractCameraInterfaceBuilder<FlashCameraImpl>(FlashCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.NORMAL) {
        /**
         * No instance is built for a camera that is not Camera2, one without flash, one with no AE
         * mode list, or one whose AE modes add nothing beyond OFF.
         */
        override fun build(camera: Camera): FlashCameraImpl? {
            if (camera !is Camera2) {
                return null
            }
            if (camera.characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) {
                return null
            }
            val aeModes = camera.characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) ?: return null
            val modes = HashSet<FlashCamera.Mode>()
            modes.add(FlashCamera.Mode.OFF)
            // Map available AE modes to flash modes
            for (aeMode in aeModes) {
                when (aeMode) {
                    1 -> modes.add(FlashCamera.Mode.ON)
                    2 -> modes.add(FlashCamera.Mode.AUTO)
                    3 -> modes.add(FlashCamera.Mode.TORCH)
                }
            }
            // OFF is always in the set, so more than one entry means at least one other mode was
            // found. For example, AE modes [0, 2] give {OFF, AUTO}, and [0] gives null.
            return if (modes.size > 1) FlashCameraImpl(camera, modes) else null
        }
    }
}
