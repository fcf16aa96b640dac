package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.hardware.ManualControlCamera
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.ActionItemGroup
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.widget.KnobView

class ManualCaptureMode private constructor(context: CameraActivity) : AbstractPhotoCaptureMode(context), BuiltInCaptureMode {

    /**
     * This enumeration defines different custom settings.
     */
    enum class CustomSettingsKey {
        /**
         * Default settings.
         */
        DEFAULT,

        /**
         * Settings 1.
         */
        SETTINGS_1,

        /**
         * Settings 2.
         */
        SETTINGS_2
    }

    // Private fields
    private val exposureCompensationChangedCallback: PropertyChangedCallback<Any> = PropertyChangedCallback(this::onCameraExposureCompensationChanged)
    private var exposureControlCamera: ExposureControlCamera? = null
    private var fileManager: FileManager? = null
    private var flashCamera: FlashCamera? = null
    private var flashDisableHandle: Handle? = null
    private var focusControlCamera: FocusControlCamera? = null
    private var fullPictureSizeCamera: FullPictureSizeCamera? = null
    private var isCameraAttached: Boolean = false
    private var isSyncFieldToCamera: Boolean = false
    private var knobViewState: KnobView.State? = null
    private var lockRotationHandle: Handle? = null
    private var manualCaptureControlPanel: ManualCaptureControlPanel? = null
    private var previewFrameCallbackHandle: Handle? = null
    private var primaryActionPanel: PrimaryActionPanel? = null
    private var primaryButtonIcon: CancelButtonDrawable? = null
    private var processingDialog: ProcessingDialog? = null
    private val rawPictureCapturedHandler: EventHandler<ImageCaptureEventArgs> = EventHandler(this::onRawPictureCaptured)
    private var rawPictureCamera: RawPictureCamera? = null
    private val requestedCameraChangedCallback: PropertyChangedCallback<Any> = PropertyChangedCallback(this::onCameraRequestedSettingsChanged)
    private var selectedPrimaryActionItem: ActionItem<*>? = null
    private var tutorialUIContainer: ViewGroup? = null
    private var viewfinder: Viewfinder? = null
    private var saveCustomSettingsButtonContainer: View? = null
    private var whiteBalanceControlCamera: WhiteBalanceControlCamera? = null
    private var zoomControl: ZoomControl? = null

    /**
     * Get supported values of specific control mode.
     * @param controlMode Control mode needed to get supported values.
     * @return Set of supported values, or null if control panel is not available.
     */
    @AccessOnDependencyThread
    fun getControlModeSupportedValues(controlMode: ManualCaptureControlPanel.ControlMode): Set<*>?{
        // Returns null when the control panel has not been created.
        return this.manualCaptureControlPanel?.getControlModeSupportedValues(controlMode)
    }

    /**
     * Load icon drawable.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        // load icon
        return when (usage) {
            // An icon is provided only for the capture modes panel; all other usages return null.
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_manual)
            else -> null
        }
    }

    /**
     * Load picture format according to preference
     */
    @AccessOnDependencyThread
    private fun loadPictureFormatFromSettings() {
        // Picture format is applied through the attached camera; before attachment the call is
        // skipped, and onAttachToCamera() loads the format again once attached.
        if(!this.isCameraAttached){
            Log.w(TAG, "loadPictureFormatFromSettings() - Wait for camera attached")
            return
        }
        // JPEG is used when no picture format has been stored yet.
        val newValue: PictureFormat = this.settings.getEnum("PictureFormat", PictureFormat::class.java, PictureFormat.JPEG)
        setPictureFormat(newValue)
    }
    @AccessOnDependencyThread
    private fun lockPortraitAndShowContainer(){
        // The previous rotation lock is released before a new one is taken, so repeated calls keep
        // only one lock alive.
        this.lockRotationHandle = lockRotationHandle.close()
        this.lockRotationHandle = this.onePlusCamera.lockRotation(Rotation.PORTRAIT)
        // The tutorial container is shown only after rotation is locked to portrait.
        this.tutorialUIContainer.show(200L)
    }

