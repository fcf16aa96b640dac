/*
 * Runs the bokeh photo capture mode: for each lens facing it picks the bokeh-capable camera with
 * the most lenses, turns bokeh on for the attached camera, and keeps HDR and per-facing face
 * beauty settings in step with the camera. onCheckAvailability fills bokehCameras, and
 * onFilterCamera then accepts only those cameras. onAttachToCamera registers zoom and bokeh-state
 * callbacks, and onDetachFromCamera removes them. Those callbacks only schedule UI work or take
 * and release a shot-to-shot handle. The zoom switcher view is inflated lazily in setupUI, which
 * needs the mode to be entering or entered and the capture layout to be ready, so both onEnter and
 * onCaptureUILayoutReady call it.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewStub
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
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
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.hdrMode
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isBokehActive
import com.ixlalor.camera.next.hardware.isFaceBeautySupported
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.hardware.strength
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.CountDownTimerActionItem
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.util.Feature
import java.util.ArrayList

/**
 * Built-in photo capture mode with a private constructor, so instances come only from Builder,
 * which is created on demand.
 */
class BokehCaptureMode private constructor(activity: CameraActivity) : AbstractPhotoCaptureMode(ID, activity, R.string.capture_mode_bokeh), BuiltInCaptureMode {
    @ThreadSafe
    override val defaultCameraSettingsName: String = "bokeh"
    @ThreadSafe
    override val sortingIndex: Int = 20
    /**
     * Root view inflated once from the bokeh ViewStub in setupUI. After that it is only shown or
     * hidden, never inflated again.
     */
    private var baseView: View? = null
    /**
     * The attached camera's BokehCamera interface, set in onAttachToCamera and cleared in
     * onDetachFromCamera. It is null when the attached camera does not expose that interface, and
     * every reader checks for that.
     */
    private var bokehCamera: BokehCamera? = null
    /**
     * Holds at most one camera per lens facing, the one with the most lenses seen so far.
     * onCheckAvailability fills it and onFilterCamera reads it.
     */
    private val bokehCameras = CameraLensFacingMap<BokehCamera>()
    /**
     * Reacts to bokeh state changes on the attached camera. While bokeh is active it holds a
     * handle that disables continuous shot-to-shot; otherwise it stores back whatever close()
     * returns for that handle.
     */
    private val bokehStateChangedCB = object : PropertyChangedCallback<BokehCamera.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<BokehCamera.State>,
                                       args: PropertyChangeEventArgs<BokehCamera.State>) {
            val bokehCamera = this@BokehCaptureMode.bokehCamera
            if (bokehCamera != null && bokehCamera.isBokehActive) {
                // The isInvalid check means repeated state changes while bokeh stays active take
                // only one handle, and the FEATURE_DISABLE_SHOT_TO_SHOT switch can turn this off
                // entirely.
                if (FEATURE_DISABLE_SHOT_TO_SHOT.isTrue && this@BokehCaptureMode.disableShotToShotHandle.isInvalid)
                    this@BokehCaptureMode.disableShotToShotHandle = this@BokehCaptureMode.photoCaptureController.disableContinuousShotToShot()
            } else
                this@BokehCaptureMode.disableShotToShotHandle = this@BokehCaptureMode.disableShotToShotHandle.close()
        }
    }
    /**
     * Lazy, so the resource string is looked up on first use rather than at construction.
     */
    private val settingsKeyIsHdrEnabled: String by lazy { getString(R.string.settings_key_is_hdr_enabled) }
    /**
     * Handle.INVALID means no shot-to-shot suppression is held. It is released both by the state
     * callback and in onExit.
     */
    private var disableShotToShotHandle: Handle = Handle.INVALID
    private var zoomSwitcher: ZoomSwitcher? = null
    /**
     * Only schedules a zoom switcher refresh, so the switcher is rebuilt later in onUpdateUI
     * rather than inside the property callback.
     */
    private val zoomChangedCB = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>,
                                       args: PropertyChangeEventArgs<Float>) {
            scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
        }
    }

    /**
     * Settings keys, UI flag and feature switches shared by every instance.
     */
    companion object {
        /** Identifier of bokeh capture mode  */
        const val ID: String = "Bokeh"

        // Private settings keys.
        private const val SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_BACK = "BokehFaceBeauty.isActivate.BACK"
        /**
         * The legacy keys are read only by onUpgradeSettings, which moves their values to the new
         * keys below.
         */
        private const val SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_FRONT = "BokehFaceBeauty.isActivate.FRONT"
        /**
         * Per-facing flag that says whether face beauty is on. It is written by
         * syncFaceBeautyStateToSettings and read by onSyncFaceBeautyLevelFromSettings.
         */
        private const val SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_BACK = "BokehCaptureMode.IsFaceBeautyEnabled.Back"
        private const val SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_FRONT = "BokehCaptureMode.IsFaceBeautyEnabled.Front"
        /**
         * Per-facing stored beauty level. When it reads back as 0, the camera's default step is
         * used instead.
         */
        private const val SETTINGS_KEY_FACE_BEAUTY_STEP_BACK = "BokehCaptureMode.FaceBeautyStep.Back"
        private const val SETTINGS_KEY_FACE_BEAUTY_STEP_FRONT = "BokehCaptureMode.FaceBeautyStep.Front"

        // UI update flags.
        private const val UI_UPDATE_FLAG_ZOOM_SWITCHER: Long = 0x100

        // Features.
        private val FEATURE_ENABLE_OIS: Feature = Feature.create("BokehCaptureMode.EnableOis")
        /**
         * When true, an active bokeh state disables continuous shot-to-shot capture through
         * bokehStateChangedCB.
         */
        private val FEATURE_DISABLE_SHOT_TO_SHOT: Feature = Feature.create("BokehCaptureMode.DisableShotToShot")
        /**
         * Its integer value indexes supportedDiscreteZoomFactors in onResetToDefaultZoom when
         * there is more than one factor.
         */
        private val FEATURE_DEFAULT_ZOOM_INDEX: Feature = Feature.create("BokehCaptureMode.DefaultZoomIndex")
    }

    /**
     * Returns false and does not write the resolution to settings.
     */
    @AccessOnDependencyThread
    override fun onSavePhotoResolutionToSettings(camera: Camera, resolution: Resolution?): Boolean {
        return false
    }

    /**
     * Returns null and does not read a resolution from settings.
     */
    @AccessOnDependencyThread
    override fun onLoadPhotoResolutionFromSettings(camera: Camera, candidates: List<Resolution>): Resolution? {
        return null
    }

    /**
     * Supplies no custom message when flash is disabled.
     */
    @AccessOnDependencyThread
    override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? {
        return null
    }

    /**
     * Builder registered at ON_DEMAND priority, so the mode is created only when requested.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, BokehCaptureMode::class.java) {
        override fun create(cameraActivity: CameraActivity): Component? {
            // Returns null in service mode, so no bokeh mode exists there.
            return if (!cameraActivity.isServiceMode) BokehCaptureMode(cameraActivity) else null
        }
    }

    /**
     * Initialize new BokehCaptureMode instance.
     * @param activity Camera activity.
     */
    init {
        // register settings keys
        Settings.addPrivateKey(SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_BACK)
        // The legacy keys are registered as private too, so onUpgradeSettings can still read and
        // clear them.
        Settings.addPrivateKey(SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_FRONT)
        Settings.addPrivateKey(SETTINGS_KEY_FACE_BEAUTY_STEP_BACK)
        Settings.addPrivateKey(SETTINGS_KEY_FACE_BEAUTY_STEP_FRONT)

        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_BACK)
        Settings.addPrivateKey(SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_FRONT)
    }

    /**
     * Called to load icon for current capture mode for given usage.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        // Only the capture modes panel has an icon. Every other usage gets null.
        when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> return this.getDrawable(R.drawable.capture_modes_panel_icon_bokeh)
            else -> return null
        }
    }


    /**
     * Called when state of owner activity changed.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // The base class handles the state change first. HDR is re-read only when the mode is
        // active and the camera list is ready.
        super.onActivityStateChanged(prevState, newState)
        if (!isEnteringOrEntered || !this.isCameraListReady) {
            return
        }
        // update HDR from settings
        if (newState == BaseActivity.State.RESUMING) {
            // Re-reads the HDR setting on each resume so that the primary and bokeh cameras match
            // the stored value.
            this.updateHdrFromSettings()
        }
    }

    /**
     * Called when action item being clicked.
     */
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        // The base class handles the click first. Face beauty is then handled only when the
        // current camera exposes BokehCamera.
        super.onActionItemClick(item)
        val camera = this.camera
        val bokehCamera = camera?.asInterface(BokehCamera::class.java)
        if (bokehCamera != null) {
            // Items carrying a BeautyLevel come from the front camera's level group, and the level
            // is applied only on a front camera.
            if (item.data is BokehCamera.BeautyLevel) {
                if (bokehCamera.isFrontCamera) {
                    bokehCamera.faceBeautyStep = item.data as BokehCamera.BeautyLevel
                    this.syncFaceBeautyStateToSettings()
                }
            } else if (bokehCamera.isBackCamera && item is FaceBeautyActionItem) {
                // On the back camera the single face beauty item acts as a toggle. Level 0
                // switches to the camera's default step, and any other level, for example 3,
                // switches back to 0. The result is then saved for the back facing.
                bokehCamera.faceBeautyStep = if (bokehCamera.faceBeautyStep.level == 0) bokehCamera.defaultFaceBeautyStep else BokehCamera.BeautyLevel(0)
                this.syncFaceBeautyStateToSettings()
            }
        }
    }

    /**
     * Called when attach to camera.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Calls the base class first, then turns bokeh on with the camera's default strength and
        // subscribes to zoom and bokeh state.
        super.onAttachToCamera(camera)
        val bokehCamera = camera.asInterface(BokehCamera::class.java)
        val hdrCamera = camera.asInterface(HdrCamera::class.java)
        if (bokehCamera != null) {
            bokehCamera.mode = BokehCamera.Mode.ON
            bokehCamera.strength = bokehCamera.defaultStrength
            bokehCamera.addCallback(BokehCamera.PROP_ZOOM, this.zoomChangedCB)
            bokehCamera.addCallback(BokehCamera.PROP_STATE, this.bokehStateChangedCB)
        }
        // Stored even when null, so a camera without bokeh support clears any earlier reference.
        this.bokehCamera = bokehCamera
        if (hdrCamera != null) {
            // HDR starts at AUTO here, but updateHdrFromSettings below may switch it to OFF if the
            // stored setting is false.
            hdrCamera.setMode(HdrCamera.Mode.AUTO)
        }
        // Refreshes the zoom switcher for the newly attached camera's zoom factors. The method
        // always reports success.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
        this.updateHdrFromSettings()
        return true
    }

    /**
     * Called when capture UI layout is ready.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // Covers the case where the mode was entered before the layout existed, since setupUI
        // returns early until both conditions hold.
        super.onCaptureUILayoutReady()
        this.setupUI()
    }

    /**
     * Called to check whether camera is available or not for capture mode.
     */
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // check super
        if (!super.onCheckAvailability(cameraList)) {
            // Fails straight away if the base class check fails, before any bokeh camera is
            // recorded.
            return false
        }

        // check camera, always use camera with max lens count
        for (cam in this.cameraList) {
            // Skips null entries and cameras without the BokehCamera interface.
            val bokehCamera = cam?.asInterface(BokehCamera::class.java) ?: continue
            val currentInstance = this.bokehCameras[bokehCamera.lensFacing]
            if (currentInstance != null) {
                // A null lens count counts as 1. For example, a back camera with 2 lenses replaces
                // one whose count is null, while a tie keeps the camera found first.
                val lensCountA = bokehCamera.lensCount ?: 1
                val lensCountB = currentInstance.lensCount ?: 1
                if (lensCountA > lensCountB)
                    this.bokehCameras.put(bokehCamera.lensFacing, bokehCamera)
            } else {
                this.bokehCameras.put(bokehCamera.lensFacing, bokehCamera)
            }
        }

        // log
        for (facing in bokehCameras.keys) {
            val camera = this.bokehCameras[facing]
            Log.d(TAG, "onCameraListReady() - $facing Bokeh camera: " + camera)
        }

        // complete
        return !this.bokehCameras.isEmpty()
    }

    /**
     * Called when detach from camera.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Unsubscribes both callbacks before turning bokeh off, so neither fires for a camera this
        // mode no longer owns. The base class is then called last.
        this.bokehCamera?.let {
            it.removeCallback(BokehCamera.PROP_ZOOM, this.zoomChangedCB)
            it.removeCallback(BokehCamera.PROP_STATE, this.bokehStateChangedCB)
            it.mode = BokehCamera.Mode.OFF
        }
        this.bokehCamera = null
        super.onDetachFromCamera(camera)
    }

    /**
     * Called when entering this capture mode.
     */
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // setupUI may return early here if the capture layout is not ready yet.
        super.onEnter(prevCaptureMode, flags)
        this.setupUI()
        // The temperature-based capture block is added to enteringResources rather than stored in
        // a field of this class.
        this.enteringResources += this.photoCaptureController.disableCapturingWhenHighDeviceTemperature()
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when exiting current capture mode.
     */
    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // Hides the bokeh views and releases any shot-to-shot handle, since the state callback may
        // not run again before the camera is detached.
        super.onExit(nextCaptureMode, flags)
        this.hide(this.baseView, 0)
        this.disableShotToShotHandle = this.disableShotToShotHandle.close()
        return OperationResult.SUCCEEDED
    }

    /**
     * Check camera for capture mode.
     */
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // use camera with max lens count
        val currentInstance = this.bokehCameras[camera.lensFacing]
        // Only the camera recorded for that lens facing passes. A facing with no entry gives null,
        // which never equals the camera.
        return currentInstance == camera
    }

    /**
     * Called when error of taking photo capture changed.
     */
    @AccessOnDependencyThread
    override fun onPhotoCaptureErrorChanged(error: PhotoCaptureController.CaptureError) {
        when (error) {
            // Only the high-temperature error shows a toast. Every other error is ignored.
            PhotoCaptureController.CaptureError.HIGH_DEVICE_TEMPERATURE -> this.onePlusCamera.showToast(this.getString(R.string.error_high_temperature))
            else -> {
                // Do nothing.
            }
        }
    }

    /**
     * Get list of primary action items.
     */
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): List<ActionItem<*>> {
        // The count-down timer item is always added first.
        val actionItems = ArrayList<ActionItem<*>>()

        Log.d(TAG, "onPreparePrimaryActionItems() - Prepare action items")

        actionItems.add(CountDownTimerActionItem(this.onePlusCamera))

        // face beauty
        val camera = this.camera?.asInterface(BokehCamera::class.java)
        if (camera != null && camera.isFaceBeautySupported) {
            // The back camera gets the single toggle item and the front camera gets the level
            // group, which matches the two branches in onActionItemClick.
            val faceBeautyActionItem = if (camera.isBackCamera) FaceBeautyActionItem(this.onePlusCamera, camera) else FaceBeautyActionItemGroup(this.onePlusCamera, camera)
            actionItems.add(faceBeautyActionItem)
        }

        return actionItems
    }

    /**
     * Get top capture hints.
     */
    @AccessOnDependencyThread
    override fun onPrepareTopHints(): List<Hint> {
        // The bokeh state and suggestion hints are shown only for a back bokeh camera. Otherwise
        // the list is empty.
        val hints = ArrayList<Hint>()
        val cameraActivity = this.onePlusCamera
        val bokehCamera = this.bokehCamera
        if (bokehCamera != null && bokehCamera.isBackCamera) {
            hints.add(BokehStateHint(cameraActivity, bokehCamera))
            hints.add(BokehSuggestionHint(cameraActivity, bokehCamera))
        }
        return hints
    }

    /**
     * Called to reset current zoom value.
     */
    @AccessOnDependencyThread
    override fun onResetToDefaultZoom(camera: Camera) {
        // A single factor is used directly. With several factors the feature value picks the
        // index; for example, factors [1.0, 2.0] with index 1 give 2.0. An empty list leaves the
        // zoom unchanged. Without a bokeh camera the base class resets the zoom.
        val bokehCamera = this.bokehCamera
        if (bokehCamera != null) {
            val factors = bokehCamera.supportedDiscreteZoomFactors
            if (factors.size == 1) {
                bokehCamera.zoom = factors[0]
            } else if (factors.size > 1) {
                bokehCamera.zoom = factors[FEATURE_DEFAULT_ZOOM_INDEX.getInt()]
            }
        } else
            super.onResetToDefaultZoom(camera)
    }

    /**
     * Called when window rotation changed.
     */
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)
        // Passes the activity's window rotation and the new rotation to the switcher so its icons
        // turn with the device.
        this.zoomSwitcher?.onRotationChanged(this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation)
    }

    /**
     * Called to select SimpleFeatureCamera interfaces which need to be called enablePreviewCallback().
     * @param selectedInterfaces List of interface class to put selected interface classes.
     */
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        // Face detection and MFNR are always added. OIS is added only behind its feature switch,
        // and blurless only on the front camera.
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        selectedInterfaces.add(FaceDetectionCamera::class.java)
        selectedInterfaces.add(MfnrCamera::class.java)
        if (FEATURE_ENABLE_OIS.isTrue) {
            selectedInterfaces.add(OisCamera::class.java)
        }
        if (this.camera?.isFrontCamera == true) {
            selectedInterfaces.add(BlurlessCamera::class.java)
        }

    }

    /**
     * Called to update UI.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // zoom switcher
        if (updateFlags and UI_UPDATE_FLAG_ZOOM_SWITCHER != 0L) {
            // Tested with a bitwise AND, so this flag can be combined with the base class flags
            // that super handles afterwards.
            this.updateZoomSwitcher()
        }

        super.onUpdateUI(updateFlags)
    }

    /**
     * Called to upgrade settings for upgraded version.
     * @param settings Settings to upgrade.
     * @param sourceVersion Version of source settings.
     * @param targetVersion Version of target settings.
     */
    @AccessOnDependencyThread
    override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
        super.onUpgradeSettings(settings, sourceVersion, targetVersion)

        // Runs only when upgrading from version 0. Each legacy flag is copied to its new
        // per-facing key and then cleared by setting it to null.
        if (sourceVersion == 0) {
            var backState: Boolean = settings.getBoolean(SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_BACK)
            settings.set(SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_BACK, null)
            settings.set(SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_BACK, backState)
            var frontState: Boolean = settings.getBoolean(SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_FRONT)
            settings.set(SETTINGS_KEY_LEGACY_IS_FACE_BEAUTY_ENABLED_FRONT, null)
            settings.set(SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_FRONT, frontState)
        }

    }

    /**
     * Called to sync face beauty level from settings.
     */
    @AccessOnDependencyThread
    override fun onSyncFaceBeautyLevelFromSettings() {
        // load level
        val camera = this.camera?.asInterface(BokehCamera::class.java)
        // Without a BokehCamera interface nothing is loaded and the step is left unchanged.
        if (camera != null) {

            val settingsKeyForCameraIsFaceBeautyEnabled: String
            val settingsKeyForCameraFaceBeautyStep: String

            // This when must cover every LensFacing value so that both vals are definitely
            // assigned.
            when (camera.lensFacing) {
                CameraInfo.LensFacing.BACK -> {
                    settingsKeyForCameraIsFaceBeautyEnabled = SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_BACK
                    settingsKeyForCameraFaceBeautyStep = SETTINGS_KEY_FACE_BEAUTY_STEP_BACK
                }
                CameraInfo.LensFacing.FRONT -> {
                    settingsKeyForCameraIsFaceBeautyEnabled = SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_FRONT
                    settingsKeyForCameraFaceBeautyStep = SETTINGS_KEY_FACE_BEAUTY_STEP_FRONT
                }
            }

            // When no flag is stored, face beauty defaults to on only in the China region. If it
            // is enabled and the stored step is 0, the default step is used; if it is disabled,
            // the level is 0 whatever step is stored.
            val level = if (this.settings.getBoolean(settingsKeyForCameraIsFaceBeautyEnabled,
                            Device.isChinaRegion())) {
                val levelIndex = this.settings.getInt(settingsKeyForCameraFaceBeautyStep)
                if (levelIndex == 0) camera.defaultFaceBeautyStep else BokehCamera.BeautyLevel(levelIndex)
            } else {
                BokehCamera.BeautyLevel(0)
            }

            camera.faceBeautyStep = level
            Log.d(TAG, "onSyncFaceBeautyLevelFromSettings() - Face beauty step : " + camera.faceBeautyStep)
        }
    }

    /**
     * Called to prepare VideoCaptureController.errorChanged callback.
     */
    @AccessOnDependencyThread
    override fun onPrepareVideoCaptureErrorCallback(): PropertyChangedCallback<VideoCaptureController.CaptureError>? {
        // Returning null means no video capture error callback is prepared for this photo-only
        // mode.
        return null
    }

    /**
     * Setup UI.
     */
    @AccessOnDependencyThread
    private fun setupUI() {
        // Both guards are needed because entering and layout readiness can happen in either order.
        // Whichever call comes second does the setup.
        if (!this.isEnteringOrEntered)
            return
        else if (!this.isCaptureUILayoutReady)
            return

        if (this.baseView == null) {
            // A ViewStub can be inflated only once. The inflated view is therefore cached in
            // baseView, and this lookup is skipped on later calls.
            val viewStub = this.onePlusCamera.context.findViewById<ViewStub>(R.id.bokeh)
            var baseView: View? = null
            var zoomSwitcher: ZoomSwitcher? = null


            if (viewStub != null) {
                baseView = viewStub.inflate()
                if (baseView != null) {
                    zoomSwitcher = baseView.findViewById<ZoomSwitcher>(R.id.zoom_switcher)
                    if (zoomSwitcher != null) {
                        zoomSwitcher.itemClickListener = object : Switcher.OnItemClickListener() {

                            // Taps are ignored while the capture UI is disabled.
                            override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
                                if (isCaptureUIDisabled) {
                                    return
                                }
                                // With exactly two items, any tap switches to the item that is not
                                // selected, so tapping the selected item still toggles the zoom.
                                if (switcher.items.size == 2) {
                                    if (switcher.selectedItem === switcher.items[0]) {
                                        setZoom((switcher.items[1] as ZoomSwitcherItem).targetZoom)
                                    } else {
                                        setZoom((switcher.items[0] as ZoomSwitcherItem).targetZoom)
                                    }
                                } else {
                                    // With any other number of items, the tapped item's target
                                    // zoom is applied.
                                    setZoom((item as ZoomSwitcherItem).targetZoom)
                                }
                            }

                        }
                    }
                }
            }

            // If the stub was not found, both fields stay null and inflation is attempted again on
            // the next setupUI call.
            this.baseView = baseView
            this.zoomSwitcher = zoomSwitcher
        }

        // Schedules a switcher refresh and shows the root view each time, including when the view
        // was already inflated earlier.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
        this.show(this.baseView)
    }

    /**
     * Set zoom value.
     */
    @AccessOnDependencyThread
    private fun setZoom(zoom: Float) {
        // Zoom changes are refused unless the mode is active and photo capture is in the READY
        // state.
        if (!this.isEnteringOrEntered) {
            return
        } else if (this.photoCaptureController.captureState !== PhotoCaptureController.CaptureState.READY) {
            Log.w(TAG, "setZoom() - Photo capture state is " + this.photoCaptureController.captureState)
            return
        }
        val bokehCamera = this.bokehCamera
        if (bokehCamera != null) {
            // check zoom
            if (bokehCamera.zoom.isCloseTo(zoom, 0.001f)) {
                Log.v(TAG, "setZoom() - Same zoom: $zoom")
                return
            }

            Log.v(TAG, "setZoom() - Zoom: $zoom")

            // set zoom
            if (bokehCamera.canSetDiscreteZoomWhenPreviewActive) {
                // Some cameras can change discrete zoom while the preview runs; the rest need the
                // preview suspended first.
                bokehCamera.zoom = zoom
            } else {
                // pause preview
                val handle = this.onePlusCamera.suspendCameraPreview {
                    // The zoom is applied inside the suspend callback. The mode is checked again
                    // there, so a zoom is not set on a mode that has already been left.
                    if (this@BokehCaptureMode.isEnteringOrEntered) {
                        bokehCamera.zoom = zoom
                    }
                    OperationResult.SUCCEEDED
                }
                if (handle.isInvalid)
                    // An invalid handle means the preview could not be suspended, and only an
                    // error is logged.
                    Log.e(TAG, "setZoom() - Failed to suspend camera preview")
            }
        } else {
            Log.w(TAG, "setZoom() - No camera")
        }
    }

    /**
     * sync face beauty state to settings
     */
    @AccessOnDependencyThread
    private fun syncFaceBeautyStateToSettings() {
        // check state
        if (!this.isEnteringOrEntered) {
            return
        }

        // get camera
        val camera = this.camera?.asInterface(BokehCamera::class.java) ?: return

        // Face beauty counts as enabled exactly when the level is above 0. The level and the flag
        // are both saved under the current facing's keys.
        val isFaceBeautyEnabled = camera.faceBeautyStep.level > 0
        // save state
        when (camera.lensFacing) {
            CameraInfo.LensFacing.BACK -> {
                this.settings.set(SETTINGS_KEY_FACE_BEAUTY_STEP_BACK, camera.faceBeautyStep.level)
                this.settings.set(SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_BACK, isFaceBeautyEnabled)
            }
            CameraInfo.LensFacing.FRONT -> {
                this.settings.set(SETTINGS_KEY_FACE_BEAUTY_STEP_FRONT, camera.faceBeautyStep.level)
                this.settings.set(SETTINGS_KEY_IS_FACE_BEAUTY_ENABLED_FRONT, isFaceBeautyEnabled)
            }
        }

        // log
        Log.d(TAG, "syncFaceBeautyStateToSettings() - Face beauty step : " + camera.faceBeautyStep + ", is enabled? : " + isFaceBeautyEnabled)
    }

    /**
     * Update HDR mode to all other cameras of the same capture mode to match the setting.
     */
    @AccessOnDependencyThread
    private fun updateHdrFromSettings() {
        // Does nothing unless the mode is entering or entered.
        if (!this.isEnteringOrEntered) {
            return
        }

        // get mode
        val mode = if (this.settings.getBoolean(this.settingsKeyIsHdrEnabled, true))
            HdrCamera.Mode.AUTO
        else
            HdrCamera.Mode.OFF

        // set mode to primary camera
        val hdrCamera = this.camera?.asInterface(HdrCamera::class.java)
        if (hdrCamera != null) {
            // The primary camera gets the mode whenever it exposes HdrCamera.
            hdrCamera.setMode(mode)
        }

        // set mode to Bokeh camera
        val bokehCamera = this.bokehCamera
        if (bokehCamera != null) {
            // The bokeh camera gets the mode only if it lists it in supportedHdrModes. Otherwise
            // its HDR mode stays as it was.
            if (mode in bokehCamera.supportedHdrModes){
                bokehCamera.hdrMode = mode
            }
        }
    }

    /**
     * Update zoom switcher.
     */
    @AccessOnDependencyThread
    private fun updateZoomSwitcher() {
        // Without an inflated switcher there is nothing to update. Without a bokeh camera the
        // factor list is empty, so the switcher is hidden.
        val zoomSwitcher = this.zoomSwitcher ?: return
        val bokehCamera = this.bokehCamera
        val zoomFactors: List<Float> = bokehCamera?.supportedDiscreteZoomFactors ?: emptyList()
        if (zoomFactors.size > 1) {
            // check existing items
            if (zoomFactors.size == zoomSwitcher.items.size) {
                for (i in 0 until zoomFactors.size) {
                    if (!(zoomSwitcher.items[i] as ZoomSwitcherItem).targetZoom
                                    .isCloseTo(zoomFactors[i], 0.001f)) {
                        zoomSwitcher.clearItems()
                        break
                    }
                }
            } else {
                zoomSwitcher.clearItems()
            }


            if (zoomSwitcher.items.isEmpty()) {
                // add new items
                for (zoomFactor in zoomFactors) {
                    // A factor of 1.001 or below gets the wide icon and item id, and larger
                    // factors get the tele icon and default id. For example, [1.0, 2.0] builds a
                    // wide item followed by a default item.
                    val iconDrawable: Drawable =
                            if (zoomFactor <= 1.001f)
                                this.getDrawable(R.drawable.zoom_switcher_item_wide_bokeh_icon)
                            else
                                this.getDrawable(R.drawable.zoom_switcher_item_tele_bokeh_icon)
                    val itemId = if (zoomFactor <= 1.001f)
                        R.id.bokeh_zoom_switcher_item_wide
                    else
                        R.id.bokeh_zoom_switcher_item_default
                    zoomSwitcher.addItem(ZoomSwitcherItem(zoomFactor, zoomFactor, iconDrawable!!, iconDrawable.mutate(), itemId))
                }
                // update rotation
                zoomSwitcher.onRotationChanged(this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), this.rotation, 0)
            }
            // update selection
            val currentZoom = if (bokehCamera != null) bokehCamera.zoom else Float.NaN
            // Selects the first item whose target is within 0.001 of the current zoom. If none
            // matches, the selection is left unchanged.
            for (i in 0 until zoomFactors.size) {
                val item = zoomSwitcher.items[i] as ZoomSwitcherItem
                if (item.targetZoom.isCloseTo(currentZoom, 0.001f)) {
                    zoomSwitcher.selectItem(item)
                    break
                }
            }

            // show zoom switcher
            this.show(zoomSwitcher)
        } else {
            // no zoom factors
            zoomSwitcher.clearItems()
            // With one factor or none there is nothing to switch between, so the items are cleared
            // and the switcher is hidden.
            this.hide(zoomSwitcher)
        }
    }


}
