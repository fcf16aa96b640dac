package com.ixlalor.camera.capturemode

import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.camera2.ColorEdgeCorrectionCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.setZoom
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.util.Feature

/**
 * Default video capture mode that switches resolution lists, saved settings and zoom behaviour
 * depending on which of the HIS, HDR, night or bokeh camcorders is enabled.
 */
class VideoCaptureMode : AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {

    companion object {

        /** Target video resolutions when night mode enabled */
        private val TARGET_RESOLUTIONS_VIDEO_NIGHT = mapOf(
            Pair(Double.NaN, setOf(Size(1920, 1080))))

        /** Target video resolutions when bokeh mode enabled */
        private val TARGET_RESOLUTIONS_VIDEO_BOKEH = TARGET_RESOLUTIONS_VIDEO_NIGHT

        /** Target video resolutions when HyperImageStabilization enabled */
        private val TARGET_RESOLUTIONS_HIS = mutableMapOf(
            Pair(Double.NaN, mutableSetOf(Size(1920, 1080), Size(3840, 2160))))

        /** Feature to disable 4K video with HyperImageStabilization */
        private val FEATURE_DISABLE_4K_HIS = Feature.create("VideoCaptureMode.Disable4KHis")
        /** Feature to enable multi-lenses videos */
        private val FEATURE_ENABLE_MULTI_LENSES = Feature.create("VideoCaptureMode.EnableMultiLenses")
        /** Feature to enable only one video resolution in service mode. */
        private val FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE = Feature.create("VideoCaptureMode.FixedResolutionForServiceMode")
        /** Feature to enable the color edge correction. */
        private val FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED = Feature.create("VideoCaptureMode.IsColorEdgeCorrectionEnabled")
        /** Feature to enable the OIS. */
        private val FEATURE_IS_OIS_ENABLED = Feature.create("VideoCaptureMode.IsOisEnabled")
    }

    // Fields
    private var bokehCamcorder: BokehCamcorder? = null
    private lateinit var cameraComparator: Comparator<Camera>
    private var disableZoomGestureHandle: Handle? = null
    private var hdrCamcorder: HdrCamcorder? = null
    private var hideZoomControlHandle: Handle? = null
    private var hisCamera: HyperImageStabilizationCamera? = null
    private var internalSettings: CameraSettings? = null
    private var nightCamcorder: NightCamcorder? = null
    private var saveNormalResolutionInHIS: Boolean = false
    private var zoomSwitcher: ZoomSwitcher? = null
    private var zoomSwitcherTargetCamcorder : Camera? = null

    private var disableFilterHandle: Handle? = null
    private var filterDisabledToastHandle: Handle? = null

    private var filterItemsSetupHandle: Handle? = null

    private var zoomAdapterHandleSet: Handle? = null

    private lateinit var supportedDiscreteZoomFactors: List<Float>

    /**
     * Called when releasing resources which initialized when entering this mode.
     */
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        this.filterItemsSetupHandle = this.filterItemsSetupHandle.close()

        this.disableZoomGestureHandle.close()
        this.hideZoomControlHandle.close()

        this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()

        // reset state
        this.zoomSwitcherTargetCamcorder = null

        // close handler
        this.disableFilterHandle.close()
        this.filterDisabledToastHandle = this.filterDisabledToastHandle.close()