    /**
     * Callback when action item clicked.
     */
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        val data = item.data
        // Only action item groups are remembered as the selected primary item; plain items are not
        // recorded.
        if(item is ActionItemGroup){
            this.selectedPrimaryActionItem = item
        }

        Log.d(TAG, "onActionItemClick() - Item clicked : $item, data : $data")
        if(data is PictureFormat){
            this.setPictureFormat(data)
            // The chosen picture format is saved to preferences only under the default custom
            // settings key; under other keys it applies to the current session only.
            if(getCustomSettingsKey(this) == CustomSettingsKey.DEFAULT){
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
        val container = this.tutorialUIContainer ?: return null
        // inflate() with a root attaches the new layout to the container and returns the
        // container, so the new view is the container's last child.
        val inflatedLayout = (this.onePlusCamera.context.layoutInflater.inflate(layoutResId, container) as ViewGroup).getChildAt(container.childCount - 1)

        // receive touches on tutorial UI
        inflatedLayout.findViewById<View>(R.id.tutorial_touch_receiver).setOnTouchListener({ _, _ ->
            // update UI to hide tutorial
            if (hideTutorialUIWhenTouch) {
                // Touching the tutorial only schedules a UI update and returns false, so the touch
                // still reaches the views underneath.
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
        super.onActivityStateChanged(prevState, newState)
        if (this.isEntered) {
            if(newState == BaseActivity.State.RESUMING) {

                if (this.settings.getBoolean("IsHistogramEnabled")) {
                    // register preview frame call-back to render histogram
                    if (this.isCameraAttached && this.previewFrameCallbackHandle.isInvalid) {
                        // With no camera, the handle becomes INVALID instead of null, so the
                        // isInvalid check below still reports the failure.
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

        // If the base class refuses the camera, no attach state or camera callbacks are set here.
        if (!super.onAttachToCamera(camera))
            return false

        // This flag is set before the format is loaded below, because
        // loadPictureFormatFromSettings() does nothing while it is false.
        this.isCameraAttached = true
        // ui is ready?
        val isCaptureUiLayoutReady: Boolean = this.onePlusCamera[OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY]
        // The camera is handed to the control panel only once the capture UI layout is ready;
        // until then the panel may not be usable.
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
            this.previewFrameCallbackHandle = camera.registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(35), this::onPreviewFrameCallback)
            if (this.previewFrameCallbackHandle.isInvalid)
                Log.w(TAG, "onAttachToCamera() - Fail to register preview frame call-back")
        }

        // Manual white balance is driven by colour temperature, so the mode is switched before the
        // requested colour temperature is watched.
        this.whiteBalanceControlCamera?.set(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE, WhiteBalanceControlCamera.WhiteBalanceMode.COLOR_TEMPERATURE)
        // The handle keeps flash disabled for as long as it is held.
        this.flashDisableHandle = this.flashCamera?.disable()
        this.whiteBalanceControlCamera?.addCallback(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, this.requestedCameraChangedCallback as PropertyChangedCallback<Int>)

        // monitor exposure compensation and requested camera settings
        this.exposureControlCamera?.addCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, this.exposureCompensationChangedCallback as PropertyChangedCallback<Int>)
        // Requested exposure time, sensitivity, colour temperature and focus distance all share
        // one callback, so any manual setting change goes through
        // onCameraRequestedSettingsChanged().
        this.exposureControlCamera?.addCallback(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME, this.requestedCameraChangedCallback as PropertyChangedCallback<Long>)
        this.exposureControlCamera?.addCallback(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY, this.requestedCameraChangedCallback as PropertyChangedCallback<Int>)
        this.focusControlCamera?.addCallback(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, this.requestedCameraChangedCallback as PropertyChangedCallback<Float>)

        // register raw picture captured handler
        this.rawPictureCamera?.addHandler(RawPictureCamera.EVENT_RAW_PICTURE_CAPTURED, this.rawPictureCapturedHandler)

        // load picture format from settings
        this.loadPictureFormatFromSettings()

        // Fields are pushed to the camera last, after the callbacks and picture format are in
        // place.
        this.syncFieldsToCamera()

        return true
    }

}
