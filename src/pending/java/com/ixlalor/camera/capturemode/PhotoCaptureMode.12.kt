package com.ixlalor.camera.capturemode

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.isLaunchingByNewStartMode
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.camera.ui.ShutterEffect
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanelImpl
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import java.util.HashSet

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    // Constants
    companion object {
        /**
         * Feature enabling auto night mode.
         */
        private val FEATURE_ENABLE_AUTO_NIGHT_MODE: Feature = Feature.create("PhotoCaptureMode.EnableAutoNightMode")
    }

    // Private fields
    private var m_BlurlessCamera: BlurlessCamera? = null
    private var m_BurstPictureCountHintPanel: HintPanel? = null
    private var m_ExposureControlCamera: ExposureControlCamera? = null
    private var m_FaceDetectionCamera: FaceDetectionCamera? = null
    private var m_FilterCamera: FilterCamera? = null
    private var m_FullSizePictureCamera: FullPictureSizeCamera? = null
    private var m_HdrCamera: OPHdrCamera? = null
    private var m_InfraredCamera: InfraredCamera? = null
    private var m_MacroCamera: MacroCamera? = null
    private var m_MacroSuggestionCamera: MacroSuggestionCamera? = null
    private var m_MfnrCamera: MfnrCamera? = null
    private var m_MonoCamera: MonoCamera? = null
    private var m_NightCamera: NightCamera? = null
    private var m_PreviewFrameCamcorder: PreviewFrameCamcorder? = null
    private var m_ShutterEffect: ShutterEffect? = null
    private var m_TutorialUIContainer: ViewGroup? = null
    private var m_ZoomControl: ZoomControl? = null
    private var m_ZoomGestureControl: ZoomGestureControl? = null
    private var m_BindingCamcorderHandle: Handle? = null
    private var m_BurstDisabledToastHandle: Handle? = null
    private var m_BurstPictureCountHint: SimpleHint? = null
    private var m_BurstPictureCountHintHandle: Handle? = null
    private var m_FilterItemsSetupHandle: Handle? = null
    private var m_FlashDisabledToastHandle: Handle? = null
    private var m_FullSizePictureDisabledToastHandle: Handle? = null
    private var m_MacroSuggestionHandle: Handle? = null
    private var m_QuickVideoRecordingResolutionSelectorHandle: Handle? = null
    private var m_UseFrontUltraWide: Boolean = false
    private val m_SelectedCameras: CameraLensFacingMap<HashSet<Camera>> = CameraLensFacingMap()
    /**
     * Hint hiding for "MacroControl" is locked while the macro camera is enabled and unlocked when
     * it is disabled.
     */
    private val m_EnabledMacroCameraChangedCallback = PropertyChangedCallback<Boolean> { _, _, e ->
        setIsHintHidingLocked(this@PhotoCaptureMode.configuration, "MacroControl", e.newValue)
    }
    private val m_FacesChangedCallback = PropertyChangedCallback<List<FaceDetectionCamera.Face>> { _, _, _ -> this@PhotoCaptureMode.scheduleUpdateUI(UPDATE_CAPTURE_BUTTON) }
    /**
     * Lux index changes refresh the zoom UI only while this mode is entering or entered.
     */
    private val m_LuxIndexChangedCallback = PropertyChangedCallback<Float> { _, _, _ ->
        if (this@PhotoCaptureMode.isEnteringOrEntered)
            this@PhotoCaptureMode.scheduleUpdateUI(UPDATE_ZOOM_UI)
    }
    /**
     * Only a new suggestion, not its withdrawal, triggers a filter panel refresh.
     */
    private val m_MacroSuggestionChangedCallback = PropertyChangedCallback<Boolean> { _, _, e ->
        if (e.newValue && this@PhotoCaptureMode.isEnteringOrEntered)
            this@PhotoCaptureMode.scheduleUpdateUI(UPDATE_FILTER_PANEL)
    }

    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Handles bound to the preview frame camcorder are closed before the camcorder is disabled
        // and released, so nothing keeps using it after detach.
        if (m_PreviewFrameCamcorder != null) {
            m_BindingCamcorderHandle = close(m_BindingCamcorderHandle)
            m_QuickVideoRecordingResolutionSelectorHandle = close(m_QuickVideoRecordingResolutionSelectorHandle)
            Log.d(TAG, "onDetachFromCamera() - Disable preview frame camcorder")
            m_PreviewFrameCamcorder!!.isEnabled = false
            m_PreviewFrameCamcorder = null
        }
        // Callbacks are removed before the camera references are dropped so that property changes
        // on the detached camera no longer reach this mode.
        if (m_MacroCamera != null)
            m_MacroCamera!!.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, m_EnabledMacroCameraChangedCallback)
        if (m_MacroSuggestionCamera != null)
            m_MacroSuggestionCamera!!.removeCallback(SuggestionCamera.PROP_IS_SUGGESTED, m_MacroSuggestionChangedCallback)
        m_BlurlessCamera = null
        if (m_ExposureControlCamera != null)
            m_ExposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_LUX_INDEX, m_LuxIndexChangedCallback)
        m_ExposureControlCamera = null
        if (m_FaceDetectionCamera != null)
            m_FaceDetectionCamera!!.removeCallback(FaceDetectionCamera.PROP_FACES, m_FacesChangedCallback)
        m_FaceDetectionCamera = null
        m_FilterCamera = null
        m_HdrCamera = null
        m_MfnrCamera = null
        // The night camera is reset to OFF and released only when auto night mode is enabled.
        if (FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            if (m_NightCamera != null)
                m_NightCamera!!.mode = NightCamera.Mode.OFF
            m_NightCamera = null
        }
        // Toasts shown for the detached camera are dismissed so they do not outlive it.
        m_BurstDisabledToastHandle = close(m_BurstDisabledToastHandle)
        m_FlashDisabledToastHandle = close(m_FlashDisabledToastHandle)
        m_FullSizePictureDisabledToastHandle = close(m_FullSizePictureDisabledToastHandle)
        scheduleUpdateUI(4096L)
        // The macro suggestion is closed before the base class finishes detaching.
        m_MacroSuggestionHandle = close(m_MacroSuggestionHandle)
        super.onDetachFromCamera(camera)
    }

    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // Call super
        val result = super.onEnter(prevCaptureMode, flags)
        // On failure the hint is not added; any other result is passed through unchanged.
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED
        // Show burst picture count hint
        if (m_BurstPictureCountHintPanel != null)
            m_BurstPictureCountHintHandle = m_BurstPictureCountHintPanel!!.addHint(m_BurstPictureCountHint)
        return result
    }

    /**
     * Checks whether specified camera can be selected in this mode.
     *
     * @param camera Camera.
     * @param flags  Selection flags, such as FLAG_SELECT_ENTERING_CAMERA or FLAG_SELECT_NEXT_CAMERA.
     * @return True if camera can be selected, false otherwise.
     */
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // Check selection flags
        val isVaTheCamera = flags and AbstractCaptureMode.FLAG_SELECT_ENTERING_CAMERA != 0
        val isNextCamera = flags and AbstractCaptureMode.FLAG_SELECT_NEXT_CAMERA != 0
        // When entering or switching to the next camera with full-size pictures on for that
        // facing, only the camera chosen by decideTargetFullSizePictureCamera passes; the
        // infrared, mono, macro and selection checks below are not reached.
        if (isVaTheCamera || isNextCamera) {
            when {
                isBackCamera(camera as CameraInfo) -> {
                    if (settings.getBoolean("EnableFullSizePicture.Back")) {
                        return decideTargetFullSizePictureCamera(camera) == camera
                    }
                }
                isFrontCamera(camera) -> {
                    if (settings.getBoolean("EnableFullSizePicture.Front")) {
                        return decideTargetFullSizePictureCamera(camera) == camera
                    }
                }
            }
        } else if (!isNextCamera && isSimpleFeatureCameraEnabled(m_FullSizePictureCamera)) {
            // Outside entering or next-camera selection, an enabled full-size picture camera takes
            // precedence over every other rule.
            return camera == m_FullSizePictureCamera
        }

        // Infrared, mono and macro cameras are pinned only when not moving to the next camera, so
        // switching can still leave them; infrared and mono are skipped under the new start mode.
        if (!isNextCamera) {
            val macroCamera = m_MacroCamera
            if (m_InfraredCamera != null && !isLaunchingByNewStartMode(onePlusCamera)) {
                // Infrared camera
                return camera == m_InfraredCamera
            } else if (m_MonoCamera != null && !isLaunchingByNewStartMode(onePlusCamera)) {
                // mono camera
                return camera == m_MonoCamera
            } else if (macroCamera != null && isEnabled(macroCamera)) {
                // Macro camera
                return camera == m_MacroCamera
            }
        }
        // Cameras whose lens facing has no selection entry are always rejected.
        val selectedCameras = m_SelectedCameras[camera.lensFacing]
        if (selectedCameras != null) {
            // With front ultra-wide in use, a front camera passes only if it was selected and is a
            // wide lens; special-mode-only cameras pass only in factory mode, and the base filter
            // is skipped.
            if (m_UseFrontUltraWide && isFrontCamera(camera as CameraInfo)) {
                return (selectedCameras.contains(camera) && camera.lensType == CameraInfo.LensType.WIDE
                        && !(camera.isSpecialModeOnly && !this.isFactoryMode))
            }
            // Otherwise the base filter must accept the camera, and it must also be among the
            // selected cameras for its facing unless in factory mode.
            return (super.onFilterCamera(camera, flags)
                    && (selectedCameras.contains(camera) || this.isFactoryMode))
        }
        return false
    }

    @AccessOnDependencyThread
    internal fun onFilterPanelItemChanged(item: FilterPanel.Item?) {
        // check state
        if (!isEnteringOrEntered)
            // Filter changes are ignored while the mode is not entering or entered.
            return
        // check filter setup completion
        if (isInvalid(m_FilterItemsSetupHandle))
            return
        // apply selected filter
        applyFilter()
    }

    @AccessOnDependencyThread
    override fun onFlashDisableActionItemClicked() {
        // check macro camera state
        val macroCamera = m_MacroCamera
        // With the macro camera enabled, a toast is shown instead of the base flash action.
        if (macroCamera != null && isEnabled(macroCamera)) {
            // Show toast
            m_FlashDisabledToastHandle = onePlusCamera.showToast(onePlusCamera.context.getString(R.string.macro_flash_disabled))
            return
        }
        super.onFlashDisableActionItemClicked()
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        // Call super
        super.onInitialize()

        // Find capture bar
        findComponent(this.get<ComponentOwner>(Component.PROP_OWNER),
                DispatcherPriority.DEFAULT, CaptureBar::class.java) { _ -> scheduleUpdateUI(1024L) }
        // Get filter panel
        findComponent(this.get<ComponentOwner>(Component.PROP_OWNER),
                DispatcherPriority.DEFAULT, FilterPanel::class.java) { filterPanel ->
            filterPanel.addCallback(FilterPanel.PROP_SELECTED_ITEM) { _, _, e -> onFilterPanelItemChanged(e.newValue) }
        }
        // Get top hint panel
        findComponent<TopHintPanelImpl>(this.get<ComponentOwner>(Component.PROP_OWNER), DispatcherPriority.DEFAULT, TopHintPanelImpl::class.java, { hintPanel ->
            m_BurstPictureCountHintPanel = hintPanel as HintPanel
            // Covers the case where the panel is found after onEnter already ran, so the hint is
            // still shown.
            if (isEnteringOrEntered)
                m_BurstPictureCountHintHandle = hintPanel.addHint(m_BurstPictureCountHint)
        })

        // Get zoom control
        findComponent(this.get<ComponentOwner>(Component.PROP_OWNER),
                DispatcherPriority.DEFAULT, ZoomControl::class.java) { zoomControl -> m_ZoomControl = zoomControl }
        // Get zoom gesture control
        findComponent(this.get<ComponentOwner>(Component.PROP_OWNER),
                DispatcherPriority.DEFAULT, ZoomGestureControl::class.java) { zoomGestureControl -> m_ZoomGestureControl = zoomGestureControl }
        // Get shutter effect
        findComponent(this.get<ComponentOwner>(Component.PROP_OWNER),
                DispatcherPriority.DEFAULT, ShutterEffect::class.java) { shutterEffect -> m_ShutterEffect = shutterEffect }

        // Listen to photo capture controller events
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE) { _, _, _ ->
            scheduleUpdateUI(1024L)
        }
        // Countdown changes refresh the capture button UI only while full-size picture mode is on.
        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED) { _, _, _ ->
            if (isSimpleFeatureCameraEnabled(m_FullSizePictureCamera))
                scheduleUpdateUI(1024L)
        }
        photoCaptureController.addCallback(PhotoCaptureController.PROP_SHUTTER_STATE) { _, _, _ ->
            scheduleUpdateUI(4096L)
        }
        // The burst picture count hint is closed once capture completes.
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED) { _, _, _ ->
            m_BurstPictureCountHint?.close()
        }
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_PICTURE_CAPTURED) { _, _, e -> this.onPictureCaptured(e) }
        // When the preview leaves the STARTED state while this mode is active, the macro
        // suggestion is closed.
        onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) { _, _, e ->
            if (e.oldValue == OperationState.STARTED && this.isEnteringOrEntered)
                m_MacroSuggestionHandle = close(m_MacroSuggestionHandle)
        }
        onePlusCamera.addCallback(OnePlusCamera.PROP_IS_READY_TO_CAPTURE) { _, _, e ->
            // show infrared tutorial
            val infraredCamera = m_InfraredCamera
            // The infrared tutorial appears only once capture is ready and the infrared camera is
            // enabled.
            if (e.newValue && infraredCamera != null && isEnabled(infraredCamera)) {
                showInfraredTutorial()
            }
        }
        onePlusCamera.registerKeyEventHandler(object : KeyEventHandler {
            override val isDependencyThread: Boolean
                get() = this@PhotoCaptureMode.isDependencyThread

            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
                // All keys are consumed while the tutorial overlay is visible so they do not act
                // on the camera behind it.
                return if (m_TutorialUIContainer != null && m_TutorialUIContainer!!.visibility == View.VISIBLE)
                    KeyEventResult.HANDLED
                else
                    KeyEventResult.IGNORE
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult {
                // Key-up follows the same rule as key-down so a press is never half-handled.
                return onKeyDown(keyCode, event)
            }
        })
    }
}
