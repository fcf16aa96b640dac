package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.findFilter
import com.ixlalor.camera.next.hardware.getFilter
import com.ixlalor.camera.next.hardware.isEmpty
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.setFilter
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.getVideoResolution
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.getSelectedItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.util.Feature

class VideoCaptureMode(private val defaultCamcorders: CameraLensFacingMap<ArrayList<Camcorder>>, private val defaultCameraSettingsName: String) : AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {

    companion object {
        private val FEATURE_DISABLE_4K_FILTER = Feature.create("VideoCaptureMode.Disable4KFilter")
        private val FEATURE_DISABLE_4K_HIS = Feature.create("VideoCaptureMode.Disable4KHis")
        private val FEATURE_DISABLE_4K60FPS_FILTER = Feature.create("VideoCaptureMode.Disable4K60FPSFilter")
        private val FEATURE_DISABLE_BOKEH_FILTER = Feature.create("VideoCaptureMode.DisableBokehFilter")
        private val FEATURE_DISABLE_1080P60FPS_FILTER = Feature.create("VideoCaptureMode.Disable1080P60FPSFilter")
        private val FEATURE_DISABLE_HYPER_STABILIZATION_FILTER = Feature.create("VideoCaptureMode.DisableHyperStabilizationFilter")
        private val FEATURE_DISABLE_NIGHT_FILTER = Feature.create("VideoCaptureMode.DisableNightFilter")
    }

    private var bokehCamcorder : BokehCamcorder? = null
    private var filterCamera : FilterCamera? = null
    private var filterPanel: FilterPanel? = null
    private var hdrCamcorder : HdrCamcorder? = null
    private var hideZoomControlHandle: Handle? = null // @AccessOnDependencyThread
    private var hisCamera : HyperImageStabilizationCamera? = null // @AccessOnDependencyThread
    private var nightCamcorder : NightCamcorder? = null
    private var numberOfFrontCameras: Int = 0
    private var zoomSwitcher: ZoomSwitcher? = null // @AccessOnDependencyThread
    private var bokehCamcorderBindingHandle: Handle? = null
    private var hdrCamcorderBindingHandle: Handle? = null
    private var nightCamcorderBindingHandle: Handle? = null
    private var targetFilter: FilterCamera.Filter = FilterCamera.Filter.EMPTY

    @AccessOnDependencyThread
    private fun addDefaultVideoResolutions(camera: Camera): Set<Resolution> {
        // A set, so the same resolution offered by several cameras with this lens facing is listed
        // once.
        val videoResolutions = HashSet<Resolution>()
        for (cam in cameraList) {
            if (cam.lensFacing != camera.lensFacing)
                continue
            val camcorder = cam.asInterface(NormalCamcorder::class.java) ?: continue
            for ((ratio, resolutions) in TARGET_RESOLUTIONS) {
                for (videoSize in camcorder.peekVideoSizes(ratio)) {
                    // Only sizes that are both reported by the camcorder and listed in
                    // TARGET_RESOLUTIONS for that ratio are kept.
                    if (resolutions.contains(videoSize))
                        videoResolutions.add(Resolution(videoSize, ratio, ratio))
                }
            }
        }
        return videoResolutions
    }

    // Apply video filter
    @AccessOnDependencyThread
    private fun applyFilter() {
        // Filters are only applied while the mode is entering or entered; otherwise nothing
        // changes, including the action item icon.
        if (!isEnteringOrEntered())
            return
        val enabled = canEnableFilter()
        // When filtering is not allowed, or the selected item has no String tag, the empty name
        // selects FilterCamera.Filter.EMPTY, which removes any filter.
        val filterName = if (enabled) filterPanel?.getSelectedItem()?.tag as? String ?: "" else ""
        Log.d(TAG, "applyFilter() - " + if (filterName.isEmpty()) "null" else filterName)
        this.filterCamera?.let { filterCamera ->
            // find target filter instance
            val targetFilter = filterCamera.findFilter(filterName) ?: FilterCamera.Filter.EMPTY
            // suspend preview content until applying filter completed
            val existingFilter = filterCamera.getFilter()
            // A filter is only applied when it differs from the current one, so re-running
            // applyFilter() with the same selection does not touch the preview.
            if (existingFilter != targetFilter) {
                this.targetFilter = targetFilter
                // Swapping one real filter for another goes straight through; turning filtering on
                // or off (either side EMPTY) is done inside suspendCameraPreview so the change is
                // not seen mid-switch.
                if (!existingFilter.isEmpty && !targetFilter.isEmpty) {
                    filterCamera.setFilter(this.targetFilter)
                } else {
                    onePlusCamera.suspendCameraPreview {
                        filterCamera.setFilter(this.targetFilter)
                    }
                }
            }
            targetFilter.isEmpty
        }
        // update icon resource of filter action item
        updateFilterActionItemIconResource()
    }

