/*
 * Base class for photo capture modes that keeps per-lens photo preferences in settings and applies
 * them to the attached camera's feature interfaces: flash, screen flash, self-timer, face beauty
 * level, watermark and photo aspect ratio. Lifecycle hooks drive it. onInitialize completes the
 * aspect-ratio list and looks up the fingerprint manager, onEnter installs a resolution selector
 * that calls back into onSelectPhotoResolutions and onSelectPhotoResolution, and onAttachToCamera
 * registers property callbacks that write user changes back to settings. onActionItemClick turns
 * action-panel clicks into camera or controller property writes, which those callbacks then
 * persist. Most sync paths return early unless the mode is entering or entered.
 * onReleaseEnteringResources and onDetachFromCamera undo what enter and attach set up.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Settings
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.resources
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.fingerpint.FingerprintManager
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.WatermarkCamera
import com.ixlalor.camera.next.hardware.beautyLevel
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.customNameText
import com.ixlalor.camera.next.hardware.isDateTimeEnabled
import com.ixlalor.camera.next.hardware.displayLensCounts
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.hardware.isSloganEnabled
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.AbstractResolutionSelector
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature
import java.time.Duration

/**
 * Abstract implementation of photo capture mode.
 */
abstract class AbstractPhotoCaptureMode protected constructor(id: String, onePlusCamera: OnePlusCamera, displayNameResId: Int? = 0) : AbstractCaptureMode(id, onePlusCamera, MediaType.PHOTO, displayNameResId) {

    /**
     * Long press behavior.
     */
    enum class LongPressBehavior {
        QUICK_VIDEO,
        BURST_PHOTO
    }

    /**
     * High level picture format.
     */
    enum class PictureFormat {
        /**
         * JPEG format.
         */
        JPEG,
        JPEG_FULL_SIZE,
        /**
         * Raw format.
         */
        RAW
    }

    /**
     * High level aspect ratio to apply to photo.
     */
    enum class PhotoAspectRatio {
        /**
         * Normal aspect ratio 4:3.
         */
        NORMAL,
        /**
         * Square aspect ratio 1:1.
         */
        SQUARE,
        /**
         * Full screen, which based on physical screen size of current device.
         */
        FULL_SCREEN
    }

    /**
     * Handle for the fingerprint button. It is acquired when the mode enters or the activity
     * resumes, and released on pause or when entering resources are released. The isInvalid checks
     * keep it from being acquired twice.
     */
    private var enableFingerprintHandle: Handle = Handle.INVALID
    /**
     * Found asynchronously in onInitialize, so it may still be null when onEnter runs; the search
     * callback then enables the button itself.
     */
    private var fingerprintManager: FingerprintManager? = null
    /**
     * Feature interfaces of the attached camera, cached at attach so detach can remove the same
     * callbacks; null when the camera lacks the interface or nothing is attached.
     */
    private var flashCamera: FlashCamera? = null
    /**
     * Set when a shared reset is requested before the camera list is ready; onCameraListReady runs
     * the deferred reset and clears it.
     */
    private var isResetSharedCaptureSettingsNeeded = false
    private var screenFlashCamera: ScreenFlashCamera? = null
    /**
     * Cached result of selectPhotoResolutions for the current camera with no selection params;
     * cleared on picture-size invalidation and on detach.
     */
    private var selectedPhotoResolutionList: List<Resolution>? = null
    private var watermarkCamera: WatermarkCamera? = null
    // Resolution selector
    private val photoResolutionSelector: AbstractResolutionSelector
    // Private variables
    private var photoResolutionSelectorHandle: Handle = Handle.INVALID
    /**
     * Aspect ratios a photo resolution may have, in display order; anything else is dropped by
     * onSelectPhotoResolutions. It starts as 4:3 then 1:1, and onInitialize may insert one more
     * ratio between them.
     */
    private val resolutionAspectRatios: MutableList<AspectRatio> = mutableListOf()
    /**
     * Orders resolutions by their aspect ratio's position in resolutionAspectRatios; built in
     * init.
     */
    private val resolutionComparator: Comparator<Resolution>

    /**
     * Settings keys for watermark state, resolved from built-in string resources in init;
     * construction fails with IllegalStateException if any resource is missing.
     */
    private val settingsKeyWatermarkDisplayLensCount: String

    private val settingsKeyWatermarkBrandText: String
    private val settingsKeyWatermarkIsBrandTextEnabled: String
    private val settingsKeyWatermarkIsEnabled: String
    private val settingsKeyWatermarkIsDateTimeEnabled: String

    // Watermark
    private var watermarkEnablingHandle: Handle = Handle.INVALID
    // FlashCamera.Mode changed.
    private val flashCameraModeChangedCB = PropertyChangedCallback<FlashCamera.Mode> { source, key, e -> saveFlashCameraModeToSettings() }
    // Count down property changed
    private val defaultCountDownSecondsChangedCB = PropertyChangedCallback<Duration> { source, key, e -> syncCountDownSecondsToSettings() }
    // Picture size invalidated.
    private val pictureSizesInvalidatedHandler = EventHandler<EventArgs> { source, key, e -> onCameraPictureSizesInvalidated(source as Camera) }
    // ScreenFlashCamera enabling state changed.
    private val screenFlashCameraEnablingStateChangedCB = PropertyChangedCallback<EnablingState> { source, key, e -> saveScreenFlashCameraModeToSettings() }
    // ScreenFlashCamera.Mode changed.
    private val screenFlashCameraModeChangedCB = PropertyChangedCallback<ScreenFlashCamera.Mode> { source, key, e -> saveScreenFlashCameraModeToSettings() }

    /**
     * Whether count down timer is supported or not.
     */
    @ThreadSafe
    protected open val isCountDownTimerSupported: Boolean = true

    /**
     * Whether Face Beauty is supported or not.
     */
    @ThreadSafe
    protected open val isFaceBeautySupported: Boolean = true

    /**
     * Whether watermark is supported or not.
     */
    @ThreadSafe
    protected open val isWatermarkSupported: Boolean = true

