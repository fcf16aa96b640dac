/*
 * Shows a single suggestion toast (night, portrait or wide landscape) in the bottom hint panel.
 * This happens only while smart scene recognition is enabled, the capture mode is a photo mode and
 * the current camera faces back. updateCameraSettings enables the suggestion interfaces of the
 * active camera and subscribes to their suggested flags. Flag changes run updateHint, which picks
 * currentHint and (re)schedules updateSmartHintUi with stable-time or minimum-visible-time delays.
 * updateSmartHintUi chooses a UiMode, opens or closes the toast and logs a usage event on close.
 * Collaborators (capture mode manager, hint panel, debug view, event tracker) arrive through
 * asynchronous component searches, so every step tolerates them still being null.
 */
package com.ixlalor.camera.ui.smarthint

import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.Settings
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.EventTracker
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.findCaptureMode
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.BokehSuggestionCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.NightSuggestionCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.WideLandscapeSuggestionCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.debugMessage
import com.ixlalor.camera.next.hardware.isSuggested
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.ui.hint.BottomHintPanel
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import java.util.HashSet

/**
 * Activity component, created only through Builder; all state below is touched on the dependency
 * thread, as the annotations on its methods mark.
 */
class SmartHint: CameraActivityComponent {

    /**
     * updateSmartHintUi maps the current state to one of these; HINT_TOAST_UI opens the toast, any
     * other mode closes it if it is visible.
     */
    enum class UiMode {
        NONE,
        LENS_UI, //Lens Button
        HINT_TOAST_UI //Hint Toast
    }

    companion object {
        const val EXTRA_IS_SMART_HINT_SUPPORTED = "IsSmartHintSupported"

        /**
         * Read by isEnabled() with a fallback of true; the global default is set in the companion
         * init block below.
         */
        const val SETTINGS_KEY_IS_SMART_SCENE_RECOGNITION_ENABLED = "IsSmartSceneRecognitionEnabled" // BooleanSettingsKey

        /**
         * updateCameraSettings walks these interfaces in this order and skips, with a warning, any
         * that the camera does not provide.
         */
        private val SUGGESTION_CAMERAS = arrayOf(NightSuggestionCamera::class.java, BokehSuggestionCamera::class.java, WideLandscapeSuggestionCamera::class.java)
        /**
         * Passed to reschedule when a newly chosen hint is not shown immediately, so a suggestion
         * must persist before its toast appears.
         */
        private val HINT_STABLE_TIME = 1500L //ms
        /**
         * Example: toast opened at 10000 ms and hint changed at 10300 ms gives a delay of 1000 -
         * 300 = 700 ms; a change at 11500 ms gives -500, which is clamped to 0.
         */
        private val HINT_TOAST_MIN_VISIBLE_TIME = 1000L //ms
        /**
         * Int, converted to Long where it is used as a schedule delay in updateSmartHintUi.
         */
        private val DELAY_SHOW_HINT = 500 // ms

        /**
         * Runs once when the companion is first loaded, before any instance reads the setting; the
         * ordinal comparison depends on the declaration order of HardwarePlatform.
         */
        init {
            if (HardwarePlatform.current.ordinal > HardwarePlatform.SDM845.ordinal) {
                Settings.setGlobalDefaultValue(SETTINGS_KEY_IS_SMART_SCENE_RECOGNITION_ENABLED, true)
            } else { // Disable Smart Recommendation by Default if platform is 845 or lower
                Settings.setGlobalDefaultValue(SETTINGS_KEY_IS_SMART_SCENE_RECOGNITION_ENABLED, false)
            }
        }
    }

    /**
     * Filled only by createAvailableHints; being a HashSet, its iteration order in updateHint is
     * not insertion order, and that order decides which suggested hint wins.
     */
    private var availableHints = HashSet<SuggestionHint>()

    /**
     * Hints the user dismissed; updateHint skips them until resetBlockedHints clears the set when
     * the activity stops.
     */
    private val blockedHints = HashSet<SuggestionHint>()
    val activity: CameraActivity
    /**
     * Every UI refresh goes through this operation; updateSmartHintUi cancels it first so a
     * pending run does not repeat work already done.
     */
    private val updateSmartHintUiOperation = UniqueDispatcherOperation(this) { updateSmartHintUi() }

