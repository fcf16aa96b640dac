/*
 * Serves as the shared base for video capture modes. On enter it binds the current camera's
 * camcorder interface, installs its own photo and video resolution selectors in the resolution
 * manager, and listens to the video capture controller; release and exit undo these steps.
 * Activated features of type AbstractVideoCaptureModeFeature get the first say when binding,
 * selecting resolutions and loading or saving them, and the built-in logic runs only when no
 * feature decides. Resolution requests from the action panel go through onSwitchToVideoResolution,
 * which records a pending target that onSelectVideoResolution then prefers. Flash mode and video
 * resolution are saved per lens facing under private settings keys.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Settings
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.drawable.RecordButtonDrawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInfo.LensFacing
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.hasInterface
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.AbstractResolutionSelector
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.resolution.videoResolutionToSwitch
import com.ixlalor.camera.resolution.isInvalid
import com.ixlalor.camera.resolution.isValid
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.VideoSizeActionItem
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Vibrator

/**
 * Base class of video capturing mode.
 */
abstract class AbstractVideoCaptureMode<TCamcorder>
/**
 * Initialize new AbstractVideoCaptureMode instance.
 * @param id Capture mode ID.
 * @param camcorderClass Class of camcorder interface.
 * @param onePlusCamera Camera client.
 * @param displayNameId Resource ID of display name. Can be null if no display name for the capture mode.
 */
