/*
 * Implements a time-lapse video capture mode. It offers 1920x1080 and 3840x2160 video at capture
 * rates taken from a fixed set of speed ratios, and it stores the chosen rate separately for back
 * cameras and for all other facings. It also lets users switch between single-lens cameras of one
 * facing through a zoom switcher. Availability checks record a default camcorder per facing, and
 * that camcorder is the reference for turning each camera's field-of-view ratio into a target
 * zoom. A switcher click calls setZoom, which stores a target camera; onFilterCamera then admits
 * only that camera when the camera is invalidated and chosen again. UI work is deferred through
 * scheduleUpdateUI with a private flag and done in updateZoomSwitcher. A zoom adapter built in
 * updateZoomAdapter is shared by the zoom control and the zoom gesture control.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewStub
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.Settings
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.TimeLapseCamcorder
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.isSingleLens
import com.ixlalor.camera.next.hardware.camera2.ColorEdgeCorrectionCamera
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.ui.SimpleZoomAdapter
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.uiState
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.camera.ui.actionpanel.VideoSizeActionItem
import com.ixlalor.camera.ui.hint.FlashHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.RecordingTimerHint
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import kotlin.math.abs

/**
 * Time lapse video capture mode.
 */
class TimeLapseCaptureMode private constructor(activity: CameraActivity) : AbstractVideoCaptureMode<TimeLapseCamcorder>(ID, TimeLapseCamcorder::class.java, activity, R.string.capture_mode_timelapse), BuiltInCaptureMode
{
    /**
     * Speed ratio.
     */
    enum class SpeedRatio(speedRatio: Double)
    {
        /**
         * Each constant's captureRate is 30 divided by its ratio, so SPEED_5X gives 6.0, SPEED_60X
         * gives 0.5 and SPEED_480X gives 0.0625. UNKNOWN gives 30.0 and is skipped wherever
         * resolutions or stored rates are matched.
         */
        UNKNOWN(1.0),
        SPEED_5X(5.0),
        SPEED_15X(15.0),
        SPEED_60X(60.0),
        SPEED_120X(120.0),
        SPEED_480X(480.0);

        /**
         * fromCaptureRate inverts captureRate: a rate of 2.0 gives a ratio of 30 / 2.0 = 15.0,
         * which maps to SPEED_15X. A rate of zero yields an infinite ratio and so UNKNOWN.
         */
        companion object
        {
            /**
             * Get [SpeedRatio] from capture rate.
             */
            fun fromCaptureRate(captureRate: Double) = fromSpeedRatio(30 / captureRate)

            /**
             * Get [SpeedRatio] from speed ratio.
             */
            fun fromSpeedRatio(speedRatio: Double) = when
            {
                // Each ratio is matched with isCloseTo at a tolerance of 0.001, so only rates that
                // come from the constants map back to a named ratio. Any other rate, such as 2.5
                // giving 12.0, is UNKNOWN.
                speedRatio.isCloseTo(5.0, 0.001) -> SPEED_5X
                speedRatio.isCloseTo(15.0, 0.001) -> SPEED_15X
                speedRatio.isCloseTo(60.0, 0.001) -> SPEED_60X
                speedRatio.isCloseTo(120.0, 0.001) -> SPEED_120X
                speedRatio.isCloseTo(480.0, 0.001) -> SPEED_480X
                else -> UNKNOWN
            }
        }

        // Public fields.
        val captureRate: Double = 30 / speedRatio
    }


    companion object
    {
        /**
         * ID.
         */
        const val ID = "Time-lapse"

        // Settings.
        private const val SETTINGS_KEY_CAPTURE_RATE_BACK = "CaptureRate.Back"
        // Back cameras use the back key, and every other lens facing shares this one, in both load
        // and save.
        private const val SETTINGS_KEY_CAPTURE_RATE_FRONT = "CaptureRate.Front"

        // Feature keys.
        private val FEATURE_DISABLE_ZOOM_WHEN_START_RECORDING = Feature.create("TimeLapseCaptureMode.DisableZoomWhenStartRecording")
        // When this feature is on, onPreparePrimaryActionItems adds a SpeedRatioActionItem. When
        // it is off, the ratio comes only from stored settings or the default selection.
        private val FEATURE_ENABLE_SPEED_RATIO_ACTION_ITEM = Feature.create("TimeLapseCaptureMode.EnableSpeedRatioActionItem")
        // Read in onSelectSimpleFeatureCamerasToEnable to decide whether ColorEdgeCorrectionCamera
        // is requested.
        private val FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED = Feature.create("TimeLapseCaptureMode.IsColorEdgeCorrectionEnabled")
        // Its float value caps the zoom adapter range in updateZoomAdapter; a value of zero or
        // below means no adapter is created.
        private val FEATURE_LIMIT_MAX_ZOOM = Feature.create("TimeLapseCaptureMode.LimitMaxZoom")

        // Update UI flags.
        private const val UI_UPDATE_FLAG_ZOOM_SWITCHER = 1L shl 8

        // Resolution for time lapse.
        private val TARGET_RESOLUTIONS = HashMap<Double, Set<Size>>().apply { this[Double.NaN] = setOf(Size(1920, 1080), Size(3840, 2160)) }

        // Initializer.
        init
        {
            // Both keys are registered as private before their defaults are set. Each default is
            // the 5x rate encoded as (6.0 * 10).toInt(), so a first load on either facing yields
            // the 5x ratio.
            Settings.addPrivateKey(SETTINGS_KEY_CAPTURE_RATE_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_CAPTURE_RATE_FRONT)
            Settings.setGlobalDefaultValue(SETTINGS_KEY_CAPTURE_RATE_BACK, (SpeedRatio.SPEED_5X.captureRate * 10).toInt())
            Settings.setGlobalDefaultValue(SETTINGS_KEY_CAPTURE_RATE_FRONT, (SpeedRatio.SPEED_5X.captureRate * 10).toInt())
        }
    }


