package com.ixlalor.camera.capturemode

import android.animation.AnimatorSet
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.camcorder
import com.ixlalor.camera.isLaunchingByNewStartMode
import com.ixlalor.camera.hardware.camera2.MultiPictureShotJpegCamera
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FaceSuperResolutionCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.ObjectDetectionCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SuperClearCamera
import com.ixlalor.camera.next.hardware.SuperResolutionCamera
import com.ixlalor.camera.next.hardware.VividEffectCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.hasOpticalZoom
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.hardware.setZoom
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.util.Feature
import java.util.HashSet

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    companion object {
        private val EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA: EventKey<AutoFeatureEventArgs> = EventKey<AutoFeatureEventArgs>("AutoSwitchedToWideCamera", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)

        // Features
        private val FEATURE_ENABLE_FACE_SUPER_RESOLUTION_FRONT = Feature.create("PhotoCaptureMode.EnableFaceSuperResolution.Front")
        private val FEATURE_FRONT_CAMERA_AUTO_SWITCHING_DELAY = Feature.create("PhotoCaptureMode.FrontCameraAutoSwitchingDelay")
        private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleTranslateFactor")
        private val FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY = Feature.create("PhotoCaptureMode.UseFullSizeFrontCameraOnly")
        private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")

    }

    // Private members
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureSwitcher: ZoomSwitcher? = null
    internal var isQuickVideoRecordingTriggered = false
    internal var macroCamera: MacroCamera? = null
    private lateinit var quickVideoRecordingRippleLeft: ImageView
    private var quickVideoRecordingRippleLeftAnimatorSet: AnimatorSet? = null
    private lateinit var quickVideoRecordingRippleRight: ImageView
    private var quickVideoRecordingRippleRightAnimatorSet: AnimatorSet? = null
    private lateinit var tutorialDragLeftTextView: TextView
    private lateinit var tutorialDragRightTextView: TextView
    private var tutorialTextTranslation: Int = 0
    private var useFrontUltraWide = false
    private lateinit var fullSizePictureCameras: CameraLensFacingMap<HashSet<FullPictureSizeCamera>>
    private var initialZoom = Float.NaN
    internal var isAutoMacroEnabled = false
    /**
     * Check whether auto switching between front ultra wide and front normal camera is enabling or not.
     */
    private var isFrontCameraAutoSwitchEnabledByFaces = false
    private var isFrontCameraAutoSwitchEnabledByRotation = false
    private var isUWFrontCameraHintEnabled = false
    private var quickVideoRecordingResolutionSelectorHandle: Handle? = null
    private val selectedCameras = CameraLensFacingMap<HashSet<Camera>>()
    private val quickVideoRecordingResolutionSelector = QuickVideoRecordingResolutionSelector()

    // Called when reset camera zoom to default value
    @AccessOnDependencyThread
    override fun onResetToDefaultZoom(camera: Camera) {
        // Special case for macro camera and full-size picture
        if (isSimpleFeatureCameraEnabled(this.macroCamera) || isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
            // Macro and full-size picture cameras keep whatever zoom they set up, so no reset is
            // applied while either is enabled.
            return

        // Get default zoom
        var defaultZoom: Float? = null
        // Only the first selected camera for this lens facing gets an intent-driven or
        // carried-over default zoom; any other camera falls through to the base behaviour.
        if (this.selectedCameras[camera.lensFacing]?.first() == camera) {
            val zoomCamera = camera.asInterface(ZoomCamera::class.java)
            if (zoomCamera != null) {
                val intent = this.onePlusCamera.context.intent
                when (intent?.action) {
                    "com.ixlalor.camera.action.LAUNCH_IN_BEST_OPTICAL_ZOOM" -> {
                        // Falls back to 2.0x when the lens has no optical zoom or its optical
                        // range tops out at about 1x (upper <= 1.001), so the best-optical-zoom
                        // launch still lands on a telephoto-like zoom; otherwise uses the top of
                        // the optical range, e.g. an optical range up to 3.0 gives a default zoom
                        // of 3.0.
                        defaultZoom = if (!zoomCamera.hasOpticalZoom || zoomCamera.opticalZoomRange.upper <= 1.001f) 2.0f else zoomCamera.opticalZoomRange.upper
                    }

                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA -> {
                        var cameraMode: String? = null
                        val intent = this.onePlusCamera.context.intent
                        val bundle = intent?.extras
                        if (bundle != null) {
                            // The assistant extra is checked first and the generic camera-mode
                            // extra is only the fallback value when it is absent.
                            val CAMERA_MODE = "com.google.assistant.extra.CAMERA_MODE"
                            
                            cameraMode = bundle.getString(CAMERA_MODE,
                                    bundle.getString("android.intent.extra.CAMERA_MODE",
                                            null))
                        }
                        // Only the "WIDE_ANGLE" mode changes the zoom, to the lowest value of the
                        // zoom range; any other or missing mode leaves the default zoom unset.
                        if (cameraMode == "WIDE_ANGLE") {
                            defaultZoom = zoomCamera[ZoomCamera.PROP_ZOOM_RANGE].lower
                        }
                    }

                    "com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS" -> {
                        defaultZoom = zoomCamera.get(ZoomCamera.PROP_ZOOM_RANGE).lower
                    }
                }
                // The stored initial zoom is consumed once: it is reset to NaN after use, so later
                // resets on the same mode ignore it. An intent-derived zoom takes priority over
                // it.
                if (defaultZoom == null && !this.initialZoom.isNaN()) {
                    defaultZoom = this.initialZoom
                    this.initialZoom = Float.NaN
                }
                if (defaultZoom == null) {
                    val previousCaptureMode = this.previousCaptureMode
                    // A previous night mode that asks for a wide-lens reset makes this mode start
                    // at the lowest zoom instead of the base default.
                    if (previousCaptureMode is NightCaptureMode && previousCaptureMode.isResetToWideLensNeeded)
                        defaultZoom = zoomCamera[ZoomCamera.PROP_ZOOM_RANGE].lower
                }
                if (defaultZoom != null) {
                    Log.d(TAG, "onResetToDefaultZoom() - Default zoom: $defaultZoom")
                    zoomCamera.setZoom(defaultZoom)
                    return
                }
            }
        }
        // Reached whenever no default zoom was derived above, including for cameras without the
        // zoom interface.
        super.onResetToDefaultZoom(camera)
    }

    // Called when specific resolution manager was found
    @AccessOnDependencyThread
    override fun onResolutionManagerFound(resolutionManager: ResolutionManager) {
        // check state
        if (!this.isEnteringOrEntered)
            // Resolution managers can be reported while the mode is not active; the selector is
            // only installed while entering or entered.
            return

        // prepare quick video recording
        if (this.onePlusCamera.camcorder != null && this.quickVideoRecordingResolutionSelectorHandle.isInvalid) {
            Log.d(TAG, "onResolutionManagerFound() - Set quick video recording resolution selector")
            this.quickVideoRecordingResolutionSelectorHandle =
                    resolutionManager.setResolutionSelector(MediaType.VIDEO, this.quickVideoRecordingResolutionSelector)
        }
    }

    // Called when window rotation is changed
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        // The base class runs first, then the switchers are told about the new rotation with the
        // window rotation as their previous value.
        super.onRotationChanged(prevRotation, rotation)

        // update zoom switcher
        this.fullSizePictureSwitcher?.onRotationChanged(this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation)
        this.frontCameraZoomSwitcher?.onRotationChanged(this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation)


        // schedule switching between front cameras
        if (FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue)
            // Rescheduling restarts the delay on every rotation change, so quick successive
            // rotations trigger at most one switch after the last one.
            this.switchBetweenFrontCamerasByRotationOperation.reschedule(FEATURE_FRONT_CAMERA_AUTO_SWITCHING_DELAY.getLong())

    }

    // Called to save specific photo resolution to settings
    @AccessOnDependencyThread
    override fun onSavePhotoResolutionToSettings(camera: Camera, resolution: Resolution?): Boolean {
        // Returning false keeps a resolution chosen for full-size picture from being saved as the
        // normal photo resolution.
        if (isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
            return false
        return super.onSavePhotoResolutionToSettings(camera, resolution)
    }

    // Called to select initial camera when entering
    @AccessOnDependencyThread
    override fun onSelectEnteringCamera(currentCamera: Camera?): Camera? {
        if (isLaunchingByNewStartMode(this.onePlusCamera)) {
            when (this.startMode) {
                // Launch in normal front photo mode
                OnePlusCamera.StartMode.NORMAL_FRONT_PHOTO -> {
                    // disable all other simple feature first
                    this.disableFullSizePicture()
                    this.disableMacro()
                    // use ultra wide lens
                    if ("com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS_SELFIE" == this.onePlusCamera.context.intent?.action) {
                        // The ultra wide selfie request is honoured only when more than one front
                        // camera is selected; with one or none the normal front camera stays.
                        if ((this.selectedCameras[CameraInfo.LensFacing.FRONT]?.size ?: 0) > 1) {
                            Log.w(TAG, "onSelectEnteringCamera() - Use wide front camera")
                            this.useFrontUltraWide = true
                        }
                    }
                }
                // Launch in normal full-size photo mode
                OnePlusCamera.StartMode.NORMAL_FULL_SIZE_PHOTO -> run {
                    var targetFullSizeCamera: FullPictureSizeCamera? = null
                    // Without any back full-size picture cameras the start mode is ignored and the
                    // normal entering camera is used.
                    val backFullSizeCameras = this.fullSizePictureCameras[CameraInfo.LensFacing.BACK] ?: return@run
                    for (fullSizeCamera in backFullSizeCameras) {
                        // Only the first back full-size picture camera of the default lens type is
                        // used; cameras of other lens types are skipped.
                        if (fullSizeCamera.lensType == CameraInfo.LensType.DEFAULT) {
                            targetFullSizeCamera = fullSizeCamera
                            break
                        }
                    }
                    if (targetFullSizeCamera != null) {
                        Log.w(TAG, "onSelectEnteringCamera() - Enable full-size picture")
                        // disable all other simple feature first
                        this.disableFullSizePicture()
                        this.disableMacro()
                        // enable full-size picture camera
                        this.enableFullSizePicture(targetFullSizeCamera)
                        return@run
                    } else
                        return@run
                }
                // Launch in normal macro mode
                OnePlusCamera.StartMode.NORMAL_MACRO_PHOTO -> {
                    if (!isSimpleFeatureCameraEnabled(this.macroCamera)) {
                        // Auto macro is turned off before toggling so the explicit macro launch is
                        // not later undone by automatic switching.
                        this.isAutoMacroEnabled = false
                        this.toggleMacro()
                    }
                }
                // Other situation
                else -> {}
            }
        }
        // The start-mode handling only adjusts feature state; the base class still picks the
        // actual camera in every case.
        return super.onSelectEnteringCamera(currentCamera)
    }

    // Called to select simple feature cameras to enable
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera?>?>) {
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        selectedInterfaces.add(BlurlessCamera::class.java)
        // FaceSuperResolution
        if (this.camera?.isFrontCamera == true) {
            if (FEATURE_ENABLE_FACE_SUPER_RESOLUTION_FRONT.isTrue)
                selectedInterfaces.add(FaceSuperResolutionCamera::class.java)
        } else
            selectedInterfaces.add(FaceSuperResolutionCamera::class.java)
        selectedInterfaces.add(MfnrCamera::class.java)
        // enable MultiPictureShotCamera only when full-size picture is not enabled
        if (!isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
            selectedInterfaces.add(MultiPictureShotJpegCamera::class.java)
        selectedInterfaces.add(OisCamera::class.java)
        selectedInterfaces.add(SuperClearCamera::class.java)
        selectedInterfaces.add(SuperResolutionCamera::class.java)
        selectedInterfaces.add(VividEffectCamera::class.java)
        if(this.canEnableSceneEnhancementCamera()) {
            selectedInterfaces.add(SceneDetectionCamera::class.java)
            selectedInterfaces.add(ObjectDetectionCamera::class.java)
            // Scene and object detection are still requested when scene enhancement is switched
            // off in settings; only the enhancement itself is left out.
            if (!this.settings.getBoolean("PhotoCaptureMode.IsSceneEnhancementDisabled")) {
                selectedInterfaces.add(SceneEnhancementCamera::class.java)
            }
        }
        // Full-size picture support is requested only for a front camera and only when the
        // front-only feature flag is true.
        if (FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY.isTrue) {
            val camera = this.camera
            if(camera != null && camera.isFrontCamera)
                selectedInterfaces.add(FullPictureSizeCamera::class.java)
        }
    }

    // Called to update UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // Each bit of the flags selects one UI step and several bits may be set together; the
        // steps run in this fixed order before the base class handles the same flags.
        if (updateFlags and 0x800L != 0L) {
            this.updateCameraSwitcherVisibility()
        }
        if (updateFlags and 0x100L != 0L) {
            this.updateSelectedSwitcherItem()
        }
        if (updateFlags and 0x200L != 0L) {
            this.updateSwitcherItems()
        }
        if (updateFlags and 0x400L != 0L) {
            this.updateSwitcherVisibility()
        }
        if (updateFlags and 0x1000L != 0L) {
            this.updateUWFrontCameraHint()
        }
        if (updateFlags and 0x10000L != 0L) {
            this.animateDividerView()
        }
        if (updateFlags and 0x4000L != 0L) {
            this.animateLockIcon(0x4000L)
        }
        if (updateFlags and 0x2000L != 0L) {
            this.animateLockIcon(0x2000L)
        }
        if (updateFlags and 0x8000L != 0L) {
            this.animateLockIcon(0x8000L)
        }
        if (updateFlags and 0x20000L != 0L) {
            this.updatePrimaryButtonIconScaleSize()
        }
        if(updateFlags and 0x40000L != 0L) {
            // The two tutorial texts move in opposite directions by the same distance.
            this.animateTutorialText(this.tutorialDragRightTextView, -this.tutorialTextTranslation)
            this.animateTutorialText(this.tutorialDragLeftTextView, this.tutorialTextTranslation)
        }
        if(updateFlags and 0x80000L != 0L) {
            // The animator sets are kept so the ripples can be referenced later; the left ripple
            // moves by the negated factor and the right ripple by the factor itself.
            quickVideoRecordingRippleLeftAnimatorSet = this.animateRippleEffect(this.quickVideoRecordingRippleLeft, -FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR.getFloat())
            quickVideoRecordingRippleRightAnimatorSet = this.animateRippleEffect(this.quickVideoRecordingRippleRight, FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR.getFloat())
        }
        super.onUpdateUI(updateFlags)
    }

    // Called to upgrade settings.
    @AccessOnDependencyThread
    override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
        super.onUpgradeSettings(settings, sourceVersion, targetVersion)
        // Convert old "Scene.Back" setting to the HDR setting and delete old setting
        var value = settings.getString("Scene.Back")
        if (value != null) {
            settings.set("Scene.Back", null)
            val hdrEnabledKey = this.settingsKeyIsHdrEnabled
            when (value) {
                "(No scene)" -> settings.set(hdrEnabledKey, HdrCamera.Mode.OFF)
                "HDR", "Auto-HDR" -> settings.set(hdrEnabledKey, HdrCamera.Mode.AUTO)
            }
        }
        // Simply delete the old "Scene.Front" value
        value = settings.getString("Scene.Front")
        if (value != null)
            settings.set("Scene.Front", null)
    }

    // Called to click on front ultra wide camera hint.
    @AccessOnDependencyThread
    internal fun onUWFrontCameraHintClick() {
        val camera = this.camera
        // The hint only acts on an active, usable front camera with face-based auto switching on,
        // not already on ultra wide, and with no quick video recording triggered.
        if (camera != null && this.isEnteringOrEntered && !this.isCaptureUIDisabled
                && this.isFrontCameraAutoSwitchEnabledByFaces
                && !camera.isNotFrontCamera
                && !this.useFrontUltraWide
                && !this.isQuickVideoRecordingTriggered
                ) {
            // disable auto switching between front cameras
            this.isFrontCameraAutoSwitchEnabledByRotation = false
            this.switchBetweenFrontCamerasByRotationOperation.cancel()
            // switch immediately
            this.useFrontUltraWide = true
            // The camera is invalidated after the flag is set so reselection picks up the ultra
            // wide choice.
            this.invalidateCamera()
            // raise event
            this.raise(EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, AutoFeatureEventArgs(isAutoSwitched = false))
        }
    }

    // Called to close front ultra wide camera hint.
    @AccessOnDependencyThread
    internal fun onUWFrontCameraHintClosed() {
        // check state
        if (!this.isEnteringOrEntered)
            return
        // disable hint temporarily
        this.isUWFrontCameraHintEnabled = false
        // The hint is hidden by scheduling the same UI update bit that onUpdateUI maps to
        // updateUWFrontCameraHint.
        this.scheduleUpdateUI(0x1000L)
    }

}
