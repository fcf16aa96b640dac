package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.R
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.hardware.ManualControlCamera
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.ui.CaptureModesPanel
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.camera.widget.LevelView
import com.ixlalor.threading.DispatcherPriority
import java.util.HashMap

class ManualCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    /**
     * Key for custom settings.
     */
    enum class CustomSettingsKey {
        /** Default setting. */
        DEFAULT,

        /** The first custom setting. */
        SETTINGS_1,

        /** The second custom setting. */
        SETTINGS_2
    }


    // Private fields
    private var captureBarSize: Int = 0
    private var exposureControlCamera: ExposureControlCamera? = null
    private var fileManager: FileManager? = null
    private var flashCamera: FlashCamera? = null
    private var flashDisableHandle: Handle? = null
    private var focusControlCamera: FocusControlCamera? = null
    private var fullPictureSizeCamera: FullPictureSizeCamera? = null
    private var histogramView: HistogramView? = null

    /**
     * Property to access histogram view container.
     */
    var histogramViewContainer: View? = null
        private set
    private var isCameraAttached: Boolean = false
    private var isHistogramViewRotationReady: Boolean = false
    private var levelView: LevelView? = null
    private var manualCaptureControlPanel: ManualCaptureControlPanel? = null
    private var primaryActionPanel: PrimaryActionPanel? = null
    private var primaryButtonIcon: CancelButtonDrawable? = null
    private var processingDialog: ProcessingDialog? = null
    private var rawPictureCamera: RawPictureCamera? = null
    private var saveCustomSettingsButton: ImageView? = null


    /**
     * Property to access button for saving custom settings.
     */
    var saveCustomSettingsButtonContainer: View? = null
        private set
    private var saveCustomSettingsButtonText: TextView? = null
    private var selectedCamera: Camera? = null
    private var touch3AControl: Touch3AControl? = null
    private var tutorialUIContainer: ViewGroup? = null
    private var whiteBalanceControlCamera: WhiteBalanceControlCamera? = null


    /**
     * Handle of preview frame callback.
     */
    private var previewFrameCallbackHandle: Handle? = null
    private val settingsMap: HashMap<ManualCaptureMode.CustomSettingsKey, CameraSettings>

    private val exposureCompensationChangedCallback = PropertyChangedCallback<Any> {
        _, key, e ->
        if (key == ExposureControlCamera.PROP_EXPOSURE_COMPENSATION)
            // Exposure-time changes always trigger a resync while that item's view is visible.
            // Otherwise a resync happens only when the new compensation value is formatted
            // differently from the current exposure time.
            if (manualCaptureControlPanel?.isItemHVisible(ManualControlItem.EXPOSURE_TIME) == true
                || !e.newValue.formatEquals(exposureTime))
                invokeOnCameraThread(SyncUIElementsForExposureComp, Runnable::run, 0)
    }
    private val rawPictureCapturedHandler = EventHandler<ImageCaptureEventArgs> { _, _, _ ->
    }
    private val requestedCameraChangedCallback = PropertyChangedCallback<Any> {
        _, _, e ->
        if (!isCaptureStarted && !e.newValue.formatEquals(e.oldValue))
            onAnyRequestedCameraSettingsChanged()
    }

    @AccessOnDependencyThread
    override fun onCameraSettingsApplied(settings: CameraSettings) {
        super.onCameraSettingsApplied(settings)

        // DEFAULT keeps the camera as the source of truth. A custom key with a stored colour
        // temperature is treated as a full saved profile and pushed to the camera. Any other
        // custom key takes its values from the camera.
        val customSettingsKey = getCustomSettingsKey(this)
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
        // The stub exists only until it is inflated, so later calls find nothing and skip this
        // block. The panel and views are bound only once.
        viewStub?.inflate()?.let { view ->
            // Inflate stage 1
            histogramViewContainer = view.findViewById(R.id.manual_histogram_container)

            // Rotation is applied here only if it has not been done already, because the container
            // did not exist before inflation.
            if (!isHistogramViewRotationReady)
                rotateHistogramContainer(rotation)

            // Create capture control panel
            view.findViewById<ManualCaptureControlPanel>(R.id.manual_capture_control_panel)?.let { captureControlPanel ->
                // Setting ManualCaptureControlPanel
                captureControlPanel.setKnobViewStateChangedListener(this::onKnobViewStateChanged)
                // The bottom margin falls back to 0 when the theme has no capture bar size.
                captureControlPanel.marginBottom = onePlusCamera!!.context.obtainStyledDimensionPixel(R.attr.captureBarSize, 0)
                // The panel may be inflated after the camera is attached, so the attached camera
                // is handed over here. It is not reassigned when it is already the same camera.
                if (isCameraAttached && captureControlPanel.camera != camera)
                    captureControlPanel.camera = camera

                manualCaptureControlPanel = captureControlPanel

                // Show/Hide capture control panel
                if (isEntered)
                    // The panel's visibility follows the current entered state, because inflation
                    // can happen before or after the mode is entered.
                    captureControlPanel.show(1)
                else
                    captureControlPanel.hide()
            }

            // Find histogram view and level view
            histogramViewContainer = view.findViewById(R.id.manual_histogram_container)
            histogramView = view.findViewById(R.id.manual_histogram)
            levelView = view.findViewById(R.id.manual_level)

            // start updating UI
            scheduleUpdateUI(256L)
        }

        // Inflate ViewStub stage 2
        viewStub = onePlusCamera!!.context.findViewById(R.id.manual_custom_saving_icon)
        // The second stub is inflated on the same one-time basis as the first. The save button is
        // wired only when it exists.
        viewStub?.inflate()?.let { view ->


            saveCustomSettingsButtonContainer = view.findViewById(R.id.manual_save_custom_settings_button_base)

            saveCustomSettingsButton = saveCustomSettingsButtonContainer?.findViewById(R.id.manual_save_custom_settings_button)

            // Saving changes the stored settings, so a UI refresh is scheduled straight after.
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
        findComponent(application as ComponentOwner, DispatcherPriority.DEFAULT, FileManager::class.java, object : ComponentSearchCallback<FileManager> {
            // Components arrive asynchronously, so these fields stay null until their callbacks
            // run. Every use must handle that.
            override fun onComponentFound(component: FileManager) {
                fileManager = component
            }
        })

        // find Touch3AControl
        findComponent(this[Component.PROP_OWNER] as ComponentOwner, DispatcherPriority.DEFAULT, Touch3AControl::class.java, object : ComponentSearchCallback<Touch3AControl> {

            override fun onComponentFound(component: Touch3AControl) {
                touch3AControl = component
                // The 3A-lock disable applies only while the mode is entered. The returned handle
                // joins the entering resources, so the lock is restored when the mode is exited.
                if (!isEntered)
                    return

                // disable 3A lock
                enteringResources += touch3AControl!!.disable3ALock()
            }
        })

        // find PrimaryActionPanel
        findComponent(this[Component.PROP_OWNER] as ComponentOwner, DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java, object : ComponentSearchCallback<PrimaryActionPanel> {
            override fun onComponentFound(component: PrimaryActionPanel) {
                primaryActionPanel = component
                // Sub-panel state changes are tracked from the moment the panel is found.
                primaryActionPanel!!.addCallback(ActionPanel.PROP_SUB_PANEL_STATE, SubPanelStateCallback)
            }
        })

        // find processing dialog
        findComponent(this[Component.PROP_OWNER] as ComponentOwner, DispatcherPriority.DEFAULT, ProcessingDialog::class.java, object : ComponentSearchCallback<ProcessingDialog> {
            override fun onComponentFound(component: ProcessingDialog) {
                processingDialog = component
                // The dialog may be found after processing has already started, so its state is
                // synced immediately.
                updateProcessingDialog()
            }
        })

        // find CaptureModesPanel
        findComponent(this[Component.PROP_OWNER] as ComponentOwner, DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, CaptureModesPanelCallback(this))

        // find Viewfinder
        findComponent(this[Component.PROP_OWNER] as ComponentOwner, DispatcherPriority.DEFAULT, Viewfinder::class.java, ViewfinderCallback(this))

        // get style values
        captureBarSize = obtainStyledDimensionPixels(R.attr.captureBarSize)
    }

    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        if (!super.onCheckAvailability(cameraList))
            return false

        // Find primary
        for (camera in this.cameraList) {
            // Only the default-lens, back-facing primary camera is selected. Its control
            // interfaces are cached here, and each one stays null if the camera does not support
            // it.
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

        return true
    }

    @AccessOnDependencyThread
    override fun onCreateCaptureBarPrimaryButtonIcon(): Drawable {
        // The drawable is created on first request and reused after that.
        return primaryButtonIcon ?: CancelButtonDrawable(onePlusCamera, getColor(R.color.manual_capture_control_items_background_selected), getColor(R.color.capture_bar_stop_count_down_timer), getColor(R.color.manual_capture_control_items_background_selected), getColor(R.color.capture_bar_primary_button_foreground)).also {  primaryButtonIcon = it }
    }

    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // release camera settings
        for (settings in settingsMap.values)
            // Stored settings objects are released before the map is cleared, so no held settings
            // outlive the mode.
            settings.release()
        settingsMap.clear()

        // destroy ItemHViews
        manualCaptureControlPanel?.removeAllItemHViews()

        // Item views are removed before the base class tears down, while the panel reference is
        // still usable.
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
        // Each removal here matches a registration made on attach, and it uses the same callback
        // instance. A different instance would leave the callback registered.
        exposureControlCamera?.removeCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, exposureCompensationChangedCallback as PropertyChangedCallback<Int>)
        exposureControlCamera?.removeCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, requestedCameraChangedCallback as PropertyChangedCallback<Long>)
        exposureControlCamera?.removeCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, requestedCameraChangedCallback as PropertyChangedCallback<Int>)
        focusControlCamera?.removeCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, requestedCameraChangedCallback as PropertyChangedCallback<Float>)

        // The raw capture handler is removed alongside the property callbacks, so none of them
        // fire on a detached camera.
        rawPictureCamera?.removeHandler(RawPictureCamera.EVENT_RAW_PICTURE_CAPTURED, rawPictureCapturedHandler)

        // reset hardware states
        resetCamera()

        // reset all states
        isCameraAttached = false

        // The hardware is reset and the attached flag cleared before the base detach, while the
        // camera interfaces are still valid.
        super.onDetachFromCamera(camera)
    }

    @AccessOnDependencyThread
    private fun onDeviceOrientationChanged(source: PropertySource, key: PropertyKey<Double>, e: PropertyChangeEventArgs<Double>) {
        // Level updates are skipped while the mode is not entered. The level view then shows the
        // next orientation change after entry.
        if (!isEntered)
            return

        levelView?.updateRotation(e.newValue.toFloat())
    }

}
