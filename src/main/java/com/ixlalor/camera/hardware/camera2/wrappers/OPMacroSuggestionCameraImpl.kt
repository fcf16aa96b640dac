package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.util.Feature
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.isServiceMode

/**
 * Macro suggestion camera implementation.
 */
internal class OPMacroSuggestionCameraImpl(camera: Camera2) : OPBaseSuggestionCameraImpl(camera), MacroSuggestionCamera, PreviewCaptureHandler,
        PreviewStateReceiver<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPBaseSuggestionCameraImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPBaseSuggestionCameraImpl>.onBind(wrappedCamera)
    }

    // Companion objects
    companion object {
        /**
         * Feature to dump information about macro suggestion.
         */
        private val FEATURE_DUMP_MACRO_SUGGESTION = Feature.create("Dump.Macro.Suggestion")
        /**
         * Feature to check whether use this camera for actual suggestion or not.
         */
        private val FEATURE_IS_ENABLED = Feature.create("OPMacroSuggestionCamera.IsEnabled")
        /**
         * The count of continous suggested results before finally indicates result.
         */
        private val FEATURE_SUGGESTION_COUNT = Feature.create("OPMacroSuggestionCamera.SuggestionCount")
        /**
         * Key of boolean value indicating whether last preview result shows Macro Suggestion or not.
         */
        private val KEY_IS_MACRO_SUGGESTED = newCaptureResultKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_RESULT}IsMacroSuggested", Int::class.javaObjectType)
        /**
         * Key of boolean value indicating whether specified camera supports Macro Suggestion or not.
         */
        private val KEY_IS_MACRO_SUPPORTED = newCameraCharacteristicsKey("${OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS}IsMacroSupported", Int::class.javaObjectType)
    }


    /**
     * Enumeration presents the reason that triggers updating suggestion.
     */
    enum class UpdateSuggestionReason{
        /**
         * No reason.
         */
        NONE,
        /**
         * When [OPMacroSuggestionCameraImpl] gets disabled.
         */
        DISABLED,
        /**
         * When the property [MacroCamera.isEnabled] of [MacroCamera] changes.
         */
        MACRO_ENABLED,
        /**
         * Preview started.
         */
        PREVIEW_STARTED,
        /**
         * Macro suggestion becomes resumed state.
         */
        RESUME,
        /**
         * When macro suggestion from repeating request capture completed result indicates Macro Suggestion state changed.
         */
        SUGGESTION_STATE_CHANGED,
        /**
         * When macro suggestion from repeating request capture completed result indicates Macro Suggestion state has kept for [FEATURE_SUGGESTION_COUNT] times.
         */
        SUGGESTION_COUNT_REACHED,
        /**
         * When the property [ZoomCamera.zoom] of [ZoomCamera] changes.
         */
        ZOOM_CHANGED
    }


    /**
     * Counting of continuous suggested results.
     */
    @Volatile
    private var suggestionCount = 0
    /**
     * Handle indicating that Macro Suggestion is paused.
     */
    private var pausedHandle : PausedHandle? = null
    /**
     * Indicates that current suggestion is on.
     */
    @Volatile
    internal var isSuggested = false
    /**
     * Macro camera.
     */
    private val macroCamera by lazy {
        // The callback is registered on first access of the lazy value, which pauseSuggestion and
        // updateSuggestion trigger through their null checks.
        val camera = this.asInterface(MacroCamera::class.java)
        camera?.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, PropertyChangedCallback<Boolean> {
            _,_,_ ->
            updateSuggestion(UpdateSuggestionReason.MACRO_ENABLED,isSuggested)
        })
        camera
    }
    /**
     * Virtual multi camera.
     */
    private val zoomCamera by lazy {
        val camera = this.asInterface(ZoomCamera::class.java)
        camera?.addCallback(ZoomCamera.PROP_ZOOM, PropertyChangedCallback<Float> {
            _,_,_ ->
            updateSuggestion(UpdateSuggestionReason.ZOOM_CHANGED, isSuggested)
        })
        camera
    }


    /**
     * Initialize a new OPMacroSuggestionCameraImpl instance.
     * @param camera camera2 instance.
     */
    init {
        // Logs changes of the suggested property.
        this.enablePropertyLogs(SuggestionCamera.PROP_IS_SUGGESTED, 1)
    }


    /**
     * Check whether this camera can be enabled when preview is active or not.
     */
    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean
        get() = this.isMultiLenses


    /**
     * Get value of specified property.
     * @param key Key of property.
     * @return Property value.
     */
    @AccessOnDependencyThread
    override fun <TValue : Any?> get(key: PropertyKey<TValue>): TValue {
        when (key) {
        // isSuggested
            SuggestionCamera.PROP_IS_SUGGESTED -> return isSuggested as TValue
        }
        return super.get(key)
    }


    /**
     * Called when disabling.
     */
    @AccessOnDependencyThread
    override fun onDisable() {
        // complete paused handle
        this.pausedHandle?.complete()
        // update suggestion
        this.updateSuggestion(UpdateSuggestionReason.DISABLED, false)
    }


    /**
     * Called to enable camera component.
     * @param flags Flags.
     * @return Whether component enabled or not.
     */
    @AccessOnDependencyThread
    override fun onEnable(flags: Int): Boolean {
        // complete paused handle
        this.pausedHandle?.complete()
        // call super
        return super.onEnable(flags)
    }


    /**
     * Called when preview capture completed in main thread.
     * @param params Preview params.
     * @param request Request.
     * @param result Capture result.
     * @param state Preview state.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // skip
        if (!this.isEnabled)
            return
        // extract suggestion result
        val isSuggested = result.get(KEY_IS_MACRO_SUGGESTED, 0) != 0
        // close pausing handle if suggestion differs from paused state
        this.pausedHandle?.let { pausedHandle ->
            if (pausedHandle.isValid) {
                // A result that matches the state captured at pause time keeps the pause in place
                // and falls through to normal counting, which updateSuggestion then ignores while
                // the handle is valid.
                if (this.pausedHandle?.isSuggested == isSuggested)
                    return@let
                // A differing result ends the pause: closing triggers onClose, which resumes with
                // the paused value, and this frame is not counted.
                this.pausedHandle?.close()
                return
            }
        }
        // update suggestion
        if (isSuggested == this.isSuggested) {
            // Counts consecutive frames that agree with the current state; the report fires only
            // on the frame where the count equals the threshold (default 1), so later agreeing
            // frames do not notify again until the count is reset.
            this.suggestionCount += 1
            // report when results counting reached
            if (this.suggestionCount == FEATURE_SUGGESTION_COUNT.getInt(1) )
                this.updateSuggestion(UpdateSuggestionReason.SUGGESTION_COUNT_REACHED, isSuggested)
        }
        else {
            // reset to 0
            this.updateSuggestion(UpdateSuggestionReason.SUGGESTION_STATE_CHANGED, isSuggested)
            this.suggestionCount = 0
        }
        // update debug message
        val debugMessage = "[Macro Suggestion] Macro suggestion: $isSuggested"
        // The debug message property is updated every frame; only the log output depends on the
        // feature.
        if (FEATURE_DUMP_MACRO_SUGGESTION.isTrue)
            Log.v(this.TAG, debugMessage)
        this.setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, debugMessage)
    }


    /**
     * Called when preview state changed.
     * @param prevState Old preview state.
     * @param newState New preview state.
     */
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // reset suggestion state
        if (newState == OperationState.STARTED)
            // Only resets the count; the current suggested value is kept across preview restarts.
            this.updateSuggestion(UpdateSuggestionReason.PREVIEW_STARTED, this.isSuggested)
    }


    /**
     * Pause suggestion.
     * @return Handle to pause, close it to resume. [Handle.INVALID] if pausing is unsupported.
     */
    @AccessOnDependencyThread
    override fun pauseSuggestion(flags: Int): Handle {
        this.verifyAccess()
        if (!this.isEnabled)
            return Handle.INVALID
        // Pausing needs both the macro and zoom interfaces; without either, an invalid handle is
        // returned and nothing is paused.
        if (this.macroCamera == null || this.zoomCamera == null)
            return Handle.INVALID
        // Only one pause is active at a time; completing the previous one closes it directly and
        // does not run the resume path.
        this.pausedHandle?.complete()
        this.pausedHandle = PausedHandle(this.isSuggested)
        return this.pausedHandle!!
    }


    /**
     * Update suggestion.
     * @param updateReason Reason that triggers updating.
     * @param isSuggested Whether can suggest or not.
     */
    @AccessOnDependencyThread
    internal fun updateSuggestion(updateReason: UpdateSuggestionReason, isSuggested: Boolean) {
        // DISABLED is let through so the suggested state can be cleared while the camera is
        // already disabled.
        if (!this.isEnabled && updateReason != UpdateSuggestionReason.DISABLED)
            return
        if (this.macroCamera == null || this.zoomCamera == null)
            return
        // While a pause is active, every update including DISABLED is dropped, so onDisable
        // completes the handle before it clears the state.
        if (this.pausedHandle?.isValid == true)
            return
        // update
        when (updateReason) {
            UpdateSuggestionReason.NONE -> {
                // do nothing
            }
            UpdateSuggestionReason.DISABLED -> {
                this.suggestionCount = 0
                this.isSuggested = isSuggested
                // The old value is passed as the negation of the new one, so a notification is
                // sent even when the value did not change.
                this.notifyPropertyChanged(SuggestionCamera.PROP_IS_SUGGESTED, !this.isSuggested, this.isSuggested)
            }
            UpdateSuggestionReason.MACRO_ENABLED,
            UpdateSuggestionReason.PREVIEW_STARTED,
            UpdateSuggestionReason.RESUME,
            UpdateSuggestionReason.ZOOM_CHANGED -> {
                // set tracker result to 0
                this.suggestionCount = 0
            }
            UpdateSuggestionReason.SUGGESTION_STATE_CHANGED -> {
                this.isSuggested = isSuggested
            }
            UpdateSuggestionReason.SUGGESTION_COUNT_REACHED -> {
                this.isSuggested = isSuggested
                this.notifyPropertyChanged(SuggestionCamera.PROP_IS_SUGGESTED, !this.isSuggested, this.isSuggested)
            }
        }
    }


    /**
     * Implementation of handle indicating that Macro Suggestion is paused.
     */
    private inner class PausedHandle(val isSuggested: Boolean) : Handle("Pause Handle") {
        /**
         * Complete pause handle.
         */
        fun complete() {
            // Closing directly skips onClose, so completing a pause does not post a RESUME update.
            this.closeDirectly()
        }


        /**
         * Called when closing.
         */
        override fun onClose(flags: Int) {
            // Resuming resets the consecutive count; the value recorded at pause time is passed
            // but RESUME ignores it.
            this@OPMacroSuggestionCameraImpl.updateSuggestion(UpdateSuggestionReason.RESUME, this.isSuggested)
        }
    }


    /**
     * Builder of Macro Suggestion Camera.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPMacroSuggestionCameraImpl>(OPMacroSuggestionCameraImpl::class.java) {
        /**
         * Build [OPMacroSuggestionCameraImpl].
         * @param camera Camera.
         * @return OPMacroSuggestionCameraImpl instance or Null.
         */
        override fun build(camera: Camera): OPMacroSuggestionCameraImpl? {
            if (FEATURE_IS_ENABLED.isFalse)
                return null
            // Only OnePlus Camera2 rear multi-lens cameras, outside service mode and reporting
            // macro support in their characteristics, get this interface; a missing characteristic
            // reads as 0, meaning unsupported.
            if (camera !is Camera2 || camera !is OPCameraCore)
                return null
            // service mode
            if (camera.onePlusCamera.isServiceMode)
                return null
            // check front camera
            if (camera.isFrontCamera)
                return null
            // check multi lenses
            if (!camera.isMultiLenses)
                return null
            if (camera.characteristics.get(KEY_IS_MACRO_SUPPORTED, 0) != 0)
                return OPMacroSuggestionCameraImpl(camera)
            return null
        }
    }
}
