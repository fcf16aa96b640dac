/*
 * Slow-motion video mode built on high-speed camcorders, with capture rates above 480 handled by a
 * separate super-slow-motion camcorder. Availability checking keeps one high-speed camcorder per
 * lens facing and remembers a super-slow-motion one. Resolutions come from per-rate size sets set
 * by features. A switch across the 480 boundary rebinds the camcorder inside a suspended preview.
 * While entered, zoom and custom exposure compensation are off, saving to the SD card is turned
 * off and later restored, and continuous focus is suspended during recording.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraComparators
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.HighSpeedCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SuperSlowMotionCamcorder
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.resolution.isInvalid
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.ResolutionActionItem
import com.ixlalor.camera.ui.actionpanel.isEnabled
import com.ixlalor.camera.ui.hint.FlashHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.RecordingTimerHint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeUtils

/**
 * Slow-motion capture mode.
 */
class SlowMotionCaptureMode private constructor(cameraActivity: CameraActivity) : AbstractVideoCaptureMode<HighSpeedCamcorder>(ID, HighSpeedCamcorder::class.java, cameraActivity, R.string.capture_mode_slow_motion), BuiltInCaptureMode {

    /**
     * Slow-motion capture mode builder.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, SlowMotionCaptureMode::class.java) {

        /**
         * Service mode gets no slow-motion mode: create returns null there.
         */
        override fun create(cameraActivity: CameraActivity): Component? = if (!cameraActivity.isServiceMode) SlowMotionCaptureMode(cameraActivity) else null
    }


    /**
     * TARGET_RESOLUTIONS is read from features once, when the companion loads. An unset feature
     * string is replaced by an empty string before parsing.
     */
    companion object {

        /**
         * Capture mode ID.
         */
        const val ID = "Slow-motion"

        /**
         * Most showing hint when entered slow-motion capture mode counts
         */
        private const val MAX_ENTERED_SLOW_MOTION_HINT_COUNTS = 3

        /**
         * Settings key of legacy entered slow-motion hint show counts
         */
        private const val SETTINGS_KEY_LEGACY_ENTERED_SLOW_MOTION_HINT_COUNTS = "SlowMotionHintShowCounts"

        /**
         * [.updateUI] flag for updating flash capabilities.
         */
        private const val UI_UPDATE_FLAG_FLASH_VISIBILITY = 0x100L

        /**
         * Feature for enabling flash mode action item when capturing slow-motion video.
         */
        private val FEATURE_ENABLE_FLASH_MODE_ACTION_ITEM_WHEN_CAPTURING = Feature.create("SlowMotionCaptureMode.EnableFlashModeActionItemWhenCapturing")

        /**
         * Feature to specify 120FPS slow-motion resolutions.
         */
        private val FEATURE_TARGET_RESOLUTIONS_120FPS = Feature.create("SlowMotionCaptureMode.TargetResolutions.120FPS")

        /**
         * Feature to specify 240FPS slow-motion resolutions.
         */
        private val FEATURE_TARGET_RESOLUTIONS_240FPS = Feature.create("SlowMotionCaptureMode.TargetResolutions.240FPS")

        /**
         * Feature to specify 480FPS slow-motion resolutions.
         */
        private val FEATURE_TARGET_RESOLUTIONS_480FPS = Feature.create("SlowMotionCaptureMode.TargetResolutions.480FPS")

        /**
         * Feature to specify 960FPS slow-motion resolutions.
         */
        private val FEATURE_TARGET_RESOLUTIONS_960FPS = Feature.create("SlowMotionCaptureMode.TargetResolutions.960FPS")

        /**
         * Target resolutions at different capture rate.
         */
        private val TARGET_RESOLUTIONS = mapOf<Double, Set<Size>>(
                120.0 to SizeUtils.stringToSizeList(FEATURE_TARGET_RESOLUTIONS_120FPS.getString() ?: "").toSet(),
                240.0 to SizeUtils.stringToSizeList(FEATURE_TARGET_RESOLUTIONS_240FPS.getString() ?: "").toSet(),
                480.0 to SizeUtils.stringToSizeList(FEATURE_TARGET_RESOLUTIONS_480FPS.getString() ?: "").toSet(),
                960.0 to SizeUtils.stringToSizeList(FEATURE_TARGET_RESOLUTIONS_960FPS.getString() ?: "").toSet())
    }


    // Private fields.
    private var disableContinuousFocusHandle = Handle.INVALID
    /**
     * Control interfaces of the attached camera, set on attach and cleared on detach. Each is null
     * when the camera lacks it.
     */
    private var exposureControlCamera: ExposureControlCamera? = null
    /**
     * Found asynchronously in onInitialize. SD-card handling is skipped while it is null.
     */
    private var fileManager: FileManager? = null
    /**
     * Set in onPreparePrimaryActionItems so updateFlashVisibility can enable or disable the flash
     * item.
     */
    private var flashModeActionItem: FlashModeActionItem? = null
    private var focusControlCamera: FocusControlCamera? = null
    /**
     * Records that SD-card saving was on before this mode turned it off, so pausing or releasing
     * can turn it back on.
     */
    private var isSaveMediaToSDCard: Boolean = false
    /**
     * Empty until onInitialize loads it. The SD-card code checks for empty before using it.
     */
    private var saveMediaToSDCardSettingsKey = ""
    /**
     * One high-speed camcorder per lens facing, chosen in onCheckAvailability.
     */
    private val slowMotionCamcorders = CameraLensFacingMap<HighSpeedCamcorder>()
    /**
     * Last camera in the list that offers the super-slow-motion interface. Cleared in
     * onReleaseEnteringResources.
     */
    private var superSlowMotionCamcorder: SuperSlowMotionCamcorder? = null
    /**
     * Valid while the super-slow-motion camcorder is bound by this mode.
     */
    private var superSlowMotionCamcorderBindingHandle = Handle.INVALID
    private var touch3AControl: Touch3AControl? = null
    private var whiteBalanceControlCamera: WhiteBalanceControlCamera? = null
    /**
     * Registered in onEnter and removed in onExit. Every capture-state change schedules a flash
     * visibility update.
     */
    private val videoCaptureControllerChangedCB = PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ -> this.scheduleUpdateUI(UI_UPDATE_FLAG_FLASH_VISIBILITY) }


    // Bind camcorder.
    @AccessOnDependencyThread
    override fun bindCamcorder(): Boolean {
        // check super slow motion
        val targetResolution: Resolution = this.camera?.let { selectVideoResolution(it) } ?: Resolution.INVALID
        // Binds the super-slow-motion camcorder directly only when the selected resolution is
        // above 480 and that camcorder is the current camera; otherwise the base class binds. An
        // existing binding counts as success.
        if (targetResolution.isSuperSlowMotion && this.superSlowMotionCamcorder == this.camera) {
            if (!superSlowMotionCamcorderBindingHandle.isValid) {
                val superSlowMotionCamcorder = this.superSlowMotionCamcorder ?: return false
                (superSlowMotionCamcorder as Camcorder).isEnabled = true
                // The camcorder is enabled before binding, and unbindCamcorder disables it again.
                superSlowMotionCamcorderBindingHandle = onePlusCamera.bindCamcorder(superSlowMotionCamcorder)
                return superSlowMotionCamcorderBindingHandle.isValid
            } else {
                return true
            }
        } else {
            return super.bindCamcorder()
        }
    }


    // Get default camera settings name.
    @ThreadSafe
    override val defaultCameraSettingsName: String
        get() = "slowmotion"


    // Load icon.
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? = when (usage) {
        CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_slow_motion)
        else -> null
    }


    // Called when activity state changes.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // While entering or entered, and only when an SD card is present, RUNNING turns SD-card
        // saving off after recording that it was on, and PAUSING turns it back on.
        super.onActivityStateChanged(prevState, newState)
        if (isEnteringOrEntered) {
            val sdCard = this.fileManager?.findStorage(Storage.Type.SD_CARD)
            when (newState) {
                BaseActivity.State.RUNNING -> {
                    // disable save to sd card
                    if (sdCard != null && !this.saveMediaToSDCardSettingsKey.isEmpty()
                            && this.settings.getBoolean(this.saveMediaToSDCardSettingsKey, false).also {
                                // The also block stores the setting even when it is false, so the
                                // flag matches the latest read.
                                this.isSaveMediaToSDCard = it
                            }) {
                        this.settings.set(this.saveMediaToSDCardSettingsKey, false)
                    }
                }

                BaseActivity.State.PAUSING -> {
                    // resume save to sd card
                    if (sdCard != null && !this.saveMediaToSDCardSettingsKey.isEmpty()
                            && this.isSaveMediaToSDCard) {
                        this.settings.set(this.saveMediaToSDCardSettingsKey, true)
                        this.isSaveMediaToSDCard = false
                    }
                }
                else -> {}
            }
        }
    }


    // Called when CameraComponent is attached to camera.
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Zoom stays disabled while attached, because the disable handle joins
        // cameraAttachingResources. The control interfaces below may be null. Always returns true.
        super.onAttachToCamera(camera)
        // disable Zoom
        this.cameraAttachingResources += camera.asInterface<ZoomCamera>()?.disable()
        // get ExposureControlCamera
        this.exposureControlCamera = camera.asInterface()
        // get FocusControlCamera
        this.focusControlCamera = camera.asInterface()
        // get WhiteBalanceControlCamera
        this.whiteBalanceControlCamera = camera.asInterface()
        return true
    }


    // Called when capture UI is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // The handler fills the settings intent with the back camera's slow-motion resolution,
        // resolution list, bit rates and key names. It returns without writing when there is no
        // intent, no back camcorder or no camera settings.
        super.onCaptureUILayoutReady()

        // provide slow-motion info when starting settings activity
        onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, { _, _, args ->
            val intent = args.intent ?: return@addHandler

            // get back camcorder
            val backCamcorder = this.slowMotionCamcorders[CameraInfo.LensFacing.BACK] ?: return@addHandler

            // get camera preferences
            val preferences = this.onSelectCameraSettings() ?: return@addHandler

            // create variables
            val superSlowMotionCamcorder = this.superSlowMotionCamcorder
            var resolution: Resolution?
            val resolutionList = this.onSelectVideoResolutions(backCamcorder, null)

            // load back resolution
            resolution = if (isEnteringOrEntered) {
                // While the mode is active the live selection is used; otherwise the value stored
                // in settings.
                this.selectVideoResolution(backCamcorder)
            } else {
                this.onLoadVideoResolutionFromSettings(backCamcorder, preferences)
            }

            // select default resolution
            if (resolution.isInvalid) {
                // Falls back to the default from the list. If that is also invalid, it logs and
                // writes nothing.
                resolution = this.onSelectDefaultVideoResolution(backCamcorder, resolutionList)
                if (resolution.isInvalid) {
                    Log.e(TAG, "onCaptureUILayoutReady() - Resolution is invalid : $resolution")
                    return@addHandler
                }
            }

            // prepare bit rate list
            val bitRateList: IntArray = IntArray(resolutionList.size) {
                // Rates above 480 are estimated by the super-slow-motion camcorder when there is
                // one, and all others by the back camcorder. A null estimate becomes 0. Index i
                // matches resolutionList[i].
                val res = resolutionList[it]
                (if (res.captureRate > 480 && superSlowMotionCamcorder != null)
                    superSlowMotionCamcorder.estimateBitRate(res.size, res.captureRate.toDouble(), res.videoFrameRate.toDouble())
                else
                    backCamcorder.estimateBitRate(res.size, res.captureRate.toDouble(), res.videoFrameRate.toDouble()))
                        ?: 0
            }


            /**
             * Set back slow-motion info to intent.
             */
            intent.putExtra("backSlowMotionResolution", resolution)
            intent.putParcelableArrayListExtra("backSlowMotionResolutionList", ArrayList<Resolution>(resolutionList))
            intent.putExtra("backSlowMotionBitRateList", bitRateList)
            intent.putExtra("backSlowMotionPreference", defaultCameraSettingsName)
            intent.putExtra("slowMotionResolutionSettingsKey", "Resolution.Video.Back")
        })
    }


    // Check whether capture mode can be active or not on specified cameras.
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // Returns true whenever super does. It sorts each lens facing's high-speed camcorders with
        // CameraComparators.DEFAULT and keeps the first. Cameras that are neither back nor front
        // are ignored.
        val result = super.onCheckAvailability(cameraList)
        if (!result) {
            return false
        }

        var camcorder: HighSpeedCamcorder?
        var superSlowMotionCamcorder: SuperSlowMotionCamcorder?
        val backCamcorders = ArrayList<HighSpeedCamcorder>()
        val frontCamcorders = ArrayList<HighSpeedCamcorder>()

        for (camera in cameraList) {
            // check high speed camcorder
            camcorder = camera?.asInterface<HighSpeedCamcorder>()
            if (camcorder != null) {
                if ((camera as CameraInfo).isBackCamera) {
                    backCamcorders.add(camcorder)
                } else if (camera.isFrontCamera) {
                    frontCamcorders.add(camcorder)
                }
            }

            // check super slow motion camcorder
            superSlowMotionCamcorder = camera?.asInterface()
            if (superSlowMotionCamcorder != null) {
                // When several cameras offer super-slow-motion, the last one in the list is kept.
                this.superSlowMotionCamcorder = superSlowMotionCamcorder
            }
        }

        // select back camera
        if (backCamcorders.isNotEmpty()) {
            if (backCamcorders.size > 1) {
                backCamcorders.sortWith(CameraComparators.DEFAULT)
            }
            slowMotionCamcorders[CameraInfo.LensFacing.BACK] = backCamcorders[0]
        }

        // select front camera
        if (frontCamcorders.isNotEmpty()) {
            if (frontCamcorders.size > 1) {
                frontCamcorders.sortWith(CameraComparators.DEFAULT)
            }
            slowMotionCamcorders[CameraInfo.LensFacing.FRONT] = frontCamcorders[0]
        }

        return true
    }


    // Called when CameraCompnent is detached from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Drops the control interfaces before super detaches.
        this.exposureControlCamera = null
        this.focusControlCamera = null
        this.whiteBalanceControlCamera = null
        super.onDetachFromCamera(camera)
    }


    // Called to enter this capture mode.
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // After super succeeds, it listens for capture state, disables the camera switcher and
        // custom exposure compensation, turns SD-card saving off while recording its old value,
        // and shows the light hint.
        val result = super.onEnter(prevCaptureMode, flags)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // add video capture controller callback
        this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureControllerChangedCB)

        // disable camera switcher
        this.isCameraSwitcherEnabled = false

        // disable exposure compensation
        this.enteringResources += touch3AControl?.disableCustomExposureCompensation()

        // disable save to sd card
        val sdCard = this.fileManager?.findStorage(Storage.Type.SD_CARD)
        // touch3AControl may still be null at this point. The search callback in onInitialize
        // disables compensation itself when it arrives during entering.
        if (sdCard != null && !this.saveMediaToSDCardSettingsKey.isEmpty()
                && this.settings.getBoolean(this.saveMediaToSDCardSettingsKey, false).also {
                    this.isSaveMediaToSDCard = it
                }) {
            this.settings.set(this.saveMediaToSDCardSettingsKey, false)
        }

        this.showEnteredHint()

        return result
    }


    // Called to exit this capture mode.
    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // close disable continuous focus handle
        this.disableContinuousFocusHandle = this.disableContinuousFocusHandle.close()

        // remove video capture controller callback
        this.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureControllerChangedCB)

        // Restores continuous focus and removes the capture-state listener before super exits.
        return super.onExit(nextCaptureMode, flags)
    }


    // Called when initializing.
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()

        // find components
        (this[Component.PROP_OWNER] as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java, ComponentSearchCallback<Touch3AControl> {
            // A control found while the mode is entering or entered disables compensation at once,
            // tied to enteringResources.
            this.touch3AControl = it
            if (isEnteringOrEntered) {
                this.enteringResources += it.disableCustomExposureCompensation()
            }
        })

        // find file manager
        this.saveMediaToSDCardSettingsKey = this.getString(R.string.settings_key_save_media_to_sd_card)
        // FileManager is looked up on the application rather than on the activity's component
        // owner.
        this.onePlusCamera.application.findComponent(DispatcherPriority.DEFAULT, FileManager::class.java, ComponentSearchCallback<FileManager> { this.fileManager = it })
    }


    // Prepare primary action items.
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): MutableList<ActionItem<*>> {
        // prepare action items
        val actionItems = ArrayList<ActionItem<*>>()

        // add flash action item
        (this.camera?.asInterface<FlashCamera>() as FlashCamera?)?.also {
            // Added only when the camera has a flash interface. The item is also kept for
            // updateFlashVisibility. Order: flash, then resolution.
            FlashModeActionItem(this.onePlusCamera, it).apply {
                actionItems += this
                this@SlowMotionCaptureMode.flashModeActionItem = this
            }
        }

        // add resolution action item
        actionItems += ResolutionActionItem(this.onePlusCamera, MediaType.VIDEO)

        return actionItems
    }


    // Prepare top hints.
    @AccessOnDependencyThread
    override fun onPrepareTopHints(): MutableList<Hint> {
        // The flash hint needs a flash interface, and the recording timer hint needs only a
        // camera. Without a camera the list is empty.
        val hints = ArrayList<Hint>()
        this.onePlusCamera.let { cameraActivity ->
            this.camera?.let { camera ->
                // flash hint
                camera.asInterface<FlashCamera>()?.let {
                    hints += FlashHint(cameraActivity, Hint.Role.NORMAL, it)
                }
                // recording timer hint
                hints += RecordingTimerHint(this.onePlusCamera)
            }
        }
        return hints
    }


    // Called to release resources used before entering other capture mode.
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        // Forgets the super-slow-motion camcorder and closes its binding. onCheckAvailability has
        // to run again to find it.
        this.superSlowMotionCamcorder = null

        // close super slow motion camcorder binding
        this.superSlowMotionCamcorderBindingHandle = this.superSlowMotionCamcorderBindingHandle.close()

        // resume save to sd card
        val sdCard = this.fileManager?.findStorage(Storage.Type.SD_CARD)
        // Turns SD-card saving back on if this mode turned it off.
        if (sdCard != null && this.isSaveMediaToSDCard) {
            this.settings.set(this.saveMediaToSDCardSettingsKey, true)
            this.isSaveMediaToSDCard = false
        }

        super.onReleaseEnteringResources(flags)
    }


    // Select camera for capture mode.
    @AccessOnDependencyThread
    override fun onSelectCamera(resolution: Resolution, lensFacing: CameraInfo.LensFacing): Camera? = if (resolution.isSuperSlowMotion && this.superSlowMotionCamcorder?.lensFacing == lensFacing) {
        // Resolutions above 480 use the super-slow-motion camcorder only when its lens facing
        // matches. Otherwise the high-speed camcorder for that facing is used, or null if there is
        // none.
        this.superSlowMotionCamcorder
    } else {
        this.slowMotionCamcorders[lensFacing]
    }


    // Called to select resolutions for video recording.
    @AccessOnDependencyThread
    override fun onSelectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?): MutableList<Resolution> {
        // For each configured rate, adds every size the camera reports at that rate that is also
        // in the configured set, with 30 fps output. E.g. rate 240 with set {1280x720} and camera
        // sizes {1280x720, 1920x1080} adds 1280x720 at 240. The result uses Resolution's natural
        // order.
        val result = ArrayList<Resolution>()
        for (entry in TARGET_RESOLUTIONS) {
            val captureRate = entry.key
            val sizeSet = entry.value

            camera.asInterface<SuperSlowMotionCamcorder>()?.let { sc ->
                sc.peekVideoSizes(captureRate)?.forEach {
                    if (sizeSet.contains(it)) {
                        result += Resolution(it, captureRate, 30.0)
                    }
                }
            }

            camera.asInterface<HighSpeedCamcorder>()?.let { cc ->
                cc.peekVideoSizes(captureRate)?.forEach {
                    if (sizeSet.contains(it)) {
                        result += Resolution(it, captureRate, 30.0)
                    }
                }
            }

        }
        result.sort()
        return result
    }


    // Switch to video resolution.
    @AccessOnDependencyThread
    override fun onSwitchToVideoResolution(resolution: Resolution): Boolean {
        // Crossing the 480 boundary in either direction unbinds and rebinds inside a suspended
        // preview, and an invalid suspend handle fails the switch. Changes on the same side go
        // straight to super.
        val curResolution = this.resolutionManager?.videoResolution ?: Resolution.INVALID

        if (curResolution.isSuperSlowMotion != resolution.isSuperSlowMotion) {
            if (onePlusCamera.suspendCameraPreview {
                this.unbindCamcorder()
                this.bindCamcorder()
                return@suspendCameraPreview OperationResult.SUCCEEDED
            }.isInvalid) {
                Log.e(TAG, "onSwitchToVideoResolution() - Failed to switch between super-slow-motion")
                return false
            }
        }

        return super.onSwitchToVideoResolution(resolution)
    }


    // Called when updating UI with specified changes.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // Only the flash flag is handled here; the other flags go to super.
        if ((updateFlags and UI_UPDATE_FLAG_FLASH_VISIBILITY) != 0L) {
            this.updateFlashVisibility()
        }
        super.onUpdateUI(updateFlags)
    }


    // Called when video capture state changed.
    @AccessOnDependencyThread
    override fun onVideoCaptureStateChanged(prevState: VideoCaptureController.CaptureState, newState: VideoCaptureController.CaptureState) {
        // Continuous focus is disabled when recording starts and restored on READY. The handle
        // check keeps it from being disabled twice.
        super.onVideoCaptureStateChanged(prevState, newState)

        // update state
        when (newState) {
            VideoCaptureController.CaptureState.STARTING -> {
                if (this.disableContinuousFocusHandle.isInvalid) {
                    this.disableContinuousFocusHandle = this.focusControlCamera?.disableContinuousFocus() ?: Handle.INVALID
                }
            }
            VideoCaptureController.CaptureState.READY -> {
                this.disableContinuousFocusHandle = this.disableContinuousFocusHandle.close()
            }
            else -> {
            }
        }
    }


    // Show hint that indicates slow-motion need to record under high brightness
    @AccessOnDependencyThread
    private fun showEnteredHint() {
        // The toast shows at most 3 times across entries, counted in settings. E.g. a stored count
        // of 2 shows it and stores 3, and after that it stops.
        val hintShowCounts = this.settings.getInt(SETTINGS_KEY_LEGACY_ENTERED_SLOW_MOTION_HINT_COUNTS)
        if (hintShowCounts < MAX_ENTERED_SLOW_MOTION_HINT_COUNTS) {
            this.onePlusCamera.showToast(this.getString(R.string.slow_motion_recording_light_environment_hint))
            this.settings.set(SETTINGS_KEY_LEGACY_ENTERED_SLOW_MOTION_HINT_COUNTS, hintShowCounts + 1)
        }
    }


    // Get sorting index of this capture mode.
    @ThreadSafe
    override val sortingIndex: Int
        get() = 80


    // Unbind to Camcorder
    @AccessOnDependencyThread
    override fun unbindCamcorder(): Boolean {
        // Closes the super-slow-motion binding and disables that camcorder before the base class
        // unbinds.
        this.superSlowMotionCamcorderBindingHandle = this.superSlowMotionCamcorderBindingHandle.close()
        this.superSlowMotionCamcorder?.let {
            (it as Camcorder).isEnabled = false
        }
        return super.unbindCamcorder()
    }


    // Update flash capabilities.
    @AccessOnDependencyThread
    private fun updateFlashVisibility() {
        // Unless the feature allows flash changes while capturing, the flash item is disabled
        // during recording and enabled otherwise.
        val isCapturing = this.videoCaptureController.isCapturing
        if (FEATURE_ENABLE_FLASH_MODE_ACTION_ITEM_WHEN_CAPTURING.isFalse) {
            this.flashModeActionItem?.isEnabled = !isCapturing
        }
    }
}

/**
 * Only rates strictly above 480 count: 960 does, 480 does not.
 */
@ThreadSafe
private val Resolution.isSuperSlowMotion: Boolean
        get() = captureRate > 480