    /**
     * Set by the CaptureModeManager search in onInitialize; while null, isEnabled() returns false
     * because the mode check sees null, which is not a PhotoCaptureMode.
     */
    internal var captureModeManager: CaptureModeManager? = null
    private var bottomHintPanel: BottomHintPanel? = null
    /**
     * These four fields are assigned by updateCameraSettings and cleared when the active camera
     * changes; createAvailableHints binds hints to whichever are already known.
     */
    private var portraitSuggestionCamera: BokehSuggestionCamera? = null
    private var nightSuggestionCamera: NightSuggestionCamera? = null
    private var wideLandscapeSuggestionCamera: WideLandscapeSuggestionCamera? = null
    private var sceneDetectionCamera: SceneDetectionCamera? = null
    /**
     * Camera whose suggestion interfaces are currently bound, or null while the component is
     * disabled; updateCameraSettings compares against it to avoid rebinding.
     */
    private var activeCamera: Camera? = null
    private var portraitHint: SuggestionHint? = null
    private var nightHint: SuggestionHint? = null
    private var wideLandscapeHint: SuggestionHint? = null
    /**
     * Hint chosen by updateHint and shown by updateSmartHintUi; null means no toast should be
     * shown.
     */
    private var currentHint: SuggestionHint? = null
    /**
     * Collects enable() handles and the callback-removal handles of the bound camera; it is closed
     * and replaced on each camera switch.
     */
    private var cameraOperationHandles = HandleSet()
    /**
     * Handles returned by BottomHintPanel.addHint in createAvailableHints, closed in
     * onDeinitialize.
     */
    private val suggestionHintHandles = HashSet<Handle>()
    private var eventTracker: EventTracker? = null
    private var isEnabled = false
    private var uiMode = UiMode.NONE
    /**
     * Activity code reported by the next trackSmartEvent; set by the close and receive click
     * handlers and reset to NO_OPERATION after logging.
     */
    private var pendingOperation = EventTracker.CameraSmartActivity.NO_OPERATION.value
    /**
     * Hint type captured by closeHint; 0 means there is nothing to log.
     */
    private var pendingHintType = 0
    /**
     * Set once createAvailableHints has added the hints to the panel, so the panel search callback
     * does not add them a second time.
     */
    private var isHintAdded = false
    /**
     * Tracks whether the toast is open; updateSmartHintUi opens only when this is false and closes
     * only when it is true.
     */
    private var isHintToastVisible = false
    private var lastResumeTime : Long = 0
    /**
     * elapsedRealtime at the moment the toast was opened; used by updateHint to enforce the
     * minimum visible time.
     */
    private var lastHintToastVisibleTime : Long = 0

    // Visual debug items
    internal var visualDebugPreview: VisualDebugView? = null
    /**
     * Debug item handles stay Handle.INVALID until createVisualDebugItems creates them, and are
     * closed again on each rebuild or camera teardown.
     */
    internal var visualDebugBokehHandle = Handle.INVALID
    internal var visualDebugNightHandle = Handle.INVALID
    internal var visualDebugWideLandscapeHandle = Handle.INVALID
    private var visualDebugScenesHandle = Handle.INVALID

