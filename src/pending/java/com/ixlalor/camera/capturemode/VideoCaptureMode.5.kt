package com.ixlalor.camera.capturemode

import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo.LensFacing
import com.ixlalor.camera.next.hardware.CameraInfo.LensType
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.isNonEmptyFilter
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.HyperImageStabilizationActionItem
import com.ixlalor.camera.ui.actionpanel.VideoAspectRatioActionItem
import com.ixlalor.camera.ui.actionpanel.VideoBokehActionItem
import com.ixlalor.camera.ui.actionpanel.VideoCaptureRateActionItem
import com.ixlalor.camera.ui.actionpanel.VideoHdrActionItem
import com.ixlalor.camera.ui.actionpanel.VideoNightActionItem
import com.ixlalor.camera.ui.actionpanel.VideoSizeActionItem
import com.ixlalor.camera.ui.actionpanel.isEnabled
import com.ixlalor.camera.ui.hint.FlashHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HyperImageStabilizationHint
import com.ixlalor.camera.ui.hint.RecordingTimerHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.camera.ui.hint.VideoBokehHint
import com.ixlalor.camera.ui.hint.VideoNightHint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

class VideoCaptureMode : AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {


    // Private fields
    private var baseView: View? = null
    private var bokehActionItem: ActionItem<*>? = null
    private var bokehCamcorder: BokehCamcorder? = null
    private var filterCamera: FilterCamera? = null
    private var hdrCamcorder: HdrCamcorder? = null
    private var hisCamera: HyperImageStabilizationCamera? = null
    private var nightCamcorder: NightCamcorder? = null
    private var topHintPanel: TopHintPanel? = null
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private var zoomSwitcherTargetCamcorder: Camera? = null
    private var filterItemsSetupHandle: Handle? = null
    private var videoBokenHintHandle: Handle? = null
    private var videoHdrNotSupportHintHandle: Handle? = null
    private var videoHisNotSupportHintHandle: Handle? = null
    private var videoNightNotSupportHintHandle: Handle? = null
    private val zoomControlUICallback: PropertyChangedCallback<ZoomControl.UIState>


