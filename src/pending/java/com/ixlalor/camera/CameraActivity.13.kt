package com.ixlalor.camera

import android.Manifest
import android.net.Uri
import android.view.ViewStub
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.isRunning
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.location.isLocationPermissionGranted
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Base class of OnePlus camera activity.
 */
@Suppress("RedundantSetter")
open class CameraActivity: GlobalContextComponentOwnerActivity(), OnePlusCamera
{
    // Internal class: Camera filter handle.
    private inner class CameraFilterHandle(val filter: (Camera, Int) -> Boolean) : InternalHandle("CameraFilter")
    {
        /**
         * Closing the handle removes its filter from the active list.
         */
        override fun onClose(flags: Int)
        {
            // unregister
            unregisterCameraFilter(this)
        }
    }


    // Internal class: Handle for suspending camera preview.
    // Calling close() will resume camera preview.
    private inner class CameraPreviewSuspendHandle(val action: ()->OperationResult) : InternalHandle("SuspendCameraPreview")
    {
        // Flag to indicate the action has been performed or not.
        var isActionPerformed = false


        // Called when closing.
        override fun onClose(flags: Int)
        {
            // resume
            resumeCameraPreview(this)
        }
    }


    // Internal class: Specific key event handler.
    private inner class KeyEventHandlerHandle(val handler: KeyEventHandler) : InternalHandle("KeyEventHandler")
    {
        /** Set of ignore key events */
        val ignoredKeyEvents: HashSet<Int> = HashSet()

        // Called when closing.
        override fun onClose(flags: Int) {
            // unregister
            unregisterKeyEventHandler(this)
        }
    }


    // Handle for modifying settings.
    private inner class SettingsHandle(val settings: CameraSettings): InternalHandle("Settings")
    {
        // Called when closing.
        override fun onClose(flags: Int)
        {
            // remove
            removeSettings(this)
        }
    }


    // Handle for Wake Lock
    private inner class WakeLockHandle : InternalHandle("WakeLock")
    {
        // Called when closing.
        override fun onClose(flags: Int)
        {
            // release wake lock
            releaseWakeLock(this)
        }
    }


    // Constants
    companion object
    {
        // Feature.
        private val FEATURE_SKIP_CAMERA_PREVIEW_COVER = Feature("SkipCameraPreviewCover", false)
        private val FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST = Feature("TrackCameraPreviewStartingRequest", Camera.FEATURE_TRACK_REQUEST || BuildConfig.DEBUG)
        private val FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING = Feature("TrackCameraPreviewSuspending", Camera.FEATURE_TRACK_REQUEST || BuildConfig.DEBUG)
        private val FEATURE_TRACK_TOUCH_EVENTS = Feature("TrackTouchEvents", BuildConfig.DEBUG)
        private val UI_UPDATE_FLAG_GYROSCOPE = BaseUpdatableComponent.updateFlag()


        /**
         * Maximum idle time (120 seconds).
         */
        const val MAX_IDLE_TIME: Long = 120000 // ms
    }


    // Private fields
    private var cameraManager : CameraManager? = null
    private var cameraPreviewCover : CameraPreviewCover? = null
    private var isDispatchingTouchEvent = false
    private var isHandlingTouchEventRequested = false
    private var locationManager : LocationManager? = null
    private var locationRequirementDialog : AlertDialog? = null
    private var requiredPermissions: Set<String>? = null
    // Suspending skips waiting for the preview cover while this is true.
    private var isFirstStartingCameraPreview = false
    private lateinit var acquireWakeLockHandles: HashSet<WakeLockHandle>
    private lateinit var cameraFilterHandles: ArrayList<CameraFilterHandle>
    private lateinit var cameraOpeningSuspendHandles: List<CameraOpeningSuspendHandle>
    private lateinit var cameraPreviewSuspendHandles: ArrayList<CameraPreviewSuspendHandle>
    private lateinit var keyEventHandlerHandles: ArrayList<KeyEventHandlerHandle>
    private lateinit var settingsHandles: ArrayList<SettingsHandle>
    private lateinit var idleOperation: UniqueDispatcherOperation
    private lateinit var openCameraOperation: UniqueDispatcherOperation
    private lateinit var selectCameraPreviewResolutionOperation: UniqueDispatcherOperation
    private lateinit var startCameraPreviewOperation: UniqueDispatcherOperation

    // Requested content Uri for photo/video capturing.
    @Volatile var requestedOutputContentUri: Uri? = null
        // Only this class sets the URI; readers on other threads see updates through @Volatile.
        private set


