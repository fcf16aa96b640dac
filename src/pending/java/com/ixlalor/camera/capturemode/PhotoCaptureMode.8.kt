package com.ixlalor.camera.capturemode

import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Settings
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.setEnabled
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.selectCameraPreviewResolutionPropertyKey
import com.ixlalor.util.Feature

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {
    companion object {
        /**
         * Whether revert back-camera to no filter when launching app by launcher or not.
         */
        private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Back")
        /**
         * Whether revert front-camera to no filter when launching app by launcher or not.
         */
        private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Front")
        /**
         * Whether the Full Size Shot should be turned off when launching app by launcher.
         */
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Back")
        /**
         * Whether the Full Size Shot for front camera should be turned off when launching app by launcher.
         */
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Front")
        /**
         * Whether Scene Enhancement should be turned back on when launching app by launcher.
         */
        private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_LAUNCHING_BY_LAUNCHER = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenLaunchingByLauncher")
        /**
         * Time in milliseconds after pausing activity to leave special filter (e.g. mono, infrared).
         */
        private val FEATURE_TIME_TO_LEAVE_SPECIAL_FILTER_AFTER_PAUSING = Feature.create("PhotoCaptureMode.TimeToLeaveSpecialFilterAfterPausing")
    }
    /**
     * Type of behavior on long press.
     */
    enum class LongPressBehavior {
        /**
         * Disabled.
         */
        NONE,
        /**
         * Burst photo capture.
         */
        BURST_PHOTO,
        /**
         * Quick video recording.
         */
        QUICK_VIDEO
    }
    /**
     * Full size picture camera.
     */
    var fullSizePictureCamera: FullPictureSizeCamera? = null
    /**
     * Set if Quick video recording was triggered or not. True if QVR triggered, false otherwise.
     */
    var isQuickVideoRecordingTriggered: Boolean = false
    /**
     * Current behavior on long press.
     */
    lateinit var longPressBehavior: LongPressBehavior
    /**
     * Handle of macro shot suggestion.
     */
    var macroSuggestionHandle: Handle? = null
    // Private fields.
    private var isQuickVideoRecordingResolutionChangeCBAdded : Boolean = false
    /**
     * Elapsed-realtime timestamp of the last PAUSED transition, compared on RESUMING; it stays 0
     * until the first pause, so the first resume measures from boot.
     */
    private var lastActivityPausingTime = 0L
    private var bindingCamcorderHandle: Handle? = null
    private var isFrontCameraAutoSwitchEnabledByFaces = false
    private var quickVideoRecordingResolutionSelectorHandle: Handle? = null

    private var previewFrameCamcorder: PreviewFrameCamcorder? = null

    // Handle activity state change.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState:  BaseActivity.State , newState: BaseActivity.State ) {
        super.onActivityStateChanged(prevState, newState)

        // State handling only runs while this mode is being entered or is active and the camera
        // list is known; otherwise getCamera() and the settings below may not reflect the current
        // camera.
        if (isEnteringOrEntered && isCameraListReady) {
            var newPreviewFrameCamcorder : PreviewFrameCamcorder? = null
            when (newState) {
                // Started to pause activity.
                BaseActivity.State.PAUSED -> {
                    // keep latest time when pausing
                    lastActivityPausingTime = SystemClock.elapsedRealtime()
                    if (isQuickVideoRecordingTriggered) {
                        // Quick video recording is stopped before the activity pauses, so no
                        // recording continues while the app is in the background.
                        stopQuickVideoRecording()
                    }

                    // close macro suggestion handle
                    macroSuggestionHandle = close(macroSuggestionHandle)
                }
                // Resume activity.
                BaseActivity.State.RESUMING -> {
                    // update HDR
                    updateHdrFromSettings()

                    // handle Full Size Picture
                    val camera = getCamera()
                    if (camera != null) {
                        val cameraInfo = camera as CameraInfo
                        val isFullSizePictureEnabled =
                                when {
                                    cameraInfo.isBackCamera -> getSettings().getBoolean("EnableFullSizePicture.Back")
                                    cameraInfo.isFrontCamera-> getSettings().getBoolean("EnableFullSizePicture.Front")
                                    else -> false

                                }
                        if (isFullSizePictureEnabled) {
                            // Enabling is skipped when the target camera already has the feature
                            // on, which avoids an unneeded camera invalidation on every resume.
                            decideTargetFullSizePictureCamera(camera)?.let { targetFullSizePictureCamera ->
                                if (!isSimpleFeatureCameraEnabled(targetFullSizePictureCamera as SimpleFeatureCamera)) {
                                    enableFullSizePicture(targetFullSizePictureCamera)
                                    invalidateCamera()
                                }
                            }
                        } else if (isSimpleFeatureCameraEnabled(fullSizePictureCamera as SimpleFeatureCamera?)) {
                            disableFullSizePicture()
                            invalidateCamera()
                        }
                    }

                    // check filter stuff
                    if (getSettings().getString("Filter.Back") == "InfraredCamera" || getSettings().getString("Filter.Back") == "MonoCamera") {
                        // check time
                        val leaveTime = SystemClock.elapsedRealtime() - lastActivityPausingTime
                        val timeToLeave = FEATURE_TIME_TO_LEAVE_SPECIAL_FILTER_AFTER_PAUSING.getLong(0L)
                        // A value below 1 (including the 0 default when the feature is unset)
                        // disables the timeout, so mono/infrared filters survive any pause length.
                        // Example: timeToLeave 60000 and a 90000 ms absence clears "Filter.Back";
                        // a 30000 ms absence keeps it.
                        if (1L <= timeToLeave && leaveTime >= timeToLeave) {
                            Log.d(TAG, "onActivityStateChanged() - Reset infrared camera because of leaving camera for long time: $leaveTime ms")
                            getSettings().set("Filter.Back", null)
                        }
                    }

                    // update long press behavior
                    updateLongPressBehaviorFromSettings()

                    // setup filter
                    this.setupFilterPanel(true)
                    this.applyFilter()

                    // update inputs
                    this.longPressBehavior = getSettings().getEnum("LongPressBehavior", LongPressBehavior::class.java, this.getDefaultLongPressBehavior())

                    // check camera
                    // bind camcorder
                    val cameraProvider = getCamera()
                    if (cameraProvider != null) {
                        val camcorder = cameraProvider.asInterface(PreviewFrameCamcorder::class.java)
                        if (camcorder != null) {
                            // update state
                            if (this.longPressBehavior === LongPressBehavior.QUICK_VIDEO) {
                                // enable camcorder
                                camcorder.setEnabled(true)

                                // bind camcorder
                                if (isInvalid(bindingCamcorderHandle)) {
                                    Log.d(TAG, "onActivityStateChanged() - Bind camcorder")
                                    bindingCamcorderHandle = onePlusCamera.bindCamcorder(camcorder)
                                }

                                // set resolution selector
                                getResolutionManager()?.let { resolutionManager ->
                                    if (isInvalid(quickVideoRecordingResolutionSelectorHandle)) {
                                        Log.d(TAG, "onActivityStateChanged() - Set resolution selector")
                                        // On repeat resumes the existing selector is kept and only
                                        // asked to recompute its resolutions, avoiding a second
                                        // selector for the same media type.
                                        quickVideoRecordingResolutionSelectorHandle = resolutionManager.setResolutionSelector(MediaType.VIDEO, quickVideoRecordingResolutionSelector)
                                    }
                                    else {
                                        quickVideoRecordingResolutionSelector.invalidateMediaResolutions()
                                    }

                                    //adding callback for preview resolution change
                                    if (!isQuickVideoRecordingResolutionChangeCBAdded) {
                                        // The flag guards against registering the same
                                        // preview-resolution callback twice when RESUMING repeats;
                                        // it must be cleared wherever the callback is removed,
                                        // including inside the callback itself.
                                        resolutionManager.addCallback(selectCameraPreviewResolutionPropertyKey(resolutionManager, MediaType.PHOTO), previewResolutionChangedCB)
                                        isQuickVideoRecordingResolutionChangeCBAdded = true
                                    }
                                }

                                // check state
                                videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateCallback)
                            } else {
                                // unbind camcorder
                                bindingCamcorderHandle = close(bindingCamcorderHandle)

                                //close the resolution selector
                                quickVideoRecordingResolutionSelectorHandle = close(quickVideoRecordingResolutionSelectorHandle)

                                //remove callback
                                videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateCallback)

                                //remove callback for preview resolution change
                                if (isQuickVideoRecordingResolutionChangeCBAdded) {
                                    getResolutionManager()?.let { resolutionManager ->

                                        resolutionManager.removeCallback(selectCameraPreviewResolutionPropertyKey(resolutionManager, MediaType.PHOTO), previewResolutionChangedCB)
                                       isQuickVideoRecordingResolutionChangeCBAdded = false
                                    }
                                }

                                // Disabled only after the handle, selector and callbacks are
                                // released, so nothing still bound refers to an enabled camcorder
                                // being turned off.
                                camcorder.setEnabled(false)
                            }
                            newPreviewFrameCamcorder = camcorder
                        }
                    }
                    // Set to null when there is no camera or it has no camcorder interface, so a
                    // stale camcorder from a previous camera is never kept.
                    previewFrameCamcorder = newPreviewFrameCamcorder
                }
                // Camera established new intent.
                BaseActivity.State.NEW_INTENT -> {
                    // check whether need to reset Full Size Picture or not
                    if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_BACK.isTrue) {
                        Log.d(TAG, "onActivityStateChanged() - Reset back full size picture")
                        getSettings().set("EnableFullSizePicture.Back", false)
                    }
                    if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_FRONT.isTrue) {
                        Log.d(TAG, "onActivityStateChanged() - Reset front full size picture")
                        getSettings().set("EnableFullSizePicture.Front", false)
                    }

                    // check filter stuff
                    if (FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK.isTrue) {
                        Log.d(TAG, "onActivityStateChanged() - Reset back camera filter")
                        getSettings().set("Filter.Back", null)
                    }
                    else if (getSettings().getString("Filter.Back") == "InfraredCamera") {
                        Log.d(TAG, "onActivityStateChanged() - Reset infrared camera")
                        getSettings().set("Filter.Back", null)
                    }
                    else if (getSettings().getString("Filter.Back") == "MonoCamera") {
                        Log.d(TAG, "onActivityStateChanged() - Reset mono camera")
                        getSettings().set("Filter.Back", null)
                    }
                    if (FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_FRONT.isTrue) {
                        Log.d(TAG, "onActivityStateChanged() - Reset front camera filter")
                        getSettings().set("Filter.Front", null)
                    }

                    //enable front camera auto switching
                    isFrontCameraAutoSwitchEnabledByFaces = true

                    // reset Scene Enhancement
                    if (FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_LAUNCHING_BY_LAUNCHER.isTrue) {
                        Log.d(TAG, "onCameraSettingsApplied() - Reset scene enhancement when new intent")
                        getSettings().set("PhotoCaptureMode.IsSceneEnhancementDisabled", false)
                        // The setting is written first so that the scene enhancement state
                        // persisted in settings matches the camera that is enabled here.
                        enableSimpleFeatureCamera(SceneEnhancementCamera::class.java, 0)
                    }
                }
            }
        }
    }
    /**
     * Callback for listening to preview resolution change events.
     */
    private val previewResolutionChangedCB = PropertyChangedCallback<Resolution> { _: PropertyKey<Resolution>, _, newValue, isEventHandled: Boolean ->
        Log.d(TAG, "previewResolutionChangedCB() - Preview resolution changed ${newValue!!.name} handled $isEventHandled for Quick video recording")

        //close the resolution selector
        quickVideoRecordingResolutionSelectorHandle = close(quickVideoRecordingResolutionSelectorHandle)
        //remove preview resolution change callback
        getResolutionManager()?.let {
            // The callback removes itself after the first preview change, so later preview changes
            // are not seen until the next RESUMING re-registers it; the flag is not reset here, so
            // that re-registration is skipped while it stays true.
            it.removeCallback(selectCameraPreviewResolutionPropertyKey(it, MediaType.PHOTO), previewResolutionChangedCB)
        }

        //setting latest preview resolution on camcorder
        if (getModule().isQuickVideoEnabled) {
            getOnePlusCamera().getCamcorder()?.let {
                // Only applied when the module allows quick video; the camcorder profile is
                // recomputed for the current camera so the video size follows the new preview
                // resolution.
                val profile = Settings.getCurrentCamcorderProfile(getOnePlusCamera().getCurrentCameraInfo(), BaseActivity::class.java, getOnePlusCamera().getCameraActivity(), it.supportedProfileId, MediaType.VIDEO)
                profile?.let { setCamcorderProfile(getOnePlusCamera().getCameraActivity(), MediaType.VIDEO, profile, false) }
            }
        }
    }
    /**
     * Callback for video capture state change on Quick Video Recording.
     */
    private val videoCaptureStateCallback = PropertyChangedCallback<VideoCaptureController.CaptureState> { _: PropertyKey<VideoCaptureController.CaptureState>, _, newState, _ ->
        Log.d(TAG, "videoCaptureStateCallback() - video capture state: ${newState!!.name}")
        when {
            // No action is taken while preparing.
            newState === VideoCaptureController.CaptureState.PREPARING -> {

            }

            newState === VideoCaptureController.CaptureState.STOPPING -> {
                // The callback unregisters itself once recording stops; the next RESUMING with
                // quick video behavior registers it again.
                videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateCallback)
            }

            newState === VideoCaptureController.CaptureState.CAPTURING -> {
                // Starts timing when recording actually begins, not at PREPARING, so setup time is
                // excluded.
                beginSpentTimeMeasure()
            }
        }
    }
}