    /**
     * Wires the resolution selector and comparator to this instance. The comparator reads
     * resolutionAspectRatios live, so the ratio inserted later in onInitialize affects ordering.
     */
    init {
        // photo resolution selector
        photoResolutionSelector = object : AbstractResolutionSelector(onePlusCamera) {

            // Never supplies a stored resolution; the persisted choice lives in the aspect-ratio
            // setting read by onLoadPhotoResolutionFromSettings.
            override fun loadCurrentMediaResolution(camera: Camera): Resolution? = null

            // Saving stores only the aspect-ratio category, not the exact size.
            override fun saveCurrentMediaResolution(camera: Camera, resolution: Resolution): Boolean =
                    this@AbstractPhotoCaptureMode.onSavePhotoResolutionToSettings(camera, resolution)

            // The current resolution is kept if it is still a candidate, then the stored aspect
            // ratio is tried, then a default; see onSelectPhotoResolution.
            override fun selectMediaResolution(camera: Camera, candidates: List<Resolution>, currentResolution: Resolution?): Resolution? =
                    this@AbstractPhotoCaptureMode.onSelectPhotoResolution(camera, candidates, currentResolution)

            // Goes through selectPhotoResolutions so that the unfiltered list for the current
            // camera is cached.
            override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> =
                    this@AbstractPhotoCaptureMode.selectPhotoResolutions(camera, params)

            // Tags the selector with the mode id for log output.
            override fun toString(): String =
                "ResolutionSelector@${this@AbstractPhotoCaptureMode.id}"
        }

        // resolution aspect ratios
        this.resolutionAspectRatios.add(AspectRatio.RATIO_4x3)
        // Initial order is 4:3 first and 1:1 last, which makes 4:3 sort ahead of 1:1 in the
        // comparator.
        this.resolutionAspectRatios.add(AspectRatio.RATIO_1x1)

        // resolution comparator
        this.resolutionComparator = object : Comparator<Resolution> {
            // Listed ratios sort by list position, listed ratios sort before unlisted ones, and
            // two unlisted ratios fall back to Resolution.compareTo. With the list [4:3, 16:9,
            // 1:1], a 1:1 resolution against a 4:3 one gives 2 - 0 = 2, so 4:3 comes first.
            override fun compare(lhs: Resolution, rhs: Resolution): Int {
                val lhsIndex = this@AbstractPhotoCaptureMode.resolutionAspectRatios.indexOf(lhs.aspectRatio)
                val rhsIndex = this@AbstractPhotoCaptureMode.resolutionAspectRatios.indexOf(rhs.aspectRatio)
                if (lhsIndex >= 0) {
                    // A negative rhsIndex means rhs has an unlisted ratio, so lhs sorts first.
                    return if (rhsIndex >= 0) lhsIndex - rhsIndex else -1
                }
                return if (rhsIndex >= 0) 1 else lhs.compareTo(rhs)
            }
        }

        // initial keys
        this.settingsKeyWatermarkDisplayLensCount = onePlusCamera.context.getBuiltInResourceId("string", "settings_key_watermark_display_lens_count")?.let {
            // Each key is the resolved text of a named string resource; the "?: throw" covers a
            // resource that cannot be found.
            onePlusCamera.resources.getString(it)
        } ?: throw IllegalStateException("Cannot find settings key : max lens count")
        this.settingsKeyWatermarkBrandText = onePlusCamera.context.getBuiltInResourceId("string", "settings_key_watermark_brand_text")?.let {
            onePlusCamera.resources.getString(it)
        } ?: throw IllegalStateException("Cannot find settings key : watermark brand text")
        this.settingsKeyWatermarkIsBrandTextEnabled = onePlusCamera.context.getBuiltInResourceId("string", "settings_key_watermark_is_brand_text_enabled")?.let {
            onePlusCamera.resources.getString(it)
        } ?: throw IllegalStateException("Cannot find settings key : watermark is brand text enabled")
        this.settingsKeyWatermarkIsEnabled = onePlusCamera.context.getBuiltInResourceId("string", "settings_key_watermark_is_enabled")?.let {
            onePlusCamera.resources.getString(it)
        } ?: throw IllegalStateException("Cannot find settings key : watermark is enable")
        // The date-time flag is read from the resource named
        // "settings_key_watermark_is_timestamp_enabled".
        settingsKeyWatermarkIsDateTimeEnabled = onePlusCamera.context.getBuiltInResourceId("string", "settings_key_watermark_is_timestamp_enabled")?.let { onePlusCamera.resources.getString(it) }
                ?: throw IllegalStateException("Cannot find settings key : watermark is enable")
    }

