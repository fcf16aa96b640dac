package com.ixlalor.camera.capturemode

import android.graphics.drawable.AnimationDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Settings
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.camera.widget.LevelView
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.view.MotionEventArgs
import java.util.HashMap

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
    private var captureBarSize: Int = 0
    private var colorTemperatureMap = HashMap<CustomSettingsKey, Int>()
    private val exposureCompensationMap = HashMap<CustomSettingsKey, Int>()
    private var exposureControlCamera: ExposureControlCamera? = null
    private val exposureTimeMap = HashMap<CustomSettingsKey, Long>()
    private var fileManager: FileManager? = null
    private var flashCamera: FlashCamera? = null
    private var flashDisableHandle: Handle? = null
    private var focusControlCamera: FocusControlCamera? = null
    private val focusMap = HashMap<CustomSettingsKey, Float>()
    private var fullPictureSizeCamera: FullPictureSizeCamera? = null
    private var histogramView: HistogramView? = null
    private var histogramViewContainer: View? = null
    private var isCameraAttached: Boolean = false
    /**
     * Guards a one-time conversion of the stored exposure compensation setting.
     */
    private var isExposureCompensationSettingConverted: Boolean = false
    private var isHistogramMarginsUpdated: Boolean = false     // Histogram UI vertical margins updated
    private var isHistogramViewRotationReady: Boolean = false
    private var isLevelviewMarginsUpdated: Boolean = false     // Levelview UI vertical margins updated
    private var isSyncFieldToCamera: Boolean = false
    private var knobViewState = KnobView.State.COLLAPSED

    private var levelView: LevelView? = null
    /**
     * Handle.INVALID means no rotation lock is currently held by this mode.
     */
    private var lockRotationHandle: Handle = Handle.INVALID
    private var manualCaptureControlPanel: ManualCaptureControlPanel? = null
    /**
     * Handle.INVALID means no preview frame callback is registered.
     */
    private var previewFrameCallbackHandle: Handle = Handle.INVALID
    private var primaryActionPanel: PrimaryActionPanel? = null
    private var primaryButtonIcon: CancelButtonDrawable? = null
    private var processingDialog: ProcessingDialog? = null
    /**
     * Handle.INVALID means the processing dialog is not shown.
     */
    private var processingDialogHandle: Handle = Handle.INVALID
    private var processingIconDrawable: AnimationDrawable? = null
    private var rawPictureCamera: RawPictureCamera? = null
    private var saveCustomSettingsButton: ImageView? = null
    internal var saveCustomSettingsButtonContainer: View? = null
    private var saveCustomSettingsButtonText: TextView? = null
    private var selectedCamera: Camera? = null
    private var selectedPrimaryActionItem: ActionItem<*>? = null
    private var sensitivityMap = HashMap<CustomSettingsKey, Int>()
    private val settingsMap = HashMap<CustomSettingsKey, CameraSettings>()
    private var touch3AControl: Touch3AControl? = null
    private var tutorialUIContainer: ViewGroup? = null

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
         * Sentinel meaning automatic or unset, never a real temperature.
         */
        private val DEFAULT_COLOR_TEMPERATURE = -1
        private val DEFAULT_EXPOSURE_COMPENSATION = 0
        private val DEFAULT_EXPOSURE_TIME = -1L
        private val DEFAULT_FOCUS = -1.0f
        private val DEFAULT_SENSITIVITY = -1
        // Feature
        private val FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS = Feature.create("ManualCaptureMode.DurationAutoCollapseKnobViews")
        /**
         * Value is in nanoseconds: 500000000 ns is 0.5 s. It is the boundary for treating an
         * exposure time as long.
         */
        private val LONG_EXPOSURE_TIME_THRESHOLD = 500000000L
        private val SETTINGS_KEY_COLOR_TEMPERATURE = "ColorTemperature"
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
        private val SETTINGS_KEY_TUTO_ENTER_MANUAL_CUSTOM_PRESET = "TutorialManualCustomSettings"
        private val SETTINGS_KEY_TUTO_SAVE_MANUAL_CUSTOM_PRESET = "TutorialSaveManualCustomSettings"
        // settings template name for Custom Settings 1 & 2
        private val SETTINGS_NAME_LEGACY_TEMPLATE = "ManualCustom_%d"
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
     * Unique operation: rescheduling it several times before it runs still clears the panel's
     * control mode just once.
     */
    internal val clearControlModeOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(this) {
        this.manualCaptureControlPanel?.setControlMode(null)
    }

    // Private property
    private val deviceOrientationChangedCallback: PropertyChangedCallback<Double> = PropertyChangedCallback<Double>(this::onDeviceOrientationChanged)
    /**
     * Runs on every exposure compensation change from the camera. While the knob is rotating, the
     * first sync is skipped so the knob's own in-progress value is not pulled back from the
     * camera.
     */
    private val exposureCompensationChangedCallback: PropertyChangedCallback<Any> = PropertyChangedCallback<Any> { _, _, _ ->
        if (this.exposureCompensationMap[this.customSettingsKey] != this.exposureControlCamera?.exposureCompensation
                && this.knobViewState != KnobView.State.ROTATING) {
            this.syncCameraToFields()
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE)
        }
        // isSyncFieldToCamera is true while fields are being written to the camera; reacting then
        // would read back values mid-write and overwrite the fields with a partial state.
        if (!this.isSyncFieldToCamera) {
            this.syncCameraToFields()
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE)
        }
    }
    // Clear control mode when the touch ends
    private val touchEventHandler: EventHandler<MotionEventArgs> = EventHandler<MotionEventArgs> { _, _, e ->
        val action = e.action
        // Only the end of a touch, whether lifted or cancelled, clears the control mode. Down and
        // move events leave the active control open.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            this.clearControlModeOperation.reschedule()
    }
    private val rawPictureCapturedHandler: EventHandler<ImageCaptureEventArgs> = EventHandler<ImageCaptureEventArgs> { _, _, e ->
        this.onRawPictureCaptured(e)
    }
    /**
     * Picks up camera-side changes to the requested values only when they did not come from this
     * mode pushing its own fields to the camera.
     */
    private val requestedCameraChangedCallback: PropertyChangedCallback<Any> = PropertyChangedCallback<Any> { _, _, _ ->
        if (!this.isSyncFieldToCamera) {
            this.syncCameraToFields()
            this.scheduleUpdateUI(UI_UPDATE_FLAG_SAVE_CUSTOM_SETTINGS_ENABLING_STATE)
        }
    }
    /**
     * The primary button animation follows the count-down timer. Starting the timer also closes
     * any open control so it cannot be adjusted during the count-down.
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
     * Any open control is closed once capturing starts, and the panel state is reset on every
     * capture state change.
     */
    private val captureStateChangedCallback: PropertyChangedCallback<PhotoCaptureController.CaptureState> = PropertyChangedCallback<PhotoCaptureController.CaptureState> { _, _, _ ->
        if (this.isCapturing)
            this.clearControlModeOperation.reschedule()
        this.resetManualCaptureControlPanelState()
    }
    private val shutterStateChangedCallback: PropertyChangedCallback<Camera.ShutterState> = PropertyChangedCallback<Camera.ShutterState> { _, _, _ ->
        this.updateProcessingDialog()
    }
    private val sortingIndex: Int = 50

    /**
     * Every CustomSettingsKey gets an entry in each per-key map here, so lookups such as
     * exposureCompensationMap[customSettingsKey] always find a value for any key.
     */
    init {
        // This mode never allows switching cameras while it is active.
        this.setCameraSwitcherEnabled(false)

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
        // Focus is stored as an Int scaled by 10000, so readers must divide by 10000. The default
        // -1.0f is stored as -10000.
        Settings.setGlobalDefaultValue(SETTINGS_KEY_FOCUS, (DEFAULT_FOCUS * 10000).toInt())         // focus stored as scaled Int
        Settings.setGlobalDefaultValue(SETTINGS_KEY_EXPOSURE_COMPENSATION, DEFAULT_EXPOSURE_COMPENSATION)
    }

}