    // Bind camcorder to capture mode
    @AccessOnDependencyThread
    override fun bindCamcorder(): Boolean {
        var isCameraAvailable = true
        // The camera switcher is turned off whenever any special camcorder (hyper stabilization,
        // bokeh, HDR or night) is enabled.
        if((hisCamera?.isEnabled() == true) ||
                (bokehCamcorder?.isEnabled() == true) ||
                (hdrCamcorder?.isEnabled() == true) ||
                (nightCamcorder?.isEnabled() == true)){
            isCameraAvailable = false
        } else{
            isCameraAvailable = true
        }
        setCameraSwitcherEnabled(isCameraAvailable)
        // check state
        var camcorderBound = true
        // Only one special camcorder is bound, checked in the order bokeh, HDR, night; a valid
        // binding handle means it is already bound and the call is a no-op that reports success.
        if(bokehCamcorder?.isEnabled() == true) {
            if (!bokehCamcorderBindingHandle.isValid) {
                // A null result from onBindCamcorder is stored as Handle.INVALID so the next call
                // retries the binding and this call returns false.
                bokehCamcorderBindingHandle = onBindCamcorder(this.bokehCamcorder ?: return false) ?: Handle.INVALID
                notifyVideoResolutionInvalidated()
                applyFilter()
                camcorderBound = bokehCamcorderBindingHandle.isValid
            }
        } else if(hdrCamcorder?.isEnabled() == true) {
            if (!hdrCamcorderBindingHandle.isValid) {
                hdrCamcorderBindingHandle = onBindCamcorder(this.hdrCamcorder ?: return false) ?: Handle.INVALID
                notifyVideoResolutionInvalidated()
                applyFilter()
                camcorderBound = hdrCamcorderBindingHandle.isValid
            }
        } else if(nightCamcorder?.isEnabled() == true) {
            if (!nightCamcorderBindingHandle.isValid) {
                nightCamcorderBindingHandle = onBindCamcorder(this.nightCamcorder ?: return false) ?: Handle.INVALID
                notifyVideoResolutionInvalidated()
                applyFilter()
                camcorderBound = nightCamcorderBindingHandle.isValid
            }
        } else { // Other video module
            // The default path rebinds through the base class on every call and always refreshes
            // resolution and filter, unlike the special camcorders above.
            camcorderBound = super.bindCamcorder()
            notifyVideoResolutionInvalidated()
            applyFilter()
        }
        return camcorderBound
    }

    // Check whether filter can be enabled or not
    @AccessOnDependencyThread
    private fun canEnableFilter() : Boolean {
        // No filter change is allowed while video is being recorded.
        if (isCapturingVideo())
            return false
        if (FEATURE_DISABLE_BOKEH_FILTER.isTrue() && this.bokehCamcorder?.isEnabled() == true) {
            return false
        }
        if (FEATURE_DISABLE_HYPER_STABILIZATION_FILTER.isTrue() && this.hisCamera?.isEnabled() == true) {
            return  false
        }
        if (FEATURE_DISABLE_NIGHT_FILTER.isTrue() && this.nightCamcorder?.isEnabled() == true) {
            return false
        }
        // Without a current camera or a selectable video resolution, filtering is treated as not
        // allowed.
        val camera = this.camera ?: return false
        val resolution = selectVideoResolution(camera) ?: return false
        // Filtering is refused for 1080p at 60 fps or more, and for 4K or 4K cine video, when the
        // matching feature flag is set; for example 4K at 30 fps is refused only by
        // FEATURE_DISABLE_4K_FILTER.
        return !(((FEATURE_DISABLE_1080P60FPS_FILTER.isTrue() && (resolution.is1080Video() && resolution.captureRate >= 60))
                || ((resolution.is4KVideo() || resolution.is4KCineVideo()) && (FEATURE_DISABLE_4K_FILTER.isTrue() || (FEATURE_DISABLE_4K60FPS_FILTER.isTrue() && resolution.captureRate >= 60)))))
    }

    // Zoom factor
    override fun getDiscreteZoomFactor(): Float {
        val factors = getSupportedDiscreteZoomFactors()
        // NaN means no discrete zoom factor: either none are supported, or the zoom switcher is
        // not visible.
        if (factors.isEmpty())
            return Float.NaN
        return SimpleRef<Float>().let {
            when(getDiscreteZoomFactor(it)){
                OperationResult.SUCCEEDED -> it.get()
                else -> null
            }
        }?: return Float.NaN

    }
    override fun setDiscreteZoomFactor(value: Float) {
        applyDiscreteZoomFactor(value)
    }