    // Override functions
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // Pending actions are cleared before the base class enters, so nothing queued from before
        // leaks into this mode.
        this.onClearAction()
        // UI is set up only after a successful base entry. A failed entry returns without touching
        // views.
        return if (super.onEnter(prevCaptureMode, flags) === OperationResult.FAILED)
            OperationResult.FAILED
        else {
            this.setupUI()
            return OperationResult.SUCCEEDED
        }
    }

    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // The special camcorders are disabled before the base exit, so the next mode does not
        // inherit HDR, HIS, bokeh or night state.
        bokehCamcorder?.isEnabled = false
        hdrCamcorder?.isEnabled = false
        hisCamera?.isEnabled = false
        nightCamcorder?.isEnabled = false
        hide(this.baseView)
        // Each hint handle is closed and the null result is stored back, so a later exit does not
        // close the same hint twice.
        videoBokenHintHandle = videoBokenHintHandle?.close()
        videoNightNotSupportHintHandle = videoNightNotSupportHintHandle?.close()
        videoHisNotSupportHintHandle = videoHisNotSupportHintHandle.close()
        videoHdrNotSupportHintHandle = videoHdrNotSupportHintHandle?.close()
        return super.onExit(nextCaptureMode, flags)
    }

    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // Only on a reselect inside the mode, not when entering or moving to the next camera, the
        // enabled special camcorder decides which camera is accepted.
        if ((flags and FLAG_SELECT_ENTERING_CAMERA) == 0 && (flags and FLAG_SELECT_NEXT_CAMERA) == 0) {
            // Priority is HDR, then HIS, then bokeh, then night. The first one that is enabled
            // alone decides the result, so two enabled at once resolve to the earlier one.
            hdrCamcorder?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == hdrCamcorder
            }
            hisCamera?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == hisCamera
            }
            bokehCamcorder?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == bokehCamcorder
            }
            nightCamcorder?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == nightCamcorder
            }
            // When no special camcorder is enabled, a pending zoom switcher target pins the
            // selection to that one camera.
            zoomSwitcherTargetCamcorder?.let {
                return@onFilterCamera it == camera
            }
        }
        // A lens type defined by feature accepts only cameras of that lens type
        if (!FEATURE_FORCE_OPENING_SPECIFIC_LENS.getString().isNullOrEmpty()) {
            if (FEATURE_FORCE_OPENING_SPECIFIC_LENS.getEnum(LensType::class.java, LensType.DEFAULT) === camera.lensType)
                return true
            return false
        }
        else if (camera.isMultiLenses && isServiceMode) {
            // In service mode a multi-lens camera is accepted only when
            // useMultiLensesForServiceMode is set. Otherwise the decision falls through to the
            // base class.
            if (!this.useMultiLensesForServiceMode)
                return false
        }
        return super.onFilterCamera(camera, flags)
    }

    @AccessOnDependencyThread
    fun onFilterPanelItemChanged(item: FilterPanel.Item?) {
        // Filter changes are ignored until the mode is entering or entered, and until filter items
        // have been set up with a valid handle.
        if (!isEnteringOrEntered)
            return
        if (filterItemsSetupHandle.isInvalid)
            return
        if (!canEnableFilter())
            return
        applyFilter()
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        // Components are found asynchronously, so every field set here can still be null when
        // other methods run.
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java, ComponentSearchCallback<FilterPanel> {
            it.addCallback(FilterPanel.PROP_OWNER_CAPTURE_MODE, this::onFilterPanelItemChanged)
            this.filterPanel = it
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ResolutionManager::class.java, ComponentSearchCallback<ResolutionManager> {
            this.resolutionManager = it
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java, ComponentSearchCallback<TopHintPanel> {
            this.topHintPanel = it
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, ComponentSearchCallback<ZoomControl> {
            it.addCallback(ZoomControl.PROP_UI_STATE, this.zoomControlUICallback)
            this.zoomControl = it
            // The zoom adapter is refreshed as soon as ZoomControl arrives, because it may show up
            // after the mode is already active.
            this.updateZoomAdapter()
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomGestureControl::class.java, ComponentSearchCallback<ZoomGestureControl> {
            this.zoomGestureControl = it
        })
    }

    /**
     * Called to load video resolution/aspect-ratio from settings.
     *
     * @param camera Camera for video recording.
     * @param settings Settings.
     * @return Last used video resolution. Null if video resolution cannot be loaded.
     */
    @AccessOnDependencyThread
    override fun onLoadVideoResolutionFromSettings(camera: Camera, settings: CameraSettings): Resolution? {
        // With a fixed service-mode resolution feature, null is returned so no saved resolution
        // overrides it.
        if (isServiceMode && FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.isNotNull())
            return null
        // While HIS is enabled, the resolution is read from its own back-camera key instead of the
        // shared video key.
        return if (hisCamera?.isEnabled == true) {
            try {
                // A 4K cine width is kept but the height is forced to 2160. An empty or unparsable
                // string lands in the catch block and yields null.
                Resolution.unflattenFromString(settings.getString("Resolution.Video.HIS.Back", "")).let { resolution ->
                    if (resolution.is4KCineVideo) Resolution(resolution.width, 2160) else resolution
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "onLoadVideoResolutionFromSettings() - Failed to parse resolution from 'Resolution.Video.Back' in settings")
                null
            }
        }
        else
            super.onLoadVideoResolutionFromSettings(camera, settings)
    }

    /**
     * Called to prepare primary action items.
     *
     * @return List of primary action items.
     */
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): List<ActionItem<*>> {
        val currentCamera = this.camera
        val list = ArrayList<ActionItem<*>>()
        this.camera?.asInterface(FlashCamera::class.java)?.let {
            list.add(FlashModeActionItem(onePlusCamera, it))
        }
        // HIS is offered only on the back camera.
        if (currentCamera?.lensFacing == LensFacing.BACK) {
            hisCamera?.let {
                list.add(HyperImageStabilizationActionItem(onePlusCamera, it))
            }
        }
        // The night item is shown only when the filter feature is on and the current camera faces
        // the same way as the night camcorder.
        if (FEATURE_IS_FILTER_ENABLED.isTrue && currentCamera?.lensFacing == nightCamcorder?.lensFacing) {
            nightCamcorder?.let { cam ->
                list.add(VideoNightActionItem(onePlusCamera, cam).apply {
                    // The night, bokeh and HDR items are disabled while a non-empty filter is
                    // applied.
                    isEnabled = filterCamera?.isNonEmptyFilter != true
                })
            }
        }
        // bokehActionItem is reset to null whenever the current camera is not back-facing or there
        // is no bokeh camcorder.
        bokehActionItem = if (currentCamera?.lensFacing == LensFacing.BACK) {
            bokehCamcorder?.let { cam ->
                VideoBokehActionItem(onePlusCamera, cam).apply {
                    isEnabled = filterCamera?.isNonEmptyFilter != true
                }.also {
                    list.add(it)
                }
            }
        }
        else
            null
        if (FEATURE_IS_VIDEO_HDR_ENABLED.isTrue && currentCamera?.lensFacing == hdrCamcorder?.lensFacing) {
            hdrCamcorder?.let { cam ->
                list.add(VideoHdrActionItem(onePlusCamera, cam).apply {
                    isEnabled = filterCamera?.isNonEmptyFilter != true
                })
            }
        }
        currentCamera?.let { cam ->
            val resolutions = this.addDefaultVideoResolutions(cam).toList().sorted()
            val frameRateSet = resolutions.mapTo(HashSet()) { it.videoFrameRate }
            val sizeCategorySet = HashSet<VideoSizeActionItem.Category>()
            val aspectRatioSet = resolutions.mapTo(HashSet()) { it.aspectRatio }
            for (i in resolutions.indices) {
                VideoSizeActionItem.Category[resolutions[i].size.width].let {
                    // Widths that map to UNKNOWN do not count toward the size category choices.
                    if (it != VideoSizeActionItem.Category.UNKNOWN)
                        sizeCategorySet.add(it)
                }
            }
            // A selector is added only when there are at least two choices. For example, if all
            // resolutions share 30 fps, no capture rate item is shown.
            if (frameRateSet.size > 1)
                list.add(VideoCaptureRateActionItem(onePlusCamera, frameRateSet))
            if (sizeCategorySet.size > 1) {
                // A screen whose smaller side is above 1080, such as 1440, defaults the size item
                // to the 4K category. Otherwise it defaults to 2K.
                list.add(VideoSizeActionItem(onePlusCamera, if (screenSize.maxSupportedSizeMinSide > 1080) VideoSizeActionItem.Category.CATEGORY_4K else VideoSizeActionItem.Category.CATEGORY_2K, sizeCategorySet))
            }
            if (aspectRatioSet.size > 1) {
                list.add(VideoAspectRatioActionItem(onePlusCamera, aspectRatioSet))
            }
        }
        return list
    }

    /**
     * Called to prepare hint panel items.
     *
     * @return List of hints item.
     */
    @AccessOnDependencyThread
    override fun onPrepareTopHints(): List<Hint> {
        val list = ArrayList<Hint>()
        val camera = this.camera
        // With no camera, no hints at all are returned, not even the recording timer.
        camera?.let { thisCamera ->
            hisCamera?.let {
                // Hints are always added to the list, but they are opened at once only when their
                // camcorder is already enabled.
                HyperImageStabilizationHint(onePlusCamera, it).also { hint ->
                    if (it.isEnabled)
                        hint.open()
                    list += hint
                }
            }
            bokehCamcorder?.let {
                VideoBokehHint(onePlusCamera, it).also { hint ->
                    if (it.isEnabled)
                        hint.open()
                    list += hint
                }
            }
            nightCamcorder?.let {
                VideoNightHint(onePlusCamera, it).also { hint ->
                    if (it.isEnabled)
                        hint.open()
                    list += hint
                }
            }
            thisCamera.asInterface(FlashCamera::class.java)?.let {
                list += FlashHint(onePlusCamera, Hint.Role.NORMAL, it)
            }
            list += RecordingTimerHint(onePlusCamera)
        }
        return list
    }


    // Private methods
    @AccessOnDependencyThread
    private fun onReadyToCapture() {
        if (!isEnteringOrEntered)
            return
        // Disabled bokeh and night camcorders are prepared early, so enabling them later does not
        // have to prepare them first.
        bokehCamcorder?.let { if (it.isDisabled) it.prepare() }
        nightCamcorder?.let { if (it.isDisabled) it.prepare() }
    }


    // Companion object
    companion object {
        // Feature
        private val FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE = Feature.create("VideoCaptureMode.FixedResolutionForServiceMode")
        private val FEATURE_FORCE_OPENING_SPECIFIC_LENS = Feature.create("VideoCaptureMode.ForceOpeningSpecificLens")
        private val FEATURE_IS_FILTER_ENABLED = Feature.create("VideoCaptureMode.IsFilterEnabled")
        private val FEATURE_IS_VIDEO_HDR_ENABLED = Feature.create("VideoCaptureMode.IsVideoHdrEnabled")
    }
}
