/*
 * Collects capture analytics for the camera activity and sends them as Bundles to an EventTracker.
 * When a capture starts, a common bundle (mode, media type, facing, rotation, HDR, flash, touch-3A
 * flags, settings, exposure) is stored in trackingCaptures under its handle. When the capture
 * completes, that bundle is removed and logged as "Capture", and a mode-specific photo or video
 * event is then built from the camera's current interfaces. Picture-captured events and video
 * property callbacks write shared fields (burst count, night mode, face counts, pause flag, last
 * duration), which the completion handlers read and partly reset. All handlers and lookups are
 * registered in onCaptureUILayoutReady, and any event is silently dropped while eventTracker is
 * still null.
 */
package com.ixlalor.camera

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.capturemode.AbstractPhotoCaptureMode
import com.ixlalor.camera.capturemode.BokehCaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.NightCaptureMode
import com.ixlalor.camera.capturemode.PanoramaCaptureMode
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.SlowMotionCaptureMode
import com.ixlalor.camera.capturemode.TimeLapseCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.capturemode.customSettingsKey
import com.ixlalor.camera.capturemode.pictureFormat
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.hardware.OPMfnrCamera
import com.ixlalor.camera.hardware.OPNightCamera
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FaceSuperResolutionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.WatermarkCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeColorTemperature
import com.ixlalor.camera.next.hardware.beautyLevel
import com.ixlalor.camera.next.hardware.customNameText
import com.ixlalor.camera.next.hardware.ev
import com.ixlalor.camera.next.hardware.exposureTime
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.faces
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.focusMode
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.luxIndex
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.sensitivity
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.AspectRatio

/**
 * Component owned by one CameraActivity; the private constructor means instances are made only
 * through Builder.
 */
class CaptureEventTracker private constructor(activity: CameraActivity) : CameraActivityComponent("Capture Event Tracker", activity) {