    /**
     * Decide the video camera we want by [zoom] and [lensFacing]
     * @param zoom The video camera we want to decide by is the zoom factor, default as 1.0F
     * @param lensFacing The video camera we want to decide by is the lens facing, default as current
     * @return The decided video camera.
     */
    @AccessOnDependencyThread
    private fun decideTargetVideoCamera(zoom: Float = 1.0F, lensFacing: CameraInfo.LensFacing? = camera?.lensFacing): Camera? {
        var videoCamera:Camera? = null
        // Select the optimal camera by resolution and zoom setting
        camera?.let { camera ->
            resolutionManager?.let { resolutionManager ->
                    val availableCameras = if (resolutionManager.getVideoResolution().isValid)
                        onSelectCameras(resolutionManager.getVideoResolution(), camera.lensFacing)
                    else null
                    if (availableCameras != null) {
                        // The default camcorder for the lens facing is the reference for FOV
                        // ratios; without one, no camera is chosen.
                        val defaultCamera = defaultCamcorders[lensFacing]?.first()
                        if (defaultCamera != null && availableCameras.isNotEmpty()) {
                            // With one candidate it is used directly; otherwise the candidate
                            // whose inverted FOV ratio to the default camera is closest to the
                            // requested zoom is picked.
                            videoCamera = if (availableCameras.size == 1) {
                                availableCameras.first()
                            } else {
                                var fovDiff:Float
                                var newVideoCamera: Camera? = null
                                // Init
                                newVideoCamera = availableCameras.first()
                                // Example: for zoom 2.0, a camera with FOV ratio 0.5 gives a
                                // difference of |2.0 - 2.0| = 0 and wins over one with ratio 1.0
                                // (difference 1.0).
                                fovDiff = Math.abs(zoom - 1/calculateFovRatio(newVideoCamera, defaultCamera))
                                // Find the optimal camera
                                for (i in 1 until availableCameras.size) {
                                    val tempCamera = availableCameras[i]
                                    val tempFovDiff = Math.abs(zoom - 1/calculateFovRatio(tempCamera, defaultCamera))
                                    // Strict comparison keeps the earlier camera on a tie, so list
                                    // order decides between equally good candidates.
                                    if (fovDiff > tempFovDiff) {
                                        fovDiff = tempFovDiff
                                        newVideoCamera = tempCamera
                                    }
                                }
                                newVideoCamera
                            }
                        }
                    }
            }
        }
        return videoCamera
    }

    override fun getDefaultCameraSettingsName() = defaultCameraSettingsName

    /**
     * Get discrete zoom factor
     * @param result The zoom factor from zoom factor switcher
     * @return The check result of this operation
     */
    @AccessOnDependencyThread
    private fun getDiscreteZoomFactor(result: Ref<Float>): OperationResult {
        // The zoom factor is only read while the switcher is visible; the result may be null if no
        // item is selected.
        return if(zoomSwitcher?.visibility == View.VISIBLE){
            result.set(zoomSwitcher?.selectedItem?.targetZoom)
            OperationResult.SUCCEEDED
        } else{
            OperationResult.NONE
        }
    }

    // Get state for auto test
    @AccessOnDependencyThread
    override fun getStateForAutoTest(key: String, result: Ref<Any?>): OperationResult {
        return when (key) {
            "IsVideoBokehEnabled" -> {
                // FAILED means the camera object for the key does not exist; NONE means the key is
                // not handled here.
                this.bokehCamcorder?.let {
                    result.set(it.isEnabled())
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "IsVideoHdrEnabled" -> {
                this.hdrCamcorder?.let {
                    result.set(it.isEnabled())
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "IsHyperImageStabilizationEnabled" -> {
                this.hisCamera?.let {
                    result.set(it.isEnabled())
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "IsVideoNightEnabled" -> {
                this.nightCamcorder?.let {
                    result.set(it.isEnabled())
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            else -> OperationResult.NONE
        }
    }

    /**
     * Hide zoom switcher
     */
    @AccessOnDependencyThread
    private fun hideZoomSwitcher(){
        zoomSwitcher?.let {
            // Items are cleared and the hide-zoom-control handle is released before the zoom
            // adapter is refreshed.
            it.clearItems()
            hide(it)
            hideZoomControlHandle.close()
            updateZoomAdapter()
        }
    }

    /**
     * Is hyper image stabilization support one resolution only
     * @return True if resolution only & otherwise return false
     */
    fun isHISSupportOneResolutionOnly() =
            FEATURE_DISABLE_4K_HIS.isTrue()

    override fun isFrontCameraZoomSupported(): Boolean {
        // Supported only when there is more than one front camera
        return numberOfFrontCameras > 1
    }

    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        return when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_video)
            else -> null
        }
    }
}
