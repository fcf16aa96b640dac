package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ScreenSize
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.isCameraPreviewActive
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Abstract [Feature] implementation.
 */
abstract class AbstractCaptureModeFeature<TCaptureMode : AbstractCaptureMode> : DispatcherBaseObject, CaptureMode.Feature<TCaptureMode> {


    // Private members
    private var attachedCamera: Camera? = null
    /**
     * Each live handle from activate(flags) is one activation request; the feature stays activated
     * while the set is non-empty and is deactivated when the last handle is released.
     */
    private val activationHandles = HashSet<Handle>()


    // Properties
    override val captureMode: TCaptureMode

    override val group: String?
    override val id: String


    // Constructor
    protected constructor(id: String, group: String?, captureMode: TCaptureMode) : super() {
        this.captureMode = captureMode
        this.group = group
        this.id = id

        // Logs changes of the activation state, so transitions show up in the log without extra
        // calls.
        this.enablePropertyLogs(CaptureMode.Feature.PROP_IS_ACTIVATED, 1)

        // monitor camera changes
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA) { _, _, args ->
            if (this.isActivated)
                // Only active features are told of camera switches, so subclasses never see camera
                // changes while deactivated.
                this.onCameraChanged(args.oldValue, args.newValue)
        }

        // monitor camera list changes
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_LIST) { _, _, args ->
            if (args.newValue.isNotEmpty())
                // The list may be filled after construction, so readiness is rechecked each time
                // it becomes non-empty; an emptied list cancels a pending check.
                this.checkCameraListReadyOperation.invoke()
            else
                this.checkCameraListReadyOperation.cancel()
        }

        // check initial camera list
        if (this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA_LIST).isNotEmpty())
            // Scheduled rather than run inline because the constructor is still running and
            // subclass state may not be initialised yet.
            this.checkCameraListReadyOperation.schedule(DispatcherPriority.SEND)
    }


    // Check whether camera list is ready or not
    private val checkCameraListReadyOperation = UniqueDispatcherOperation(this.dispatcher) {
        // skip if operation is unnecessary
        if (this.isCameraListReady)
            // The ready callback fires at most once per feature, even if the list changes again
            // later.
            return@UniqueDispatcherOperation

        // check camera list
        val cameras = this.cameraList
        if (cameras.isEmpty())
            return@UniqueDispatcherOperation

        // camera list ready
        this.isCameraListReady = true
        // Must run before availability is rechecked so subclasses can base onCheckAvailability()
        // on the list they just received.
        this.onCameraListReady(cameras)

        // update availability
        this.invalidateAvailability()
    }


    // Activate feature
    @AccessOnDependencyThread
    override fun activate(flags: Int): Handle {
        this.verifyAccess()

        // create activation handle
        val handle = SimpleHandle("ActivateFeature") { deactivate(it) }
        // The handle is added before activating because activate() refuses to run with an empty
        // handle set.
        this.activationHandles.add(handle)

        // activate
        if (!this.activate()) {
            this.activationHandles.remove(handle)
            // A failed activation leaves no handle behind, so callers get INVALID and have nothing
            // to release.
            return Handle.INVALID
        }

        return handle
    }


    // Activate
    @AccessOnDependencyThread
    private fun activate(): Boolean {
        // check number of activations
        if (this.activationHandles.isEmpty())
            return false

        // check state
        if (this.isReleased) {
            Log.e(TAG, "activate() - Feature $this has been released")
            return false
        }

        // check availability
        if (this.isUnavailable) {
            Log.w(TAG, "activate() - Feature $this is unavailable")
            return false
        }

        // activate if needed
        if (this.isActivated)
            // Repeated activations share one onActivate() call; later handles only add to the
            // count.
            return true

        Log.v(TAG, "activate()")

        val result = try {
            this.onActivate()
        } catch (ex: Throwable) {
            Log.e(TAG, "activate() - Unhandled error", ex)
            // A throwing onActivate() is treated as a failure, so the activated state is never
            // set.
            OperationResult.FAILED
        }
        if (result != OperationResult.SUCCEEDED) {
            Log.e(TAG, "activate() - Failed to activate")
            return false
        }

        // update state
        this.setReadOnly(CaptureMode.Feature.PROP_IS_ACTIVATED, true)

        // attach to camera
        this.attachToCamera()

        return true
    }


    // Attach to camera
    @AccessOnDependencyThread
    protected fun attachToCamera() {
        this.verifyAccess()
        // Also guards the call from subclasses, which may ask to attach at any time.
        if (this.isDeactivated)
            return

        // get current camera
        val camera = this.camera
        if (camera == this.attachedCamera)
            return

        // detach from previous camera
        this.detachFromCamera()

        // attach to camera
        if (camera != null && this.onAttachToCamera(camera))
            // attachedCamera stays null when onAttachToCamera() declines, so a later call retries
            // attaching to the same camera.
            this.attachedCamera = camera
    }


    // Flag indicating whether feature can be activated while camera preview is active or not
    @ThreadSafe
    override val canActivateWhenCameraPreviewActive: Boolean
        get() = false


    // Current camera
    protected val camera: Camera?
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA)


    // List of all available cameras
    protected val cameraList: List<Camera>
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA_LIST)


    // Deactivate feature
    @AccessOnDependencyThread
    private fun deactivate(handle: Handle) {
        this.verifyAccess()

        // remove activation handle
        if (!this.activationHandles.remove(handle))
            // Releasing an unknown or already released handle does nothing.
            return

        // deactivate
        if (this.activationHandles.isEmpty())
            this.deactivate()
    }


    // Deactivate
    @AccessOnDependencyThread
    private fun deactivate() {
        // check number of activations
        if (this.activationHandles.isNotEmpty() && this.isAvailable)
            // Proceeds with handles still held only when the feature became unavailable, forcing
            // deactivation while requests remain.
            return

        // deactivate if needed
        if (this.isDeactivated)
            return

        Log.v(TAG, "deactivate()")

        // deactivate
        try {
            // A throwing onDeactivate() is logged but the detach and state update below still run.
            this.onDeactivate()
        } catch (ex: Throwable) {
            Log.w(TAG, "deactivate() - Unhandled error", ex)
        }

        // detach from camera
        this.detachFromCamera()

        // update state
        this.setReadOnly(CaptureMode.Feature.PROP_IS_ACTIVATED, false)
    }


    // Detach from camera
    @AccessOnDependencyThread
    protected fun detachFromCamera() {
        this.verifyAccess()

        this.attachedCamera.let {
            if (it == null)
                return

            // Cleared before the callback so a re-entrant detach from inside onDetachFromCamera()
            // does nothing.
            this.attachedCamera = null
            this.onDetachFromCamera(it)
        }
    }


    // Check availability of feature
    @AccessOnDependencyThread
    protected fun invalidateAvailability() {
        this.verifyAccess()
        if (this.isReleased)
            return
        val available = this.onCheckAvailability()
        if (this.isAvailable == available)
            return
        if (available) {
            this.setReadOnly(CaptureMode.Feature.PROP_IS_AVAILABLE, true)
            // Becoming available again reactivates the feature if activation handles are still
            // held.
            this.activate()
        }
        else {
            // Marks unavailable, then deactivates; this is the one path where deactivate() ignores
            // outstanding handles.
            this.setReadOnly(CaptureMode.Feature.PROP_IS_AVAILABLE, false)
            this.deactivate()
        }
    }


    // Check whether camera list is ready or not
    protected var isCameraListReady: Boolean = false
        @ThreadSafe
        get
        private set


    // Check whether current camera preview is active or not
    protected val isCameraPreviewActive: Boolean
        @ThreadSafe
        get() = this.onePlusCamera.isCameraPreviewActive


    // Check whether camera UI is in debug mode or not
    protected val isDebugMode: Boolean
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_DEBUG_MODE)


    // Check whether camera UI is in factory mode or not
    protected val isFactoryMode: Boolean
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_FACTORY_MODE)


    // Check Whether camera is ready to capture or not
    protected val isReadyToCapture: Boolean
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_READY_TO_CAPTURE)


    // Check whether camera UI is in secure mode or not
    protected val isSecureMode: Boolean
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_START_MODE).isSecureMode


    // Check whether camera UI is in service mode or not
    protected val isServiceMode: Boolean
        @ThreadSafe
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_START_MODE).isServiceMode


    // Raised when attaching to camera
    @AccessOnDependencyThread
    protected open fun onAttachToCamera(camera: Camera): Boolean {
        // Returning false keeps the feature unattached; subclasses must return true to be tracked
        // as attached.
        return false
    }


    // Check availability of feature
    @AccessOnDependencyThread
    protected open fun onCheckAvailability(): Boolean {
        return true
    }


    // Raised when activating feature
    @AccessOnDependencyThread
    protected open fun onActivate(): OperationResult {
        return OperationResult.SUCCEEDED
    }


    // Raised when current camera changed
    @AccessOnDependencyThread
    protected open fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        // do nothing
    }


    // Raised when reading final list of available cameras
    @AccessOnDependencyThread
    protected open fun onCameraListReady(cameraList: List<Camera>) {
        // do nothing
    }


    // Raised when deactivating feature
    @AccessOnDependencyThread
    protected open fun onDeactivate() {
        // do nothing
    }


    // Raised when detached from camera
    @AccessOnDependencyThread
    protected open fun onDetachFromCamera(camera: Camera) {
        // do nothing
    }


    // OnePlus camera
    protected val onePlusCamera: OnePlusCamera
        @ThreadSafe
        get() = this.captureMode.onePlusCamera


    // Raised when resetting to default zoom
    @AccessOnDependencyThread
    protected open fun onResetToDefaultZoom(camera: Camera): OperationResult {
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    open fun onFilterCamera(camera: Camera, flags: Int): Boolean? {
        // Null here means this feature expresses no opinion on the camera.
        return null
    }


    // Reset to default zoom
    @AccessOnDependencyThread
    fun resetToDefaultZoom(camera: Camera): OperationResult {
        // Inactive features never handle zoom reset and report NONE.
        if (this.isActivated)
            return this.onResetToDefaultZoom(camera)
        return OperationResult.NONE
    }


    // Check screen size
    protected val screenSize: ScreenSize
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_SCREEN_SIZE)


    // Get settings
    protected val settings: CameraSettings
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_SETTINGS) ?: throw RuntimeException("No active settings")


    @ThreadSafe
    override fun toString(): String {
        return "${this.id}@${this.captureMode}"
    }


}
