/*
 * Implements a manual photo mode that runs only on the back, default-lens, primary camera and
 * drives its exposure compensation, sensitivity, exposure time, white-balance color temperature
 * and focus distance. onCheckAvailability picks that camera and caches its feature interfaces;
 * onAttachToCamera registers property callbacks and pushes the active preset's values to the
 * camera; onDetachFromCamera undoes that in reverse. Per-preset working values live in five maps
 * indexed by customSettingsKey and are moved between camera properties, persistent CameraSettings
 * and the maps by the sync* methods. Picture format selection toggles RAW, full-size and blurless
 * feature cameras. UI work (control panel, histogram, level view, save-preset button, tutorial
 * overlays) is batched through scheduleUpdateUI flag bits that onUpdateUI dispatches.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.obtainStyledDimensionPixel
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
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
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.hardware.ManualControlCamera
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.OPPhotoSavingTask
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.evToStep
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.requestedColorTemperature
import com.ixlalor.camera.next.hardware.requestedFocusDistance
import com.ixlalor.camera.next.hardware.requestedSensitivity
import com.ixlalor.camera.next.hardware.requestedExposureTime
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.showToast
import com.ixlalor.camera.shutterState
import com.ixlalor.camera.ui.CaptureModesPanel
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.ActionItemGroup
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.CountDownTimerActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.actionpanel.ResolutionActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.camera.ui.cameraPreviewOutputBounds
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.camera.widget.LevelView
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeComparator
import com.ixlalor.view.MotionEventArgs
import com.ixlalor.widget.RotatableLayout
import java.time.Duration
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Capture mode for manual pro mode.
 */
class ManualCaptureMode private constructor(activity: CameraActivity) : AbstractPhotoCaptureMode(ID, activity as OnePlusCamera, R.string.capture_mode_manual), BuiltInCaptureMode {
    /**
     * Custom setting key.
     */
    enum class CustomSettingsKey {
        /**
         * Default setting.
         */
        DEFAULT,

        /**
         * Customs settings 1.
         */
        SETTINGS_1,

        /**
         * Customs settings 2.
         */
        SETTINGS_2
    }


    // Private fields
    private val cameraActivity: CameraActivity = activity
    /**
     * Height in pixels from the captureBarSize style attribute, read in onCaptureUILayoutReady.
     * onTouchEvent ignores touches within this distance of the screen bottom; until the layout is
     * ready it stays 0 and nothing is excluded.
     */
    private var captureBarSize: Int = 0
    /**
     * Working color temperature per CustomSettingsKey, pre-filled with -1 in init so every key has
     * an entry. -1 means no manual value; syncFieldsToCamera turns it into the camera property's
     * default.
     */
    private var colorTemperatureMap = HashMap<CustomSettingsKey, Int>()
    /**
     * Exposure compensation per preset in the camera's step units, not EV; syncSettingsToFields
     * converts legacy EV values into steps. 0 is the neutral value, and syncCameraToFields stores
     * 0 whenever the camera is at its default.
     */
    private val exposureCompensationMap = HashMap<CustomSettingsKey, Int>()
    private var exposureControlCamera: ExposureControlCamera? = null
    /**
     * Requested exposure time per preset; -1L means no manual value. syncFieldsToCamera drops
     * exposure compensation when both this and sensitivity are manual.
     */
    private val exposureTimeMap = HashMap<CustomSettingsKey, Long>()
    private var fileManager: FileManager? = null
    private var flashCamera: FlashCamera? = null
    /**
     * Handle returned by flashCamera.disable() in onAttachToCamera and closed in
     * onDetachFromCamera; null when the camera has no flash interface.
     */
    private var flashDisableHandle: Handle? = null
    private var focusControlCamera: FocusControlCamera? = null
    /**
     * Focus distance per preset, -1f when unset. Persistent settings store it as an Int scaled by
     * 10000, so 0.25f is saved as 2500 and the -1f default as -10000; syncSettingsToFields divides
     * by 10000 to restore it.
     */
    private val focusMap = HashMap<CustomSettingsKey, Float>()
    private var fullPictureSizeCamera: FullPictureSizeCamera? = null
    private var histogramView: HistogramView? = null
    /**
     * Property to access histogram view container.
     */
    var histogramViewContainer: View? = null
        private set
    /**
     * Set after super.onAttachToCamera succeeds and cleared in onDetachFromCamera.
     * loadPictureFormatFromSettings, syncCameraToFields and syncFieldsToCamera return at once
     * while it is false, so none of them touch the camera interfaces outside an attachment.
     */
    private var isCameraAttached: Boolean = false
    /**
     * Becomes true once syncSettingsToFields has turned a legacy Manual.EV value into exposure
     * compensation steps; from then on the conversion is skipped for every preset for the life of
     * this instance.
     */
    private var isExposureCompensationSettingConverted: Boolean = false
    /**
     * updateVisibility only makes the histogram visible once this is true, so it never appears
     * before its margins have been placed against the preview bounds.
     */
    private var isHistogramMarginsUpdated: Boolean = false     // Histogram UI vertical margins updated
    /**
     * Set by rotateHistogramContainer once the container is a RotatableLayout and a rotation has
     * been requested; onCaptureUILayoutReady rotates a newly inflated container only while this is
     * still false.
     */
    private var isHistogramViewRotationReady: Boolean = false
    private var isLevelviewMarginsUpdated: Boolean = false     // Levelview UI vertical margins updated
    /**
     * True only while syncFieldsToCamera is writing camera properties. The property callbacks
     * check it and skip syncCameraToFields, so values pushed from the maps are not read straight
     * back into them mid-write.
     */
    private var isSyncFieldToCamera: Boolean = false
    /**
     * Last state passed to onKnobViewStateChanged. exposureCompensationChangedCallback defers its
     * first sync while this is ROTATING; onKnobViewStateChanged syncs once rotation ends.
     */
    private var knobViewState = KnobView.State.COLLAPSED

    private var levelView: LevelView? = null
    /**
     * Rotation lock held while a tutorial overlay is shown. lockPortraitAndShowContainer releases
     * any previous lock before taking a portrait one, and updateTutorialUIVisibility releases it
     * whenever the tutorial flag is handled.
     */
    private var lockRotationHandle: Handle = Handle.INVALID
    private var manualCaptureControlPanel: ManualCaptureControlPanel? = null
    /**
     * Registration of onPreviewFrameCallback that feeds the histogram. It is taken in
     * onAttachToCamera or on resume when the histogram setting is on, and closed on detach or on a
     * resume with the setting off; the isInvalid check on resume prevents a second registration.
     */
    private var previewFrameCallbackHandle: Handle = Handle.INVALID
    private var primaryActionPanel: PrimaryActionPanel? = null
    /**
     * Created once by onCreateCaptureBarPrimaryButtonIcon and reused;
     * countDownTimerStartedCallback starts and stops its animation with the count-down.
     */
    private var primaryButtonIcon: CancelButtonDrawable? = null
    private var processingDialog: ProcessingDialog? = null
    /**
     * Handle of the long-exposure processing dialog. updateProcessingDialog shows the dialog only
     * while this is invalid, which keeps it from opening twice during one capture.
     */
    private var processingDialogHandle: Handle = Handle.INVALID
    private var processingIconDrawable: AnimationDrawable? = null
    private var rawPictureCamera: RawPictureCamera? = null
    private var saveCustomSettingsButton: ImageView? = null
    /**
     * Property to access button for saving custom settings.
     */
    var saveCustomSettingsButtonContainer: View? = null
        private set
    private var saveCustomSettingsButtonText: TextView? = null
    /**
     * Camera chosen by onCheckAvailability; onFilterCamera accepts no other camera, so the mode
     * always runs on this one.
     */
    private var selectedCamera: Camera? = null
    /**
     * Last clicked ActionItemGroup. showEnterManualCustomPresetTutorial proceeds only when this is
     * the CustomSettingsActionItem and uses it to measure the panel rows the tutorial arrow must
     * clear.
     */
    private var selectedPrimaryActionItem: ActionItem<*>? = null
    private var sensitivityMap = HashMap<CustomSettingsKey, Int>()
    /**
     * One CameraSettings store per preset, created on first use by onSelectCameraSettings and
     * released in onDeinitialize. Returning the same object each time keeps one store per preset
     * while the mode lives.
     */
    private val settingsMap = HashMap<CustomSettingsKey, CameraSettings>()
    private var touch3AControl: Touch3AControl? = null
    /**
     * Container found in onCaptureUILayoutReady; tutorial layouts are inflated into it and all its
     * children are removed when it is hidden.
     */
    private var tutorialUIContainer: ViewGroup? = null

    /**
     * Read by onTouchEvent, updateHistogramMargins and updateLevelviewMargins; each of them does
     * nothing preview-related while this is null.
     */
    internal var viewfinder: Viewfinder? = null
    private var whiteBalanceControlCamera: WhiteBalanceControlCamera? = null
    private var zoomControl: ZoomControl? = null

