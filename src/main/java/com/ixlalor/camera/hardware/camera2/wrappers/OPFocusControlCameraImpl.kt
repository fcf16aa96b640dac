/*
 * Maps a generic focus interface onto Camera2 autofocus for cameras that are both Camera2 and
 * OPCameraCore. The Builder reads the AF modes and capabilities, cached between builds, and
 * decides which focus modes to offer. The chosen AF mode, regions and requested lens distance are
 * kept in fields and written into every preview and capture request by the request-prepare hooks.
 * autoFocus, lockFocus, cancelAutoFocus and the distance setter change those fields, resend the
 * preview request and send a one-off AF trigger. onPreviewCaptureCompleted turns the AF states in
 * results into the public focus state and resumes a capture that is waiting for focus. Handles for
 * disabled continuous focus and for macro are counted, and closing the last one of a kind makes
 * the class choose the AF mode again.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.util.Range

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera.FocusMode
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.focusMode
import com.ixlalor.camera.next.hardware.focusState
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.toMeteringRectangles
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.hasVideoStream
import com.ixlalor.camera.next.hardware.camera2.toFocusState
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Implementation of [FocusControlCamera].
 */
class OPFocusControlCameraImpl private constructor(camera: Camera2, supportedFocusModes: Set<FocusMode>, availableAfModes: IntArray) : AbstractCamera2Wrapper(camera), FocusControlCamera, PreviewCaptureHandler, CaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only delegates to the base class. No focus state is reset here, so afMode, afRegions and
        // the handle collections keep their values across an unbind.
        super<AbstractCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only delegates. afMode is filled in later, either by the request-prepare hooks or by the
        // first preview result.
        super<AbstractCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Builder for [OPFocusControlCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPFocusControlCameraImpl>(OPFocusControlCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        // Build camera interface.
        override fun build(camera: Camera): OPFocusControlCameraImpl? {
            // check camera type
            if (camera !is Camera2 || camera !is OPCameraCore)
                // Returns null, so no focus interface is built, unless the camera is both a
                // Camera2 and an OPCameraCore.
                return null
            // get available AF modes
            val availableAfModes: IntArray = run {
                // get cached AF modes
                var modes = camera.persistentCache.getIntArray(CACHE_AF_AVAILABLE_MODES)

                // get AF modes from CameraCharacteristics
                if (modes == null) {
                    // On a cache miss the array is read from CameraCharacteristics and stored, so
                    // later builds skip that lookup. A null result is not stored, and the elvis
                    // return below then ends the build.
                    modes = camera.characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    if (modes != null)
                        camera.persistentCache.set(CACHE_AF_AVAILABLE_MODES, modes)
                }

                // complete
                modes
            } ?: return null
            // An empty AF mode array is treated like a missing one, and no focus interface is
            // built.
            if (availableAfModes.isEmpty())
                return null
            // get supported focus modes
            val focusModes = LinkedHashSet<FocusMode>()
            // Collects the public modes from the raw AF modes. For example, [OFF, AUTO,
            // CONTINUOUS_VIDEO, CONTINUOUS_PICTURE] gives {SINGLE, CONTINUOUS}. The set keeps one
            // entry for both continuous kinds, and OFF, MACRO and other modes add nothing here.
            for (mode in availableAfModes) {
                when (mode) {
                    CameraCharacteristics.CONTROL_AF_MODE_AUTO -> focusModes.add(FocusMode.SINGLE)
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> focusModes.add(FocusMode.CONTINUOUS)
                }
            }
            // get available capabilities
            val capabilities: IntArray = run {
                // get cached capabilities
                var caps = camera.persistentCache.getIntArray("OPCameraCore.AvailableCapabilities")

                // get capabilities from CameraCharacteristics
                if (caps == null) {
                    // Uses the same cache-then-characteristics steps under a fixed key name.
                    // Without a capabilities array the build returns null even if usable AF modes
                    // exist.
                    caps = camera.characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    if (caps != null)
                        camera.persistentCache.set("OPCameraCore.AvailableCapabilities", caps)
                }

                // complete
                caps
            } ?: return null
            // This check runs before MANUAL can be added. So a camera whose AF modes include
            // neither AUTO nor a continuous mode gets no interface, even when it has the manual
            // sensor capability.
            if (focusModes.isEmpty())
                return null
            // manual focus requires manual sensor capability
            if (capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR))
                // MANUAL is offered only with the manual-sensor capability, and
                // isFocusDistanceRequestSupported follows from it.
                focusModes.add(FocusMode.MANUAL)
            // The raw AF modes are passed on as well, so isMacroSupported can check for MACRO,
            // which the public mode set does not record.
            return OPFocusControlCameraImpl(camera, focusModes, availableAfModes)
        }
    }


    // Private constants
    companion object {
        /**
         * Key under which the Builder caches the AF mode array.
         */
        private const val CACHE_AF_AVAILABLE_MODES = "OPFocusControlCameraImpl.AfAvailableModes"
        /**
         * Sentinel in internalRequestedFocusDistance meaning no manual distance. It lies below
         * focusDistanceRange, whose lower end is 0, and it is always compared with a small
         * tolerance rather than exactly.
         */
        private const val FOCUS_AUTO = -1.0f
        /**
         * Read as milliseconds when onPrepareCapturing schedules autoFocusTimeoutOperation.
         */
        private val FEATURE_FOCUS_TIMEOUT_MILLIS = Feature.create("OPFocusControlCamera.FocusTimeoutMillis")
        /**
         * When true, onPrepareCapturing triggers AF and waits for it even if no lock handle asked
         * to wait.
         */
        private val FEATURE_WAIT_FOR_FOCUS_BEFORE_CAPTURING = Feature.create("OPFocusControlCamera.WaitForFocusBeforeCapturing")
        /**
         * A single zero-sized rectangle with don't-care weight that stands for no focus regions.
         * afRegions starts with it, cancelAutoFocus falls back to it, and lockFocus uses it for an
         * empty region list.
         */
        private val EMPTY_AF_REGIONS = arrayOf(MeteringRectangle(0, 0, 0, 0, MeteringRectangle.METERING_WEIGHT_DONT_CARE))
        /**
         * Extra on the preview params that holds the handle of a capture waiting for focus.
         * onPreviewCaptureCompleted, on a locked AF state, or onAutoFocusTimeout removes it and
         * closes it.
         */
        private val EXTRA_CAPTURE_PREPARING_HANDLE = Camera.ExtraKey.create<Handle>("OPFocusControlCameraImpl.CapturePreparingHandle")
        /**
         * Extra on the capture params, set when onPrepareCapturing sends TRIGGER_START, so that
         * onCaptureCompleted sends the matching TRIGGER_CANCEL afterwards.
         */
        private val EXTRA_IS_FOCUS_TRIGGERED_WHEN_PREPARING_CAPTURE = Camera.ExtraKey.create<Boolean>("OPFocusControlCameraImpl.IsFocusTriggeredWhenPreparingCapture")
    }


    // Private Handler classes
    private inner class AutoFocusHandle(val waitForFocusBeforeCapturing: Boolean = false) : Handle("Auto Focus Handle") {

        /**
         * This class calls it to retire the handle when a newer autoFocus or lockFocus replaces
         * it, or when focus is cancelled. Reverting camera state is left to onClose.
         */
        fun complete() {
            closeDirectly()
        }

        /**
         * Closing an auto-focus or lock handle cancels AF, which picks the AF mode again and
         * clears the regions. waitForFocusBeforeCapturing only matters for the handle stored in
         * lockFocusHandle, set from flag 2 of lockFocus.
         */
        override fun onClose(flags: Int) {
            cancelAutoFocus()
        }
    }

    /**
     * Each instance counts once in disableContinousFocusHandles, and continuous AF stays off until
     * every one of them is closed.
     */
    private inner class DisableContinuousFocusHandle : Handle("DisableContinuousFocusHandle") {

        fun complete() {
            closeDirectly()
        }

        /**
         * Removes this handle, and the last removal runs cancelAutoFocus to choose the AF mode
         * again.
         */
        override fun onClose(flags: Int) {
            enableContinuousFocus(this)
        }
    }

    /**
     * enableMacro registers it in macroFocusHandles, and macro AF is selected while any of these
     * handles remains registered.
     */
    private inner class MacroHandle : Handle("MacroHandle") {
        fun complete() {
            closeDirectly()
        }

        /**
         * Removal of the last macro handle clears the macro property and recomputes the AF mode.
         */
        override fun onClose(flags: Int) {
            disableMacro(this)
        }
    }


    // Private fields
    private var afMode: Int? = null
    /**
     * Metering rectangles in sensor coordinates. They are written into every preview and capture
     * request together with afMode.
     */
    private var afRegions = EMPTY_AF_REGIONS
    /**
     * Last CONTROL_AF_STATE from a preview result whose AF mode matched afMode, or null before any
     * such result. onPrepareCapturing reads it to decide whether to trigger AF or wait.
     */
    private var afState: Int? = null
    private val afAvailableModes = availableAfModes
    /**
     * Most recent handle from autoFocus. It is replaced but never set back to null, so callers
     * check it through isValid.
     */
    private var autoFocusHandle: AutoFocusHandle? = null
    /**
     * Created in onPrepareStartingPreview. Before that it is null, and every schedule, reschedule
     * or cancel call through it is skipped.
     */
    private var autoFocusTimeoutOperation: UniqueDispatcherOperation? = null
    /**
     * While this list is non-empty, AF mode selection picks AUTO instead of a continuous mode.
     */
    private val disableContinousFocusHandles = ArrayList<DisableContinuousFocusHandle>()
    /**
     * Holds FOCUS_AUTO or NaN, both meaning auto, or a distance clamped into focusDistanceRange. A
     * manual value leads the mode selection to CONTROL_AF_MODE_OFF.
     */
    private var internalRequestedFocusDistance = FOCUS_AUTO
    /**
     * Handle from lockFocus. While it is valid, autoFocus is refused and locked AF states are
     * reported as LOCKED.
     */
    private var lockFocusHandle: AutoFocusHandle? = null
    /**
     * While this set is non-empty, MACRO wins in every AF mode selection. Only cancelAutoFocus
     * puts a manual distance above it.
     */
    private val macroFocusHandles = LinkedHashSet<Handle>()
    private val supportedFocusModes = supportedFocusModes
    /**
     * Resolved on first use. When the camera has no ZoomCamera interface, the zoom factor falls
     * back to 1.
     */
    private val zoomCamera by lazy { asInterface(ZoomCamera::class.java) }


    // Constructor
    init {
        // Turns on change logging for the four focus properties this class updates.
        enablePropertyLogs(FocusControlCamera.PROP_FOCUS_STATE, 1)
        enablePropertyLogs(FocusControlCamera.PROP_FOCUS_MODE, 1)
        enablePropertyLogs(FocusControlCamera.PROP_FOCUS_REGIONS, 1)
        enablePropertyLogs(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, 1)
    }


    // Public properties.
    @ThreadSafe
    override val focusDistanceRange = Range<Float>(0.0f, characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 0.0f))
    /**
     * Manual distance requests follow MANUAL support, that is, the manual-sensor capability.
     * focusDistanceRange above runs from 0 to the lens minimum focus distance, and collapses to
     * 0..0 when that key is absent.
     */
    @ThreadSafe
    override val isFocusDistanceRequestSupported = supportedFocusModes.contains(FocusMode.MANUAL)
    /**
     * Read from the raw AF modes, because MACRO has no entry in supportedFocusModes.
     */
    @ThreadSafe
    override val isMacroSupported = afAvailableModes.contains(CameraCharacteristics.CONTROL_AF_MODE_MACRO)
    /**
     * Reported as one region. The output of toMeteringRectangles goes straight into
     * CONTROL_AF_REGIONS.
     */
    @ThreadSafe
    override val maxFocusRegionCount = 1

    // Public methods.

    @AccessOnDependencyThread
    override fun autoFocus(regions: List<NormalizedROI>, flags: Int): Handle? {
        // Puts the AF mode and regions into the repeating preview request, then sends one
        // exclusive capture with TRIGGER_START. If either step fails, afMode and afRegions are
        // restored and null is returned.
        verifyAccess()

        // check state
        if (!isPreviewActive) {
            Log.w(TAG, "autoFocus() - Preview is not active")
            return null
        }
        // focusMode is the reported PROP_FOCUS_MODE. It becomes MANUAL once afMode is OFF after a
        // manual distance request.
        if (focusMode == FocusControlCamera.FocusMode.MANUAL) {
            Log.w(TAG, "autoFocus() - Cannot auto focus in manual focus mode")
            return null
        }
        if (lockFocusHandle.isValid) {
            Log.w(TAG, "autoFocus() - Cannot auto focus when focus locked")
            return null
        }

        // remember and disable previous operation
        autoFocusHandle?.complete()

        // check supported focus modes (flag 1 requests continuous focus)
        val focusMode = if ((flags and 1) != 0) {
            // With flag bit 1 set, CONTINUOUS is requested; with it clear, SINGLE is requested.
            // The requested mode must be in supportedFocusModes.
            if (FocusControlCamera.FocusMode.CONTINUOUS in supportedFocusModes)
                FocusControlCamera.FocusMode.CONTINUOUS
            else {
                Log.w(TAG, "autoFocus() - Continuous focus is not supported")
                return null
            }
        } else {
            if (FocusControlCamera.FocusMode.SINGLE in supportedFocusModes)
                FocusControlCamera.FocusMode.SINGLE
            else {
                Log.w(TAG, "autoFocus() - Single focus is not supported")
                return null
            }
        }

        // estimate AF mode
        val previousAfMode = this.afMode
        // Open handles override the requested mode. For example, with a macro handle open a
        // CONTINUOUS request still sends MACRO, and with only a disable-continuous handle open it
        // sends AUTO.
        this.afMode = when {
            !macroFocusHandles.isEmpty() -> CameraMetadata.CONTROL_AF_MODE_MACRO
            !disableContinousFocusHandles.isEmpty() -> CameraMetadata.CONTROL_AF_MODE_AUTO
            // A video output stream selects the video variant of continuous AF.
            focusMode == FocusControlCamera.FocusMode.CONTINUOUS -> if (this.outputStreams.any { it.isVideo }) CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO else CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            focusMode == FocusControlCamera.FocusMode.SINGLE -> CameraMetadata.CONTROL_AF_MODE_AUTO
            else -> throw IllegalStateException("Should not support auto focus in $focusMode")
        }

        // get zoom factor
        var zoomFactor = zoomCamera?.zoom ?: 1.0f
        // A zoom below 1 is treated as 1 when regions are mapped.
        if (zoomFactor < 1)
            zoomFactor = 1.0f

        // apply parameters
        val previousAfRegions = afRegions
        // Normalized regions are mapped to sensor rectangles using the active sensor size and the
        // zoom factor.
        afRegions = regions.toMeteringRectangles(activeSensorSize, zoomFactor)
        Log.d(TAG, "autoFocus() - Af mode : ${this.afMode}, af regions : $afRegions")
        // The new mode and regions must reach the preview request before the trigger is sent. On
        // failure both fields are restored.
        if (!core.requestSendPreviewRequest(this)) {
            Log.e(TAG, "autoFocus() - Fail to apply af mode and af regions")
            this.afMode = previousAfMode
            afRegions = previousAfRegions
            return null
        }

        // request single capture for AF TRIGGER_START
        if (core.requestSinglePreviewCapture(null, Camera2Core.FLAG_EXCLUSIVE) { builder ->
            builder[CaptureRequest.CONTROL_AF_TRIGGER] = CameraMetadata.CONTROL_AF_TRIGGER_START
            // The trigger goes out as a one-off exclusive capture, separate from the repeating
            // preview request.
            return@requestSinglePreviewCapture OperationResult.SUCCEEDED
        }.isInvalid) {
            // Restores the fields, so the next prepared preview request uses the earlier mode and
            // regions.
            Log.e(TAG, "autoFocus() - Fail to trigger af")
            this.afMode = previousAfMode
            afRegions = previousAfRegions
            return null
        }
        // The mode is reported only after both steps succeed, so a failed call leaves
        // PROP_FOCUS_MODE unchanged.
        reportFocusMode()

        // update state
        setReadOnly(FocusControlCamera.PROP_FOCUS_STATE, FocusControlCamera.FocusState.START_SCANNING)
        // onPreviewCaptureCompleted advances START_SCANNING as AF states arrive. The regions
        // property keeps the normalized input, not the rectangles.
        setReadOnly(FocusControlCamera.PROP_FOCUS_REGIONS, regions)

        // complete
        return AutoFocusHandle().also { autoFocusHandle = it }
    }

    /**
     * Picks afMode in this order: manual distance, macro, disabled continuous, video, then
     * continuous picture. It then clears the regions, resends the preview request and sends
     * TRIGGER_CANCEL. Failures are only logged, and the focus state property is left for later
     * preview results to update.
     */
    @AccessOnDependencyThread
    private fun cancelAutoFocus() {
        verifyAccess()

        // reset AF mode and af regions
        autoFocusHandle?.complete()
        lockFocusHandle?.complete()
        afMode = when {
            // NaN and FOCUS_AUTO both mean auto, and any other distance keeps AF OFF. For example,
            // a requested distance of 2.5 gives OFF even with macro handles open.
            !internalRequestedFocusDistance.isNaN() && !internalRequestedFocusDistance.isCloseTo(FOCUS_AUTO, 0.001f) -> CameraMetadata.CONTROL_AF_MODE_OFF
            !macroFocusHandles.isEmpty() -> CameraMetadata.CONTROL_AF_MODE_MACRO
            !disableContinousFocusHandles.isEmpty() -> CameraMetadata.CONTROL_AF_MODE_AUTO
            hasVideoStream -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            else -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        }
        afRegions = EMPTY_AF_REGIONS
        Log.d(TAG, "cancelAutoFocus()")
        // Unlike autoFocus, a failure here is not rolled back, and the trigger cancel below is
        // still attempted.
        if (!core.requestSendPreviewRequest(this))
            Log.e(TAG, "cancelAutoFocus() - Fail to reset af mode and af regions")

        // request single capture for AF TRIGGER_CANCEL
        if (core.requestSinglePreviewCapture(null, Camera2Core.FLAG_EXCLUSIVE) { builder ->
            builder[CaptureRequest.CONTROL_AF_TRIGGER] = CameraMetadata.CONTROL_AF_TRIGGER_CANCEL
            return@requestSinglePreviewCapture OperationResult.SUCCEEDED
        }.isInvalid) {
            Log.e(TAG, "cancelAutoFocus() - Fail to trigger af cancel")
        }
        reportFocusMode()

        // update state
        setReadOnly(FocusControlCamera.PROP_FOCUS_REGIONS, FocusControlCamera.PROP_FOCUS_REGIONS.defaultValue)
    }

    /**
     * Switches a continuous afMode to AUTO and leaves any other mode as it is. Each call adds a
     * handle. For example, with afMode CONTINUOUS_PICTURE, two calls give AUTO; closing one handle
     * keeps AUTO, and closing the second runs cancelAutoFocus.
     */
    @AccessOnDependencyThread
    override fun disableContinuousFocus(): Handle {
        verifyAccess()

        val previousAfMode = this.afMode
        this.afMode = if (previousAfMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE || previousAfMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            CameraMetadata.CONTROL_AF_MODE_AUTO
        else
            this.afMode

        if (previousAfMode != this.afMode) {
            // With preview inactive, no request is sent and onPreparePreviewCaptureRequest applies
            // the new mode later. On a send failure the old mode is restored, but the handle is
            // still registered and returned.
            if (isPreviewActive && !core.requestSendPreviewRequest(this)) {
                Log.e(TAG, "disableContinuousFocus() - Fail to disable continuous focus")
                this.afMode = previousAfMode
            }
            reportFocusMode()
        }

        val handle = DisableContinuousFocusHandle()
        this.disableContinousFocusHandles.add(handle)
        Log.d(TAG, "disableContinuousFocus() - Handle : $handle, remain counts : ${disableContinousFocusHandles.size}")
        return handle
    }

    /**
     * Called from MacroHandle.onClose. Removing a handle that is not in the set leaves the count
     * unchanged.
     */
    @AccessOnDependencyThread
    private fun disableMacro(handle: MacroHandle) {
        verifyAccess()

        this.macroFocusHandles.remove(handle)
        Log.d(TAG, "disableMacro() - Handle : $handle, remain counts : ${macroFocusHandles.size}")

        // cancel auto focus with macro mode
        if (this.macroFocusHandles.isEmpty()) {
            // Once the last macro handle is gone, cancelAutoFocus picks a non-macro mode and the
            // macro property is cleared.
            cancelAutoFocus()
            setReadOnly(FocusControlCamera.PROP_IS_MACRO_ENABLED, false)
        }

    }

    /**
     * Called from DisableContinuousFocusHandle.onClose. Only this handle is removed, so handles
     * held by different callers are counted separately.
     */
    @AccessOnDependencyThread
    private fun enableContinuousFocus(handle: DisableContinuousFocusHandle) {
        verifyAccess()

        this.disableContinousFocusHandles.remove(handle)
        Log.d(TAG, "enableContinuousFocus() - Handle : $handle, remain counts : ${disableContinousFocusHandles.size}")

        // cancel auto focus with auto mode
        if (this.disableContinousFocusHandles.isEmpty())
            // Only the last removal restores continuous AF, through the mode selection in
            // cancelAutoFocus.
            cancelAutoFocus()
    }

    /**
     * Registers the handle and sets PROP_IS_MACRO_ENABLED, but afMode stays as it is until
     * autoFocus or cancelAutoFocus recomputes it. flags is only logged.
     */
    @AccessOnDependencyThread
    override fun enableMacro(flags: Int): Handle? {
        verifyAccess()

        return MacroHandle().also {
            this.macroFocusHandles.add(it)
            Log.d(TAG, "enableMacro() - Handle : $it, flags : $flags")

            setReadOnly(FocusControlCamera.PROP_IS_MACRO_ENABLED, true)
            // not trigger AF immediately when enable Macro
        }
    }

    /**
     * The requested distance is kept in internalRequestedFocusDistance, so reading it bypasses the
     * base property store. All other keys go to the base class.
     */
    @ThreadSafe
    @Suppress("UNCHECKED_CAST")
    override operator fun <TValue> get(key: PropertyKey<TValue>): TValue {
        return if (key == FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE)
            internalRequestedFocusDistance as TValue
        else
            super.get(key)
    }

    /**
     * Returns Handle.INVALID on refusal. When AF is not already converging (continuous mode, an
     * INACTIVE or UNFOCUSED state, or an existing lock), it applies regions and sends
     * TRIGGER_START. Otherwise it only moves the reported state toward locked. onPrepareCapturing
     * later reads the returned handle's wait flag.
     */
    @AccessOnDependencyThread
    override fun lockFocus(regions: List<NormalizedROI>, flags: Int): Handle {
        verifyAccess()

        // check state
        if (!isPreviewActive) {
            Log.w(TAG, "lockFocus() - Preview is not active")
            return Handle.INVALID
        }
        val focusMode = this.focusMode
        if (focusMode == FocusControlCamera.FocusMode.MANUAL) {
            Log.w(TAG, "lockFocus() - Cannot lock focus in manual focus mode")
            return Handle.INVALID
        }

        // remember and disable previous operation
        val needsLock = focusMode == FocusControlCamera.FocusMode.CONTINUOUS
                        || FocusControlCamera.FocusState.INACTIVE == this.focusState
                        || FocusControlCamera.FocusState.UNFOCUSED == this.focusState
                        || lockFocusHandle.isValid
        // needsLock is computed first, because it reads lockFocusHandle, which the next line
        // completes.
        autoFocusHandle?.complete()
        lockFocusHandle?.complete()

        // apply parameters
        if (needsLock) {
            // get zoom factor
            var zoomFactor = zoomCamera?.zoom
            // A null zoom, meaning no ZoomCamera, and a zoom below 1 both become 1.
            if (zoomFactor == null || zoomFactor < 1)
                zoomFactor = 1.0f

            // get AF regions (flag 1 keeps current AF regions)
            val remainAfRegions = (flags and 1) != 0
            var previousAfRegions = afRegions
            // Flag bit 1 keeps the current afRegions. Otherwise an empty list becomes
            // EMPTY_AF_REGIONS instead of going through toMeteringRectangles.
            if (!remainAfRegions) {
                afRegions = if (regions.isEmpty())
                    EMPTY_AF_REGIONS
                else
                    regions.toMeteringRectangles(activeSensorSize, zoomFactor)
            }

            // apply af regions
            Log.d(TAG, "lockFocus() - Lock focus")
            // lockFocus never changes afMode, so only the regions are restored on failure.
            if (!core.requestSendPreviewRequest(this)) {
                Log.e(TAG, "lockFocus() - Fail to apply af regions")
                afRegions = previousAfRegions
                return Handle.INVALID
            }

            // request single capture to lock focus
            if (core.requestSinglePreviewCapture(null, Camera2Core.FLAG_EXCLUSIVE) { builder ->
                builder[CaptureRequest.CONTROL_AF_TRIGGER] = CameraMetadata.CONTROL_AF_TRIGGER_START
                return@requestSinglePreviewCapture OperationResult.SUCCEEDED
            }.isInvalid) {
                Log.e(TAG, "lockFocus() - Fail to trigger af")
                afRegions = previousAfRegions
                return Handle.INVALID
            }

            // update state
            setReadOnly(FocusControlCamera.PROP_FOCUS_STATE, FocusControlCamera.FocusState.START_LOCKING)
            // START_LOCKING makes later scanning results report LOCKING. Locked results report
            // LOCKED while the returned handle is valid.
            setReadOnly(FocusControlCamera.PROP_FOCUS_REGIONS, regions)
        } else {
            // update state
            when (this.focusState) {
                // Without a new trigger the state is relabelled: START_SCANNING becomes
                // START_LOCKING, SCANNING becomes LOCKING and FOCUSED becomes LOCKED, while other
                // states stay. For example, a SINGLE autoFocus that already reached FOCUSED
                // becomes LOCKED at once.
                FocusControlCamera.FocusState.START_SCANNING -> Unit.also {
                    setReadOnly(FocusControlCamera.PROP_FOCUS_STATE, FocusControlCamera.FocusState.START_LOCKING)
                }
                FocusControlCamera.FocusState.SCANNING -> Unit.also {
                    setReadOnly(FocusControlCamera.PROP_FOCUS_STATE, FocusControlCamera.FocusState.LOCKING)
                }
                FocusControlCamera.FocusState.FOCUSED -> Unit.also {
                    setReadOnly(FocusControlCamera.PROP_FOCUS_STATE, FocusControlCamera.FocusState.LOCKED)
                }
                else -> {}
            }
        }

        // complete (flag 2 waits for focus before capturing)
        return AutoFocusHandle((flags and 2) != 0).also { lockFocusHandle = it }
    }

    /**
     * Runs through autoFocusTimeoutOperation, whose params were bound in onPrepareStartingPreview.
     * It cancels AF, then closes any capture still waiting, so that capture proceeds without
     * locked focus.
     */
    @AccessOnDependencyThread
    private fun onAutoFocusTimeout(params: Camera.PreviewParams) {
        Log.w(TAG, "onAutoFocusTimeout()")

        // cancel auto focus mode
        cancelAutoFocus()

        // remove preparing handle
        val preparingHandle = params.extras.remove(EXTRA_CAPTURE_PREPARING_HANDLE)
        if (preparingHandle != null) {
            Log.w(TAG, "onAutoFocusTimeout() - Continue capturing")
            preparingHandle.close()
        }
    }

    /**
     * Only captures whose preparation sent TRIGGER_START are followed by a TRIGGER_CANCEL, which
     * releases the AF lock that capture used.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // call super
        super.onCaptureCompleted(params, result)

        // check the flag whether AF_TRIGGER_START is needed when preparing capture
        if (params.extras.get(EXTRA_IS_FOCUS_TRIGGERED_WHEN_PREPARING_CAPTURE) != true)
            return
        Log.d(TAG, "onCaptureCompleted() - Trigger af cancel")
        if (core.requestSinglePreviewCapture(null, Camera2Core.FLAG_EXCLUSIVE) { builder ->
            builder[CaptureRequest.CONTROL_AF_TRIGGER] = CameraMetadata.CONTROL_AF_TRIGGER_CANCEL
            return@requestSinglePreviewCapture OperationResult.SUCCEEDED
        }.isInvalid) {
            Log.e(TAG, "onCaptureCompleted() - Fail to trigger af cancel")
        }
    }

    /**
     * Turns AF results into FocusState, stops the timeout once focus settles, and releases a
     * waiting capture once AF locks. It also publishes the lens focus distance, or 0 when that
     * value is missing.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // call super
        super.onPreviewCaptureCompleted(params, request, result, state)

        // check AF mode
        val afMode = result[CaptureResult.CONTROL_AF_MODE]
        // If no mode was chosen yet, the mode the camera reports becomes afMode and is published.
        if (this.afMode == null) {
            this.afMode = afMode
            reportFocusMode()
        }
        // Results carrying another AF mode, such as frames still in flight from before a mode
        // change, are skipped entirely, including the focus distance update.
        if (afMode == null || afMode != this.afMode)
            return

        // update AF state
        val previousAfState = this.afState
        // A missing AF state is stored as 0, the value of CONTROL_AF_STATE_INACTIVE. The mapping
        // below runs only when the value changes.
        this.afState = result[CaptureResult.CONTROL_AF_STATE] ?: 0
        if (previousAfState != this.afState) {
            // notify state changes
            Log.v(TAG, "onPreviewCaptureCompleted() - Af state changed : ${previousAfState?.toFocusState()}($previousAfState) -> ${this.afState?.toFocusState()}(${this.afState})")
            var lockFocus = false
            var focusState = this.focusState
            // For example, after autoFocus (START_SCANNING), ACTIVE_SCAN gives SCANNING.
            // FOCUSED_LOCKED then gives FOCUSED without a lock handle, or LOCKED with one.
            when (this.afState) {
                CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN,
                CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN -> {
                    // scanning
                    focusState = if (focusState != FocusControlCamera.FocusState.START_LOCKING)
                        // After lockFocus has set START_LOCKING, scans report LOCKING instead of
                        // SCANNING.
                        FocusControlCamera.FocusState.SCANNING
                    else
                        FocusControlCamera.FocusState.LOCKING
                }
                CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED -> {
                    // active scan -> locked
                    focusState = if (lockFocusHandle.isInvalid)
                        FocusControlCamera.FocusState.FOCUSED
                    else
                        FocusControlCamera.FocusState.LOCKED
                    lockFocus = true
                }
                CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> {
                    // active scan -> locked
                    focusState = if (lockFocusHandle.isInvalid)
                        FocusControlCamera.FocusState.UNFOCUSED
                    else
                        FocusControlCamera.FocusState.LOCKED
                    lockFocus = true
                }
                // Passive results leave a pending START_LOCKING in place instead of overwriting
                // it.
                CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED -> {
                    // passive scan -> focused
                    if (focusState != FocusControlCamera.FocusState.START_LOCKING)
                        focusState = FocusControlCamera.FocusState.FOCUSED
                }
                CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED -> {
                    // passive scan -> unfocused
                    if (focusState != FocusControlCamera.FocusState.START_LOCKING)
                        focusState = FocusControlCamera.FocusState.UNFOCUSED
                }
                CameraMetadata.CONTROL_AF_STATE_INACTIVE -> {
                    focusState = FocusControlCamera.FocusState.INACTIVE
                }
                else -> throw IllegalStateException("Unexpected af state : ${this.afState}")
            }

            // stop timeout once focus is no longer scanning
            when (focusState) {
                // The timeout keeps running only while scanning or locking; any settled state
                // cancels it.
                FocusControlCamera.FocusState.START_SCANNING,
                FocusControlCamera.FocusState.SCANNING,
                FocusControlCamera.FocusState.START_LOCKING,
                FocusControlCamera.FocusState.LOCKING -> Unit
                else -> {
                    autoFocusTimeoutOperation?.cancel()
                }
            }

            // try to continue capturing once focus is locked
            if (lockFocus) {
                // Only the two locked AF states release a capture waiting from onPrepareCapturing;
                // passive focus does not.
                params.extras.remove(EXTRA_CAPTURE_PREPARING_HANDLE)?.let {
                    Log.d(TAG, "onPreviewCaptureCompleted() - Focus locked, continue capturing")
                    it.close()
                }
            }

            // update focus state
            setReadOnly(FocusControlCamera.PROP_FOCUS_STATE, focusState)
        }

        // update focus distance state
        setReadOnly(FocusControlCamera.PROP_FOCUS_DISTANCE, result.get(CaptureResult.LENS_FOCUS_DISTANCE, 0.0f))
    }

    /**
     * Applies the same steps as onPreparePreviewCaptureRequest to still-capture requests, so
     * captures use the same AF mode, regions and distance as preview. A NaN distance is sent as
     * FOCUS_AUTO.
     */
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // init AF mode
        if (this.afMode == null) {
            this.afMode = captureRequestBuilder[CaptureRequest.CONTROL_AF_MODE]
            reportFocusMode()
            Log.d(TAG, "onPreparePreviewCaptureRequest() - Set default af mode : $afMode")
        }

        // set af mode and af regions
        captureRequestBuilder[CaptureRequest.CONTROL_AF_MODE] = afMode
        captureRequestBuilder[CaptureRequest.CONTROL_AF_REGIONS] = afRegions
        captureRequestBuilder[CaptureRequest.LENS_FOCUS_DISTANCE] = if (internalRequestedFocusDistance.isNaN()) FOCUS_AUTO else internalRequestedFocusDistance
        return OperationResult.SUCCEEDED
    }

    /**
     * Uses the AF mode and the last AF state to decide whether the capture first needs an AF
     * trigger, a wait for focus, or both. Waiting returns IN_PROGRESS and stores the capture
     * handle in the preview extras.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // call super
        if (super.onPrepareCapturing(handle, device, previewParams, params) == OperationResult.FAILED)
            return OperationResult.FAILED

        // check AF mode and AF state
        var needAfTrigger = false
        // For example: AUTO mode in state INACTIVE with the feature on triggers and waits. With
        // the feature off but a lock handle that has the wait flag, it only waits. FOCUSED_LOCKED
        // needs neither.
        var needWaitForFocus = false
        when (afMode) {
            CameraMetadata.CONTROL_AF_MODE_AUTO,
            CameraMetadata.CONTROL_AF_MODE_MACRO -> when (this.afState) {
                CameraMetadata.CONTROL_AF_STATE_INACTIVE -> {
                    // not started yet
                    if (FEATURE_WAIT_FOR_FOCUS_BEFORE_CAPTURING.isTrue) {
                        needAfTrigger = true
                        needWaitForFocus = true
                    } else if (this.lockFocusHandle.isValid && this.lockFocusHandle?.waitForFocusBeforeCapturing == true)
                        needWaitForFocus = true
                }
                CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN -> {
                    // waiting for AF scan
                    if (FEATURE_WAIT_FOR_FOCUS_BEFORE_CAPTURING.isTrue || (this.lockFocusHandle.isValid && this.lockFocusHandle?.waitForFocusBeforeCapturing == true))
                        needWaitForFocus = true
                }
                CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> {
                    // AF locked
                }
                else -> {
                    // should not happen
                    Log.w(TAG, "onPrepareCapturing() - Unexpected focus state ${this.afState} in focus mode ${this.afMode}")
                }
            }

            // In continuous modes, INACTIVE and PASSIVE_SCAN are handled like the INACTIVE case of
            // AUTO.
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> when (this.afState) {
                CameraMetadata.CONTROL_AF_STATE_INACTIVE,
                CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN -> {
                    // not focused yet
                    if (FEATURE_WAIT_FOR_FOCUS_BEFORE_CAPTURING.isTrue) {
                        needAfTrigger = true
                        needWaitForFocus = true
                    } else if (this.lockFocusHandle.isValid && this.lockFocusHandle?.waitForFocusBeforeCapturing == true)
                        needWaitForFocus = true
                }
                // Passive results already allow capture. The feature only adds a trigger to lock
                // focus, with no wait.
                CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED,
                CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED -> {
                    // can capture right now
                    needAfTrigger = FEATURE_WAIT_FOR_FOCUS_BEFORE_CAPTURING.isTrue
                }
                CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED,
                CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> {
                    // AF locked
                }
                else -> {
                    // should not happen
                    Log.w(TAG, "onPrepareCapturing() - Unexpected focus state ${this.afState} in focus mode ${this.afMode}")
                }
            }

            else -> {
                // manual or unknown focus mode, no preparation
                Log.w(TAG, "onPrepareCapturing() - Unexpected focus mode ${this.afMode}")
            }
        }

        // trigger AF scan
        if (needAfTrigger) {
            // Set before sending, so that onCaptureCompleted sends TRIGGER_CANCEL after the
            // capture.
            params.extras[EXTRA_IS_FOCUS_TRIGGERED_WHEN_PREPARING_CAPTURE] = true
            if (!core.requestSinglePreviewCapture(null, Camera2Core.FLAG_EXCLUSIVE) { builder ->
                builder[CaptureRequest.CONTROL_AF_TRIGGER] = CameraMetadata.CONTROL_AF_TRIGGER_START
                return@requestSinglePreviewCapture OperationResult.SUCCEEDED
            }.isValid) {
                // If the trigger cannot be sent, the timeout is cancelled and the capture goes
                // ahead at once, without waiting.
                Log.e(TAG, "onPrepareCapturing() - Fail to trigger af")
                autoFocusTimeoutOperation?.cancel()
                return OperationResult.SUCCEEDED
            }
            autoFocusTimeoutOperation?.reschedule(FEATURE_FOCUS_TIMEOUT_MILLIS.getLong())
        }

        // wait for focus state
        if (needWaitForFocus) {
            Log.d(TAG, "onPrepareCapturing() - Wait for focus state change")
            autoFocusTimeoutOperation?.schedule(FEATURE_FOCUS_TIMEOUT_MILLIS.getLong())
            // The handle stays here until onPreviewCaptureCompleted sees a locked AF state or
            // onAutoFocusTimeout fires, and either of them removes and closes it.
            previewParams.extras[EXTRA_CAPTURE_PREPARING_HANDLE] = handle
            return OperationResult.IN_PROGRESS
        }

        // AF not active
        return OperationResult.SUCCEEDED
    }

    /**
     * Builds every preview request from the current fields, so the other methods change the fields
     * and then call requestSendPreviewRequest. The first call adopts the template's AF mode when
     * none was chosen.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // init AF mode
        if (this.afMode == null) {
            this.afMode = captureRequestBuilder[CaptureRequest.CONTROL_AF_MODE]
            reportFocusMode()
            Log.d(TAG, "onPreparePreviewCaptureRequest() - Set default af mode : $afMode")
        }

        // set af mode and af regions
        captureRequestBuilder[CaptureRequest.CONTROL_AF_MODE] = afMode
        captureRequestBuilder[CaptureRequest.CONTROL_AF_REGIONS] = afRegions
        captureRequestBuilder[CaptureRequest.LENS_FOCUS_DISTANCE] = if (internalRequestedFocusDistance.isNaN()) FOCUS_AUTO else internalRequestedFocusDistance
        return OperationResult.SUCCEEDED
    }

    /**
     * A fresh timeout operation is made at each preview start and bound to that preview's params.
     * onAutoFocusTimeout uses those params to find the waiting capture handle.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // setup timeout operation for starting AF
        autoFocusTimeoutOperation = UniqueDispatcherOperation(this) { onAutoFocusTimeout(params) }
        return OperationResult.SUCCEEDED
    }

    /**
     * AUTO and MACRO are both reported as SINGLE, and OFF as MANUAL. A null or unknown mode is
     * also reported as SINGLE.
     */
    @AccessOnDependencyThread
    private fun reportFocusMode() {
        val mode: FocusControlCamera.FocusMode = when (afMode) {
            CameraMetadata.CONTROL_AF_MODE_AUTO,
            CameraMetadata.CONTROL_AF_MODE_MACRO -> FocusControlCamera.FocusMode.SINGLE
            CameraMetadata.CONTROL_AF_MODE_OFF -> FocusControlCamera.FocusMode.MANUAL
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO -> FocusControlCamera.FocusMode.CONTINUOUS
            else -> FocusControlCamera.FocusMode.SINGLE
        }
        setReadOnly(FocusControlCamera.PROP_FOCUS_MODE, mode)
    }

    /**
     * Uses the same order as cancelAutoFocus without the manual case, and sends no request; the
     * caller resends.
     */
    @AccessOnDependencyThread
    private fun resetAfModeFromManual() {
        afMode = when {
            !macroFocusHandles.isEmpty() -> CameraMetadata.CONTROL_AF_MODE_MACRO
            !disableContinousFocusHandles.isEmpty() -> CameraMetadata.CONTROL_AF_MODE_AUTO
            hasVideoStream -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
            else -> CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        }
    }

    /**
     * The requested focus distance goes to setRequestedFocusDistanceProp, with the value cast to
     * Float. Other keys go to the base class.
     */
    @AccessOnDependencyThread
    override operator fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        return if (key == FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE)
            setRequestedFocusDistanceProp(value as Float)
        else
            super.set(key, value)
    }

    /**
     * NaN or FOCUS_AUTO requests auto focus. Other values are clamped into focusDistanceRange and
     * select AF OFF. For example, with a range of 0 to 10, a request of 12 stores 10, sets afMode
     * OFF and reports MANUAL.
     */
    @AccessOnDependencyThread
    private fun setRequestedFocusDistanceProp(focusDist: Float): Boolean {
        verifyAccess()

        var focusDist = focusDist
        var previousDist = internalRequestedFocusDistance
        var isInAfMode = false
        if (!focusDist.isNaN()) {
            if (Math.abs(focusDist - FOCUS_AUTO) > 0.01) {
                if (focusDist > focusDistanceRange.upper)
                    focusDist = focusDistanceRange.upper
                else if (focusDist < focusDistanceRange.lower)
                    focusDist = focusDistanceRange.lower
                isInAfMode = true
            }
            // An unchanged value, within 0.0001, only resends the preview request and returns true
            // without a change notification. NaN and FOCUS_AUTO are stored as different values, so
            // switching between them goes on to the update below.
            if (Math.abs(focusDist - previousDist) < 0.0001) {
                // same value, just resend preview request
                core.requestSendPreviewRequest(this)
                return true
            }
        } else {
            // auto
            if (previousDist.isNaN()) {
                // same value, just resend preview request
                core.requestSendPreviewRequest(this)
                return true
            }
        }
        // Stored before the mode update, because cancelAutoFocus reads it to choose OFF for a
        // manual distance.
        internalRequestedFocusDistance = focusDist

        // remember and update af mode
        val previousAfMode = this.afMode
        // An active autoFocus or lock is cancelled, and the mode selection in cancelAutoFocus
        // covers both the manual and the auto case.
        if (autoFocusHandle.isValid || lockFocusHandle.isValid) {
            cancelAutoFocus()
        } else if (isInAfMode) {
            this.afMode = CameraMetadata.CONTROL_AF_MODE_OFF
            reportFocusMode()
        } else {
            resetAfModeFromManual()
            reportFocusMode()
        }

        // apply to preview request
        if (isPreviewActive && !core.requestSendPreviewRequest(this)) {
            Log.e(TAG, "setRequestedFocusDistanceProp() - Fail to set request focus distance")
            this.afMode = previousAfMode
            internalRequestedFocusDistance = previousDist
            return false
        }

        // notify
        return notifyPropertyChanged(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, previousDist, internalRequestedFocusDistance)
    }
}