    // Perform required operations for suspending all camera preview activities.
    // This method should only be called during transaction of suspending camera preview.
    @AccessOnDependencyThread
    private fun performCameraPreviewSuspendingActions()
    {
        // check state
        if (cameraPreviewSuspendHandles.isEmpty())
            return
        // Without a preview state nothing is done; only UNAVAILABLE, PREPARING and READY allow the
        // actions, so an active preview is never suspended here.
        val previewState = get<OperationState>(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) ?: return
        when (previewState)
        {
            OperationState.UNAVAILABLE,
            OperationState.PREPARING,
            OperationState.READY ->
            {
                // When a camera exists and this is not the first preview start, suspending waits
                // until the preview cover is closing, opening or opened, so the cover hides the
                // preview before actions run.
                if (FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse && this.getCamera() != null && !this.isFirstStartingCameraPreview)
                {
                    when (cameraPreviewCover?.get(CameraPreviewCover.PROP_STATE))
                    {
                        null ->
                        {
                            // no cover state to wait for
                        }
                        // Only these cover states let suspending proceed; any other non-null state
                        // returns and waits for a later call.
                        CameraPreviewCover.State.PREPARE_CLOSING,
                        CameraPreviewCover.State.OPENING,
                        CameraPreviewCover.State.OPENED ->
                        {
                            // cover is ready
                        }
                        else ->
                        {
                            // wait for cover
                            return
                        }
                    }
                }
            }
            else ->
                return
        }
        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue)
            Log.t(TAG, "performCameraPreviewSuspendingActions() - Total ${cameraPreviewSuspendHandles.size} handle(s)")
        // Iterates over a snapshot because handles are removed from the list inside the loop;
        // action() may also close or add handles.
        for (handle in cameraPreviewSuspendHandles.toTypedArray())
        {
            // An action runs at most once per handle; handles still IN_PROGRESS are skipped on
            // later passes and stay in the list until completed elsewhere.
            if (handle.isActionPerformed)
                continue
            handle.isActionPerformed = true
            when (handle.action())
            {
                OperationResult.SUCCEEDED ->
                {
                    if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue)
                        Log.t(TAG, "performCameraPreviewSuspendingActions() - $handle completed")
                    handle.complete()
                    cameraPreviewSuspendHandles.remove(handle)
                }
                OperationResult.IN_PROGRESS ->
                {
                    if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue)
                        Log.t(TAG, "performCameraPreviewSuspendingActions() - $handle in-progress")
                }
                else ->
                {
                    Log.e(TAG, "performCameraPreviewSuspendingActions() - Unexpected result returned from $handle for suspending camera preview")
                    // An unexpected result still completes and drops the handle so it cannot block
                    // preview forever.
                    handle.complete()
                    cameraPreviewSuspendHandles.remove(handle)
                }
            }
        }
        // Preview restart is requested only after every suspending handle has been cleared;
        // otherwise requestStartingCameraPreview() would refuse anyway.
        if (cameraPreviewSuspendHandles.isEmpty())
        {
            Log.v(TAG, "performCameraPreviewSuspendingActions() - All suspending requests cleared")
            requestStartingCameraPreview()
        }
        else
            Log.w(TAG, "performCameraPreviewSuspendingActions() - ${cameraPreviewSuspendHandles.size} suspending requests remained")
    }


    /**
     * Get [PhotoCaptureController].
     */
    final override fun getPhotoCaptureController() = this.getInternalPhotoCaptureController()


    /**
     * Make capture UI layout ready.
     */
    @AccessOnDependencyThread
    private fun readyCaptureUILayout()
    {
        // check state
        if (this[OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY])
            return
        if (this.isDestroyed)
        {
            Log.w(TAG, "readyCaptureUILayout() - Activity has been destroyed")
            return
        }
        Log.w(TAG, "readyCaptureUILayout()")

        // inflate capture UI layout
        val viewStub = this.findViewById<ViewStub>(R.id.capture_ui_container)
        // After the first inflate the stub is gone from the hierarchy, so a null result is
        // tolerated.
        viewStub?.inflate()

        // update state
        this.setReadOnly(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY, true)

        // update UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE)
    }


    // Register camera filter.
    @AccessOnDependencyThread
    final override fun registerCameraFilter(filter: (Camera, Int) -> Boolean): Handle
    {
        // Handles lists are not synchronized, so registration must be on the dependency thread.
        this.verifyAccess()
        return CameraFilterHandle(filter).apply { this@CameraActivity.cameraFilterHandles.add(this) }
    }


    /**
     * Release WakeLock.
     */
    @AccessOnDependencyThread
    private fun releaseWakeLock(handle: WakeLockHandle)
    {
        // check state
        this.verifyAccess()
        // A handle not in the set (e.g. closed twice) does nothing.
        if (!this.acquireWakeLockHandles.remove(handle))
            return
        // The wake lock is shared: it is released only when the last handle is closed.
        if (!this.acquireWakeLockHandles.isEmpty())
            return

        // release
        Log.d(TAG, "releaseWakeLock() - Release wake lock [Start]")
        this.wakeLock.release()
        Log.d(TAG, "releaseWakeLock() - Release wake lock [Stop]")
    }


    // Register specific key event handler.
    @AccessOnDependencyThread
    override fun registerKeyEventHandler(handler: KeyEventHandler): Handle
    {
        // Same thread rule as camera filter registration.
        this.verifyAccess()
        return KeyEventHandlerHandle(handler).apply { this@CameraActivity.keyEventHandlerHandles.add(this) }
    }


    /**
     * Request location permissions.
     */
    @AccessOnDependencyThread
    private fun requestLocationPermissions()
    {
        // check state
        if (this.isVoiceInteractionRoot)
        {
            Log.w(TAG, "requestLocationPermissions() - Voice root, skip")
            return
        }

        // get Location Manager
        val locationManager = this.locationManager ?: return
        val isSavingLocationOn = locationManager.isSavingLocationOn
        // When no preference is stored yet, the feature default is written back so later calls see
        // a concrete value.
        val saveLocation: Boolean = isSavingLocationOn ?: run {
            val isFeatureEnabled = LocationManager.FEATURE_ENABLE_BY_DEFAULT.isTrue
            locationManager.isSavingLocationOn = isFeatureEnabled
            return@run isFeatureEnabled
        }
        // Location permission is asked only after the hydrogen specific permission is granted and
        // while basic function permission is not yet granted.
        if (!this.getApplication<OnePlusCameraApp>()[OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED])
            return
        if (this.getApplication<OnePlusCameraApp>()[OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED])
            return
        if (locationManager.isLocationPermissionGranted)
            return

        // check running state
        if (!this.isRunning)
            return

        // check existing UI
        this.locationRequirementDialog?.let{
            // Avoids asking for permission while the location requirement dialog is on screen.
            if (it.isShowing)
                return
        }

        // Secure mode never shows the system permission request for location.
        if (saveLocation && !locationManager.isLocationPermissionGranted && !this.isSecureMode)
        {
            Log.w(TAG, "requestLocationPermissions()")
            this.requestPermissions(arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION),
                        2001)
        }
    }


    /**
     * Request hydrogen specific permission.
     */
    @AccessOnDependencyThread
    private fun requestHydrogenPermission()
    {
        // Once hydrogen permission is granted, the flow moves on to the regular required
        // permissions.
        if (this.getApplication<OnePlusCameraApp>()[OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED])
        {
            this.requestRequiredPermissions()
            return
        }
        if (this.getApplication<OnePlusCameraApp>()[OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED])
            return
        if (!this.isRunning)
            return

        val fm = this.fragmentManager
        // The tag lookup keeps repeated calls from stacking several dialogs.
        if (fm != null && fm.findFragmentByTag("RequestHydrogenPermission") == null)
        {
            val fragment = HydrogenSpecificPermissionDialogFragment()
            // Not cancelable so the user must answer before the camera continues.
            fragment.isCancelable = false
            fragment.show(fm, "RequestHydrogenPermission")
        }
    }


    /**
     * Request handling of current touch event.
     *
     * @return True if [MotionEvent] will be given to current [android.app.Activity] to handle one [MotionEvent]
     * is received and still be dispatching by [android.app.Activity.dispatchTouchEvent].
     */
    @AccessOnDependencyThread
    override fun requestHandlingTouchEvent(): Boolean
    {
        // check state
        this.verifyAccess()
        // Only valid while a touch event is being dispatched; outside that there is nothing to
        // take over, so false.
        if (!this.isDispatchingTouchEvent)
            return false

        // set handling request
        if(!this.isHandlingTouchEventRequested)
        {
            this.isHandlingTouchEventRequested = true
            if(FEATURE_TRACK_TOUCH_EVENTS.isTrue) {
                Log.t(TAG, "requestHandlingTouchEvent()");
                Log.printShortStackTrace(TAG)
            }
        }
        return true
    }


    // Perform required operation for starting camera.
    @AccessOnDependencyThread
    private fun requestOpeningCamera(): Boolean
    {
        // Camera opening is blocked while any opening suspend handle is held; false means nothing
        // was scheduled.
        if (cameraOpeningSuspendHandles.isEmpty())
            return openCameraOperation.schedule(DispatcherPriority.SEND)
        Log.w(TAG, "requestOpeningCamera() - Remains ${cameraOpeningSuspendHandles.size} suspending handle(s)")
        return false
    }


    /**
     * Request required permissions.
     */
    @AccessOnDependencyThread
    private fun requestRequiredPermissions()
    {
        // check state
        this.verifyAccess()
        if (!this.isRunning)
            return

        val permissions = this.getRequiredPermissions()
        if (permissions.isNotEmpty()) {
            // In secure mode a dialog is shown instead of the system permission request.
            if (isSecureMode) {
                showPermissionRequirementDialog()
            } else {
                // Request code 2000 is for required permissions; location uses 2001.
                requestPermissions(permissions.toTypedArray(), 2000)
            }
        } else {
            // update Camera Manager
            if (!cameraList.isNotEmpty())
                cameraManager?.updateCameras()

            requestLocationPermissions()
        }
    }


    // Perform required operation for selecting camera preview resolution.
    @AccessOnDependencyThread
    private fun requestSelectingCameraPreviewResolution(): Boolean
    {
        // check state
        this.verifyAccess()
        // Resolution cannot change while preview is active; the caller must stop or suspend
        // preview first.
        if (this.isCameraPreviewActive)
        {
            Log.w(TAG, "requestSelectingCameraPreviewResolution() - Cannot select because camera preview state is ${get<OperationState>(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)}")
            Log.printShortStackTrace(TAG)
            return false
        }

        // schedule operation
        return this.selectCameraPreviewResolutionOperation.schedule(DispatcherPriority.SEND)
    }


    // Perform required operation for starting camera preview.
    @AccessOnDependencyThread
    private fun requestStartingCameraPreview(): Boolean
    {
        // check state
        this.verifyAccess()
        // Preview cannot start while suspend handles remain; closing the last one triggers a new
        // request.
        if (cameraPreviewSuspendHandles.isNotEmpty())
        {
            Log.w(TAG, "requestStartingCameraPreview() - Remains ${cameraPreviewSuspendHandles.size} suspending handle(s)")
            if (FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST.isTrue)
                Log.printShortStackTrace(TAG)
            return false
        }

        // schedule operation
        if (FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST.isFalse)
            return this.startCameraPreviewOperation.schedule(DispatcherPriority.SEND)
        if (this.startCameraPreviewOperation.isScheduled)
        {
            Log.t(TAG, "requestStartingCameraPreview() - Already scheduled")
            Log.printShortStackTrace(TAG)
        }
        else
        {
            Log.t(TAG, "requestStartingCameraPreview() - Schedule")
            Log.printShortStackTrace(TAG)
            return this.startCameraPreviewOperation.schedule(DispatcherPriority.SEND)
        }
        // An already scheduled start counts as success.
        return true
    }


    /**
     * Remove settings.
     */
    @AccessOnDependencyThread
    private fun removeSettings(handle: SettingsHandle)
    {
        this.verifyAccess()
        if (this.settingsHandles.isEmpty())
            return
        // Only removing the top (last) settings handle changes the active settings; removing an
        // earlier one leaves PROP_SETTINGS as is.
        val isLastSettings = this.settingsHandles.last() === handle
        if(this.settingsHandles.remove(handle) && isLastSettings)
        {
            if(this.settingsHandles.isNotEmpty())
                // Falls back to the next most recent settings, so handles act as a stack.
                this.setReadOnly(OnePlusCamera.PROP_SETTINGS, this.settingsHandles.last().settings)
            else
            {
                // With no settings left the activity cannot operate, so it finishes.
                Log.e(TAG, "removeSettings() - No active settings, finish")
                this.finish()
            }
        }
    }


    /**
     * Reset idle timer.
     */
    @AccessOnDependencyThread
    override fun resetIdleTimer()
    {
        this.verifyAccess()
        // Idle timing is only tracked while running.
        if (!this[PROP_IS_RUNNING])
            return
        // Each call pushes the idle deadline to 120000 ms from now.
        idleOperation.reschedule(MAX_IDLE_TIME)
        // Leaving idle restores keep-screen-on, which the idle state had dropped.
        if (this[OnePlusCamera.PROP_IS_IDLE])
        {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            this.setReadOnly(OnePlusCamera.PROP_IS_IDLE, false)
        }
    }
}