    companion object {
        /**
         * Property Key for custom setting key
         */
        val PROP_CUSTOM_SETTINGS_KEY = PropertyKey("CustomSettingsKey", CustomSettingsKey::class.java, ManualCaptureMode::class.java, CustomSettingsKey.DEFAULT)
        /**
         * Property key for custom settings container visibility changed.
         */
        val PROP_IS_KNOB_VISIBLE = PropertyKey("IsKnobVisible", Boolean::class.javaObjectType, ManualCaptureMode::class.java, false)
        /**
         * ID of this capture mode.
         */
        const val ID = "Manual"
        /**
         * Property key for settings - picture format.
         */
        val PROP_PICTURE_FORMAT = PropertyKey("PictureFormat", PictureFormat::class.java, ManualCaptureMode::class.java, PictureFormat.JPEG)
        /**
         * Settings key for 'Is histogram enabled?'.
         */
        const val SETTINGS_KEY_IS_HISTOGRAM_ENABLED = "IsHistogramEnabled"
        /**
         * Sentinels for values with no manual setting: -1 for color temperature, exposure time,
         * focus and sensitivity, while exposure compensation uses 0 as its neutral value.
         */
        private val DEFAULT_COLOR_TEMPERATURE = -1
        private val DEFAULT_EXPOSURE_COMPENSATION = 0
        private val DEFAULT_EXPOSURE_TIME = -1L
        private val DEFAULT_FOCUS = -1.0f
        private val DEFAULT_SENSITIVITY = -1
        // Feature
        private val FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS = Feature.create("ManualCaptureMode.DurationAutoCollapseKnobViews")
        /**
         * updateProcessingDialog compares the requested exposure time with the same number written
         * as a literal; only captures above it show the processing dialog.
         */
        private val LONG_EXPOSURE_TIME_THRESHOLD = 500000000L
        private val SETTINGS_KEY_COLOR_TEMPERATURE = "ColorTemperature"
        /**
         * Same strings that onLoadCountDownTimerFromSettings builds from
         * SETTINGS_KEY_COUNT_DOWN_TIMER plus ".Back" or ".Front", and that saveCustomSettings and
         * updateSaveCustomSettingsEnablingState use directly.
         */
        private val SETTINGS_KEY_COUNT_DOWN_TIMER_BACK = "ManualCountDownTimer.Back"
        private val SETTINGS_KEY_COUNT_DOWN_TIMER_FRONT = "ManualCountDownTimer.Front"
        private val SETTINGS_KEY_EXPOSURE_COMPENSATION = "ExposureCompensation"
        /**
         * Settings key for 'Shutter Speed'.
         */
        private val SETTINGS_KEY_EXPOSURE_TIME = "ExposureTime"
        private val SETTINGS_KEY_FOCUS = "Focus"
        // Settings key for 'Is horizontal reference line enabled?'.
        private val SETTINGS_KEY_IS_HORIZONTAL_REFERENCE_LINE_ENABLED = "IsHorizontalReferenceLineEnabled"
        /**
         * Keys of older stores, read only to migrate values in onUpgradeSettings and
         * syncSettingsToFields, after which each is cleared.
         */
        private val SETTINGS_KEY_LEGACY_COLOR_TEMPERATURE = "Manual.COLOR.TEMPERATURE"
        private val SETTINGS_KEY_LEGACY_EXPOSURE_COMPENSATION = "Manual.EV"
        private val SETTINGS_KEY_LEGACY_EXPOSURE_TIME = "Manual.EXPOSURE"
        private val SETTINGS_KEY_LEGACY_FOCUS = "Manual.FOCUS"
        private val SETTINGS_KEY_LEGACY_IS_HISTOGRAM_ENABLED = "Histogram"
        private val SETTINGS_KEY_LEGACY_IS_HORIZONTAL_REFERENCE_LINE_ENABLED = "HorizontalReferenceLine"
        // Deprecated settings key
        private val SETTINGS_KEY_LEGACY_PICTURE_FORMAT_FULL_SIZE = "ManualModeUI.IsFullSizeCapture"
        private val SETTINGS_KEY_LEGACY_PICTURE_FORMAT_RAW = "RawCapture"
        private val SETTINGS_KEY_LEGACY_SENSITIVITY = "Manual.ISO"
        // Common settings key
        private val SETTINGS_KEY_PICTURE_FORMAT = "PictureFormat"
        private val SETTINGS_KEY_SENSITIVITY = "Sensitivity"
        /**
         * Tutorial flags: each tutorial method sets its key to true after showing once, so each
         * overlay appears a single time per settings store.
         */
        private val SETTINGS_KEY_TUTO_ENTER_MANUAL_CUSTOM_PRESET = "TutorialManualCustomSettings"
        private val SETTINGS_KEY_TUTO_SAVE_MANUAL_CUSTOM_PRESET = "TutorialSaveManualCustomSettings"
        // settings template name for Custom Settings 1 & 2
        private val SETTINGS_NAME_LEGACY_TEMPLATE = "ManualCustom_%d"
        /**
         * Same pattern as onSelectCameraSettings uses: SETTINGS_2 gives "manual_2", while DEFAULT
         * uses the plain name "manual".
         */
        private val SETTINGS_NAME_TEMPLATE = "manual_%d"
        private val TUTO_DURATION_ANIMATION_FADE_IN_OUT: Long = 200        // Duration tutorial fade in/out animation: 200ms
        // UI Update Flags
        private val UI_UPDATE_FLAG_HISTOGRAM_CONTAINER = 0x800L
        private val UI_UPDATE_FLAG_LEVELVIEW_CONTAINER = 0x2000L
        private val UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_DRAWABLE = 0x200L
        private val UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE = 0x400L         // ManualCaptureMode Saved Custom Settings buttons enabling state
        private val UI_UPDATE_FLAG_TUTORIAL_VISIBILITY = 0x1000L
        private val UI_UPDATE_FLAG_VISIBILITY = 0x100L
    }

    /**
     * Clears the control panel's selected control mode. Touches, capture starts and count-down
     * starts reschedule it; collapsing or rotating the knob cancels it; an expanded knob
     * reschedules it with the feature delay.
     */
    internal val clearControlModeOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(this) {
        this.manualCaptureControlPanel?.setControlMode(null)
    }