    /**
     * Dispatches on the type of the item's payload. Each type sets one property and returns, and
     * unrecognized payloads go to the superclass. Property writes here do not save directly; the
     * callbacks registered at enter and attach persist the new values.
     */
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        val data = item.data
        if (data is Duration) {
            // Setting the controller property triggers defaultCountDownSecondsChangedCB, which
            // stores the timer under the current lens facing's key.
            this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS] = data
            return
        }
        if (data is FaceBeautyCamera.BeautyLevel) {
            val camera = this.camera?.asInterface(FaceBeautyCamera::class.java)
            if (camera == null) {
                Log.e(TAG, "onActionItemClick() - No FaceBeautyCamera")
                return
            }
            // A PREEMPTIBLE_DISABLED beauty camera ignores a request for level 0, since it is
            // already off. Any other level is still applied.
            if (camera[FaceBeautyCamera.PROP_ENABLING_STATE] === EnablingState.DISABLED) {
                return
            } else if (camera[FaceBeautyCamera.PROP_ENABLING_STATE] === EnablingState.PREEMPTIBLE_DISABLED && data.level == 0) {
                return
            }
            // The beauty camera has no change callback here, so the level is saved explicitly
            // right after it is set.
            camera[FaceBeautyCamera.PROP_LEVEL] = data
            this.syncFaceBeautyLevelToSettings()
            return
        }
        if (data is FlashCamera.Mode) {
            val camera = this.camera?.asInterface(FlashCamera::class.java)
            if (camera == null) {
                Log.e(TAG, "onActionItemClick() - No FlashCamera")
                return
            } else if (camera[FlashCamera.PROP_ENABLING_STATE] === EnablingState.DISABLED) {
                Log.w(TAG, "onActionItemClick() - Flash is disabled")
                return
            } else if (camera[FlashCamera.PROP_ENABLING_STATE] === EnablingState.PREEMPTIBLE_DISABLED && data == FlashCamera.Mode.OFF) {
                return
            }
            // flashCameraModeChangedCB then saves the mode to settings, unless
            // saveFlashCameraModeToSettings finds the flash disabled.
            camera[FlashCamera.PROP_MODE] = data
            return
        }
        if (data is HdrCamera.Mode) {
            val camera = this.camera?.asInterface(HdrCamera::class.java)
            if (camera == null) {
                Log.e(TAG, "onActionItemClick() - No HdrCamera")
                return
            } else if (camera[HdrCamera.PROP_ENABLING_STATE] === EnablingState.DISABLED) {
                Log.w(TAG, "onActionItemClick() - HDR is disabled")
                return
            } else if (camera[HdrCamera.PROP_ENABLING_STATE] === EnablingState.PREEMPTIBLE_DISABLED && data == HdrCamera.Mode.OFF) {
                return
            }
            camera[HdrCamera.PROP_MODE] = data
            return
        }
        if (data is Resolution) {
            // Treats both a missing resolution manager and a false result as failure.
            if (this.resolutionManager?.switchToMediaResolution(MediaType.PHOTO, data) != true) {
                Log.e(TAG, "onActionItemClick() - Failed to switch resolution to $data")
            }
            return
        }
        // Beauty, flash, HDR and screen flash use the same guard order: no interface, then
        // DISABLED, then PREEMPTIBLE_DISABLED combined with an off request.
        if (data is ScreenFlashCamera.Mode) {
            val camera = this.camera?.asInterface(ScreenFlashCamera::class.java)
            if (camera == null) {
                Log.e(TAG, "onActionItemClick() - No ScreenFlashCamera")
                return
            } else if (camera[ScreenFlashCamera.PROP_ENABLING_STATE] === EnablingState.DISABLED) {
                Log.w(TAG, "onActionItemClick() - ScreenFlash is disabled")
                return
            } else if (camera[ScreenFlashCamera.PROP_ENABLING_STATE] === EnablingState.PREEMPTIBLE_DISABLED && data == ScreenFlashCamera.Mode.OFF) {
                return
            }
            camera[ScreenFlashCamera.PROP_MODE] = data
            return
        }
        super.onActionItemClick(item)
    }

    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        super.onActivityStateChanged(prevState, newState)
        // On resume, the resolution lists are invalidated so the selector recomputes them, and
        // watermark state is re-read from settings.
        if (newState === BaseActivity.State.RUNNING) {
            this.photoResolutionSelector.invalidateMediaResolutions()
            this.syncWatermarkFromSettings()
        }
        // The fingerprint button is tied to activity visibility only while this mode is active.
        // The isInvalid check keeps an already enabled button from getting a second handle.
        if (this.isEnteringOrEntered) {
            if (newState === BaseActivity.State.RUNNING && this.enableFingerprintHandle.isInvalid) {
                this.enableFingerprintHandle = this.fingerprintManager?.enableFingerprintButton()
                        ?: Handle.INVALID
            } else if (newState === BaseActivity.State.PAUSING) {
                // The field is replaced with what close() returns, so the next RUNNING state can
                // acquire again.
                this.enableFingerprintHandle = this.enableFingerprintHandle.close()
            }
        }
    }

    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        super.onAttachToCamera(camera)
        // Watermark
        val watermarkCamera = camera.asInterface(WatermarkCamera::class.java)
        if (watermarkCamera != null) {
            // The lens count comes from settings that onCameraListReady wrote, defaulting to 1 if
            // it has not run.
            watermarkCamera.displayLensCounts = this.settings!!.getInt(this.settingsKeyWatermarkDisplayLensCount, 1)
        }
        this.watermarkCamera = watermarkCamera

        // Flash camera
        val flashCamera = camera.asInterface(FlashCamera::class.java)
        if (flashCamera != null) {
            // The callback is registered before the stored mode is applied, so the restore can
            // also reach saveFlashCameraModeToSettings, which writes back the same mode.
            flashCamera.addCallback(FlashCamera.PROP_MODE, this.flashCameraModeChangedCB)
            val mode = this.onLoadFlashCameraModeFromSettings(flashCamera)
            if (mode != null) {
                flashCamera.mode = mode
            }
        }
        this.flashCamera = flashCamera

        // Screen flash camera
        val screenFlashCamera = camera.asInterface(ScreenFlashCamera::class.java)
        if (screenFlashCamera != null) {
            screenFlashCamera.addCallback(ScreenFlashCamera.PROP_ENABLING_STATE, this.screenFlashCameraEnablingStateChangedCB)
            screenFlashCamera.addCallback(ScreenFlashCamera.PROP_MODE, this.screenFlashCameraModeChangedCB)
            val mode = this.onLoadScreenFlashCameraModeFromSettings(screenFlashCamera)
            if (mode != null) {
                // The screen-flash mode is restored only for front cameras, because
                // onLoadScreenFlashCameraModeFromSettings returns null otherwise.
                screenFlashCamera[ScreenFlashCamera.PROP_MODE] = mode
            }
        }
        this.screenFlashCamera = screenFlashCamera

        // Sync watermark state to WatermarkCamera
        this.syncWatermarkFromSettings()

        // Listen to picture size invalidation
        camera.addHandler(Camera.EVENT_PICTURE_SIZES_INVALIDATED, this.pictureSizesInvalidatedHandler)

        // Disable burst capture for front camera.
        if (camera.isFrontCamera && FEATURE_IS_BURST_CAPTURE_ENABLED_FRONT.isFalse) {
            // The disabling resource is added to cameraAttachingResources, tying burst suppression
            // to this camera attachment.
            this.cameraAttachingResources.plusAssign(this.photoCaptureController.disableBurstCapture())
        }

        return true
    }

    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        // The countdown and beauty level are reloaded for the new camera's lens facing; both syncs
        // do nothing unless the mode is entering or entered.
        super.onCameraChanged(prevCamera, newCamera)
        this.syncCountDownSecondsFromSettings()
        this.syncFaceBeautyLevelFromSettings()
    }

    @AccessOnDependencyThread
    override fun onCameraListReady() {
        super.onCameraListReady()

        // save count of single-lens back cameras to settings for watermark use
        var lens_count = 0
        val cameraList = this.cameraList
        for (i in cameraList.indices) {
            val camera = cameraList[i]
            val lensCount = camera.lensCount
            if (lensCount == null || lensCount != 1 || camera.lensFacing != CameraInfo.LensFacing.BACK) {
                continue
            }
            lens_count++
        }
        this.settings!![this.settingsKeyWatermarkDisplayLensCount] = Integer.valueOf(lens_count)

        // reset shared settings
        if (this.isResetSharedCaptureSettingsNeeded) {
            this.onResetSharedTemporaryCaptureSettings()
            this.isResetSharedCaptureSettingsNeeded = false
        }
    }

    // Called when picture sizes of camera is invalidated.
    @AccessOnDependencyThread
    private fun onCameraPictureSizesInvalidated(camera: Camera) {
        // Any camera's invalidation drops the cached list, because the cache is only valid for the
        // current camera anyway; only the current camera needs the selector to recompute.
        Log.d(TAG, "onCameraPictureSizesInvalidated() - Camera: $camera")
        this.selectedPhotoResolutionList = null
        if (this.camera == camera) {
            this.photoResolutionSelector.invalidateMediaResolutions()
        }
    }

    @AccessOnDependencyThread
    override fun onCameraSettingsApplied(settings: CameraSettings) {
        super.onCameraSettingsApplied(settings)
        this.syncCountDownSecondsFromSettings()
        this.syncFaceBeautyLevelFromSettings()
    }

    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // Check start mode
        when (this.startMode) {
            OnePlusCamera.StartMode.SERVICE_VIDEO -> return false
            else -> {
            }
        }
        return true
    }

    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {

        // Flash camera
        val flashCamera = this.flashCamera
        if (flashCamera != null) {
            flashCamera.removeCallback(FlashCamera.PROP_MODE, this.flashCameraModeChangedCB)
        }
        this.flashCamera = null

        // Screen flash camera
        val screenFlashCamera = this.screenFlashCamera
        if (screenFlashCamera != null) {
            screenFlashCamera.removeCallback(ScreenFlashCamera.PROP_ENABLING_STATE, this.screenFlashCameraEnablingStateChangedCB)
            screenFlashCamera.removeCallback(ScreenFlashCamera.PROP_MODE, this.screenFlashCameraModeChangedCB)
        }
        this.screenFlashCamera = null

        // Unlisten to picture size invalidation
        camera.removeHandler(Camera.EVENT_PICTURE_SIZES_INVALIDATED, this.pictureSizesInvalidatedHandler)

        // Disable Watermark
        this.watermarkEnablingHandle = this.watermarkEnablingHandle.close()
        this.watermarkCamera = null

        // Reset photo resolutions.
        this.selectedPhotoResolutionList = null

        super.onDetachFromCamera(camera)
    }

    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        val result = super.onEnter(prevCaptureMode, flags)

        // Listen to capture controller
        this.photoCaptureController.addCallback(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, this.defaultCountDownSecondsChangedCB)

        // Set resolution selector
        this.photoResolutionSelectorHandle = this.resolutionManager?.setResolutionSelector(MediaType.PHOTO, this.photoResolutionSelector)
                ?: Handle.INVALID
        if (this.photoResolutionSelectorHandle.isInvalid) {
            Log.e(TAG, "onEnter() - Failed to set resolution selector")
            return OperationResult.FAILED
        }

        // Enable Fingerprint button
        this.enableFingerprintHandle = this.fingerprintManager?.enableFingerprintButton() ?: Handle.INVALID

        return result
    }

    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // The shared controller's countdown is zeroed on leaving, so the next mode does not start
        // with this mode's timer. The per-lens values stay in settings for
        // syncCountDownSecondsFromSettings.
        this.photoCaptureController.set(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, Duration.ZERO)
        return super.onExit(nextCaptureMode, flags)
    }

    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        if (camera.isSpecialModeOnly) {
            return false
        }
        return if (this.isFactoryMode) {
            true
        } else camera.role === CameraInfo.Role.PRIMARY
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        val owner = this[Component.PROP_OWNER] as ComponentOwner
        // The lookup is asynchronous, so the found manager may arrive after onEnter. The
        // isEnteringOrEntered check covers a mode that is already active at that point.
        owner.findComponent(DispatcherPriority.DEFAULT, FingerprintManager::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                val fpManager = component as FingerprintManager
                this@AbstractPhotoCaptureMode.fingerprintManager = fpManager
                if (this@AbstractPhotoCaptureMode.isEnteringOrEntered && this@AbstractPhotoCaptureMode.enableFingerprintHandle.isInvalid) {
                    this@AbstractPhotoCaptureMode.enableFingerprintHandle = fpManager.enableFingerprintButton()
                }
            }
        })

        // resolution aspect ratios
        val screenAspectRatio = this.screenSize.aspectRatio
        when (screenAspectRatio) {
            AspectRatio.RATIO_1x1, AspectRatio.RATIO_4x3 -> {
            }
            AspectRatio.UNKNOWN -> this.resolutionAspectRatios.add(1, AspectRatio.RATIO_16x9)
            else -> this.resolutionAspectRatios.add(1, screenAspectRatio)
        }
    }

    // Called to load self-timer from settings after attaching to given camera.
    @AccessOnDependencyThread
    protected open fun onLoadCountDownTimerFromSettings(camera: Camera): Duration? {
        // Lens facings other than back or front have no timer key and return null, which leaves
        // the controller unchanged. Stored negative values are clamped to zero, so -5 becomes a
        // zero Duration.
        val seconds: Long
        when (camera.lensFacing) {
            CameraInfo.LensFacing.BACK -> seconds = this.settings!!.getLong(SETTINGS_KEY_COUNT_DOWN_SECONDS_BACK)
            CameraInfo.LensFacing.FRONT -> seconds = this.settings!!.getLong(SETTINGS_KEY_COUNT_DOWN_SECONDS_FRONT)
            else -> return null
        }
        return Duration.ofSeconds(Math.max(0L, seconds))
    }

    // Called to load flash camera mode from settings on camera attached.
    @AccessOnDependencyThread
    protected open fun onLoadFlashCameraModeFromSettings(camera: Camera): FlashCamera.Mode? {
        // Back and front flash modes are stored under separate keys; OFF is used when no value is
        // stored.
        if (camera.asInterface(FlashCamera::class.java) == null)
            return null
        return if (camera.isFrontCamera)
            this.settings!!.getEnum(SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT, FlashCamera.Mode::class.java, FlashCamera.Mode.OFF)
        else
            this.settings!!.getEnum(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode::class.java, FlashCamera.Mode.OFF)
    }

    // Called to load photo resolution configuration from settings.
    @AccessOnDependencyThread
    protected open fun onLoadPhotoResolutionFromSettings(camera: Camera, candidates: List<Resolution>): Resolution? {
        // Returns the first candidate matching the stored category. A 1:1 candidate matches
        // SQUARE, a 4:3 candidate matches NORMAL, and any other ratio, or a null one, matches
        // FULL_SCREEN. With FULL_SCREEN stored and candidates [4:3, 16:9, 1:1], 4:3 is skipped and
        // 16:9 is returned. Null means nothing matched.
        val photoAspectRatio = this.settings!!.getEnum(SETTINGS_KEY_PHOTO_ASPECT_RATIO, PhotoAspectRatio::class.java, PhotoAspectRatio.NORMAL)
        loop@ for (resolution in candidates) {
            val resolutionAspectRatio = resolution.aspectRatio
            if (resolutionAspectRatio != null) {
                when (resolutionAspectRatio) {
                    AspectRatio.RATIO_1x1 -> {
                        if (photoAspectRatio == PhotoAspectRatio.SQUARE)
                            return resolution
                        continue@loop
                    }
                    AspectRatio.RATIO_4x3 -> {
                        if (photoAspectRatio == PhotoAspectRatio.NORMAL)
                            return resolution
                        continue@loop
                    }
                    else -> {
                    }
                }
            }
            if (photoAspectRatio === PhotoAspectRatio.FULL_SCREEN)
                return resolution
        }
        return null
    }

    // Called to load back/front screen flash mode from settings on camera attached.
    @AccessOnDependencyThread
    protected open fun onLoadScreenFlashCameraModeFromSettings(camera: Camera): ScreenFlashCamera.Mode? {
        // Only front cameras with a screen flash have a stored mode; every other camera gets null,
        // which callers treat as "nothing to restore".
        if (camera.asInterface(ScreenFlashCamera::class.java) != null && camera.isFrontCamera) {
            return this.settings!!.getEnum(SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE, ScreenFlashCamera.Mode::class.java, ScreenFlashCamera.Mode.OFF)
        }
        return null
    }

    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        // Close resolution selector
        this.photoResolutionSelectorHandle = this.photoResolutionSelectorHandle.close()

        // Remove capture controller callback
        this.photoCaptureController.removeCallback(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, this.defaultCountDownSecondsChangedCB)

        // Disable Fingerprint button
        this.enableFingerprintHandle = this.enableFingerprintHandle.close()

        super.onReleaseEnteringResources(flags)
    }

    @AccessOnDependencyThread
    override fun onResetSharedTemporaryCaptureSettings() {
        // Timers are reset for every camera in the list, so the reset must wait until the list
        // exists; onCameraListReady replays it.
        if (!this.isCameraListReady) {
            Log.w(TAG, "onResetSharedTemporaryCaptureSettings() - Camera list is not ready, reset later")
            this.isResetSharedCaptureSettingsNeeded = true
            return
        }
        super.onResetSharedTemporaryCaptureSettings()
        for (camera in this.cameraList) {
            // Cameras that are neither back nor front make onSaveCountDownTimerToSettings return
            // false and are left alone.
            this.onSaveCountDownTimerToSettings(camera, Duration.ZERO)
        }

        // reset capture controller
        this.photoCaptureController.set(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, Duration.ZERO)
    }

    @AccessOnDependencyThread
    override fun onResetTemporaryCaptureSettings() {
        super.onResetTemporaryCaptureSettings()

        // Reset FlashCamera.Mode
        var camera = this.camera
        for (cameraToCheck in this.cameraList) {
            // flash camera
            val flashCameraToCheck = cameraToCheck.asInterface(FlashCamera::class.java)
            if (flashCameraToCheck != null) {
                // Keep flash settings if mode is AUTO
                val mode = this.onLoadFlashCameraModeFromSettings(cameraToCheck)
                if (mode !== FlashCamera.Mode.AUTO) {
                    if (flashCameraToCheck == camera) {
                        flashCameraToCheck.mode = FlashCamera.Mode.OFF
                    } else {
                        this.onSaveFlashCameraModeToSettings(cameraToCheck, FlashCamera.Mode.OFF)
                    }
                }
            }

            // front screen-flash camera
            val screenFlashCameraToCheck = cameraToCheck.asInterface(ScreenFlashCamera::class.java)
            if (screenFlashCameraToCheck != null) {
                // Keep screen-flash settings if mode is AUTO
                val mode = this.onLoadScreenFlashCameraModeFromSettings(cameraToCheck)
                if (mode !== ScreenFlashCamera.Mode.AUTO) {
                    if (screenFlashCameraToCheck == camera) {
                        screenFlashCameraToCheck.mode = ScreenFlashCamera.Mode.OFF
                    } else {
                        this.onSaveScreenFlashCameraModeToSettings(cameraToCheck, ScreenFlashCamera.Mode.OFF)
                    }
                }
            }
        }
    }

    // Called to save self-timer to settings.
    @AccessOnDependencyThread
    protected open fun onSaveCountDownTimerToSettings(camera: Camera, timer: Duration): Boolean {
        when (camera.lensFacing) {
            // Only whole seconds are stored, because Duration.seconds drops any fraction; 2.5
            // seconds is saved as 2.
            CameraInfo.LensFacing.BACK -> this.settings!!.set(SETTINGS_KEY_COUNT_DOWN_SECONDS_BACK, timer.seconds)
            CameraInfo.LensFacing.FRONT -> this.settings!!.set(SETTINGS_KEY_COUNT_DOWN_SECONDS_FRONT, timer.seconds)
            else -> return false
        }
        return true
    }

    // Called to save flash camera mode to settings.
    @AccessOnDependencyThread
    protected open fun onSaveFlashCameraModeToSettings(camera: Camera, mode: FlashCamera.Mode): Boolean {
        // Returns false without writing when the camera has no flash interface, letting callers
        // tell whether anything was saved.
        if (camera.asInterface(FlashCamera::class.java) == null)
            return false
        if (camera.isFrontCamera)
            this.settings!!.set(SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT, mode)
        else
            this.settings!!.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, mode)
        return true
    }

    // Called to save selected photo resolution to settings.
    @AccessOnDependencyThread
    protected open fun onSavePhotoResolutionToSettings(camera: Camera, mediaResolution: Resolution?): Boolean {
        // Maps the resolution back to the category that onLoadPhotoResolutionFromSettings
        // understands. 1:1 maps to SQUARE, 4:3 to NORMAL, and any other or unknown ratio to
        // FULL_SCREEN. A null resolution resets the key to its default.
        if (mediaResolution != null) {
            var photoAspectRatio: PhotoAspectRatio? = null
            val resolutionAspectRatio = mediaResolution.aspectRatio
            if (resolutionAspectRatio != null) {
                photoAspectRatio = when (resolutionAspectRatio) {
                    AspectRatio.RATIO_1x1 -> PhotoAspectRatio.SQUARE
                    AspectRatio.RATIO_4x3 -> PhotoAspectRatio.NORMAL
                    else -> PhotoAspectRatio.FULL_SCREEN
                }
            } else
                photoAspectRatio = PhotoAspectRatio.FULL_SCREEN
            this.settings!!.set(SETTINGS_KEY_PHOTO_ASPECT_RATIO, photoAspectRatio)
        } else
            this.settings!!.reset(SETTINGS_KEY_PHOTO_ASPECT_RATIO)
        return true
    }

    // Called to save back/front screen flash mode to settings.
    @AccessOnDependencyThread
    protected open fun onSaveScreenFlashCameraModeToSettings(camera: Camera, mode: ScreenFlashCamera.Mode): Boolean {
        if (camera.asInterface(ScreenFlashCamera::class.java) == null)
            return false
        // Only front cameras persist a screen-flash mode, because a single key serves them.
        if (camera.isFrontCamera) {
            this.settings!!.set(SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE, mode)
        } else
            return false
        return true
    }

    // Called to select the default photo resolution from given resolutions.
    @AccessOnDependencyThread
    protected open fun onSelectDefaultPhotoResolution(camera: Camera, resolutions: List<Resolution>): Resolution {
        // Prefers the first 4:3 entry; the list is already sorted by resolutionComparator, so with
        // no 4:3 entry the first listed ratio wins. An empty list yields Resolution.INVALID rather
        // than null.
        if (resolutions.isEmpty())
            return Resolution.INVALID
        return resolutions.firstOrNull { it.aspectRatio == AspectRatio.RATIO_4x3 } ?: resolutions[0]
    }

    // Called to select photo resolution from given resolutions list.
    @AccessOnDependencyThread
    protected open fun onSelectPhotoResolution(camera: Camera, resolutions: List<Resolution>, defaultResolution: Resolution?): Resolution? {
        // check default resolution
        if (defaultResolution != null && resolutions.contains(defaultResolution))
            return defaultResolution
        // check with settings
        val resolutionFromSettings = this.onLoadPhotoResolutionFromSettings(camera, resolutions)
        if (resolutionFromSettings != null && resolutions.contains(resolutionFromSettings))
            return resolutionFromSettings
        // select default resolution
        return this.onSelectDefaultPhotoResolution(camera, resolutions)
    }

    // Called to select available resolutions from given camera.
    @AccessOnDependencyThread
    protected open fun onSelectPhotoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
        // Keeps the largest size for each allowed aspect ratio, matched within the tolerance from
        // FEATURE_ACCURACY_OF_PHOTO_RESOLUTION_SELECT (default 0.03). For example, 4000x3000 and
        // 3264x2448 both map to 4:3, and 4000x3000 is kept because 12,000,000 pixels exceed
        // 7,990,272. The result holds at most one entry per ratio, in comparator order.
        val resolutionMap = HashMap<AspectRatio, Resolution>()
        for (size in camera.pictureSizes) {
            val resolution = AspectRatio.get(size.width, size.height, FEATURE_ACCURACY_OF_PHOTO_RESOLUTION_SELECT.getFloat(0.03f))
            if (!this.resolutionAspectRatios.contains(resolution)) {
                continue
            }
            // Sizes rejected by the caller's selection params are skipped; the NaN argument is
            // passed as the second parameter of match.
            if (params != null && !params.match(size, java.lang.Double.NaN)) {
                continue
            }
            val mappedResolution = resolutionMap[resolution]
            if (mappedResolution != null) {
                if (mappedResolution.pixelCount < size.width * size.height) {
                    resolutionMap[resolution] = Resolution(size)
                }
            } else {
                resolutionMap[resolution] = Resolution(size)
            }
        }
        return resolutionMap.values.sortedWith(this.resolutionComparator)
    }

    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        // Face detection is added to whatever the superclass selected, so it is requested for
        // every photo mode built on this class.
        selectedInterfaces.add(FaceDetectionCamera::class.java)
    }

    // Called to sync face beauty level from settings.
    @AccessOnDependencyThread
    protected open fun onSyncFaceBeautyLevelFromSettings() {
        // The fallback level is 0, or the camera's default beauty level when
        // Device.isChinaRegion() is true. Back and front lenses read separate keys with that
        // fallback, and any other facing is forced to level 0.
        var supportLevel = 0
        val camera = this.camera
        val beautyCamera = camera?.asInterface(FaceBeautyCamera::class.java)
        if (beautyCamera != null) {
            if (Device.isChinaRegion()) {
                supportLevel = beautyCamera.defaultBeautyLevel.level
            }
            val beautyLevel: FaceBeautyCamera.BeautyLevel

            beautyLevel = if (this.camera?.lensFacing === CameraInfo.LensFacing.BACK) {
                FaceBeautyCamera.BeautyLevel(this.settings!!.getInt(SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_BACK, supportLevel))
            } else if (this.camera?.lensFacing === CameraInfo.LensFacing.FRONT) {
                FaceBeautyCamera.BeautyLevel(this.settings!!.getInt(SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_FRONT, supportLevel))
            } else {
                FaceBeautyCamera.BeautyLevel(0)
            }
            beautyCamera.beautyLevel = beautyLevel
        }
    }

    @AccessOnDependencyThread
    override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
        // Migration runs only when upgrading from version 0. Each legacy key is cleared after its
        // value is copied to the current key, so a second upgrade finds nothing to move.
        super.onUpgradeSettings(settings, sourceVersion, targetVersion)
        if (sourceVersion == 0) {
            // The legacy front beauty value is moved only if the legacy activation flag was true.
            // The flag itself is cleared either way, and a stale value is left behind when the
            // flag was false.
            val isFaceBeautyEnabled = settings.getBoolean(SETTINGS_KEY_LEGACY_FACE_BEAUTY_IS_ACTIVATE_FRONT)
            settings.set(SETTINGS_KEY_LEGACY_FACE_BEAUTY_IS_ACTIVATE_FRONT, null)
            if (isFaceBeautyEnabled) {
                val faceBeautyLevel = settings.getInt(SETTINGS_KEY_LEGACY_FACE_BEAUTY_VALUE_FRONT)
                settings.set(SETTINGS_KEY_LEGACY_FACE_BEAUTY_VALUE_FRONT, null)
                settings.set(SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_FRONT, faceBeautyLevel)
            }
            val legacyBackFlashMode = settings.getString(SETTINGS_KEY_LEGACY_FLASH_MODE_BACK)
            if (legacyBackFlashMode != null) {
                settings.set(SETTINGS_KEY_LEGACY_FLASH_MODE_BACK, null)
                // Legacy back flash strings map to FlashCamera modes, with TORCH becoming ON.
                // Unrecognized strings are dropped, since the legacy key has already been cleared.
                when (legacyBackFlashMode) {
                    "ON" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.ON)
                    "OFF" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.OFF)
                    "AUTO" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.AUTO)
                    "TORCH" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.ON)
                    else -> {
                    }
                }
            }
            val legacyFrontFlashMode = settings.getString(SETTINGS_KEY_LEGACY_FLASH_MODE_FRONT)
            if (legacyFrontFlashMode != null) {
                settings.set(SETTINGS_KEY_LEGACY_FLASH_MODE_FRONT, null)
                // Legacy front flash settings become the front screen-flash mode, with the same
                // string mapping as the back flash.
                when (legacyFrontFlashMode) {
                    "ON" -> settings.set(SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE, ScreenFlashCamera.Mode.ON)
                    "OFF" -> settings.set(SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE, ScreenFlashCamera.Mode.OFF)
                    "AUTO" -> settings.set(SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE, ScreenFlashCamera.Mode.AUTO)
                    "TORCH" -> settings.set(SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE, ScreenFlashCamera.Mode.ON)
                    else -> {
                    }
                }
            }
            val legacyWatermarkMode = settings.getString(SETTINGS_KEY_LEGACY_WATERMARK_IS_ENABLED)
            if (legacyWatermarkMode != null) {
                // Only the "SLOGAN" value turns the watermark on and copies the legacy brand-text
                // flag and text. Any other value just clears the three legacy keys.
                if (legacyWatermarkMode == "SLOGAN") {
                    settings.set(this.settingsKeyWatermarkIsEnabled, true)
                    settings.set(this.settingsKeyWatermarkIsBrandTextEnabled,
                            settings.getBoolean(SETTINGS_KEY_LEGACY_WATERMARK_IS_BRAND_TEXT_ENABLED))
                    settings.set(this.settingsKeyWatermarkBrandText,
                            settings.getString(SETTINGS_KEY_LEGACY_WATERMARK_BRAND_TEXT))
                }
                settings.set(SETTINGS_KEY_LEGACY_WATERMARK_IS_ENABLED, null)
                settings.set(SETTINGS_KEY_LEGACY_WATERMARK_IS_BRAND_TEXT_ENABLED, null)
                settings.set(SETTINGS_KEY_LEGACY_WATERMARK_BRAND_TEXT, null)
            }
        }

    }

    // Called when FlashCamera mode changed.
    @AccessOnDependencyThread
    private fun saveFlashCameraModeToSettings() {
        // Ignores changes outside an active mode and while the flash reports a disabled enabling
        // state, so a forced mode is not persisted as the user's choice.
        if (!this.isEnteringOrEntered) {
            return
        }
        val camera = this.flashCamera ?: return
        if (camera.enablingState.isDisabled) {
            return
        }
        this.onSaveFlashCameraModeToSettings(camera, camera.mode)
    }

    // Called when ScreenFlashCamera enabling state or mode changed.
    @AccessOnDependencyThread
    private fun saveScreenFlashCameraModeToSettings() {
        if (!this.isEnteringOrEntered) {
            return
        }
        val camera = this.screenFlashCamera ?: return
        if (camera.enablingState.isDisabled) {
            return
        }
        // The mode property is read and cast directly, because this path only receives the
        // callback, not the new value.
        this.onSaveScreenFlashCameraModeToSettings(camera, camera[ScreenFlashCamera.PROP_MODE] as ScreenFlashCamera.Mode)
    }

    // Select prefered photo resolutions from given camera.
    @AccessOnDependencyThread
    protected fun selectPhotoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
        // Only the unfiltered list for the current camera is cached, and only stored while the
        // mode is entering or entered. Calls with params, or for another camera, always recompute.
        var list: List<Resolution>? = null
        if (params == null && this.camera == camera) {
            list = this.selectedPhotoResolutionList
            if (list == null) {
                list = this.onSelectPhotoResolutions(camera, null)
                if (this.isEnteringOrEntered) {
                    this.selectedPhotoResolutionList = list
                }
            }
            return list
        }
        return this.onSelectPhotoResolutions(camera, params)
    }

    // Load self-timer from settings back / front.
    @AccessOnDependencyThread
    protected open fun syncCountDownSecondsFromSettings() {
        // Requires an active mode, timer support and an attached camera. A null timer, for an
        // unsupported lens facing, leaves the controller as is.
        if (!this.isEnteringOrEntered) {
            return
        }
        if (!this.isCountDownTimerSupported) {
            return
        }
        val camera = this.camera ?: return
        val timer = this.onLoadCountDownTimerFromSettings(camera)
        if (timer != null) {
            this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS] = timer
        }
    }

    // Save self-timer to settings back / front.
    @AccessOnDependencyThread
    private fun syncCountDownSecondsToSettings() {
        if (!this.isEnteringOrEntered) {
            return
        }
        if (!this.isCountDownTimerSupported) {
            return
        }
        val camera = this.camera ?: return
        // The cast assumes the controller property holds a Duration, which is the only type this
        // class writes to it.
        this.onSaveCountDownTimerToSettings(camera, this.photoCaptureController[PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS] as Duration)
    }

    // Sync face beauty level from settings.
    @AccessOnDependencyThread
    private fun syncFaceBeautyLevelFromSettings() {
        if (!this.isEnteringOrEntered) {
            return
        }
        if (!this.isFaceBeautySupported) {
            return
        }
        // The guards live here so that subclasses overriding onSyncFaceBeautyLevelFromSettings
        // inherit the active-mode and support checks.
        this.onSyncFaceBeautyLevelFromSettings()
    }

    // Sync face beauty level to settings.
    @AccessOnDependencyThread
    private fun syncFaceBeautyLevelToSettings() {
        if (!this.isEnteringOrEntered) {
            return
        }
        if (!this.isFaceBeautySupported) {
            return
        }
        val camera = this.camera
        val beautyCamera = camera?.asInterface(FaceBeautyCamera::class.java)
        if (beautyCamera == null) {
            Log.e(TAG, "syncFaceBeautyLevelToSettings() - No FaceBeautyCamera")
            return
        }
        // Levels for lens facings other than back or front are not saved.
        if (this.camera?.lensFacing === CameraInfo.LensFacing.BACK) {
            this.settings!![SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_BACK] = beautyCamera.beautyLevel.level
        } else if (this.camera?.lensFacing === CameraInfo.LensFacing.FRONT) {
            this.settings!![SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_FRONT] = beautyCamera.beautyLevel.level
        }
    }

    // Sync watermark from settings
    @AccessOnDependencyThread
    private fun syncWatermarkFromSettings() {
        // Returns early with no watermark interface, so calls before attach do nothing. The
        // watermark is enabled when either the slogan flag or the date-time flag is set, and
        // closed when neither is set or watermarks are unsupported.
        val watermarkCamera = this.watermarkCamera ?: return
        if (this.isWatermarkSupported) {
            val isTimeEnabled = this.settings!!.getBoolean(this.settingsKeyWatermarkIsDateTimeEnabled)
            val isSloganEnabled = this.settings!!.getBoolean(this.settingsKeyWatermarkIsEnabled)
            if (isSloganEnabled || isTimeEnabled) {
                // Brand text is passed only when its own flag is set; otherwise it is null even if
                // text is stored.
                watermarkCamera.customNameText = if (this.settings!!.getBoolean(this.settingsKeyWatermarkIsBrandTextEnabled))
                    this.settings!!.getString(this.settingsKeyWatermarkBrandText) else null

                watermarkCamera.isDateTimeEnabled = isTimeEnabled
                watermarkCamera.isSloganEnabled = isSloganEnabled
                // Properties are refreshed on every call, but enable() is called only when no
                // handle is held, so there is never more than one enabling handle.
                if (this.watermarkEnablingHandle.isInvalid) {
                    this.watermarkEnablingHandle = watermarkCamera.enable()
                }
            } else {
                this.watermarkEnablingHandle = this.watermarkEnablingHandle.close()
            }
        } else {
            this.watermarkEnablingHandle = this.watermarkEnablingHandle.close()
        }

    }

    companion object {


        /**
         * Self-timer seconds, stored per lens facing as a Long.
         */
        const val SETTINGS_KEY_COUNT_DOWN_SECONDS_BACK = "SelfTimer.Back"

        const val SETTINGS_KEY_COUNT_DOWN_SECONDS_FRONT = "SelfTimer.Front"

        const val SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_BACK = "FaceBeauty.Level.Back"
        const val SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_FRONT = "FaceBeauty.Level.Front"

        /**
         * Flash modes stored per lens facing as FlashCamera.Mode enum values.
         */
        const val SETTINGS_KEY_FLASH_CAMERA_MODE_BACK = "FlashCamera.Mode.Back"
        const val SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT = "FlashCamera.Mode.Front"

        // Public constants
        const val SETTINGS_KEY_PHOTO_ASPECT_RATIO = "AspectRatio.Photo"

        @Deprecated("Use SETTINGS_KEY_PHOTO_ASPECT_RATIO instead")
        const val SETTINGS_KEY_PHOTO_RESOLUTION_BACK = "Resolution.Photo.Back"
        @Deprecated("Use SETTINGS_KEY_PHOTO_ASPECT_RATIO instead")
        const val SETTINGS_KEY_PHOTO_RESOLUTION_FRONT = "Resolution.Photo.Front"
        /**
         * Holds only the front camera's screen-flash mode.
         */
        const val SETTINGS_KEY_SCREEN_FLASH_CAMERA_MODE = "ScreenFlashCamera.Mode"

        /**
         * Keys from the older settings layout, read only by onUpgradeSettings.
         */
        private const val SETTINGS_KEY_LEGACY_FACE_BEAUTY_IS_ACTIVATE_FRONT = "FaceBeauty.isActivate.FRONT"
        private const val SETTINGS_KEY_LEGACY_FACE_BEAUTY_VALUE_FRONT = "FaceBeauty.Value.FRONT"

        private const val SETTINGS_KEY_LEGACY_FLASH_MODE_BACK = "FlashMode.Photo.Back"
        private const val SETTINGS_KEY_LEGACY_FLASH_MODE_FRONT = "FlashMode.Photo.Front"
        private const val SETTINGS_KEY_LEGACY_WATERMARK_IS_ENABLED = "Watermark"
        private const val SETTINGS_KEY_LEGACY_WATERMARK_IS_BRAND_TEXT_ENABLED = "Watermark.Slogan.Author.Enabled"
        private const val SETTINGS_KEY_LEGACY_WATERMARK_BRAND_TEXT = "Watermark.Slogan.Author"

        /**
         * Feature to decide the accuracy when selecting preferred photo resolutions.
         * Type = Float
         * Default = 0.03f
         */
        val FEATURE_ACCURACY_OF_PHOTO_RESOLUTION_SELECT = Feature.create("AbstractPhotoCaptureMode.AccuracyOfPhotoResolutionSelect")

        /**
         * Feature to set whether burst capture shall be enabled or not when front camera used.
         * Type = Boolean
         */
        val FEATURE_IS_BURST_CAPTURE_ENABLED_FRONT = Feature.create("AbstractPhotoCaptureMode.IsBurstCaptureEnabled.Front")

        /**
         * Registers the face beauty keys and the legacy beauty and flash keys with
         * Settings.addPrivateKey when the companion is initialized.
         */
        init {
            Settings.addPrivateKey(SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_FACE_BEAUTY_CAMERA_LEVEL_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_LEGACY_FACE_BEAUTY_IS_ACTIVATE_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_LEGACY_FACE_BEAUTY_VALUE_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_LEGACY_FLASH_MODE_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_LEGACY_FLASH_MODE_FRONT)
        }
    }
}