    // Tracker builder
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CaptureEventTracker::class.java) {
        /**
         * Factory used by the component framework, registered with NORMAL creation priority.
         */
        override fun create(cameraActivity: CameraActivity) = CaptureEventTracker(cameraActivity)
    }


    // Callback for searching CaptureModeManager.
    private inner class CaptureModeManagerSearchCallback(private val tracker: CaptureEventTracker): ComponentSearchCallback<Any> {
        // Called when CaptureModeManager found.
        override fun onComponentFound(component: Any) {
        }
    }

    /**
     * Keys read from CaptureHandle.extras with Bundle.getBoolean, which returns false when a key
     * is absent, so a handle without them is treated as an on-screen, unlocked capture.
     */
    companion object{
        // Additional field for is capture trigger by hardware button
        const val EXTRA_IS_CAPTURE_BY_HW = "IsCaptureByHW"
        /**
         * Read at video completion and reported as "Volume_key".
         */
        const val EXTRA_IS_QUICK_VIDEO_CAPTURE_BY_HW = "IsQuickVideoCaptureByHW"
        /**
         * Read at video completion and reported as "IsLockOn".
         */
        const val EXTRA_IS_QUICK_VIDEO_CAPTURE_LOCKED = "IsQuickVideoCaptureLocked"
        const val EXTRA_IS_STOPPED_BY_USER = "IsStoppedByUser"
        const val EXTRA_IS_TRIGGERED = "IsTriggered"
    }

    /**
     * Filled asynchronously from the application's components; until then every logEvent call is
     * skipped through the safe call, and the "?: return" tails on logEvent end the branch early.
     */
    private var eventTracker : EventTracker? = null
    /**
     * Source of the photo and video resolution; while null, both mode-specific trackers return
     * before building any bundle.
     */
    private var resolutionManager : ResolutionManager? = null
    /**
     * Read only for touch-3A flags; when it is null, each comparison with true fails, so those
     * fields are reported as OFF.
     */
    private var touch3AControl : Touch3AControl? = null
    /**
     * Number of burst images reported, taken as the last seen image index plus one (index 4 gives
     * 5); it is only overwritten, never reset, so a later burst that delivers no images keeps the
     * old count.
     */
    private var burstPictureCount = 0
    /**
     * elapsedRealtime in milliseconds at which the activity last started running; set back to 0
     * after a preview duration is handled.
     */
    private var activityRunningTimeStamp = 0L
    /**
     * Set after Auto.Macro is logged; nothing in this class clears it, so this class logs
     * Auto.Macro at most once while it stays true.
     */
    internal var autoMacroSaved : Boolean = false
    /**
     * Set after Auto.FrontUW is logged and cleared when a back-camera photo completes, so one
     * Auto.FrontUW can be logged per front-camera stretch.
     */
    internal var autoFrontUWOnSaved : Boolean = false
    /**
     * Only read here: together with autoMacroSaved false and a photo-mode capture, it triggers the
     * Auto.Macro event.
     */
    internal var autoMacroOn : Boolean = false
    /**
     * Selects the manual-off variants of Auto.Macro (3 or 4 instead of 1 or 2).
     */
    internal var autoMacroOffManually : Boolean = false
    /**
     * Only read here: needed, with a front camera and photo mode, for Auto.FrontUW to be logged.
     */
    internal var autoFrontUWOn : Boolean = false
    /**
     * Selects value 2 instead of 1 for "Auto_Front_uw".
     */
    internal var autoFrontUWOffManually : Boolean = false
    /**
     * Scene used for Auto.Macro when scene detection reports nothing other than NONE; DOCUMENT
     * picks values 2 or 4, any other scene picks 1 or 3.
     */
    internal var autoMacroOffSceneType = SceneDetectionCamera.SceneType.NONE
    /**
     * True when either the MFNR or the HDR summary of the last picture flags super portrait; kept
     * unchanged when a picture has no summary.
     */
    private var superPortrait = false
    /**
     * Face count from the last picture summary; reported as AI_Clarity for front captures and
     * reset to 0 after Capture.Self is logged.
     */
    private var facesInFaceSuperResolution = 0
    /**
     * Night mode taken from the last picture summary (0 when absent); 3 turns Tripod on and 4
     * turns SID on in Capture.Night.
     */
    private var activatedNightMode = 0
    /**
     * Set when a photo completes during video mode; read and cleared only when a back or front
     * video event is logged.
     */
    private var isVideoSnap = false
    /**
     * Set by the capture-state callback on pause and cleared at each video completion that reaches
     * the snapshot step.
     */
    private var isVideoPaused = false
    /**
     * Final duration of the last recording, captured when the duration property falls back to its
     * default; reset to that default once consumed.
     */
    private var lastVideoDuration : Long? = VideoCaptureController.PROP_CAPTURE_DURATION.defaultValue
    /**
     * Holds each capture's common bundle from start to completion; a second start for the same
     * handle overwrites the first, and a handle that completes without a start logs no "Capture"
     * event.
     */
    private val trackingCaptures = LinkedHashMap<CaptureHandle, Bundle>()


    /**
     * Wires up every lookup and handler; lookups finish asynchronously, so the dependency fields
     * may still be null when the first events arrive.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // find EventTracker
        (this.application as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java, object : ComponentSearchCallback<Any> {
            // EventTracker is searched on the application's component owner, unlike the other
            // lookups, which use this component's owner.
            override fun onComponentFound(component: Any) {
                // Cast assumes the search delivers only the requested type.
                this@CaptureEventTracker.eventTracker = component as EventTracker
            }
        })

        // find ResolutionManager
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ResolutionManager::class.java, object : ComponentSearchCallback<Any> {
            // Stored for the resolution reads in both mode-specific trackers.
            override fun onComponentFound(component: Any) {
                this@CaptureEventTracker.resolutionManager = component as ResolutionManager
            }
        })

        // find Touch3AControl
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java, object : ComponentSearchCallback<Any> {
            // Stored so the tap-focus, lock and AE/AF-separation flags can be read at capture
            // time.
            override fun onComponentFound(component: Any) {
                this@CaptureEventTracker.touch3AControl = component as Touch3AControl
            }
        })

        // find CaptureModeManager
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java,
            CaptureModeManagerSearchCallback(this))

        // add capture event handler
        this.photoCaptureController.addHandler(PhotoCaptureController.EVENT_CAPTURE_STARTED) { _, _, args ->
            this.onCaptureStarted(args.captureHandle)
        }

        // Completion logs the stored common bundle and then the photo-specific event.
        this.photoCaptureController.addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED) { _, _, args ->
            this.onCaptureCompleted(args.captureHandle)
        }
        // Per-picture summary values land in fields that trackCapturePhotoModeEvent reads later,
        // so that method sees the most recent picture's values.
        this.photoCaptureController.addHandler(PhotoCaptureController.EVENT_PICTURE_CAPTURED) { _, _, args ->
            this.onPictureCaptured(args)
        }

        // add video event
        this.videoCaptureController.addHandler(VideoCaptureController.EVENT_CAPTURE_COMPLETED) { _, _, args ->
            this.onCaptureStarted(args.captureHandle)
            // Video handles are not passed to onCaptureStarted earlier, so at completion start and
            // completion run back to back and the "Capture" bundle reflects state at the end of
            // recording.
            this.onCaptureCompleted(args.captureHandle)
        }
        // When the duration returns to its default, recording has stopped and oldValue is the
        // final duration, which is kept for the video event.
        this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_DURATION) { _, _, args ->
            // video stopped
            if(args.newValue == VideoCaptureController.PROP_CAPTURE_DURATION.defaultValue)
                // Only the stopping transition is kept; ordinary duration updates are ignored.
                this.lastVideoDuration = args.oldValue
        }
        // Sets the pause flag only; other capture states leave it alone, and
        // trackCaptureVideoModeEvent clears it.
        this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE) { _, _, args ->
            if (args.newValue == VideoCaptureController.CaptureState.PAUSED){
                // video paused
                isVideoPaused = true
            }
        }

        // track camera running
        this.cameraActivity.addCallback(BaseActivity.PROP_IS_RUNNING) { _, _, args ->
            this.trackCameraRunning(args.newValue)
        }
        // start timing Camera.Preview
        this.trackCameraRunning();
    }

    // Called when capture completed
    @AccessOnDependencyThread
    private fun onCaptureCompleted(captureHandle: CaptureHandle) {
        // find capture tracking info.
        val bundle = this.trackingCaptures.remove(captureHandle)
        // Null when the handle was never started or was already completed; the mode-specific event
        // below is still built in that case.
        if (bundle != null) {
            // Logged before the mode-specific event, so "Capture" always precedes Capture.Photo,
            // Capture.Night and the other mode events for one handle.
            this.eventTracker?.logEvent("Capture", bundle)
        }
        // Media types other than PHOTO and VIDEO get only the common "Capture" event.
        if(captureHandle.mediaType == MediaType.PHOTO){
            trackCapturePhotoModeEvent(captureHandle)
        } else if (captureHandle.mediaType == MediaType.VIDEO) {
            trackCaptureVideoModeEvent(captureHandle)
        }
    }

    // Called when capture started
    @AccessOnDependencyThread
    private fun onCaptureStarted(captureHandle: CaptureHandle) {
        // get value
        val camera = this.camera ?: return
        // Without a camera nothing is stored, so the matching completion logs no "Capture" event.
        val lensFacing = camera.lensFacing
        // False when the extra is missing; later written inverted as Triggered_Button, which is ON
        // for on-screen captures and OFF for hardware-button ones.
        val isCaptureByHW = captureHandle.extras.getBoolean(CaptureEventTracker.EXTRA_IS_CAPTURE_BY_HW)

        // track capture
        val bundle = Bundle()
        // mode
        bundle.putInt("Mode",when (captureHandle.captureMode) {
            is PhotoCaptureMode -> {EventTracker.CaptureMode.PHOTO.value}
            is BokehCaptureMode -> if (lensFacing == CameraInfo.LensFacing.FRONT) {EventTracker.CaptureMode.SELFIEBOKEH.value} else {EventTracker.CaptureMode.BOKEH.value}
            is ManualCaptureMode -> {EventTracker.CaptureMode.MANUAL.value}
            is PanoramaCaptureMode -> {EventTracker.CaptureMode.PANORAMA.value}
            is NightCaptureMode -> {EventTracker.CaptureMode.NIGHT.value}
            is VideoCaptureMode -> {EventTracker.CaptureMode.VIDEO.value}
            is TimeLapseCaptureMode -> {EventTracker.CaptureMode.TIMELAPSE.value}
            is SlowMotionCaptureMode -> {EventTracker.CaptureMode.SLOWMOTION.value}
            else -> 0})
        // media type
        bundle.putInt("Media_Type", when (captureHandle.mediaType) {
            // Capture modes and media types not listed in these when expressions are written as 0.
            MediaType.PHOTO -> {EventTracker.CaptureMediaType.PHOTO.value}
            MediaType.VIDEO -> {EventTracker.CaptureMediaType.VIDEO.value}
            else -> 0
        })
        // camera facing
        bundle.putInt("Camera_Facing", when(lensFacing) {
            // Lens facings other than BACK and FRONT are written as 0.
            CameraInfo.LensFacing.BACK -> {EventTracker.CaptureCameraFacing.BACK.value}
            CameraInfo.LensFacing.FRONT -> {EventTracker.CaptureCameraFacing.FRONT.value}
            else -> 0
        })
        // rotation
        val rotation = camera.get(Camera.PROP_CAPTURE_ROTATION)
        // A null rotation counts as portrait.
        bundle.putInt("Rotation", if (rotation != null) {
            when (rotation) {
                // Both portrait orientations collapse to PORTRAIT.
                Rotation.PORTRAIT -> EventTracker.CaptureRotation.PORTRAIT.value
                // Every rotation other than the two portrait ones reports LANDSCAPE.
                Rotation.INVERSE_PORTRAIT -> EventTracker.CaptureRotation.PORTRAIT.value
                else -> EventTracker.CaptureRotation.LANDSCAPE.value
            }
        }else{
            EventTracker.CaptureRotation.PORTRAIT.value
        })
        // scene
        val hdrCamera = camera.asInterface(HdrCamera::class.java)
        // Without an HDR interface, the scene is DISABLED.
        bundle.putInt("Scene", if(hdrCamera != null ) {
            when(hdrCamera.mode) {
                HdrCamera.Mode.AUTO -> EventTracker.CaptureScene.AUTOHDR.value
                // HDR modes other than AUTO and ON also report DISABLED.
                HdrCamera.Mode.ON -> EventTracker.CaptureScene.HDR.value
                else -> EventTracker.CaptureScene.DISABLED.value
            }
        }else{
            EventTracker.CaptureScene.DISABLED.value
        })

        //flashMode
        bundle.putInt("Flash_Mode", EventTracker.CaptureFlashMode.DISABLED.value)
        // Flash_Mode is first written as DISABLED and overwritten only when a flash interface
        // exists.
        val flashCamera = camera.asInterface(FlashCamera::class.java) as? FlashCamera
        if (flashCamera != null) {
            // A flash that exists but is not enabled still reports DISABLED, whatever its mode.
            bundle.putInt("Flash_Mode", if (flashCamera.isEnabled) {
                // This when lists four modes with no else branch, so adding a FlashCamera.Mode
                // requires adding a case here.
                when (flashCamera.mode) {
                    FlashCamera.Mode.OFF -> EventTracker.CaptureFlashMode.OFF.value
                    FlashCamera.Mode.AUTO -> EventTracker.CaptureFlashMode.AUTO.value
                    FlashCamera.Mode.ON -> EventTracker.CaptureFlashMode.ON.value
                    FlashCamera.Mode.TORCH -> EventTracker.CaptureFlashMode.TORCH.value
                }
            } else {
                EventTracker.CaptureFlashMode.DISABLED.value
            })
        }

        // tap_focus
        bundle.putInt("Tap_Focus" , (if (this.touch3AControl?.get(Touch3AControl.PROP_IS_TOUCH_3A_TRIGGERED) == true) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

        // exposureLock
        bundle.putInt("ExposureLock" , (if (this.touch3AControl?.get(Touch3AControl.PROP_IS_3A_LOCKED) == true) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

        // grid
        val gridType:CameraPreviewGridDrawable.GridType? = settings.getEnum(getString(R.string.settings_key_grid), CameraPreviewGridDrawable.GridType::class.java, CameraPreviewGridDrawable.GridType.NONE)
        // The settings default is NONE; the else branch covers a null result from getEnum.
        bundle.putInt("Grid", when(gridType){
            CameraPreviewGridDrawable.GridType.UNIFORM_3x3 -> EventTracker.CaptureGrid.UNIFORM_3x3.value
            CameraPreviewGridDrawable.GridType.UNIFORM_4x4 -> EventTracker.CaptureGrid.UNIFORM_4x4.value
            CameraPreviewGridDrawable.GridType.GOLDEN_RATIO -> EventTracker.CaptureGrid.GOLDEN_RATIO.value
            CameraPreviewGridDrawable.GridType.NONE -> EventTracker.CaptureGrid.NONE.value
            else -> 0
        })

        // location
        bundle.putInt("Location" , (if (settings.getBoolean(getString(R.string.settings_key_save_location), LocationManager.FEATURE_ENABLE_BY_DEFAULT.isTrue)) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

        // fingerprintLongPressToTakePhoto
        bundle.putInt("fingerprint_long_press_to_take_photo" , (if (settings.getBoolean(getString(R.string.settings_key_fingerprint_long_press_to_take_photo), false)) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

        // shutterSound
        bundle.putInt("Shutter_Sound" , (if (settings.getBoolean(getString(R.string.settings_key_shutter_sound), true /* default ON */)) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

        // storageSDcard
        bundle.putInt("Camera_Storage_to_SD_Card" , (if (settings.getBoolean(getString(R.string.settings_key_save_media_to_sd_card), false)) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

        // exposureComp settings
        val exposureCamera = camera.asInterface(ExposureControlCamera::class.java)
        // ExposureCompensation and Lighting are omitted entirely when the camera has no
        // exposure-control interface.
        if (exposureCamera != null) {
            bundle.putFloat("ExposureCompensation", exposureCamera.ev)
            bundle.putInt("Lighting",
                when {
                    // Checked in order: luxIndex 150 gives OUTDOOR, 250 gives INDOOR, and 350
                    // gives LOWLIGHT.
                    exposureCamera.luxIndex <= 200 -> EventTracker.CaptureLighting.OUTDOOR.value
                    exposureCamera.luxIndex <=300 -> EventTracker.CaptureLighting.INDOOR.value
                    else -> EventTracker.CaptureLighting.LOWLIGHT.value
                })
        }

        // triggered_button
        bundle.putInt("Triggered_Button" , (if (isCaptureByHW) EventTracker.Enabled.OFF else EventTracker.Enabled.ON).value)

        // update tracking info.
        this.trackingCaptures[captureHandle] = bundle;
    }

    // Called when picture been captured
    @AccessOnDependencyThread
    private fun onPictureCaptured(args: PhotoCaptureController.ImageCaptureEventArgs) {
        // get target picture count
        val captureMode = photoCaptureController.get(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT)
        // Burst handling applies only when more than one picture is targeted; the value read here
        // is the target picture count.
        if(captureMode != null && captureMode > 1){
            val imageIndex = args.imageIndex
            // Negative image indexes leave the previous burst count in place.
            if(imageIndex >= 0)
                burstPictureCount = imageIndex + 1
        }

        // With a null summary, all three summary-derived fields keep their values from an earlier
        // picture.
        val summary = args.summary

        // night
        if (summary != null) {
            // A missing key yields 0, which sets neither Tripod nor SID.
            this.activatedNightMode = summary.get(OPNightCamera.SUMMARY_ACTIVATED_MODE) ?: 0
        }

        // super portrait
        if (summary != null) {
            // True when either summary flags it; a missing key counts as false.
            this.superPortrait = summary.get(OPMfnrCamera.SUMMARY_SUPER_PORTRAIT) == true || summary.get(OPHdrCamera.SUMMARY_SUPER_PORTRAIT) == true
        }

        // facesInFaceSuperResolution
        if (summary != null) {
            // A missing key resets the count to 0.
            this.facesInFaceSuperResolution = summary.get(FaceSuperResolutionCamera.SUMMARY_DETECTED_FACE_COUNTS) ?: 0
        }
    }

    // track event Camera.Preview
    @AccessOnDependencyThread
    private fun trackCameraRunning(isRunning: Boolean= true){
        // The call with no argument at layout-ready uses the default true, so timing starts as
        // soon as handlers are set up.
        if (isRunning){
            activityRunningTimeStamp = SystemClock.elapsedRealtime()
        } else {
            val bundle = Bundle()
            // Integer division truncates to whole seconds: 1999 ms gives 1 and is logged, while
            // 999 ms gives 0 and is ignored.
            var time = (SystemClock.elapsedRealtime() - activityRunningTimeStamp)/1000
            if(time <=0 ){
                Log.d(TAG, " Ignore invalid Camera.Preview duration $time")
            }else {
                bundle.putLong("Time", time)
                // Dropped when eventTracker is null.
                eventTracker?.logEvent("Camera.Preview", bundle)
            }
            // Cleared whether or not the duration was logged.
            activityRunningTimeStamp = 0
        }
    }

    // track event Capture.Photo
    @AccessOnDependencyThread
    private fun trackCapturePhotoModeEvent(captureHandle: CaptureHandle) {
        // Returns without logging when there is no camera or no photo resolution yet; isVideoSnap
        // is then not updated.
        val camera = this.camera ?: return
        val resolution = resolutionManager?.get(ResolutionManager.PROP_PHOTO_RESOLUTION) ?: return
        val lensFacing = camera.lensFacing
        // Self-timer length in whole seconds, used for both the main and the selfie bundles.
        val countDownDuration = photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS].seconds
        val isCaptureByHW = captureHandle.extras.getBoolean(CaptureEventTracker.EXTRA_IS_CAPTURE_BY_HW)
        // Remembered so that the next back or front video event reports Video_Snap ON.
        if (captureHandle.captureMode is VideoCaptureMode)
            isVideoSnap = true

        // Layout of the bundle depends on the capture mode branch below.
        val bundle = Bundle()

        // Photo mode and video snapshots share one path and log Capture.Photo; video snapshots are
        // marked by Video_Snap.
        if (captureHandle.captureMode is PhotoCaptureMode || captureHandle.captureMode is VideoCaptureMode){
            // scene recognition
            bundle.putInt("Scene_recognition", SceneDetectionCamera.SceneType.NONE.id)
            // Scene_recognition stays NONE unless a scene detection interface reports something.
            val sdc = camera.asInterface(SceneDetectionCamera::class.java as Class<out Camera>) as? SceneDetectionCamera
            var sceneType: SceneDetectionCamera.SceneType? = null
            if (sdc != null) {
                // Takes the first scene whose type is not NONE; the result is also used below to
                // choose the Auto.Macro value.
                sceneType = sdc.scenes.firstOrNull { item -> item.type != SceneDetectionCamera.SceneType.NONE }?.type
                if (sceneType != null)
                    bundle.putInt("Scene_recognition", sceneType.id)
            }

            // Collects the Capture.Self fields; it is logged only on the front camera path.
            val bufferBundle = Bundle()

            // self_timer
            if (countDownDuration == 0L) {
                // Timer mapping: 0 writes both keys, 2 writes only Timer, 3 and 10 write only
                // Self_Timer, 5 writes both, and any other length writes neither.
                bundle.putInt("Self_Timer", EventTracker.CapturePhotoSelfTimer.TIMER_0.value)
                bufferBundle.putInt("Timer", EventTracker.CaptureSelfTimer.OFF.value)
            } else if (countDownDuration == 2L) {
                bufferBundle.putInt("Timer", EventTracker.CaptureSelfTimer.TIMER_2S.value)
            } else if (countDownDuration == 3L) {
                bundle.putInt("Self_Timer", EventTracker.CapturePhotoSelfTimer.TIMER_3.value)
            } else if (countDownDuration == 5L) {
                bundle.putInt("Self_Timer", EventTracker.CapturePhotoSelfTimer.TIMER_5.value)
                bufferBundle.putInt("Timer", EventTracker.CaptureSelfTimer.TIMER_5S.value)
            } else if (countDownDuration == 10L) {
                bundle.putInt("Self_Timer", EventTracker.CapturePhotoSelfTimer.TIMER_10.value)
            }

            // picture count
            val targetPictureCount = photoCaptureController.get(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT)
            // For bursts the delivered count replaces the target: target 10 with last image index
            // 7 reports 8.
            var pictureCount = targetPictureCount;
            if (pictureCount!! > 1)
                pictureCount = burstPictureCount;
            // A single shot reports the target count itself.
            bundle.putInt("Picture_Count", pictureCount)

            // is_burst
            bundle.putInt("Is_Burst", (if (targetPictureCount > 1) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // video_snap
            bundle.putInt("Video_Snap", (if (captureHandle.captureMode is VideoCaptureMode) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // photo resolution
            bundle.putInt("Ratio", if (resolution.aspectRatio == AspectRatio.RATIO_4x3) {EventTracker.CapturePhotoRatio.RATIO_4x3.value}
                                            else if (resolution.aspectRatio == AspectRatio.RATIO_1x1) {EventTracker.CapturePhotoRatio.RATIO_1x1.value}
                                            else {EventTracker.CapturePhotoRatio.RATIO_full.value})
            // Resolution is ON only when a full-picture-size interface exists and is enabled.
            val FullPictureSizeCamera = camera.asInterface(FullPictureSizeCamera::class.java) as? FullPictureSizeCamera
            // Written as OFF when the interface is missing.
            bundle.putInt("Resolution", if(FullPictureSizeCamera!= null) {if (FullPictureSizeCamera.isEnabled) EventTracker.Enabled.ON.value else EventTracker.Enabled.OFF.value}else{EventTracker.Enabled.OFF.value})

            // zoom
            var zoomFloat = 0f
            // zoomFloat stays 0 without a zoom interface; that 0 is what Capture.Macro reports as
            // Zoom_num.
            val zoomCamera = camera.asInterface(ZoomCamera::class.java) as? ZoomCamera
            if(zoomCamera != null){
                zoomFloat = zoomCamera[ZoomCamera.PROP_ZOOM]
                // Checked in order, with exact values getting a narrow band: 0.6 gives ZOOM_0_6X,
                // 1.05 gives ZOOM_1X, 2.5 gives ZOOM_2_1X_TO_2_9X, and 10.05 gives ZOOM_10X.
                bundle.putInt("Zoom", when{
                    zoomFloat < 0.7 -> EventTracker.CapturePhotoZoom.ZOOM_0_6X.value
                    zoomFloat < 1 -> EventTracker.CapturePhotoZoom.ZOOM_0_7X_TO_0_9X.value
                    zoomFloat < 1.1f -> EventTracker.CapturePhotoZoom.ZOOM_1X.value
                    zoomFloat < 2 -> EventTracker.CapturePhotoZoom.ZOOM_1_1X_TO_1_9X.value
                    zoomFloat < 2.1f -> EventTracker.CapturePhotoZoom.ZOOM_2X.value
                    zoomFloat < 3 -> EventTracker.CapturePhotoZoom.ZOOM_2_1X_TO_2_9X.value
                    zoomFloat < 3.1f -> EventTracker.CapturePhotoZoom.ZOOM_3X.value
                    zoomFloat < 5 -> EventTracker.CapturePhotoZoom.ZOOM_3_1X_TO_4_9X.value
                    zoomFloat < 5.1f -> EventTracker.CapturePhotoZoom.ZOOM_5X.value
                    zoomFloat < 10 -> EventTracker.CapturePhotoZoom.ZOOM_5_1X_TO_9_9X.value
                    zoomFloat < 10.1f -> EventTracker.CapturePhotoZoom.ZOOM_10X.value
                    zoomFloat < 30 -> EventTracker.CapturePhotoZoom.ZOOM_10_1X_TO_29_9X.value
                    // Only exactly 30 maps to ZOOM_30X; anything above 30 is written as 0.
                    zoomFloat == 30f ->  EventTracker.CapturePhotoZoom.ZOOM_30X.value
                    else -> 0
                })
            }

            // macro
            val macroCamera = camera.asInterface(MacroCamera::class.java) as? MacroCamera
            // An enabled macro also logs a separate Capture.Macro event right away, before
            // Capture.Photo.
            bundle.putInt("Macro", if(macroCamera != null) {
                if (macroCamera.isEnabled) {
                    val buffBundle = Bundle()
                    buffBundle.putFloat("Zoom_num", zoomFloat)
                    eventTracker?.logEvent("Capture.Macro", buffBundle)
                    EventTracker.Enabled.ON.value
                } else {
                    EventTracker.Enabled.OFF.value
                 }
            } else { EventTracker.Enabled.OFF.value })

            // water_mark
            val watermarkCamera = camera.asInterface(WatermarkCamera::class.java) as? WatermarkCamera
            // Water_mark is absent when there is no watermark interface; a null or empty custom
            // name counts as no name.
            if (watermarkCamera != null) {
                bundle.putInt("Water_mark", if (watermarkCamera.isEnabled) {
                    if (TextUtils.isEmpty(watermarkCamera.customNameText)) {EventTracker.CapturePhotoWatermark.ON_WITHOUT_NAME.value} else {EventTracker.CapturePhotoWatermark.ON_WITH_NAME.value}
                    } else {
                        EventTracker.CapturePhotoWatermark.OFF.value
                })
            }

            // finger
            bundle.putInt("Finger", (if (isCaptureByHW) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
            // The hardware-trigger flag is written to both bundles.
            bufferBundle.putInt("Finger" , (if (isCaptureByHW) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            //filter for camera and self-portrait camera
            val filterCamera = camera.asInterface(FilterCamera::class.java) as? FilterCamera
            // Unknown filter ids report OFF; this main mapping uses CapturePhotoFilter values
            // throughout.
            if (filterCamera != null) {
                bundle.putInt("Filter", when(filterCamera.filter.id) {
                    "Insvalencia" -> EventTracker.CapturePhotoFilter.O4.value
                    "BeautyPlus" -> EventTracker.CapturePhotoFilter.O3.value
                    "Insjuno" -> EventTracker.CapturePhotoFilter.O2.value
                    "Pop" -> EventTracker.CapturePhotoFilter.VIVID.value
                    "Soft" -> EventTracker.CapturePhotoFilter.MATTE.value
                    "Empty" -> EventTracker.CapturePhotoFilter.OFF.value
                    "B612" -> EventTracker.CapturePhotoFilter.O1.value
                    "BlackWhite" -> {if (filterCamera.filter.id == "BlackWhite") {
                        EventTracker.CapturePhotoFilter.BNW.value
                    } else if (filterCamera.filter.id == "BlackWhite") {
                        EventTracker.CapturePhotoFilter.P1.value
                    } else {
                        EventTracker.CapturePhotoFilter.OFF.value
                    }}
                    "SnapSeed" -> EventTracker.CapturePhotoFilter.P3.value
                    "FaceApp" -> EventTracker.CapturePhotoFilter.P2.value
                    "SweetSnap" -> EventTracker.CapturePhotoFilter.O7.value
                    "Insclare" -> EventTracker.CapturePhotoFilter.O6.value
                    "NorthCalifornia" -> EventTracker.CapturePhotoFilter.NORTH_CALIFORNIA.value
                    "YouCam" -> EventTracker.CapturePhotoFilter.O5.value
                    "NightCity" -> EventTracker.CapturePhotoFilter.NIGHT_CITY.value
                    else -> EventTracker.CapturePhotoFilter.OFF.value
                })
                // The selfie mapping uses CaptureSelfFilter for some ids and has no
                // NorthCalifornia or NightCity cases, so those report OFF here.
                bufferBundle.putInt("Filter", when(filterCamera.filter.id) {
                    "Insvalencia" -> EventTracker.CapturePhotoFilter.O4.value
                    "BeautyPlus" -> EventTracker.CapturePhotoFilter.O3.value
                    "Insjuno" -> EventTracker.CapturePhotoFilter.O2.value
                    "Pop" -> EventTracker.CaptureSelfFilter.VIVID.value
                    "Soft" -> EventTracker.CaptureSelfFilter.MATTE.value
                    "Empty" -> EventTracker.CaptureSelfFilter.OFF.value
                    "B612" -> EventTracker.CapturePhotoFilter.O1.value
                    "BlackWhite" -> {if (filterCamera.filter.id == "BlackWhite") {
                        EventTracker.CaptureSelfFilter.BNW.value
                    } else if (filterCamera.filter.id == "BlackWhite") {
                        EventTracker.CapturePhotoFilter.P1.value
                    } else {
                        EventTracker.CaptureSelfFilter.OFF.value
                    }}
                    "SnapSeed" -> EventTracker.CapturePhotoFilter.P3.value
                    "FaceApp" -> EventTracker.CapturePhotoFilter.P2.value
                    "SweetSnap" -> EventTracker.CapturePhotoFilter.O7.value
                    "Insclare" -> EventTracker.CapturePhotoFilter.O6.value
                    "YouCam" -> EventTracker.CapturePhotoFilter.O5.value
                    else -> EventTracker.CaptureSelfFilter.OFF.value
                })
            }
            // Mono
            val monoCamera = camera.asInterface(MonoCamera::class.java) as? MonoCamera
            // An enabled mono mode overwrites the main bundle's Filter but not the selfie
            // bundle's.
            if (monoCamera != null) {
                if(monoCamera.isEnabled) {
                    bundle.putInt("Filter", EventTracker.CapturePhotoFilter.MONO.value)
                }
            }

            // InfraredCamera
            val infraRedCamera = camera.asInterface(InfraredCamera::class.java) as? InfraredCamera
            // Checked after mono, so when both are enabled Filter ends up as INFRARED.
            if (infraRedCamera != null) {
                if(infraRedCamera.isEnabled) {
                    bundle.putInt("Filter", EventTracker.CapturePhotoFilter.INFRARED.value)
                }
            }

            // face_beauty
            bundle.putInt("Face_Beauty", EventTracker.CapturePhotoFaceBeauty.OFF.value)
            // Face_Beauty is OFF by default and is changed only on the front camera.
            if (lensFacing == CameraInfo.LensFacing.FRONT) {
                val faceBeautyCamera = camera.asInterface(FaceBeautyCamera::class.java) as? FaceBeautyCamera
                if (faceBeautyCamera != null) {
                    // Levels 0–3 map directly; any other level reports OFF.
                    bundle.putInt("Face_Beauty", when (faceBeautyCamera.beautyLevel.level) {
                        0 -> EventTracker.CapturePhotoFaceBeauty.OFF.value
                        1 -> EventTracker.CapturePhotoFaceBeauty.LEVEL_1.value
                        2 -> EventTracker.CapturePhotoFaceBeauty.LEVEL_2.value
                        3 -> EventTracker.CapturePhotoFaceBeauty.LEVEL_3.value
                        else -> EventTracker.CapturePhotoFaceBeauty.OFF.value
                    })
                    bufferBundle.putInt("Face_Beauty", when (faceBeautyCamera.beautyLevel.level) {
                        0 -> EventTracker.CaptureSelfFaceBeauty.OFF.value
                        1 -> EventTracker.CaptureSelfFaceBeauty.LEVEL_1.value
                        2 -> EventTracker.CaptureSelfFaceBeauty.LEVEL_2.value
                        3 -> EventTracker.CaptureSelfFaceBeauty.LEVEL_3.value
                        else -> EventTracker.CaptureSelfFaceBeauty.OFF.value
                    })
                }

                // Face_Count uses the faces currently detected. Front_Cam below is 2 for a WIDE
                // lens and 1 otherwise, and AI_Clarity caps the face count at 7 (9 faces give 7).
                val faceDetectionCamera = camera.asInterface(FaceDetectionCamera::class.java) as? FaceDetectionCamera
                if (faceDetectionCamera != null) {
                    bufferBundle.putInt("Face_Count", faceDetectionCamera.faces.size)
                }

                // front cam
                bufferBundle.putInt("Front_Cam", if (camera.lensType == CameraInfo.LensType.WIDE) {2}else {1})

                // AI_Clarity
                bufferBundle.putInt("AI_Clarity", if (this.facesInFaceSuperResolution > 6) 7 else this.facesInFaceSuperResolution)

                // Logged at most once per front-camera stretch, only for photo mode;
                // "Auto_Front_uw" is 2 when turned off manually and 1 otherwise.
                if (!autoFrontUWOnSaved && autoFrontUWOn && captureHandle.captureMode is PhotoCaptureMode) {
                    val backBundle = Bundle()
                    backBundle.putInt("Auto_Front_uw", if (autoFrontUWOffManually) 2 else 1)
                    this.eventTracker?.logEvent("Auto.FrontUW", backBundle)
                    autoFrontUWOnSaved = true
                }

                // Logged for every front-camera photo or video snapshot.
                eventTracker?.logEvent("Capture.Self", bufferBundle)
                // Reset so the next front capture does not reuse this picture's face count.
                facesInFaceSuperResolution = 0
            } else {
                // A back-camera capture re-arms Auto.FrontUW for the next front session.
                if (autoFrontUWOnSaved) {
                    autoFrontUWOnSaved = false
                }
            }

            // Auto.Macro value: DOCUMENT gives 2, or 4 when turned off manually; other scenes give
            // 1, or 3 when turned off manually.
            val mSaveAutoMacroTrack: (sceneType: SceneDetectionCamera.SceneType)-> Unit = { sceneType ->
                val backBundle = Bundle()
                if (sceneType == SceneDetectionCamera.SceneType.DOCUMENT) {
                    backBundle.putInt("Auto.Macro", if (autoMacroOffManually) 4 else 2)
                } else {
                    backBundle.putInt("Auto.Macro", if (autoMacroOffManually) 3 else 1)
                }
                this.eventTracker?.logEvent("Auto.Macro", backBundle)
                autoMacroSaved = true
            }

            // Uses the detected scene, or autoMacroOffSceneType when none was found or there is no
            // scene detection interface.
            if (!autoMacroSaved && autoMacroOn && captureHandle.captureMode is PhotoCaptureMode) {
                mSaveAutoMacroTrack.invoke(sceneType ?: autoMacroOffSceneType)
            }


           // AWB CCT buckets by color temperature: 4000 gives BETWEEN_3501_4500, and values
           // outside 1500..6500 give 0.
           val awbCamera = camera.asInterface(WhiteBalanceControlCamera::class.java) as? WhiteBalanceControlCamera
            if (awbCamera != null) {
                bundle.putInt("AWB CCT", when (awbCamera.activeColorTemperature) {
                    in 1500..2500 -> {EventTracker.CapturePhotoAWBCCT.BETWEEN_1500_2500.value}
                    in 2501..3500 -> {EventTracker.CapturePhotoAWBCCT.BETWEEN_2501_3500.value}
                    in 3501..4500 -> {EventTracker.CapturePhotoAWBCCT.BETWEEN_3501_4500.value}
                    in 4501..5500 -> {EventTracker.CapturePhotoAWBCCT.BETWEEN_4501_5500.value}
                    in 5501..6500 -> {EventTracker.CapturePhotoAWBCCT.BETWEEN_5501_6500.value}
                    else -> {0}
                } )
            }

            // Sent last, after every photo field is set.
            eventTracker?.logEvent("Capture.Photo", bundle) ?: return
        } else if (captureHandle.captureMode is NightCaptureMode) {
            // night_mode
            val nightCamera = camera.asInterface(NightCamera::class.java) as? NightCamera
            // Zoom is TELE only for exactly 1.0 and UW for anything else; Tripod and SID come from
            // the last picture summary.
            if (nightCamera != null) {
                bundle.putInt("Zoom", if(nightCamera.zoom == 1.0F){EventTracker.CaptureNightZoom.TELE.value}else {EventTracker.CaptureNightZoom.UW.value})
                bundle.putInt("Tripod", if(activatedNightMode == 3){EventTracker.Enabled.ON.value} else {EventTracker.Enabled.OFF.value})
                bundle.putInt("SID", if(activatedNightMode == 4){EventTracker.Enabled.ON.value} else {EventTracker.Enabled.OFF.value})
            }

            // track Capture.Night event
            eventTracker?.logEvent("Capture.Night", bundle) ?: return
        } else if (captureHandle.captureMode is BokehCaptureMode) {
            // Bokeh events report faces detected at completion time, when a face detection
            // interface exists.
            val faceDetectionCamera = camera.asInterface(FaceDetectionCamera::class.java) as? FaceDetectionCamera
            if (faceDetectionCamera != null) {
                bundle.putInt("Face_Count", faceDetectionCamera.faces.size)
            }

            // water mark
            val watermarkCamera = camera.asInterface(WatermarkCamera::class.java) as? WatermarkCamera
            // Same watermark rule as photo mode, but using the bokeh-specific values.
            if (watermarkCamera != null) {
                bundle.putInt("Water_mark", if (watermarkCamera.isEnabled) {if (TextUtils.isEmpty(watermarkCamera.customNameText)) {EventTracker.CaptureBokehWatermark.ON_WITHOUT_NAME.value} else {EventTracker.CaptureBokehWatermark.ON_WITH_NAME.value}}else {EventTracker.CaptureBokehWatermark.OFF.value})
            }

            // finger
            bundle.putInt("Finger", (if (isCaptureByHW) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)


            val bokehCamera = camera.asInterface(BokehCamera::class.java) as? BokehCamera
            if (bokehCamera != null) {
                // Zoom is WIDE only for exactly 1.0; Face_Beauty is ON for any step level above 0.
                bundle.putInt("Zoom", if(bokehCamera.zoom == 1.0F){EventTracker.CaptureBokehZoom.WIDE.value}else {EventTracker.CaptureBokehZoom.HIGH_MAGNIFICATION.value})
                bundle.putInt("Face_Beauty", if(bokehCamera.faceBeautyStep.level > 0){EventTracker.Enabled.ON.value}else {EventTracker.Enabled.OFF.value})
            }

            // track Capture.Bokeh event
            eventTracker?.logEvent("Capture.Bokeh", bundle) ?: return
        } else if (captureHandle.captureMode is ManualCaptureMode) {
            val manualMode = captureHandle.captureMode as ManualCaptureMode

            // picture format
            bundle.putInt("image_format", when (manualMode.pictureFormat) {
                // Picture formats not listed are written as 0.
                AbstractPhotoCaptureMode.PictureFormat.JPEG -> (EventTracker.CaptureManualImageFormat.JPG.value)
                AbstractPhotoCaptureMode.PictureFormat.RAW -> EventTracker.CaptureManualImageFormat.RAW.value
                AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE -> EventTracker.CaptureManualImageFormat.JPG_48M.value
                else -> 0
            })

            // ISO
            val exposureCamera = camera.asInterface(ExposureControlCamera::class.java) as? ExposureControlCamera
            if (exposureCamera != null) {
                // A null or negative sensitivity is reported as the string "Auto"; otherwise the
                // number is reported as text.
                bundle.putString("ISO", if ((exposureCamera.sensitivity ?: -1) < 0) "Auto" else {exposureCamera.sensitivity.toString()})
                // The Long is divided by a Float, so the fraction is kept: 33,333,333 gives about
                // 33.33, and null gives 0.
                bundle.putFloat("ShutterSpeed", (exposureCamera.exposureTime ?: 0L)/1000000.toFloat())
            }

            val whiteBalanceCamera = camera.asInterface(WhiteBalanceControlCamera::class.java) as? WhiteBalanceControlCamera
            if(whiteBalanceCamera != null) {
                // Raw color temperature, with no bucketing, unlike the photo AWB CCT field.
                bundle.putInt("WhiteBalance", whiteBalanceCamera.activeColorTemperature)
            }

            val focusControlCamera = camera.asInterface(FocusControlCamera::class.java) as? FocusControlCamera
            if (focusControlCamera != null) {
                // Every focus mode other than MANUAL is reported as "Auto".
                bundle.putString("Focus" ,if(focusControlCamera.focusMode == FocusControlCamera.FocusMode.MANUAL) "Manual" else "Auto")
            }

            // The AE/AF-separated flag reports OFF when touch3AControl has not been found.
            bundle.putInt("IsAeAfSeparated" , (if (this.touch3AControl?.get(Touch3AControl.PROP_IS_3A_SEPARATED) == true) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
            // Read under a literal key with default true, so an unset preference reports ON.
            bundle.putInt("IsHistogramOn", (if (settings.getBoolean("IsHistogramEnabled", true /* default ON */)) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
            // Any custom settings key other than DEFAULT reports ON.
            bundle.putInt("IsCustomizedMode", when (manualMode.customSettingsKey) {
                ManualCaptureMode.CustomSettingsKey.DEFAULT -> {EventTracker.Enabled.OFF.value}
                else ->  {EventTracker.Enabled.ON.value}
            })

            // track Capture.Manual.Finger
            bundle.putInt("Finger", (if (isCaptureByHW) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // track Capture.Manual.WaterMark
            val watermarkCamera = camera.asInterface(WatermarkCamera::class.java) as? WatermarkCamera
            if (watermarkCamera != null) {
                bundle.putInt("Watermark", if (watermarkCamera.isEnabled) {if (TextUtils.isEmpty(watermarkCamera.customNameText)) {EventTracker.CaptureManualWatermark.ON_WITHOUT_NAME.value} else {EventTracker.CaptureManualWatermark.ON_WITH_NAME.value}}else {EventTracker.CaptureManualWatermark.OFF.value})
            }

            // track Capture.Manual event
            eventTracker?.logEvent("Capture.Manual", bundle) ?: return
        }
    }

    /**
     * Builds the per-mode video event; if either early return below fires, the pause flag and last
     * duration are not reset.
     */
    @AccessOnDependencyThread
    private fun trackCaptureVideoModeEvent(captureHandle: CaptureHandle) {
        val camera = this.camera ?: return
        // Video resolution, read for the Resolution field of the video, time-lapse and slow-motion
        // events.
        val resolution = resolutionManager?.get(ResolutionManager.PROP_VIDEO_RESOLUTION) ?: return

        // get event
        val isVidPaused = isVideoPaused
        // Shared state is captured into locals before being reset, so the events below use this
        // recording's values.
        val lastVidDuration = this.lastVideoDuration
        val lensFacing = camera.lensFacing
        // The locked-quick-video extra is what "IsLockOn" reports.
        val isStopByUser = captureHandle.extras.getBoolean(CaptureEventTracker.EXTRA_IS_QUICK_VIDEO_CAPTURE_LOCKED)
        val isCaptureByHW = captureHandle.extras.getBoolean(CaptureEventTracker.EXTRA_IS_QUICK_VIDEO_CAPTURE_BY_HW)
        // Reset here so a pause in this recording is not reported for the next one.
        isVideoPaused = false
        // Returned to the default so the next recording's stop callback can set it fresh.
        lastVideoDuration = VideoCaptureController.PROP_CAPTURE_DURATION.defaultValue

        // pre-process
        val resolutionTracker =  fun(): Int { return when {
            // 720p uses the CaptureTimeLapseResolution constant, while 1080p and 4K use
            // CaptureVideoResolution; other sizes give 0.
            resolution.is720Video -> EventTracker.CaptureTimeLapseResolution.VIDEO_1280x720_30.value
            resolution.is1080Video -> EventTracker.CaptureVideoResolution.VIDEO_1920x1080_30.value
            resolution.is4KVideo -> EventTracker.CaptureVideoResolution.VIDEO_3840x2160_30.value
            else -> 0} }
        // Buckets the last duration: 2 gives BELOW_2, 4 gives BETWEEN_3_5, 7 gives BETWEEN_6_10,
        // 45 gives BETWEEN_11_60, and 90 gives ABOVE_61.
        val durationTracker = fun(): Int = when {
            lastVidDuration!! <= 2 -> EventTracker.CaptureSlomoDuration.BELOW_2.value
            lastVidDuration in 3L..5L -> EventTracker.CaptureSlomoDuration.BETWEEN_3_5.value
            lastVidDuration in 6L..10L -> EventTracker.CaptureSlomoDuration.BETWEEN_6_10.value
            lastVidDuration in 11L..60L -> EventTracker.CaptureSlomoDuration.BETWEEN_11_60.value
            lastVidDuration >= 61 -> EventTracker.CaptureSlomoDuration.ABOVE_61.value
            else -> 0
        }
        // Same bands as the photo zoom buckets; only exactly 30 maps to ZOOM_30X, and larger
        // values give 0.
        val zoomTracker = fun(zoomFloat: Float): Int = when{
            zoomFloat < 0.7 -> EventTracker.CapturePhotoZoom.ZOOM_0_6X.value
            zoomFloat < 1 -> EventTracker.CapturePhotoZoom.ZOOM_0_7X_TO_0_9X.value
            zoomFloat < 1.1 -> EventTracker.CapturePhotoZoom.ZOOM_1X.value
            zoomFloat < 2 -> EventTracker.CapturePhotoZoom.ZOOM_1_1X_TO_1_9X.value
            zoomFloat < 2.1 -> EventTracker.CapturePhotoZoom.ZOOM_2X.value
            zoomFloat < 3 -> EventTracker.CapturePhotoZoom.ZOOM_2_1X_TO_2_9X.value
            zoomFloat < 3.1 -> EventTracker.CapturePhotoZoom.ZOOM_3X.value
            zoomFloat < 5 -> EventTracker.CapturePhotoZoom.ZOOM_3_1X_TO_4_9X.value
            zoomFloat < 5.1 -> EventTracker.CapturePhotoZoom.ZOOM_5X.value
            zoomFloat < 10 -> EventTracker.CapturePhotoZoom.ZOOM_5_1X_TO_9_9X.value
            zoomFloat < 10.1 -> EventTracker.CapturePhotoZoom.ZOOM_10X.value
            zoomFloat < 30 -> EventTracker.CapturePhotoZoom.ZOOM_10_1X_TO_29_9X.value
            zoomFloat == 30f ->  EventTracker.CapturePhotoZoom.ZOOM_30X.value
            else -> 0
        }

        // Filled per mode; the video branch also flags Nightscape, portrait and HDR from the
        // activity's current camcorder type.
        val bundle = Bundle()

        // A video completing in photo mode is the quick-video path, logged as Quick.Video.
        if (captureHandle.captureMode is PhotoCaptureMode) {
            // zoom
            val zoomCamera = camera.asInterface(ZoomCamera::class.java) as? ZoomCamera
            if (zoomCamera != null) {
                // Zoom is omitted when there is no zoom interface.
                bundle.putInt("Zoom", zoomTracker.invoke(zoomCamera[ZoomCamera.PROP_ZOOM]))
            }

            // duration and other
            bundle.putInt("Duration", durationTracker.invoke())
            // Lens facings other than BACK and FRONT report 0.
            bundle.putInt("Camera_Facing", when(lensFacing) {
                CameraInfo.LensFacing.BACK -> {EventTracker.CaptureCameraFacing.BACK.value}
                CameraInfo.LensFacing.FRONT -> {EventTracker.CaptureCameraFacing.FRONT.value}
                else -> {0}
            })
            // The quick-video hardware extra, not EXTRA_IS_CAPTURE_BY_HW, drives this field.
            bundle.putInt("Volume_key" , (if (isCaptureByHW) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
            bundle.putInt("IsLockOn", (if (isStopByUser) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // track event
            eventTracker?.logEvent("Quick.Video", bundle) ?: return
        } else if (captureHandle.captureMode is VideoCaptureMode) {
            // resolution
            bundle.putInt("Resolution", resolutionTracker.invoke())

            // night_mode
            bundle.putInt("Nightscape", (if (cameraActivity[OnePlusCamera.PROP_CAMCORDER] is NightCamcorder) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // video_portrait
            bundle.putInt("Video_portrait", (if (cameraActivity[OnePlusCamera.PROP_CAMCORDER] is BokehCamcorder) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            //video_hdr
            bundle.putInt("Video_hdr", (if (cameraActivity[OnePlusCamera.PROP_CAMCORDER] is HdrCamcorder) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // video_filter
            val filterCamera = camera.asInterface(FilterCamera::class.java) as? FilterCamera
            // Unknown video filter ids report OFF, and the field is absent without a filter
            // interface.
            if (filterCamera != null) {
                bundle.putInt("Video_filter", when(filterCamera.filter.id) {
                    "Portrait" -> EventTracker.CaptureVideoVideoFilter.PORTRAIT.value
                    "Food" -> EventTracker.CaptureVideoVideoFilter.FOOD.value
                    "Night" -> EventTracker.CaptureVideoVideoFilter.NIGHTLIFE.value
                    "Empty" -> EventTracker.CaptureVideoVideoFilter.OFF.value
                    "Landscape" -> EventTracker.CaptureVideoVideoFilter.LANDSCAPE.value
                    "BlackWhite" -> EventTracker.CaptureVideoVideoFilter.BNW.value
                    "NorthCalifornia" -> EventTracker.CaptureVideoVideoFilter.NORTH_CALIFORNIA.value
                    "NightCity" -> EventTracker.CaptureVideoVideoFilter.NIGHT_CITY.value
                    else -> EventTracker.CaptureVideoVideoFilter.OFF.value
                })
            }

            // superSteady
            val hyperImageStabilizationCamera = camera.asInterface(HyperImageStabilizationCamera::class.java) as? HyperImageStabilizationCamera
            // SuperSteady is always written: OFF when the interface is missing or disabled.
            if (hyperImageStabilizationCamera != null) {
                bundle.putInt("SuperSteady", (if (hyperImageStabilizationCamera.isEnabled) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
            } else {
                bundle.putInt("SuperSteady", EventTracker.Enabled.OFF.value)
            }

            // zoom
            val zoomCamera = camera.asInterface(ZoomCamera::class.java) as? ZoomCamera
            if (zoomCamera != null) {
                bundle.putInt("Zoom", zoomTracker.invoke(zoomCamera[ZoomCamera.PROP_ZOOM]))
            }

            // pauseVideo
            bundle.putInt("Pause_Video", (if (isVidPaused) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // duration
            bundle.putInt("Duration", durationTracker.invoke())

            // video_snap
            bundle.putInt("Video_Snap", (if (isVideoSnap) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)

            // The event name is chosen by lens facing; the bundle contents are the same.
            if (lensFacing == CameraInfo.LensFacing.FRONT) {
                eventTracker?.logEvent("Capture.Front.Video", bundle)
            } else {
                eventTracker?.logEvent("Capture.Back.Video", bundle)
            }
            // Cleared only here, so a snapshot taken in another mode's video stays flagged until
            // the next back or front video event.
            isVideoSnap = false
        } else if (captureHandle.captureMode is TimeLapseCaptureMode) {
            // resolution
            bundle.putInt("Resolution", when {
                // Sizes other than 720p, 1080p and 4K report 0.
                resolution.is720Video -> {EventTracker.CaptureTimeLapseResolution.VIDEO_1280x720_30.value}
                resolution.is1080Video -> {EventTracker.CaptureTimeLapseResolution.VIDEO_1920x1080_30.value}
                resolution.is4KVideo -> {EventTracker.CaptureTimeLapseResolution.VIDEO_3840x2160_30.value}
                else -> {0}
            })

            // track event
            eventTracker?.logEvent("Capture.TimeLapse", bundle) ?: return
        } else if (captureHandle.captureMode is SlowMotionCaptureMode) {
            // pre-process
            // resolution
            bundle.putInt("Resolution", resolutionTracker.invoke())
            // pauseVideo
            bundle.putInt("Pause_Video", (if (isVidPaused) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
            // duration
            bundle.putInt("Duration", durationTracker.invoke())

            // track event
            eventTracker?.logEvent("Capture.SloMo", bundle) ?: return
        }
    }
}
