package com.ixlalor.camera

import android.app.KeyguardManager
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.SystemClock
import android.util.SparseArray
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.util.Feature
import java.lang.ref.WeakReference

// Camera activity. Its nested handle types tie camera resources and UI states to the
// activity so that each can be released when its handle closes.
open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

    // Camera service callback handler
    private class CameraServiceCallbackHandler(cameraActivity: CameraActivity?) : Handler() {

        // Properties
        @Volatile
        var cameraActivity: CameraActivity? = cameraActivity

        // Handle message
        override fun handleMessage(msg: Message) {
            // The reference is volatile and nullable so it can be cleared to detach this handler
            // from the activity; messages that arrive after that are dropped instead of reaching a
            // torn-down activity.
            this.cameraActivity?.run {
                handleCameraServiceMessage(msg)
            }
        }
    }


    // [CamcorderBindingHandle] Handle for binding of camcorder object
    private inner class CamcorderBindingHandle(camcorder: Camcorder) : InternalHandle("BindCamcorder") {

        //  Properties
        val camcorder = camcorder

        //   Called when closing
        override fun onClose(flags: Int) {
            // Closing the binding handle unbinds the camcorder. The handle itself is passed so
            // only the binding it stands for is undone.
            unbindCamcorder(this);
        }
    }


    // [CameraFilterHandle] Handle for registered camera filter
    private inner class CameraFilterHandle(filter: (Camera, Int) -> Boolean) : InternalHandle("CameraFilter") {

        // Properties
        val filter = filter

        // Called when closing
        override fun onClose(flags: Int) = unregisterCameraFilter(this)
    }


    // [CameraLockHandle] Handle for locking of camera
    private inner class CameraLockHandle : InternalHandle("LockCamera") {

        // Called when closing
        override fun onClose(flags: Int) = unlockCamera(this)
    }


    // [CameraOpeningSuspendHandle] Handle for suspending of camera opening
    private inner class CameraOpeningSuspendHandle : InternalHandle("SuspendCameraOpening") {

        // Called when closing
        override fun onClose(flags: Int) = resumeCameraOpening(this)
    }


    // [CameraPreviewSuspendHandle] Handle for suspending of camera preview
    private inner class CameraPreviewSuspendHandle(action: () -> OperationResult) : InternalHandle("SuspendCameraPreview"){

        // Properties
        val action: () -> OperationResult
        /**
         * Records whether action has already been run for this handle, so the handle is not taken
         * as applied twice.
         */
        var isActionPerformed = false

        // Constructor
        init {
            // The action that returns an OperationResult is kept on the handle so it can be
            // performed while preview is suspended.
            this.action = action
        }

        // Called when closing
        override fun onClose(flags: Int) = resumeCameraPreview(this)
    }


    // [CaptureUIDisablingHandle] Handle for disabling capture UI
    private inner class CaptureUIDisablingHandle(reason: String, flags:Int) : InternalHandle("DisableCaptureUI: $reason (${SystemClock.elapsedRealtime()})") {
        /**
         * The flags passed at creation are kept apart from the flags given to onClose, which may
         * differ.
         */
        val flags = flags
        // Called when closing
        override fun onClose(flags: Int) = enableCaptureUI(this)
    }


    // [KeyEventHandlerHandle] Handle for registered KeyEventHandler
    private inner class KeyEventHandlerHandle(handler: KeyEventHandler) : InternalHandle("KeyEventHandler") {

        // Properties
        val handler = handler
        /**
         * Key codes that this handler has asked to ignore. The set belongs to one registration and
         * is dropped with the handle.
         */
        val ignoredKeyEvents = HashSet<Int>()
        // Called when closing
        override fun onClose(flags: Int) = unregisterKeyEventHandler(this)
    }


    // [ToastHandle] Handle for showing toast
    private inner class ToastHandle : InternalHandle("Toast") {

        // Called when closing
        override fun onClose(flags: Int) = hideToast(this)
    }


    // [WakeLockHandle] Handle for holding of WakeLock
    private inner class WakeLockHandle : InternalHandle("WakeLock") {

        // Called when closing
        override fun onClose(flags: Int) = releaseWakeLock(this)
    }
    /**
     * Active key event handlers, keyed by SparseArray's int keys.
     */
    private val activeKeyEventHandlerHandles = SparseArray<KeyEventHandlerHandle>()
    /**
     * A single handle kept alongside the set of WakeLockHandle objects below, which each stand for
     * one caller's hold.
     */
    private var acquireWakeLockHandle: Handle? = null
    private lateinit var acquireWakeLockHandles: HashSet<WakeLockHandle>
    private lateinit var attachedCameras: HashSet<Camera>
    /**
     * Access token handles per attached camera. This is nullable rather than lateinit, so callers
     * must handle the map being absent.
     */
    private var cameraAccessTokenHandles: HashMap<Camera, Handle>? = null
    private lateinit var cameraFilterHandles: ArrayList<CameraFilterHandle>
    private lateinit var cameraListReadyCheckPoint: PerformanceCheckPoint
    private lateinit var cameraLockHandles: ArrayList<CameraLockHandle>
    private lateinit var cameraOpenedCheckPoint: PerformanceCheckPoint
    /**
     * Declared as a read-only List, so adding a suspend handle means replacing the list, not
     * mutating it.
     */
    private lateinit var cameraOpeningSuspendHandles: List<CameraOpeningSuspendHandle>
    private lateinit var cameraPreviewStartedCheckPoint: PerformanceCheckPoint
    private lateinit var cameraPreviewStartingCheckPoint: PerformanceCheckPoint
    private lateinit var cameraPreviewSuspendHandles: ArrayList<CameraPreviewSuspendHandle>
    private lateinit var cameraServiceCallbackHandler: CameraServiceCallbackHandler
    private lateinit var cameraServiceCallbackMessenger: Messenger
    /**
     * Capture UI stays disabled while this set is non-empty. Each handle's name holds its reason
     * and elapsedRealtime at creation, so two handles with the same reason are still told apart.
     */
    private lateinit var captureUIDisablingHandles: HashSet<CaptureUIDisablingHandle>
    private lateinit var displayManager: Lazy<DisplayManager>
    private lateinit var gyroscopeEnablingHandles: ArrayList<GyroscopeHandle>
    private lateinit var internalPhotoCaptureController: Lazy<PhotoCaptureController>
    private lateinit var internalVideoCaptureController: Lazy<VideoCaptureController>
    /**
     * Stays true until the first start of camera preview, so work tied to the first preview can
     * tell a first start from a restart.
     */
    private var isFirstStartingCameraPreview: Boolean = true
    private lateinit var keyEventHandlerHandles: ArrayList<KeyEventHandlerHandle>
    private lateinit var keyguardManager: Lazy<KeyguardManager>
    private var killAppsProcessingDialogHandle: Handle? = null
    private var killAppsProcessDisableCUIHandles: HashMap<String, Handle>? = null
    private lateinit var launchCheckPoint: PerformanceCheckPoint
    private lateinit var notificationManager: Lazy<NotificationManagerCompat>
    private lateinit var powerManager: Lazy<PowerManager>
    private lateinit var processingDialog: Lazy<ProcessingDialog>
    /**
     * Internal, not private, so code elsewhere in the module can read the searching handles per
     * component type.
     */
    internal lateinit var requiredComponentSearchingHandles: HashMap<Class<out Component>, Handle>
    private var rotation: Rotation? = null
    private lateinit var rotationLockHandles: HashSet<RotationLockHandle>
    private lateinit var settingsHandles: ArrayList<SettingsHandle>
    private var targetWindowRotation: Rotation? = null
    private lateinit var visualDebugView: Lazy<VisualDebugView>
    private lateinit var wakeLock: Lazy<PowerManager.WakeLock>
    private var windowRotation: Rotation? = null
    private lateinit var displayListener: DisplayManager.DisplayListener
    /**
     * Volatile because the orientation value is written from the listener's callback and read from
     * other threads.
     */
    @Volatile
    internal var orientationFromListener: Int = 0
    private lateinit var animationHintChangedCB: PropertyChangedCallback<AnimationHint>
    private lateinit var cameraAccessTokenCallback: (Handle, String, Boolean) -> Unit
    private lateinit var cameraListChangedCallback: PropertyChangedCallback<List<Camera>>
    private lateinit var cameraPreviewReceivingStateChangedCallback: PropertyChangedCallback<Boolean>
    private lateinit var cameraPreviewStateChangedCallback: PropertyChangedCallback<OperationState>
    private lateinit var cameraStateChangedCallback: PropertyChangedCallback<Camera.State>
    private lateinit var camcorderStateChangedCallback: PropertyChangedCallback<Camcorder.State>
    /**
     * Lets component creation be done once, including when FEATURE_DELAY_CREATE_NORMAL_COMPONENT
     * defers it.
     */
    private var areNormalComponentsCreated: Boolean = false
    private var camcorderBindingHandle: CamcorderBindingHandle? = null
    private var cameraIdDebugItemHandle: Handle? = null
    private var cameraManager: CameraManager? = null
    private var cameraPreviewCover: CameraPreviewCover? = null
    private var cameraPreviewCoverHandle: Handle? = null
    private var cameraPreviewStateDebugItemHandle: Handle? = null
    /**
     * Handle for capture UI disabled with reason CUD_REASON_CAMERA_PREVIEW_STOPPED while preview
     * is stopped; it must be closed to undo that disabling.
     */
    private var cameraPreviewStoppedCUDHandle: Handle? = null
    private var cameraServiceIsRunning: Boolean = false
    private var cameraServiceMessenger: Messenger? = null
    private var captureModeManager: CaptureModeManager? = null
    private var decorView: View? = null
    private var eventTracker: EventTracker? = null
    private var fileManager: FileManager? = null
    private var isBackFromGalleryAllies1: Boolean = false
    private var isDispatchingTouchEvent: Boolean = false
    private var isDroppingTouchEvents: Boolean = false
    private var isGyroscopeStarted: Boolean = false
    private var isHandlingTouchEventRequested: Boolean = false
    private var isLaunchingMethodTracingStarted: Boolean = false
    private var isNeedScreenOn: Boolean = false
    private var isOrientationListenerEnabled: Boolean = false
    private var isRestartingProcess: Boolean = false
    private var isTouchDownEventHandled: Boolean = false
    /**
     * Time of the last leaving of the activity. Zero until it first leaves.
     */
    private var lastLeavingTime: Long = 0
    private var latestMotionEvent: MotionEvent? = null
    private var locationManager: LocationManager? = null
    private var locationRequirementDialog: AlertDialog? = null
    internal var orientationListener: OrientationEventListener? = null
    private var permissionRequirementDialog: AlertDialog? = null
    private var photoCaptureStateDebugItemHandle: Handle? = null
    /**
     * Volatile since the requested output Uri may be set and read on different threads.
     */
    @Volatile
    private var requestedOutputContentUri: Uri? = null
    private var requiredPermissions: Set<String>? = null
    private var resolutionManager: ResolutionManager? = null
    private var restartingIntent: Intent? = null
    // Restarting service
    private var restartingService: IRestartingService? = null
    private var simpleHint: SimpleHint? = null
    internal var simpleHintHandle: Handle? = null
    private var statusBarShownTime: Long = 0
    private var toastHandle: ToastHandle? = null
    internal var topHintPanel: TopHintPanel? = null
    private var videoCaptureHandle: CaptureHandle? = null
    private var viewfinder: Viewfinder? = null

    /**
     * Constants and process-wide state shared by every CameraActivity instance.
     */
    companion object {


        // Properties
        const val ACTION_CAMCORDER_RECORDING_START = "com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_START"
        const val ACTION_CAMCORDER_RECORDING_STOP = "com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_STOP"
        const val ACTION_CAMCORDER_START = "com.ixlalor.camera.ACTION_CAMERA_START"
        const val ACTION_CAMCORDER_STOP = "com.ixlalor.camera.ACTION_CAMERA_STOP"
        const val ACTION_CAMERA_START = "com.ixlalor.camera.action.STARTED"
        const val ACTION_CAMERA_STOP = "com.ixlalor.camera.action.STOPPED"
        const val ACTION_IMAGE_CAPTURE_ADVANCED = "com.ixlalor.camera.action.IMAGE_CAPTURE_ADVANCED"
        const val ACTION_LAUNCHING_IN_SECURE_SELFIE = "com.ixlalor.camera.action.LAUNCH_IN_SECURE_SELFIE"
        const val ACTION_LAUNCHING_IN_SECURE_VIDEO = "com.ixlalor.camera.action.LAUNCH_IN_SECURE_VIDEO"
        const val ACTION_LAUNCH_IN_BEST_OPTICAL_ZOOM = "com.ixlalor.camera.action.LAUNCH_IN_BEST_OPTICAL_ZOOM"
        const val ACTION_LAUNCH_IN_BOKEH = "com.ixlalor.camera.action.LAUNCH_IN_BOKEH"
        const val ACTION_LAUNCH_IN_FULL_SIZE_PHOTO = "com.ixlalor.camera.action.LAUNCH_IN_FULL_SIZE_PHOTO"
        const val ACTION_LAUNCH_IN_MACRO = "com.ixlalor.camera.action.LAUNCH_IN_MACRO"
        const val ACTION_LAUNCH_IN_MANUAL = "com.ixlalor.camera.action.LAUNCH_IN_MANUAL"
        const val ACTION_LAUNCH_IN_NIGHT = "com.ixlalor.camera.action.LAUNCH_IN_NIGHT"
        const val ACTION_LAUNCH_IN_SELFIE = "com.ixlalor.camera.action.LAUNCH_IN_SELFIE"
        const val ACTION_LAUNCH_IN_ULTRA_WIDE_LENS = "com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS"
        const val ACTION_LAUNCH_IN_ULTRA_WIDE_LENS_SELFIE = "com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS_SELFIE"
        const val ACTION_LAUNCH_IN_VIDEO = "com.ixlalor.camera.action.LAUNCH_IN_VIDEO"
        const val ACTION_ONEKEY_SCENE_CLEAR = "oplus.intent.action.SCENE_CHANGE_NOTIFY"
        private const val CUD_REASON_CAMERA_PREVIEW_STOPPED = "CameraPreviewStopped"
        /**
         * Delay values are in milliseconds. For example, DELAY_RELEASE_WAKE_LOCK of 10000 holds
         * the wake lock about 10 seconds longer.
         */
        private const val DELAY_CHECK_INSTANCES = 5000L
        private const val DELAY_CLOSE_ALL_CAMERAS = 500L
        private const val DELAY_ENABLE_DISPLAY_EFFECT = 2000L
        private const val DELAY_HIDE_STATUS_BAR = 3000L
        private const val DELAY_RELEASE_WAKE_LOCK = 10000L
        private const val DELAY_REQUEST_HYDROGEN_SPECIFIC_PERMISSION = 100L
        /**
         * 2 * 60 * 1000 = 120000 ms.
         */
        private const val DURATION_ENTER_IDLE_STATE = 2 * 60 * 1000L // 2 min.
        private const val DURATION_TOAST_VISIBLE = 3000L
        const val EXTRA_AUTO_TEST_TOKEN = "autoTestToken"
        const val EXTRA_CAMERA_LAUNCHING_SOURCE_FLAGS = "com.android.systemui.camera_launch_source_gesture"
        const val EXTRA_CAMERA_SERVICE_PACKAGE = "com.ixlalor.camera.service"
        private const val EXTRA_DEBUG_MODE_PASSCODE = "debugModePasscode"
        private const val EXTRA_ENABLE_METHOD_TRACING_FOR_LAUNCHING = "methodTracingForLaunching"
        const val EXTRA_GALLERY_OPLUSOS_EXPORT_PACKAGE = "com.ixlalor.gallery"
        private const val EXTRA_IS_DEBUG_MODE = "isDebugMode"
        private const val EXTRA_IS_FACTORY_MODE = "isFactoryMode"
        const val EXTRA_NEED_SCREEN_ON = "need_screen_on"
        const val FLAG_CAMERA_LAUNCHING_PHOTO_MODE = 256
        const val FLAG_CAMERA_LAUNCHING_SELFIE_PHOTO_MODE = 512
        /**
         * 268435456 is 0x10000000, bit 28, so it can be ORed with the mode flags 256, 512 and 1024
         * without overlap.
         */
        const val FLAG_CAMERA_LAUNCHING_SOURCE_GESTURE = 268435456
        /**
         * Tested as a bit: value 1 sets bit 0.
         */
        const val FLAG_CAMERA_LAUNCHING_SOURCE_POWER_KEY = 1
        /**
         * Zero sets no bit, so it cannot be found with a bitwise test. It only matches when the
         * source bits are all clear.
         */
        const val FLAG_CAMERA_LAUNCHING_SOURCE_WIGGLE = 0
        const val FLAG_CAMERA_LAUNCHING_VIDEO_MODE = 1024
        private const val FRAGMENT_HYDROGEN_PERMISSION_DIALOG = "RequestHydrogenPermission"
        /**
         * The request codes must stay distinct from one another so each result can be routed to
         * the request that started it.
         */
        private const val REQUEST_CODE_LOCATION_PERMISSIONS = 2001
        private const val REQUEST_CODE_LOCATION_SETTINGS = 2002
        private const val REQUEST_CODE_REQUIRED_PERMISSIONS = 2000
        private const val REQUEST_CODE_SETTINGS = 1000
        /**
         * These are negative so they do not collide with the positive message codes used elsewhere
         * in handleCameraServiceMessage.
         */
        private const val SERVICE_MSG_KILL_BACKGROUND_PROCESSES = -1262020
        private const val SERVICE_MSG_KILL_BACKGROUND_PROCESSES_DONE = -1262021
        private const val SERVICE_MSG_TOGGLE_ASSERTIVE_DISPLAY = -1260200
        private const val SERVICE_MSG_TOGGLE_AUTO_BRIGHTNESS_ADJUSTMENT = -1260300
        private const val SERVICE_MSG_TOGGLE_HBM = -1260400
        /**
         * A threshold in degrees for changing rotation; a larger value makes rotation changes less
         * eager.
         */
        private const val THRESHOLD_CHANGE_ROTATION = 60.0
        private const val TIMEOUT_ACQUIRE_CAM_HW_ACCESS_TOKEN = 5000L
        /**
         * -1 marks a wait with no timeout, so it must not be used as a real duration.
         */
        private const val TIMEOUT_INFINITE = -1L
        private const val TIMEOUT_WAITING_FOR_CAMERA_LIST = 3000L

        /**
         * These lateinit values throw if read before they are assigned during class setup.
         */
        private lateinit var PREFIX_ALLIES1: String
        private lateinit var PREFIX_ALLIES2: String
        private lateinit var ACTION_STOP_VOICE_RECORDING: String
        private lateinit var ACTION_START_PINHOLE: String
        private lateinit var ACTION_STOP_PINHOLE: String
        private lateinit var ACTION_ONEKEY_CLEAR: String
        private lateinit var EXTRA_CLEANER_PACKAGE: String
        private lateinit var EXTRA_GALLERY_OPLUSOS_PACKAGE: String
        private lateinit var EXTRA_GALLERY_OPLUS_PACKAGE: String
        private lateinit var EXTRA_GALLERY_OPEN_PROVIDER: String

        // Instances
        private val instances = ArrayList<WeakReference<CameraActivity>>()
        /**
         * Volatile so a new id index written on one thread is seen by others. The increment itself
         * is not atomic.
         */
        @Volatile private var nextInstanceIdIndex = 0
        /**
         * One sensor thread shared across instances and created when needed.
         */
        @Volatile private var sensorThread: HandlerThread? = null

        // Component definitions
        private lateinit var COMPONENT_BUILDERS: Array<ComponentBuilder>
        private lateinit var INIT_LOADED_STYLED_ATTRS: IntArray
        private lateinit var REQUIRED_ACTIVITY_COMPONENT_TYPES: Array<Class<out Component>>
        /**
         * Empty: no global components are required at present.
         */
        private val REQUIRED_GLOBAL_COMPONENT_TYPES = arrayOf<Class<out Component>>()

        // Feature definitions
        private val FEATURE_ATHENA_NEED_MEM_STARTUP = Feature("Athena.NeedMemStartup")
        private val FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION = Feature("AvoidStoppingPreviewInAnimation")
        private val FEATURE_DELAY_CREATE_NORMAL_COMPONENT = Feature("DelayCreateNormalComponent")
        private val FEATURE_DELAY_READY_CAPTURE_UI_LAYOUT = Feature("DelayReadyCaptureUILayout")
        private val FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA = Feature("DelayToCheckKeyguardToOpenCamera")
        private val FEATURE_DUMP_SYSTEM_UI_FLAGS = Feature("DumpSystemUIFlags")
        private val FEATURE_ENABLE_INVERSE_PORTRAIT = Feature("EnableInversePortrait")
        private val FEATURE_KEEP_CAPTURE_SETTINGS_TIMEOUT = Feature("KeepCaptureSettingsTimeout")
        private val FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT = Feature("SyncStopCameraPreviewTimeout")
        private val FEATURE_TRACK_ALWAYS_FINISH_WHEN_LEAVING = Feature("TrackAlwaysFinishWhenLeaving")
        private val FEATURE_TRACK_CAMERA_LOCK = Feature("TrackCameraLock")
        private val FEATURE_TRACK_CAMERA_OPEN_SUSPENDING = Feature("TrackCameraOpenSuspending")
        private val FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST = Feature("TrackCameraPreviewStartingRequest")
        private val FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING = Feature("TrackCameraPreviewSuspending")
        private val FEATURE_TRACK_CAPTURE_UI_DISABLING = Feature("TrackCaptureUIDisabling")
        private val FEATURE_TRACK_ROTATION_LOCK = Feature("TrackRotationLock")
        private lateinit var FEATURE_TRACK_TOUCH_EVENTS: Feature
        private lateinit var FEATURE_SKIP_CAMERA_PREVIEW_COVER: Feature
        private lateinit var FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER: Feature

        // UI update flags
        private val UI_UPDATE_FLAG_DEBUG_ITEM_ALL = 0xFFL
        private val UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE = 0x80L
        private val UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE = 0x100L
        private val UI_UPDATE_FLAG_GYROSCOPE = 0x20L
        private val UI_UPDATE_FLAG_ORIENTATION_LISTENER = 0x40L
        private val UI_UPDATE_FLAG_SYSTEM_UI = 0x10L


        /**
         * Created lazily on first use, so processes that never check instances do not build the
         * executor.
         */
        private val checkInstancesScheduler by lazy { ScheduledRunnableExecutor(300) }
        /**
         * Started as it is created, so every user of the lazy value gets a running thread shared
         * by the process.
         */
        private val BROADCAST_THREAD by lazy { HandlerThread("Broadcast HandlerThread", Thread.NORM_PRIORITY, true).apply { start() } }
    }
}