    // Private members.
    private var baseView: View? = null
    // Lists of NormalCamcorder interfaces per lens facing, filled by onCheckAvailability. A list
    // is created only just before its first add, so first() on a stored list never meets an empty
    // list. The first entry is the reference for field-of-view ratios.
    private val defaultCamcorders = CameraLensFacingMap<ArrayList<Camcorder>>()
    // Disables zoom gestures while the camera chosen for the current zoom is a wide lens;
    // updateMultiSingleCamerasZoomSwitcher takes and releases it.
    private var disableZoomGestureHandle = Handle.INVALID
    // Held only from recording start until READY or UNAVAILABLE, and only when the disable-zoom
    // feature is on.
    private var disableZoomGestureWhenRecordingHandle = Handle.INVALID
    // Hides the zoom control while the switcher is in use. An invalid value makes
    // updateMultiSingleCamerasZoomSwitcher request the hide and then wait for the control's UI
    // state callback.
    private var hideZoomControlHandle = Handle.INVALID
    private var hideZoomControlWhenRecordingHandle = Handle.INVALID
    // Counted over every camera in onCheckAvailability, including special-mode-only ones.
    private var numberOfFrontCameras = 0
    private var videoCaptureModeSettings: CameraSettings? = null
    private var zoomAdapter: ZoomAdapter? = null
    // Holds the handles returned when zoomAdapter is assigned to the zoom control and to the
    // gesture control, so closing it detaches the adapter from both.
    private var zoomAdapterHandleSet = Handle.INVALID
    // ZoomCamera interface of the attached camera, or null if the camera has none.
    private var zoomCamera: ZoomCamera? = null
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private var zoomSwitcher: ZoomSwitcher? = null
    // Camera chosen by setZoom. While it is non-null, ordinary camera selection accepts only this
    // camera. It is cleared on attach and when entering resources are released.
    private var zoomSwitcherTargetCamcorder: Camera? = null