        // call super
        super.onReleaseEnteringResources(flags)
    }

    /**
     * Reset zoom value to default value for current size.
     * @param camera The Camera instance to set zoom.
     */
    @AccessOnDependencyThread
    override fun onResetToDefaultZoom(camera: Camera) {
        // apply discrete zoom for bokeh video.
        val bokehCamcorder = this.bokehCamcorder
        if (bokehCamcorder != null) {
            if (bokehCamcorder.isEnabled) {
                val zoomFactors = bokehCamcorder.supportedDiscreteZoomFactors
                // With exactly one discrete factor that factor is used. With several, the second
                // one is the default (for example, for [1.0, 2.0, 3.0] the zoom becomes 2.0). With
                // none, it falls back to the normal reset.
                if (zoomFactors.size == 1) {
                    bokehCamcorder.setZoom(zoomFactors[0])
                }
                else if (zoomFactors.size > 1) {
                    bokehCamcorder.setZoom(zoomFactors[1])
                }
                else {
                    super.onResetToDefaultZoom(camera)
                }
            }
            else {
                super.onResetToDefaultZoom(camera)
            }
        }
        else {
            super.onResetToDefaultZoom(camera)
        }
    }

    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        // call super
        super.onRotationChanged(prevRotation, rotation)

        // update (switcher) related features
        this.zoomSwitcher?.onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], rotation)
    }


    /**
     * Called when saving video resolution to settings.
     * @param camera Camera.
     * @param settings CameraSettings.
     * @param resolution Resolution to save, or null to reset saved resolution.
     * @return Result of the default saving, false if the default saving is skipped.
     */
    @AccessOnDependencyThread
    override fun onSaveVideoResolutionToSettings(camera: Camera, settings: CameraSettings, resolution: Resolution?): Boolean {
        // Service mode with a fixed resolution skips the default saving, because the resolution
        // list is reduced to that single entry anyway.
        return if (this.isServiceMode && FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.isNotNull) {
            false
        }
        else if (this.hdrCamcorder?.isEnabled ?: false) {
            false
        }
        else if (this.hisCamera?.isEnabled ?: false) {
            // With HIS enabled the choice is stored under its own key, and is also copied to the
            // normal key only when saveNormalResolutionInHIS is set. It returns false so the
            // default saving does not overwrite anything.
            if (resolution != null) {
                settings.set("Resolution.Video.HIS.Back", resolution.flattenToString())
                if (this.saveNormalResolutionInHIS)
                    settings.set("Resolution.Video.Back", resolution.flattenToString())
            }
            else {
                settings.reset("Resolution.Video.HIS.Back")
            }
            false
        }
        else if (this.nightCamcorder?.isEnabled ?: false) {
            false
        }
        else if (this.bokehCamcorder?.isEnabled ?: false) {
            false
        }
        else {
            // Outside the special camcorders the HIS key follows the normal choice, written as
            // "widthxheight", so entering HIS later starts from the same size.
            if (resolution != null) {
                settings.set("Resolution.Video.HIS.Back", "${resolution.width}x${resolution.height}")
            }
            else {
                settings.reset("Resolution.Video.HIS.Back")
            }
            // Only this branch reports the result of the default saving; every special camcorder
            // returns false.
            super.onSaveVideoResolutionToSettings(camera, settings, resolution)
        }
    }

    /**
     * Called to select camera instance.
     * @param resolution Required video resolution.
     * @param lensFacing Required lens facing.
     * @return Camera instance to use, null if no camera instance available.
     */
    @AccessOnDependencyThread
    override fun onSelectCamera(resolution: Resolution, lensFacing: CameraInfo.LensFacing): Camera? {
        // Service mode decides multi-lens use through its own flag and ignores the feature switch.
        val enableMultipleLenses = if (this.isServiceMode) {
            this.useMultiLensesForServiceMode
        }
        else {
            FEATURE_ENABLE_MULTI_LENSES.isTrue
        }
        return if (enableMultipleLenses) {
            super.onSelectCamera(resolution, lensFacing)
        }
        else {
            val candidateCameraList = ArrayList<Camera>()
            for (candidateCamera in this.cameraList) {
                // Only plain cameras with the requested facing are candidates. Special-mode-only
                // cameras and MULTIPLE lens types are left out so a logical multi-camera is never
                // picked here.
                if (candidateCamera.lensFacing == lensFacing
                        // Special camera cannot be contained in candidate camera.
                        && !candidateCamera.isSpecialModeOnly
                        // MULTIPLE lens type camera cannot be contained in candidate camera.
                        && candidateCamera.lensType != CameraInfo.LensType.MULTIPLE) {
                    val camcorder = candidateCamera.asInterface(NormalCamcorder::class.java)
                    // If camcorder that has given lens facing can provide given resolution, candidate camera found.
                    if (camcorder != null && camcorder.peekVideoSizes(resolution.captureRate).contains(Size(resolution.width, resolution.height))) {
                        candidateCameraList.add(candidateCamera)
                    }
                }
            }
            when {
                // Null means no single camera can record this resolution; the caller must handle
                // it.
                candidateCameraList.isEmpty() -> null
                candidateCameraList.size == 1 -> candidateCameraList[0]
                else -> {
                    // cameraComparator is lateinit and must be set before more than one candidate
                    // can match; the first camera after sorting is the preferred one.
                    candidateCameraList.sortWith(this.cameraComparator)
                    candidateCameraList[0]
                }
            }
        }
    }

    /**
     * Select CameraSettings instance as settings of this capture mode.
     * @param flags CameraSettingsFlags combination.
     * @return Selected CameraSettings instance.
     */
    @AccessOnDependencyThread
    override fun onSelectCameraSettings(flags: Int): CameraSettings {
        // Settings are created once on first request and the same instance is returned afterwards,
        // whatever the flags.
        var settings = this.internalSettings
        if (settings == null) {
            settings = CameraSettings(this.onePlusCamera.context, this.defaultCameraSettingsName)
            this.internalSettings = settings
        }
        return settings
    }

    /**
     * Called to select simple feature cameras to be enabled.
     * @param selectedInterfaces Set of selected simple feature camera interfaces.
     */
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        // call super
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)

        // simple feature cameras
        if (FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED.isTrue) {
            selectedInterfaces.add(ColorEdgeCorrectionCamera::class.java)
        }
        if (FEATURE_IS_OIS_ENABLED.isTrue) {
            selectedInterfaces.add(OisCamera::class.java)
        }
    }

    /**
     * Called to select video resolution.
     * @param camera Camera.
     * @param resolutions List of supported Resolution.
     * @param currentResolution Current resolution, or null.
     * @return Video resolution to set.
     */
    @AccessOnDependencyThread
    override fun onSelectVideoResolution(camera: Camera, resolutions: List<Resolution>, currentResolution: Resolution?): Resolution {
        var resolution = super.onSelectVideoResolution(camera, resolutions, currentResolution)
        this.hisCamera?.let {
            if (it.isEnabled) {
                // HIS rules, in order. If 4K is disabled for HIS, anything above 1080 lines drops
                // to 1920x1080 (for example, 3840x2160 becomes 1920x1080). A 4K cine size keeps
                // its width with the height set to 2160. Otherwise, if the current resolution is a
                // 4K one with a capture rate, its width is kept.
                resolution = if (FEATURE_DISABLE_4K_HIS.isTrue && resolution.height > 1080) {
                    Resolution(1920, 1080)
                } else if (resolution.is4KCineVideo) {
                    Resolution(resolution.width, 2160)
                } else if (FEATURE_DISABLE_4K_HIS.isFalse && currentResolution != null
                    && (currentResolution.is4KVideo || currentResolution.is4KCineVideo)
                    && currentResolution.hasCaptureRate) {
                    Resolution(currentResolution.width, 2160)    // Use width of current 4K resolution
                } else {
                    // New instances are built from width and height only, so any capture rate on
                    // the selected resolution is not carried over.
                    Resolution(resolution.width, resolution.height)
                }
                // HIS wins over HDR, night and bokeh; they are not checked once HIS is enabled.
                return resolution
            }
        }
        // First enabled camcorder wins in the order HDR, night, bokeh. Night and bokeh always
        // force 1920x1080; with none enabled, the result of super is kept.
        resolution = this.hdrCamcorder?.let {
            if (it.isEnabled) {
                Resolution(resolution.width, resolution.height)
            } else {
                null
            }
        } ?: nightCamcorder?.let {
            if (it.isEnabled) {
                Resolution(1920, 1080)
            } else {
                null
            }
        } ?: bokehCamcorder?.let {
            if (it.isEnabled) {
                Resolution(1920, 1080)
            } else {
                null
            }
        } ?: resolution
        return resolution
    }

    /**
     * Called to select list of supported video resolution.
     * @param camera Camera.
     * @param params Resolution selection parameters.
     * @return List of video resolution to add.
     */
    @AccessOnDependencyThread
    override fun onSelectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
        // A set removes duplicate entries from the loops; the result is sorted only at the end.
        val tmpResolutions = HashSet<Resolution>()
        if (this.nightCamcorder?.isEnabled ?: false) {
            // camcorder for night mode
            for (entry in TARGET_RESOLUTIONS_VIDEO_NIGHT.entries) {
                // The NaN key is passed as the capture rate both to peekVideoSizes and to each
                // Resolution built here.
                val captureRate = entry.key
                val allowedResolutions = entry.value
                this.nightCamcorder?.peekVideoSizes(captureRate)?.let { videoSizes ->
                    for (size in videoSizes) {
                        // Only sizes that the camcorder reports and that also appear in the
                        // allowed set are offered.
                        if (allowedResolutions.contains(size)) {
                            tmpResolutions.add(Resolution(size, captureRate, captureRate))
                        }
                    }
                }
            }
        }
        else if (this.bokehCamcorder?.isEnabled ?: false) {
            // camcorder for bokeh mode
            for (entry in TARGET_RESOLUTIONS_VIDEO_BOKEH.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                this.bokehCamcorder?.peekVideoSizes(captureRate)?.let { videoSizes ->
                    for (size in videoSizes) {
                        if (allowedResolutions.contains(size)) {
                            tmpResolutions.add(Resolution(size, captureRate, captureRate))
                        }
                    }
                }
            }
        }
        else if (this.hisCamera?.isEnabled ?: false) {
            // HyperImageStabilization mode
            for (entry in TARGET_RESOLUTIONS_HIS.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                // HIS does not query the camera for sizes; the fixed list of 1080p and 2160p is
                // offered, minus anything above 1080 lines when 4K HIS is disabled.
                for (size in allowedResolutions) {
                    if (FEATURE_DISABLE_4K_HIS.isTrue && size.height > 1080) {
                        continue
                    }
                    tmpResolutions.add(Resolution(size, captureRate, captureRate))
                }
            }
        }
        else if (this.hdrCamcorder?.isEnabled ?: false) {
            // camcorder for HDR mode
            for (entry in TARGET_RESOLUTIONS_VIDEO_HDR.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                this.hdrCamcorder?.peekVideoSizes(captureRate)?.let { videoSizes ->
                    for (size in videoSizes) {
                        if (allowedResolutions.contains(size)) {
                            tmpResolutions.add(Resolution(size, captureRate, captureRate))
                        }
                    }
                }
            }
        }
        else {
            tmpResolutions.addAll(this.addDefaultVideoResolutions(camera))
        }
        // In service mode the list is reduced after the mode-specific filling, so the fixed
        // resolution must also be one of the sizes found above.
        if (this.isServiceMode && FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.isNotNull) {
            val fixResolution = try {
                // A value that fails to parse is logged and treated as no fixed resolution.
                Resolution.unflattenFromString(FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.getString() ?: "")
            }
            catch (ex: Throwable) {
                Log.e(TAG, "onSelectVideoResolutions() - Failed to parse fixed resolution '${FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.getString()}'".toString(), ex)
                null
            }
            if (fixResolution != null) {
                // keep only the fixed resolution
                tmpResolutions.removeIf { it != fixResolution }
            }
            else {
                // Without a usable fixed resolution, service mode offers no video resolution at
                // all.
                tmpResolutions.clear()
            }
        }
        return ArrayList(tmpResolutions).sorted()
    }

    /**
     * Called to update mode-specific UI.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // zoom switcher update flag
        if ((updateFlags and 0x100L) != 0L) {
            // Flag 0x100 marks a zoom switcher update; it is the same flag scheduled when capture
            // stops.
            this.updateZoomSwitcher()
        }
        super.onUpdateUI(updateFlags)
    }

    /**
     * Called when video capture state changed.
     * @param prevState Previous video capture state.
     * @param newState New video capture state.
     */
    @AccessOnDependencyThread
    override fun onVideoCaptureStateChanged(prevState: VideoCaptureController.CaptureState, newState: VideoCaptureController.CaptureState) {
        // update filter action items
        this.updateFilterActionItemEnablingState()

        if (this.isCapturingVideo) {
            // While recording on a non-wide lens with the zoom control hidden, the hide handle is
            // released and the method returns right after super, so the switcher hiding below is
            // skipped.
            if (this.hideZoomControlHandle.isValid && this.camera?.lensType != CameraInfo.LensType.WIDE) {
                this.hideZoomControlHandle.close()
                super.onVideoCaptureStateChanged(prevState, newState)
                return
            }
            // hide zoom switcher unless bokeh camcorder can change discrete zoom while preview is active
            if (!(this.bokehCamcorder?.canSetDiscreteZoomWhenPreviewActive ?: false)) {
                hide(this.zoomSwitcher)
            }
        }
        else
        {
            // When not recording, a switcher refresh is scheduled so it can reappear.
            this.scheduleUpdateUI(0x100L)
        }
        super.onVideoCaptureStateChanged(prevState, newState)
    }

    /**
     * Select message to show when flash is disabled, null if no message.
     */
    @AccessOnDependencyThread
    override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? {
        // With HIS enabled no flash-disabled message is shown, whatever the reason.
        if (this.hisCamera?.isEnabled == true)
            return null
        return super.onSelectFlashDisableMessage(flashDisableReason)
    }
}
