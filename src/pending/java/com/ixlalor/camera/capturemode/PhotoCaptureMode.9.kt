package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.selectCameraPreviewResolutionPropertyKey
import com.ixlalor.camera.showToast
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.isCollapsingOrCollapsed
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.MacroActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.isIconEnabled
import com.ixlalor.camera.ui.actionpanel.isSelected
import com.ixlalor.util.Feature

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    // Enumeration for long-press behavior.
    private enum class LongPressBehavior {
        NONE,
        BURST_PHOTO,
        QUICK_VIDEO
    }

    // Internal fields.
    private var useFrontUltraWide = false
    private var isFrontCameraAutoSwitchEnabledByRotation = false
    private var isUWFrontCameraHintEnabled = false
    private var blurlessCamera: BlurlessCamera? = null
    private var bindingCamcorderHandle: Handle? = null
    private var cameraLensFacing: CameraInfo.LensFacing? = null
    private lateinit var enabledMacroCameraChangedCallback: PropertyChangedCallback<Boolean>
    private var exposureControlCamera: ExposureControlCamera? = null
    private var faceDetectionCamera: FaceDetectionCamera? = null
    private lateinit var facesChangedCallback: PropertyChangedCallback<List<FaceDetectionCamera.Face>>
    private var filterActionItem: SimpleActionItem<*>? = null
    private var filterCamera: FilterCamera? = null
    private var filterPanel: FilterPanel? = null
    private var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureDisabledToastHandle: Handle? = null
    private var hdrCamera: OPHdrCamera? = null
    private var isAutoMacroEnabled = false
    private var isFilterSetupAgainNeeded = false
    private var isQuickVideoRecordingResolutionChangeCBAdded = false
    private lateinit var quickVideoRecordingResolutionSelector: QuickVideoRecordingResolutionSelector
    private var quickVideoRecordingResolutionSelectorHandle: Handle? = null
    private lateinit var luxIndexChangedCallback: PropertyChangedCallback<Float>
    private var macroCamera: MacroCamera? = null
    private var macroSuggestionCamera: MacroSuggestionCamera? = null
    private var macroSuggestionHandle: Handle? = null
    private lateinit var macroSuggestionChangedCallback: PropertyChangedCallback<Boolean>
    private var mfnrCamera: MfnrCamera? = null
    private var nightCamera: NightCamera? = null
    private var previewFrameCamcorder: PreviewFrameCamcorder? = null
    private lateinit var previewResolutionChangedCB: PropertyChangedCallback<Resolution>
    private lateinit var videoCaptureStateCallback: PropertyChangedCallback<VideoCaptureController.CaptureState>

    // Called when attaching to camera
    @AccessOnDependencyThread
    protected override fun onAttachToCamera(camera: Camera): Boolean {
        // call super
        val prevLensFacing = this.cameraLensFacing
        // The previous facing is captured before being overwritten so the reset block below can
        // compare the two. On the first attach the previous value is null, so any non-null facing
        // counts as a switch and the resets run.
        this.cameraLensFacing = camera.lensFacing
        super.onAttachToCamera(camera)

        // update HDR from settings
        this.updateHdrFromSettings()

        // reset features after switching between front and back cameras
        if (prevLensFacing != camera.lensFacing) {
            // Entering the back camera clears settings kept for the front camera, and the reverse
            // below. Each reset is gated by its own feature flag.
            if (camera.isBackCamera) {
                if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_FRONT.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset front full size picture")
                    this.settings.set("EnableFullSizePicture.Front", false)
                }
                if (FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_FRONT.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset front camera filter")
                    this.settings.set("Filter.Front", null)
                }
            } else if (camera.isFrontCamera) {
                if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_BACK.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset back full size picture")
                    this.settings.set("EnableFullSizePicture.Back", false)
                }
                if (FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset back camera filter")
                    this.settings.set("Filter.Back", null)
                }
            }
            // Scene enhancement is re-enabled on a facing switch only when the new camera can take
            // it. The persisted "disabled" setting is cleared first so it agrees with the enabled
            // feature camera.
            if (FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_SWITCHING_LENS_FACING.isTrue && this.canEnableSceneEnhancementCamera()) {
                Log.d(TAG, "onAttachToCamera() - Reset scene enhancement")
                this.settings.set("PhotoCaptureMode.IsSceneEnhancementDisabled", false)
                this.enableSimpleFeatureCamera(SceneEnhancementCamera::class.java, 0)
            }
        }

        // reset front ultra-wide camera status
        if (camera.isNotFrontCamera) {
            // The front ultra-wide state applies only to front cameras. Any other camera restores
            // the defaults and cancels a pending rotation-driven front camera switch.
            this.useFrontUltraWide = false
            this.isFrontCameraAutoSwitchEnabledByRotation = FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
            this.isUWFrontCameraHintEnabled = true
            this.switchBetweenFrontCamerasByRotationOperation.cancel()
        }

        // prepare to update UI for zoom factors changed
        this.supportedDiscreteZoomFactors.clear()

        // re-bind camcorder
        this.updateLongPressBehaviorFromSettings()
        // Both settings are refreshed before the long-press behavior is read, so the branch below
        // sees current values.
        this.updateAutoMacroFromSettings()
        val camcorder = camera.asInterface(PreviewFrameCamcorder::class.java)
        if (camcorder != null) {
            val defaultBehavior = this.defaultLongPressBehavior
            // An unset setting falls back to the mode's default behavior. Every non-QUICK_VIDEO
            // value, including NONE and BURST_PHOTO, takes the tear-down branch.
            val behavior = this.settings.getEnum("LongPressBehavior", LongPressBehavior::class.java, defaultBehavior)
            when (behavior) {
            // quick video recording
                LongPressBehavior.QUICK_VIDEO -> {
                    // bind preview frame camcorder
                    if (this.bindingCamcorderHandle.isInvalid()) {
                        // Binding happens only while the handle is invalid, so repeated attaches
                        // keep a single binding.
                        Log.d(TAG, "onAttachCamera() - Bind preview frame camcorder")
                        this.bindingCamcorderHandle = this.onePlusCamera.bindCamcorder(camcorder)
                    }

                    // setup quick video recording resolution selector
                    this.resolutionManager?.let { resolutionManager ->
                        // set/refresh resolution selector
                        if (this.quickVideoRecordingResolutionSelectorHandle.isInvalid()) {
                            // The selector is installed once. Later attaches only ask it to
                            // recompute resolutions for the new camera.
                            Log.d(TAG, "onAttachCamera() - Set quick video recording resolution selector")
                            this.quickVideoRecordingResolutionSelectorHandle = resolutionManager.setResolutionSelector(MediaType.VIDEO, this.quickVideoRecordingResolutionSelector)
                        } else {
                            this.quickVideoRecordingResolutionSelector.invalidateMediaResolutions()
                        }

                        // listen to preview resolution changing
                        if (!this.isQuickVideoRecordingResolutionChangeCBAdded) {
                            // This flag keeps the preview-resolution callback from being
                            // registered more than once across attaches. The tear-down branch
                            // clears it.
                            resolutionManager.addCallback(resolutionManager.selectCameraPreviewResolutionPropertyKey(MediaType.PHOTO), this.previewResolutionChangedCB)
                            this.isQuickVideoRecordingResolutionChangeCBAdded = true
                        }
                    }

                    // listen to state of video capture controller
                    this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateCallback)

                    // enable camcorder
                    Log.d(TAG, "onAttachCamera() - Enable preview frame camcorder")
                    // The camcorder is enabled only after its binding, selector and callbacks are
                    // in place.
                    camcorder.isEnabled = true
                }
                else -> {
                    // unbind preview frame camcorder
                    this.bindingCamcorderHandle = this.bindingCamcorderHandle.close()

                    // reset quick video recording resolution selector
                    this.quickVideoRecordingResolutionSelectorHandle = this.quickVideoRecordingResolutionSelectorHandle.close()

                    // stop listening to state of video capture controller
                    this.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateCallback)

                    // reset preview resolution change callback
                    if (this.isQuickVideoRecordingResolutionChangeCBAdded) {
                        // The flag is cleared only when a resolution manager exists to remove the
                        // callback from. Otherwise it stays set, and the callback is not added
                        // again.
                        this.resolutionManager?.let {
                            it.removeCallback(it.selectCameraPreviewResolutionPropertyKey(MediaType.PHOTO), this.previewResolutionChangedCB)
                            this.isQuickVideoRecordingResolutionChangeCBAdded = false
                        }
                    }

                    // disable camcorder
                    camcorder.isEnabled = false
                }
            }
        }
        // The camcorder is stored even when null, so a camera without one clears any reference
        // left from earlier.
        this.previewFrameCamcorder = camcorder

        // listen to faces
        if (camera.isFrontCamera) {
            // Face tracking is hooked up only for front cameras. For other cameras the field keeps
            // its earlier value.
            this.faceDetectionCamera = camera.asInterface(FaceDetectionCamera::class.java)?.also {
                it.addCallback(FaceDetectionCamera.PROP_FACES, this.facesChangedCallback)
            }
        }

        // setup other cameras
        this.blurlessCamera = camera.asInterface(BlurlessCamera::class.java)
        this.exposureControlCamera = camera.asInterface(ExposureControlCamera::class.java)?.also {
            it.addCallback(ExposureControlCamera.PROP_LUX_INDEX, this.luxIndexChangedCallback)
        }
        this.filterCamera = camera.asInterface(FilterCamera::class.java)?.also {
            // The enable handle is collected with this attachment's resources instead of being
            // held in a field.
            this.cameraAttachingResources += it.enable()
        }
        this.hdrCamera = camera.asInterface(OPHdrCamera::class.java)
        this.mfnrCamera = camera.asInterface(MfnrCamera::class.java)
        this.nightCamera = camera.asInterface(NightCamera::class.java)
        // enable auto night mode
        if (FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            this.nightCamera?.let { nightCamera ->
                if (nightCamera.supportedModes.contains(NightCamera.Mode.AUTO)) {
                    Log.d(TAG, "onEnter() - Enable auto night mode")
                    nightCamera.mode = NightCamera.Mode.AUTO
                }
            }
        }
        // The suggestion handle goes both into the attachment resources and into its own field, so
        // it can be reached on its own later.
        this.macroSuggestionCamera = camera.asInterface(MacroSuggestionCamera::class.java)?.also {
            // enabled macro suggestion
            this.cameraAttachingResources += it.enable().also { handle ->
                this.macroSuggestionHandle = handle
            }
            // listen to changing of suggestion
            it.addCallback(SuggestionCamera.PROP_IS_SUGGESTED, this.macroSuggestionChangedCallback)
        }

        // enable quick-snapshot camera unless full-size picture or macro camera is enabled
        if (!this.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java) && !this.isSimpleFeatureCameraEnabled(MacroCamera::class.java)) {
            // Quick snapshot is skipped while full-size picture or macro is enabled.
            this.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
        }

        // monitor MacroCamera to update UI
        this.macroCamera?.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledMacroCameraChangedCallback)

        // setup filter panel
        this.setupFilterPanel(this.isFilterSetupAgainNeeded)
        // This is cleared only after setupFilterPanel has read it.
        this.isFilterSetupAgainNeeded = false

        // apply filter
        this.applyFilter()

        // update UI
        this.scheduleUpdateUI(5888L)

        // complete
        return true
    }

    // Called when action item clicked
    @AccessOnDependencyThread
    protected override fun <TData> onActionItemClick(item: ActionItem<TData>) {
        // By default any click collapses the filter panel. Only the filter item's own branch, or
        // its early return, leaves the panel alone.
        var collapseFilterPanel = true
        when {
        // full-size picture
            item is FullSizePictureActionItem || (item is FullSizePictureActionItem.SubItem && !item.isSelected) -> {
                if (!item.isIconEnabled) {
                    // The toast handle is kept in a field.
                    this.fullSizePictureDisabledToastHandle = this.onePlusCamera.showToast(R.string.full_size_picutre_disabled)
                } else (this.camera?.asInterface(ZoomCamera::class.java))?.let { camera ->
                    // decide front / back full size picture camera
                    val fsPictureCamera = this.decideTargetFullSizePictureCamera(camera.zoom)
                    if (fsPictureCamera != null) {
                        // save enabling state to settings
                        when {
                            // The saved value is the opposite of the current enabled state,
                            // written before the toggle. It matches the state after
                            // toggleFullSizePicture.
                            fsPictureCamera.isBackCamera -> this.settings.set("EnableFullSizePicture.Back", !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
                            fsPictureCamera.isFrontCamera -> this.settings.set("EnableFullSizePicture.Front", !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
                            else -> {}
                        }
                        // enable/disable
                        if (fsPictureCamera.lensType != CameraInfo.LensType.MULTIPLE) {
                            // For a single-lens target the preview is suspended, because the
                            // camera is invalidated after the toggle. A multi-lens target is
                            // toggled without suspending.
                            this.onePlusCamera.suspendCameraPreview {
                                this.toggleFullSizePicture(fsPictureCamera)
                                this.invalidateCamera()
                                OperationResult.SUCCEEDED
                            }
                        } else {
                            this.toggleFullSizePicture(fsPictureCamera)
                        }
                    }
                }
            }
        // macro
            item is MacroActionItem -> {
                // The auto-switch event is raised before isAutoMacroEnabled is cleared, because
                // the check reads it. The event reports a manual toggle and, when one is present,
                // the first detected scene whose type is not NONE.
                if (this.isSimpleFeatureCameraEnabled(this.macroCamera) && this.isAutoMacroEnabled) {
                    this.raise(EVENT_AUTO_SWITCHED_TO_MACRO, this.camera?.asInterface(SceneDetectionCamera::class.java)?.let {
                        it.scenes.find { scene ->
                            scene.type != SceneDetectionCamera.SceneType.NONE
                        }?.let { scene ->
                            AutoFeatureEventArgs(isManuallyToggled = true, focusingSceneType = scene.type)
                        }
                    } ?: AutoFeatureEventArgs(isManuallyToggled = true))
                }
                // Any manual macro tap turns auto macro off, whether macro was on or off.
                this.isAutoMacroEnabled = false
                this.macroCamera?.also {
                    // only if currentCamera is macroCamera, and macroCamera is belong to multiCameras
                    if (this.camera == it && it.isMultiLenses) {
                        // If the current camera is the macro camera and has multiple lenses, macro
                        // is toggled in place. Any other case suspends the preview and invalidates
                        // the camera.
                        this.toggleMacro()
                    } else {
                        this.onePlusCamera.suspendCameraPreview {
                            this.toggleMacro()
                            this.invalidateCamera()
                            OperationResult.SUCCEEDED
                        }
                    }
                }
                collapseFilterPanel = true
            }
        // filter
            item === this.filterActionItem -> {
                // prevent showing filter panel while capturing
                if (this.isCapturing) {
                    // Returning here also skips the final collapse, so the panel keeps its current
                    // state while capturing.
                    return
                }
                // expand or collapse filter panel
                this.filterPanel?.let {
                    if (it.isCollapsingOrCollapsed)
                        it.expand()
                    else
                        it.collapse()
                }
                // The filter branch has already expanded or collapsed the panel, so the final
                // collapse must not undo it.
                collapseFilterPanel = false
            }
            else -> {
                super.onActionItemClick(item)
                collapseFilterPanel = true
            }
        }

        // collapse filter panel
        if (collapseFilterPanel) {
            this.filterPanel?.collapse()
        }
    }

    companion object {
        private val EVENT_AUTO_SWITCHED_TO_MACRO: EventKey<AutoFeatureEventArgs> = EventKey("AutoSwitchedToMacro", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)
        private val FEATURE_ENABLE_AUTO_NIGHT_MODE = Feature.create("PhotoCaptureMode.EnableAutoNightMode")
        private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Back")
        private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Front")
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Back")
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Front")
        private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_SWITCHING_LENS_FACING = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenSwitchingLensFacing")
        private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")
    }
}