    // Private property
    private val deviceOrientationChangedCallback: PropertyChangedCallback<Double> = PropertyChangedCallback<Double>(this::onDeviceOrientationChanged)
    /**
     * Fires when the camera's exposure compensation changes. Either condition reads the camera
     * into the preset maps and refreshes the save button: the first when the stored value differs
     * from the camera and the knob is not rotating, the second whenever syncFieldsToCamera is not
     * writing.
     */
    private val exposureCompensationChangedCallback: PropertyChangedCallback<Any> = PropertyChangedCallback<Any> { _, _, _ ->
        if (this.exposureCompensationMap[this.customSettingsKey] != this.exposureControlCamera?.exposureCompensation
                && this.knobViewState != KnobView.State.ROTATING) {
            this.syncCameraToFields()
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE)
        }
        if (!this.isSyncFieldToCamera) {
            this.syncCameraToFields()
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE)
        }
    }
    // Clear control mode when the touch ends
    private val touchEventHandler: EventHandler<MotionEventArgs> = EventHandler<MotionEventArgs> { _, _, e ->
        val action = e.action
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            this.clearControlModeOperation.reschedule()
    }
    /**
     * Delegates to onTouchEvent; onEntered registers it on the same EVENT_TOUCH as
     * touchEventHandler and onExited removes both.
     */
    private val previewTouchEventHandler: EventHandler<MotionEventArgs> = EventHandler(::onTouchEvent)
    /**
     * Added to RawPictureCamera.EVENT_RAW_PICTURE_CAPTURED in onAttachToCamera and removed in
     * onDetachFromCamera; it hands each RAW image to onRawPictureCaptured for saving.
     */
    private val rawPictureCapturedHandler: EventHandler<ImageCaptureEventArgs> = EventHandler<ImageCaptureEventArgs> { _, _, e ->
        this.onRawPictureCaptured(e)
    }
    /**
     * One callback shared by the requested color temperature, exposure time, sensitivity and focus
     * distance; the casts at registration only change its generic type. It is skipped while
     * syncFieldsToCamera is writing.
     */
    private val requestedCameraChangedCallback: PropertyChangedCallback<Any> = PropertyChangedCallback<Any> { _, _, _ ->
        if (!this.isSyncFieldToCamera) {
            this.syncCameraToFields()
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE)
        }
    }
    /**
     * On count-down start it animates the capture button and reschedules the collapse; on stop it
     * halts the animation. Visibility is refreshed in both cases because updateVisibility hides
     * the controls while a count-down runs.
     */
    private val countDownTimerStartedCallback: PropertyChangedCallback<Boolean> = PropertyChangedCallback<Boolean> { _, _, e ->
        if (e.newValue) {
            this.primaryButtonIcon?.start()
            this.clearControlModeOperation.reschedule()
        } else {
            this.primaryButtonIcon?.stop()
        }
        this.scheduleUpdateUI(UI_UPDATE_FLAG_VISIBILITY)
    }
    /**
     * A capture in progress reschedules the control-mode collapse and, through
     * resetManualCaptureControlPanelState, clears the selected state of every panel item.
     */
    private val captureStateChangedCallback: PropertyChangedCallback<PhotoCaptureController.CaptureState> = PropertyChangedCallback<PhotoCaptureController.CaptureState> { _, _, _ ->
        if (this.isCapturing)
            this.clearControlModeOperation.reschedule()
        this.resetManualCaptureControlPanelState()
    }
    /**
     * Each shutter state change re-evaluates whether the long-exposure dialog should be open.
     */
    private val shutterStateChangedCallback: PropertyChangedCallback<Camera.ShutterState> = PropertyChangedCallback<Camera.ShutterState> { _, _, _ ->
        this.updateProcessingDialog()
    }
    override val sortingIndex: Int = 50

    /**
     * Fills every map for every CustomSettingsKey so map reads below never return null, then
     * registers the private settings keys and their global defaults.
     */
    init {
        // The switcher is off; together with onFilterCamera this keeps the mode on the single
        // camera picked in onCheckAvailability.
        this.isCameraSwitcherEnabled = false

        // prepare data structure
        for (key in CustomSettingsKey.values()) {
            this.colorTemperatureMap[key] = DEFAULT_COLOR_TEMPERATURE
            this.exposureCompensationMap[key] = DEFAULT_EXPOSURE_COMPENSATION
            this.exposureTimeMap[key] = DEFAULT_EXPOSURE_TIME
            this.focusMap[key] = DEFAULT_FOCUS
            this.sensitivityMap[key] = DEFAULT_SENSITIVITY
        }

        // register settings keys

        // Common settings key
        Settings.addPrivateKey(SETTINGS_KEY_PICTURE_FORMAT)
        Settings.addPrivateKey(SETTINGS_KEY_SENSITIVITY)
        Settings.addPrivateKey(SETTINGS_KEY_COLOR_TEMPERATURE)
        Settings.addPrivateKey(SETTINGS_KEY_EXPOSURE_TIME)
        Settings.addPrivateKey(SETTINGS_KEY_FOCUS)
        Settings.addPrivateKey(SETTINGS_KEY_EXPOSURE_COMPENSATION)
        Settings.addPrivateKey(SETTINGS_KEY_COUNT_DOWN_TIMER_BACK)
        Settings.addPrivateKey(SETTINGS_KEY_COUNT_DOWN_TIMER_FRONT)

        // Deprecated settings key
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_PICTURE_FORMAT_RAW)
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_SENSITIVITY)
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_COLOR_TEMPERATURE)
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_EXPOSURE_TIME)
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_FOCUS)
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_EXPOSURE_COMPENSATION)

        // Settings default values
        Settings.setGlobalDefaultValue(SETTINGS_KEY_IS_HISTOGRAM_ENABLED, true)
        Settings.setGlobalDefaultValue(SETTINGS_KEY_IS_HORIZONTAL_REFERENCE_LINE_ENABLED, true)
        Settings.setGlobalDefaultValue(SETTINGS_KEY_PICTURE_FORMAT, PictureFormat.JPEG)
        Settings.setGlobalDefaultValue(SETTINGS_KEY_SENSITIVITY, DEFAULT_SENSITIVITY)
        Settings.setGlobalDefaultValue(SETTINGS_KEY_COLOR_TEMPERATURE, DEFAULT_COLOR_TEMPERATURE)
        Settings.setGlobalDefaultValue(SETTINGS_KEY_EXPOSURE_TIME, DEFAULT_EXPOSURE_TIME)
        // -1.0f times 10000 gives -10000, the scaled form of the unset focus value that
        // syncSettingsToFields divides back to -1f.
        Settings.setGlobalDefaultValue(SETTINGS_KEY_FOCUS, (DEFAULT_FOCUS * 10000).toInt())         // focus stored as scaled Int
        Settings.setGlobalDefaultValue(SETTINGS_KEY_EXPOSURE_COMPENSATION, DEFAULT_EXPOSURE_COMPENSATION)
    }

    /**
     * Get supported values of specific control mode.
     * @param controlMode Control mode needed to get supported values.
     * @return Set of supported values, or null if control panel is not available.
     */
    @AccessOnDependencyThread
    fun getControlModeSupportedValues(controlMode: ManualCaptureControlPanel.ControlMode): Set<*>?{
        // Returns null until onCaptureUILayoutReady has found the control panel.
        return this.manualCaptureControlPanel?.getControlModeSupportedValues(controlMode)
    }

    /**
     * Load icon drawable.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        // load icon
        return when (usage) {
            // Only the capture modes panel gets an icon; every other usage returns null.
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_manual)
            else -> null
        }
    }

    /**
     * Load picture format according to preference
     */
    @AccessOnDependencyThread
    private fun loadPictureFormatFromSettings() {
        // The camera must be attached because setPictureFormat enables and disables feature
        // cameras; the format comes from the current preset's settings, with JPEG as fallback.
        if(!this.isCameraAttached){
            Log.w(TAG, "loadPictureFormatFromSettings() - Wait for camera attached")
            return
        }
        val newValue: PictureFormat = this.settings.getEnum("PictureFormat", PictureFormat::class.java, PictureFormat.JPEG)
        setPictureFormat(newValue)
    }
    @AccessOnDependencyThread
    private fun lockPortraitAndShowContainer(){
        // Any earlier lock is released first so showing a second tutorial does not leave an extra
        // rotation lock behind.
        this.lockRotationHandle = lockRotationHandle.close()
        this.lockRotationHandle = this.onePlusCamera.lockRotation(Rotation.PORTRAIT)
        // 200L matches TUTO_DURATION_ANIMATION_FADE_IN_OUT and the fade used by
        // updateTutorialUIVisibility.
        this.show(this.tutorialUIContainer, 200L)
    }

    /**
     * Callback when action item clicked.
     */
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        // Groups are remembered for the enter-preset tutorial. PictureFormat data switches the
        // format; CustomSettingsKey data switches the preset; anything else goes to the base
        // handler.
        val data = item.data
        if(item is ActionItemGroup){
            this.selectedPrimaryActionItem = item
        }

        Log.d(TAG, "onActionItemClick() - Item clicked : $item, data : $data")
        if(data is PictureFormat){
            this.setPictureFormat(data)
            // Only the default preset persists a format change at once; custom presets persist it
            // through saveCustomSettings, so until then the save button stays enabled because the
            // stored format differs from pictureFormat.
            if(this.customSettingsKey == CustomSettingsKey.DEFAULT){
                this.savePictureFormatToSettings()
            }
        }
        else if (data is CustomSettingsKey)
            this.setCustomSettingsKey(data)
        else
            super.onActionItemClick(item) // handle common action items
    }

    /**
     * Inflate layout for manual custom setting tutorial UI.
     */
    @AccessOnDependencyThread
    private fun inflateManualCustomSettingTutorialUI(layoutResId: Int, hideTutorialUIWhenTouch: Boolean): View? {
        // Returns null without inflating when the container has not been found yet.
        val container = this.tutorialUIContainer ?: return null
        // inflate with a root attaches the layout and returns the root, so the last child is the
        // layout just added.
        val inflatedLayout = (this.onePlusCamera.context.layoutInflater.inflate(layoutResId, container) as ViewGroup).getChildAt(container.childCount - 1)

        // receive touches on tutorial UI
        inflatedLayout.findViewById<View>(R.id.tutorial_touch_receiver).setOnTouchListener({ _, _ ->
            // update UI to hide tutorial
            if (hideTutorialUIWhenTouch) {
                this.scheduleUpdateUI(4096L)
            }
            false
        })

        return inflatedLayout
    }

    /**
     * Called when activity state changed.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // Only acts while entered. Resuming re-reads the histogram setting, which may have changed
        // while paused, and clears the remembered control mode; pausing clears it as well.
        super.onActivityStateChanged(prevState, newState)
        if (this.isEntered) {
            if(newState == BaseActivity.State.RESUMING) {

                if (this.settings.getBoolean("IsHistogramEnabled")) {
                    // register preview frame call-back to render histogram
                    if (this.isCameraAttached && this.previewFrameCallbackHandle.isInvalid) {
                        // Same registration as in onAttachToCamera; the elvis keeps the field
                        // INVALID when there is no camera or registration returns null.
                        this.previewFrameCallbackHandle = this.camera?.registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(35), this::onPreviewFrameCallback) ?: Handle.INVALID
                        if (this.previewFrameCallbackHandle.isInvalid)
                            Log.w(TAG, "onActivityStateChanged() - Fail to register preview frame call-back")
                    }
                } else {
                    // unregister preview frame call-back
                    this.previewFrameCallbackHandle = this.previewFrameCallbackHandle.close()
                }

                // Control mode should not remember anymore
                this.manualCaptureControlPanel?.setControlMode(null)

                // 256L is the visibility flag, so the controls reappear after resume.
                this.scheduleUpdateUI(256L)


            } else if (newState == BaseActivity.State.PAUSING) {
                this.manualCaptureControlPanel?.setControlMode(null)
            }
        }
    }

    /**
     * Attach to specific camera.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {

        // Order matters: the base attach must succeed, the attached flag must be set before
        // loadPictureFormatFromSettings and syncFieldsToCamera, and the callbacks are registered
        // before the final sync, which the isSyncFieldToCamera flag keeps from echoing back into
        // the maps.
        if (!super.onAttachToCamera(camera))
            return false

        this.isCameraAttached = true
        // ui is ready?
        val isCaptureUiLayoutReady: Boolean = this.onePlusCamera[OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY]
        // If the capture UI is not ready yet, onCaptureUILayoutReady hands the camera to the panel
        // instead once it inflates it.
        if (isCaptureUiLayoutReady) {
            this.manualCaptureControlPanel?.let {
                if(it.camera != camera){
                    it.camera = camera
                }
            }
        }

        // enable manual control camera
        this.enableSimpleFeatureCamera(ManualControlCamera::class.java, 0)

        // disable HDR camera
        this.cameraAttachingResources += camera.asInterface(HdrCamera::class.java)?.disable()

        // register preview frame call-back to render histogram
        if (this.settings.getBoolean("IsHistogramEnabled")) {
            // Registered only when the histogram setting is on; a failed registration leaves the
            // handle INVALID and only logs a warning.
            this.previewFrameCallbackHandle = camera.registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(35), this::onPreviewFrameCallback) ?: Handle.INVALID
            if (this.previewFrameCallbackHandle.isInvalid)
                Log.w(TAG, "onAttachToCamera() - Fail to register preview frame call-back")
        }

        // Switches white balance to COLOR_TEMPERATURE mode for this attachment; onDetachFromCamera
        // sets it back to AUTO.
        this.whiteBalanceControlCamera?.set(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE, WhiteBalanceControlCamera.WhiteBalanceMode.COLOR_TEMPERATURE)
        this.flashDisableHandle = this.flashCamera?.disable()
        this.whiteBalanceControlCamera?.addCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, this.requestedCameraChangedCallback as PropertyChangedCallback<Int>)

        // monitor exposure compensation and requested camera settings
        this.exposureControlCamera?.addCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, this.exposureCompensationChangedCallback as PropertyChangedCallback<Int>)
        this.exposureControlCamera?.addCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, this.requestedCameraChangedCallback as PropertyChangedCallback<Long>)
        this.exposureControlCamera?.addCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, this.requestedCameraChangedCallback as PropertyChangedCallback<Int>)
        this.focusControlCamera?.addCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, this.requestedCameraChangedCallback as PropertyChangedCallback<Float>)

        // register raw picture captured handler
        this.rawPictureCamera?.addHandler(RawPictureCamera.EVENT_RAW_PICTURE_CAPTURED, this.rawPictureCapturedHandler)

        // load picture format from settings
        this.loadPictureFormatFromSettings()

        // Pushes the active preset's map values to the camera as the last attach step.
        this.syncFieldsToCamera()

        return true
    }

    @AccessOnDependencyThread
    override fun onCameraSettingsApplied(settings: CameraSettings) {
        super.onCameraSettingsApplied(settings)

        val customSettingsKey = this.customSettingsKey
        when (customSettingsKey) {
            ManualCaptureMode.CustomSettingsKey.DEFAULT ->
                // Sync fields to camera
                syncFieldsToCamera()
            else ->
                if (settings.contains("ColorTemperature")) {
                    // Sync settings to fields
                    syncSettingsToFields()
                    // Load picture format to camera
                    loadPictureFormatFromSettings()
                    // Sync fields to camera
                    syncFieldsToCamera()
                }
                else // Sync camera to fields
                    syncCameraToFields()
        }

        // Clear ItemH selection
        manualCaptureControlPanel?.setControlMode(null)

        // update UI
        scheduleUpdateUI(1792L)
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {

        // Inflate ViewStub stage 1
        var viewStub = onePlusCamera!!.context.findViewById<ViewStub>(R.id.manual_capture_control_ui)
        viewStub?.inflate()?.let { view ->
            // Inflate stage 1
            histogramViewContainer = view.findViewById(R.id.manual_histogram_container)

            // Applies the current rotation to a freshly inflated histogram container unless a
            // rotation has already been set up.
            if (!isHistogramViewRotationReady)
                rotateHistogramContainer(rotation)

            // Create capture control panel
            view.findViewById<ManualCaptureControlPanel>(R.id.manual_capture_control_panel)?.let { captureControlPanel ->
                // Setting ManualCaptureControlPanel
                captureControlPanel.knobViewStateChangedListener = this::onKnobViewStateChanged
                // Bottom margin keeps the panel clear of the capture bar, using the same style
                // attribute as captureBarSize.
                captureControlPanel.marginBottom = onePlusCamera!!.context.obtainStyledDimensionPixel(R.attr.captureBarSize, 0)
                // Hands the camera over only if already attached; otherwise onAttachToCamera does
                // it once the layout is ready.
                if (isCameraAttached && captureControlPanel.camera != camera)
                    captureControlPanel.camera = camera

                manualCaptureControlPanel = captureControlPanel

                // Show/Hide capture control panel
                if (isEntered)
                    // The panel is shown only if the mode is already entered, and hidden
                    // otherwise.
                    captureControlPanel.show(1)
                else
                    captureControlPanel.hide()
            }

            // Find histogram view and level view
            histogramViewContainer = view.findViewById(R.id.manual_histogram_container)
            // Histogram and level view are placed later by updateHistogramMargins and
            // updateLevelviewMargins; they stay hidden until those have run.
            histogramView = view.findViewById(R.id.manual_histogram)
            levelView = view.findViewById(R.id.manual_level)

            // start updating UI
            scheduleUpdateUI(256L)
        }

        // Inflate ViewStub stage 2
        viewStub = onePlusCamera!!.context.findViewById(R.id.manual_custom_saving_icon)
        viewStub?.inflate()?.let { view ->


            saveCustomSettingsButtonContainer = view.findViewById(R.id.manual_save_custom_settings_button_base)

            saveCustomSettingsButton = saveCustomSettingsButtonContainer?.findViewById(R.id.manual_save_custom_settings_button)

            // Saving writes the preset, then 1024L (0x400) re-checks the enabling state; right
            // after a save the stored values match the maps, so the button is disabled.
            saveCustomSettingsButton?.setOnClickListener {
                // Save custom settings
                saveCustomSettings()

                // start updating UI
                scheduleUpdateUI(1024L)

            }

            saveCustomSettingsButtonText = saveCustomSettingsButtonContainer?.findViewById(R.id.manual_save_custom_settings_button_text)

            // start updating UI
            scheduleUpdateUI(256L)
        }

        // Find tutorial UI container
        tutorialUIContainer = onePlusCamera!!.context.findViewById(R.id.tutorial_ui_container)

        // find FileManager
        (application as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, FileManager::class.java, object : ComponentSearchCallback<FileManager> {
            override fun onComponentFound(component: FileManager) {
                fileManager = component
            }
        })

        // find Touch3AControl
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java, object : ComponentSearchCallback<Touch3AControl> {

            // If the mode was entered before this component was found, the 3A lock is disabled now
            // and the handle joins enteringResources, as onEntered would have done.
            override fun onComponentFound(component: Touch3AControl) {
                touch3AControl = component
                if (!isEntered)
                    return

                // disable 3A lock
                enteringResources += touch3AControl!!.disable3ALock()
            }
        })

        // find PrimaryActionPanel
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java, object : ComponentSearchCallback<PrimaryActionPanel> {
            override fun onComponentFound(component: PrimaryActionPanel) {
                primaryActionPanel = component
                primaryActionPanel!!.addCallback(ActionPanel.PROP_SUB_PANEL_STATE, NoOpPanelStateCallback)
            }
        })

        // find processing dialog
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, ProcessingDialog::class.java, object : ComponentSearchCallback<ProcessingDialog> {
            override fun onComponentFound(component: ProcessingDialog) {
                processingDialog = component
                // Re-evaluates the dialog at once in case a long exposure is already running when
                // the dialog component is found.
                updateProcessingDialog()
            }
        })

        // find CaptureModesPanel
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, PanelFoundCallback(this))

        // find Viewfinder
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, ViewfinderFoundCallback(this))

        // get style values
        captureBarSize = obtainStyledDimensionPixels(R.attr.captureBarSize)
    }

    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // After the base check it scans this.cameraList for the first back-facing, default-lens,
        // primary-role camera and caches its feature interfaces, any of which may be null. No
        // match returns false, making the mode unavailable.
        if (!super.onCheckAvailability(cameraList))
            return false

        // Find primary
        for (camera in this.cameraList) {
            if (camera.lensFacing == CameraInfo.LensFacing.BACK
                    && camera.lensType == CameraInfo.LensType.DEFAULT
                    && camera.role == CameraInfo.Role.PRIMARY) {
                selectedCamera = camera
                exposureControlCamera = camera.asInterface(ExposureControlCamera::class.java)
                flashCamera = camera.asInterface(FlashCamera::class.java)
                focusControlCamera = camera.asInterface(FocusControlCamera::class.java)
                fullPictureSizeCamera = camera.asInterface(FullPictureSizeCamera::class.java)
                rawPictureCamera = camera.asInterface(RawPictureCamera::class.java)
                whiteBalanceControlCamera = camera.asInterface(WhiteBalanceControlCamera::class.java)
                Log.d(TAG, "onCheckAvailability() - Selected camera : $camera")
                return true
            }
        }

        return false
    }

    @AccessOnDependencyThread
    override fun onCreateCaptureBarPrimaryButtonIcon(): Drawable {
        // Built on the first call and cached, so the count-down callbacks always animate the same
        // drawable.
        return primaryButtonIcon ?: CancelButtonDrawable(onePlusCamera, getColor(R.color.manual_capture_control_items_background_selected), getColor(R.color.capture_bar_stop_count_down_timer), getColor(R.color.manual_capture_control_items_background_selected), getColor(R.color.capture_bar_primary_button_foreground)).also {  primaryButtonIcon = it }
    }

    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // release camera settings
        for (settings in settingsMap.values)
            settings.release()
        settingsMap.clear()

        // destroy ItemHViews
        manualCaptureControlPanel?.removeAllItemHViews()

        super.onDeinitialize()
    }

    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // disable preview frame callback
        previewFrameCallbackHandle = previewFrameCallbackHandle.close()

        // disable ManualControl feature
        disableSimpleFeatureCamera(ManualControlCamera::class.java)

        // Reset white balance to auto mode
        whiteBalanceControlCamera?.set(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE, WhiteBalanceControlCamera.WhiteBalanceMode.AUTO)

        // allow flash LED
        flashDisableHandle.close()

        // remove callbacks
        whiteBalanceControlCamera?.removeCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
        // The same casts as at registration are used so the same callback objects are removed.
        exposureControlCamera?.removeCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, exposureCompensationChangedCallback as PropertyChangedCallback<Int>)
        exposureControlCamera?.removeCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, requestedCameraChangedCallback as PropertyChangedCallback<Long>)
        exposureControlCamera?.removeCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
        focusControlCamera?.removeCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, requestedCameraChangedCallback as PropertyChangedCallback<Float>)

        rawPictureCamera?.removeHandler(RawPictureCamera.EVENT_RAW_PICTURE_CAPTURED, rawPictureCapturedHandler)

        // reset hardware states
        resetCamera()

        // reset all states
        isCameraAttached = false

        super.onDetachFromCamera(camera)
    }

    @AccessOnDependencyThread
    private fun onDeviceOrientationChanged(source: PropertySource, key: PropertyKey<Double>, e: PropertyChangeEventArgs<Double>) {
        if (!isEntered)
            return

        levelView?.updateRotation(e.newValue.toFloat())
    }

    /**
     * key for retrieving custom count-down timer from settings.
     */
    private val SETTINGS_KEY_COUNT_DOWN_TIMER = "ManualCountDownTimer"


    /**
     * Callback when entering mode.
     * @param prevCaptureMode Mode exited previously.
     * @param flags Action flags.
     */
    @AccessOnDependencyThread
    override fun onEntered(prevCaptureMode: CaptureMode?, flags: Int) {
        // Each handle is added to enteringResources; components not found yet add null, and the
        // find callbacks in onInitialize and onCaptureUILayoutReady add the handle later if the
        // mode is already entered.
        enteringResources.plusAssign(touch3AControl?.enableSeparated3A())
        enteringResources.plusAssign(zoomControl?.hide(1))

        enteringResources.plusAssign(touch3AControl?.disable3ALock())

        // onExited removes exactly this set of callbacks and handlers.
        onePlusCamera.addCallback(OnePlusCamera.PROP_DEVICE_ORIENTATION, deviceOrientationChangedCallback)
        onePlusCamera.addHandler(OnePlusCamera.EVENT_TOUCH, touchEventHandler)

        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownTimerStartedCallback)
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCallback)
        photoCaptureController.addCallback(PhotoCaptureController.PROP_SHUTTER_STATE, shutterStateChangedCallback)

        // add listener for handle touch events
        onePlusCamera.addHandler(OnePlusCamera.EVENT_TOUCH, previewTouchEventHandler)


        // 256L shows the panel, histogram, level view and save button as updateVisibility decides.
        scheduleUpdateUI(256L)
    }

    /**
     * Call when exiting mode.
     * @param nextCaptureMode Upcoming new capture mode.
     * @param flags Action flags.
     */
    @AccessOnDependencyThread
    override fun onExited(nextCaptureMode: CaptureMode?, flags: Int) {

        // The panel loses its camera on exit; onAttachToCamera and onCaptureUILayoutReady hand it
        // back.
        manualCaptureControlPanel?.camera = null

        onePlusCamera.removeCallback(OnePlusCamera.PROP_DEVICE_ORIENTATION, deviceOrientationChangedCallback)
        onePlusCamera.removeHandler(OnePlusCamera.EVENT_TOUCH, touchEventHandler)
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownTimerStartedCallback)
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCallback)
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_SHUTTER_STATE, shutterStateChangedCallback)

        // remove listener for handle touch events
        onePlusCamera.removeHandler(OnePlusCamera.EVENT_TOUCH, previewTouchEventHandler)

        // Resets the knob property so observers do not keep a visible knob after the mode exits.
        setReadOnly(PROP_IS_KNOB_VISIBLE, false)

        scheduleUpdateUI(256L)
    }

    /**
     * Called to filter camera.
     * @param camera Camera.
     * @param flags Action flags.
     */
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // Combines the base filter with the camera chosen in onCheckAvailability.
        return super.onFilterCamera(camera, flags) && camera == selectedCamera
    }

    /**
     * Called to initialize instance.
     */
    @AccessOnDependencyThread
    protected override fun onInitialize() {
        // Finds Touch3AControl and ZoomControl asynchronously; when found while entering or
        // entered, their handles join enteringResources immediately.
        super.onInitialize()

        // find Touch 3A control
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java) { result ->
            touch3AControl = result
            if (this@ManualCaptureMode.isEnteringOrEntered)
                enteringResources.plusAssign(touch3AControl?.enableSeparated3A())
        }

        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(
                DispatcherPriority.DEFAULT, ZoomControl::class.java) { result ->
            zoomControl = result
            if (this@ManualCaptureMode.isEntered)
                enteringResources.plusAssign(result.hide(1))
        }

        // update UI when default count-down duration changes
        photoCaptureController.addCallback(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, PropertyChangedCallback<Duration> { _, _, _ ->
            if (isEnteringOrEntered)
                // 1024L (0x400) re-checks the save button because its enabling state compares the
                // stored timer with the default count-down.
                scheduleUpdateUI(1024L)
        })

    }


    /**
     * Called when level knob state changed.
     * @param oldState Previous state.
     * @param newState New state.
     */
    @AccessOnDependencyThread
    private fun onKnobViewStateChanged(oldState: KnobView.State, newState: KnobView.State) {
        // ignore when not active
        if (!this@ManualCaptureMode.isEntered)
            return

        // update state
        knobViewState = newState
        when (newState) {
            // Collapsed: cancels the pending collapse, marks the knob hidden and fades the level
            // view back in over 150 ms.
            KnobView.State.COLLAPSED -> {
                // cancel auto collapse
                clearControlModeOperation.cancel()

                setReadOnly(PROP_IS_KNOB_VISIBLE, false)
                levelView?.animate()?.cancel()
                levelView?.animate()?.alpha(1f)?.setDuration(150)?.start()

            }
            KnobView.State.ROTATING -> {
                // cancel auto collapse
                clearControlModeOperation.cancel()
            }
            // Expanded: arms the automatic collapse only when the feature delay is positive.
            KnobView.State.EXPANDED -> {

                val delay = FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS.getLong(-1)
                if (delay > 0)
                    clearControlModeOperation.reschedule(delay)
            }
            else -> {}
        }

        // knob visible, hide level view
        if (newState != KnobView.State.COLLAPSED) {
            // Any non-collapsed state marks the knob visible and fades the level view out so the
            // two do not overlap.
            setReadOnly(PROP_IS_KNOB_VISIBLE, true)
            levelView?.animate()?.cancel()
            levelView?.animate()?.alpha(0f)?.setDuration(150)?.start()
        }

        // rotation finished
        if (oldState == KnobView.State.ROTATING) {
            // Leaving ROTATING re-arms the collapse and reads the camera into the maps, since
            // exposureCompensationChangedCallback deferred that sync while rotating; then 1024L
            // refreshes the save button.
            val delay = FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS.getLong(-1)
            if (delay > 0)
                clearControlModeOperation.reschedule(delay)

            syncCameraToFields()
            scheduleUpdateUI(1024L)
        }
    }

    /**
     * Called to load count-down timer from persistent settings.
     * @param camera Target camera.
     * @return Count-down timer duration.
     */
    @AccessOnDependencyThread
    protected override fun onLoadCountDownTimerFromSettings(camera: Camera): Duration? {
        // DEFAULT uses the base loading. A custom preset whose store lacks ColorTemperature
        // returns null. Otherwise the lens-specific seconds are read, other lens facings give 0,
        // and negatives are clamped, so a stored -5 yields zero seconds.
        when {
            this@ManualCaptureMode.customSettingsKey == CustomSettingsKey.DEFAULT -> return super.onLoadCountDownTimerFromSettings(camera)
            !settings.contains(SETTINGS_KEY_COLOR_TEMPERATURE) -> return null
            else -> {
                val seconds: Long
                if (camera.lensFacing == CameraInfo.LensFacing.BACK)
                    seconds = settings.getLong("$SETTINGS_KEY_COUNT_DOWN_TIMER.Back")
                else if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
                    seconds = settings.getLong("$SETTINGS_KEY_COUNT_DOWN_TIMER.Front")
                else
                    seconds = 0
                return Duration.ofSeconds(maxOf(0, seconds))
            }
        }
    }

    /**
     * Called to prepare action items which will be displayed on primary quick settings area.
     */
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): List<ActionItem<*>> {
        // Item order here is the order the panel receives: count-down, preset, picture format,
        // resolution.
        val items = ArrayList<ActionItem<*>>()
        Log.d(TAG, "onPreparePrimaryActionItems() - Prepare action items")
        items.add(CountDownTimerActionItem(onePlusCamera))
        items.add(CustomSettingsActionItem())
        items.add(PictureFormatActionItem())
        items.add(ResolutionActionItem(onePlusCamera, MediaType.PHOTO))
        return items
    }

    /**
     * Called when preview frame captured.
     * @param camera Camera.
     * @param frame Frame.
     */
    @AccessOnDependencyThread
    private fun onPreviewFrameCallback(camera: Camera, frame: Image) {
        // Each preview frame goes to the histogram; frames arrive only while
        // previewFrameCallbackHandle is registered.
        histogramView?.updateFrame(frame)
    }

    /**
     * RAW picture captured.
     * @param e Event data.
     */
    @AccessOnDependencyThread
    private fun onRawPictureCaptured(e: ImageCaptureEventArgs) {
        // Needs an active CaptureHandle and a FileManager; otherwise the image is logged and
        // dropped.
        val captureHandle = photoCaptureController.captureHandle as? PhotoCaptureController.CaptureHandle ?: run {
            Log.e(TAG, "onRawPictureCaptured() - Not capturing")
            return
        }
        val fileManager = this.fileManager ?: run {
            Log.e(TAG, "onRawPictureCaptured() - No file manager")
            return
        }
        // save image
        Log.w(TAG, "onRawPictureCaptured()")
        val savingTask: OPPhotoSavingTask
        // With SD-card saving enabled the SD storage is used when found, falling back to internal
        // storage; otherwise internal storage is used.
        if (photoCaptureController.isSavingMediaToSDCardEnabled)
        {
            val sdcardStorage = fileManager.findStorage(Storage.Type.SD_CARD)
            if (sdcardStorage != null) {
                savingTask = OPPhotoSavingTask(application, sdcardStorage, captureHandle, e.imageId, e.image, e.summary)
            } else {
                savingTask = OPPhotoSavingTask(application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary)
            }
        } else {
            savingTask = OPPhotoSavingTask(application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary)
        }
        // saveMedia returns a handle; an invalid one is only logged.
        if (fileManager.saveMedia(savingTask).isInvalid)
            Log.e(TAG, "onRawPictureCaptured() - Failed to save picture")
    }

    /**
     * Called when device rotation changed.
     * @param prevRotation Previous rotation.
     * @param rotation New rotation.
     */
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        // After the base handling, the histogram is rotated; when the rotation animation
        // completes, layoutRotation is set and 2048L (0x800) and 8192L (0x2000) recompute
        // histogram and level margins, which depend on rotation.
        super.onRotationChanged(prevRotation, rotation)

        rotateHistogramContainer(rotation)
        val container = histogramViewContainer
        if (container is RotatableLayout<*>) {
            rotateLayout(container, rotation) { _, _ ->
                container.layoutRotation = rotation
                scheduleUpdateUI(2048L)
                scheduleUpdateUI(8192L)
            }
        }
    }

    /**
     * Called to save count-down timer to persistent settings.
     * @param camera Target camera.
     * @param timer Count-down timer duration.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onSaveCountDownTimerToSettings(camera: Camera, timer: Duration): Boolean {
        // Custom presets never persist the timer here; saveCustomSettings stores it with the
        // preset instead.
        return if (this@ManualCaptureMode.customSettingsKey == CustomSettingsKey.DEFAULT) super.onSaveCountDownTimerToSettings(camera, timer) else false
    }

    /**
     * Called to save photo resolution to persistent settings.
     * @param camera Target camera.
     * @param resolution Photo resolution.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected override fun onSavePhotoResolutionToSettings(camera: Camera, resolution: Resolution?): Boolean {
        // While the full-size feature is enabled the resolution is not persisted, since
        // onSelectPhotoResolution then picks the first entry rather than a user choice.
        if (isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java))
            return false
        return super.onSavePhotoResolutionToSettings(camera, resolution)
    }

	// Handle touch event
	@AccessOnDependencyThread
	private fun onTouchEvent(source: EventSource, key: EventKey<MotionEventArgs>, e: MotionEventArgs) {
		// Any touch inside the preview bounds and above the capture bar reschedules the collapse,
		// whatever its action. With a screen height of 2340 and a captureBarSize of 300, y must be
		// below 2040.
		val currentViewfinder: Viewfinder? = this.viewfinder
		if (currentViewfinder != null && currentViewfinder.cameraPreviewOutputBounds.contains(e.x, e.y) && e.y < screenSize.height - this.captureBarSize) {
			this.clearControlModeOperation.reschedule()
		}
	}
	
	
	// Called to select camera settings
	@AccessOnDependencyThread
	override fun onSelectCameraSettings(flags: Int): CameraSettings {
		// select settings
		val cameraSettings: CameraSettings = this.settingsMap[this.customSettingsKey] ?: CameraSettings(this.onePlusCamera.context, if (this.customSettingsKey == CustomSettingsKey.DEFAULT) "manual" else String.format(Locale.US, "manual_%d", this.customSettingsKey.ordinal)).also {
			this.settingsMap[this.customSettingsKey] = it
		}
		Log.d(TAG, "onSelectCameraSettings() - Settings : $cameraSettings")
		return cameraSettings
	}
	
	
	// Select photo resolution to use
	@AccessOnDependencyThread
	override fun onSelectPhotoResolution(camera: Camera, resolutions: List<Resolution>, currentResolution: Resolution?): Resolution? {
		// Full-size JPEG takes the first listed resolution; an empty list falls back to the base
		// selection.
		if (this.pictureFormat == AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE && resolutions.isNotEmpty()) {
			return resolutions[0]
		}
		return super.onSelectPhotoResolution(camera, resolutions, currentResolution)
	}
	
	
	// Select simple feature camera to enable
	@AccessOnDependencyThread
	override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
		// MFNR and OIS are requested in addition to whatever the base selects.
		super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
		selectedInterfaces.add(MfnrCamera::class.java)
		selectedInterfaces.add(OisCamera::class.java)
	}
	
	
	// Update UI
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {
		// Bits are independent, so one call can run several updaters in this order; 1792L (0x700)
		// runs visibility, drawable and enabling. Remaining bits go to the base class.
		if (updateFlags and 0x100L != 0L) {
			this.updateVisibility()
		}
		if (updateFlags and 0x200L != 0L) {
			this.updateSaveCustomSettingsDrawable()
		}
		if (updateFlags and 0x400L != 0L) {
			this.updateSaveCustomSettingsEnablingState()
		}
		if (updateFlags and 0x800L != 0L) {
			this.updateHistogramMargins()
		}
		if (updateFlags and 0x1000L != 0L) {
			this.updateTutorialUIVisibility()
		}
		if (updateFlags and 0x2000L != 0L) {
			this.updateLevelviewMargins()
		}
		super.onUpdateUI(updateFlags)
	}
	
	
	// Migrate settings stored by older versions
	@AccessOnDependencyThread
	override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
		// Migration runs only from version 0. DEFAULT renames the histogram and reference-line
		// keys and turns legacy booleans into PictureFormat; RAW is checked last, so it wins when
		// both flags were set.
		super.onUpgradeSettings(settings, sourceVersion, targetVersion)
		if (sourceVersion == 0) {
			when (this.customSettingsKey) {
				CustomSettingsKey.DEFAULT -> {
					settings.set("IsHistogramEnabled", settings.getBoolean("Histogram"))
					settings.set("Histogram", null)
					settings.set("IsHorizontalReferenceLineEnabled", settings.getBoolean("HorizontalReferenceLine"))
					settings.set("HorizontalReferenceLine", null)
					if (settings.getBoolean("ManualModeUI.IsFullSizeCapture")) {
						settings.set("PictureFormat", AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE)
					}
					settings.set("ManualModeUI.IsFullSizeCapture", null)
					if (settings.getBoolean("RawCapture")) {
						settings.set("PictureFormat", AbstractPhotoCaptureMode.PictureFormat.RAW)
					}
					settings.set("RawCapture", null)
				}
				CustomSettingsKey.SETTINGS_1, CustomSettingsKey.SETTINGS_2 -> {
					// Custom presets pull values from the legacy store "ManualCustom_<ordinal>"
					// into the new one and clear each legacy key after copying.
					val remoteCameraSettings: CameraSettings = CameraSettings(this.onePlusCamera.context, String.format(Locale.US, "ManualCustom_%d", this.customSettingsKey.ordinal))
					if (remoteCameraSettings.getBoolean("RawCapture")) {
						settings.set("PictureFormat", AbstractPhotoCaptureMode.PictureFormat.RAW)
					}
					remoteCameraSettings.set("RawCapture", null)
					val str = remoteCameraSettings.getString("Resolution.Photo.Back")
					if (str != null) {
						settings.set("Resolution.Photo.Back", str)
					}
					remoteCameraSettings.set("Resolution.Photo.Back", null)
					val colorTemperature = remoteCameraSettings.getInt("Manual.COLOR.TEMPERATURE")
					// A legacy 0 becomes -1, the unset value; any other value such as 5000 is
					// copied unchanged.
					settings.set("ColorTemperature", if (colorTemperature == 0) -1 else colorTemperature)
					remoteCameraSettings.set("Manual.COLOR.TEMPERATURE", null)
					val exposureCompensation = remoteCameraSettings.getInt("Manual.EV")
					remoteCameraSettings.set("Manual.EV", null)
					// Compensation keeps the legacy Manual.EV key here; syncSettingsToFields later
					// converts it into steps under ExposureCompensation.
					settings.set("Manual.EV", exposureCompensation)
					val exposureTime = remoteCameraSettings.getLong("Manual.EXPOSURE")
					settings.set("ExposureTime", exposureTime)
					remoteCameraSettings.set("Manual.EXPOSURE", null)
					val focusPosition = remoteCameraSettings.getInt("Manual.FOCUS")
					settings.set("Focus", focusPosition)
					remoteCameraSettings.set("Manual.FOCUS", null)
					val sensitivity = remoteCameraSettings.getInt("Manual.ISO")
					settings.set("Sensitivity", sensitivity)
					remoteCameraSettings.set("Manual.ISO", null)
				}
				else -> {}
			}
		}
	}
	
	
	// Reset camera
	@AccessOnDependencyThread
	private fun resetCamera() {
		// Writes each property's declared default, so the camera leaves the mode without manual
		// exposure, white balance or focus values.
		this.exposureControlCamera?.let {
			it.exposureCompensation = ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue
			it.requestedExposureTime = ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue
			it.requestedSensitivity = ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue
		}
		this.whiteBalanceControlCamera?.let {
			it.requestedColorTemperature = WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue
		}
		this.focusControlCamera?.let {
			it.requestedFocusDistance = FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue
		}
	}
	
	
	// Reset Control Panel state
	@AccessOnDependencyThread
	private fun resetManualCaptureControlPanelState() {
		// Only clears item selections while a capture is in progress.
		if (this.photoCaptureController.isCapturing) {
			this.manualCaptureControlPanel?.resetAllItemsSelectedState()
		}
	}
	
	
	// Rotate histogram view container
	@AccessOnDependencyThread
	private fun rotateHistogramContainer(rotation: Rotation) {
		// Inverse portrait flips the histogram drawing; a RotatableLayout container is animated to
		// the rotation and, when done, takes this.rotation and triggers histogram and level margin
		// updates.
		val histogramViewContainer = this.histogramViewContainer
		val histogramView = this.histogramView
		if (histogramView != null) {
			histogramView.inverseView = rotation == Rotation.INVERSE_PORTRAIT
		}
		if (histogramViewContainer is RotatableLayout<*>) {
			this.rotateLayout(histogramViewContainer, rotation) { _, _ ->
				histogramViewContainer.layoutRotation = this.rotation
				this.scheduleUpdateUI(2048L)
				this.scheduleUpdateUI(8192L)
			}
			// Marked ready as soon as the rotation is requested, before its animation completes.
			this.isHistogramViewRotationReady = true
		}
	}
	
	
	// Attempt to save current custom settings
	@AccessOnDependencyThread
	private fun saveCustomSettings() {
		// Only custom presets save: format, the five map values and the lens-specific timer go to
		// the preset's store, and a toast confirms. DEFAULT does nothing, and updateVisibility
		// hides the button for it.
		when (this.customSettingsKey) {
			CustomSettingsKey.SETTINGS_1, CustomSettingsKey.SETTINGS_2 -> {
				this.savePictureFormatToSettings()
				this.showSavedToast()
				this.syncFieldsToSettings()
				when (this.camera?.lensFacing) {
					CameraInfo.LensFacing.BACK -> {
						val cameraSettings = this.settings
						// The non-null assertion requires the default count-down duration to be
						// set.
						val timerKey = photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)!!
						cameraSettings.set("ManualCountDownTimer.Back", timerKey.getSeconds())
					}
					CameraInfo.LensFacing.FRONT -> {
						val cameraSettings1 = this.settings
						val timerKey1 = photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)!!
						cameraSettings1.set("ManualCountDownTimer.Front", timerKey1.getSeconds())
					}
					else -> {}
				}
			}
			else -> {}
		}
	}
	
	
	// Save picture format property to settings
	@AccessOnDependencyThread
	private fun savePictureFormatToSettings() { this.settings.set("PictureFormat", this.pictureFormat) }
	
	
	// Set custom settings key
	@AccessOnDependencyThread
	private fun setCustomSettingsKey(customSettingsKey: CustomSettingsKey) {
		// Runs only when setReadOnly returns true: the save-preset tutorial may show once, then
		// the camera settings are invalidated for the new preset.
		if (this.setReadOnly(PROP_CUSTOM_SETTINGS_KEY, customSettingsKey)) {
			Log.d(TAG, "setCustomSettingsKey() - Custom settings key : $customSettingsKey")
			this.showSaveManualCustomPresetTutorial()
			this.invalidateCameraSettings()
		}
	}
	
	
	// Set picture format
	@AccessOnDependencyThread
	fun setPictureFormat(pictureFormat: AbstractPhotoCaptureMode.PictureFormat) {
		// JPEG keeps only the blurless feature, RAW only the RAW feature, and full size the
		// full-size and blurless features. Any switch that enables or disables the RAW or
		// full-size feature runs inside suspendCameraPreview, whose lambda reports success;
		// blurless alone is toggled without suspending.
		Log.d(TAG, "setPictureFormat() - Picture format : $pictureFormat")
		when (pictureFormat) {
			AbstractPhotoCaptureMode.PictureFormat.JPEG -> if (this.isSimpleFeatureCameraEnabled(RawPictureCamera::class.java) || this.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java)) {
				this.onePlusCamera.suspendCameraPreview {
					disableSimpleFeatureCamera(RawPictureCamera::class.java)
					disableSimpleFeatureCamera(FullPictureSizeCamera::class.java)
					enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
					OperationResult.SUCCEEDED
				}
			} else {
				this.enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
			}
			AbstractPhotoCaptureMode.PictureFormat.RAW -> if (this.isSimpleFeatureCameraEnabled(RawPictureCamera::class.java)) {
				this.disableSimpleFeatureCamera(BlurlessCamera::class.java)
			} else {
				this.onePlusCamera.suspendCameraPreview{
					this.disableSimpleFeatureCamera(FullPictureSizeCamera::class.java)
					this.disableSimpleFeatureCamera(BlurlessCamera::class.java)
					if (this.enableSimpleFeatureCamera( RawPictureCamera::class.java, 0)) OperationResult.SUCCEEDED else OperationResult.FAILED }
			}
			AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE -> if (this.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java)) {
				this.enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
			} else {
				this.onePlusCamera.suspendCameraPreview {
					this.disableSimpleFeatureCamera(RawPictureCamera::class.java)
					this.enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
					if (this.enableSimpleFeatureCamera(FullPictureSizeCamera::class.java, 0)) OperationResult.SUCCEEDED else OperationResult.FAILED }
			}
			else -> {}
		}
		// The property and 1024L save-button refresh are applied whatever the feature switch
		// returned.
		this.setReadOnly(PROP_PICTURE_FORMAT, pictureFormat)
		this.scheduleUpdateUI(1024L)
	}
	
	
	// Close tutorial when its confirm text is clicked
	@AccessOnDependencyThread
	private fun setConfirmTextListener(rootView: View?){
		// The inner receiver consumes touches on the card so they do not reach the outer receiver
		// that hides the tutorial; the confirm text hides it with 4096L (0x1000).
		this.setEmptyTouchListener(rootView, R.id.tutorial_inner_touch_receiver)
		val confirmText = rootView?.findViewById(R.id.tutorial_confirm_text) as TextView?
		confirmText?.setOnClickListener { this.scheduleUpdateUI(4096L) }
	}


	// Consume touch events on the given view.
	@AccessOnDependencyThread
	private fun setEmptyTouchListener (rootView : View? , viewId : Int){
		// Returning true consumes every touch on the view; a missing view or null root leaves
		// nothing set.
		val view = rootView?.findViewById<View>(viewId)
		// Set empty touch listener
		view?.setOnTouchListener { _ , _ ->
			Log.d(TAG, "onClickTutorial() - on touched")
			true
		}
	}

	@AccessOnDependencyThread
	override fun setStateForAutoTest(key: String, value: Any): OperationResult {
		// Acts only while entering or entered. Only the PictureFormat key is handled: a String is
		// parsed with valueOf, which throws for an unknown name, while other value types return
		// FAILED and other keys NONE.
		if (!isEnteringOrEntered)
			return OperationResult.NONE
		return when (key) {
			"PictureFormat" -> {
				if (value is String) {
					setPictureFormat(AbstractPhotoCaptureMode.PictureFormat.valueOf(value))
					OperationResult.SUCCEEDED
				} else {
					OperationResult.FAILED
				}
			}
			else -> OperationResult.NONE
		}
	}

	@AccessOnDependencyThread
	private fun showEnterManualCustomPresetTutorial() {
		// Shown once per store and only after the preset group was clicked. The arrow's top margin
		// is arrowMarginTop plus the group row height plus its first sub-item height, e.g. 40 +
		// 120 + 100 = 260 px; missing bounds count as 0.
		if (!settings.getBoolean("TutorialManualCustomSettings")) {
			// Only show first time user enter manual custom settings section.
			val item = selectedPrimaryActionItem
			if(item !is CustomSettingsActionItem){
				return
			}
			tutorialUIContainer?.removeAllViews()
			val tutorialManualCustomModeView = inflateManualCustomSettingTutorialUI(R.layout.layout_tutorial_enter_custom_mode, true)
			lockPortraitAndShowContainer()
			// Set tutorial text listener.
			setConfirmTextListener(tutorialManualCustomModeView)
			// Set empty touch listener.
			setEmptyTouchListener(tutorialManualCustomModeView, R.id.tutorial_custom_mode_text)

			val screenSize = this.screenSize
			// actionPanelHeight
			val actionPanelHeight = if (primaryActionPanel != null) (primaryActionPanel!!.getItemViewBounds(item, 0)?.height() ?: 0) else 0
			// actionSubItemHeight
			val actionSubItemHeight = if (primaryActionPanel != null) (primaryActionPanel!!.getItemViewBounds(item.items.get(0), 0)?.height() ?: 0) else 0
			// arrowMarginTop
			val arrowMarginTop = if (screenSize.aspectRatio.landscapeRatio >= AspectRatio.RATIO_2x1.landscapeRatio)
				// Screens of at least 2:1 use the custom-mode arrow margin; shorter ones use the
				// focal-point text margin.
				onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialEnterCustomModeArrowMarginTop, 0)
			else
				onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointTextMarginTop, 0)
			val topMargin = arrowMarginTop + actionPanelHeight + actionSubItemHeight
			// Set margin top
			tutorialManualCustomModeView?.findViewById<ImageView>(R.id.tutorial_custom_mode_arrow)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
			}
			settings.set("TutorialManualCustomSettings", true)
			Log.d(TAG, "showEnterManualCustomPresetTutorial() - Save to shared preference")
		}
	}

	@AccessOnDependencyThread
	private fun showSaveManualCustomPresetTutorial(){
		// Shown once per store when switching presets; the text block, arrow and save icon each
		// get a bottom margin from style attributes.
		if (!settings.getBoolean("TutorialSaveManualCustomSettings")) {
			tutorialUIContainer?.removeAllViews()
			val tutorialManualCustomModeView = inflateManualCustomSettingTutorialUI(R.layout.layout_tutorial_save_custom_mode, true)
			lockPortraitAndShowContainer()
			// Set tutorial text listener.
			setConfirmTextListener(tutorialManualCustomModeView)
			// Set empty touch listener.
			setEmptyTouchListener(tutorialManualCustomModeView, R.id.tutorial_custom_mode_text)

			val focusIconMarginBottom = onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialSaveCustomModeFocusIconMarginBottom, 0)
			val focusMarginBottom = onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialSaveCustomModeMarginBottom, 0)
			val arrowMarginBottom = onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialSaveCustomModeArrowMarginBottom, 0)

			tutorialManualCustomModeView?.findViewById<LinearLayout>(R.id.tutorial_custom_mode_container)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = focusMarginBottom
			}
			tutorialManualCustomModeView?.findViewById<ImageView>(R.id.tutorial_custom_mode_arrow)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = arrowMarginBottom
			}
			tutorialManualCustomModeView?.findViewById<ImageView>(R.id.tutorial_save_custom_mode_image)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = focusIconMarginBottom
			}

			settings.set("TutorialSaveManualCustomSettings", true)
			Log.d(TAG, "showManualCustomSettingsTutorial() - Save to shared preference")
		}
	}

	@AccessOnDependencyThread
	private fun showSavedToast(){
		// Show toast.
		onePlusCamera.showToast(R.string.manual_mode_custom_setting_saved)
	}

	@AccessOnDependencyThread
	private fun syncCameraToFields(){
		// Copies camera values into the current preset's maps, turning camera defaults into
		// sentinels: default compensation becomes 0, a default temperature -1.
		if (!isCameraAttached) {
			return
		}
		exposureControlCamera?.let {
			exposureCompensationMap[customSettingsKey] = if (it.exposureCompensation != ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue) it.exposureCompensation else 0

			// -1 marks "not manually set": a null value or one equal to the default both become
			// -1, so a real default can't be told apart from unset. Both defaults are null, so they
			// are compared as nullable values (unboxed, they would throw).
			sensitivityMap[customSettingsKey] = it.requestedSensitivity?.takeUnless { it == ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue as Int? } ?: -1
			exposureTimeMap[customSettingsKey] = it.requestedExposureTime?.takeUnless { it == ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue as Long? } ?: -1L
		}
		whiteBalanceControlCamera?.let {
			colorTemperatureMap[customSettingsKey] = if (it.requestedColorTemperature != WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue) it.requestedColorTemperature else -1
		}
		focusControlCamera?.let {
			// A NaN focus distance is treated as unset and stored as -1f; any other value,
			// including 0f, is kept.
			focusMap[customSettingsKey] = if (it.requestedFocusDistance.isNaN()) -1f else it.requestedFocusDistance
		}

		Log.d(TAG, "syncCameraToFields() - Color temperature : ${colorTemperatureMap[customSettingsKey]}, exposure compensation : ${exposureCompensationMap[customSettingsKey]}" + ", exposure time : ${exposureTimeMap[customSettingsKey]}" +", focus : ${focusMap[customSettingsKey]}, sensitivity : ${sensitivityMap[customSettingsKey]}")

	}

	@AccessOnDependencyThread
	private fun syncFieldsToCamera() {
		// Inverse of syncCameraToFields: sentinel map values become the properties' defaults
		// before each write.
		if (!isCameraAttached) {
			return
		}

		Log.d(TAG, "syncFieldsToCamera() - Start")

		// Set before any property is written and cleared once all are written, so the callbacks
		// ignore only this method's own writes.
		isSyncFieldToCamera = true

		exposureControlCamera?.let {
			// Exposure compensation
			var exposureCompensation =
				(if (exposureCompensationMap[customSettingsKey].takeIf { it != 0 } != null) exposureCompensationMap[customSettingsKey]
				else ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue)
					?: (ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue as Int)

			// Exposure compensation is not applied when both sensitivity and exposure time are set
			if (sensitivityMap[customSettingsKey] != -1 && exposureTimeMap[customSettingsKey] != -1L){
				// With manual sensitivity 400 and manual exposure time both set, compensation is
				// forced to its default; if exposure time is -1L, the stored compensation is
				// applied.
				exposureCompensation = ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue as Int
			}

			it.exposureCompensation = exposureCompensation

			// Sensitivity
			val sensitivityValue = (if (sensitivityMap[customSettingsKey].takeIf { it != -1 } != null) sensitivityMap[customSettingsKey] else ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue)
			it.requestedSensitivity = sensitivityValue

			// Exposure time
			val exposureTimeValue = if (exposureTimeMap[customSettingsKey].takeIf { it != -1L } != null) exposureTimeMap[customSettingsKey] else ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue
			it.requestedExposureTime = exposureTimeValue
		}

		whiteBalanceControlCamera?.let {
			// Color temperature
			var colorTemperature =
				(if (colorTemperatureMap[customSettingsKey].takeUnless { it == -1 } != null) colorTemperatureMap[customSettingsKey]
				else WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue)
					?: // Use default color temperature
					(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue as Int)

			it.requestedColorTemperature = colorTemperature
		}

		focusControlCamera?.let {
			// -1f selects the property default focus distance.
			val focusDistance = if (focusMap[customSettingsKey] == -1f)  FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue else focusMap[customSettingsKey]
			it.requestedFocusDistance = (focusDistance ?: FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue as Float)
		}
		isSyncFieldToCamera = false
		Log.d(TAG, "syncFieldsToCamera() - Finish")
	}
    // Synchronize fields's change to settings
    @AccessOnDependencyThread
    private fun syncFieldsToSettings() {
        // Writes the current preset's maps into its store; focus is scaled by 10000, so 0.25f is
        // stored as 2500. The non-null assertion holds because init filled every key.
        val settings = this.settings
        settings.set("ColorTemperature", colorTemperatureMap[customSettingsKey])
        settings.set("ExposureCompensation", exposureCompensationMap[customSettingsKey])
        settings.set("ExposureTime", exposureTimeMap[customSettingsKey])
        settings.set("Focus", (focusMap[customSettingsKey]!! * 10000).toInt())
        settings.set("Sensitivity", sensitivityMap[customSettingsKey])
    }

    // Synchronize settings's change to fields
    @AccessOnDependencyThread
    private fun syncSettingsToFields() {
        val settings = this.settings
        // Reads the five stored values into the current preset's maps, undoing the focus scaling.
        colorTemperatureMap[customSettingsKey] = settings.getInt("ColorTemperature")
        // convert old EV to new exposure compensation
        if (!isExposureCompensationSettingConverted) {
            val exposureControlCamera = this.exposureControlCamera
            if (exposureControlCamera != null && settings.contains("Manual.EV")) {
                // A legacy Manual.EV holds EV times 10000, so 5000 is 0.5 EV before evToStep
                // converts it; the legacy key is then cleared and the result stored as
                // ExposureCompensation.
                val ev = settings.getInt("Manual.EV")
                settings.set("Manual.EV", null)
                settings["ExposureCompensation"] = exposureControlCamera.evToStep(ev.toFloat() / 10000)
                isExposureCompensationSettingConverted = true
            }
        }
        exposureCompensationMap[customSettingsKey] = settings.getInt("ExposureCompensation")
        exposureTimeMap[customSettingsKey] = settings.getLong("ExposureTime")
        focusMap[customSettingsKey] = settings.getInt("Focus").toFloat() / 10000
        sensitivityMap[customSettingsKey] = settings.getInt("Sensitivity")
        Log.d(TAG, "syncSettingsToFields() - Color temperature : " + colorTemperatureMap[customSettingsKey]
                + ", exposure compensation : " + exposureCompensationMap[customSettingsKey] + ", exposure time : " + exposureTimeMap[customSettingsKey]
                + ", focus : " + focusMap[customSettingsKey] + ", sensitivity : " + sensitivityMap[customSettingsKey])
    }

    // Update margins for histogram container
    @AccessOnDependencyThread
    private fun updateHistogramMargins() {
        // Centers the histogram on the preview. In portrait, left = centerX - width/2, so centerX
        // 540 and width 300 give 390. Landscape uses centerY, mirrored by screen height for RTL or
        // inverse landscape: centerY 1000 gives 850, or 2340 - 1000 - 150 = 1190.
        val histogramView = this.histogramView ?: return
        val viewfinder = this.viewfinder ?: return
        val cameraPreviewBounds = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS] ?: return
        val isRtl = (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        val topMargin: Int
        val leftMargin: Int
        when (rotation) {
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT -> {
                topMargin = obtainStyledDimensionPixels(R.attr.manualPreviewHistogramMarginTopPort)
                leftMargin = (cameraPreviewBounds.centerX() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
            }
            Rotation.LANDSCAPE -> {
                topMargin = obtainStyledDimensionPixels(R.attr.manualPreviewHistogramMarginTopLand)
                leftMargin = if (isRtl) {
                    (screenSize.height - cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
                else {
                    (cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
            }
            Rotation.INVERSE_LANDSCAPE -> {
                topMargin = obtainStyledDimensionPixels(R.attr.manualPreviewHistogramMarginTopLand)
                leftMargin = if (isRtl) {
                    (cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
                else {
                    (screenSize.height - cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualPreviewHistogramWidth) * 0.5).toInt()
                }
            }
        }
        val lp = histogramView.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = topMargin
            lp.marginStart = leftMargin
            isHistogramMarginsUpdated = true
            Log.d(TAG, "updateHistogramContainerBounds() - Top : $topMargin, LeftMargin : $leftMargin")
        }
        // After layout is requested, 256L re-runs updateVisibility, which now may show the
        // histogram.
        histogramView.requestLayout()
        this.scheduleUpdateUI(256L)
    }

    // Update margins for levelView container
    @AccessOnDependencyThread
    private fun updateLevelviewMargins() {
        // Centers the level view on the preview: centerY 1000 and size 200 give a top margin of
        // 900. Inverse landscape mirrors the left margin using the screen width.
        val levelView = this.levelView ?: return
        val viewfinder = this.viewfinder ?: return
        val cameraPreviewBounds = viewfinder[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS]?: return
        val topMargin = (cameraPreviewBounds.centerY() - obtainStyledDimensionPixels(R.attr.manualLevelViewSize)/2).toInt()
        val leftMargin = when(rotation) {
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT, Rotation.LANDSCAPE -> (cameraPreviewBounds.centerX() - obtainStyledDimensionPixels(R.attr.manualLevelViewSize)/2).toInt()
            Rotation.INVERSE_LANDSCAPE -> (screenSize.width - cameraPreviewBounds.centerX() - obtainStyledDimensionPixels(R.attr.manualLevelViewSize)/2).toInt()
        }
        val lp = levelView.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = topMargin
            lp.marginStart = leftMargin
            isLevelviewMarginsUpdated = true
            Log.d(TAG, "updateLevelViewContainerBounds() - Top : $topMargin, LeftMargin : $leftMargin")
        }
        levelView.requestLayout()
        this.scheduleUpdateUI(256L)
    }

    // Update processing dialog
    @AccessOnDependencyThread
    private fun updateProcessingDialog() {
        // The dialog opens while the shutter is capturing with a requested exposure above the
        // long-exposure threshold; a null exposure counts as 0. Any other state closes it and
        // stops the animation.
        val exposureTime = this.exposureControlCamera?.requestedExposureTime ?: 0L
        val shutterState = this.photoCaptureController.shutterState
        if (shutterState == Camera.ShutterState.CAPTURING && exposureTime > 500000000L) {
            if(processingDialogHandle.isInvalid) {
                if (this.processingIconDrawable == null) {
                    this.processingIconDrawable = getDrawable(R.drawable.processing) as AnimationDrawable
                }
                // If the dialog component is missing, the handle stays INVALID and the next
                // shutter change tries again.
                this.processingDialogHandle = this.processingDialog?.show(this.processingIconDrawable, getString(R.string.manual_capture_long_exposure_tips)) ?: Handle.INVALID
                this.processingIconDrawable?.start()
            }
        } else {
            this.processingDialogHandle = this.processingDialogHandle.close()
            this.processingIconDrawable?.stop()
        }
    }

    // Update drawable for save custom settings button
    @AccessOnDependencyThread
    private fun updateSaveCustomSettingsDrawable() {
        // Presets 1 and 2 get their own icon and label; DEFAULT clears both, and its button
        // container is hidden anyway.
        val drawable: Drawable?
        val text: String
        when(customSettingsKey) {
            CustomSettingsKey.SETTINGS_1 -> {
                drawable = getDrawable(R.drawable.icon_manual_save_settings_1)
                text = getString(R.string.action_item_custom_settings_c1)
            }
            CustomSettingsKey.SETTINGS_2 -> {
                drawable = getDrawable(R.drawable.icon_manual_save_settings_2)
                text = getString(R.string.action_item_custom_settings_c2)
            }
            else -> {
                drawable = EmptyDrawable()
                text = ""
            }
        }
        saveCustomSettingsButton?.setImageDrawable(drawable)
        saveCustomSettingsButtonText?.setText(text)
    }

    // Update enabling state for save custom settings button
    @AccessOnDependencyThread
    private fun updateSaveCustomSettingsEnablingState() {
        // For custom presets the button is enabled as soon as one stored value differs from the
        // current one, checked in order: format, temperature, compensation, exposure time, scaled
        // focus, then the lens-specific timer. DEFAULT leaves the button state untouched.
        var enabled = false
        when(customSettingsKey) {
            CustomSettingsKey.SETTINGS_1 , CustomSettingsKey.SETTINGS_2 -> {
                val settings = this.settings
                val button = this.saveCustomSettingsButton
                if (button != null) {
                    if (settings.getEnum("PictureFormat", AbstractPhotoCaptureMode.PictureFormat::class.java) != this.pictureFormat) {
                        enabled = true
                    } else if (settings.getInt("ColorTemperature") != colorTemperatureMap[customSettingsKey]){
                        enabled =  true
                    } else if (settings.getInt("ExposureCompensation") != exposureCompensationMap[customSettingsKey]){
                        enabled = true
                    } else if (settings.getLong("ExposureTime")!= exposureTimeMap[customSettingsKey]){
                        enabled = true
                    } else if (settings.getInt("Focus")!= (focusMap[customSettingsKey]!! * 10000).toInt()){
                        enabled = true
                    } else if (settings.getInt("Sensitivity")!= sensitivityMap[customSettingsKey]){
                        enabled = true
                    }else{
                        when(camera?.lensFacing){
                            CameraInfo.LensFacing.BACK -> {
                                enabled = settings.getLong("ManualCountDownTimer.Back") != this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS]!!.seconds
                            }
                            CameraInfo.LensFacing.FRONT -> {
                                enabled = settings.getLong("ManualCountDownTimer.Front") != this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS]!!.seconds
                            }
                            else ->{
                                enabled = false
                            }
                        }
                    }
                    button.isEnabled = enabled
                }
            }
            else -> {}
        }
    }

    // Update visibility of tutorial UI
    @AccessOnDependencyThread
    private fun updateTutorialUIVisibility() {
        // Always releases the tutorial rotation lock first. A visible container fades out over 200
        // ms and is then emptied and set GONE; a hidden one is shown only if it holds views.
        this.lockRotationHandle = this.lockRotationHandle.close()
        val tutorialUIContainer = this.tutorialUIContainer ?: return
        if (tutorialUIContainer.visibility == View.VISIBLE) {
            hide(tutorialUIContainer, 200) {
                tutorialUIContainer.removeAllViews()
                tutorialUIContainer.visibility = View.GONE
            }
        } else {
            if (tutorialUIContainer.childCount > 0) {
                show(tutorialUIContainer, 200)
            }
        }
    }
	// Picture format action item.
	internal inner class PictureFormatActionItem : SimpleActionItemGroup<PictureFormat>(onePlusCamera.context, null, R.id.manual_picture_format_action_item_group){

		// Sub action item.
		private inner class SubItem(val subPictureFormat: PictureFormat): SimpleActionItem<PictureFormat>(onePlusCamera.context, subPictureFormat, null){
			// Get view ID.
			override val viewId: Int? get() = when(subPictureFormat){
				// Each format has its own view ID in the panel.
				PictureFormat.JPEG -> R.id.manual_picture_format_action_item_jpg
				PictureFormat.JPEG_FULL_SIZE -> R.id.manual_picture_format_action_item_jpg_full_size
				PictureFormat.RAW -> R.id.manual_picture_format_action_item_raw
			}

			/**
			 * Megapixels come from the largest supported full-size picture: 9248 x 6936 = 64144128
			 * pixels rounds to 64 and picks the 64 MP icon. Any other count or no sizes uses the
			 * generic icon, and only JPEG_FULL_SIZE keeps it; JPEG and RAW replace it.
			 */
			override fun loadIcon(flags: Int): Drawable {
				// megapixels of the largest full size picture
				val megaPixels = fullPictureSizeCamera?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E06f).roundToInt() }
				var drawable:Drawable? = when (megaPixels) {
					64 -> onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_full_size_jpg_64mp)
					48 -> onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_full_size_jpg)
					else -> onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_full_size_jpg)
				}
				when(subPictureFormat){
					PictureFormat.JPEG -> drawable = onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_jpg)
					PictureFormat.JPEG_FULL_SIZE ->{}
					PictureFormat.RAW -> drawable = onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_raw)
				}
				// A null drawable becomes EmptyDrawable, so the item always has an icon object.
				return drawable ?: EmptyDrawable()
			}
		}


		// Callbacks
		private val pictureFormatChangedCallback = PictureFormatChangedCallback(this)


		// Operations
		val updateIconResourceOperation = UniqueDispatcherOperation(onePlusCamera,
			{ updateIconResource() })
		/**
		 * Both operations run on the camera's dispatcher; init schedules one of each so icon and
		 * selection are set before the first format change.
		 */
		val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera,
			{ updateSelection() })


		// Variables
		@ThreadSafe
		override val defaultItem: ActionItem<PictureFormat>


		// Constructor
		init{
			// Icon and selection follow PROP_PICTURE_FORMAT; the callback is removed again in onRelease so
			// this item does not outlive the mode's listener list.
			this@ManualCaptureMode.addCallback(PROP_PICTURE_FORMAT, pictureFormatChangedCallback)

			// add sub items
			this.defaultItem = SubItem(PictureFormat.JPEG)
			// JPEG is the default item and always present.
			this.addItem(this.defaultItem)
			if (fullPictureSizeCamera != null)
				this.addItem(SubItem(PictureFormat.JPEG_FULL_SIZE))
			else
				Log.w(TAG, "init() - No full size picture camera")
			if (rawPictureCamera != null)
				addItem(SubItem(PictureFormat.RAW))
			else
				Log.w(TAG, "init() - No RAW picture camera")
			// Initial icon and selection are applied through the operations.
			this.updateIconResourceOperation.schedule()
			updateSelectionOperation.schedule()
			this.setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, this@ManualCaptureMode.getString(R.string.content_description_picture_format))
			this.setReadOnly(ActionItem.PROP_DISPLAY_NAME, this@ManualCaptureMode.getString(R.string.content_description_picture_format))
			this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
		}


		@AccessOnDependencyThread
		private fun getIconResourceId(pictureFormat: PictureFormat, unselected:Boolean = false): Int {
			return when (pictureFormat) {
				PictureFormat.JPEG -> if(unselected) R.drawable.icon_manual_jpg else R.drawable.icon_manual_jpg_enabled
				PictureFormat.JPEG_FULL_SIZE -> {
					// megapixels of the largest full size picture
					val megaPixels = this@ManualCaptureMode.fullPictureSizeCamera?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E06f).roundToInt() }
					if(unselected)
						(if (megaPixels == 64) R.drawable.icon_manual_full_size_jpg_64mp else R.drawable.icon_manual_full_size_jpg)
					else
						(if (megaPixels == 64) R.drawable.icon_manual_full_size_jpg_64mp_enabled else R.drawable.icon_manual_full_size_jpg_enabled)
				}
				PictureFormat.RAW ->if(unselected) R.drawable.icon_manual_raw else R.drawable.icon_manual_raw_enabled
			}
		}


		// Called when releasing action item.
		@AccessOnDependencyThread
		override fun onRelease() {
			super.onRelease()
			// Removes the PROP_PICTURE_FORMAT callback added in init.
			this@ManualCaptureMode.removeCallback(PROP_PICTURE_FORMAT, this.pictureFormatChangedCallback)
		}


		// Update icon resource according to current picture format.
		@AccessOnDependencyThread
		private fun updateIconResource(){
			// The group icon follows the current format in its plain variant.
			this.iconResourceId = this.getIconResourceId(this@ManualCaptureMode.pictureFormat,true)
		}


		// Update selection of sub items.
		@AccessOnDependencyThread
		private fun updateSelection(){
			val currentFormat = this@ManualCaptureMode.pictureFormat
			for (subActionItem in this.items) {
				// Exactly one sub item is selected, the one whose data equals the current format;
				// the icon-invalidated event makes the panel redraw.
				subActionItem.set(ActionItem.PROP_IS_SELECTED, currentFormat == subActionItem.data)
			}
			// notify action panel to update icon
			raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
		}
	}




	/**
	 * Builder of [ManualCaptureMode].
	 */
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, ManualCaptureMode::class.java) {
		override fun create(cameraActivity: CameraActivity): Component? {
			// No mode is created in service mode; otherwise the mode is built on demand.
			if (cameraActivity.isServiceMode)
				return null
			return ManualCaptureMode(cameraActivity)
		}
	}


	@AccessOnDependencyThread
	override fun onPrepareVideoCaptureErrorCallback(): PropertyChangedCallback<VideoCaptureController.CaptureError>? = null


	@AccessOnDependencyThread
	override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? = null


	@AccessOnDependencyThread
	private fun updateVisibility(){
		// Controls show only while entered with no count-down. Histogram and level view also need
		// their setting on and their margins placed; the save button shows only for custom
		// presets. Otherwise all four are hidden.
		if(isEntered && !photoCaptureController.isCountDownStarted){
			this.manualCaptureControlPanel?.show(1)
			this.histogramView?.setVisibility(if(this.settings.getBoolean("IsHistogramEnabled") && isHistogramMarginsUpdated) View.VISIBLE
				else View.GONE)
			this.levelView?.setVisibility(if(this.settings.getBoolean("IsHorizontalReferenceLineEnabled") && isLevelviewMarginsUpdated) View.VISIBLE else View.GONE)
			this.saveCustomSettingsButtonContainer?.visibility = if (customSettingsKey != CustomSettingsKey.DEFAULT) View.VISIBLE else View.GONE
		} else{
			this.manualCaptureControlPanel?.hide()
			this.histogramView?.visibility = View.GONE
			this.levelView?.visibility = View.GONE
			this.saveCustomSettingsButtonContainer?.visibility = View.GONE
		}
	}

    /**
     * Preset group with DEFAULT, SETTINGS_1 and SETTINGS_2 items; clicking one passes its key to
     * onActionItemClick, which switches the preset.
     */
    internal inner class CustomSettingsActionItem : SimpleActionItemGroup<CustomSettingsKey>(onePlusCamera.context, null, R.id.manual_custom_settings_action_item_group) {

        // Fields
        internal val updateIconResourceOperation = UniqueDispatcherOperation(onePlusCamera, ::updateIconResource)
        internal val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, ::updateSelection)
        /**
         * Any preset change schedules both icon and selection updates.
         */
        private val customSettingsChangedCallback: PropertyChangedCallback<CustomSettingsKey> = PropertyChangedCallback { _, _, _ ->
            this.updateIconResourceOperation.schedule()
            this.updateSelectionOperation.schedule()
        }
        @AccessOnDependencyThread
        override val defaultItem: ActionItem<CustomSettingsKey>

        // Constructor
        init {

            // add callback and default items
            this@ManualCaptureMode.addCallback(PROP_CUSTOM_SETTINGS_KEY, this.customSettingsChangedCallback)
            // DEFAULT is the default item; all three keys are always offered.
            this.defaultItem = SubItem(CustomSettingsKey.DEFAULT)
            this.addItem(this.defaultItem)
            this.addItem(SubItem(CustomSettingsKey.SETTINGS_1))
            this.addItem(SubItem(CustomSettingsKey.SETTINGS_2))

            // schedule operations
            this.updateIconResourceOperation.schedule()
            this.updateSelectionOperation.schedule()

            // get content description
            val contentDescription = this@ManualCaptureMode.getString(R.string.content_description_custom_settings)
            // Display name and content description share the same string.
            this.setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, contentDescription)

            // update display name
            this.setReadOnly(ActionItem.PROP_DISPLAY_NAME, contentDescription)

            //set priority
            this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
        }

        // Get icon resource ID.
        @AccessOnDependencyThread
        private fun getIconResourceId(customSettingsKey: CustomSettingsKey, selectable: Boolean = false) = when (customSettingsKey) {
            // selectable true returns the plain icon, false the "_enabled" variant;
            // updateIconResource always passes true.
            CustomSettingsKey.DEFAULT -> when {
                selectable -> R.drawable.icon_manual_custom_none
                else -> R.drawable.icon_manual_custom_none_enabled
            }
            CustomSettingsKey.SETTINGS_1 -> when {
                selectable -> R.drawable.icon_manual_custom_1
                else -> R.drawable.icon_manual_custom_1_enabled
            }
            CustomSettingsKey.SETTINGS_2 -> when {
                selectable -> R.drawable.icon_manual_custom_2
                else -> R.drawable.icon_manual_custom_2_enabled
            }
        }

        // Release
        @AccessOnDependencyThread
        override fun onRelease() {
            // Removes the PROP_CUSTOM_SETTINGS_KEY callback added in init.
            super.onRelease()

            // remove callback
            this@ManualCaptureMode.removeCallback(PROP_CUSTOM_SETTINGS_KEY, this.customSettingsChangedCallback)
        }

        // Update icon resource.
        @AccessOnDependencyThread
        private fun updateIconResource() {
            // The group icon follows the active preset.
            this.iconResourceId = this.getIconResourceId(this@ManualCaptureMode.customSettingsKey, true)
        }

        // Update selection.
        @AccessOnDependencyThread
        private fun updateSelection() {

            // update items selection
            for (item in this.items) {
                // Marks only the item whose key equals the active preset as selected, then raises
                // the icon-invalidated event.
                item[ActionItem.PROP_IS_SELECTED] = (this@ManualCaptureMode.customSettingsKey == item.data)
            }

            // raise icon invalidated
            this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }

        // Sub-item.
        private inner class SubItem(val key: CustomSettingsKey) : SimpleActionItem<CustomSettingsKey>(onePlusCamera.context, key, null) {

            // View ID
            override val viewId: Int
                get() = when (this.key) {
                    CustomSettingsKey.DEFAULT -> R.id.manual_custom_settings_action_item_off
                    CustomSettingsKey.SETTINGS_1 -> R.id.manual_custom_settings_action_item_c1
                    CustomSettingsKey.SETTINGS_2 -> R.id.manual_custom_settings_action_item_c1
                }

            // Load icon.
            override fun loadIcon(flags: Int) = when (this.key) {
                // Each key has its own sub icon; a null drawable becomes EmptyDrawable.
                CustomSettingsKey.DEFAULT -> this@ManualCaptureMode.onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_custom_none)
                CustomSettingsKey.SETTINGS_1 -> this@ManualCaptureMode.onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_custom_1)
                CustomSettingsKey.SETTINGS_2 -> this@ManualCaptureMode.onePlusCamera.context.getDrawable(R.drawable.icon_sub_manual_custom_2)
            } ?: EmptyDrawable()
        }
    }

}