    /**
     * All three must hold: the setting is on, the capture mode is a PhotoCaptureMode, and the
     * camera faces back. With no camera, the elvis yields null, which never equals BACK, so a
     * front camera or a missing camera both give false.
     */
    private fun isEnabled(): Boolean{
        return (settings.getBoolean(SETTINGS_KEY_IS_SMART_SCENE_RECOGNITION_ENABLED, true)
                && captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE) is PhotoCaptureMode
                && (camera?.lensFacing ?: null) == CameraInfo.LensFacing.BACK)
    }


    /**
     * Returning null when the activity reports no smart hint support means no component exists at
     * all, rather than a disabled one.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.HIGH, SmartHint::class.java) {
        override fun create(cameraActivity: CameraActivity): CameraActivityComponent? = if (cameraActivity.isSmartHintSupported) SmartHint(cameraActivity) else null
    }


    /**
     * Private, so Builder is the only way to create an instance.
     */
    private constructor(activity: CameraActivity): super("Smart Hint", activity) {
        this.activity = activity
    }


    /**
     * Returns true only when the mode actually changes, so repeated calls with the same mode are
     * no-ops apart from the return value.
     */
    @AccessOnDependencyThread
    private fun changeUiMode(mode: UiMode): Boolean {
        if(uiMode == mode) {
            return false
        }
        Log.d(TAG, "changeUiMode() - Mode : " + mode)
        uiMode = mode
        return true
    }

    /**
     * Before closing, records which of the three hints was showing as an event type, so
     * trackSmartEvent can report it later. With no current hint, pendingHintType is left untouched
     * and currentHint simply stays null.
     */
    @AccessOnDependencyThread
    private fun closeHint(animation: Boolean = false) {
        currentHint?.let {
            // The when compares against the three hint fields; any other hint maps to 0, which
            // trackSmartEvent treats as nothing to log.
            pendingHintType = when (it) {
                portraitHint -> EventTracker.CameraSmartType.PORTRAIT.value
                nightHint -> EventTracker.CameraSmartType.NIGHT_SCAPE.value
                wideLandscapeHint -> EventTracker.CameraSmartType.ULTRA_WIDE.value
                else -> 0
            }
            it.close(animation = animation)
        }
        currentHint = null
    }

    /**
     * Builds the three hints with shared background and close icon; they differ in icon, text and
     * click action. The suggestion cameras may already have been bound by updateCameraSettings
     * before these hints existed, so each hint binds its camera here if it is not bound yet.
     */
    @AccessOnDependencyThread
    private fun createAvailableHints() {
        nightHint = SuggestionHint(activity as OnePlusCamera, Hint.Role.NORMAL, "Night").apply{
            backgroundDrawable = activity.getDrawable(R.drawable.smart_hint_toast_background)
            icon = activity.getDrawable(R.drawable.capture_modes_panel_icon_night)
            text = activity.getString(R.string.smart_hint_try_night_mode)
            closeIcon = activity.getDrawable(R.drawable.icon_close)
            // Dismissing blocks this hint until the activity stops.
            closeIconClickListener = View.OnClickListener { onHintClosed(this@apply) }
            // Tapping records the receive operation first and then switches to the capture mode
            // named "Night", if the manager has one.
            hintClickListener = View.OnClickListener {
                onHintReceived(this@apply)
                captureModeManager?.let{ manager ->
                    manager.findCaptureMode("Night")?.let {
                        manager.switchToCaptureMode(it)
                    }
                }
            }
            if (!isSuggestionCameraBinded) nightSuggestionCamera?.let { bindSuggestionCamera(it) }
        }

        portraitHint = SuggestionHint(activity as OnePlusCamera, Hint.Role.NORMAL, "Portrait").apply{
            backgroundDrawable = activity.getDrawable(R.drawable.smart_hint_toast_background)
            icon = activity.getDrawable(R.drawable.capture_modes_panel_icon_bokeh)
            text = activity.getString(R.string.smart_hint_try_portrait_mode)
            closeIcon = activity.getDrawable(R.drawable.icon_close)
            closeIconClickListener = View.OnClickListener { onHintClosed(this@apply) }
            hintClickListener = View.OnClickListener {
                onHintReceived(this@apply)
                captureModeManager?.let{ manager ->
                    manager.findCaptureMode("Bokeh")?.let {
                        manager.switchToCaptureMode(it)
                    }
                }
            }
            if (!isSuggestionCameraBinded) portraitSuggestionCamera?.let { bindSuggestionCamera(it) }
        }

        wideLandscapeHint = SuggestionHint(activity as OnePlusCamera, Hint.Role.NORMAL, "Wide Landscape").apply {
            backgroundDrawable = activity.getDrawable(R.drawable.smart_hint_toast_background)
            icon = activity.getDrawable(R.drawable.smart_hint_icon_extra_wide)
            text = activity.getString(R.string.smart_hint_try_extra_wide_mode)
            closeIcon = activity.getDrawable(R.drawable.icon_close)
            closeIconClickListener = View.OnClickListener { onHintClosed(this@apply) }
            hintClickListener = View.OnClickListener {
                onHintReceived(this@apply)
                // Unlike the other two hints, accepting this one does not change the capture mode;
                // it sets the camera zoom to the lower end of its zoom range.
                camera?.asInterface(ZoomCamera::class.java)?.let{ camera ->
                    camera.zoom = camera.zoomRange.lower
                }
            }
            if (!isSuggestionCameraBinded) wideLandscapeSuggestionCamera?.let { bindSuggestionCamera(it) }
        }

        // The casts unwrap the nullable fields that were assigned just above.
        availableHints.addAll(listOf(nightHint as SuggestionHint, portraitHint as SuggestionHint, wideLandscapeHint as SuggestionHint))
        // If the panel has not been found yet, the BottomHintPanel search callback in onInitialize
        // adds the hints later instead.
        bottomHintPanel?.let {
            for (hint in availableHints) {
                suggestionHintHandles.add(it.addHint(hint))
            }
            isHintAdded = true
        }
    }

    /**
     * Closes the four existing debug items first, so repeated calls from the debug-mode toggle,
     * camera changes and the debug view search do not pile up items. New items are created only in
     * debug mode.
     */
    @AccessOnDependencyThread
    private fun createVisualDebugItems() {
        visualDebugScenesHandle.close()
        visualDebugBokehHandle.close()
        visualDebugNightHandle.close()
        visualDebugWideLandscapeHandle.close()
        if (isDebugMode) {
            visualDebugPreview?.let {
                visualDebugScenesHandle = it.createItem(VisualDebugView.ItemPriority.LOWEST)
                // A null receiver makes toString() return the text "null", so items are created
                // even before a camera is bound.
                it.updateItem(visualDebugScenesHandle, sceneDetectionCamera?.scenes.toString())
                visualDebugBokehHandle = it.createItem(VisualDebugView.ItemPriority.LOWEST)
                it.updateItem(visualDebugBokehHandle, portraitSuggestionCamera?.debugMessage.toString())
                visualDebugNightHandle = it.createItem(VisualDebugView.ItemPriority.LOWEST)
                it.updateItem(visualDebugNightHandle, nightSuggestionCamera?.debugMessage.toString())
                visualDebugWideLandscapeHandle = it.createItem(VisualDebugView.ItemPriority.LOWEST)
                it.updateItem(visualDebugWideLandscapeHandle, wideLandscapeSuggestionCamera?.debugMessage.toString())
            } ?:run {
                Log.e(TAG, "createVisualDebugItems() - Visual debug preview is empty")
            }
        }
    }

    /**
     * RUNNING rebinds the camera and re-evaluates hints. STOPPED clears the dismissed set, so
     * closed hints can appear again after a restart. Every state change also schedules a UI
     * refresh.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        when (newState) {
            BaseActivity.State.RUNNING -> {
                updateCameraSettings()
                updateHint()
            }
            BaseActivity.State.STOPPED -> {
                resetBlockedHints()
            }
            else -> {}
        }
        updateSmartHintUiOperation.schedule()
    }

    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        super.onCameraChanged(prevCamera, newCamera)
        updateCameraSettings()
        updateSmartHintUiOperation.schedule()
        updateHint(immediate = true)
    }

    @AccessOnDependencyThread
    internal fun onCaptureModeChanged(source: PropertySource, key: PropertyKey<CaptureMode>, e: PropertyChangeEventArgs<CaptureMode>) {
        updateCameraSettings()
        updateSmartHintUiOperation.schedule()
        updateHint(immediate = true)
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        if(!isEnabled()){
            return
        }

        createAvailableHints()
        updateSmartHintUiOperation.schedule()
        updateHint()
        (application as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java, callback = object: ComponentSearchCallback<Any> {
            // The event tracker is found asynchronously; until then trackSmartEvent's logEvent
            // call is skipped by the null-safe call.
            override fun onComponentFound(component: Any) {
                eventTracker = component as EventTracker
            }
        })
    }

    /**
     * Reverses onInitialize and createAvailableHints: it closes the panel handles, releases the
     * hints and removes the video capture callback before the base class deinitializes.
     */
    override fun onDeinitialize() {
        if(!suggestionHintHandles.isEmpty()) {
            for(handle in suggestionHintHandles) {
                Handle.close(handle)
            }
            suggestionHintHandles.clear()
        }
        if (!availableHints.isEmpty()) {
            for (hint in availableHints) {
                hint.release()
            }
            availableHints.clear()
        }
        videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateChangedCB)
        super.onDeinitialize()
    }

    @AccessOnDependencyThread
    internal fun onHintClosed(hint: SuggestionHint) {
        Log.d(TAG, "onHintClosed() - Hint : "+ hint)
        blockedHints.add(hint)
        pendingOperation = EventTracker.CameraSmartActivity.CLICK_CLOSE_RECOMMENDATION.value
        updateHint(true)
    }

    @AccessOnDependencyThread
    internal fun onHintReceived(hint: SuggestionHint) {
        Log.d(TAG, "onHintReceived() - Hint : "+ hint)
        pendingOperation = EventTracker.CameraSmartActivity.CLICK_RECEIVE_RECOMMENDATION.value
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateChangedCB)

        activity.addCallback(OnePlusCamera.PROP_IS_DEBUG_MODE, object: PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                createVisualDebugItems()
            }
        })
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.SEND, CaptureModeManager::class.java, callback = object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                (component as CaptureModeManager).apply {
                    // Forwards capture mode changes to onCaptureModeChanged.
                    addCallback(CaptureModeManager.PROP_CAPTURE_MODE, { source, key, e -> this@SmartHint.onCaptureModeChanged(source, key, e)})
                    this@SmartHint.captureModeManager = this
                    // Setting the manager can make isEnabled() true for the first time, so the
                    // camera is bound and hints are evaluated right away.
                    if (this@SmartHint.isEnabled()) {
                        updateCameraSettings()
                        updateSmartHintUiOperation.schedule()
                        updateHint(true)
                    }
                }
            }
        })

        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, BottomHintPanel::class.java,
            callback = object :ComponentSearchCallback<Any> {
                override fun onComponentFound(component: Any) {
                    val panel = component as BottomHintPanel
                    bottomHintPanel = panel

                    // Covers hints created before the panel was found; if createAvailableHints
                    // already added them, isHintAdded prevents duplicates.
                    if(!isHintAdded && !availableHints.isEmpty()) {
                        for (hint in availableHints) {
                            panel.addHint(hint)
                        }
                    }
                }
            })

        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, VisualDebugView::class.java,
            callback = object : ComponentSearchCallback<Any> {
                override fun onComponentFound(component: Any) {
                    visualDebugPreview = component as VisualDebugView
                    createVisualDebugItems()
                }
            })

        if(isEnabled()) {
            updateHint()
            updateSmartHintUi()
        }
    }

    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, newRotation: Rotation) {
        super.onRotationChanged(prevRotation, newRotation)
        if(!isEnabled()) {
            return
        }
        // The comparison with false means a null property value is treated as ready.
        if (activity[OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY] == false) {
            Log.d(TAG, "onRotationChanged() - Wait for capture ui layout ready")
            return
        }
        updateSmartHintUi()
    }

    @AccessOnDependencyThread
    private fun resetBlockedHints() {
        blockedHints.clear()
    }

    @AccessOnDependencyThread
    private fun trackSmartEvent() {
        if(pendingHintType == 0) return
        val params = Bundle()
        params.putInt("activity", pendingOperation)
        params.putInt("type", pendingHintType)
        eventTracker?.logEvent("Camera.Smart", params)

        pendingOperation = EventTracker.CameraSmartActivity.NO_OPERATION.value
        pendingHintType = 0
    }

    @AccessOnDependencyThread
    private fun updateCameraSettings() {
        val newCamera = if(isEnabled()) camera else null
        if(newCamera == activeCamera) {
            return
        }

        Log.d(TAG, "updateCameraSettings() - Next camera : ", newCamera)
        if(activeCamera != null) {
            // Closing the handle set releases the enable() handles and the callbacks of the
            // previous suggestion cameras before new ones are taken.
            cameraOperationHandles.close()
            nightHint?.unbindSuggestionCamera()
            portraitHint?.unbindSuggestionCamera()
            wideLandscapeHint?.unbindSuggestionCamera()
            nightSuggestionCamera = null
            portraitSuggestionCamera = null
            wideLandscapeSuggestionCamera = null
            sceneDetectionCamera?.removeCallback(SceneDetectionCamera.PROP_SCENES, sceneChangedCallback)
            sceneDetectionCamera = null
            visualDebugScenesHandle.close()
            visualDebugBokehHandle.close()
            visualDebugNightHandle.close()
            visualDebugWideLandscapeHandle.close()
            activeCamera = null
        }

        if(newCamera != null) {
            // A fresh set is needed because the previous one was closed during teardown.
            cameraOperationHandles = HandleSet()
            for(suggestionCameraClass in SUGGESTION_CAMERAS) {
                val handle: Handle?
                var suggestionCamera = newCamera?.asInterface(suggestionCameraClass)
                if(suggestionCamera != null) {
                    // Enable all SuggestionCamera
                    handle = suggestionCamera.enable()
                    cameraOperationHandles.addHandle(handle)
                    // The class decides which hint gets bound and which typed field is stored.
                    if(suggestionCameraClass == NightSuggestionCamera::class.java) {
                        nightHint?.bindSuggestionCamera(suggestionCamera)
                        nightSuggestionCamera = suggestionCamera as NightSuggestionCamera
                    } else if(suggestionCameraClass == BokehSuggestionCamera::class.java) {
                        portraitHint?.bindSuggestionCamera(suggestionCamera)
                        portraitSuggestionCamera = suggestionCamera as BokehSuggestionCamera
                    }else if(suggestionCameraClass == WideLandscapeSuggestionCamera::class.java) {
                        wideLandscapeHint?.bindSuggestionCamera(suggestionCamera)
                        wideLandscapeSuggestionCamera = suggestionCamera as WideLandscapeSuggestionCamera
                    }
                }else{
                    Log.w(TAG, "updateCameraSettings() - Cannot find suggestion camera : " + suggestionCameraClass)
                    // Skipping here also skips the callback registration, which needs a non-null
                    // interface.
                    continue
                }
                // A suggested-flag change uses the non-immediate updateHint path, so a new
                // suggestion must stay stable before its toast appears.
                val suggestedCallback = object: PropertyChangedCallback<Boolean> {
                    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                        updateSmartHintUiOperation.schedule()
                        updateHint()
                    }
                }
                suggestionCamera.addCallback(SuggestionCamera.PROP_IS_SUGGESTED, suggestedCallback)

                // Routes each debug message to the debug item matching the interface this callback
                // was registered on.
                val debugMessageCallback = object: PropertyChangedCallback<String> {
                    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<String>, args: PropertyChangeEventArgs<String>) {
                        when(suggestionCameraClass){
                            NightSuggestionCamera::class.java-> visualDebugPreview?.updateItem(visualDebugNightHandle, args.newValue)
                            BokehSuggestionCamera::class.java -> visualDebugPreview?.updateItem(visualDebugBokehHandle, args.newValue)
                            WideLandscapeSuggestionCamera::class.java -> visualDebugPreview?.updateItem(visualDebugWideLandscapeHandle, args.newValue)
                        }
                    }
                }
                suggestionCamera.addCallback(SuggestionCamera.PROP_DEBUG_MESSAGE, debugMessageCallback)

                // Closing the handle set on the next camera change removes both callbacks again.
                cameraOperationHandles.addHandle(SimpleHandle("SuggestionCallbacks") {
                    suggestionCamera.removeCallback(SuggestionCamera.PROP_IS_SUGGESTED, suggestedCallback)
                    suggestionCamera.removeCallback(SuggestionCamera.PROP_DEBUG_MESSAGE, debugMessageCallback)
                })

                // An interface that is already suggested at bind time raises no change event, so
                // hints are evaluated immediately.
                if(suggestionCamera.isSuggested) {
                    updateSmartHintUiOperation.schedule()
                    updateHint()
                }

                Log.d(TAG, "updateCameraSettings() - Camera : " + suggestionCamera + ", suggestion : " + suggestionCamera.isSuggested + ", enabled : " + suggestionCamera.isEnabled)
            }

            // Scene detection is optional; when present, its scene changes only feed the debug
            // view.
            sceneDetectionCamera = newCamera?.asInterface(SceneDetectionCamera::class.java)?.also {
                it.addCallback(SceneDetectionCamera.PROP_SCENES, sceneChangedCallback)
            }

            // Rebuilds the debug items so they show the newly bound interfaces.
            createVisualDebugItems()

            // Assigned last, so the early-return comparison only matches a camera whose binding
            // has finished.
            activeCamera = newCamera
        }
    }

    @AccessOnDependencyThread
    private fun updateHint(immediate: Boolean = false) {
        if(!isEnabled()) {
            Log.d(TAG, "updateHint() - Close hint")
            closeHint()
            updateSmartHintUiOperation.reschedule()
            return
        }

        val previousHint = currentHint

        // Check if current suggestion hint should be closed
        currentHint?.let {
            if(!it.isSuggested || blockedHints.contains(it)) {
                closeHint()
            }
        }

        // Check the new suggested hint
        for (hint in availableHints) {
            if(blockedHints.contains(hint)) {
                continue
            }
            if(hint.isSuggested){
                currentHint = hint
            }
            Log.d(TAG, "updateHint() - Hint : " + hint.name+ ", Suggestion : " + hint.isSuggested)
        }

        // Only an actual change of hint touches the schedule, so repeated suggestion events for
        // the same hint do not postpone it.
        if (currentHint != previousHint) {
            Log.d(TAG, "updateHint() - Old hint : " + previousHint?.name+ ", new hint : " + currentHint?.name )
            if (immediate) {
                Log.d(TAG, "updateHint() - Show immediately : " + currentHint?.name )
                updateSmartHintUiOperation.reschedule()
            } else {
                previousHint?.let {
                    Log.d(TAG, "updateHint() - Hide old hint after min visible time is reached : " + currentHint?.name)
                    // Time left for the old toast to reach its minimum visible time; when a new
                    // hint also exists, the stable-time reschedule below runs after this one.
                    val delay = HINT_TOAST_MIN_VISIBLE_TIME - (SystemClock.elapsedRealtime() - lastHintToastVisibleTime)
                    updateSmartHintUiOperation.reschedule(if (delay >= 0) delay else 0)
                }
                currentHint?.let {
                    Log.d(TAG, "updateHint() - Show new hint after stable time is reached : " + currentHint?.name)
                    updateSmartHintUiOperation.reschedule(HINT_STABLE_TIME)
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateSmartHintUi() {
        updateSmartHintUiOperation.cancel()
        if (activity[OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY] == false) {
            Log.d(TAG, "updateSmartHintUi() - Wait for capture ui layout ready")
            return
        }
        // Delay to update the Smart Hint UI when App was paused
        var isDelayUpdate = (SystemClock.elapsedRealtime() - lastResumeTime) < DELAY_SHOW_HINT
        if(isDelayUpdate) {
            updateSmartHintUiOperation.schedule(DELAY_SHOW_HINT.toLong())
        }

        if(isEnabled() && activity[BaseActivity.PROP_IS_RUNNING] && !isDelayUpdate) {
            if (activity[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE] != OperationState.STOPPING
                && activity[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE] != OperationState.PREPARING) {
                if (currentHint == null) {
                    changeUiMode(UiMode.NONE)
                } else {
                    if (isCapturingVideo) {
                        changeUiMode(UiMode.NONE)
                    } else {
                        changeUiMode(UiMode.HINT_TOAST_UI)
                    }
                }
            } else {
                changeUiMode(UiMode.NONE)
            }
        } else {
            changeUiMode(UiMode.NONE)
        }

        Log.d(TAG, "updateSmartHintUi() - UI mode : " + uiMode)
        when (uiMode) {
            UiMode.HINT_TOAST_UI -> {
                // Opens only on the transition into a visible toast and stamps the time used for
                // the minimum visible time.
                if (currentHint != null && !isHintToastVisible) {
                    Log.d(TAG, "updateSmartHintUi() - Show hint toast")
                    currentHint!!.open(true)
                    lastHintToastVisibleTime = SystemClock.elapsedRealtime()
                    isHintToastVisible = true
                }
            }
            else -> {
                if (isHintToastVisible) {
                    Log.d(TAG, "updateSmartHintUi() - Hide hint toast")
                    // closeHint sets pendingHintType from the hint being closed, so
                    // trackSmartEvent must run after it to report the right type.
                    closeHint(true)
                    isHintToastVisible = false
                    trackSmartEvent()
                }
            }
        }
    }

    // Callback for when the scene in the viewfinder is changed
    private val sceneChangedCallback = object : PropertyChangedCallback<List<SceneDetectionCamera.Scene>> {
        // Only feeds the debug view, drawing the scene list in magenta while debug mode is on;
        // scenes do not affect hint selection.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<SceneDetectionCamera.Scene>>, args: PropertyChangeEventArgs<List<SceneDetectionCamera.Scene>>) {
            // Visual debug
            if (isDebugMode) { visualDebugScenesHandle?.let { visualDebugPreview?.updateItem(it, args.newValue.toString(), color = Color.MAGENTA)}}
        }
    }

    // Callback for video capture state changed
    private val videoCaptureStateChangedCB = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        // Any capture state change refreshes the UI, which hides the toast while video is being
        // captured. After leaving STOPPING, hints are re-evaluated immediately so the toast can
        // return without the stable-time wait.
        override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
            updateSmartHintUiOperation.schedule()

            if (args.oldValue == VideoCaptureController.CaptureState.STOPPING) {
                updateHint(true)
            }
        }
    }
}
