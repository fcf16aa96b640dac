package com.ixlalor.camera.capturemode

import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.OPPhotoSavingTask
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.CountDownTimerActionItem
import com.ixlalor.camera.ui.actionpanel.ResolutionActionItem
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.camera.widget.LevelView
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.view.MotionEventArgs
import com.ixlalor.widget.RotatableLayout
import java.time.Duration

class ManualCaptureMode
/**
 * Initialize new ManualCaptureMode instance.
 */
internal constructor(): AbstractPhotoCaptureMode(), BuiltInCaptureMode {


    // Property.
    companion object {
        /**
         * Read-only property for indicating whether knob views are visible or not.
         */
        private val PROP_IS_KNOB_VISIBLE: PropertyKey<Boolean> = BaseType.registerProperty("IsKnobVisible", Boolean::class.java, false)

        /**
         * Feature for indicating after how long should the knob view collapse automatically.
         */
        private val FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS: Feature = BuildConfig.FEATURE_SET_MANUAL_CAPTURE_MODE + "/auto_collapse_knob_timeout"
    }


    /**
     * key for retrieving color temperature from settings.
     */
    private val SETTINGS_KEY_COLOR_TEMPERATURE = "ColorTemperature"

    /**
     * key for retrieving custom count-down timer from settings.
     */
    private val SETTINGS_KEY_COUNT_DOWN_TIMER = "ManualCountDownTimer"


    /**
     * Custom settings for quick loading saved settings.
     */
    enum class CustomSettingsKey {
        DEFAULT, SETTINGS_1, SETTINGS_2
    }


    // Private fields.

    private var fileManager: FileManager? = null

    /**
     * histogram view.
     */
    private var histogramView: HistogramView? = null

    private var histogramViewContainer: View? = null

    /**
     * Level view.
     */
    private var levelView: LevelView? = null

    /**
     * Control panel for manual capture mode.
     */
    private var manualCaptureControlPanel: ManualCaptureControlPanel? = null

    /**
     * Current selected camera for manual capture mode.
     */
    private var selectedCamera: Camera? = null

    /**
     * Touch 3A control.
     */
    private var touch3AControl: Touch3AControl? = null

    /**
     * ZoomControl.
     */
    private var zoomControl: ZoomControl? = null


    /**
     * Knob view state.
     */
    private var knobViewState: KnobView.State? = null


    internal lateinit var clearControlModeOperation: UniqueDispatcherOperation


    /**
     * Callback to handle change of device orientation.
     */
    private val deviceOrientationChangedCallback = PropertyChangedCallback<Double> { _, _, e ->

        val orientation = e.newValue.toFloat()
        // A NaN orientation is skipped so the level view keeps its last angle rather than taking a
        // NaN rotation.
        if (!orientation.isNaN())
            // The level view is turned opposite to the device orientation; a device at 30 degrees
            // sets -30 so the level line stays aligned with the horizon.
            levelView?.orientation = (-orientation)

    }


    /**
     * Callback to handle touch event.
     */
    private val touchEventHandler = EventHandler<MotionEventArgs> { _, _, _ ->
        if (knobViewState != KnobView.State.ROTATING)
            // auto hide knob views
            setReadOnly(PROP_IS_KNOB_VISIBLE, false)
    }


    /**
     * Callback for responding to the count-down timer started property.
     */
    private val countDownTimerStartedCallback = PropertyChangedCallback<Boolean> { _, _, _ ->
        scheduleUpdateUI(256L)
    }


    /**
     * Callback for responding to the capture state property.
     */
    private val captureStateChangedCallback = PropertyChangedCallback<PhotoCaptureController.CaptureState> { _, _, _ ->
        scheduleUpdateUI(256L)
    }


    /**
     * Callback for responding to the shutter state property.
     */
    private val shutterStateChangedCallback = PropertyChangedCallback<Camera.ShutterState> { _, _, _ ->
        scheduleUpdateUI(256L)
    }


    /**
     * Callback when entering mode.
     * @param prevCaptureMode Mode exited previously.
     * @param flags Action flags.
     */
    @AccessOnDependencyThread
    override fun onEntered(prevCaptureMode: CaptureMode?, flags: Int) {
        enteringResources.plusAssign(touch3AControl?.enableSeparated3A())
        enteringResources.plusAssign(zoomControl?.hide(1))

        enteringResources.plusAssign(touch3AControl?.disable3ALock())

        onePlusCamera.addCallback(OnePlusCamera.PROP_DEVICE_ORIENTATION, deviceOrientationChangedCallback)
        onePlusCamera.addHandler(OnePlusCamera.EVENT_TOUCH, touchEventHandler)

        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownTimerStartedCallback)
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCallback)
        photoCaptureController.addCallback(PhotoCaptureController.PROP_SHUTTER_STATE, shutterStateChangedCallback)

        // add listener for handle touch events
        onePlusCamera.addHandler(OnePlusCamera.EVENT_TOUCH, EventHandler(::onTouchEvent))


        scheduleUpdateUI(256L)
    }

    /**
     * Call when exiting mode.
     * @param nextCaptureMode Upcoming new capture mode.
     * @param flags Action flags.
     */
    @AccessOnDependencyThread
    override fun onExited(nextCaptureMode: CaptureMode?, flags: Int) {

        manualCaptureControlPanel?.setCamera(null)

        onePlusCamera.removeCallback(OnePlusCamera.PROP_DEVICE_ORIENTATION, deviceOrientationChangedCallback)
        onePlusCamera.removeHandler(OnePlusCamera.EVENT_TOUCH, touchEventHandler)
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownTimerStartedCallback)
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCallback)
        photoCaptureController.removeCallback(PhotoCaptureController.PROP_SHUTTER_STATE, shutterStateChangedCallback)

        // remove listener for handle touch events
        onePlusCamera.removeHandler(OnePlusCamera.EVENT_TOUCH, EventHandler(::onTouchEvent))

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
        // Only the camera held in selectedCamera passes; while it is null every camera is
        // rejected, even those the base filter accepts.
        return super.onFilterCamera(camera, flags) && camera == selectedCamera
    }

    /**
     * Called to initialize instance.
     */
    @AccessOnDependencyThread
    protected override fun onInitialize() {
        super.onInitialize()

        // find Touch 3A control
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java) { result ->
            touch3AControl = result
            // This component may be found after the mode is already entering, so separated 3A is
            // enabled here too; the handle joins enteringResources like the one taken in
            // onEntered.
            if (this@ManualCaptureMode.isEnteringOrEntered)
                enteringResources.plusAssign(touch3AControl?.enableSeparated3A())
        }

        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(
                DispatcherPriority.DEFAULT, ZoomControl::class.java) { result ->
            zoomControl = result
            // The zoom control is hidden late only when the mode is fully entered, unlike the
            // touch 3A check above, which also covers the entering state.
            if (this@ManualCaptureMode.isEntered)
                enteringResources.plusAssign(result.hide(1))
        }

        // update UI when default count-down duration changes
        photoCaptureController.addCallback(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, PropertyChangedCallback<Duration> { _, _, _ ->
            if (isEnteringOrEntered)
                // Default count-down changes are ignored while the mode is inactive; this callback
                // is added once at initialization and is not removed in onExited.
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
            // Knob events arriving after exit must not change knob visibility or reschedule the
            // auto-collapse operation.
            return

        // update state
        knobViewState = newState
        // The when block handles state-specific timers, and the checks after it apply visibility
        // and finish-rotation rules, so one change can run both parts.
        when (newState) {
            KnobView.State.COLLAPSED -> {
                // cancel auto collapse
                clearControlModeOperation.cancel()

                // A collapsed knob clears the visible flag and fades the level view back in over
                // 150 ms; the running animation is cancelled first so the two fades do not fight.
                setReadOnly(PROP_IS_KNOB_VISIBLE, false)
                levelView?.animate()?.cancel()
                levelView?.animate()?.alpha(1f)?.setDuration(150)?.start()

            }
            KnobView.State.ROTATING -> {
                // cancel auto collapse
                clearControlModeOperation.cancel()
            }
            KnobView.State.EXPANDED -> {

                // A missing or non-positive feature value, default -1, turns auto-collapse off; a
                // value such as 3000 reschedules clearControlModeOperation with that delay,
                // replacing any pending run.
                val delay = FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS.getLong(-1)
                if (delay > 0)
                    clearControlModeOperation.reschedule(delay)
            }
            else -> {}
        }

        // knob visible, hide level view
        if (newState != KnobView.State.COLLAPSED) {
            // Any state except COLLAPSED, including ROTATING, counts as knob visible and fades the
            // level view out.
            setReadOnly(PROP_IS_KNOB_VISIBLE, true)
            levelView?.animate()?.cancel()
            levelView?.animate()?.alpha(0f)?.setDuration(150)?.start()
        }

        // rotation finished
        if (oldState == KnobView.State.ROTATING) {
            // When rotation ends the auto-collapse timer is restarted, because it was cancelled
            // when ROTATING began.
            val delay = FEATURE_DURATION_AUTO_COLLAPSE_KNOB_VIEWS.getLong(-1)
            if (delay > 0)
                clearControlModeOperation.reschedule(delay)

            // Camera values are synced only after rotation ends, not at each step of the turn,
            // then the UI is refreshed.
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
        when {
            // The DEFAULT slot uses the base class storage; custom slots keep timers under
            // separate Back and Front keys.
            this@ManualCaptureMode.getCustomSettingsKey() == CustomSettingsKey.DEFAULT -> return super.onLoadCountDownTimerFromSettings(camera)
            // A custom slot without a stored color temperature counts as never saved, so null is
            // returned instead of a zero timer.
            !settings.contains(SETTINGS_KEY_COLOR_TEMPERATURE) -> return null
            else -> {
                val seconds: Long
                if (camera.lensFacing == CameraInfo.LensFacing.BACK)
                    seconds = settings.getLong("$SETTINGS_KEY_COUNT_DOWN_TIMER.Back")
                else if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
                    seconds = settings.getLong("$SETTINGS_KEY_COUNT_DOWN_TIMER.Front")
                else
                    seconds = 0
                // Negative stored values are clamped, so -5 becomes a zero-second timer; lenses
                // that are neither BACK nor FRONT always get zero.
                return Duration.ofSeconds(maxOf(0, seconds))
            }
        }
    }

    /**
     * Called to prepare action items which will be displayed on primary quick settings area.
     */
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): List<ActionItem<*>>? {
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
        histogramView?.updateFrame(frame)
    }

    /**
     * RAW picture captured.
     * @param e Event data.
     */
    @AccessOnDependencyThread
    private fun onRawPictureCaptured(e: ImageCaptureEventArgs) {
        // The event is dropped if no capture handle is active, since the saving task needs one.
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
        if (photoCaptureController.isSavingMediaToSDCardEnabled)
        {
            // If SD card saving is enabled but no SD card storage is found, the picture falls back
            // to internal storage rather than being lost.
            val sdcardStorage = fileManager.findStorage(Storage.Type.SD_CARD)
            if (sdcardStorage != null) {
                savingTask = OPPhotoSavingTask(application, sdcardStorage, captureHandle, e.imageId, e.image, e.summary)
            } else {
                savingTask = OPPhotoSavingTask(application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary)
            }
        } else {
            savingTask = OPPhotoSavingTask(application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary)
        }
        // An invalid handle from saveMedia is only logged; the capture goes on without a retry.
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
        super.onRotationChanged(prevRotation, rotation)

        // The histogram container is rotated at once, then the RotatableLayout path sets the final
        // layout rotation when the rotation callback runs.
        rotateHistogramContainer(rotation)
        val container = histogramViewContainer
        if (container is RotatableLayout) {
            rotateLayout(container, rotation) { _, _ ->
                container.setLayoutRotation(rotation)
                // Two UI refreshes are queued with different values, one at 2048 and one at 8192,
                // so the update runs again later once the layout rotation settles.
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
        // Custom slots refuse to save the timer, so timer changes made while one is loaded never
        // overwrite its stored values.
        return if (this@ManualCaptureMode.getCustomSettingsKey() == CustomSettingsKey.DEFAULT) super.onSaveCountDownTimerToSettings(camera, timer) else false
    }

    /**
     * Called to save photo resolution to persistent settings.
     * @param camera Target camera.
     * @param resolution Photo resolution.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected override fun onSavePhotoResolutionToSettings(camera: Camera, resolution: Resolution?): Boolean {
        // When the FullPictureSizeCamera simple feature camera is enabled the resolution is not
        // saved, keeping that camera's size out of persistent settings.
        if (isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java))
            return false
        return super.onSavePhotoResolutionToSettings(camera, resolution)
    }

}
