package com.ixlalor.camera.capturemode

import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.util.Size
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.SettingsValueChangedEventArgs
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.resources
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.drawable.CircularProgressDrawable
import com.ixlalor.camera.drawable.ProgressBackgroundDrawable
import com.ixlalor.camera.drawable.QuickVideoAnimationDrawable
import com.ixlalor.camera.drawable.QuickVideoRecordDrawable
import com.ixlalor.camera.drawable.RecordButtonDrawable
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.AbstractResolutionSelector
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.ui.actionpanel.setIconEnabled
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.ArrayList
import java.util.HashSet
import kotlin.math.roundToInt

class PhotoCaptureMode private constructor(activity: CameraActivity) :
    AbstractPhotoCaptureMode("Photo", activity, R.string.capture_mode_photo), BuiltInCaptureMode {

    // Companion objects
    companion object {
        /**
         * Feature for scale of primary button on long press.
         */
        private val FEATURE_PRIMARY_BUTTON_LONG_PRESS_PRIMARY_BUTTON_SCALE = Feature.create("CaptureBar.PrimaryButtonLongPressPrimaryButtonScale")

        /**
         * Feature for duration of primary button scale transition on long press.
         */
        private val FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION = Feature.create("CaptureBar.PrimaryButtonLongPressScaleTransitionDuration")

        // Private members
        private val FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE = Feature.create("ResolutionManager.MultiCameraPreviewContainerSize")
        private val FEATURE_QUICK_VIDEO_RESOLUTION_CONTAINER_SIZE = Feature.create("PhotoCaptureMode.QuickVideoResolutionContainerSize")
    }

    // Views
    private var quickVideoRecordingLockIcon: ImageView? = null
    private var quickVideoRecordingSnapZoneView: View? = null

    // Handles
    private var disableLongExposureShotToShotHandle = Handle.INVALID
    private var disableVibratorHandle = Handle.INVALID
    private var disableShutterAnimationHandle = Handle.INVALID
    private var disableFlashHandle = Handle.INVALID
    private var disableDefaultShutterSoundHandle = Handle.INVALID
    private var disableFlashModeActionItemHandle = Handle.INVALID
    private var disableZoomGestureWhenDraggingHandle = Handle.INVALID
    private var filterItemsSetupHandle = Handle.INVALID
    private var hideThumbIconHandle = Handle.INVALID
    private var primaryButtonDraggingHandle = Handle.INVALID
    private var primaryButtonIconSnapAndLockHandle = Handle.INVALID
    private var primaryButtonIconSnapHandle = Handle.INVALID
    private var primaryButtonIconScaleHandle = Handle.INVALID
    private var bindingCamcorderHandle = Handle.INVALID
    private var quickVideoRecordingLockModeHandle = Handle.INVALID
    private var quickVideoRecordingResolutionSelectorHandle = Handle.INVALID
    private var secondaryButtonDisableHandle = Handle.INVALID
    private var pauseResumeVideoButtonDisableHandle = Handle.INVALID
    private var macroSuggestionHandle: Handle = Handle.INVALID
    private var macroSuggestionPausedHandle: Handle = Handle.INVALID
    private var macroToastHandle: Handle = Handle.INVALID
    private var macroZoomAdapterHandleSet: Handle = Handle.INVALID
    /**
     * Handle for hint for UW front camera.
     */
    private var uwFrontCameraHintHandle: Handle = Handle.INVALID
    /**
     * Handle for disabling CUI for tutorial.
     */
    private var tutorialDisableCUIHandle = Handle.INVALID
    /**
     * Handle of toast showing that flash is disabled.
     */
    private var flashDisabledToastHandle = Handle.INVALID

    /**
     * Handle of full size picture toast.
     */
    private var fullSizePictureToastHandle: Handle = Handle.INVALID

    /**
     * Handle of toast showing that full size picture is disabled.
     */
    private var fullSizePictureDisabledToastHandle: Handle = Handle.INVALID
    /**
     * Handle for disabling zoom.
     */
    private var zoomDisablingHandle = Handle.INVALID
    /**
     * Handle of toast showing that burst is disabled.
     */
    internal var burstDisabledToastHandle: Handle = Handle.INVALID
    /**
     * Hint for displaying burst picture count.
     */
    private var burstPictureCountHint = SimpleHint(onePlusCamera, Hint.Role.NORMAL, R.layout.layout_burst_picture_hint).apply { close(false) }
    /**
     * Handle for displaying burst picture count hint.
     */
    private var burstPictureCountHintHandle: Handle = Handle.INVALID
    /**
     * Handle for hiding zoom control.
     */
    private var zoomControlHideHandle = Handle.INVALID

    // Private Fields
    /**
     * Handle of custom background of capture button.
     */
    internal var captureBarPrimaryButtonBackgroundHandle = Handle.INVALID

    /**
     * Handle of custom icon of capture button.
     */
    internal var captureBarPrimaryButtonIconHandle = Handle.INVALID

    /**
     * Handle of capture button background with circular progress indication.
     */
    internal var circularProgressCaptureButtonBackgroundHandle = Handle.INVALID
    /**
     * Handle of reserved space for bottom hint panel zoom control.
     */
    private var bottomHintPanelZoomCtrlReserveHandle = Handle.INVALID

    /**
     * Lens facing of current camera.
     */
    private var cameraLensFacing = CameraInfo.LensFacing.BACK

    /**
     * [CameraLensFacingMap] that saves all selected [Camera]s.
     */
    private val selectedCameras = CameraLensFacingMap<HashSet<Camera>>()

    /**
     * [CameraLensFacingMap] that saves all [Camera] which supports full picture size.
     */
    private var fullSizePictureCameras = CameraLensFacingMap<HashSet<FullPictureSizeCamera>>()

    /**
     * [CameraLensFacingMap] that saves all [MonoCamera]s.
     */
    private val monoCameras = CameraLensFacingMap<MonoCamera>()

    /**
     * [CameraLensFacingMap] that saves all [InfraredCamera]s.
     */
    private val infraredCameras = CameraLensFacingMap<InfraredCamera>()

    /**
     * Key of settings for capture button long press behavior.
     */
    private val settingsKeyLongPressBehavior = onePlusCamera.resources.getString(R.string.settings_key_capture_button_long_press_behavior)

    /**
     * [CameraLensFacingMap] that saves supported filter IDs.
     */
    private var supportedFilterId = CameraLensFacingMap<List<Int>>()

    /**
     * Flag for the boolean value of [settingsKeyIsAutoMacroEnabled]
     */
    private var isAutoMacroEnabled = true

    /**
     * Lens facing of filter panel.
     */
    private var filterPanelLensFacing = CameraInfo.LensFacing.BACK

    /**
     * Indicates that whether filter items need to be set up again.
     */
    private var isFilterSetupAgainNeeded = true

    /**
     * Default flags of primary button dragging.
     */
    private var defaultPrimaryButtonDragFlag: Int = 0

    /**
     * Current flags of primary button dragging.
     */
    private var primaryButtonDraggingFlags = defaultPrimaryButtonDragFlag

    /**
     * Indicates that whether the front camera will auto switch between UW camera and camera by rotation.
     */
    private var isFrontCameraAutoSwitchEnabledByRotation = true
    /**
     * Indicates that whether the front camera will auto switch between UW camera and camera by face appearance.
     */
    private var isFrontCameraAutoSwitchEnabledByFaces = true
    /**
     * Indicates that whether the UW front camera hint effects.
     */
    private var isUWFrontCameraHintEnabled = true
    /**
     * [com.ixlalor.camera.ui.actionpanel.ActionItem] which switches full size picture.
     */
    var fullSizePictureActionItem: FullSizePictureActionItem? = null
        private set
    /** Actual drawable for circular progress indicator.  */
    private val circularProgressDrawable: CircularProgressDrawable by lazy {
        CircularProgressDrawable(onePlusCamera.context.getColor(R.color.capture_bar_primary_button_background_border), onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 8f), onePlusCamera.context.getColor(R.color.capture_bar_primary_button_background_selected))
    }

    /**
     * Default [LongPressBehavior].
     */
    private val defaultLongPressBehavior: LongPressBehavior by lazy { LongPressBehavior.values().first() }

    /**
     * Drawable for background of primary button with progress.
     */
    private val longExposureCaptureButtonBackgroundDrawable by lazy {
        ProgressBackgroundDrawable(onePlusCamera.context.getDrawable(R.drawable.capture_button_primary_button_progress_background)
                ?: EmptyDrawable(), onePlusCamera.context.getColor(R.color.capture_bar_primary_button_progress), onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 2f))
    }

    /**
     * Drawable for icon of primary button when long exposure is taking.
     */
    private val longExposureCaptureButtonIconDrawable by lazy {
        CancelButtonDrawable(onePlusCamera, getColor(R.color.capture_bar_primary_button_foreground),
                getColor(R.color.capture_bar_stop_count_down_timer),
                getColor(R.color.capture_bar_primary_button_foreground_border))
    }

    /**
     * Handle of hiding primary button icon for long exposure.
     */
    private var longExposureCaptureButtonIconHandle = Handle.INVALID

    /**
     * Handle of hiding primary button background for long exposure.
     */
    private var longExposureCaptureButtonBackgroundHandle = Handle.INVALID

    /**
     * Long press behavior.
     */
    private var longPressBehavior: LongPressBehavior? = defaultLongPressBehavior

    /**
     * Zoom ratio of FOV of macro camera to normal camera.
     */
    private var macroFovRatio = 1.0f

    /**
     * Whether camera settings are applied for the first time.
     */
    private var isFirstApplyingCameraSettings = true
    /**
     * Original initial zoom value.
     */
    private var initialZoom = java.lang.Float.NaN

    /**
     * Animated background of primary button for quick video recording.
     */
    private val quickVideoRecordingBackgroundDrawable by lazy {
        QuickVideoAnimationDrawable(getDrawable(R.drawable.capture_button_primary_button_background_recording),
                getColor(R.color.capture_bar_primary_button_background_border),
                getColor(R.color.quick_video_border_color),
                obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth),
                FEATURE_PRIMARY_BUTTON_LONG_PRESS_PRIMARY_BUTTON_SCALE.getFloat(1.81f),
                FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION.getLong(375L))
    }
    /**
     * Divider views for quick video recording.
     */
    private val quickVideoRecordingDividerViews = ArrayList<View>()
    /**
     * The divider visibility is kept separately so it can be applied to divider views when they
     * are created or updated.
     */
    private var quickVideoRecordingDividerVisibility = View.GONE
    /**
     * Icon drawable of primary button for quick video recording.
     */
    private val quickVideoRecordingIconDrawable: QuickVideoRecordDrawable by lazy { createQuickVideoRecordingIconDrawable() }
    /**
     * Position of lock icon on screen without rotation.
     */
    private val quickVideoRecordingLockIconOffset: Point? by lazy {
        // The lock icon's offset is measured with rotation reset to 0 and auto-rotation paused, so
        // the point is in unrotated screen coordinates. Auto-rotation is restored before
        // returning. The value is computed once and cached; it is null if the icon view did not
        // exist at first access.
        quickVideoRecordingLockIcon?.let { view ->
            removeAutoRotateView(view)
            view.rotation = 0f
            val rect = Rect(0, 0, 0, 0)
            val point = Point()
            view.getGlobalVisibleRect(rect, point)
            addAutoRotateView(view)
            point
        }
    }
    private var quickVideoRecordingLockIconStrokeVisibility = View.GONE
    /**
     * Bounds of snap zone on screen.
     */
    private val quickVideoRecordingSnapZoneRect: Rect? by lazy {
        // The snap zone bounds are cached on first access. The view must already be laid out by
        // then, or the width and height would be captured as zero.
        quickVideoRecordingSnapZoneView?.let { view ->
            val point = Point()
            view.getGlobalVisibleRect(Rect(0, 0, 0, 0), point)
            Rect(point.x, point.y, point.x + view.width, point.y + view.height)
        }
    }
    /**
     * Record drawable of primary button for quick video recording.
     */
    private val quickVideoRecordingVideoRecordDrawable: RecordButtonDrawable by lazy { createQuickVideoRecordingVideoDrawable() }

    /**
     * [ZoomSwitcherItem] for quick video recording.
     */
    private val quickVideoRecordingZoomSwitcherItem = ZoomSwitcherItem(1.0f, 1.0f, EmptyDrawable(), null, null)

    /**
     * Key of settings for auto macro.
     */
    private val settingsKeyIsAutoMacroEnabled: String by lazy { getString(R.string.settings_key_is_auto_macro_enabled) }
    /**
     * Key of settings for HDR.
     */
    private val settingsKeyIsHdrEnabled: String by lazy { getString(R.string.settings_key_is_hdr_enabled) }
    /**
     * Key of settings for smart scene recognition.
     */
    private val settingsKeyIsSmartSceneRecognitionEnabled: String by lazy { getString(R.string.settings_key_is_smart_scene_recognition_enabled) }

    /**
     * Outline provider for tutorial images.
     */
    private val tutorialImageOutlineProvider by lazy {
        object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, TUTORIAL_INFO_IMAGE_CORNER_RADIUS)
            }
        }
    }

    /**
     * [UniqueDispatcherOperation] for closing quick video recording background.
     */
    private val closeQuickVideoRecordingBackgroundOperation = UniqueDispatcherOperation(this, ::closeQuickVideoRecordingBackground)
    /**
     * Operation for closing UW front camera hint.
     */
    private val closeUWFrontCameraHintOperation by lazy {
        UniqueDispatcherOperation(this) {
            uiManager.closeHintAsync(uwFrontCameraHintHandle)
        }
    }
    /**
     * Callback for enabled macro camera changes.
     */
    private val enabledMacroCameraChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>,
                                       args: PropertyChangeEventArgs<Boolean>) {
            // Full size picture and camera switching are both unavailable while the macro camera
            // is enabled, and are restored together when it turns off.
            fullSizePictureActionItem?.setIconEnabled(!args.newValue)
            setCameraSwitcherEnabled(!args.newValue)
            // When the macro camera is enabled, the flash mode action item is disabled. The handle
            // is taken only once, so repeated true values do not stack disables.
            if (args.newValue){
                if (disableFlashModeActionItemHandle.isInvalid){
                    disableFlashModeActionItemHandle = disableFlashModeActionItem()
                }
            }else{
                disableFlashModeActionItemHandle.close()
            }
        }
    }
    /**
     * Callback for face changes.
     */
    private val facesChangedCallback = object : PropertyChangedCallback<Any> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Any>,
                                       args: PropertyChangeEventArgs<Any>) {
            // Update UI for wide front camera
            camera?.takeIf { it.lensType == CameraInfo.LensType.WIDE }?.let {
                scheduleUpdateUI(4096L)
            }
        }
    }
    /**
     * Callback for lux index changes.
     */
    private val luxIndexChangedCallback = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>,
                                       args: PropertyChangeEventArgs<Float>) {
            // Update UI for wide front camera
            camera?.takeIf { it.lensType == CameraInfo.LensType.WIDE }?.let {
                scheduleUpdateUI(4096L)
            }
        }
    }

    /**
     * Operation for opening UW front camera hint.
     */
    private val openUWFrontCameraHintOperation by lazy {
        UniqueDispatcherOperation(this) {
            uiManager.openHintAsync(uwFrontCameraHintHandle)
        }
    }
    /**
     * Operation for switching between front cameras by rotation.
     */
    private val switchBetweenFrontCamerasByRotationOperation by lazy {
        UniqueDispatcherOperation(this) {
            // Update UI for switching between front cameras
            scheduleUpdateUI(1024L)
        }
    }

    /**
     * Callback for preview resolution changes.
     */
    private val previewResolutionChangedCB = object : PropertyChangedCallback<Resolution> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Resolution>,
                                       args: PropertyChangeEventArgs<Resolution>) {
            if (quickVideoRecordingResolutionSelectorHandle.isValid)
                // Invalidation runs only while the quick video selector is installed, so preview
                // changes outside quick video recording cost nothing here.
                quickVideoRecordingResolutionSelector.invalidateMediaResolutions()
        }
    }
    /**
     * Callback for primary button dragging.
     */
    private val primaryButtonDragChangedCB = object : PropertyChangedCallback<FloatArray> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FloatArray>,
                                       args: PropertyChangeEventArgs<FloatArray>) {
            onPrimaryButtonDragChanged(args.newValue)
        }
    }
    /**
     * Handler for settings value changes.
     */
    private val settingsEventHandler = object : EventHandler<SettingsValueChangedEventArgs> {
        override fun onEventReceived(source: EventSource, key: EventKey<SettingsValueChangedEventArgs>,
                                     args: SettingsValueChangedEventArgs) {
            // Only the auto macro key is tracked here. The cached flag falls back to true when the
            // setting is absent.
            if (args.key == settingsKeyIsAutoMacroEnabled)
                isAutoMacroEnabled = settings.getBoolean(settingsKeyIsAutoMacroEnabled, true)
        }
    }
    /**
     * [UniqueDispatcherOperation] for updating zoom value while dragging.
     */
    private val updateDraggingZoomValueOperation = UniqueDispatcherOperation(this, ::updateDraggingZoomValue)
    /**
     * Callback for video capture state changes.
     */
    private val videoCaptureStateCallback = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>,
                                       args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
            // The UI refresh is needed only on front cameras with more than one selected lens,
            // where the default/wide switching depends on recording state.
            camera?.takeIf {
                it.lensFacing == CameraInfo.LensFacing.FRONT
                        && (it.lensType == CameraInfo.LensType.DEFAULT || it.lensType == CameraInfo.LensType.WIDE)
                        && selectedCameras.size > 1
            }?.let {
                scheduleUpdateUI(1024L)
            }
            // Any state change that leaves video capture inactive ends quick video recording,
            // including stops not initiated from photo mode.
            if (!isCapturingVideo)
                stopQuickVideoRecording()
        }
    }
    /**
     * Listener for clicks on zoom switcher items.
     */
    private val switcherItemClickListener = object : Switcher.OnItemClickListener {
        override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            // Zoom switching is ignored while capture UI is disabled, during capture, or when the
            // selected item is clicked again.
            if (isCaptureUIDisabled)
                return
            if (isCapturing)
                return
            if (item === switcher.selectedItem)
                return
            // With exactly two items, any click on the non-selected item toggles to the other one.
            // In this case the clicked item and the computed target are the same.
            if (switcher.items.size == 2) {
                // With two items, always switch to the other one
                val targetItem = if (switcher.selectedItem === switcher.items[0]) switcher.items[1] else switcher.items[0]
                setDiscreteZoomFactor((targetItem as ZoomSwitcherItem).targetZoom)
            } else {
                setDiscreteZoomFactor((item as ZoomSwitcherItem).targetZoom)
            }
            // A manual zoom choice turns off face-based front camera auto switching for the rest
            // of this instance. The event is raised only on the first such click.
            if (isFrontCameraAutoSwitchEnabledByFaces) {
                isFrontCameraAutoSwitchEnabledByFaces = false
                raise(EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, AutoFeatureEventArgs(isManual = true))
            }
        }
    }
    /**
     * Resolution selector for quick video recording.
     */
    private val quickVideoRecordingResolutionSelector = object : AbstractResolutionSelector(onePlusCamera) {
        // Nothing is persisted for quick video: loading always yields null and saving always
        // reports failure. Every selection therefore starts fresh.
        override fun loadCurrentMediaResolution(camera: Camera): Resolution? = null
        override fun saveCurrentMediaResolution(camera: Camera, resolution: Resolution?): Boolean = false
        override fun selectMediaResolution(camera: Camera, candidates: List<Resolution>, currentResolution: Resolution?): Resolution? {
            // photo resolutions
            val photoResolutions = selectPhotoResolutions(camera, null)
            // The quick video preview is derived from the photo resolution that would be selected,
            // not from a video size. This keeps the preview matching what photo mode shows while
            // recording starts from the shutter.
            val selectedResolution = onSelectPhotoResolution(camera, photoResolutions, null)
            // quick video container Size
            val containerSizeString = FEATURE_QUICK_VIDEO_RESOLUTION_CONTAINER_SIZE.getString()
            // A non-empty feature string is given to Size.parseSize, which throws
            // NumberFormatException if the string is malformed. That check runs before any
            // screen-size logic.
            val previewContainerSize = if (!containerSizeString.isNullOrEmpty()) {
                Size.parseSize(containerSizeString)
            } else {
                val screenSize = onePlusCamera.get(OnePlusCamera.PROP_SCREEN_SIZE)
                // limit preview height to 1080 and keep aspect ratio of screen
                val defaultSize = if (screenSize.minSide > 1080) {
                    // Example: a 1440x3200 screen has a shorter side of 1440, so the ratio is 1440
                    // / 1080 = 1.333 and the default container becomes 2400x1080. The landscape
                    // width keeps the screen's aspect ratio.
                    val ratio = screenSize.minSide / 1080f
                    Size((Math.max(screenSize.width, screenSize.height) / ratio).roundToInt(), 1080)
                } else {
                    // A screen whose shorter side is already 1080 or less is used unchanged, with
                    // the longer side as width and the shorter side as height.
                    Size(screenSize.maxSide, screenSize.minSide)
                }
                // Multi-lens cameras may override the default with their own container size
                // feature. If that feature is unset, the screen-derived default is kept.
                if (camera.core.isMultiLenses) {
                    FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE.getString()?.let {
                        Size.parseSize(it)
                    } ?: defaultSize
                } else {
                    defaultSize
                }
            }
            // The candidates and current resolution passed to this method are ignored. The
            // returned value is a preview resolution computed from the selected photo resolution.
            return super.selectPreviewResolution(camera, selectedResolution, previewContainerSize)
        }

        override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
            // Cameras that do not expose PreviewFrameCamcorder yield an empty list, so quick video
            // has no media resolutions on them.
            val resolutionSet = camera.asInterface(PreviewFrameCamcorder::class.java)?.peekVideoSizes()
                    ?: return emptyList()
            val resolutions = arrayListOf<Resolution>()
            for (size in resolutionSet)
                resolutions.add(Resolution(size))
            return resolutions
        }

        override fun selectPreviewResolution(camera: Camera, mediaResolution: Resolution, previewContainerSize: Size): Resolution? {
            // preview resolution follows selected photo resolution
            val photoResolutions = selectPhotoResolutions(camera, null)
            // The preview is tied to the chosen photo resolution and ignores the given media
            // resolution. This keeps the preview consistent with the photo mode preview.
            return super.selectPreviewResolution(camera, onSelectPhotoResolution(camera, photoResolutions, null), previewContainerSize)
        }
    }
    /**
     * Callback for macro suggestion changes.
     */
    private val macroSuggestionChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>,
                                       args: PropertyChangeEventArgs<Boolean>) {
            if (!args.newValue)
                macroSuggestionHandle.close()
        }
    }

    /**
     * This name selects the camera settings set used by photo mode.
     */
    override val defaultCameraSettingsName = "photo"

    /**
     * This value sets the mode's position among capture modes; lower values come first.
     */
    override val sortingIndex = 10

    private var supportedDiscreteZoomFactors: List<Float> = ArrayList()
}
