package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.compareFovTo
import com.ixlalor.camera.next.hardware.getOpticalZoomRange
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isSingleLens
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.setEnabled
import com.ixlalor.camera.ui.actionpanel.setIconEnabled
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.ui.zoom
import com.ixlalor.util.Feature

/**
 * Photo capture mode.
 */
class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    // Static fields.
    private companion object {
        val FEATURE_ENABLE_AUTO_NIGHT_MODE = Feature.create("PhotoCaptureMode.EnableAutoNightMode")
        val FEATURE_RESET_ZOOM_WHEN_DISABLING_MACRO = Feature.create("PhotoCaptureMode.ResetZoomWhenDisablingMacro")
    }

    // Private fields
    private var filterPanel: FilterPanel? = null
    private var fullSizePictureActionItem: FullSizePictureActionItem? = null
    private var fullSizePictureCamera: FullPictureSizeCamera? = null
    private var fullSizePictureDisabledToastHandle: Handle? = null
    private val infraredCameras = CameraLensFacingMap<InfraredCamera>()
    private var infraredCamera: InfraredCamera? = null
    private var initialZoom = 0f
    private var isFilterSetupAgainNeeded = false
    private var macroActionItem: ActionItem<*>? = null
    private var macroCamera: MacroCamera? = null
    private var macroToastHandle: Handle? = null
    private var macroZoomAdapter: ZoomAdapter? = null
    private var macroZoomAdapterHandleSet: Handle? = null
    private var monoCamera: MonoCamera? = null
    private var nightCamera: NightCamera? = null
    private val selectedCameras = CameraLensFacingMap<HashSet<Camera>>()
    private val supportedFilterId = CameraLensFacingMap<ArrayList<String>>()
    private var zoomDisablingHandle: Handle? = null

    // Disable full-size picture.
    @AccessOnDependencyThread
    private fun disableFullSizePicture() {
        // check state
        val fullSizePictureCamera = this.fullSizePictureCamera
        // Capture the result before clearing the field, because it gates the filter and
        // initial-zoom steps below; when nothing was disabled, both are skipped and initialZoom
        // keeps its old value.
        val fullSizePictureDisabled = this.disableSimpleFeatureCamera(fullSizePictureCamera)
        this.fullSizePictureCamera = null
        // enable auto night mode
        if (FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            // Auto night mode is turned back on only if the night camera supports it;
            // enableFullSizePicture switches it OFF under the same feature flag.
            this.nightCamera?.let { nightCamera ->
                if (nightCamera.supportedModes.contains(NightCamera.Mode.AUTO)) {
                    Log.d(TAG, "disableFullSizePicture() - Enable auto night mode")
                    nightCamera.setMode(NightCamera.Mode.AUTO)
                }
            }
        }
        // update full-size picture action item
        val fullSizePictureActionItem = this.fullSizePictureActionItem
        fullSizePictureActionItem?.setFullSizePictureEnabled(false)
        // prepare filter
        if (fullSizePictureDisabled && this.supportedFilterId.containsKey(this.camera?.lensFacing)) {
            // The captured local still holds the camera that was just disabled, because the field
            // is cleared above; the filter panel is rebuilt now only if that camera is the active
            // one, otherwise the rebuild is deferred through isFilterSetupAgainNeeded.
            if (fullSizePictureCamera == this.camera) {
                this.isFilterSetupAgainNeeded = false
                this.setupFilterPanel(true)
            } else
                this.isFilterSetupAgainNeeded = true
        }
        // save initial zoom
        if (fullSizePictureDisabled) {
            this.initialZoom = if (fullSizePictureCamera != null) {
                // The initial zoom comes from the optical zoom range of the first camera selected
                // for the same lens facing: the lower bound if the full-size camera's FOV compares
                // greater, the upper bound if smaller, and NaN when the FOVs are equal, the
                // cameras are the same, or no range is available.
                this.selectedCameras[fullSizePictureCamera.lensFacing]?.first()?.let { camera ->
                    if (fullSizePictureCamera != camera) {
                        when (val result = fullSizePictureCamera.compareFovTo(camera)) {
                            0 -> null
                            else -> camera.asInterface(ZoomCamera::class.java)?.getOpticalZoomRange()?.let { range ->
                                if (result > 0)
                                    range.lower
                                else
                                    range.upper
                            }
                        }
                    } else
                        null
                } ?: Float.NaN
            } else
                Float.NaN
        }
        // update UI
        this.scheduleUpdateUI(2048L)
    }

    // Disable infrared camera.
    @AccessOnDependencyThread
    private fun disableInfrared() {
        // check state
        if (!this.isSimpleFeatureCameraEnabled(infraredCamera)) {
            // Even when the camera is not enabled, the reference is cleared, so a stale infrared
            // camera is never kept.
            this.infraredCamera = null
            return
        }
        Log.w(TAG, "disableInfrared()")
        this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
        // suspend camera preview
        this.onePlusCamera.suspendCameraPreview {
            // disable current selected camera
            this.disableSimpleFeatureCamera(this.infraredCamera)
            this.infraredCamera = null
            Log.w(this.TAG, "disableInfrared() - Infrared camera disabled")
            // update UI and finish
            this.invalidateCamera()
            // The full-size and macro controls are re-enabled here because enableInfrared turns
            // them off while infrared is active.
            this.fullSizePictureActionItem?.setIconEnabled(true)
            this.macroActionItem?.setEnabled(true)
            this.scheduleUpdateUI(2048L)
            OperationResult.SUCCEEDED
        }
        // These run right after the suspend request, without waiting for the block that disables
        // the camera.
        this.initialZoom = Float.NaN
        this.hideTutorialUIContainer(false)
    }

    // Disable macro.
    @AccessOnDependencyThread
    private fun disableMacro() {
        // check state
        val isSingleLens = this.macroCamera?.let { it.isSingleLens        } == true
        val macroDisabled = this.disableSimpleFeatureCamera(this.macroCamera)

        // The current zoom is read before the adapter handle is released and zoom is reset below,
        // so the value from macro mode is still available to save as the initial zoom.
        val currentZoom = this.macroZoomAdapter?.let { it.zoom  } ?: Float.NaN
        this.macroZoomAdapterHandleSet = this.macroZoomAdapterHandleSet.close()
        this.zoomDisablingHandle = this.zoomDisablingHandle.close()
        this.resetToDefaultZoom()
        this.fullSizePictureActionItem?.setIconEnabled(true)

        // prepare filter
        if (macroDisabled && this.supportedFilterId.containsKey(this.camera?.lensFacing)) {
            // Unlike disableFullSizePicture, macroCamera is not cleared here, so this compares the
            // camera that is still stored against the active camera.
            if (this.macroCamera == this.camera) {
                this.isFilterSetupAgainNeeded = false
                this.setupFilterPanel(true)
            } else
                this.isFilterSetupAgainNeeded = true
        }
        // save initial zoom
        if (macroDisabled) {
            // When the feature is on, NaN stores no initial zoom, so the macro zoom level is not
            // carried over.
            this.initialZoom = if (FEATURE_RESET_ZOOM_WHEN_DISABLING_MACRO.isTrue)
                Float.NaN
            else
                currentZoom
            // This repeats the reset above for multi-lens macro cameras after the initial zoom has
            // been saved.
            if (!isSingleLens)
                this.resetToDefaultZoom()
        }
        // update UI
        this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
        this.macroToastHandle = this.macroToastHandle.close()
        this.scheduleUpdateUI(2048L)
    }

    // Disable mono camera.
    @AccessOnDependencyThread
    private fun disableMono() {
        // check state
        if (!this.isSimpleFeatureCameraEnabled(monoCamera)) {
            // Even when the camera is not enabled, the reference is cleared so no stale mono
            // camera is kept.
            this.monoCamera = null
            return
        }
        Log.w(TAG, "disableMono()")
        this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
        // suspend camera preview
        this.onePlusCamera.suspendCameraPreview {
            // disable current selected camera
            this.disableSimpleFeatureCamera(this.monoCamera)
            this.monoCamera = null
            Log.w(this.TAG, "disableMono() - Mono camera disabled")
            // update UI and finish
            this.invalidateCamera()
            this.fullSizePictureActionItem?.setIconEnabled(true)
            this.macroActionItem?.setEnabled(true)
            this.scheduleUpdateUI(2048L)
            OperationResult.SUCCEEDED
        }
        this.initialZoom = Float.NaN
        this.hideTutorialUIContainer(false)
    }
    // *** DISCRETE-ZOOM  INTERFACE ***

    // Get zoom value.
    override fun getDiscreteZoomFactor() = if (this.getSupportedDiscreteZoomFactors().isNotEmpty()) {
        // This is queried only when discrete factors exist; a failed query or a null result gives
        // NaN rather than a stale value.
        val ref = SimpleRef<Float>()
        if (this.getDiscreteZoomFactor(ref) == OperationResult.SUCCEEDED) ref.get() ?: Float.NaN else Float.NaN
    } else
        Float.NaN

    // Set zoom value.
    override fun setDiscreteZoomFactor(value: Float) {
        this.applyDiscreteZoomFactor(value)
    }

    // Enable full-size picture.
    @AccessOnDependencyThread
    private fun enableFullSizePicture(fullSizePictureCamera: FullPictureSizeCamera) {
        // check state
        if (this.fullSizePictureCamera == fullSizePictureCamera && fullSizePictureCamera.isEnabled)
            return
        // disable current enabled camera
        this.disableSimpleFeatureCamera(this.fullSizePictureCamera)
        this.fullSizePictureCamera = null
        // enable camera
        val fullSizePictureEnabled = this.enableSimpleFeatureCamera(fullSizePictureCamera)
        // The camera is stored even if enabling failed, so a later disableFullSizePicture still
        // processes it.
        this.fullSizePictureCamera = fullSizePictureCamera

        // update full-size picture action item
        val fullSizePictureActionItem = this.fullSizePictureActionItem
        fullSizePictureActionItem?.setFullSizePictureEnabled(fullSizePictureEnabled)

        if(FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            // Night mode is forced OFF while full-size picture is active.
            this.nightCamera?.setMode(NightCamera.Mode.OFF)
        }

        // update filter
        if (fullSizePictureEnabled && this.supportedFilterId.containsKey(fullSizePictureCamera.lensFacing)) {
            if (this.fullSizePictureCamera == this.camera) {
                this.isFilterSetupAgainNeeded = false
                this.setupFilterPanel(true)
            } else
                this.isFilterSetupAgainNeeded = true
        }
    }

    // Enable infrared camera.
    @AccessOnDependencyThread
    private fun enableInfrared() {
        // check state
        val filterPanel = this.filterPanel ?: return
        // This returns early unless the filter panel's selected item is the infrared filter.
        if (filterPanel.selectedItem?.tag != "InfraredCamera") {
            Log.w(TAG, "enableInfrared() - Infrared item not selected")
            return
        }
        // get camera to be enabled
        val camera = this.camera ?: return
        val targetInfraredCamera = this.infraredCameras[camera.lensFacing] ?: return
        // Selecting the infrared camera that is already selected is a no-op.
        if (targetInfraredCamera == infraredCamera)
            return
        Log.w(TAG, "enableInfrared() - Select $targetInfraredCamera")
        this.onePlusCamera.suspendCameraPreview {
            // check filter
            if (filterPanel.selectedItem?.tag != "InfraredCamera") {
                Log.w(this.TAG, "enableInfrared() - Infrared item not selected")
                return@suspendCameraPreview OperationResult.SUCCEEDED
            }
            // disable current infrared camera, full-size picture and macro
            this.disableSimpleFeatureCamera(this.infraredCamera)
            // Infrared excludes full-size picture and macro, so both are disabled and their
            // controls are locked until disableInfrared.
            this.disableFullSizePicture()
            this.disableMacro()
            this.fullSizePictureActionItem?.setIconEnabled(false)
            this.macroActionItem?.setEnabled(false)
            // enable infrared camera
            this.infraredCamera = if (this.enableSimpleFeatureCamera(targetInfraredCamera)) {
                Log.w(this.TAG, "enableInfrared() - Infrared camera enabled")
                targetInfraredCamera
            } else
                null
            // update UI
            this.invalidateCamera()
            OperationResult.SUCCEEDED
        }
    }
}
