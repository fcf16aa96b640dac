package com.ixlalor.camera

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ServiceConnection
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.os.Messenger
import android.os.PowerManager
import android.view.OrientationEventListener
import com.ixlalor.base.BaseApplication
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isReleased
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.List

/**
 * Main activity of OnePlus Camera app.
 */
open class CameraActivity : GlobalContextComponentOwnerActivity(CameraApp::class.java), OnePlusCamera {
    private var areNormalComponentsCreated = false
    private var isOrientationListenerEnabled = false
    private var toastHandle: ToastHandle? = null
    private var acquireWakeLockHandle: Handle = Handle.INVALID
    private val acquireWakeLockHandles = HashSet<WakeLockHandle>()
    private val attachedCameras = HashSet<Camera>()
    private var cameraAccessTokenHandles: HashMap<Camera, Handle> = HashMap()
    private val cameraFilterHandles = ArrayList<CameraFilterHandle>()
    private val cameraListReadyCheckPoint = PerformanceCheckPoint("CameraListReady")
    private val cameraLockHandles = ArrayList<CameraLockHandle>()
    private val cameraOpenedCheckPoint = PerformanceCheckPoint("CameraOpened")
    /**
     * Declared as a read-only List, so handles cannot be added through this reference.
     */
    private val cameraOpeningSuspendHandles: List<CameraOpeningSuspendHandle> = ArrayList()
    private val cameraPreviewStartedCheckPoint = PerformanceCheckPoint("CameraPreviewStarted")
    private val cameraPreviewStartingCheckPoint = PerformanceCheckPoint("CameraPreviewStarting")
    private val cameraPreviewSuspendHandles = ArrayList<CameraPreviewSuspendHandle>()
    private val cameraServiceCallbackHandler = CameraServiceCallbackHandler(this)
    private val cameraServiceCallbackMessenger = Messenger(cameraServiceCallbackHandler)
    private val captureUIDisablingHandles = HashSet<CaptureUIDisablingHandle>()
    private val displayManagerDelegate = lazy { BaseApplication.current().getSystemService(DisplayManager::class.java) }
    private val gyroscopeEnablingHandles = ArrayList<GyroscopeHandle>()
    private val internalPhotoCaptureControllerDelegate = lazy {
        // Resolved on first access only; a missing PhotoCaptureController throws instead of
        // yielding null, and the found component is reported through onRequiredComponentFound
        // before it is returned.
        findComponent(PhotoCaptureController::class.java)?.apply { onRequiredComponentFound(this as Component) } ?: throw RuntimeException("No PhotoCaptureController")
    }
    private val internalVideoCaptureControllerDelegate = lazy {
        // Same contract as the photo controller: absence throws a RuntimeException, presence is
        // reported once through onRequiredComponentFound.
        findComponent(VideoCaptureController::class.java)?.apply { onRequiredComponentFound(this as Component) } ?: throw RuntimeException("No VideoCaptureController")
    }
    private var isFirstStartingCameraPreview = true
    private val keyEventHandlerHandles = ArrayList<KeyEventHandlerHandle>()
    private val keyguardManagerDelegate = lazy { getSystemService(KeyguardManager::class.java) as KeyguardManager }
    private var killAppsProcessingDialogHandle: Handle = Handle.INVALID
    private var killAppsProcessDisableCUIHandles: HashMap<String, Handle> = HashMap()
    private val launchCheckPoint = PerformanceCheckPoint("Launch")
    private val notificationManagerDelegate = lazy { BaseApplication.current().getSystemService(NotificationManager::class.java) }
    private val powerManagerDelegate = lazy { BaseApplication.current().getSystemService(PowerManager::class.java) }
    private val processingDialogDelegate = lazy { findComponent(ProcessingDialog::class.java) }
    internal val requiredComponentSearchingHandles = HashMap<Class<out Component>, Handle>()
    private var rotation = Rotation.PORTRAIT
    private val rotationLockHandles = HashSet<RotationLockHandle>()
    private val settingsHandles = ArrayList<SettingsHandle>()
    private var targetWindowRotation = Rotation.PORTRAIT
    private val visualDebugViewDelegate = lazy { findComponent(VisualDebugView::class.java) }
    /**
     * Partial wake lock tagged with TAG; it keeps the CPU running but not the screen.
     */
    private val wakeLockDelegate = lazy { powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG) }
    private var windowRotation = Rotation.PORTRAIT

    /**
     * Display listener.
     */
    private val displayListener = object : DisplayManager.DisplayListener {

        override fun onDisplayAdded(displayId: Int) {}

        // Re-check window rotation and sizes when the default display changes
        override fun onDisplayChanged(displayId: Int) {
            // Only the default display matters; changes on other displays leave rotation and sizes
            // untouched.
            if (displayId == windowManager.defaultDisplay.displayId) {
                this@CameraActivity.checkWindowRotation()
                this@CameraActivity.checkScreenAndWindowSize()
            }
        }

        override fun onDisplayRemoved(displayId: Int) {}
    }

    // Constants.
    companion object : Any() {
        // Feature configurations.
        private lateinit var FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT: Feature

        // Constants.
        private val UI_UPDATE_FLAG_SYSTEM_UI = AnimatedViewPropertySet.UPDATE_FLAG_CUSTOM_1 // Flag to update system UI.

        // Static fields.
        @Volatile
        private var nextInstanceIdIndex = 0
    }

    // Camera service callback.
    private val cameraAccessTokenCallback: (Handle, String, Boolean) -> Unit = { handle: Handle, _: String, success: Boolean ->
        var targetCamera: Camera? = null
        for (entry in cameraAccessTokenHandles)
            if (entry.value == handle) {
                // Handles are matched by value, so the first camera whose access token handle
                // equals the callback handle wins; a handle that matches no camera is closed.
                targetCamera = entry.key
                break
            }
        if (targetCamera != null)
            if (success)
                onCameraAccessTokenAcquired(targetCamera)
            else
                onCameraAccessTokenAcquireFailed(targetCamera)
        else
            Handle.close(handle)
    }

    // Animation hint changed callback.
    private val animationHintChangedCB = object : PropertyChangedCallback<AnimationHint> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<AnimationHint>, e: PropertyChangeEventArgs<AnimationHint>) {
            onAnimationHintChanged(e.newValue)
        }
    }

    // Callbacks for property changes.
    private val cameraListChangedCallback = object : PropertyChangedCallback<List<Camera>> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<Camera>>, e: PropertyChangeEventArgs<List<Camera>>) {
            checkCameraList()
        }
    }
    private val cameraPreviewReceivingStateChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // check preview receiving state
            if (camera != source)
                // Events from any camera other than the current one are ignored, so a camera being
                // switched away from cannot flip the preview-received flag.
                return
            // The new value is force-unwrapped, so a null receiving state throws here rather than
            // being treated as false.
            if (e.newValue!!) {
                onCameraPreviewReceived()
            }
            else {
                // Only the not-received transition is written here directly; the received
                // transition goes through onCameraPreviewReceived so its extra work runs too.
                setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, false)
            }
        }
    }
    private val cameraPreviewStateChangedCallback = object : PropertyChangedCallback<OperationState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, e: PropertyChangeEventArgs<OperationState>) {
            // The source is cast to Camera, so this callback must only be registered on Camera
            // property sources.
            onCameraPreviewStateChanged(source as Camera, e.newValue!!)
        }
    }
    private val cameraStateChangedCallback = object : PropertyChangedCallback<Camera.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.State>, e: PropertyChangeEventArgs<Camera.State>) {
            onCameraStateChanged(source as Camera, e.newValue!!)
        }
    }
    private val camcorderStateChangedCallback = object : PropertyChangedCallback<Camcorder.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camcorder.State>, e: PropertyChangeEventArgs<Camcorder.State>) {
            onCamcorderStateChanged(e.newValue!!)
        }
    }

    // Get device orientation from OrientationEventListener
    @Volatile
    internal var orientationFromListener = OrientationEventListener.ORIENTATION_UNKNOWN

    // Dispatcher operations.
    private val checkReadyToCaptureOperation = UniqueDispatcherOperation(dispatcher, this::checkReadyToCapture)
    private val checkKeyguardUnlockToOpenCameraOperation = UniqueDispatcherOperation(dispatcher, this::checkKeyguardUnlockToOpenCamera)
    private val checkWindowRotationOperation = UniqueDispatcherOperation(dispatcher, this::checkWindowRotation)
    private val closeAllCamerasOperation = UniqueDispatcherOperation(dispatcher, this::closeAllCameras)
    private val createNormalComponentsOperation = UniqueDispatcherOperation(dispatcher, {
        // The flag is set before the manager check, so creation counts as done even when the
        // component manager is already released and nothing is created.
        areNormalComponentsCreated = true
        if (componentManager.isReleased)
            Log.e(TAG, "Component manager has been released")
        else
            componentManager.createComponents(ComponentCreationPriority.NORMAL, this)
    })
    private val enableDisplayEffectOperation = UniqueDispatcherOperation(dispatcher, { this.enableDisplayEffect() })
    private val gyroscopeListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            if (event != null) {
                val data = event.values
                // The event and its values may both be null; either case is dropped without
                // notifying the gyroscope handler.
                if (data != null)
                    onGyroscopeDataReceived(data, event.timestamp)
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    private val hideStatusBarOperation = UniqueDispatcherOperation(dispatcher, { scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI) })
    private val hideToastOperation = UniqueDispatcherOperation(dispatcher, {
        toastHandle?.close()
    })
    private val hydrogenPermissionChangedCB = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            if (e.newValue!!) {
                if (get(OnePlusCamera.PROP_CAMERA_LIST).isEmpty()) {
                    Log.w(TAG, "Reset camera list timeout")
                    // With permission granted but no cameras listed yet, the wait for the camera
                    // list restarts with 3000 ms from now instead of expiring on the earlier
                    // schedule.
                    timeoutWaitingForCameraListOperation.reschedule(3000L)
                }
                // Opening is requested whenever permission turns true, whether or not the camera
                // list was empty.
                requestOpeningCamera()
            }
        }
    }
    private val idleOperation = UniqueDispatcherOperation(dispatcher, this::idle)
    internal val onDeviceOrientationChangedOperation = UniqueDispatcherOperation(dispatcher, {
        // The operation may still run after the listener is disabled, since it was queued earlier;
        // this check drops such late orientation values.
        if (isOrientationListenerEnabled) {
            // Reads the volatile value written by the orientation listener, so only the latest
            // orientation at run time is applied.
            onDeviceOrientationChanged(orientationFromListener)
        }
    })
    private val openCameraOperation = UniqueDispatcherOperation(dispatcher, { openCamera() })
    private val readyCaptureUILayoutOperation = UniqueDispatcherOperation(dispatcher, this::readyCaptureUILayout)
    /**
     * Closing the single acquire handle releases the activity's own wake lock request; handles in
     * acquireWakeLockHandles are kept separately.
     */
    private val releaseWakeLockOperation = UniqueDispatcherOperation(dispatcher, { acquireWakeLockHandle.close() })
    private val requestHydrogenPermissionOperation = UniqueDispatcherOperation(dispatcher, this::requestHydrogenPermission)
    private val selectCameraPreviewResolutionOperation = UniqueDispatcherOperation(dispatcher, { selectCameraPreviewResolution() })
    private val startCameraPreviewOperation = UniqueDispatcherOperation(dispatcher, { startCameraPreview() })
    /**
     * A negative timeout is passed when the feature gives no value.
     */
    private val stopCameraPreviewWhenPausingOperation = UniqueDispatcherOperation(dispatcher, {
        // stop camera preview when paused
        stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1L))
    })
    private val timeoutWaitingForCameraListOperation = UniqueDispatcherOperation(dispatcher, this::onTimeoutWaitingForCameraList)

    /**
     * Service connection for connecting to camera service.
     */
    private val cameraServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            this@CameraActivity.onCameraServiceDisconnected()
        }
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder is ignored, so onCameraServiceConnected never receives null.
            if (binder != null)
                onCameraServiceConnected(binder)
        }
    }

    // Public fields.
    /** Instance ID of this activity. */
    val id: String = "CameraActivity-" + (nextInstanceIdIndex++)
    // End of public fields.

    // Init block.
    init {
        // enable property logs
        enablePropertyLogs(PROP_CAMERA, 1)
        // Each property is logged at level 1; add new observable properties here to include them
        // in property logs.
        enablePropertyLogs(PROP_CAMERA_PREVIEW_RESOLUTION, 1)
        enablePropertyLogs(PROP_CAMERA_PREVIEW_STATE, 1)
        enablePropertyLogs(PROP_CAMERA_TO_SWITCH, 1)
        enablePropertyLogs(PROP_CONFIG_ORIENTATION, 1)
        enablePropertyLogs(PROP_DISPLAY_CUTOUT_INSETS, 1)
        enablePropertyLogs(PROP_IS_CAMERA_LOCKED, 1)
        enablePropertyLogs(PROP_IS_CAMERA_PREVIEW_RECEIVED, 1)
        enablePropertyLogs(PROP_IS_CAPTURE_UI_ENABLED, 1)
        enablePropertyLogs(PROP_IS_CAPTURE_UI_LAYOUT_READY, 1)
        enablePropertyLogs(PROP_IS_DEBUG_MODE, 1)
        enablePropertyLogs(PROP_IS_FACTORY_MODE, 1)
        enablePropertyLogs(PROP_IS_FINISHING_AND_RESTARTING, 1)
        enablePropertyLogs(PROP_IS_IDLE, 1)
        enablePropertyLogs(PROP_IS_LAUNCHING, 1)
        enablePropertyLogs(PROP_IS_LAUNCHING_BY_NEW_START_MODE, 1)
        enablePropertyLogs(PROP_IS_READY_TO_CAPTURE, 1)
        enablePropertyLogs(PROP_IS_RESETTING_CAPTURE_SETTINGS, 1)
        enablePropertyLogs(PROP_IS_TOUCHING_ON_SCREEN, 1)
        enablePropertyLogs(PROP_MEDIA_TYPE, 1)
        enablePropertyLogs(PROP_ROTATION, 1)
        enablePropertyLogs(PROP_SCREEN_SIZE, 1)
        enablePropertyLogs(PROP_SETTINGS, 1)
        enablePropertyLogs(PROP_START_MODE, 1)
        enablePropertyLogs(PROP_WINDOW_ROTATION, 1)
    }
}