constructor(id: String, private val camcorderClass: Class<TCamcorder>, onePlusCamera: OnePlusCamera, displayNameId: Int? = null) : AbstractCaptureMode(id, onePlusCamera, MediaType.VIDEO, displayNameId) where TCamcorder : Camcorder {

    // Private members
    private var bindingCamcorder: Camcorder? = null
    /**
     * Valid while this mode holds its own camcorder binding. bindCamcorder treats a valid handle
     * as already bound and returns early, so this handle must be closed before binding a different
     * camcorder.
     */
    private var camcorderBindingHandle = Handle.INVALID
    /**
     * Valid while vibration is suppressed after recording reaches STARTING. It is closed on every
     * non-recording capture state and on exit.
     */
    private var disableVibratorHandle: Handle = Handle.INVALID
    /**
     * FlashCamera interface of the attached camera. It is kept so that the mode callback can be
     * removed on detach and so that saveFlashCameraModeToSettings knows which camera's mode to
     * store.
     */
    private var flashCamera: FlashCamera? = null
    /**
     * Record button drawable created for the capture bar. Capture state changes start or stop it,
     * and activity restarts reset it while the mode is inactive.
     */
    private var primaryButtonDrawable: RecordButtonDrawable? = null
    /**
     * Valid while a surface texture output is requested from the viewfinder for a camcorder
     * without preview frame callback support. It is closed when a camcorder with that support
     * binds and when entering resources are released.
     */
    private var surfaceTextureOutputRequestingHandle = Handle.INVALID
    /**
     * Resolution that a switch has been requested to but that has not yet been cleared.
     * onSelectVideoResolution returns it first when it is among the candidates. It is cleared when
     * preview starts, when the switch fails, when it is not offered, and on exit.
     */
    private var targetVideoResolution: Resolution? = null
    /**
     * Set from an asynchronous lookup in onInitialize, so it can still be null when
     * onBindCamcorder runs.
     */
    private var viewfinder: Viewfinder? = null


    // Private static fields
    companion object {

        // Constants
        /** Key of intent extra to pass ID of video capture mode when starting settings activity. */
        const val SETTINGS_KEY_VIDEO_CAPTURE_MODE: String = "videoCaptureMode"

        /** Key to save Mode of [FlashCamera] at back camera. */
        const val SETTINGS_KEY_FLASH_CAMERA_MODE_BACK = "FlashCamera.Mode.Back"
        /** Key to save Mode of [FlashCamera] at front camera. */
        const val SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT = "FlashCamera.Mode.Front"

        /** Key to save resolution of video at back camera. */
        const val SETTINGS_KEY_VIDEO_RESOLUTION_BACK = "Resolution.Video.Back"
        /** Key to save resolution of video at front camera. */
        const val SETTINGS_KEY_VIDEO_RESOLUTION_FRONT = "Resolution.Video.Front"

        // Settings
        /** Key to load Mode of [FlashCamera] at back camera from legacy settings. */
        private const val SETTINGS_KEY_LEGACY_FLASH_MODE_BACK = "FlashMode.Video.Back"
        /**
         * Registers every key used by this class as private, including the legacy flash key, which
         * only onUpgradeSettings reads.
         */
        init {
            // Private settings
            Settings.addPrivateKey(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_VIDEO_RESOLUTION_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_VIDEO_RESOLUTION_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_LEGACY_FLASH_MODE_BACK)
        }

        /** Feature to use blurred camera preview cover. */
        private val FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER = com.ixlalor.util.Feature.create("CameraActivity.UseBlurCameraPreviewCover")
        /** Feature to use [android.graphics.SurfaceTexture] to get preview frames of [Camcorder] if it not support PreviewFrameCallback. */
        private val FEATURE_USE_SURFACE_TEXTURE_FOR_NO_PFCB_CAMCORDER = com.ixlalor.util.Feature.create("AbstractVideoCaptureMode.UseSurfaceTextureForCamcorderWithoutPFCB")

        // Private comparators
        private val cameraComparator = Comparator<Camera> { c0, c1 ->
            val r0 = c0.lensCount
            // Puts cameras with more lenses first, and a camera with a lens count before one
            // without. Example: lens counts 3 and 2 give diff 1, so the 3-lens camera sorts first.
            // Equal counts, or both null, fall back to id order.
            if (r0 != null) {
                val r1 = c1.lensCount
                if(r1 != null) {
                    val diff = r0.toInt() - r1.toInt()
                    // A negative difference means c0 has fewer lenses, so c0 goes after c1.
                    if (diff < 0) return@Comparator 1
                    else if (diff > 0) return@Comparator -1
                }
                else return@Comparator -1
            }
            else if (c1.lensCount != null) return@Comparator 1
            return@Comparator c0.id.compareTo(c1.id)
        }
    }


    // Private fields
    private val flashCameraModeChangedCB = PropertyChangedCallback<FlashCamera.Mode> { _, _, _ -> this.saveFlashCameraModeToSettings() }
    /**
     * Forwards manager changes only while this mode is entering or entered. The callback stays
     * registered after exit and is silent then.
     */
    private val videoResolutionChangedCallback = PropertyChangedCallback<Resolution> { _, _, args ->
        if (this.isEnteringOrEntered)
            this.onVideoResolutionSelected(args.oldValue, args.newValue)
    }
    /**
     * Keeps the pending target in step with a switch started through the resolution manager.
     * Invalid values and values equal to the current target are ignored.
     */
    private val videoResolutionToSwitchCallback = PropertyChangedCallback<Resolution> { _, _, args ->
        val resolution = args.newValue
        if (this.isEnteringOrEntered && resolution.isValid && this.targetVideoResolution != resolution)
            this.targetVideoResolution = resolution
    }
    private val captureStateCallback: PropertyChangedCallback<VideoCaptureController.CaptureState> = PropertyChangedCallback { _, _, args ->
        when (args.newValue) {
            // Recording is starting: animate the record button and suppress vibration. The
            // isInvalid check keeps a repeated STARTING from overwriting, and so losing, a handle
            // that is already held.
            VideoCaptureController.CaptureState.STARTING -> {
                this.primaryButtonDrawable?.start()
                if (this.disableVibratorHandle.isInvalid)
                    this.disableVibratorHandle = Vibrator.disable()
            }
            // Every listed state stops the button animation and closes the vibration handle,
            // storing the returned handle back so that the next STARTING can disable vibration
            // again.
            VideoCaptureController.CaptureState.REVIEWING,
            VideoCaptureController.CaptureState.READY,
            VideoCaptureController.CaptureState.UNAVAILABLE,
            VideoCaptureController.CaptureState.STOPPING,
            VideoCaptureController.CaptureState.RELEASING -> {
                this.primaryButtonDrawable?.stop()
                this.disableVibratorHandle = this.disableVibratorHandle.close()
            }
            else -> {}
        }
        // Subclasses are notified after the button and vibrator have been updated, for every
        // state, including those that fall into the empty branch.
        this.onVideoCaptureStateChanged(args.oldValue, args.newValue)
    }
    /**
     * Installed for MediaType.PHOTO on enter. It never loads or saves a resolution of its own and
     * chooses from the same video resolution list, using the same rules as the video selector.
     */
    private val photoResolutionSelector = object : AbstractResolutionSelector(onePlusCamera) {
        override fun loadCurrentMediaResolution(camera: Camera) = null

        override fun saveCurrentMediaResolution(camera: Camera, resolution: Resolution) = false

        override fun selectMediaResolution(camera: Camera, candidates: List<Resolution>, currentResolution: Resolution?): Resolution? =
                this@AbstractVideoCaptureMode.onSelectVideoResolution(camera, candidates, currentResolution)

        override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> =
                this@AbstractVideoCaptureMode.selectVideoResolutions(camera, params)

        override fun toString() = "PhotoResolutionSelector@${this@AbstractVideoCaptureMode.id}"
    }
    /**
     * Handle returned when photoResolutionSelector is installed. It is closed when enter fails and
     * when entering resources are released.
     */
    private var photoResolutionSelectorHandle = Handle.INVALID
    /**
     * Per-camera cache. It is cleared on exit, and the entry for the bound camcorder is removed on
     * unbind.
     */
    private val selectedVideoResolutionLists = HashMap<Camera, List<Resolution>>()
    /**
     * Installed for MediaType.VIDEO on enter. Loading and saving go through activated features or
     * the per-facing settings keys, so a chosen resolution is kept across sessions.
     */
    private val videoResolutionSelector = object : AbstractResolutionSelector(onePlusCamera) {
        override fun loadCurrentMediaResolution(camera: Camera) = this@AbstractVideoCaptureMode.onLoadVideoResolutionFromSettings(camera, this@AbstractVideoCaptureMode.settings)

        override fun saveCurrentMediaResolution(camera: Camera, resolution: Resolution) = this@AbstractVideoCaptureMode.onSaveVideoResolutionToSettings(camera, this@AbstractVideoCaptureMode.settings, resolution)

        override fun selectMediaResolution(camera: Camera, candidates: List<Resolution>, currentResolution: Resolution?): Resolution? =
                this@AbstractVideoCaptureMode.onSelectVideoResolution(camera, candidates, currentResolution)

        override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> =
                this@AbstractVideoCaptureMode.selectVideoResolutions(camera, params)

        override fun toString() = "VideoResolutionSelector@${this@AbstractVideoCaptureMode.id}"
    }
    /**
     * Handle returned when videoResolutionSelector is installed; it has the same lifetime as
     * photoResolutionSelectorHandle.
     */
    private var videoResolutionSelectorHandle = Handle.INVALID


    /**
     * Bind camcorder to current capture mode.
     * @return Whether camcorder bound successfully or not.
     */
    @AccessOnDependencyThread
    protected open fun bindCamcorder(): Boolean {
        // Binding is tried by the activated features first and by this mode second. A feature
        // returning SUCCEEDED counts as bound, and any other non-NONE result counts as failure.
        // Only when every feature answers NONE, or is not a video-mode feature, does the mode bind
        // the camera's own camcorderClass interface.
        this.verifyAccess()

        // check state
        if (!this.isEnteringOrEntered) {
            // Binding is refused in any state other than entering or entered.
            Log.e(TAG, "bindCamcorder() - Current state is ${this.state}")
            return false
        }

        // bind by features
        var operationResult = OperationResult.NONE
        // The lambda returns true to ask the next feature and false once a feature has decided.
        this.forEachActivatedFeature { feature ->
            val result = (feature as? AbstractVideoCaptureModeFeature<*>)?.bindCamcorder() ?: return@forEachActivatedFeature true
            when (result) {
                OperationResult.NONE -> return@forEachActivatedFeature true
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "bindCamcorder() - Bound by $feature")
                    operationResult = OperationResult.SUCCEEDED
                    return@forEachActivatedFeature false
                }
                else -> {
                    Log.e(TAG, "bindCamcorder() - Failed by $feature")
                    operationResult = OperationResult.FAILED
                    return@forEachActivatedFeature false
                }
            }
        }
        // NONE falls through to self-binding; a feature's success or failure is final.
        when (operationResult) {
            OperationResult.FAILED -> return false
            OperationResult.SUCCEEDED -> return true
            else -> {}
        }

        // exit if camcorder is already bound
        if (this.camcorderBindingHandle.isValid)
            // Makes repeated calls a no-op while bound. This is why onCameraChanged unbinds before
            // it binds again.
            return true

        // bind self
        val camera = this.camera
        if (camera != null) {
            // A null result means the camera lacks the camcorder interface, which leads to the
            // failure log below.
            val camcorder = camera.asInterface(this.camcorderClass)
            if (camcorder != null) {
                // onBindCamcorder can be overridden. An invalid handle means it refused, and no
                // binding state is recorded.
                this.camcorderBindingHandle = this.onBindCamcorder(camcorder)
                if (this.camcorderBindingHandle.isValid) {
                    this.bindingCamcorder = camcorder
                    if (this.camera != null) {
                        // Marks the camcorder as enabled; unbindCamcorder sets the same property
                        // back to false.
                        camcorder.set(Camcorder.PROP_IS_CAMCORDER_ENABLED, true)
                    }
                    return true
                }
                Log.e(TAG, "bindCamcorder() - Failed to bind camcorder for ${this.camera}")
                return false
            }
        }
        // Reached when there is no attached camera or when it has no camcorder of camcorderClass.
        Log.e(TAG, "bindCamcorder() - No camcorder for ${this.camera}")
        return false
    }


    /**
     * Invalidate availability of all supported video resolutions.
     */
    @AccessOnDependencyThread
    protected fun notifyVideoResolutionInvalidated() {
        // Makes the video selector recheck which resolutions are available; the photo selector is
        // not invalidated here.
        this.videoResolutionSelector.invalidateMediaResolutions()
    }


    // Called when action item has been clicked
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        // Dispatches on the item's data type: a flash mode, a full Resolution, a Size, a width
        // category, an AspectRatio, or a Double capture rate. Each resolution branch ends in
        // onSwitchToVideoResolution and keeps as much of the current resolution as it can. Any
        // other data goes to the base class.
        val data = item.data
        when (data) {
        // flash mode
            is FlashCamera.Mode -> {
                // DISABLED only logs. Under PREEMPTIBLE_DISABLED, a request for OFF is dropped and
                // any other mode is applied; in every other state the requested mode is applied.
                // Example: PREEMPTIBLE_DISABLED with OFF matches no branch, so nothing happens.
                val flashCamera = this.camera?.asInterface(FlashCamera::class.java)
                when {
                    flashCamera == null -> Log.e(TAG, "onActionItemClick() - No FlashCamera")
                    flashCamera.get(FlashCamera.PROP_ENABLING_STATE) == EnablingState.DISABLED -> Log.w(TAG, "onActionItemClick() - Flash is disabled")
                    flashCamera.get(FlashCamera.PROP_ENABLING_STATE) != EnablingState.PREEMPTIBLE_DISABLED || data != FlashCamera.Mode.OFF -> flashCamera.set(FlashCamera.PROP_MODE, data)
                }
            }

        // video resolution
            is Resolution -> this.onSwitchToVideoResolution(data)

            is Size -> this.resolutionManager?.also {
                // A bare Size keeps the current capture rate and video frame rate; choosing the
                // size already in use does nothing.
                val resol = it.videoResolution
                if (resol.size == data)
                    return@also
                this.onSwitchToVideoResolution(Resolution(data, resol.captureRate, resol.videoFrameRate))
            }
            is VideoSizeActionItem.Category -> {
                // Tries three passes over all resolutions, each looser than the last, and switches
                // to the first hit. Pass one needs the target width, the current aspect ratio and
                // a capture rate close to the current one, or no rate when the current has none.
                // Pass two drops the rate, and pass three keeps only the width. Example: current
                // 16:9 at rate 60 with target width 3840 prefers a 3840-wide 16:9 near 60, then
                // any 3840-wide 16:9, then any 3840-wide entry.
                this.resolutionManager?.also { resolutionManager ->
                    val selected = resolutionManager.videoResolution
                    Log.d(TAG, "onActionItemClick() - data: $data , resolution size: ${selected.size} , aspect ratio: ${selected.aspectRatio}")
                    resolutionManager.get(ResolutionManager.PROP_VIDEO_RESOLUTIONS)?.also { all ->
                        var newResolution = all.firstOrNull { data.targetWidth == it.width && it.aspectRatio == selected.aspectRatio && if (!selected.captureRate.isNaN()) selected.captureRate.isCloseTo(it.captureRate, 0.1) else !it.hasCaptureRate }
                        if (newResolution == null) {
                            newResolution = all.firstOrNull { data.targetWidth == it.width && it.aspectRatio == selected.aspectRatio }
                            if (newResolution == null) {
                                newResolution = all.firstOrNull { data.targetWidth == it.width }
                            }
                        }
                        newResolution?.also {
                            this.onSwitchToVideoResolution(it)
                        }
                    }
                }
            }
            is AspectRatio -> this.resolutionManager?.also { resolutionManager ->
                val resol = resolutionManager.videoResolution
                // Changing the aspect ratio keeps the width, and keeps whether a capture rate and
                // a video frame rate exist and their values (compared with isCloseTo and 0.1). If
                // nothing matches, only an error is logged.
                if (resol.aspectRatio == data)
                    return@also
                val newResol = resolutionManager[ResolutionManager.PROP_VIDEO_RESOLUTIONS].firstOrNull { it.width == resol.width &&
                        it.hasCaptureRate == resol.hasCaptureRate && (!it.hasCaptureRate || it.captureRate.isCloseTo(resol.captureRate, 0.1)) &&
                        it.hasVideoFrameRate == resol.hasVideoFrameRate && (!it.hasVideoFrameRate || it.videoFrameRate.isCloseTo(resol.videoFrameRate, 0.1)) &&
                        it.aspectRatio == data
                }
                if (newResol != null)
                    this.onSwitchToVideoResolution(newResol)
                else
                    Log.e(TAG, "onActionItemClick() - No resolution with $data")
            }
            is Double -> this.resolutionManager?.also { resolutionManager ->
                val resol = resolutionManager.videoResolution
                // NaN is treated as no capture rate: it matches when the current resolution has
                // none. Otherwise the current rate is compared within 0.1, and a match means there
                // is nothing to switch.
                if (if (data.isNaN()) !resol.hasCaptureRate else resol.captureRate.isCloseTo(data, 0.1))
                    return@also
                this.resolutionManager?.also { resolutionManager ->
                    resolutionManager.get(ResolutionManager.PROP_VIDEO_RESOLUTIONS)?.also { all ->
                        val newResol = all.firstOrNull { it.size == resol.size && if(!data.isNaN()) data.isCloseTo(it.captureRate, 0.1) else !it.hasCaptureRate }
                        // Only entries with the current size are considered, so a rate that has no
                        // entry at this size is ignored without a log.
                        if (newResol != null)
                            this.onSwitchToVideoResolution(newResol)
                    }
                }
            }

            else -> super.onActionItemClick(item)
        }
    }


    // Called when activity state has been changed
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // On STARTING, an active mode re-applies the resolution saved in settings when it differs
        // from the current one, and an inactive mode resets its record button.
        super.onActivityStateChanged(prevState, newState)

        // restore saved video resolution or reset record button
        if (newState == BaseActivity.State.STARTING) {
            if (this.isEnteringOrEntered) {
                // With no attached camera there is nothing to switch.
                val camera = this.camera ?: return
                this.onSwitchToSavedVideoResolution(camera, this.settings)
            }
            else this.primaryButtonDrawable?.reset()
        }
    }


    // Called when camera attached
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Applies this mode's camera setup: restore the saved flash mode and listen for flash
        // changes, disable screen flash, HDR and face beauty, and enable face detection on front
        // cameras. The results of the disable and enable calls are added to
        // cameraAttachingResources.
        super.onAttachToCamera(camera)

        // load mode of FlashCamera
        this.flashCamera = camera.asInterface(FlashCamera::class.java)?.also {
            // The callback is added before the saved mode is applied, so applying a different mode
            // also runs saveFlashCameraModeToSettings, which writes back the value just loaded.
            it.addCallback(FlashCamera.PROP_MODE, this.flashCameraModeChangedCB)
            this.onLoadFlashCameraModeFromSettings(it)?.also { mode ->
                it.mode = mode
            }
        }

        // disable ScreenFlashCamera
        this.cameraAttachingResources += camera.asInterface(ScreenFlashCamera::class.java)?.disable()

        // disable HdrCamera
        this.cameraAttachingResources += camera.asInterface(HdrCamera::class.java)?.disable()

        // disable FaceBeautyCamera
        this.cameraAttachingResources += camera.asInterface(FaceBeautyCamera::class.java)?.disable()

        // enable FaceDetectionCamera for front camera
        if (camera.isFrontCamera) {
            // Face detection is enabled only for front cameras; back cameras are left as they are.
            this.cameraAttachingResources += camera.asInterface(FaceDetectionCamera::class.java)?.enable()
        }

        // complete
        return true
    }


    /**
     * Called when binding camcorder to current capture mode.
     */
    @AccessOnDependencyThread
    protected open fun onBindCamcorder(camcorder: Camcorder): Handle {
        // notify OnePlusCamera to bind camcorder
        val handle = this.onePlusCamera.bindCamcorder(camcorder)
        // A failed bind in the camera client is returned at once, and the surface texture request
        // is left untouched.
        if (handle.isInvalid)
            return Handle.INVALID

        // request surface texture output of Viewfinder if needed
        if (FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER.isTrue) {
            // With the blurred preview cover on, a camcorder that supports preview frame callbacks
            // needs no surface texture, so any earlier request is closed. A camcorder without that
            // support requests surface texture output once, if the second feature allows it. A
            // null viewfinder leaves the handle invalid; the viewfinder lookup in onInitialize can
            // make the request instead.
            if (camcorder.isPreviewFrameCallbackSupported)
                this.surfaceTextureOutputRequestingHandle = this.surfaceTextureOutputRequestingHandle.close()
            else if (this.surfaceTextureOutputRequestingHandle.isInvalid && FEATURE_USE_SURFACE_TEXTURE_FOR_NO_PFCB_CAMCORDER.isTrue)
                this.surfaceTextureOutputRequestingHandle = this.viewfinder?.requestSurfaceTextureOutput() ?: Handle.INVALID
        }

        // complete
        return handle
    }


    // Called when camera changed
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        // Unbinding first closes the handle, so bindCamcorder does not return early with the
        // previous camera's camcorder. Features also see the unbind before the new bind.
        super.onCameraChanged(prevCamera, newCamera)

        // bind correct camcorder instance
        if (this.isEnteringOrEntered) {
            this.unbindCamcorder()
            this.bindCamcorder()
        }
    }


    // Called when capture UI layout is ready
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        // Adds this mode's id to the intent that opens settings, but only while this mode is
        // active, so the settings activity receives the id of the active video mode.
        this.onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, EventHandler<IntentEventArgs> { _, _, data ->
            data.intent?.takeIf { this.isEnteringOrEntered }?.also { it.putExtra(SETTINGS_KEY_VIDEO_CAPTURE_MODE, this.id) }
        })
    }


    // Check availability of capture mode
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // The service photo start modes never offer this mode. In other start modes the mode is
        // available when at least one camera has the camcorder interface, and the camera switcher
        // is enabled only for two or more. Example: a single back camera with a camcorder gives
        // count 1, so the mode is available and the switcher is off.
        when (this.startMode) {
            OnePlusCamera.StartMode.SERVICE_PHOTO,
            OnePlusCamera.StartMode.SERVICE_PHOTO_ADVANCED -> {}
            else -> {
                var videoCameraCount = 0
                this.cameraList.forEach {
                    if (it.hasInterface(this.camcorderClass))
                        ++videoCameraCount
                }
                this.isCameraSwitcherEnabled = videoCameraCount >= 2
                if (videoCameraCount > 0)
                    return true
                Log.w(TAG, "onCheckAvailability() - No camcorder support")
            }
        }
        return false
    }


    // Create drawable for primary (shutter) button icon
    @AccessOnDependencyThread
    override fun onCreateCaptureBarPrimaryButtonIcon(): Drawable? {
        // Keeps the created drawable so that capture state changes and activity restarts can drive
        // it.
        return this.onCreateRecordButtonDrawable().also {
            this.primaryButtonDrawable = it
        }
    }


    /**
     * Create drawable for record button icon
     */
    @AccessOnDependencyThread
    protected open fun onCreateRecordButtonDrawable(): RecordButtonDrawable {
        val context = this.onePlusCamera.context
        // Uses the built-in recording icon color when that resource exists, and a fixed ARGB
        // constant otherwise.
        val color = context.getBuiltInResourceId("color", "capture_bar_recording_button_icon")?.let { context.getColor(it) } ?: 0xffff0000.toInt()
        return RecordButtonDrawable(this.onePlusCamera, color, color, color, 0)
    }


    // Remove callbacks from camera
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Removes the flash callback before the base detach, so mode changes on the detached
        // camera are no longer saved.
        this.flashCamera?.removeCallback(FlashCamera.PROP_MODE, this.flashCameraModeChangedCB)
        this.flashCamera = null
        super.onDetachFromCamera(camera)
    }


    // Called when enter
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // call super
        val superResult = super.onEnter(prevCaptureMode, flags)

        // bind Camcorder
        if (!this.bindCamcorder())
            // The base enter runs first. Its result is returned only if the camcorder binds and
            // both selectors install; a failed bind returns FAILED at once.
            return OperationResult.FAILED

        // set resolution selector
        this.photoResolutionSelectorHandle = this.resolutionManager?.setResolutionSelector(MediaType.PHOTO, this.photoResolutionSelector) ?: Handle.INVALID
        // A missing resolution manager gives an invalid handle, which fails the enter.
        this.videoResolutionSelectorHandle = this.resolutionManager?.setResolutionSelector(MediaType.VIDEO, this.videoResolutionSelector) ?: Handle.INVALID
        // Both selectors must be installed. If either fails, both handles are closed, so neither
        // selector stays installed on its own.
        if (this.photoResolutionSelectorHandle.isInvalid || this.videoResolutionSelectorHandle.isInvalid) {
            Log.e(TAG, "onEnter() - Failed to set resolution selector")
            this.photoResolutionSelectorHandle = this.photoResolutionSelectorHandle.close()
            this.videoResolutionSelectorHandle = this.videoResolutionSelectorHandle.close()
            return OperationResult.FAILED
        }

        // attach to VideoCaptureController
        this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateCallback)

        // complete
        return superResult
    }


    // Called when exit
    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // reset video resolution states
        this.targetVideoResolution = null
        // Exit clears the pending switch and the cached lists, stops listening to capture states
        // and restores vibration in case recording had reached STARTING, then runs the base exit.
        this.selectedVideoResolutionLists.clear()

        // detach from VideoCaptureController
        this.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateCallback)

        // re-enable vibrator
        this.disableVibratorHandle = this.disableVibratorHandle.close()

        // call super
        return super.onExit(nextCaptureMode, flags)
    }


    // Check whether given camera can be selected
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // check camcorder support
        if (camera.isSpecialModeOnly || !camera.hasInterface(this.camcorderClass))
            // Checks run in this order: camcorder support, then factory mode (which accepts any
            // camera that got this far), then the PRIMARY role, then a resolution check.
            return false

        // accept camera in factory mode
        if (this.isFactoryMode)
            return true

        // check role
        if (camera.role != CameraInfo.Role.PRIMARY)
            return false

        // target camera check
        val targetVideoSize: Resolution?
        if (flags and AbstractCaptureMode.FLAG_SELECT_ENTERING_CAMERA != 0) {
            // When choosing the camera to enter with, the saved resolution is preferred over a
            // fresh selection; in other cases selection ignores the current resolution.
            targetVideoSize = this.onLoadVideoResolutionFromSettings(camera, this.settings) ?: this.selectVideoResolution(camera)
        }
        else
            targetVideoSize = this.selectVideoResolution(camera, true)
        // The camera passes only if it is first in onSelectCameras for that resolution and its own
        // facing. So among same-facing cameras that support the size, only the top-sorted one is
        // accepted. No resolution means the camera is rejected.
        if (targetVideoSize != null)
            return (camera == this.onSelectCamera(targetVideoSize, camera.lensFacing))

        // complete
        return false
    }


    // Called when initializing
    @AccessOnDependencyThread
    override fun onInitialize() {
        // The viewfinder can be found after a camcorder is already bound. In that case the surface
        // texture request that onBindCamcorder could not make is made here.
        super.onInitialize()

        // find ViewFinder
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.SEND, Viewfinder::class.java) { viewfinder ->
            this.viewfinder = viewfinder

            // request surface texture output of Viewfinder if needed
            if (this.isEnteringOrEntered && FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER.isTrue) {
                // Comparing with false skips the request when no camcorder is bound, because null
                // is not equal to false.
                if (this.bindingCamcorder?.isPreviewFrameCallbackSupported == false && FEATURE_USE_SURFACE_TEXTURE_FOR_NO_PFCB_CAMCORDER.isTrue) {
                    this.surfaceTextureOutputRequestingHandle = viewfinder.requestSurfaceTextureOutput()
                }
            }
        }

        // monitor camera preview state
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, PropertyChangedCallback<OperationState> { _, _, args ->
            if (!this.isEnteringOrEntered)
                return@PropertyChangedCallback
            when (args.newValue) {
                OperationState.STARTED -> this.targetVideoResolution = null
                else -> {}
            }
        })
    }


    /**
     * Called to load mode of [FlashCamera] for given camera from settings.
     * @param camera [Camera] instance.
     * @return Mode of [FlashCamera] for given camera.
     */
    @AccessOnDependencyThread
    protected open fun onLoadFlashCameraModeFromSettings(camera: Camera): FlashCamera.Mode? =
            if (camera.asInterface(FlashCamera::class.java) == null)
                /**
                 * Cameras without flash give null, and no mode is applied. Other cameras read the
                 * per-facing key, with OFF as the default.
                 */
                null
            else if (camera.isFrontCamera)
                this.settings.getEnum(SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT, FlashCamera.Mode::class.java, FlashCamera.Mode.OFF)
            else
                this.settings.getEnum(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode::class.java, FlashCamera.Mode.OFF)


    /**
     * Called to obtain last saved resolution of video for given camera from settings.
     */
    @AccessOnDependencyThread
    protected open fun onLoadVideoResolutionFromSettings(camera: Camera, settings: CameraSettings): Resolution? {
        // get resolution by features
        val resolution = SimpleRef<Resolution>()
        // Features are asked first and share one reference for the result. The first SUCCEEDED
        // supplies the result, and any other non-NONE result yields null. After each feature that
        // does not decide, the reference is reset, so a value it wrote is not taken as the next
        // feature's answer.
        var operationResult = OperationResult.NONE
        this.forEachActivatedFeature { feature ->
            val result = (feature as? AbstractVideoCaptureModeFeature<*>)?.loadVideoResolutionFromSettings(camera, resolution)
            when(result) {
                null, OperationResult.NONE -> {}
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "onLoadVideoResolutionFromSettings() - Loaded by $feature")
                    operationResult = OperationResult.SUCCEEDED
                    return@forEachActivatedFeature false
                }
                else -> {
                    Log.e(TAG, "onLoadVideoResolutionFromSettings() - Failed by $feature")
                    operationResult = OperationResult.FAILED
                    return@forEachActivatedFeature false
                }
            }
            resolution.set(null)
            return@forEachActivatedFeature true
        }
        when (operationResult) {
            OperationResult.NONE -> {}
            // A feature's SUCCEEDED answer is returned even if it left the reference null.
            OperationResult.SUCCEEDED -> return resolution.get()
            else -> return null
        }

        // find settings key
        val key: String
        // Only back and front facings have keys; any other facing has nothing saved.
        when (camera.lensFacing) {
            LensFacing.BACK -> key = SETTINGS_KEY_VIDEO_RESOLUTION_BACK
            LensFacing.FRONT -> key = SETTINGS_KEY_VIDEO_RESOLUTION_FRONT
            else -> return null
        }

        // load resolution
        return try {
            // A value that makes parsing throw is logged and treated as nothing saved.
            Resolution.unflattenFromString(settings.getString(key, ""))
        }
        catch (e: Throwable) {
            Log.e(TAG, "onLoadVideoResolutionFromSettings() - Failed to parse resolution from '$key' in settings")
            null
        }
    }


    // Release resource entered before
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        // Selectors are removed before the camcorder is unbound. The surface texture request is
        // dropped next, and the base release runs last.
        this.photoResolutionSelectorHandle = this.photoResolutionSelectorHandle.close()
        this.videoResolutionSelectorHandle = this.videoResolutionSelectorHandle.close()
        this.unbindCamcorder()
        this.surfaceTextureOutputRequestingHandle = this.surfaceTextureOutputRequestingHandle.close()
        super.onReleaseEnteringResources(flags)
    }


    // Reset temporary capture settings
    @AccessOnDependencyThread
    override fun onResetTemporaryCaptureSettings() {
        // Sets flash back to OFF for each camera in the list that has a flash. A camera equal to
        // the attached one gets the mode set directly; every other camera has OFF written to
        // settings, to be loaded when it is next attached.
        super.onResetTemporaryCaptureSettings()
        val attachedCamera = this.camera
        for (camera in this.cameraList) {
            // get FlashCamera
            val flashCamera = camera?.asInterface(FlashCamera::class.java) ?: continue

            // turn off flash of attached camera
            if (flashCamera == attachedCamera) {
                flashCamera.mode = FlashCamera.Mode.OFF
                continue
            }

            // save state
            this.onSaveFlashCameraModeToSettings(camera, FlashCamera.Mode.OFF)
        }
    }


    // Called when ResolutionManager found
    @AccessOnDependencyThread
    override fun onResolutionManagerFound(resolutionManager: ResolutionManager) {
        // attach to ResolutionManager
        resolutionManager.addCallback(ResolutionManager.PROP_VIDEO_RESOLUTION, this.videoResolutionChangedCallback)
        // Both callbacks are registered once and stay registered; each checks isEnteringOrEntered
        // itself.
        resolutionManager.addCallback(ResolutionManager.PROP_VIDEO_RESOLUTION_TO_SWITCH, this.videoResolutionToSwitchCallback)
    }


    /**
     * Called to save mode of [FlashCamera] for given camera to settings.
     * @param camera [Camera] instance.
     * @param mode Mode of [FlashCamera] for given camera.
     * @return Whether the mode being saved successfully or not.
     */
    @AccessOnDependencyThread
    protected open fun onSaveFlashCameraModeToSettings(camera: Camera, mode: FlashCamera.Mode): Boolean {
        // save mode
        if (camera.asInterface(FlashCamera::class.java) == null)
            // Returns false for cameras without flash; otherwise writes the per-facing key and
            // returns true.
            return false
        else if (camera.isFrontCamera)
            this.settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_FRONT, mode)
        else
            this.settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, mode)
        return true
    }


    /**
     * Called to save resolution of video for given camera to settings.
     */
    @AccessOnDependencyThread
    protected open fun onSaveVideoResolutionToSettings(camera: Camera, settings: CameraSettings, resolution: Resolution?): Boolean {
        // save resolution by features
        var operationResult = OperationResult.NONE
        // Follows the same feature-first pattern as loading. The built-in path clears the key when
        // resolution is null, and returns false only for facings that have no key.
        this.forEachActivatedFeature { feature ->
            val result = (feature as? AbstractVideoCaptureModeFeature<*>)?.saveVideoResolutionToSettings(camera, resolution) ?: return@forEachActivatedFeature true
            when(result) {
                OperationResult.NONE -> return@forEachActivatedFeature true
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "onSaveVideoResolutionToSettings() - Saved by $feature")
                    operationResult = OperationResult.SUCCEEDED
                    return@forEachActivatedFeature false
                }
                else -> {
                    Log.e(TAG, "onSaveVideoResolutionToSettings() - Failed by $feature")
                    operationResult = OperationResult.FAILED
                    return@forEachActivatedFeature false
                }
            }
        }
        when (operationResult) {
            OperationResult.NONE -> {}
            OperationResult.SUCCEEDED -> return true
            else -> return false
        }

        // find settings key
        val key: String
        when (camera.lensFacing) {
            LensFacing.BACK -> key = SETTINGS_KEY_VIDEO_RESOLUTION_BACK
            LensFacing.FRONT -> key = SETTINGS_KEY_VIDEO_RESOLUTION_FRONT
            else -> return false
        }

        // save resolution
        if (resolution != null)
            // Stored in the flattened form that onLoadVideoResolutionFromSettings parses back.
            settings.set(key, resolution.flattenToString())
        else
            settings.reset(key)
        return true
    }


    /**
     * Called to select a camera hardware for capturing video with specified resolution and facing.
     * @param resolution Video resolution.
     * @param lensFacing Lens facing.
     * @return Selected camera.
     */
    @AccessOnDependencyThread
    protected open fun onSelectCamera(resolution: Resolution, lensFacing: LensFacing): Camera? {
        // Returns the first camera of the sorted list, or null when no camera of that facing
        // supports the size.
        return this.onSelectCameras(resolution, lensFacing).let { if (it.isEmpty()) null else it[0] }
    }


    /**
     * Called to select cameras for capturing video with specified resolution and facing.
     * @param resolution Video resolution.
     * @param lensFacing Lens facing.
     * @return Selected cameras.
     */
    @AccessOnDependencyThread
    protected open fun onSelectCameras(resolution: Resolution, lensFacing: LensFacing): ArrayList<Camera> {
        // Keeps non-special cameras of the given facing whose camcorder lists the resolution's
        // size, then sorts them with the most lenses first.
        val cameras = ArrayList<Camera>()
        val size = Size(resolution.width, resolution.height)
        val cameraList = this.cameraList
        cameraList.forEach {
            if (it.lensFacing == lensFacing && !it.isSpecialModeOnly) {
                val camcorder = it.asInterface(this.camcorderClass)
                // peekVideoSizes is called with the resolution's capture rate, so a size listed
                // only for other rates does not qualify.
                if (camcorder != null && size in camcorder.peekVideoSizes(resolution.captureRate)) {
                    cameras.add(it)
                }
            }
        }

        cameras.sortWith(cameraComparator)
        return cameras
    }


    /**
     * Called to decide default video resolution.
     * @param camera Target camera.
     * @param resolutions Candidate resolutions to choose.
     * @return Selected resolution.
     */
    @AccessOnDependencyThread
    protected open fun onSelectDefaultVideoResolution(camera: Camera, resolutions: List<Resolution>): Resolution {
        // 4K -> 1080P -> others
        var resol4K: Resolution? = null
        // Picks 4K when the screen's maxSupportedSizeMinSide exceeds 1080, then 1080p, then the
        // first candidate, then Resolution.INVALID for an empty list. Within each class, an entry
        // without a capture rate always replaces the stored choice, and an entry with a rate
        // replaces it only if it is the first or its rate is lower. Example: 4K at 60 followed by
        // 4K at 30 keeps 30, and 30 followed by 60 also keeps 30.
        var res1080P: Resolution? = null
        for(r in resolutions) {
            if (r.is4KVideo) {
                if (r.hasCaptureRate && resol4K != null && !(r.captureRate < resol4K.captureRate)) {
                    continue
                }
                resol4K = r
            }
            else if (r.is1080Video && (!r.hasCaptureRate || res1080P == null || r.captureRate < res1080P.captureRate)) {
                res1080P = r
            }
        }
        if ( this.screenSize.maxSupportedSizeMinSide > 1080 && resol4K != null)
            return resol4K
        else if (res1080P != null)
            return res1080P
        Log.w(TAG, "onSelectDefaultVideoResolution() - Cannot find proper resolution from $resolutions for $camera")
        return resolutions.let { if (it.isNotEmpty()) it[0] else Resolution.INVALID }
    }


    // Called to generate disabling flash message
    @AccessOnDependencyThread
    override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? =
            if (this.camera?.lensFacing == LensFacing.BACK)
                /**
                 * Only back cameras get a flash-disabled message; other facings get null.
                 */
                super.onSelectFlashDisableMessage(flashDisableReason)
            else null


    /**
     * Called to select video resolution from available list.
     * @param camera Target [Camera].
     * @param resolutions List of selectable [Resolution].
     * @param currentResolution Current [Resolution], can be null if not found.
     * @return Selected video resolution.
     */
    @AccessOnDependencyThread
    protected open fun onSelectVideoResolution(camera: Camera, resolutions: List<Resolution>, currentResolution: Resolution?): Resolution? {
        // check target resolution
        this.targetVideoResolution?.also { targetResolution ->
            if (resolutions.contains(targetResolution))
                // Selection order: pending target, then current resolution, then saved resolution,
                // then the default. A target that is not offered is dropped, so it does not keep
                // taking priority in later selections.
                return targetResolution
            Log.w(TAG, "onSelectVideoResolution() - Target resolution $targetResolution is not contained in $resolutions")
            this.targetVideoResolution = null
        }

        // check current resolution
        if (currentResolution != null && resolutions.contains(currentResolution))
            // The current resolution is kept while it is still offered, so a reselection does not
            // change it.
            return currentResolution

        // check last stored resolution
        val lastStoredResolution = this.onLoadVideoResolutionFromSettings(camera, this.settings)
        // Loading goes through the features as well, so a feature can supply the saved value.
        if (lastStoredResolution != null && resolutions.contains(lastStoredResolution))
            return lastStoredResolution

        // select one resolution
        return this.onSelectDefaultVideoResolution(camera, resolutions)
    }


    /**
     * Called to switch current video resolution based on saved value in settings.
     */
    @AccessOnDependencyThread
    protected open fun onSwitchToSavedVideoResolution(camera: Camera, settings: CameraSettings) {
        // Switches only to a valid saved value that differs from the current resolution.
        if (!this.isEnteringOrEntered)
            return
        this.resolutionManager?.also { resolutionManager ->
            val newResolution = this.onLoadVideoResolutionFromSettings(camera, settings)
            if (newResolution != null && resolutionManager.videoResolution != newResolution && newResolution.isValid)
                this.onSwitchToVideoResolution(newResolution)
        }
    }


    /**
     * Called to switch to given video resolution.
     * @return Whether the resolution will be switched or not.
     */
    @AccessOnDependencyThread
    protected open fun onSwitchToVideoResolution(resolution: Resolution): Boolean {
        // check state
        if (!this.isEnteringOrEntered)
            // Returns false without switching when the mode is inactive, the resolution is
            // invalid, or it is already the current or pending resolution. The target is recorded
            // before the switch so that onSelectVideoResolution prefers it when the selector runs,
            // and it is cleared if the switch fails.
            return false

        // check parameter
        if (resolution.isInvalid)
            return false

        // check current resolution
        if (this.targetVideoResolution == null) {
            // With no pending target, a request for the active resolution does nothing; with a
            // pending target, only a repeat of that target does nothing.
            val current = this.resolutionManager?.videoResolution
            if (current == resolution)
                return false
        }
        else if (this.targetVideoResolution == resolution)
            return false
        this.targetVideoResolution = resolution

        // switch resolution
        if (this.resolutionManager?.switchToMediaResolution(MediaType.VIDEO, resolution) == true) {
            // onVideoResolutionSelected also calls invalidateCamera when the manager reports the
            // change.
            this.invalidateCamera()
            return true
        }

        // reset state
        Log.e(TAG, "onSwitchToVideoResolution() - Failed to switch resolution to $resolution")
        this.targetVideoResolution = null
        return false
    }


    // Upgrade settings
    @AccessOnDependencyThread
    override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
        // Version 0 stored the back flash mode as a plain string under the legacy key. OFF, TORCH
        // and AUTO map to the mode of the same name, ON maps to TORCH, and any other string is
        // dropped.
        super.onUpgradeSettings(settings, sourceVersion, targetVersion)

        when (sourceVersion) {
            0 -> {
            // update settings
                // FlashMode.Video.Back -> FlashCamera.Mode.Back
                settings.getString(SETTINGS_KEY_LEGACY_FLASH_MODE_BACK)?.also {
                    // The legacy key is cleared before mapping, so an unrecognised value is
                    // discarded rather than kept.
                    settings.set(SETTINGS_KEY_LEGACY_FLASH_MODE_BACK, null)
                    when (it) {
                        "OFF" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.OFF)
                        "ON" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.TORCH)
                        "TORCH" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.TORCH)
                        "AUTO" -> settings.set(SETTINGS_KEY_FLASH_CAMERA_MODE_BACK, FlashCamera.Mode.AUTO)
                    }
                }
            }
        }
    }


    /**
     * Called when video resolution has been changed or set.
     * @param prevResolution Previous resolution.
     * @param resolution Current resolution.
     */
    @AccessOnDependencyThread
    protected open fun onVideoResolutionSelected(prevResolution: Resolution, resolution: Resolution) {
        // The default reaction to any video resolution change is to invalidate the camera;
        // subclasses can extend it.
        this.invalidateCamera()
    }


    /**
     * Called when video capture state has been changed.
     * @param prevState Previous state.
     * @param newState Current state.
     */
    @AccessOnDependencyThread
    protected open fun onVideoCaptureStateChanged(prevState: VideoCaptureController.CaptureState, newState: VideoCaptureController.CaptureState) {}


    // Save flash mode of camera
    @AccessOnDependencyThread
    private fun saveFlashCameraModeToSettings() {
        // Skips saving while flash is disabled, so modes set during that time are not stored.
        val flashCamera = this.flashCamera ?: return
        if (flashCamera.enablingState.isDisabled)
            return
        this.onSaveFlashCameraModeToSettings(flashCamera, flashCamera.mode)
    }


    /**
     * Select most suitable video resolution for given camera.
     */
    @AccessOnDependencyThread
    protected fun selectVideoResolution(camera: Camera, ignoreCurrentResolution: Boolean = false): Resolution? {
        // The current resolution is used as a hint only for a camera with the same facing as the
        // attached one. Within it, a valid pending switch target wins over the active resolution.
        val currentResolution = if (ignoreCurrentResolution || this.camera?.lensFacing != camera.lensFacing)
            null
        else
            this.resolutionManager?.videoResolutionToSwitch?.takeIf { it.isValid } ?: this.resolutionManager?.videoResolution
        return this.onSelectVideoResolution(camera, this.selectVideoResolutions(camera, null), currentResolution)
    }


    /**
     * Select all supported video resolutions for given camera.
     * @param camera Camera to check.
     * @return List of selected video resolutions.
     */
    @AccessOnDependencyThread
    private fun selectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
        // A list chosen by a feature wins, FAILED gives an empty list, and otherwise the abstract
        // onSelectVideoResolutions supplies the list. The two branches differ only in whether
        // params is passed.
        val selectedResolutions = ArrayList<Resolution>()
        if (params != null) {
            // select resolutions
            when (this.selectVideoResolutionsByFeature(camera, params, selectedResolutions)) {
                OperationResult.NONE -> return this.onSelectVideoResolutions(camera, params)
                OperationResult.SUCCEEDED -> return selectedResolutions
                else -> return emptyList()
            }
        }
        else {
            // generate all video resolutions
            when (this.selectVideoResolutionsByFeature(camera, null, selectedResolutions)) {
                OperationResult.NONE -> return this.onSelectVideoResolutions(camera, null)
                OperationResult.SUCCEEDED -> return selectedResolutions
                else -> return emptyList()
            }
        }
    }

    // Select video resolutions by activated features
    @AccessOnDependencyThread
    private fun selectVideoResolutionsByFeature(camera: Camera, params: ResolutionSelectionParams?, selectedResolutions: MutableList<Resolution>): OperationResult {
        // Features fill selectedResolutions. After each feature that does not decide, the list is
        // cleared, so its partial entries do not reach the next feature. The caller ignores the
        // list after FAILED.
        var operationResult = OperationResult.NONE
        this.forEachActivatedFeature { feature ->
            val result = (feature as? AbstractVideoCaptureModeFeature<*>)?.selectVideoResolutions(camera, params, selectedResolutions)
            when (result) {
                null, OperationResult.NONE -> {}
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "selectVideoResolutionsByFeature() - Selected by $feature")
                    operationResult = OperationResult.SUCCEEDED
                    return@forEachActivatedFeature false
                }
                else -> {
                    Log.e(TAG, "selectVideoResolutionsByFeature() - Failed by $feature")
                    operationResult = OperationResult.FAILED
                    return@forEachActivatedFeature false
                }
            }
            // Clearing here also covers items that are not video-mode features, which return null.
            selectedResolutions.clear()
            return@forEachActivatedFeature true
        }
        return operationResult
    }


    /**
     * Called to select all supported video resolutions for given camera.
     * @param camera Camera to check.
     * @param params Resolution selection parameters, can be null.
     * @return List of selected video resolutions.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution>


    /**
     * Called to unbind camcorder from current capture mode.
     */
    @AccessOnDependencyThread
    protected open fun unbindCamcorder(): Boolean {
        // Every feature is asked to unbind, and failures are only logged. Then the mode's own
        // handle is closed, and the bound camcorder is disabled, dropped from the resolution cache
        // and forgotten. Always returns true; when nothing is bound, the null check skips the
        // camcorder step.
        this.verifyAccess()

        // unbind by features
        this.forEachActivatedFeature { feature ->
            val result = (feature as? AbstractVideoCaptureModeFeature<*>)?.unbindCamcorder() ?: return@forEachActivatedFeature true
            if (result == OperationResult.FAILED)
                Log.w(TAG, "unbindCamcorder() - Failed to unbind by $feature")
            return@forEachActivatedFeature true
        }

        // unbind self
        this.camcorderBindingHandle = this.camcorderBindingHandle.close()
        this.bindingCamcorder?.also {
            it.set(Camcorder.PROP_IS_CAMCORDER_ENABLED, false)
            this.selectedVideoResolutionLists.remove(it)
            this.bindingCamcorder = null
        }

        // complete
        return true
    }
}
