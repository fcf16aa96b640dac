package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.Log
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.actionpanel.setIconEnabled
import com.ixlalor.util.Feature

internal class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {
    companion object {
        
        // Private constants.
        private val FEATURE_RESET_FILTER_WHEN_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenEntering.Back")
        private val FEATURE_RESET_FILTER_WHEN_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenEntering.Front")
        private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenFirstEntering.Back")
        private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenFirstEntering.Front")
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Back")
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Front")
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Back")
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Front")
        private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_ENTERING = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenEntering")
    }
    
    
    // Private members.
    private var fullSizePictureActionItem: FullSizePictureActionItem? = null
    private var monoCamera: MonoCamera? = null
    internal var macroCamera: MacroCamera? = null
    internal var infraredCamera: InfraredCamera? = null
    internal var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var disableFlashModeActionItemHandle: Handle? = null
    private var isFirstApplyingCameraSettings = false
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
		super.onCameraChanged(prevCamera, newCamera)
        
        if (macroCamera?.isEnabled == true)
        {
            // A handle is taken only when the current one is invalid, so repeated camera changes
            // while macro is enabled never stack several flash-disabling handles. Closing it when
            // macro is off enables flash again.
            if (disableFlashModeActionItemHandle.isInvalid)
                disableFlashModeActionItemHandle = disableFlashModeActionItem()
        }
        else
        {
            disableFlashModeActionItemHandle.close()
        }

        if (fullSizePictureActionItem != null)
        {
            // The full-size picture icon stays enabled only while none of the macro, infrared or
            // mono cameras is enabled as a simple feature camera.
            fullSizePictureActionItem!!.setIconEnabled((!macroCamera.isSimpleFeatureCameraEnabled && !infraredCamera.isSimpleFeatureCameraEnabled && !monoCamera.isSimpleFeatureCameraEnabled ))
        }
	}
    @AccessOnDependencyThread
    override fun onCameraSelected(camera: Camera, flags: Int) {
        super.onCameraSelected(camera, flags)
        
        // Disable un-selected cameras
        if (camera != this.macroCamera)
            this.disableMacro()
        if (camera != this.infraredCamera)
            this.disableInfrared()
        if (camera != this.monoCamera)
            this.disableMono()
        
        // Enable full-size picture
        val cameraInfo = camera as CameraInfo
        var enableFullSizePicture = false
        // A camera that is neither back nor front leaves this false, so full-size picture is
        // disabled.
        when {
            cameraInfo.isBackCamera -> enableFullSizePicture = settings.getBoolean("EnableFullSizePicture.Back")
            cameraInfo.isFrontCamera -> enableFullSizePicture = settings.getBoolean("EnableFullSizePicture.Front")
        }
        if (enableFullSizePicture)
        {
            // The current full-size picture camera is reused when it is the one being selected.
            // Otherwise a target is worked out from the selected camera and may be null.
            val fullSizePictureCamera = if (this.fullSizePictureCamera == camera)
                this.fullSizePictureCamera
            else
                this.decideTargetFullSizePictureCamera(camera)
            if (fullSizePictureCamera != null)
            {
                Log.d(TAG, "onCameraSelected() - Enable full-size picture camera")
                this.enableFullSizePicture(fullSizePictureCamera)
            }
            else
            {
                Log.w(TAG, "onCameraSelected() - No full-size picture camera to enable")
                // With no camera able to take full-size pictures, the setting for this facing is
                // turned off so the option does not stay on with nothing to use. A camera that is
                // neither back nor front leaves both settings unchanged.
                if (cameraInfo.isBackCamera)
                    this.settings["EnableFullSizePicture.Back"] = false
                else if (cameraInfo.isFrontCamera)
                    this.settings["EnableFullSizePicture.Front"] = false
            }
        }
        else
            this.disableFullSizePicture()
        
        // Update UI.
        this.scheduleUpdateUI(2048L)
    }
    @AccessOnDependencyThread
    override fun onCameraSettingsApplied(settings: CameraSettings) {
        super.onCameraSettingsApplied(settings)
        
        // Reset settings
        val isFirstApplyingCameraSettings = this.isFirstApplyingCameraSettings
        this.isFirstApplyingCameraSettings = false
        // The "when entering" feature wins over the "first entering" one, so the else-if adds
        // nothing when both are on. Each reset writes false or null into the settings being
        // applied, not into stored preferences directly.
        if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back full size picture")
            settings["EnableFullSizePicture.Back"] = false
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back full size picture for first entering")
            settings["EnableFullSizePicture.Back"] = false
        }
        if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front full size picture")
            settings["EnableFullSizePicture.Front"] = false
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front full size picture for first entering")
            settings["EnableFullSizePicture.Front"] = false
        }
        if (FEATURE_RESET_FILTER_WHEN_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back camera filter")
            settings["Filter.Back"] = null
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back camera filter for first entering")
            settings["Filter.Back"] = null
        }
        else if(settings.getString("Filter.Back")=="InfraredCamera")
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset infrared camera")
            settings["Filter.Back"] = null
        }
        else if(settings.getString("Filter.Back")=="MonoCamera")
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset mono camera")
            settings["Filter.Back"] = null
        }
        // The front filter has no infrared or mono fallback. Only the back filter is cleared for
        // those camera filter values.
        if (FEATURE_RESET_FILTER_WHEN_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front camera filter")
            settings["Filter.Front"] = null
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front camera filter for first entering")
            settings["Filter.Front"] = null
        }
        if (FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_ENTERING.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset scene enhancement when entering")
            settings["PhotoCaptureMode.IsSceneEnhancementDisabled"] = false
        }
    }
}