    // Called when zoom switcher item click.
    private val zoomSwitcherItemClickListener = object : Switcher.OnItemClickListener()
    {
        @AccessOnDependencyThread
        override fun onClick(switcher: Switcher<out SwitcherItem<*>>, position: Int, item: SwitcherItem<*>)
        {
            // Clicks are ignored while capture UI is disabled.
            if (isCaptureUIDisabled)
                return
            // With exactly two items, a click anywhere toggles to the item that is not selected,
            // whichever item was hit; if items[0] is not selected, items[0] is chosen. With any
            // other count, the clicked item's targetZoom is used.
            if (switcher.items.size != 2)
                (item as ZoomSwitcherItem).let { setZoom(it.targetZoom) }
            else
            {
                val toBeSwitchedItem: SwitcherItem<*> = if (switcher.selectedItem === switcher.items[0]) switcher.items[1] else switcher.items[0]
                setZoom((toBeSwitchedItem as ZoomSwitcherItem).targetZoom)
            }

        }
    }
    // Digital zoom changes reschedule the switcher, because updateMultiSingleCamerasZoomSwitcher
    // gives way to the zoom control when zoom is away from 1.0.
    private val zoomChangedCallback = object: PropertyChangedCallback<Float>
    {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>)
        {
            if(isEnteringOrEntered)
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
        }

    }
    // Zoom control UI state changes resume a switcher update that stopped while waiting for the
    // control to report CLOSED.
    private val zoomControlUICallback = object : PropertyChangedCallback<ZoomControl.UIState>
    {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ZoomControl.UIState>, e: PropertyChangeEventArgs<ZoomControl.UIState>)
        {
            if(isEnteringOrEntered)
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
        }
    }

    /**
     * Name of default camera settings to load.
     */
    @ThreadSafe
    override val defaultCameraSettingsName = "timelapse"

    // Returns the camera, among those onSelectCameras gives for the current video resolution and
    // the attached camera's facing, whose 1 / calculateFovRatio(defaultCamcorder) lies nearest the
    // requested zoom. For a zoom of 2.0 and cameras with ratios 1.0 and 0.5, the differences are
    // 1.0 and 0.0, so the second camera wins. On equal differences the earlier camera is kept,
    // because the comparison is strict. Returns null without a camera, resolution manager, valid
    // video resolution, camera list or default camcorder.
    @AccessOnDependencyThread
    private fun decideTargetVideoCamera(zoom: Float = 1.0f, lensFacing: CameraInfo.LensFacing? = camera?.lensFacing): Camera?
    {
        val camera = camera ?: return null
        var resolutionManager = resolutionManager ?: return null
        val cameraList = resolutionManager.videoResolution.let { videoResolutionFromResolutionManager ->
            when
            {
                videoResolutionFromResolutionManager.isValid -> onSelectCameras(resolutionManager.videoResolution, camera.lensFacing)
                else -> null
            }
        } ?: return null
        // lensFacing picks the reference camcorder, while the camera list above always uses the
        // attached camera's facing.
        val defaultCamcorder = defaultCamcorders[lensFacing]?.first() ?: return null
        return when (cameraList.count())
        {
            0 -> null
            1 -> cameraList.first()
            else ->
            {
                var selected = cameraList.first()
                var minDiff = abs(zoom - 1.0f / cameraList.first().calculateFovRatio(defaultCamcorder))
                for (index in 1 until cameraList.size)
                {
                    val diff = abs(zoom - 1.0f / cameraList[index].calculateFovRatio(defaultCamcorder))
                    if (minDiff > diff)
                    {
                        selected = cameraList[index]
                        minDiff = diff
                    }
                }
                selected
            }
        }
    }

    // Hide zoom switcher.
    @AccessOnDependencyThread
    private fun hideZoomSwitcher(showDefaultZoomSwitcher: Boolean = true)
    {
        // Does nothing without a switcher. Callers pass false to keep the zoom control's hide
        // request; passing true also closes hideZoomControlHandle.
        zoomSwitcher?.let { zoomSwitcher ->
            zoomSwitcher.clearItems()
            hide(zoomSwitcher)
            if(showDefaultZoomSwitcher)
                hideZoomControlHandle = hideZoomControlHandle.close()
        }
    }

    /**
     * Check whether zoom is supported by front camera is supported or not.
     */
    @AccessOnDependencyThread
    override val isFrontCameraZoomSupported: Boolean
        get() = numberOfFrontCameras > 1

    // Called when loading icon.
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? = when (usage)
    {
        // Only the capture modes panel gets an icon; every other usage returns null.
        CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_timelapse)
        else -> null
    }

    // Called when action item clicked.
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>)
    {
        when {
            // A speed ratio click keeps the current video width and height and switches only the
            // capture rate. For example, 1920x1080 at 6.0 with SPEED_60X chosen becomes 1920x1080
            // at 0.5. Without a resolution manager nothing happens.
            item.data is SpeedRatio -> resolutionManager?.apply {
                switchToMediaResolution(MediaType.VIDEO, Resolution(this.videoResolution.width, this.videoResolution.height, (item.data as SpeedRatio).captureRate))
            }
            else -> super.onActionItemClick(item)
        }
    }

    // Called when activity state changed.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State)
    {
        super.onActivityStateChanged(prevState, newState)
        // Ignored until the mode is entering or entered and the camera list is ready.
        if(!isEnteringOrEntered || !isCameraListReady)
            return
        when(newState)
        {
            // updateZoomSwitcher hides the switcher whenever isActivityRunning is false, so the
            // switcher is re-evaluated on these two transitions.
            BaseActivity.State.RESUMING,
            BaseActivity.State.STOPPED -> scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            else -> { }
        }
    }

    // Called to check availability.
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean
    {
        // check
        if (!super.onCheckAvailability(cameraList))
            // On failure the camcorder table and the front-camera count are left as they were.
            return false

        // find camcorders
        numberOfFrontCameras = 0
        // Front cameras are counted before the special-mode-only skip, so they add to
        // isFrontCameraZoomSupported even when they contribute no camcorder.
        cameraList.forEach { camera ->

            // check camera
            if(camera.lensFacing == CameraInfo.LensFacing.FRONT)
                ++numberOfFrontCameras
            if (camera.isSpecialModeOnly)
                return@forEach

            // get camcorder
            val camcorder = camera.asInterface(NormalCamcorder::class.java) ?: return@forEach
            // Cameras without a NormalCamcorder interface are skipped. The rest are appended in
            // cameraList order, so the first one per facing becomes the reference camcorder.
            var camcorderList = defaultCamcorders[camcorder.lensFacing]
            if (camcorderList == null)
            {
                camcorderList = ArrayList()
                defaultCamcorders[camcorder.lensFacing] = camcorderList
            }
            camcorderList.add(camcorder)
        }

        // complete
        return true
    }

    // Called when attaching to camera.
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean
    {
        // call super
        super.onAttachToCamera(camera)

        // update state
        zoomSwitcherTargetCamcorder = null
        // A new attach ends any pending switch target. The zoom adapter is then rebuilt around
        // this camera's ZoomCamera; zoomAdapter was nulled on detach, so a fresh SimpleZoomAdapter
        // is made. The super result is not checked, and attaching reports true.
        zoomCamera = camera.asInterface(ZoomCamera::class.java)


        // update zoom adapter
        updateZoomAdapter()

        // complete
        return true
    }

    // Called when selecting camera.
    @AccessOnDependencyThread
    override fun onCameraSelected(camera: Camera, flags: Int)
    {
        super.onCameraSelected(camera, flags)
        // When selection moves to a camera other than the object held as zoomCamera, the adapter
        // is detached from both controls until the next attach rebuilds it.
        if(camera != zoomCamera)
        {
            zoomAdapterHandleSet = zoomAdapterHandleSet.close()
        }
    }

    // Called when capture UI layout ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady()
    {
        super.onCaptureUILayoutReady()
        // setupUI runs from here and from onEnter. It returns early unless the layout is ready and
        // the mode is entering or entered, so whichever of the two comes second does the work.
        setupUI()
    }

    // Called when detaching from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera)
    {
        // releasing resources
        hideZoomControlHandle = hideZoomControlHandle.close()
        // Zoom handles and the adapter callback are released before super detaches. Dropping
        // zoomAdapter matters because updateZoomAdapter reuses a non-null adapter, which would
        // still wrap the old camera.
        disableZoomGestureHandle = disableZoomGestureHandle.close()
        zoomAdapter?.removeCallback(ZoomAdapter.PROP_ZOOM, zoomChangedCallback)
        zoomAdapter = null

        // call super
        super.onDetachFromCamera(camera)
    }

    // Called to enter.
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult
    {
        // A FAILED result from super ends entry before any UI is set up; any other result is
        // reported as SUCCEEDED.
        if (super.onEnter(prevCaptureMode, flags) == OperationResult.FAILED)
            return OperationResult.FAILED
        setupUI()
        return OperationResult.SUCCEEDED
    }

    // Called to exit.
    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult
    {
        // The time-lapse views are hidden before the base class exits. The inflated view is kept
        // for the next entry.
        hide(baseView)
        return super.onExit(nextCaptureMode, flags)
    }

    // Called to filter camera.
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean =
            if ((flags and AbstractCaptureMode.FLAG_SELECT_ENTERING_CAMERA) == 0 && (flags and AbstractCaptureMode.FLAG_SELECT_NEXT_CAMERA) == 0)
                // Only ordinary selection, with neither the entering flag nor the next-camera
                // flag, is narrowed: while setZoom has a target pending, only that camera passes.
                // Entering a mode or switching cameras uses the base filter.
                if (zoomSwitcherTargetCamcorder != null)
                    zoomSwitcherTargetCamcorder == camera
                else
                    super.onFilterCamera(camera, flags)
            else
                super.onFilterCamera(camera, flags)

    // Called to initialize.
    @AccessOnDependencyThread
    override fun onInitialize()
    {
        // call super
        super.onInitialize()

        // get components
        videoCaptureModeSettings = CameraSettings(onePlusCamera.context, "Video")
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java) {
            // ZoomControl and ZoomGestureControl are found asynchronously, possibly after the
            // camera was attached. Once the zoom control arrives, the adapter is therefore
            // assigned again.
            it.addCallback(ZoomControl.PROP_UI_STATE, zoomControlUICallback)
            zoomControl = it
            updateZoomAdapter()
        }
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ZoomGestureControl::class.java) {
            zoomGestureControl = it
        }
    }

    // Called to load video resolution from settings.
    @AccessOnDependencyThread
    override fun onLoadVideoResolutionFromSettings(camera: Camera, settings: CameraSettings): Resolution?
    {
        // load capture rate (speed ratio)
        val storedCaptureRate = when (camera.lensFacing)
        {
            // The stored value is in tenths of a frame per second, for example 60 for 6.0 fps.
            // Any lens facing other than BACK shares the front key.
            CameraInfo.LensFacing.BACK -> settings.getInt(SETTINGS_KEY_CAPTURE_RATE_BACK)
            else -> settings.getInt(SETTINGS_KEY_CAPTURE_RATE_FRONT)
        }
        // A stored value matching a named ratio is replaced by that ratio's exact rate, because
        // tenths lose precision. For example, a stored 2 becomes SPEED_120X's 0.25 rather than
        // 0.2. Any other value is read as tenths, so 25 becomes 2.5.
        val captureRate = SpeedRatio.values().firstOrNull { it != SpeedRatio.UNKNOWN && (it.captureRate * 10).toInt() == storedCaptureRate }?.captureRate ?: storedCaptureRate / 10.0

        // call super
        return super.onLoadVideoResolutionFromSettings(camera, settings)?.let { resolution ->
            when
            {
                // The loaded rate replaces the capture rate of the size the base class loaded. 4K
                // cine sizes keep their width and are given a height of 2160. A null base result
                // stays null.
                resolution.is4KCineVideo -> Resolution(resolution.width, 2160, captureRate)
                else -> Resolution(resolution.width, resolution.height, captureRate)
            }
        }
    }

    // Called to prepare primary action ites.
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): MutableList<ActionItem<*>>
    {
        // Items are added in the order flash, speed ratio, video size. With no camera, only the
        // speed ratio item can appear.
        val camera = camera
        val actionItems = ArrayList<ActionItem<*>>()

        // flash mode
        camera?.asInterface(FlashCamera::class.java)?.let {
            actionItems.add(FlashModeActionItem(onePlusCamera, it))
        }

        // speed ratio
        if (FEATURE_ENABLE_SPEED_RATIO_ACTION_ITEM.isTrue)
            actionItems.add(SpeedRatioActionItem(onePlusCamera))

        // video size
        camera?.let {

            // check video size
            val videoSizeCategorySet = onSelectVideoResolutions(it, null).map { resolution ->
                VideoSizeActionItem.Category[resolution.size.width]
            }.filter { category ->
                category != VideoSizeActionItem.Category.UNKNOWN
            }.toHashSet()
            // The video size item appears only when the offered sizes fall into more than one
            // known category, as when widths 1920 and 3840 are both present. The set drops UNKNOWN
            // categories and the repeats caused by several capture rates per size.
            if (videoSizeCategorySet.count() > 1)
            {
                // get default category
                var category = when
                {
                    // Screens whose maxSupportedSizeMinSide exceeds 1080 start at the 4K category;
                    // all others start at 2K.
                    screenSize.maxSupportedSizeMinSide > 1080 -> VideoSizeActionItem.Category.CATEGORY_4K
                    else -> VideoSizeActionItem.Category.CATEGORY_2K
                }

                // add action item
                actionItems.add(VideoSizeActionItem(onePlusCamera, category, videoSizeCategorySet))
            }
        }

        // complete
        return actionItems
    }

    // Called to prepare top hints.
    @AccessOnDependencyThread
    override fun onPrepareTopHints(): MutableList<Hint>
    {
        // Both hints require a camera. The flash hint is added only when the camera has a
        // FlashCamera interface, and the recording timer always follows it.
        val onePlusCamera = onePlusCamera
        val hints = ArrayList<Hint>()
        camera?.let { camera ->
            camera.asInterface(FlashCamera::class.java)?.let {
                hints.add(FlashHint(onePlusCamera, Hint.Role.NORMAL, it))
            }
            hints.add(RecordingTimerHint(onePlusCamera))
        }
        return hints
    }

    // Called release resources used for entering.
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int)
    {
        // Entry-time zoom handles are released and any pending switch target is dropped before the
        // base class releases its resources.
        hideZoomControlHandle = hideZoomControlHandle.close()
        disableZoomGestureHandle = disableZoomGestureHandle.close()
        zoomAdapterHandleSet = zoomAdapterHandleSet.close()
        zoomSwitcherTargetCamcorder = null
        super.onReleaseEnteringResources(flags)
    }

    // Called when rotation changed.
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation)
    {
        super.onRotationChanged(prevRotation, rotation)
        // The switcher receives both the window rotation and the new rotation; nothing happens
        // before it is inflated.
        zoomSwitcher?.let { zoomSwitcher ->
            zoomSwitcher.onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], rotation)
        }
    }

    // Called to save video resolution to settings.
    @AccessOnDependencyThread
    override fun onSaveVideoResolutionToSettings(camera: Camera, settings: CameraSettings, resolution: Resolution?): Boolean
    {
        // A null resolution skips the capture-rate write, but the base save still runs and its
        // result is returned.
        resolution?.let {
            when (camera.lensFacing)
            {
                // This is the same tenths encoding that onLoadVideoResolutionFromSettings reads
                // back. The capture rate for 480x (0.0625 fps) saves as 0, and loading maps the
                // stored value back to that ratio's exact capture rate.
                CameraInfo.LensFacing.BACK -> settings[SETTINGS_KEY_CAPTURE_RATE_BACK] = (it.captureRate * 10).toInt()
                else -> settings[SETTINGS_KEY_CAPTURE_RATE_FRONT] = (it.captureRate * 10).toInt()
            }
        }
        return super.onSaveVideoResolutionToSettings(camera, settings, resolution)
    }

    // Called to select video resolution.
    @AccessOnDependencyThread
    override fun onSelectDefaultVideoResolution(camera: Camera, resolutions: List<Resolution>): Resolution
    {
        // The base choice fixes the size, and the loop then upgrades to the highest capture rate
        // listed for that size. With 1920x1080 offered at 6.0, 2.0, 0.5, 0.25 and 0.0625, the
        // default becomes 6.0, the 5x ratio.
        var selectedResolution = super.onSelectDefaultVideoResolution(camera, resolutions)
        val sizeForSelected = selectedResolution.size
        resolutions.forEach {
            if (it.width == sizeForSelected.width && it.height == sizeForSelected.height)
                if (it.captureRate > selectedResolution.captureRate)
                    selectedResolution = it
        }
        return selectedResolution
    }

    // Called to select simple feature cameras to enable.
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>)
    {
        // The base interfaces are kept, and color edge correction is added only when its feature
        // flag is on.
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        if (FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED.isTrue)
            selectedInterfaces.add(ColorEdgeCorrectionCamera::class.java)
    }

    // Called to select video resolutions.
    @AccessOnDependencyThread
    override fun onSelectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution>
    {
        // The offer is built from every camera of the requested facing that has a
        // TimeLapseCamcorder interface, not only from the given camera.
        val resolutionSet = HashSet<Resolution>()
        cameraList.forEach {

            // check lens facing
            if (it.lensFacing != camera.lensFacing)
                return@forEach

            // check interface
            it.asInterface(TimeLapseCamcorder::class.java)?.let { timeLapseCamcorder ->
                TARGET_RESOLUTIONS.forEach { item ->
                    timeLapseCamcorder.peekVideoSizes(item.key).forEach videoSize@{ size ->
                        if (!item.value.contains(size))
                            // TARGET_RESOLUTIONS has a single key, NaN, which is passed to
                            // peekVideoSizes and stored in each Resolution. Only sizes in its set,
                            // 1920x1080 and 3840x2160, pass this check.
                            return@videoSize
                        // Every passing size gets one Resolution per named ratio, UNKNOWN
                        // excluded, so a camera supporting both sizes yields ten entries. The hash
                        // set merges equal entries from several cameras, and the list is returned
                        // in Resolution's natural order.
                        SpeedRatio.values().forEach { speedRatio ->
                            when (speedRatio)
                            {
                                SpeedRatio.UNKNOWN -> { }
                                else -> resolutionSet.add(Resolution(size, speedRatio.captureRate, item.key))
                            }
                        }
                    }
                }
            }
        }

        return resolutionSet.toList().sorted()
    }

    // Called to update UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long)
    {
        // UI_UPDATE_FLAG_ZOOM_SWITCHER is bit 8, value 256, of the update flags. It is handled
        // here before all flags are passed on to the base class.
        if ((updateFlags and UI_UPDATE_FLAG_ZOOM_SWITCHER) != 0L)
            updateZoomSwitcher()
        super.onUpdateUI(updateFlags)
    }

    // Called when video capture state changes.
    @AccessOnDependencyThread
    override fun onVideoCaptureStateChanged(prevState: VideoCaptureController.CaptureState, newState: VideoCaptureController.CaptureState)
    {
        super.onVideoCaptureStateChanged(prevState, newState)
        when (newState)
        {
            // On STARTING with the feature on, the zoom control is hidden and zoom gestures are
            // disabled for the recording; a missing control leaves its handle INVALID. The
            // switcher update that follows hides the switcher while video is being captured.
            VideoCaptureController.CaptureState.STARTING ->
            {
                if (FEATURE_DISABLE_ZOOM_WHEN_START_RECORDING.isTrue)
                {
                    hideZoomControlWhenRecordingHandle = zoomControl?.hide() ?: Handle.INVALID
                    disableZoomGestureWhenRecordingHandle = zoomGestureControl?.disable() ?: Handle.INVALID
                }
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
            // Back in READY or UNAVAILABLE, the recording-time handles are released and the
            // switcher is re-evaluated.
            VideoCaptureController.CaptureState.READY,
            VideoCaptureController.CaptureState.UNAVAILABLE ->
            {
                hideZoomControlWhenRecordingHandle = hideZoomControlWhenRecordingHandle.close()
                disableZoomGestureWhenRecordingHandle = disableZoomGestureWhenRecordingHandle.close()
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
            else -> {}
        }
    }

    // This test hook handles only the DigitalZoom key, with a Float value matched to a switcher
    // item within 0.01; for example, 2.0 matches an item at 2.004. It returns NONE when the mode
    // is not entered, the key differs, the zoom control is opening or opened, or there is no
    // switcher. It returns FAILED for a non-Float value or when no item matches.
    @AccessOnDependencyThread
    override fun setStateForAutoTest(key: String, value: Any): OperationResult
    {
        // check state
        if(!isEnteringOrEntered)
            return OperationResult.NONE
        // check key
        else if(key != "DigitalZoom")
            return OperationResult.NONE
        // check value
        else if(value !is Float)
            return OperationResult.FAILED
        // check ui state
        else if(zoomControl?.uiState == ZoomControl.UIState.OPENING)
            return OperationResult.NONE
        else if(zoomControl?.uiState == ZoomControl.UIState.OPENED)
            return OperationResult.NONE

        // find zoom switcher item
        val zoomSwitcher = zoomSwitcher ?: return OperationResult.NONE
        val switcherItem = zoomSwitcher.items.find { switcherItem ->
            val zoom = value
            (switcherItem as ZoomSwitcherItem).targetZoom.isCloseTo(zoom, 0.01f)
        } as ZoomSwitcherItem?

        // update zoom
        return if(switcherItem != null)
        {
            setZoom(switcherItem.targetZoom)
            OperationResult.SUCCEEDED
        }
        else
            OperationResult.FAILED
    }

    // Setup UI.
    @AccessOnDependencyThread
    private fun setupUI()
    {
        // check state
        if (!isEnteringOrEntered || !isCaptureUILayoutReady)
            return

        // setup views
        if (baseView == null)
        {
            // inflate base view
            baseView = onePlusCamera.context.findViewById<ViewStub>(R.id.timelapse_capture_mode)?.inflate()?.apply {
                // The stub is looked up only while baseView is null. ViewStub.inflate replaces the
                // stub in the hierarchy, so a later lookup finds nothing and the inflated view
                // must be kept. If the stub is missing, baseView stays null and the next call
                // tries again.
                findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.let {
                    zoomSwitcher = it
                    it.itemClickListener = zoomSwitcherItemClickListener
                }
            }
        }

        // initial update
        scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)

        // show base view
        show(baseView)
    }

    // Set zoom.
    @AccessOnDependencyThread
    private fun setZoom(zoom: Float)
    {
        // check state
        if (!isEnteringOrEntered)
            // A zoom switch is refused unless the mode is entered, video capture is READY and the
            // attached camera is not multi-lens. Only the capture-state refusal is logged.
            return
        if (videoCaptureController.captureState != VideoCaptureController.CaptureState.READY)
        {
            Log.w(TAG, "setZoom() - Video capture state is ${videoCaptureController.captureState}")
            return
        }
        if(camera?.isMultiLenses == true)
            return

        // suspend camera preview
        Log.v(TAG, "setZoom() - Zoom: $zoom")
        // The chosen camera is stored before the preview is suspended, so onFilterCamera accepts
        // only that camera while the camera is being invalidated.
        decideTargetVideoCamera(zoom)?.let { camera ->

            zoomSwitcherTargetCamcorder = camera
            onePlusCamera.suspendCameraPreview {
                invalidateCamera()
                OperationResult.SUCCEEDED
            }

        } ?: Log.e(TAG, "setZoom() - No target camera find")
    }

    @ThreadSafe
    override val sortingIndex: Int
        get() = 60

    // Called to update zoom switcher state.
    @AccessOnDependencyThread
    private fun updateZoomSwitcher()
    {
        // check state
        if (!isEnteringOrEntered)
            return

        // The switcher is hidden while the activity is not running and for cameras that are not
        // single-lens. With no camera, nothing changes.
        if (!isActivityRunning)
            hideZoomSwitcher(false)
        else
        {
            camera?.let {
                if (it.isSingleLens)
                    updateMultiSingleCamerasZoomSwitcher()
                else
                    hideZoomSwitcher(false)
            }
        }
    }

    /**
     * Update zoom switcher items and state for devices with multiple single-lens cameras.
     */
    @AccessOnDependencyThread
    private fun updateMultiSingleCamerasZoomSwitcher()
    {
        // get safe-references
        val zoomSwitcher = zoomSwitcher ?: return
        // A missing switcher, camera or zoom interface returns silently and leaves the switcher as
        // it was; only a missing resolution manager hides it.
        val selectedCamera = camera ?: return
        val zoomCamera = zoomCamera ?: return
        val resolutionManager = resolutionManager ?: let {
            Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - Resolution manager is empty")
            hideZoomSwitcher(false)
            return
        }

        // get camera list
        val cameraList = resolutionManager.videoResolution.let {
            when
            {
                // An invalid video resolution gives an empty list, which the size check below
                // treats the same as a single camera.
                it.isValid -> onSelectCameras(resolutionManager.videoResolution, selectedCamera.lensFacing)
                else -> emptyList()
            }
        }

        // check camera count
        if (cameraList.size <= 1)
        {
            Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Don't need to show switcher")
            hideZoomSwitcher(false)
            return
        }

        // check capturing state
        if (isCapturingVideo)
        {
            // While recording, the switcher is hidden, and the zoom control's hide request is also
            // released unless the attached camera is a wide lens.
            Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Video capturing, Don't need to show switcher")
            hideZoomSwitcher(selectedCamera.lensType != CameraInfo.LensType.WIDE)
            return
        }

        // Get default camcorder
        val defaultCamcorder = let {
            // The reference is the first default camcorder of the attached camera's facing.
            val lensFacing = selectedCamera.lensFacing
            defaultCamcorders[lensFacing]?.let { it.first() }
        }

        val defaultCapturedCamcorder = defaultCamcorder ?: let {
            Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Find default camera failed.")
            hideZoomSwitcher(false)
            return
        }

        // check camera list
        var multiLensCamera: Camera? = null
        cameraList.forEach {
            // Any camera of lens type MULTIPLE in the list hides the switcher.
            if (it.lensType == CameraInfo.LensType.MULTIPLE)
            {
                multiLensCamera = it
            }
        }
        multiLensCamera?.let {
            hideZoomSwitcher(false)
            return
        }

        // check zoom adapter
        if (zoomAdapterHandleSet.isValid && !zoomCamera.zoom.isCloseTo(1.0f, 0.001f))
        {
            // hide zoom control
            if (hideZoomControlHandle.isValid)
            {
                // With an adapter assigned and digital zoom away from 1.0, the switcher gives way
                // to the zoom control. A held hide request is closed and the update is
                // rescheduled; otherwise the switcher is hidden.
                hideZoomControlHandle.close()
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
            else
                hideZoomSwitcher(false)
            return
        }

        // check zoom control
        val zoomControl = zoomControl
        if (hideZoomControlHandle.isInvalid)
        {
            // The zoom control is asked to hide first, and the update stops here. The control's UI
            // state callback reschedules it, and it continues only once the control reports
            // CLOSED.
            hideZoomControlHandle = zoomControl?.hide(1) ?: Handle.INVALID
            return
        }
        else if (zoomControl != null && zoomControl.get(ZoomControl.PROP_UI_STATE) != ZoomControl.UIState.CLOSED)
            return

        // update switcher
        if (cameraList.size == zoomSwitcher.items.size)
        {
            // Existing items are kept only if the counts match and each camera's 1 / ratio
            // matches, within 0.001, the item at the mirrored position, so camera 0 is compared
            // with the last item. Any mismatch clears the items so they are rebuilt.
            for (index in cameraList.indices)
            {
                val ratio = cameraList[index].calculateFovRatio(defaultCapturedCamcorder)
                val switcherzoom = (zoomSwitcher.items[cameraList.indices.endInclusive - index] as ZoomSwitcherItem).targetZoom
                if (!switcherzoom.isCloseTo(1 / ratio, 0.001f))
                {
                    zoomSwitcher.clearItems()
                    break
                }
            }
        }
        else
            zoomSwitcher.clearItems()

        if (zoomSwitcher.items.isEmpty())
        {
            cameraList.forEach { camera ->

                val targetZoom: Float
                val iconResourceId: Int?
                val iconNormal: Drawable?
                val iconSelected: Drawable?
                when (camera.lensType)
                {
                    // Default, wide and tele lenses get items whose targetZoom is 1 /
                    // calculateFovRatio against the reference camcorder; a ratio of 0.5, for
                    // example, gives 2.0. For front cameras the selected icon is the mutated
                    // normal icon, and for back cameras it is null.
                    CameraInfo.LensType.DEFAULT ->
                    {
                        targetZoom = 1 / camera.calculateFovRatio(defaultCapturedCamcorder)
                        iconResourceId = R.id.zoom_control_switcher_item_default
                        iconNormal = when
                        {
                            camera.isBackCamera -> getDrawable(R.drawable.zoom_switcher_item_default_icon)
                            else -> getDrawable(R.drawable.zoom_switcher_item_default_front_icon)
                        }
                        iconSelected = when
                        {
                            camera.isFrontCamera -> iconNormal?.mutate()
                            else -> null
                        }
                    }
                    CameraInfo.LensType.WIDE ->
                    {
                        targetZoom = 1 / camera.calculateFovRatio(defaultCapturedCamcorder)
                        iconResourceId = R.id.zoom_control_switcher_item_wide
                        iconNormal = when
                        {
                            camera.isBackCamera -> getDrawable(R.drawable.zoom_switcher_item_wide_icon)
                            else -> getDrawable(R.drawable.zoom_switcher_item_wide_front_icon)
                        }
                        iconSelected = when
                        {
                            camera.isFrontCamera -> iconNormal?.mutate()
                            else -> null
                        }
                    }
                    CameraInfo.LensType.TELE ->
                    {
                        targetZoom = 1 / camera.calculateFovRatio(defaultCapturedCamcorder)
                        iconResourceId = R.id.zoom_control_switcher_item_tele
                        iconNormal = getDrawable(R.drawable.zoom_switcher_item_tele_icon)
                        iconSelected = when
                        {
                            camera.isFrontCamera -> iconNormal?.mutate()
                            else -> null
                        }
                    }
                    else ->
                    {
                        // Other lens types get no icon, and the check below skips them, so they
                        // never become items.
                        targetZoom = 0.0f
                        iconResourceId = null
                        iconNormal = null
                        iconSelected = null
                    }
                }

                // Both zoom arguments of the item receive the same targetZoom.
                iconNormal?.let { zoomSwitcherIcon ->
                    // add switcher item
                    zoomSwitcher.addItem(ZoomSwitcherItem(targetZoom, targetZoom, zoomSwitcherIcon, iconSelected, iconResourceId))
                }
            }

            // apply current rotation to new items
            zoomSwitcher.onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], rotation, 0L)
        }

        // update state
        val targetZoom = 1 / selectedCamera.calculateFovRatio(defaultCapturedCamcorder)
        // The item matching the attached camera's own 1 / ratio is selected; if no item matches,
        // find yields null.
        zoomSwitcher.selectItem(zoomSwitcher.items.find {
            (it as ZoomSwitcherItem).targetZoom.isCloseTo(targetZoom, 0.001f)
        })

        // disable zoom gesture for wide angle lens
        val decidedCamera = decideTargetVideoCamera(targetZoom)
        // Zoom gestures are disabled while the camera picked for that zoom is a wide lens, and any
        // earlier disable is closed first. Other lens types release the handle.
        if (decidedCamera?.lensType == CameraInfo.LensType.WIDE)
        {
            if (disableZoomGestureHandle.isValid)
                disableZoomGestureHandle.close()
            disableZoomGestureHandle = zoomGestureControl?.disable() ?: Handle.INVALID
        }
        else
            disableZoomGestureHandle = disableZoomGestureHandle.close()

        // show zoom switcher
        show(zoomSwitcher)
    }

    // Update zoom adapter.
    @AccessOnDependencyThread
    private fun updateZoomAdapter()
    {
        // reset
        zoomAdapterHandleSet = zoomAdapterHandleSet.close()

        // check zoom camera
        val camera = zoomCamera ?: return
        // A missing or disabled zoom interface leaves the adapter detached after the reset above.
        if (camera.isDisabled)
            return

        // set zoom adapter
        val maxZoom = FEATURE_LIMIT_MAX_ZOOM.getFloat(camera.zoomRange.upper.toFloat())
        // maxZoom defaults to the camera's upper zoom when the feature has no value. A positive
        // value is clamped to that bound, so a camera reaching 8.0 with a feature value of 4.0
        // gets a range ending at 4.0, and a value of 0 creates no adapter.
        if (maxZoom > 0)
        {
            // create zoom adapter
            val maxZoom = minOf(camera.zoomRange.upper.toFloat(), maxZoom)
            Log.d(TAG, "updateZoomAdapter() - Max zoom : $maxZoom")
            // An adapter made earlier in the same attachment is reused. A new adapter registers
            // zoomChangedCallback once at creation, and onDetachFromCamera removes that callback.
            val zoomAdapter = zoomAdapter ?: SimpleZoomAdapter(camera, Range(camera.zoomRange.lower, maxZoom)).also {
                it.addCallback(ZoomAdapter.PROP_ZOOM, zoomChangedCallback)
                zoomAdapter = it
            }

            // assign to zoom control and zoom gesture control
            zoomAdapterHandleSet = HandleSet().apply {
                // A missing control contributes an INVALID handle, so the set is closed the same
                // way in every case. Afterwards the adapter starts from the camera's current zoom.
                addHandle(zoomControl?.setZoomAdapter(zoomAdapter) ?: Handle.INVALID)
                addHandle(zoomGestureControl?.setZoomAdapter(zoomAdapter) ?: Handle.INVALID)
            }

            // set zoom
            zoomAdapter.zoom = camera.zoom
        }
    }


    /**
     * Builder to create [TimeLapseCaptureMode] instance.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, TimeLapseCaptureMode::class.java)
    {
        // Create camera component
        @AccessOnDependencyThread
        override fun create(cameraActivity: CameraActivity): Component? = if (cameraActivity.isServiceMode) null else TimeLapseCaptureMode(cameraActivity)
    }


    /**
     * Primary action item to perform speed ratio selection.
     */
    inner class SpeedRatioActionItem(private val onePlusCamera: OnePlusCamera) : SimpleActionItemGroup<SpeedRatio>(onePlusCamera.context, null, R.id.speed_ratio_action_item_group)
    {
        // Default item.
        override val defaultItem: ActionItem<SpeedRatio> = SimpleActionItem<SpeedRatio>(onePlusCamera.context, SpeedRatio.SPEED_5X, R.id.speed_ratio_action_item_5).apply {
            // defaultItem is initialized before the init block runs, so the 5x item is added
            // first, followed by 15x, 60x, 120x and 480x.
            iconResourceId = R.drawable.icon_speed_ratio_5
        }.also {
            addItem(it)
        }

        // Resolution manager.
        private var resolutionManager: ResolutionManager? = null

        // Video size changed callback.
        private val videoResolutionChangedCallback = object : PropertyChangedCallback<Resolution>
        {
            // Any video resolution change can change the speed ratio shown, so the group's icon is
            // invalidated.
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Resolution>, e: PropertyChangeEventArgs<Resolution>)
            {
                raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs())
            }
        }

        // Constructor.
        init
        {
            // add items
            addItem(SimpleActionItem(
                onePlusCamera.context,
                SpeedRatio.SPEED_15X,
                R.id.speed_ratio_action_item_15).apply {
                iconResourceId = R.drawable.icon_speed_ratio_15
            })
            addItem(SimpleActionItem(
                onePlusCamera.context,
                SpeedRatio.SPEED_60X,
                R.id.speed_ratio_action_item_60).apply {
                iconResourceId = R.drawable.icon_speed_ratio_60
            })
            addItem(SimpleActionItem(
                onePlusCamera.context,
                SpeedRatio.SPEED_120X,
                R.id.speed_ratio_action_item_120).apply {
                iconResourceId = R.drawable.icon_speed_ratio_120
            })
            addItem(SimpleActionItem(
                onePlusCamera.context,
                SpeedRatio.SPEED_480X,
                R.id.speed_ratio_action_item_480).apply {
                iconResourceId = R.drawable.icon_speed_ratio_480
            })

            // find component
            (onePlusCamera as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, ResolutionManager::class.java) { resolutionManager ->
                if (!isReleased)
                {
                    // The manager arrives asynchronously. If the item was released before then, no
                    // callback is registered, because onRelease has already run and could not
                    // remove it. Once the manager is stored, the icon is invalidated so it shows
                    // the current rate.
                    resolutionManager.addCallback(ResolutionManager.PROP_VIDEO_RESOLUTION, videoResolutionChangedCallback)
                    this.resolutionManager = resolutionManager
                    raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs())
                }
            }
        }

        // Called to load icon.
        override fun loadIcon(flags: Int) = resolutionManager?.let {
            // The icon follows the current video resolution's capture rate through getSpeedRatio.
            // An UNKNOWN ratio, or a manager not yet found, shows an EmptyDrawable.
            when (this@TimeLapseCaptureMode.getSpeedRatio(it.videoResolution))
            {
                SpeedRatio.SPEED_5X -> onePlusCamera.context.getDrawable(R.drawable.icon_speed_ratio_5)
                SpeedRatio.SPEED_15X -> onePlusCamera.context.getDrawable(R.drawable.icon_speed_ratio_15)
                SpeedRatio.SPEED_60X -> onePlusCamera.context.getDrawable(R.drawable.icon_speed_ratio_60)
                SpeedRatio.SPEED_120X -> onePlusCamera.context.getDrawable(R.drawable.icon_speed_ratio_120)
                SpeedRatio.SPEED_480X -> onePlusCamera.context.getDrawable(R.drawable.icon_speed_ratio_480)
                else -> EmptyDrawable()
            }
        } ?: EmptyDrawable()

        // Called when releasing.
        override fun onRelease()
        {
            // The callback is removed only if the manager was found.
            resolutionManager?.removeCallback(ResolutionManager.PROP_VIDEO_RESOLUTION, videoResolutionChangedCallback)
            super.onRelease()
        }
    }

    // Maps a resolution's capture rate to its SpeedRatio; for example, 0.25 gives a ratio of 120.0
    // and so SPEED_120X.
    private fun getSpeedRatio(resolution: Resolution) = SpeedRatio.fromCaptureRate(resolution.captureRate)
}
