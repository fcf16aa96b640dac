package com.ixlalor.camera

import android.content.Intent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.component.Component
import com.ixlalor.base.isValid
import com.ixlalor.camera.autotest.AutoTestService
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Main activity of camera application.
 */
open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

    /**
     * Camera binding handle interface.
     */
    private inner class CamcorderBindingHandle(val camcorder: Camcorder) : InternalHandle("BindCamcorder") {
        /**
         * Closing the handle unbinds the camcorder that this handle was created for.
         */
        override fun onClose(flags: Int) = unbindCamcorder(this)
    }

    /**
     * Settings handle interface.
     */
    private inner class SettingsHandle(val settings: CameraSettings) : InternalHandle("Settings") {
        /**
         * Closing the handle removes exactly the settings this handle was created for.
         */
        override fun onClose(flags: Int) = removeSettings(this)
    }

    /**
     * Handle to control Toast.
     */
    private inner class ToastHandle : InternalHandle("Toast") {
        /**
         * Closing the handle hides the toast tied to this handle.
         */
        override fun onClose(flags: Int) = hideToast(this)
    }

    /**
     * Handle to control screen wake lock.
     */
    private inner class WakeLockHandle : InternalHandle("WakeLock") {
        /**
         * Closing the handle releases this handle's share of the wake lock.
         */
        override fun onClose(flags: Int) = releaseWakeLock(this)
    }

    /**
     * Companion objects.
     */
    companion object {

        /**
         * Initialized to load some attributes such as window background.
         */
        private val INIT_LOADED_STYLED_ATTRS = intArrayOf(
                android.R.attr.windowBackground,
                android.R.attr.colorBackground
        )

        /**
         * Debug feature to track touch events.
         */
        private val FEATURE_TRACK_TOUCH_EVENTS = Feature("Track_Touch_Events", false)
        /**
         * When enabled, the cover state is ignored when deciding whether camera preview may start.
         */
        private val FEATURE_SKIP_CAMERA_PREVIEW_COVER = Feature("Skip_Camera_Preview_Cover", false)
    }

    /**
     * Get broadcast thread dispatcher.
     */
    private val broadcastDispatcher: Dispatcher
        get() = BROADCAST_THREAD.dispatcher

    /**
     * Handle of acquiring wake lock.
     */
    private var acquireWakeLockHandle: Handle? = null

    /**
     * Handles of wake lock acquired by us.
     */
    private val acquireWakeLockHandles = HashSet<WakeLockHandle>()

    /**
     * List of cameras attached by us.
     */
    private val attachedCameras = HashSet<Camera>()

    /**
     * Handle of binding Camcorder.
     */
    private var camcorderBindingHandle: CamcorderBindingHandle? = null

    /**
     * Handles of requesting access to camera instances.
     */
    private var cameraAccessTokenHandles: HashMap<Camera, Handle>? = null

    /**
     * CameraManager.
     */
    private var cameraManager: CameraManager? = null

    /**
     * View for hiding camera UI and camera preview for animation.
     */
    private var cameraPreviewCover: CameraPreviewCover? = null

    /**
     * Check point of ready status after camera list is available.
     */
    private lateinit var cameraListReadyCheckPoint: PerformanceCheckPoint

    /**
     * Handles for suspending camera preview.
     */
    private val cameraPreviewSuspendHandles = ArrayList<CameraPreviewSuspendHandle>()

    /**
     * CaptureModeManager.
     */
    private var captureModeManager: CaptureModeManager? = null

    /**
     * EventTracker.
     */
    private var eventTracker: EventTracker? = null

    /**
     * Whether handling touch events is requested or not.
     */
    private var isHandlingTouchEventRequested = false

    /**
     * Whether orientation listener is enabled or not.
     */
    private var isOrientationListenerEnabled = false

    /**
     * Whether process is restarting or not.
     */
    private var isRestartingProcess = false

    /**
     * Check point of launching.
     */
    private lateinit var launchCheckPoint: PerformanceCheckPoint

    /**
     * LocationManager.
     */
    private var locationManager: LocationManager? = null

    /**
     * Required components which searching by searching handles.
     */
    private val requiredComponentSearchingHandles = HashMap<Class<out Component>, Handle>()

    /**
     * Service for restarting process.
     */
    private var restartingService: IRestartingService? = null

    /**
     * Settings handles.
     */
    private val settingsHandles = ArrayList<SettingsHandle>()

    /**
     * Handle of simple hint.
     */
    private var simpleHintHandle: Handle? = null

    /**
     * Handle of Toast.
     */
    private var toastHandle: ToastHandle? = null

    /**
     * Operation to time out waiting for camera list being available.
     */
    private lateinit var timeoutWaitingForCameraListOperation: UniqueDispatcherOperation

    /**
     * Top hint panel.
     */
    private var topHintPanel: TopHintPanel? = null

    /**
     * The viewfinder must exist and have a preview output target before preview can start.
     */
    private var viewfinder: Viewfinder? = null

    /**
     * [Camera] preview receiving state change callback.
     */
    private val cameraPreviewReceivingStateChangedCallback = PropertyChangedCallback<Boolean> { _, _, event ->
        Log.v(TAG, "cameraPreviewReceivingStateChangedCallback() - New value " + event.newValue)
    }

    /**
     * This callback only logs preview state changes; it does not trigger a preview start.
     */
    private val cameraPreviewStateChangedCallback = PropertyChangedCallback<OperationState> { _, _, event ->
        Log.v(TAG, "cameraPreviewStateChangedCallback() - New state " + event.newValue)
    }

    /**
     * Any camera state change retries starting the camera preview.
     */
    private val cameraStateChangedCallback = PropertyChangedCallback<Camera.State> { _, _, _ ->
        requestStartingCameraPreview()
    }

    /**
     * Any camcorder state change retries starting the camera preview.
     */
    private val camcorderStateChangedCallback = PropertyChangedCallback<Camcorder.State> { _, _, _ ->
        requestStartingCameraPreview()
    }

    /**
     * Indicate whether it is initialized totally with camera or not.
     */
    private var areNormalComponentsCreated = false

    /**
     * Get application ([OnePlusCameraApp]).
     *
     * @return Application.
     */
    final override val application: OnePlusCameraApp
        get() = globalContext as OnePlusCameraApp

    /**
     * Apply camera settings.
     *
     * @param settings Settings to apply.
     * @return Handle to applied settings.
     */
    @AccessOnDependencyThread
    override fun applySettings(settings: CameraSettings): Handle {
        // verify access
        verifyAccess()

        // upgrade
        if (!upgradeSettings(settings)) {
            // Settings that fail to upgrade get no handle and are never published as the current
            // settings.
            Log.e(TAG, "applySettings() - Failed to upgrade " + settings)
            return Handle.INVALID
        }

        // create handle
        val handle = SettingsHandle(settings)
        // Every applied settings object stays tracked until its handle is closed, which calls
        // removeSettings.
        settingsHandles.add(handle)

        // notify
        setReadOnly(OnePlusCamera.PROP_SETTINGS, settings)

        return handle
    }

    /**
     * Apply theme by screen size.
     */
    @AccessOnDependencyThread
    private fun applyTheme() {
        // select theme
        val screenSize = get(OnePlusCamera.PROP_SCREEN_SIZE)
        if (screenSize != null) {
            val shortEdgeSize = Math.min(screenSize.width, screenSize.height)
            val aspectRatio = screenSize.aspectRatio
            // The theme name is built from the short screen edge and the aspect ratio. For
            // example, a 1080x2340 screen gives "Theme.CameraActivity.SW1080." followed by the
            // aspect ratio's string form.
            val themeName = "Theme.CameraActivity.SW" + shortEdgeSize + "." + aspectRatio
            var themeId = resources.getIdentifier(themeName, "style", packageName)
            // getIdentifier returns 0 when no style has that name, so an unknown screen size falls
            // back to the 1080 short-edge 16:9 theme.
            if (themeId == 0) {
                Log.w(TAG, "applyTheme() - Cannot find theme " + themeName)
                themeId = R.style.Theme_CameraActivity_SW1080_RATIO_16x9
            }
            setTheme(themeId)

            // load some attributes
            initStyledAttributes(INIT_LOADED_STYLED_ATTRS)
        }
    }

    /**
     * Acquire screen wake lock held by application.
     *
     * Call [Handle.close] to release.
     */
    @AccessOnDependencyThread
    private fun acquireWakeLock(): Handle {
        // Every call returns a distinct handle; closing it calls releaseWakeLock with that same
        // handle.
        val handle = WakeLockHandle()
        acquireWakeLockHandles.add(handle)
        // The underlying wake lock is acquired only on the transition from zero to one handle.
        // Further handles only join the set, so the lock is held until the last handle is
        // released.
        if (acquireWakeLockHandles.size == 1) {
            Log.w(TAG, "acquireWakeLock() - Acquire wake lock [Start]")
            wakeLock.acquire()
            Log.w(TAG, "acquireWakeLock() - Acquire wake lock [End]")
        }
        return handle
    }

    /**
     * Attach to auto test service for testing only.
     */
    @AccessOnDependencyThread
    private fun attachToAutoTestService(intent: Intent?) {
        if (intent != null) {
            try {
                val token = intent.getStringExtra("autoTestToken")
                // Without the token extra the activity runs normally. A token that fails to attach
                // finishes the activity and removes its task.
                if (token != null) {
                    Log.w(TAG, "attachToAutoTestService() - Token: " + token)
                    if (AutoTestService.attach(token, this)) {
                        Log.w(TAG, "attachToAutoTestService() - Attached to auto test service")
                        setReadOnly(OnePlusCamera.PROP_IS_TESTING_MODE, true)
                    } else {
                        Log.e(TAG, "attachToAutoTestService() - Failed to attach to auto test service, finish")
                        finishAndRemoveTask()
                    }
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }

        }
    }

    /**
     * Attach to camera.
     *
     * @param camera Camera to attach to.
     */
    private fun attachToCamera(camera: Camera) {
        // check state
        if (!attachedCameras.add(camera))
            return
        Log.w(TAG, "attachToCamera() - Attach to " + camera)

        // add callbacks
        camera.addCallback(Camera.PROP_IS_PREVIEW_RECEIVED, this.cameraPreviewReceivingStateChangedCallback)
        camera.addCallback(Camera.PROP_PREVIEW_STATE, this.cameraPreviewStateChangedCallback)
        // A camera state change retries starting preview, because checkCanStartCameraPreview
        // depends on the camera's preview state.
        camera.addCallback(Camera.PROP_STATE, this.cameraStateChangedCallback)
    }

    /**
     * Bind to [Camcorder] to control video recording.
     *
     * @param camcorder Camcorder to bind to.
     * @return Handle to keep binding. Close this handle to unbind [Camcorder].
     */
    @AccessOnDependencyThread
    final override fun bindCamcorder(camcorder: Camcorder): Handle {
        verifyAccess()
        // Only one camcorder binding may exist at a time; a second bind fails with Handle.INVALID
        // until the first handle is closed.
        if (camcorderBindingHandle != null) {
            Log.e(TAG, "bindCamcorder() - Already bound to camcorder " + camcorderBindingHandle?.camcorder)
            return Handle.INVALID
        }
        // Binding is refused while preview runs, since a bound camcorder changes the preconditions
        // for starting preview in video mode.
        if (!isCameraPreviewStopped) {
            Log.e(TAG, "bindCamcorder() - Camera preview state is " + get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE))
            return Handle.INVALID
        }
        // The camcorder must be the current camera object, so the binding always refers to the
        // active device.
        if (camera != camcorder) {
            Log.e(TAG, "bindCamcorder() - Current camera is " + camera)
            return Handle.INVALID
        }
        Log.w(TAG, "bindCamcorder() - Bind to " + camcorder)
        val handle = CamcorderBindingHandle(camcorder)
        this.camcorderBindingHandle = handle
        setReadOnly(OnePlusCamera.PROP_CAMCORDER, camcorder)
        // Camcorder state changes also retry starting preview. Starting is requested right away
        // because a newly bound camcorder can satisfy the video-mode check.
        this.camcorder?.addCallback(Camcorder.PROP_CAMCORDER_STATE, this.camcorderStateChangedCallback)
        this.requestStartingCameraPreview()
        return handle
    }

    /**
     * Cancel notified notification by id.
     */
    @AccessOnDependencyThread
    override fun cancelNotifiedNotification(id: Int) {
        val notificationManager = this.notificationManager
        notificationManager.cancel(id)
        Log.d(TAG, "cancelNotifiedNotification() - id : $id")
    }

    /**
     * Cancel requesting handling touch events.
     */
    @AccessOnDependencyThread
    override fun cancelRequestingHandlingTouchEvent() {
        this.verifyAccess()
        // Only a pending request is cleared and traced; cancelling when none is requested does
        // nothing.
        if (this.isHandlingTouchEventRequested) {
            this.isHandlingTouchEventRequested = false
            if (FEATURE_TRACK_TOUCH_EVENTS.isTrue) {
                Log.t(TAG, "cancelRequestingHandlingTouchEvent()")
                Log.printShortStackTrace(TAG)
            }
        }
    }

    /**
     * Check whether camera list is available or not.
     */
    private fun checkCameraList() {
        val cameraManager = this.cameraManager ?: return
        val cameraList = cameraManager.get(CameraManager.PROP_CAMERAS) ?: return
        // An empty list schedules a single 3000 ms timeout. A repeated empty notification does not
        // reschedule it, so the deadline counts from the first empty list.
        if (cameraList.isEmpty()) {
            if (!this.timeoutWaitingForCameraListOperation.isScheduled) {
                Log.w(TAG, "checkCameraList() - Waiting for camera list")
                this.timeoutWaitingForCameraListOperation.schedule(3000L)
            }
            return
        }
        // A non-empty list arrived in time, so the pending timeout must not fire.
        this.timeoutWaitingForCameraListOperation.cancel()

        // set ready status after camera list is available
        if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && !cameraListReadyCheckPoint.isChecked)
            // The launch duration is logged at most once, on the first non-empty list, and only
            // when launch profiling is enabled.
            cameraListReadyCheckPoint.check { logDuration(TAG, launchCheckPoint) }

        // notify
        setReadOnly(OnePlusCamera.PROP_CAMERA_LIST, cameraList)

        // check current camera
        val camera = camera
        // A current camera missing from the new list is detached first, and a replacement is then
        // picked through the same capture mode checks.
        if (camera != null) {
            // A current camera still in the list needs no reselection, so the capture mode checks
            // below are skipped.
            if (cameraList.contains(camera))
                return
            Log.e(TAG, "checkCameraList() - Current camera " + camera + " has been released")
            detachFromCamera(camera)
        }

        val captureModeManager = this.captureModeManager ?: run {
            Log.w(TAG, "checkCameraList() - Wait for capture mode manager")
            return
        }

        // wait for initial capture mode
        val captureMode = captureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODE)
        if (captureMode == null) {
            Log.w(TAG, "checkCameraList() - Wait for initial capture mode")
            return
        }
        // Identity comparison with NONE; any in-progress switch, or a null state, makes this
        // method wait for a later call.
        if (captureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE) !== CaptureModeManager.CaptureModeSwitchState.NONE) {
            Log.w(TAG, "checkCameraList() - Wait for initial capture mode switching")
            return
        }

        // select initial camera/camcorder if needed
        if (captureModeManager != null) {
            // Runs only when there is no current camera, or the current one has left the camera
            // list. If no camera can be selected, the activity finishes instead of staying without
            // a camera.
            if (!switchToNextCamera()) {
                Log.e(TAG, "checkCameraList() - No camera to switch, finish")
                finish()
            }
        }
    }

    /**
     * Check whether we now can open camera or not, without acquiring camera access token.
     *
     * @param printLog True to print log for checking step if necessary.
     * @return True if we are able to open camera.
     */
    @AccessOnDependencyThread
    fun checkCanOpenCamera(printLog: Boolean = true): Boolean {
        // Delegates with the second argument false, which keeps this check from acquiring a camera
        // access token.
        return checkCanOpenCamera(printLog, false)
    }

    /**
     * Check whether we now can start camera preview or not.
     *
     * @return True if we are able to start.
     */
    @AccessOnDependencyThread
    fun checkCanStartCameraPreview(printLog: Boolean = true): Boolean {
        // check finishing
        this.verifyAccess()
        // Checks are ordered from activity state to camera, then cover, then suspension. The first
        // failing check returns false and logs only if printLog is set.
        if (this.isFinishing) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - Activity is finishing")
            return false
        }

        // check running
        if (this.get(BaseActivity.PROP_IS_RUNNING) != true) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - Activity is not running")
            return false
        }

        // check required component searching handles
        if (!this.requiredComponentSearchingHandles.isEmpty()) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - Searching required components")
            return false
        }

        // check camera
        val camera = this.camera
        if (camera == null) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - No camera")
            return false
        }

        // check viewfinder
        val viewfinder = this.viewfinder
        if (viewfinder == null) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - No viewfinder")
            return false
        }

        // check camera preview output target
        if (viewfinder.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET) == null) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - No output target")
            return false
        }

        // check required permissions
        if (!requiredPermissions.isEmpty()) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - Required permissions are not granted")
            return false
        }

        // check camcorder binding
        if (get(OnePlusCamera.PROP_MEDIA_TYPE) == MediaType.VIDEO && !isValid(this.camcorderBindingHandle)) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - No camcorder bound")
            return false
        }

        // check camera preview state
        val previewState = camera.get(Camera.PROP_PREVIEW_STATE)
        // READY, STARTING and STARTED all pass, so this method can return true while preview is
        // already running. Callers must tolerate a repeated start request.
        when (previewState) {
            OperationState.READY, OperationState.STARTING, OperationState.STARTED -> {
            }
            else -> {
                if (printLog)
                    Log.w(TAG, "checkCanStartCameraPreview() - Camera preview state is " + previewState)
                return false
            }
        }

        // check camera preview cover state. (used for camera switching)
        if (FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse) {
            val previewCover = this.cameraPreviewCover
            if (previewCover != null) {
                when (previewCover.get(CameraPreviewCover.PROP_STATE)) {
                    CameraPreviewCover.State.OPENED, CameraPreviewCover.State.PREPARE_CLOSING, CameraPreviewCover.State.CLOSING, CameraPreviewCover.State.CLOSED -> {
                    }
                    // When the cover is still opening and the camera preview is only READY, start
                    // is allowed only if no suspend handles remain. Otherwise suspension is
                    // completed here and false is returned, so a later check must run again before
                    // preview starts.
                    CameraPreviewCover.State.OPENING -> {
                        if (camera.get(Camera.PROP_PREVIEW_STATE) === OperationState.READY) {
                            // Returning from inside this branch skips the general suspend-handle
                            // check below; the OPENING case decides the result on its own.
                            val resumed = if (this.cameraPreviewSuspendHandles.isEmpty()) {
                                Log.v(TAG, "checkCanStartCameraPreview() - All suspending requests cleared")
                                true
                            } else {
                                Log.d(TAG, "checkCanStartCameraPreview() - Complete suspending camera preview.")
                                this.completeSuspendingCameraPreview()
                                false
                            }
                            return resumed
                        }
                        return false
                    }
                    else -> {
                        if (printLog)
                            Log.w(TAG, "checkCanStartCameraPreview() - Camera preview cover state is " + previewCover.get(CameraPreviewCover.PROP_STATE))
                        return false
                    }
                }
            }
        }

        // check whether camera preview starting is suspended
        if (!this.cameraPreviewSuspendHandles.isEmpty()) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - Suspending requested")
            return false
        }

        return true
    }
}
