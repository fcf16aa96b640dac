/*
 * Runs the camera screen. Components are built by priority through the component manager and the
 * required ones are searched for. One camera is then switched to, opened, previewed and closed as
 * lifecycle calls, property callbacks and UniqueDispatcherOperation tasks arrive on the activity
 * dispatcher. Request methods only schedule work, and the scheduled methods repeat every
 * precondition. Opening waits for components, permissions, an unlocked keyguard and an access
 * token; preview waits for a resolution, an output target and no suspension. Handle collections
 * count requests such as capture-UI disabling, suspensions, locks and the wake lock, and closing a
 * handle calls back into this activity.
 */
package com.ixlalor.camera

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.DialogFragment
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Size
import android.util.SparseArray
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.BaseApplication
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.GlobalContextActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.ScreenSize
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.state
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isPermissionGranted
import com.ixlalor.base.isReleased
import com.ixlalor.base.isRunning
import com.ixlalor.base.isValid
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_CAMERA
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_CAMERA_PREVIEW_RESOLUTION
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_CAMERA_PREVIEW_STATE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_CAMERA_TO_SWITCH
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_CAMERA_LOCKED
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_CAMERA_PREVIEW_RECEIVED
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_CAPTURE_UI_ENABLED
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_CAPTURE_UI_LAYOUT_READY
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_DEBUG_MODE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_FACTORY_MODE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_FINISHING_AND_RESTARTING
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_IDLE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_LAUNCHING
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_LAUNCHING_BY_NEW_START_MODE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_READY_TO_CAPTURE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_RESETTING_CAPTURE_SETTINGS
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_IS_TOUCHING_ON_SCREEN
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_MEDIA_TYPE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_ROTATION
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_SCREEN_SIZE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_SETTINGS
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_START_MODE
import com.ixlalor.camera.OnePlusCamera.Companion.PROP_WINDOW_ROTATION
import com.ixlalor.camera.OnePlusCamera.StartMode
import com.ixlalor.camera.autotest.AutoTestService
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.CaptureModeManagerImpl
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.debug.VisualDebugViewImpl
import com.ixlalor.camera.display.DisplayEffectManager
import com.ixlalor.camera.hardware.OPCameraManager
import com.ixlalor.camera.hardware.fingerprint.FingerprintManagerImpl
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.location.LocationManagerImpl
import com.ixlalor.camera.location.isLocationPermissionGranted
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isOpeningOrOpened
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.state
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.ResolutionManagerImpl
import com.ixlalor.camera.settings.LegalActivity
import com.ixlalor.camera.settings.SettingsActivity
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.AudioZoomUI
import com.ixlalor.camera.ui.BlurCameraPreviewCoverImpl
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.CameraPreviewGridImpl
import com.ixlalor.camera.ui.CameraPreviewOverlayImpl
import com.ixlalor.camera.ui.CameraSwitcherImpl
import com.ixlalor.camera.ui.CaptureBarImpl
import com.ixlalor.camera.ui.CaptureModeGestureSwitcher
import com.ixlalor.camera.ui.CaptureModeHardwareKeySwitcher
import com.ixlalor.camera.ui.CaptureModeIndicator
import com.ixlalor.camera.ui.CaptureModesPanelImpl
import com.ixlalor.camera.ui.ColorCameraPreviewCoverImpl
import com.ixlalor.camera.ui.CountDownTimerUI
import com.ixlalor.camera.ui.FaceRendererImpl
import com.ixlalor.camera.ui.FilterPanelImpl
import com.ixlalor.camera.ui.FloatingButtonUI
import com.ixlalor.camera.ui.GestureDetectorImpl
import com.ixlalor.camera.ui.HandshakeDetectionUI
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.camera.ui.LensStainDetectionUI
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.ProcessingDialogImpl
import com.ixlalor.camera.ui.ReviewScreenImpl
import com.ixlalor.camera.ui.SceneDetectionRenderer
import com.ixlalor.camera.ui.ScreenFlashPresenter
import com.ixlalor.camera.ui.ShutterEffectImpl
import com.ixlalor.camera.ui.ThumbnailIconImpl
import com.ixlalor.camera.ui.Touch3AControlImpl
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.ViewfinderImpl
import com.ixlalor.camera.ui.ZoomControlImpl
import com.ixlalor.camera.ui.ZoomGestureControlImpl
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanelBuilder
import com.ixlalor.camera.ui.hint.BottomHintPanelImpl
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.camera.ui.hint.TopHintPanelImpl
import com.ixlalor.camera.ui.isVisible
import com.ixlalor.camera.ui.smarthint.SmartHint
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.view.MotionEventArgs
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Builds a list of the View system UI flag names set in this Int, each followed by a space, for
 * the dump logs in updateSystemUI. For example, IMMERSIVE or LAYOUT_FULLSCREEN gives
 * "SYSTEM_UI_FLAG_IMMERSIVE SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN " with a trailing space, and the
 * checks run in the fixed order shown.
 */
fun Int.toSystemUiFlagsString(): String {
    val builder = StringBuilder()
    if (this and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        builder.append("SYSTEM_UI_FLAG_FULLSCREEN ")
    if (this and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        builder.append("SYSTEM_UI_FLAG_HIDE_NAVIGATION ")
    if (this and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        builder.append("SYSTEM_UI_FLAG_IMMERSIVE ")
    if (this and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        builder.append("SYSTEM_UI_FLAG_IMMERSIVE_STICKY ")
    if (this and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        builder.append("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN ")
    if (this and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION != 0)
        builder.append("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION ")
    if (this and View.SYSTEM_UI_FLAG_LAYOUT_STABLE != 0)
        builder.append("SYSTEM_UI_FLAG_LAYOUT_STABLE ")
    if (this and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0)
        builder.append("SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR ")
    if (this and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        builder.append("SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ")
    if (this and View.SYSTEM_UI_FLAG_LOW_PROFILE != 0)
        builder.append("SYSTEM_UI_FLAG_LOW_PROFILE ")
    if (this and View.SYSTEM_UI_FLAG_VISIBLE != 0)
        builder.append("SYSTEM_UI_FLAG_VISIBLE ")
    return builder.toString()
}


/**
 * Main activity of OnePlus Camera app.
 */
@Suppress("UNCHECKED_CAST", "RedundantSetter")
open class CameraActivity : GlobalContextComponentOwnerActivity(CameraApp::class.java), OnePlusCamera {
    // Camera service callback handler
    private class CameraServiceCallbackHandler(cameraActivity: CameraActivity?) : Handler() {

        // Properties
        @Volatile
        var cameraActivity: CameraActivity? = cameraActivity

        // Handle message
        override fun handleMessage(msg: Message) {
            // Forwards service replies to the activity while the reference is set. onDestroy nulls
            // cameraActivity, so replies that arrive after that are dropped here.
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
            // unbindCamcorder ignores any handle that is not the current binding, so closing an
            // old binding after a camera switch has no effect.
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
         * Set by performCameraPreviewSuspendingActions just before action runs, so each action
         * runs at most once, even while an IN_PROGRESS handle stays in the list.
         */
        var isActionPerformed = false

        // Constructor
        init {
            this.action = action
        }

        // Called when closing
        override fun onClose(flags: Int) = resumeCameraPreview(this)
    }


    // [CaptureUIDisablingHandle] Handle for disabling capture UI
    private inner class CaptureUIDisablingHandle(reason: String, flags:Int) : InternalHandle("DisableCaptureUI: $reason (${SystemClock.elapsedRealtime()})") {
        /**
         * Kept so that enableCaptureUIAfterPausing can find and close handles created with
         * FLAG_CLOSE_WHEN_PAUSED.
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
         * Key codes this handler answered IGNORE for. onKeyDown and onKeyUp skip the handler for
         * those codes until a new press (repeat count 0) clears the mark.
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
     * Maps a key code to the handler that returned HANDLED for it. Later events of that key go
     * straight to that handler instead of walking keyEventHandlerHandles.
     */
    private val activeKeyEventHandlerHandles = SparseArray<KeyEventHandlerHandle>()
    /**
     * Debug overlay item showing the current camera's raw id; switchToCamera creates it once.
     */
    private var cameraIdDebugItemHandle: Handle? = null
    private var cameraPreviewCoverHandle: Handle? = null
    /**
     * Capture-UI disabling handle held while preview is stopped. onCreate and stopCameraPreview
     * create it, and onCameraPreviewReceived closes it when the first frame arrives.
     */
    private var cameraPreviewStoppedCUDHandle: Handle? = null
    /**
     * True between onCameraServiceConnected and onCameraServiceDisconnected.
     * onCameraPreviewStateChanged binds the service only while this is false.
     */
    private var cameraServiceIsRunning: Boolean = false
    /**
     * Built from the service binder on connection. While null, no display-effect or kill-process
     * messages are sent.
     */
    private var cameraServiceMessenger: Messenger? = null
    private var decorView: View? = null
    private var fileManager: FileManager? = null
    /**
     * Makes onResume delay enabling display effects by 2000 ms instead of 0. onResume resets it to
     * false right after reading it.
     */
    private var isBackFromGalleryAllies1: Boolean = false
    /**
     * True only inside dispatchTouchEvent; requestHandlingTouchEvent returns false outside that
     * window.
     */
    private var isDispatchingTouchEvent: Boolean = false
    /**
     * Decided on each ACTION_DOWN, or forced by dropTouchEvents. While true, every event of the
     * current gesture is returned unhandled without reaching the views.
     */
    private var isDroppingTouchEvents: Boolean = false
    private var isGyroscopeStarted: Boolean = false
    /**
     * Set when onCreate starts method tracing; startCameraPreview clears it and stops tracing
     * once.
     */
    private var isLaunchingMethodTracingStarted: Boolean = false
    /**
     * Read from the need_screen_on extra in checkStartIntent; onResume then asks the window to
     * turn the screen on.
     */
    private var isNeedScreenOn: Boolean = false
    /**
     * Whether onTouchEvent saw the DOWN of the current gesture. It filters a duplicate DOWN and
     * any other event that arrives without a DOWN.
     */
    private var isTouchDownEventHandled: Boolean = false
    /**
     * Elapsed-realtime stamp written in onPause. onNewIntent compares it with the keep-settings
     * timeout to decide whether capture settings are reset.
     */
    private var lastLeavingTime: Long = 0
    /**
     * Private copy of the last dispatched event; the previous copy is recycled before it is
     * replaced. dropTouchEvents turns a copy of it into ACTION_CANCEL.
     */
    private var latestMotionEvent: MotionEvent? = null
    private var locationRequirementDialog: AlertDialog? = null
    internal var orientationListener: OrientationEventListener? = null
    private var photoCaptureStateDebugItemHandle: Handle? = null
    /**
     * Cache of dangerous permissions still missing, where null means not computed yet.
     * getRequiredPermissions fills it only while running, onRequestPermissionsResult updates it
     * per result, and onPause clears it.
     */
    private var requiredPermissions: MutableSet<String>? = null
    private var resolutionManager: ResolutionManager? = null
    /**
     * Intent passed to the restarting service from onDestroy when finishAndRestart asked for a
     * process restart.
     */
    private var restartingIntent: Intent? = null
    /**
     * Capture handle field for video; no code in this class assigns it.
     */
    private var videoCaptureHandle: CaptureHandle? = null
    companion object {
        // Properties
        const val ACTION_CAMCORDER_RECORDING_START = "com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_START"
        /**
         * Broadcast actions for camcorder recording and camera start. The code below sends them as
         * string literals, so changing a constant here does not change what is broadcast.
         */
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
         * Several of these values also appear as literals in the methods (5000 in onDestroy, 3000
         * when waiting for the camera list, 10000 and 500 in onPause). Changing a constant alone
         * does not change those calls.
         */
        private const val DELAY_CHECK_INSTANCES = 5000L
        private const val DELAY_CLOSE_ALL_CAMERAS = 500L
        private const val DELAY_ENABLE_DISPLAY_EFFECT = 2000L
        private const val DELAY_HIDE_STATUS_BAR = 3000L
        private const val DELAY_RELEASE_WAKE_LOCK = 10000L
        private const val DELAY_REQUEST_HYDROGEN_SPECIFIC_PERMISSION = 100L
        /**
         * Two minutes, the same as MAX_IDLE_TIME, which resetIdleTimer uses to schedule idle.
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
         * Launch-source bits read in checkCameraLaunchingSource. 268435456 (0x10000000) means
         * gesture; otherwise bit 1 chooses power key over wiggle (0). 512 (0x200) and 1024 (0x400)
         * rewrite the start action to selfie or video.
         */
        const val FLAG_CAMERA_LAUNCHING_SOURCE_GESTURE = 268435456
        const val FLAG_CAMERA_LAUNCHING_SOURCE_POWER_KEY = 1
        const val FLAG_CAMERA_LAUNCHING_SOURCE_WIGGLE = 0
        const val FLAG_CAMERA_LAUNCHING_VIDEO_MODE = 1024
        private const val FRAGMENT_HYDROGEN_PERMISSION_DIALOG = "RequestHydrogenPermission"
        private const val REQUEST_CODE_LOCATION_PERMISSIONS = 2001
        private const val REQUEST_CODE_LOCATION_SETTINGS = 2002
        private const val REQUEST_CODE_REQUIRED_PERMISSIONS = 2000
        private const val REQUEST_CODE_SETTINGS = 1000
        /**
         * Message codes for the camera service messenger. handleCameraServiceMessage reacts only
         * to SERVICE_MSG_KILL_BACKGROUND_PROCESSES_DONE, and the senders write the same negative
         * numbers as literals.
         */
        private const val SERVICE_MSG_KILL_BACKGROUND_PROCESSES = -1262020
        private const val SERVICE_MSG_KILL_BACKGROUND_PROCESSES_DONE = -1262021
        private const val SERVICE_MSG_TOGGLE_ASSERTIVE_DISPLAY = -1260200
        private const val SERVICE_MSG_TOGGLE_AUTO_BRIGHTNESS_ADJUSTMENT = -1260300
        private const val SERVICE_MSG_TOGGLE_HBM = -1260400
        /**
         * Degrees of hysteresis; onDeviceOrientationChanged compares against the literal 60.0.
         */
        private const val THRESHOLD_CHANGE_ROTATION = 60.0
        /**
         * Access token timeout in milliseconds; checkCanOpenCamera passes the literal 5000.
         */
        private const val TIMEOUT_ACQUIRE_CAM_HW_ACCESS_TOKEN = 5000L
        private const val TIMEOUT_INFINITE = -1L
        private const val TIMEOUT_WAITING_FOR_CAMERA_LIST = 3000L

        @Volatile private var sensorThread: HandlerThread? = null

        // Prefixes are assembled from character codes at runtime.
        private val PREFIX_ALLIES1 = run {
            // Builds a four-character prefix from fixed character codes at class initialisation.
            // It is concatenated into an action, package names and the screen-hole system property
            // key used by openCamera and switchToCamera.
            val chars = CharArray(4)
            for (i in 0 until 4) {
                val code = when (i) {
                    0, 3 -> 111
                    1, 2 -> 112
                    else -> 0
                }
                chars[i] = code.toChar()
            }
            String(chars)
        }
        private val PREFIX_ALLIES2 = run {
            // Builds a seven-character prefix the same way, used for the cleaner and gallery
            // package names below.
            val chars = CharArray(7)
            for (i in 0 until 7) {
                val code = when (i) {
                    0 -> 99
                    1, 3, 5 -> 111
                    2 -> 108
                    4 -> 114
                    6 -> 115
                    else -> 0
                }
                chars[i] = code.toChar()
            }
            String(chars)
        }

        /// Action to stop voice recording by sound recorder.
        private val ACTION_STOP_VOICE_RECORDING = PREFIX_ALLIES1 + ".multimedia.soundrecorder.stopRecroderNormal"
        /**
         * Broadcast when a front camera opens (start) or is switched away from (stop) on a
         * supported OS, and only if the screen-hole system property is non-empty.
         */
        private var ACTION_START_PINHOLE = "oplus.intent.action.start.PINHOLE"
        private var ACTION_STOP_PINHOLE = "oplus.intent.action.stop.PINHOLE"

        /// Action to request cleaning of running apps.
        private val ACTION_ONEKEY_CLEAR = PREFIX_ALLIES1 + ".intent.action.REQUEST_APP_CLEAN_RUNNING"

        /// Cleaner package.
        val EXTRA_CLEANER_PACKAGE = "com." + PREFIX_ALLIES2 + ".athena"

        /// Gallery package under the second prefix.
        val EXTRA_GALLERY_OPLUSOS_PACKAGE = "com." + PREFIX_ALLIES2 + ".gallery3d"

        /// Gallery package under the first prefix.
        val EXTRA_GALLERY_OPLUS_PACKAGE = "com." + PREFIX_ALLIES1 + ".gallery3d"

        /// Gallery's provider class name for content operation.
        val EXTRA_GALLERY_OPEN_PROVIDER = "com." + PREFIX_ALLIES1 + ".gallery3d.provider.GalleryOpenProvider"

        /**
         * Handler thread started on first use. broadcastDispatcher and notifyAthena post
         * broadcasts and the cleaner request to it, off the activity dispatcher.
         */
        private val BROADCAST_THREAD by lazy { HandlerThread("CameraActivity.Broadcast").also { it.start() } }
        /**
         * Builders registered with the component manager in onCreate. Components are created in
         * batches by priority: LAUNCH synchronously in onCreate, HIGH one dispatcher turn later,
         * NORMAL when preview starts, and LOW when the first frame arrives. The camera manager
         * builder is ON_DEMAND.
         */
        private val COMPONENT_BUILDERS = arrayOf<ComponentBuilder>(AudioZoomUI.Builder(), BottomHintPanelImpl.Builder(), CaptureBarImpl.Builder(), CaptureEventTracker.Builder(), CaptureModeGestureSwitcher.Builder(), CaptureModeHardwareKeySwitcher.Builder(), CaptureModeIndicator.Builder(), CaptureModeManagerImpl.Builder(), CaptureModesPanelImpl.Builder(), CameraPreviewGridImpl.Builder(), CameraPreviewOverlayImpl.Builder(), CameraSwitcherImpl.Builder(), CountDownTimerUI.Builder(), DeviceStateManagerImpl.Builder(), FaceRendererImpl.Builder(), FilterPanelImpl.Builder(), FingerprintManagerImpl.Builder(), FlashlightControllerImpl.Builder(), FloatingButtonUI.Builder(), GestureDetectorImpl.Builder(), HandshakeDetectionUI.Builder(), LensStainDetectionUI.Builder(), LocationManagerImpl.Builder(), OPCameraManager.Builder(ComponentCreationPriority.ON_DEMAND), PhotoCaptureControllerImpl.Builder(), PrimaryActionPanelBuilder(), ProcessingDialogImpl.Builder(), ReviewScreenImpl.Builder(), ResolutionManagerImpl.Builder(), SceneDetectionRenderer.Builder(), ScreenFlashPresenter.Builder(), ShutterEffectImpl.Builder(), SmartHint.Builder(), ThumbnailIconImpl.Builder(), TopHintPanelImpl.Builder(), Touch3AControlImpl.Builder(), VideoCaptureControllerImpl.Builder(), ViewfinderImpl.Builder(), VisualDebugViewImpl.Builder(), ZoomControlImpl.Builder(), ZoomGestureControlImpl.Builder())
        /**
         * Styled attributes that applyTheme preloads right after setting the size-specific theme.
         */
        private val INIT_LOADED_STYLED_ATTRS = intArrayOf(R.attr.captureBarSize)

        // Component types.
        private val REQUIRED_ACTIVITY_COMPONENT_TYPES = arrayOf<Class<out Component>>(CameraPreviewCover::class.java, CaptureModeManager::class.java, LocationManager::class.java, ResolutionManager::class.java, Viewfinder::class.java)
        /**
         * Empty, so the global search loop in onCreate adds no handles. The activity-level list
         * above holds the five types that must be found before onRequiredComponentFound requests
         * opening the camera.
         */
        private val REQUIRED_GLOBAL_COMPONENT_TYPES = arrayOf<Class<out Component>>()

        // Instance tracking.
        @Volatile
        private var nextInstanceIdIndex = 1
        /**
         * Weak references to every created activity, newest last. instanceCount prunes cleared
         * entries under a lock on this list. forEachActiveInstance walks it backwards, skipping
         * cleared and destroyed activities.
         */
        private val instances = ArrayList<WeakReference<CameraActivity>>()
        // Feature flags.
        private val FEATURE_ATHENA_NEED_MEM_STARTUP = Feature.create("CameraActivity.AthenaNeedMemStartup")
        /**
         * When true, completeSuspendingCameraPreview postpones a pending stop while the animation
         * hint is not NORMAL, and onAnimationHintChanged retries when the hint returns to NORMAL.
         */
        private val FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION = Feature.create("CameraActivity.AvoidStoppingCameraPreviewInAnimation")
        /**
         * Delay before NORMAL components are created, scheduled by startCameraPreview; negative
         * values are clamped to 0 there.
         */
        private val FEATURE_DELAY_CREATE_NORMAL_COMPONENT = Feature.create("CameraActivity.CreateNormalComponentDelay")
        /**
         * Delay before the capture UI ViewStub is inflated, also clamped to at least 0 by
         * startCameraPreview.
         */
        private val FEATURE_DELAY_READY_CAPTURE_UI_LAYOUT = Feature.create("CameraActivity.ReadyCaptureUILayoutDelay")
        /**
         * Interval between keyguard re-checks while a locked keyguard blocks camera opening in
         * normal mode.
         */
        private val FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA = Feature.create("CameraActivity.DelayToCheckKeyguardToOpenCamera")
        private val FEATURE_DUMP_SYSTEM_UI_FLAGS = Feature.create("Dump.CameraActivity.SystemUiFlags")
        /**
         * rotateTo ignores INVERSE_PORTRAIT unless this is true.
         */
        private val FEATURE_ENABLE_INVERSE_PORTRAIT = Feature.create("CameraActivity.EnableInversePortrait")
        /**
         * onNewIntent resets capture settings when the activity left longer ago than this value,
         * which defaults to 300000 ms.
         */
        private val FEATURE_KEEP_CAPTURE_SETTINGS_TIMEOUT = Feature.create("CameraActivity.KeepCaptureSettingsTimeout")
        /**
         * Timeout passed to stopCameraPreview for the timed stops; the default is -1 when the
         * feature has no value.
         */
        private val FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT = Feature.create("CameraActivity.SynchronousStoppingCameraPreviewTimeout")
        /**
         * When true, back press always finishes the activity instead of moving the task to the
         * back.
         */
        private val FEATURE_TRACK_ALWAYS_FINISH_WHEN_LEAVING = Feature.create("CameraActivity.AlwaysFinishWhenLeaving")
        /**
         * The Tracing.* switches below add log lines and short stack traces around locks,
         * suspensions, capture-UI disabling, rotation locks and touch dispatch.
         */
        private val FEATURE_TRACK_CAMERA_LOCK = Feature.create("Tracing.CameraActivity.CameraLock")
        private val FEATURE_TRACK_CAMERA_OPEN_SUSPENDING = Feature.create("Tracing.CameraActivity.CameraOpenSuspending")
        private val FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST = Feature.create("Tracing.CameraActivity.CameraPreviewStartingRequest")
        private val FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING = Feature.create("Tracing.CameraActivity.CameraPreviewSuspending")
        private val FEATURE_TRACK_CAPTURE_UI_DISABLING = Feature.create("Tracing.CameraActivity.CaptureUIDisabling")
        private val FEATURE_TRACK_ROTATION_LOCK = Feature.create("Tracing.CameraActivity.RotationLock")
        private val FEATURE_TRACK_TOUCH_EVENTS = Feature.create("Tracing.CameraActivity.TouchEvents")
        /**
         * When true, the preview cover is neither shown nor waited for during preview suspension,
         * and it does not gate preview start.
         */
        private val FEATURE_SKIP_CAMERA_PREVIEW_COVER = Feature.create("CameraActivity.SkipCameraPreviewCover")
        /**
         * Chooses which preview cover builder onCreate adds: blur when true, plain color
         * otherwise.
         */
        private val FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER = Feature.create("CameraActivity.UseBlurCameraPreviewCover")
        /// UI update: Debug item of camera preview state.
        private val UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE = GlobalContextActivity.UI_UPDATE_FLAGS_GROUP.nextLongFlag()
        /// UI update: Debug item of photo capturing state.
        private val UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE = GlobalContextActivity.UI_UPDATE_FLAGS_GROUP.nextLongFlag()
        /// UI update: Gyroscope.
        private val UI_UPDATE_FLAG_GYROSCOPE = GlobalContextActivity.UI_UPDATE_FLAGS_GROUP.nextLongFlag()
        /// UI update: Orientation listener.
        private val UI_UPDATE_FLAG_ORIENTATION_LISTENER = GlobalContextActivity.UI_UPDATE_FLAGS_GROUP.nextLongFlag()
        /// UI update: System UI.
        private val UI_UPDATE_FLAG_SYSTEM_UI = GlobalContextActivity.UI_UPDATE_FLAGS_GROUP.nextLongFlag()
        /// UI update: Debug item all.
        private val UI_UPDATE_FLAG_DEBUG_ITEM_ALL = UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE or UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE

        /**
         * Extras for the cleaner request in notifyAthena: the caller package, the reason, and the
         * list of packages to leave alone.
         */
        private const val CAMERA_STARTUP_CLEAR_REASON = "camera_startup_clear"
        private const val EXTRA_CALLER_PACKAGE = "caller_package"
        private const val EXTRA_FILTER_APP_LIST = "filterapplist"
        private const val EXTRA_REASON = "reason"
        private const val KEY_PACKAGE_NAMES = "PackageNames"

		// Broadcast action
		const val ACTION_STARTED = "com.ixlalor.camera.action.STARTED"
		/**
		 * Sent from onStart and onStop on the broadcast thread. They hold the same strings as
		 * ACTION_CAMERA_START and ACTION_CAMERA_STOP above.
		 */
		const val ACTION_STOPPED = "com.ixlalor.camera.action.STOPPED"

        /**
         * Maximum idle time (120 seconds).
         */
        const val MAX_IDLE_TIME: Long = 120000 // ms
        // Private constants.
        private val BASE_CLASS = CameraActivity::class.java

		// Verify passcode with native code.
		@JvmStatic
		private external fun verifyDebugModePasscodeInternal(passcode:String) : Boolean
        // Log current instance count.
        internal fun checkInstances()
        {
            // Reading instanceCount also drops cleared weak references, so this log call prunes
            // the list as a side effect.
            Log.d(CameraActivity::class.java.simpleName, "checkInstances() - Instance count: ${this.instanceCount}")
        }

        // Enumerate all active instances.
        @AccessOnDependencyThread
        fun forEachActiveInstance(callback: CameraActivity.() -> Unit)
        {
            // Must be called on the application's dependency thread. It iterates newest to oldest
            // and skips collected or destroyed activities.
            CameraApp.current().verifyAccess()
            for (i in this.instances.size - 1 downTo 0)
            {
                val instance = this.instances[i].get() ?: continue;
                if (instance.isDestroyed)
                    continue
                callback(instance)
            }
        }

        // Get camera activity instance count.
        @ThreadSafe
        val instanceCount: Int
            get()
            {
                // Counts live references and removes cleared ones. Iterating backwards keeps
                // removeAt from shifting the indices still to be visited.
                synchronized(instances)
                {
                    var count = 0
                    for (i in instances.size - 1 downTo 0)
                    {
                        val instance = instances[i]
                        if (instance.get() == null)
                            instances.removeAt(i)
                        else
                            ++count
                    }
                    return count
                }
            }

		// Select start mode by intent.
        @JvmStatic
        fun selectStartMode(intent: Intent?): StartMode {
            // Maps the intent action to a StartMode; for the two MediaStore camera actions, the
            // front-camera and camera-mode extras are read as well. A null intent or an unknown
            // action gives NORMAL. CameraEntry also uses this to choose between the secure and
            // normal activity class.
            val action = intent?.action

            val startMode = when (action) {
                MediaStore.INTENT_ACTION_VIDEO_CAMERA -> {
                    val extras = intent?.extras
                    // The front-camera flag comes from the platform extra, falls back to an
                    // alternative extra key, and is false when the intent has no extras.
                    val isFrontCamera = extras?.getBoolean(
                            "android.intent.extra.USE_FRONT_CAMERA",
                            extras.getBoolean("com.google.assistant.extra.USE_FRONT_CAMERA", false)
                    ) ?: false
                    // The mode reads one key and falls back to the other. For example, TIME_LAPSE
                    // with the front flag gives NORMAL_FRONT_TIMELAPSE, both slow-motion modes
                    // give NORMAL_SLOW_MOTION, and anything else gives front or back video.
                    val cameraMode = extras?.getString(
                            "com.google.assistant.extra.CAMERA_MODE",
                            extras.getString("android.intent.extra.CAMERA_MODE")
                    )
                    Log.d("GlobalContext", "selectStartMode() - Video camera, use front camera : $isFrontCamera, mode : $cameraMode")

                    when (cameraMode) {
                        "TIME_LAPSE" -> if (isFrontCamera) StartMode.NORMAL_FRONT_TIMELAPSE else StartMode.NORMAL_TIMELAPSE
                        "SLOW_MOTION",
                        "SUPER_SLOW_MOTION" -> StartMode.NORMAL_SLOW_MOTION
                        else -> {
                            if (isFrontCamera) StartMode.NORMAL_FRONT_VIDEO
                            else StartMode.NORMAL_VIDEO
                        }
                    }
                }
                // Capture requests from other apps map to service modes; checkStartIntent then
                // reads their EXTRA_OUTPUT URI.
                MediaStore.ACTION_VIDEO_CAPTURE -> {
                    StartMode.SERVICE_VIDEO
                }
                "com.ixlalor.camera.action.LAUNCH_IN_VIDEO" -> {
                    StartMode.NORMAL_VIDEO
                }
                "com.ixlalor.camera.action.LAUNCH_IN_SECURE_VIDEO" -> {
                    StartMode.SECURE_VIDEO
                }
                MediaStore.ACTION_IMAGE_CAPTURE -> {
                    StartMode.SERVICE_PHOTO
                }
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE -> {
                    StartMode.SECURE_SERVICE_PHOTO
                }
                "com.ixlalor.camera.action.IMAGE_CAPTURE_ADVANCED" -> {
                    StartMode.SERVICE_PHOTO_ADVANCED
                }
                "com.ixlalor.camera.action.LAUNCH_IN_SECURE_SELFIE" -> {
                    StartMode.SECURE_FRONT_PHOTO
                }
                "com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS_SELFIE" -> {
                    // The ultra-wide selfie, best optical zoom and ultra-wide actions map to plain
                    // front or back photo modes, so the start mode itself carries no lens choice.
                    StartMode.NORMAL_FRONT_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_BEST_OPTICAL_ZOOM" -> {
                    StartMode.NORMAL_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_MACRO" -> {
                    StartMode.NORMAL_MACRO_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS" -> {
                    StartMode.NORMAL_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_SELFIE" -> {
                    StartMode.NORMAL_FRONT_PHOTO
                }
				"com.ixlalor.camera.action.LAUNCH_IN_BOKEH" -> {
					StartMode.NORMAL_BOKEH	
				}
				"com.ixlalor.camera.action.LAUNCH_IN_FULL_SIZE_PHOTO" -> {
					StartMode.NORMAL_FULL_SIZE_PHOTO	
				}
				"com.ixlalor.camera.action.LAUNCH_IN_NIGHT" -> {
					StartMode.NORMAL_NIGHT	
				}
				"com.ixlalor.camera.action.LAUNCH_IN_MANUAL" -> {
					StartMode.NORMAL_MANUAL
				}
				MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE -> StartMode.SECURE_PHOTO
                MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA -> {
                    val extras = intent?.extras
                    val isFrontCamera = extras?.getBoolean(
                            "android.intent.extra.USE_FRONT_CAMERA",
                            extras.getBoolean("com.google.assistant.extra.USE_FRONT_CAMERA", false)
                    ) ?: false
                    val cameraMode = extras?.getString(
                            "com.google.assistant.extra.CAMERA_MODE",
                            extras.getString("android.intent.extra.CAMERA_MODE")
                    )
                    Log.d("GlobalContext", "selectStartMode() - Use front camera : $isFrontCamera, mode : $cameraMode")

                    // Still-image modes: slow-motion variants ignore the front flag, TIME_LAPSE
                    // and PORTRAIT honour it, LOW_LIGHT, PANORAMIC and MANUAL_MODE map to their
                    // own modes, and unknown modes fall back to front or back photo.
                    when (cameraMode) {
                        "SLOW_MOTION" -> StartMode.NORMAL_SLOW_MOTION
                        "TIME_LAPSE" -> if (isFrontCamera) StartMode.NORMAL_FRONT_TIMELAPSE else StartMode.NORMAL_TIMELAPSE
                        "SUPER_SLOW_MOTION" -> StartMode.NORMAL_SLOW_MOTION
                        "PORTRAIT" -> if (isFrontCamera) StartMode.NORMAL_FRONT_BOKEH else StartMode.NORMAL_BOKEH
                        "LOW_LIGHT" -> StartMode.NORMAL_NIGHT
						"PANORAMIC" -> StartMode.NORMAL_PANORAMA
						"MANUAL_MODE" -> StartMode.NORMAL_MANUAL
                        else -> {
                            if (isFrontCamera) StartMode.NORMAL_FRONT_PHOTO
                            else StartMode.NORMAL_PHOTO
                        }
                    }
                }
                else -> {
                    StartMode.NORMAL
                }
            }
            return startMode
        }

        // Verify given passcode with debug mode passcode.
        @JvmStatic
        fun verifyDebugModePasscode(passcode: String): Boolean
        {
            // Returns false when the native libraries cannot be loaded, before the native passcode
            // check is reached.
            if (!loadNativeLibraries())
                return false
            return verifyDebugModePasscodeInternal(passcode)
        }

        // Broadcast thread.
        private val broadcastThread: HandlerThread
            get() = broadcastThreadLazy.value

        // Scheduler to check instance count.
        private val checkInstancesScheduler: UniqueDispatcherOperation
            get() = checkInstancesSchedulerLazy.value

        /**
         * Created on first use with the global context's dispatcher. onCreate cancels it and logs
         * at once; onDestroy reschedules it at IDLE priority after 5000 ms, so the count is logged
         * again after the destroyed activity can be collected.
         */
        private val checkInstancesSchedulerLazy = lazy { UniqueDispatcherOperation(GlobalContext.current()) { checkInstances() } }
        private val broadcastThreadLazy = lazy { HandlerThread("CameraActivity broadcast").also { it.start() } }

    }
    /**
     * Set when NORMAL-priority components are first created. startCameraPreview and
     * onCameraPreviewStateChanged stop triggering creation once it is true.
     */
    private var areNormalComponentsCreated = false
    /**
     * Mirrors whether the orientation listener is enabled; onDeviceOrientationChangedOperation
     * ignores readings while it is false.
     */
    private var isOrientationListenerEnabled = false
    /**
     * Handle of the in-app hint toast currently shown. hideToast ignores any handle other than
     * this one.
     */
    private var toastHandle: ToastHandle? = null
    /**
     * Temporary wake lock taken in onPause to cover camera closing. releaseWakeLockOperation
     * releases it after 10000 ms, or onResume releases it early.
     */
    private var acquireWakeLockHandle: Handle = Handle.INVALID
    /**
     * Reference set for the partial wake lock: it is acquired when the set grows from 0 to 1 entry
     * and released when the set empties.
     */
    private val acquireWakeLockHandles = HashSet<WakeLockHandle>()
    /**
     * Cameras whose three state callbacks are registered; the set prevents double registration in
     * attachToCamera.
     */
    private val attachedCameras = HashSet<Camera>()
    /**
     * Access token per camera. checkCanOpenCamera acquires it, and it is closed when the camera
     * closes, fails, or is switched away from while already closed.
     */
    private var cameraAccessTokenHandles: HashMap<Camera, Handle> = HashMap()
    /**
     * Filters that can veto cameras in switchToNextCamera; every filter must return true for a
     * camera to be chosen.
     */
    private val cameraFilterHandles = ArrayList<CameraFilterHandle>()
    private val cameraListReadyCheckPoint = PerformanceCheckPoint("CameraListReady")
    /**
     * PROP_IS_CAMERA_LOCKED stays true while this list is non-empty, and switchToCamera refuses to
     * switch then.
     */
    private val cameraLockHandles = ArrayList<CameraLockHandle>()
    private val cameraOpenedCheckPoint = PerformanceCheckPoint("CameraOpened")
    private val cameraPreviewStartedCheckPoint = PerformanceCheckPoint("CameraPreviewStarted")
    private val cameraPreviewStartingCheckPoint = PerformanceCheckPoint("CameraPreviewStarting")
    /**
     * Open preview-suspension requests. requestStartingCameraPreview and
     * checkCanStartCameraPreview refuse to start a preview while the list is non-empty.
     */
    private val cameraPreviewSuspendHandles = ArrayList<CameraPreviewSuspendHandle>()
    private val cameraServiceCallbackHandler = CameraServiceCallbackHandler(this)
    private val cameraServiceCallbackMessenger = Messenger(cameraServiceCallbackHandler)
    /**
     * PROP_IS_CAPTURE_UI_ENABLED is false while this set holds any handle.
     */
    private val captureUIDisablingHandles = HashSet<CaptureUIDisablingHandle>()
    private val displayManagerDelegate = lazy { BaseApplication.current().getSystemService(DisplayManager::class.java) }
    /**
     * The gyroscope is registered while this list is non-empty, the activity is running and the
     * capture UI layout is ready.
     */
    private val gyroscopeEnablingHandles = ArrayList<GyroscopeHandle>()
    /**
     * Resolved on first access and throws when no PhotoCaptureController component exists. Finding
     * it also runs onRequiredComponentFound, which hooks the controller's capture-state callback.
     */
    private val internalPhotoCaptureControllerDelegate = lazy {
        findComponent(PhotoCaptureController::class.java)?.apply { onRequiredComponentFound(this as Component) } ?: throw RuntimeException("No PhotoCaptureController")
    }
    /**
     * Same lazy lookup for the video controller, which also throws when it is missing.
     */
    private val internalVideoCaptureControllerDelegate = lazy {
        findComponent(VideoCaptureController::class.java)?.apply { onRequiredComponentFound(this as Component) } ?: throw RuntimeException("No VideoCaptureController")
    }
    /**
     * True until startCameraPreview starts a preview, and set again by each onPause. While true,
     * suspension skips the preview cover and resolution selection does not wait for the cover.
     */
    private var isFirstStartingCameraPreview = true
    /**
     * Registered key handlers in registration order; the first one to return HANDLED owns the key.
     */
    private val keyEventHandlerHandles = ArrayList<KeyEventHandlerHandle>()
    private val keyguardManagerDelegate = lazy { getSystemService(KeyguardManager::class.java) as KeyguardManager }
    /**
     * Processing dialog for background-process killing. It closes when the last kill request
     * reports done, on pause, or when the service disconnects.
     */
    private var killAppsProcessingDialogHandle: Handle = Handle.INVALID
    /**
     * Capture-UI disabling handles keyed by the package list's toString(), one per kill request.
     * The key also rejects a repeat of the same list while it is pending.
     */
    private var killAppsProcessDisableCUIHandles: HashMap<String, Handle> = HashMap()
    /**
     * Checked in onCreate and onNewIntent; the other check points log their durations relative to
     * it when launch profiling is on.
     */
    private val launchCheckPoint = PerformanceCheckPoint("Launch")
    private val notificationManagerDelegate = lazy { BaseApplication.current().getSystemService(NotificationManager::class.java) }
    private val powerManagerDelegate = lazy { BaseApplication.current().getSystemService(PowerManager::class.java) }
    private val processingDialogDelegate = lazy { findComponent(ProcessingDialog::class.java) }
    /**
     * Searches for required components that are still running. Camera preview cannot start until
     * this map is empty.
     */
    internal val requiredComponentSearchingHandles = HashMap<Class<out Component>, Handle>()
    /**
     * UI rotation reported through PROP_ROTATION, since get is overridden to read this field. It
     * differs from windowRotation when window rotation is disabled, because the UI rotation then
     * follows the target directly.
     */
    private var rotation = Rotation.PORTRAIT
    private val rotationLockHandles = HashSet<RotationLockHandle>()
    private val settingsHandles = ArrayList<SettingsHandle>()
    /**
     * Rotation last requested by rotateTo; checkWindowRotation waits for the display to reach it.
     */
    private var targetWindowRotation = Rotation.PORTRAIT
    private val visualDebugViewDelegate = lazy { findComponent(VisualDebugView::class.java) }
    /**
     * A partial wake lock keeps the CPU running but does not keep the screen on.
     */
    private val wakeLockDelegate = lazy { powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG) }
    /**
     * Display rotation last seen by checkWindowRotation, reported through PROP_WINDOW_ROTATION.
     */
    private var windowRotation = Rotation.PORTRAIT

    /**
     * Display listener.
     */
    private val displayListener = object : DisplayManager.DisplayListener {

        override fun onDisplayAdded(displayId: Int) {}

        // Re-check window rotation and sizes when the default display changes
        override fun onDisplayChanged(displayId: Int) {
            // Only the default display matters. Rotation is re-checked before sizes because
            // checkScreenAndWindowSize skips its update while rotation and window rotation
            // disagree.
            if (displayId == windowManager.defaultDisplay.displayId) {
                this@CameraActivity.checkWindowRotation()
                this@CameraActivity.checkScreenAndWindowSize()
            }
        }

        override fun onDisplayRemoved(displayId: Int) {}
    }

    // Camera service callback.
    private val cameraAccessTokenCallback: (Handle, String, Boolean) -> Unit = { handle: Handle, _: String, success: Boolean ->
        var targetCamera: Camera? = null
        for (entry in cameraAccessTokenHandles)
            if (entry.value == handle) {
                // The callback receives only the handle, so its camera is found by scanning
                // cameraAccessTokenHandles. When no entry matches because the token was already
                // removed, the handle is simply closed.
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
        // Listens on the application's PROP_ANIMATION_HINT; onCreate adds it and onDestroy removes
        // it.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<AnimationHint>, e: PropertyChangeEventArgs<AnimationHint>) {
            onAnimationHintChanged(e.newValue)
        }
    }

    // Callbacks for property changes.
    private val cameraListChangedCallback = object : PropertyChangedCallback<List<Camera>> {
        // Registered on the camera manager's camera list by onRequiredComponentFound; onDestroy
        // removes it.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<Camera>>, e: PropertyChangeEventArgs<List<Camera>>) {
            checkCameraList()
        }
    }
    private val cameraPreviewReceivingStateChangedCallback = object : PropertyChangedCallback<Boolean> {
        // Only the current camera's flag matters. A true value runs onCameraPreviewReceived, while
        // false only clears PROP_IS_CAMERA_PREVIEW_RECEIVED.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // check preview receiving state
            if (camera != source)
                return
            if (e.newValue!!) {
                onCameraPreviewReceived()
            }
            else {
                setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, false)
            }
        }
    }
    private val cameraPreviewStateChangedCallback = object : PropertyChangedCallback<OperationState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, e: PropertyChangeEventArgs<OperationState>) {
            // The cast holds because attachToCamera adds this callback only to Camera objects.
            onCameraPreviewStateChanged(source as Camera, e.newValue!!)
        }
    }
    private val cameraStateChangedCallback = object : PropertyChangedCallback<Camera.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.State>, e: PropertyChangeEventArgs<Camera.State>) {
            onCameraStateChanged(source as Camera, e.newValue!!)
        }
    }
    /**
     * Added in bindCamcorder and removed in unbindCamcorder.
     */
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
    /**
     * Each operation below wraps one deferred call on the activity dispatcher. The lifecycle
     * methods schedule, reschedule, cancel or invoke it.
     */
    private val checkKeyguardUnlockToOpenCameraOperation = UniqueDispatcherOperation(dispatcher, this::checkKeyguardUnlockToOpenCamera)
    private val checkWindowRotationOperation = UniqueDispatcherOperation(dispatcher, this::checkWindowRotation)
    private val closeAllCamerasOperation = UniqueDispatcherOperation(dispatcher, this::closeAllCameras)
    /**
     * The flag is set before creating, so a later trigger from startCameraPreview or from the
     * preview STARTED callback does not repeat creation, even when the manager was already
     * released.
     */
    private val createNormalComponentsOperation = UniqueDispatcherOperation(dispatcher, {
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
                if (data != null)
                    onGyroscopeDataReceived(data, event.timestamp)
            }
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    private val hideStatusBarOperation = UniqueDispatcherOperation(dispatcher, { scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI) })
    /**
     * Runs 3000 ms after showToast; closing the handle leads to hideToast.
     */
    private val hideToastOperation = UniqueDispatcherOperation(dispatcher, {
        toastHandle?.close()
    })
    private val hydrogenPermissionChangedCB = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // When the application-level specific permission becomes granted, the 3000 ms
            // camera-list timeout restarts if no cameras are known yet, and opening the camera is
            // requested again.
            if (e.newValue!!) {
                if (get(OnePlusCamera.PROP_CAMERA_LIST).isEmpty()) {
                    Log.w(TAG, "Reset camera list timeout")
                    timeoutWaitingForCameraListOperation.reschedule(3000L)
                }
                requestOpeningCamera()
            }
        }
    }
    private val idleOperation = UniqueDispatcherOperation(dispatcher, this::idle)
    /**
     * Reads the latest value written by the orientation listener into orientationFromListener, and
     * drops it if the listener was disabled in the meantime.
     */
    internal val onDeviceOrientationChangedOperation = UniqueDispatcherOperation(dispatcher, {
        if (isOrientationListenerEnabled) {
            onDeviceOrientationChanged(orientationFromListener)
        }
    })
    private val openCameraOperation = UniqueDispatcherOperation(dispatcher, { openCamera() })
    private val readyCaptureUILayoutOperation = UniqueDispatcherOperation(dispatcher, this::readyCaptureUILayout)
    private val releaseWakeLockOperation = UniqueDispatcherOperation(dispatcher, { acquireWakeLockHandle.close() })
    private val requestHydrogenPermissionOperation = UniqueDispatcherOperation(dispatcher, this::requestHydrogenPermission)
    private val selectCameraPreviewResolutionOperation = UniqueDispatcherOperation(dispatcher, { selectCameraPreviewResolution() })
    private val startCameraPreviewOperation = UniqueDispatcherOperation(dispatcher, { startCameraPreview() })
    /**
     * A second, timed stop after the immediate stopCameraPreview(0) in onPause. onStop runs it at
     * once and onResume cancels it.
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
            // A null binder is ignored, leaving cameraServiceIsRunning false and the messenger
            // unset.
            if (binder != null)
                onCameraServiceConnected(binder)
        }
    }

    // Public fields.
    /** Instance ID of this activity. */
    val id: String = "CameraActivity-" + (nextInstanceIdIndex++)
    /**
     * Whether the notch area is hidden, i.e. the window reports no display cutout at its top, so
     * that panels need no extra top margin to keep clear of the notch.
     */
    val isNotchAreaHidden: Boolean
        get() = this[PROP_DISPLAY_CUTOUT_INSETS].top <= 0
    // End of public fields.

    // Init block.
    init {
        // enable property logs
        enablePropertyLogs(PROP_CAMERA, 1)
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
    /**
     * Get broadcast thread dispatcher.
     */
    private val broadcastDispatcher: Dispatcher
        get() = BROADCAST_THREAD.dispatcher

    /**
     * Handle of binding Camcorder.
     */
    private var camcorderBindingHandle: CamcorderBindingHandle? = null

    /**
     * CameraManager.
     */
    private var cameraManager: CameraManager? = null

    /**
     * View for hiding camera UI and camera preview for animation.
     */
    private var cameraPreviewCover: CameraPreviewCover? = null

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
     * Whether process is restarting or not.
     */
    private var isRestartingProcess = false

    /**
     * LocationManager.
     */
    private var locationManager: LocationManager? = null

    /**
     * Service for restarting process.
     */
    private var restartingService: IRestartingService? = null

    /**
     * Handle of simple hint.
     */
    private var simpleHintHandle: Handle? = null

    /**
     * Top hint panel.
     */
    private var topHintPanel: TopHintPanel? = null

    /**
     * Set when the Viewfinder component is found; checkCanStartCameraPreview needs both the
     * viewfinder and its output target.
     */
    private var viewfinder: Viewfinder? = null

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
            // Settings that cannot be upgraded to version 1 are rejected with Handle.INVALID and
            // never become active.
            Log.e(TAG, "applySettings() - Failed to upgrade " + settings)
            return Handle.INVALID
        }

        // create handle
        val handle = SettingsHandle(settings)
        // The newest handle's settings become PROP_SETTINGS. When the last entry closes,
        // removeSettings falls back to the entry before it.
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
        // Without a screen size, no theme or attributes are applied.
        if (screenSize != null) {
            val shortEdgeSize = Math.min(screenSize.width, screenSize.height)
            val aspectRatio = screenSize.aspectRatio
            // The theme name comes from the short edge and the aspect ratio; a 1080x2400 screen,
            // for example, gives "Theme.CameraActivity.SW1080." followed by the ratio's text. A
            // missing style falls back to the SW1080 16x9 theme.
            val themeName = "Theme.CameraActivity.SW" + shortEdgeSize + "." + aspectRatio
            var themeId = resources.getIdentifier(themeName, "style", packageName)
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
        val handle = WakeLockHandle()
        acquireWakeLockHandles.add(handle)
        // Only the first handle acquires the lock and releaseWakeLock releases it when the set
        // empties, so acquire and release calls stay balanced.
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
                // Acts only on intents with an autoTestToken extra. An accepted token sets testing
                // mode; a rejected one finishes and removes the task. Any exception is printed and
                // ignored.
                val token = intent.getStringExtra("autoTestToken")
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
            // add returns false for an already attached camera, so callbacks are never registered
            // twice. detachFromCamera removes these same three.
            return
        Log.w(TAG, "attachToCamera() - Attach to " + camera)

        // add callbacks
        camera.addCallback(Camera.PROP_IS_PREVIEW_RECEIVED, this.cameraPreviewReceivingStateChangedCallback)
        camera.addCallback(Camera.PROP_PREVIEW_STATE, this.cameraPreviewStateChangedCallback)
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
        // Binding is allowed only when nothing is bound, the preview is stopped and the camcorder
        // is the current camera; otherwise the result is Handle.INVALID.
        verifyAccess()
        if (camcorderBindingHandle != null) {
            Log.e(TAG, "bindCamcorder() - Already bound to camcorder " + camcorderBindingHandle?.camcorder)
            return Handle.INVALID
        }
        if (!isCameraPreviewStopped) {
            Log.e(TAG, "bindCamcorder() - Camera preview state is " + get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE))
            return Handle.INVALID
        }
        if (camera != camcorder) {
            Log.e(TAG, "bindCamcorder() - Current camera is " + camera)
            return Handle.INVALID
        }
        Log.w(TAG, "bindCamcorder() - Bind to " + camcorder)
        val handle = CamcorderBindingHandle(camcorder)
        this.camcorderBindingHandle = handle
        setReadOnly(OnePlusCamera.PROP_CAMCORDER, camcorder)
        this.camcorder?.addCallback(Camcorder.PROP_CAMCORDER_STATE, this.camcorderStateChangedCallback)
        // Video preview needs a bound camcorder, so preview start is requested once binding is
        // complete.
        this.requestStartingCameraPreview()
        return handle
    }

    /**
     * Cancel notified notification by id.
     */
    @AccessOnDependencyThread
    override fun cancelNotifiedNotification(id: Int) {
        // Cancels by id only; the channel created in notifyNotification stays.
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
        // Clears the request made by requestHandlingTouchEvent, so dispatchTouchEvent no longer
        // forwards the handled event to onTouchEvent.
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
        // Returns early until the camera manager exists and reports a list. An empty list starts
        // the 3000 ms timeout once, and onTimeoutWaitingForCameraList finishes the activity unless
        // a permission dialog is showing.
        val cameraManager = this.cameraManager ?: return
        val cameraList = cameraManager.get(CameraManager.PROP_CAMERAS) ?: return
        if (cameraList.isEmpty()) {
            if (!this.timeoutWaitingForCameraListOperation.isScheduled) {
                Log.w(TAG, "checkCameraList() - Waiting for camera list")
                this.timeoutWaitingForCameraListOperation.schedule(3000L)
            }
            return
        }
        // A non-empty list cancels the timeout and is published as PROP_CAMERA_LIST.
        this.timeoutWaitingForCameraListOperation.cancel()

        // set ready status after camera list is available
        if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && !cameraListReadyCheckPoint.isChecked)
            cameraListReadyCheckPoint.check { logDuration(TAG, launchCheckPoint) }

        // notify
        setReadOnly(OnePlusCamera.PROP_CAMERA_LIST, cameraList)

        // check current camera
        val camera = this.camera
        // If the current camera is still listed, nothing else happens. If it left the list, its
        // callbacks are dropped and a new camera is chosen below.
        if (camera != null) {
            if (cameraList.contains(camera))
                return
            Log.e(TAG, "checkCameraList() - Current camera " + camera + " has been released")
            detachFromCamera(camera)
        }

        // The first camera is chosen only once the capture mode manager exists, has a capture mode
        // and is not switching. onCaptureModeSwitchStateChanged retries when a switch ends.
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
        if (captureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE) !== CaptureModeManager.CaptureModeSwitchState.NONE) {
            Log.w(TAG, "checkCameraList() - Wait for initial capture mode switching")
            return
        }

        // select initial camera/camcorder if needed
        if (captureModeManager != null) {
            // With no camera to switch to, the activity finishes.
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
        // This public form never acquires the access token. openCamera uses the private overload
        // with acquisition turned on.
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
        // The checks run in a fixed order and only the first failing one is logged. Callers get
        // false and retry when the matching event arrives: running state, components found,
        // camera, output target, permissions, camcorder binding or preview state.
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
        if (!requiredPermissions.isNullOrEmpty()) {
            // A non-null, non-empty cache means dangerous permissions are still missing. A null
            // cache does not block.
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - Required permissions are not granted")
            return false
        }

        // check camcorder binding
        if (get(OnePlusCamera.PROP_MEDIA_TYPE) == MediaType.VIDEO && !this.camcorderBindingHandle.isValid()) {
            if (printLog)
                Log.w(TAG, "checkCanStartCameraPreview() - No camcorder bound")
            return false
        }

        // check camera preview state
        val previewState = camera.get(Camera.PROP_PREVIEW_STATE)
        // READY, STARTING and STARTED pass this check; startCameraPreview later returns early if
        // the preview is already active.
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
            // OPENED and the closing states let the checks continue. OPENING with a READY camera
            // returns true when no suspension remains; otherwise it runs
            // completeSuspendingCameraPreview and returns false. OPENING in other preview states,
            // and every remaining cover state, returns false.
            val previewCover = this.cameraPreviewCover
            if (previewCover != null) {
                when (previewCover.get(CameraPreviewCover.PROP_STATE)) {
                    CameraPreviewCover.State.OPENED, CameraPreviewCover.State.PREPARE_CLOSING, CameraPreviewCover.State.CLOSING, CameraPreviewCover.State.CLOSED -> {
                    }
                    CameraPreviewCover.State.OPENING -> {
                        if (camera.get(Camera.PROP_PREVIEW_STATE) === OperationState.READY) {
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
    /**
     * Check whether camera can be opened.
     */
    private fun checkCanOpenCamera(printLog: Boolean = true, acquireCameraAccessToken: Boolean = false): Boolean {
        // check camera manager
        if (cameraManager == null) {
            // Checks run in this order: camera manager, running state, CAMERA permission, the
            // application-level permission flags (either one suffices), suspension handles, then a
            // current camera.
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - No CameraManager")
            return false
        }
        
        // check state
        if (!get(PROP_IS_RUNNING)) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Activity is not running")
            return false
        }
        
        // check camera permission
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Camera permission is not granted yet")
            return false
        }
        
        // check hydrogen specific permission
        if (!application.get(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED) && !application.get(OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED)) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Hydrogen specific permission is not granted yet")
            return false
        }
        
        // check camera opening is suspended
        if (cameraOpeningSuspendHandles.isNotEmpty()) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Camera opening is suspended")
            return false
        }
        
        // check camera
        val camera = this.camera
        if (camera != null) {
            // check keyguard
            val isKeyguardLocked = keyguardManager.isKeyguardLocked
            // A locked keyguard blocks opening unless the keyguard_disable setting is 1 or the
            // activity is in secure mode. checkKeyguardUnlockToOpenCamera polls until the keyguard
            // is unlocked.
            if (isKeyguardLocked && (!checkKeyguardIsDisabled()) && (!isSecureMode)) {
                if (printLog)
                    Log.w(TAG, "checkCanOpenCamera() - Keyguard locked in normal mode, open later")
                checkKeyguardUnlockToOpenCameraOperation.schedule(FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA.getLong())
                return false
            }
            
            // check camera access token
            var token = cameraAccessTokenHandles[camera]
            // Acquisition is asynchronous. The token is stored at once, and
            // cameraAccessTokenCallback later calls onCameraAccessTokenAcquired, which requests
            // opening again. Until then isAccessTokenAcquired is false and this returns false.
            if (token.isInvalid && acquireCameraAccessToken) {
                if (printLog)
                    Log.w(TAG, "checkCanOpenCamera() - Acquire camera access token")
                // 5000 is the value of TIMEOUT_ACQUIRE_CAM_HW_ACCESS_TOKEN.
                token = camera.acquireAccessToken(5000, cameraAccessTokenCallback)
                if (!token.isValid) {
                    if (printLog)
                        Log.e(TAG, "checkCanOpenCamera() - Failed to acquire camera access token")
                    return false
                }
                cameraAccessTokenHandles[camera] = token!!
            }
            if ((token != null) && camera.isAccessTokenAcquired(token))
                return true
            
            // need access token
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Camera access token is not acquired yet")
            return false
        }
        
        // no camera
        if (printLog)
            Log.w(TAG, "checkCanOpenCamera() - No camera to open")
        return false
    }
    
    
    /**
     * Check intent for launching camera.
     */
    private fun checkCameraLaunchingSource(intent: Intent?) {
        // launching source is read from the activity intent, the given intent gets the new action
        this.intent?.extras?.apply {
            // Reads the flags from the activity's own intent; onNewIntent assigns the new intent
            // before calling this. Example: 0x10000200 gives GESTURE, and because bit 0x200 is set
            // the action becomes the selfie launch action, or the secure selfie action when the
            // original action was the secure still-image one. A value of 1 gives POWER_KEY and 0
            // gives WIGGLE.
            if(containsKey("com.android.systemui.camera_launch_source_gesture")){
                var launchSource = getInt("com.android.systemui.camera_launch_source_gesture")
                var value = when (launchSource and 0x10000000) {
                    0 -> when (launchSource and 1) {
                        0 -> OnePlusCamera.LaunchingSource.WIGGLE
                        else -> OnePlusCamera.LaunchingSource.POWER_KEY
                    }
                    else -> OnePlusCamera.LaunchingSource.GESTURE
                }
                setReadOnly(OnePlusCamera.PROP_CAMERA_LAUNCHING_SOURCE, value)
                
                // The selfie bit takes priority when both the selfie and video bits are set.
                if ((launchSource and 0x200) != 0) {
                    // launch in selfie
                    if (intent?.action == MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_SECURE_SELFIE"
                    else
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_SELFIE"
                } else if ((launchSource and 0x400) != 0) {
                    // launch in video
                    if (intent?.action == MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_SECURE_VIDEO"
                    else
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_VIDEO"
                }
            }
        }
    }
    
    
    /**
     * Check whether keyguard is disabled by settings.
     */
    @AccessOnDependencyThread
    private fun checkKeyguardIsDisabled(): Boolean {
        // Reads the keyguard_disable system setting, treating a missing value as 0 (not disabled).
        val disable = Settings.System.getInt(this.contentResolver, "keyguard_disable", 0)
        Log.w(TAG, "checkKeyguardIsDisabled() - keyguard is disabled: $disable")
        return (disable == 1)
    }
    
    
    /**
     * Check whether keyguard unlocked and open camera or not.
     */
    @AccessOnDependencyThread
    private fun checkKeyguardUnlockToOpenCamera() {
        // While the keyguard is locked and the activity is running, this reschedules itself. When
        // the activity is not running the polling stops, and onResume requests opening again.
        if (!this.keyguardManager.isKeyguardLocked) {
            // open camera
            Log.w(TAG, "checkKeyguardUnlockToOpenCamera() - Unlocked, request opening camera")
            this.requestOpeningCamera()
        } else if (isRunning) {
            // re-schedule
            Log.w(TAG, "checkKeyguardUnlockToOpenCamera() - Re-schedule")
            this.checkKeyguardUnlockToOpenCameraOperation.schedule(FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA.getLong())
        }
    }
    
    
    /**
     * Check multi-windows mode to finish activity.
     */
    private fun checkMultiWindowMode(): Boolean {
        // Multi-window mode is not supported: a system toast is shown and the activity finishes.
        // Callers stop further resume work when this returns true.
        if (get(PROP_IS_MULTI_WINDOW_MODE)) {
            val msg = getString(R.string.error_multi_screen_not_supported)
            showToast(msg, OnePlusCamera.FLAG_SYSTEM_TOAST)
            finish()
            return true
            
        }
        return false
    }
    
    
    /**
     * Show permission requirement dialog when camera launch from lock screen directly.
     */
    @AccessOnDependencyThread
    private fun showPermissionRequirementDialog() {
        // At most one dialog is shown. requestRequiredPermissions uses it in secure mode instead
        // of the system permission request, and its only button finishes and removes the task.
        if (this.permissionRequirementDialog != null)
            return
        
        Log.d(TAG, "showPermissionRequirementDialog()")
        
        this.permissionRequirementDialog = AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_entering_from_lock_screen_title)
                .setMessage(R.string.permission_dialog_entering_from_lock_screen_description)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_dialog_entering_from_lock_screen_confirm,
                        { dialog, _ ->
                            dialog.dismiss()
                            finishAndRemoveTask()
                        })
                .create()
                .also { it.show() }
    }
    
    
    /**
     * Check whether ready to capture or not and notify changes.
     */
    @AccessOnDependencyThread
    private fun checkReadyToCapture() {
        // Ready means running and either controller reporting READY; the first ready state also
        // clears both launching flags. Reading the controllers resolves their lazy delegates,
        // which throw if a controller component is missing.
        val ready = isRunning && (this.photoCaptureController.captureState == PhotoCaptureController.CaptureState.READY || this.videoCaptureController.captureState == VideoCaptureController.CaptureState.READY)
        if(ready){
            setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING_BY_NEW_START_MODE, false)
            setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING, false)
        }
        this.setReadOnly(OnePlusCamera.PROP_IS_READY_TO_CAPTURE, ready)
    }
    
    
    private fun checkScreenAndWindowSize() {
        if (isDestroyed)
            return
        // check rotation
        if (isWindowRotationChangeEnabled && (this.rotation != this.windowRotation)) {
            // Skipped while window rotation is enabled and the UI rotation differs from
            // windowRotation; the display and configuration callbacks call this again later.
            Log.w(TAG, "checkScreenAndWindowSize() - The rotation does not matched")
            return
        }
        
        // update screen size
        val screenSize = ScreenSize(this, true)
        // The window size is set to the same width and height as the screen size.
        setReadOnly(OnePlusCamera.PROP_SCREEN_SIZE, screenSize)
        setReadOnly(OnePlusCamera.PROP_WINDOW_SIZE, Size(screenSize.width, screenSize.height))
    }
    
    
    
    /**
     * Check start intent.
     */
    @AccessOnDependencyThread
    private fun checkStartIntent(intent: Intent?, isLaunching: Boolean) {
        // check the source of launching camera, and try to change the intent
        checkCameraLaunchingSource(intent)
        
        // get start mode
        val startMode = selectStartMode(intent)
        
        
        // get output content URI
        if (startMode.isServiceMode) {
            // Service modes may carry an EXTRA_OUTPUT URI. A missing one is stored as null, which
            // clears any earlier value.
            try {
                val outputContentUri = intent?.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?
                if (outputContentUri != null) {
                    Log.w(TAG, "checkStartIntent() - Output content URI: $outputContentUri")
                } else {
                    Log.w(TAG, "checkStartIntent() - No output content URI")
                }
                this.requestedOutputContentUri = outputContentUri
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        
        try {
            // The need_screen_on extra defaults to false when absent.
            this.isNeedScreenOn = (intent?.getBooleanExtra("need_screen_on", false) == true)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        
        // track event
        if (isLaunching)
            trackCameraLaunchEvent(startMode)
        
        // notify changes
        if (setReadOnly(OnePlusCamera.PROP_START_MODE, startMode) || intent?.action != Intent.ACTION_MAIN) {
            Log.w(TAG, "checkStartIntent() - Start mode changed")
            if (isLaunching) {
                setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING_BY_NEW_START_MODE, true)
            }
        }
    }
    
    
    /**
     * Check whether window rotation has reached target or not, and notify rotation changes.
     */
    private fun checkWindowRotation() {
        // With window rotation disabled, the UI rotation simply follows targetWindowRotation and
        // the display is never consulted.
        if (!isWindowRotationChangeEnabled) {
            // check rotation change
            val prevRotation = this.rotation
            val newRotation = this.targetWindowRotation
            if (prevRotation != newRotation) {
                this.rotation = newRotation
                onRotationChanged(prevRotation, newRotation)
                notifyPropertyChanged(OnePlusCamera.PROP_ROTATION, prevRotation, this.targetWindowRotation)
                setReadOnly(OnePlusCamera.PROP_IS_CHANGING_ROTATION, false)
            }
            
            return
        }
        
        // check target window rotation
        val display = this.windowManager.defaultDisplay
        if (display == null)
            return
        val prevRotation = this.windowRotation
        // The display's actual rotation is compared with the target. While the activity is alive
        // and the landscape/portrait class already matches, this polls again through the
        // operation. A class change is instead awaited through onConfigurationChanged, which calls
        // this again.
        val newRotation = Rotation.fromSurfaceRotation(display.rotation)
        if (newRotation == this.targetWindowRotation) {
            // changed to target rotation
            if (prevRotation != newRotation)
                Log.d(TAG, "checkTargetRotation() - Window rotation has been changed to target rotation ${this.targetWindowRotation}")
            this.checkWindowRotationOperation.cancel()
        } else {
            when (get(PROP_STATE)) {
                BaseActivity.State.STARTING,
                BaseActivity.State.RESUMING,
                BaseActivity.State.RUNNING,
                BaseActivity.State.PAUSING,
                BaseActivity.State.PAUSED -> {
                    // check there is no configuration change
                    if (newRotation.isLandscape == this.targetWindowRotation.isLandscape) {
                        // check later
                        Log.d(TAG, "checkTargetRotation() - Waiting for window to change to target rotation ${this.targetWindowRotation}")
                        this.checkWindowRotationOperation.schedule()
                    } else {
                        // configuration changed
                        Log.d(TAG, "checkTargetRotation() - Waiting for window to change to target rotation ${this.targetWindowRotation} by configuration change")
                        this.checkWindowRotationOperation.cancel()
                    }
                }
                else -> {
                    // stop
                    Log.w(TAG, "checkTargetRotation() - Stop waiting for window to change to target rotation ${this.targetWindowRotation}")
                }
            }
        }
        
        
        // notify rotation changes
        if (prevRotation != newRotation) {
            // Any observed display rotation change is published, even one that has not reached the
            // target yet.
            this.rotation = newRotation
            this.windowRotation = newRotation
            onRotationChanged(prevRotation, newRotation)
            notifyPropertyChanged(OnePlusCamera.PROP_WINDOW_ROTATION, prevRotation, newRotation)
            notifyPropertyChanged(OnePlusCamera.PROP_ROTATION, prevRotation, newRotation)
            setReadOnly(OnePlusCamera.PROP_IS_CHANGING_ROTATION, false)
        }
    }
    
    
    /**
     * Close all cameras.
     */
    private fun closeAllCameras() {
        Log.d(TAG, "closeAllCameras() - is running monkey : " + ActivityManager.isUserAMonkey())
        
        // The preview is stopped first, without waiting under a monkey test and with the feature
        // timeout otherwise, and then pending opening is cancelled.
        stopCameraPreview(if (ActivityManager.isUserAMonkey()) 0 else FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1));
        this.openCameraOperation.cancel()
        
        // check camera
        val camera = this.camera
        if (camera == null) {
            Log.w(TAG, "closeAllCameras() - No camera to close")
            // With no camera, every stored token is closed and removed through the iterator. An
            // already closed camera only has its own token released.
            with(cameraAccessTokenHandles.iterator()) {
                while(hasNext()) {
                    next().value.close()
                    remove()
                }
            }
            return
        }
        if (camera.state == Camera.State.CLOSED) {
            Log.w(TAG, "closeAllCameras() - $camera is already closed")
            val token = cameraAccessTokenHandles.remove(camera)
            token?.close()
            return
        }
        
        // close camera
        camera.close()
    }
    
    
    /**
     * Continue suspending camera preview after preview cover is visible.
     */
    @AccessOnDependencyThread
    private fun completeSuspendingCameraPreview() {
        // Second phase of suspendCameraPreview. It waits for a shown cover to become visible and,
        // when the feature is on, for animations to end, then stops a STOPPING preview with the
        // feature timeout and runs the suspension actions. Cover state changes, animation hint
        // changes and posted calls all re-enter it.
        val isPreviewStopping = (camera?.previewState == OperationState.STOPPING)
        
        // check camera preview cover
        if (this.cameraPreviewCoverHandle.isValid && this.cameraPreviewCover?.isVisible == false) {
            Log.w(TAG, "completeSuspendingCameraPreview() - Waiting for camera preview cover")
            return
        }
        
        // check animation
        if (isPreviewStopping && FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION.isTrue) {
            val hint = animationHint
            when (hint) {
                AnimationHint.NORMAL -> {
                }
                else -> {
                    Log.w(TAG, "completeSuspendingCameraPreview() - Waiting for animation: $hint")
                    return
                }
            }
        }
        
        // stop camera preview
        if (isPreviewStopping) {
            Log.w(TAG, "completeSuspendingCameraPreview() - Stop camera preview")
            stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1))
        } else {
            Log.d(TAG, "completeSuspendingCameraPreview() - No need to stop camera preview")
        }
        
        // notify suspending done
        if (isCameraPreviewActive) {
            // If a preview is already running, the suspension actions stay pending.
            Log.w(TAG, "completeSuspendingCameraPreview() - Camera preview is already started")
            return
        }
        this.requestSelectingCameraPreviewResolution()
        this.performCameraPreviewSuspendingActions()
    }
    
    
    final override val context: BaseActivity
        get() = this
    
    
    /**
     * Detach from AutoTestService.
     */
    @AccessOnDependencyThread
    private fun detachFromAutoTestService(intent: Intent?) {
        try {
            val token = intent?.getStringExtra("autoTestToken")
            if (token != null) {
                Log.w(TAG, "detachFromAutoTestService() - Token: $token")
                if (AutoTestService.detach(token)) {
                    Log.w(TAG, "detachFromAutoTestService() - Detach from auto test service")
                    setReadOnly(OnePlusCamera.PROP_IS_TESTING_MODE, true)
                } else {
                    Log.e(TAG, "detachFromAutoTestService() - Failed from detach to auto test service, finish")
                    finishAndRemoveTask()
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }
    
    
    /**
     * Dismissed in onDestroy. While non-null, onTimeoutWaitingForCameraList does not finish the
     * activity.
     */
    private var permissionRequirementDialog: AlertDialog? = null
    
	// Detach from camera.
	private fun detachFromCamera(camera: Camera) {
		// Does nothing for a camera that is not attached.
		if (!this.attachedCameras.remove(camera)) {
			return
		}
		Log.w(TAG, "detachFromCamera() - Detach from $camera")
		camera.removeCallback(Camera.PROP_IS_PREVIEW_RECEIVED, this.cameraPreviewReceivingStateChangedCallback)
		camera.removeCallback(Camera.PROP_PREVIEW_STATE, this.cameraPreviewStateChangedCallback)
		camera.removeCallback(Camera.PROP_STATE, this.cameraStateChangedCallback)
	}

	// Dispatch key event.
	@AccessOnDependencyThread
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
		// update idle timer
		this.resetIdleTimer()

		// check key
		if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter moves focus to the content view before normal dispatch; every key also
			// restarts the idle timer above.
			Log.d(TAG, "dispatchKeyEvent() - Focus to content view")
			get(PROP_CONTENT_VIEW)?.requestFocus()
		}

		// log
		Log.d(TAG, "dispatchKeyEvent() - Key: ${event?.keyCode}, action: ${event?.action}")

		// call super
		return super.dispatchKeyEvent(event)
	}

	// Dispatch touch event.
	@AccessOnDependencyThread
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		// check state
		if (ev == null)
			return false

		// update idle timer
		this.resetIdleTimer()

		// start handling
		this.isDispatchingTouchEvent = true
		// Cleared for each event, so a request made during an earlier event cannot make the
		// activity handle this one.
		this.isHandlingTouchEventRequested = false
		try {
			// check action
			val action = ev.action
			if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
				Log.t(TAG, "dispatchTouchEvent() - Action: $action, position: (${ev.x}, ${ev.y}) [start]")

			// check state
			if (action == MotionEvent.ACTION_DOWN) {
				// check navigation bar clicking for full screen gesture
				val screenSize = get(PROP_SCREEN_SIZE)
				// A DOWN inside the bottom navigation strip while full-screen gestures are on
				// drops the whole gesture. Example: with a height of 2400 and a navigation bar of
				// 100, DOWNs at y ≥ 2300 are dropped; where isSupportedOS1 is true the strip
				// height is 0, so only y ≥ 2400 is dropped.
				val navBarHeight = if (Device.isSupportedOS1()) 0 else screenSize.navigationBarSize
				this.isDroppingTouchEvents = get(PROP_IS_FULL_SCREEN_GESTURE_ENABLED) && ev.y >= screenSize.height - navBarHeight
				if (this.isDroppingTouchEvents)
					Log.w(TAG, "dispatchTouchEvent() - Touch on navigation bar when using full screen gesture")
				else
					setReadOnly(PROP_IS_TOUCHING_ON_SCREEN, true)
			}
			if (this.isDroppingTouchEvents) {
				// drop event
				if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
					Log.t(TAG, "dispatchTouchEvent() - Drop event")
				return false
			}

			// handle event
			this.latestMotionEvent?.recycle()
			// A private copy is kept for dropTouchEvents; the previous copy is recycled first.
			this.latestMotionEvent = MotionEvent.obtain(ev)
			var handled = false
			try {
				// Exceptions thrown by views are swallowed and the event then counts as unhandled.
				handled = super.dispatchTouchEvent(ev)
			} catch (_: Throwable) {}
			val isUpOrCancel = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)

			// raise callback if needed
			if (handled) {
				// Even when a view consumed the event, onTouchEvent also receives UP or CANCEL if
				// it saw the DOWN, and any event after requestHandlingTouchEvent, so EVENT_TOUCH
				// listeners see complete gestures.
				if (isUpOrCancel && this.isTouchDownEventHandled) {
					if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
						Log.t(TAG, "dispatchTouchEvent() - Force handling UP/CANCEL event")
					onTouchEvent(ev)
				} else if (this.isHandlingTouchEventRequested) {
					if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
						Log.t(TAG, "dispatchTouchEvent() - Event has been handled, but requested to be handled by activity also")
					onTouchEvent(ev)
				} else if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
					Log.t(TAG, "dispatchTouchEvent() - Event has been handled")
			}
			if (isUpOrCancel)
				// The touching flag clears on UP or CANCEL, whether or not a view handled the
				// event.
				setReadOnly(PROP_IS_TOUCHING_ON_SCREEN, false)
			if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
				Log.t(TAG, "dispatchTouchEvent() - Action: $action, position: (${ev.x}, ${ev.y}) [end]")
			return handled
		} catch (ex: Throwable) {
			Log.e(TAG, "dispatchTouchEvent() - Unhandled error occurred", ex)
			return false
		} finally {
			this.isDispatchingTouchEvent = false
		}
	}

	// Disable capture UI.
	@AccessOnDependencyThread
	override fun disableCaptureUI(reason: CharSequence, flags: Int): Handle {
		this.verifyAccess()
		// Handles flagged FLAG_CLOSE_WHEN_PAUSED are refused while not running, because
		// enableCaptureUIAfterPausing closes such handles after each pause anyway.
		if (flags and OnePlusCamera.FLAG_CLOSE_WHEN_PAUSED != 0 && !get(PROP_IS_RUNNING)) {
			Log.w(TAG, "disableCaptureUI() - No need to disable because activity is not running")
			if (FEATURE_TRACK_CAPTURE_UI_DISABLING.isTrue)
				Log.printShortStackTrace(TAG)
			return Handle.INVALID
		}
		val handle = CaptureUIDisablingHandle(reason.toString(), flags)
		this.captureUIDisablingHandles += handle
		Log.w(TAG, "disableCaptureUI() - Handle: $handle, count: ${this.captureUIDisablingHandles.size}")
		if (FEATURE_TRACK_CAPTURE_UI_DISABLING.isTrue)
			Log.printShortStackTrace(TAG)
		// Only the first handle flips PROP_IS_CAPTURE_UI_ENABLED to false; enableCaptureUI sets it
		// back when the last handle closes.
		if (this.captureUIDisablingHandles.size == 1)
			setReadOnly(PROP_IS_CAPTURE_UI_ENABLED, false)
		return handle
	}

	// Disable display effect.
	@AccessOnDependencyThread
	private fun disableDisplayEffect() {
		// Sends arg1 0 versions of the messages that enableDisplayEffect sends with arg1 1, with
		// arg2 carrying the process id. Assertive display is always sent, auto brightness goes
		// through the service or DisplayEffectManager, and HBM only where supported. Send failures
		// are ignored.
		val messenger = this.cameraServiceMessenger ?: return
		Log.v(TAG, "disableDisplayEffect()")
		val pid = Process.myPid()
		var msg: Message? = null
		val self = this
		val appInfo = self.applicationInfo
		val msgData = Bundle()
		msgData.putParcelable("ApplicationInfo", appInfo)

		// assertive display
		msg = Message.obtain(null, -1260200, 0, pid, msgData)
		msg.replyTo = this.cameraServiceCallbackMessenger
		try {
			messenger.send(msg)
		} catch (_: Throwable) {}

		if (Device.isSupportedOS1()) {
			DisplayEffectManager.setOplusAutoBrightnessAdjustment(false, this);
		} else {
			// auto brightness adjustment
			val msgDataAutoBrightness = Bundle()
			msgDataAutoBrightness.putString("OwnerId", this.id)
			msgDataAutoBrightness.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260300, 0, pid, msgDataAutoBrightness)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (_: Throwable) {}
		}
		if (Device.isHbmSupported()) {
			// HBM
			val msgDataHbm = Bundle()
			msgDataHbm.putString("OwnerId", this.id)
			msgDataHbm.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260400, 0, pid, msgDataHbm)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (_: Throwable) {}
		}
	}

	// Disable gyroscope.
	@AccessOnDependencyThread
	private fun disableGyroscope(handle: GyroscopeHandle) {
		this.verifyAccess()
		// Removing the last handle schedules a UI update in which updateGyroscope unregisters the
		// sensor.
		if (this.gyroscopeEnablingHandles.remove(handle) && this.gyroscopeEnablingHandles.isEmpty()) {
			this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE)
		}
	}

	// Drop touch events.
	@AccessOnDependencyThread
	final override fun dropTouchEvents() {
		this.verifyAccess()
		// Does nothing unless a gesture is in progress. It sends a CANCEL copy of the last event
		// to the views and drops the rest of the gesture until the next DOWN.
		val isTouchingOnScreen = get(PROP_IS_TOUCHING_ON_SCREEN)
		if (!isTouchingOnScreen)
			return
		Log.w(TAG, "dropTouchEvents()")
		this.isDroppingTouchEvents = true
		val motionEvent = this.latestMotionEvent
		if (motionEvent != null) {
			val converted = MotionEvent.obtain(motionEvent)
			converted.action = MotionEvent.ACTION_CANCEL
			try {
				super.dispatchTouchEvent(converted)
			} catch (_: Throwable) {} finally {
				converted.recycle()
			}
		} else {
			Log.e(TAG, "dropTouchEvents() - No latest motion event to dispatch")
		}
		setReadOnly(PROP_IS_TOUCHING_ON_SCREEN, false)
	}

	// Enable capture UI.
	@AccessOnDependencyThread
	private fun enableCaptureUI(handle: CaptureUIDisablingHandle) {
		this.verifyAccess()
		// Stale or already removed handles change nothing.
		if (!this.captureUIDisablingHandles.remove(handle))
			return
		Log.w(TAG, "enableCaptureUI() - Handle: $handle, remaining count: ${this.captureUIDisablingHandles.size}")
		if (FEATURE_TRACK_CAPTURE_UI_DISABLING.isTrue)
			Log.printShortStackTrace(TAG)
		if (this.captureUIDisablingHandles.isEmpty())
			setReadOnly(PROP_IS_CAPTURE_UI_ENABLED, true)
	}

	// Enable capture UI after pausing activity.
	@AccessOnDependencyThread
	private fun enableCaptureUIAfterPausing() {
		// Iterates over a copy, because closing a handle removes it from the set through
		// enableCaptureUI.
		for (handle in this.captureUIDisablingHandles.toTypedArray()) {
			if (handle.flags and OnePlusCamera.FLAG_CLOSE_WHEN_PAUSED != 0)
				Handle.close(handle)
		}
	}

	// Enable display effect.
	@AccessOnDependencyThread
	private fun enableDisplayEffect() {
		val messenger = this.cameraServiceMessenger
		// Needs both the service messenger and a running activity. It is scheduled on service
		// connection and on resume, and cancelled on pause.
		if (messenger == null) {
			Log.w(TAG, "enableDisplayEffect() - No service connection")
			return
		} else if (!isRunning) {
			Log.w(TAG, "enableDisplayEffect() - Activity is not running")
			return
		}
		Log.v(TAG, "enableDisplayEffect()")
		val pid = Process.myPid()
		val self = this
		val appInfo = self.applicationInfo
		val msgData = Bundle()
		msgData.putParcelable("ApplicationInfo", appInfo)

		// assertive display
		var msg: Message? = Message.obtain(null, -1260200, 1, pid, msgData)
		msg!!.replyTo = this.cameraServiceCallbackMessenger
		try {
			messenger.send(msg)
		} catch (ex: Throwable) {
			Log.w(TAG, "enableDisplayEffect() - Failed to enable assertive display", ex)
		}

		if (Device.isSupportedOS1()) {
			DisplayEffectManager.setOplusAutoBrightnessAdjustment(true, this);
		} else {
			// auto brightness adjustment
			val msgDataAutoBrightness = Bundle()
			msgDataAutoBrightness.putString("OwnerId", this.id)
			msgDataAutoBrightness.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260300, 1, pid, msgDataAutoBrightness)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (ex: Throwable) {
				Log.w(TAG, "enableDisplayEffect() - Failed to enable auto brightness adjustment", ex)
			}
		}
		if (Device.isHbmSupported()) {
			// HBM
			val msgDataHbm = Bundle()
			msgDataHbm.putString("OwnerId", this.id)
			msgDataHbm.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260400, 1, pid, msgDataHbm)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (ex: Throwable) {
				Log.w(TAG, "enableDisplayEffect() - Failed to enable HBM", ex)
			}
		}
	}

	// Enable gyroscope.
	@AccessOnDependencyThread
	override fun enableGyroscope(callback: (FloatArray, Long) -> Unit, flags: Int): Handle {
		// check state
		this.verifyAccess()

		// create handle
		val handle = GyroscopeHandle(callback)
		this.gyroscopeEnablingHandles += handle

		// schedule updating UI
		if (this.gyroscopeEnablingHandles.size == 1)
			this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE)

		return handle
	}

	// Finish.
	@AccessOnDependencyThread
	override fun finish() {
		// finish task if needed
		if (isSecureMode)
			// In secure mode the task is removed as well as finished.
			super.finishAndRemoveTask()
		else
			super.finish()
	}

    /**
     * Finish this [CameraActivity] instance and restart new instance with original Intent.
     * @param restartProcess Whether the process should be restarted also.
     * @return <code>true</code> if restarting has been started or is already in progress.
     */
    @AccessOnDependencyThread
    fun finishAndRestart(restartProcess: Boolean = false): Boolean {
        // Refused once destroying or in service mode. A repeat call while restarting returns true
        // without new work, unless it asks for a process restart while only a plain restart is in
        // progress.
        verifyAccess()
        when (state) {
            BaseActivity.State.DESTROYED, BaseActivity.State.DESTROYING -> {
                Log.e(TAG, "finishAndRestart() - Activity has been destroyed")
                return false
            }
            else -> {}
        }

        // check mode
        if (isServiceMode) {
            Log.e(TAG, "finishAndRestart() - Cannot restart in service mode")
            return false
        }

        // check state
        if (get(OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING)) {
            if (this.isRestartingProcess) {
                Log.w(TAG, "finishAndRestart() - Already restarting process")
                return true
            } else if (!restartProcess) {
                Log.w(TAG, "finishAndRestart() - Already restarting")
                return true
            }
        }

        // get restarting Intent
        val intent = intent?.let { Intent(it) } ?: Intent(Intent.ACTION_MAIN)
        // The restart intent is a copy of the current one, aimed explicitly at this activity
        // class.
        intent.component = ComponentName(this, this::class.java)

        // restart process
        if (restartProcess) {
            // open service
            val connection = object: ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // get service interface
                    val service = IRestartingService.Stub.asInterface(binder)
                    // Once the service interface is available the activity finishes, and onDestroy
                    // then asks the service to restart restartingIntent. If the interface is
                    // missing, the restarting state is rolled back.
                    if (service != null) {
                        Log.w(TAG, "finishAndRestart() - Service connected")
                        restartingService = service
                        finishAndRemoveTask()
                    } else {
                        Log.e(TAG, "finishAndRestart() - Unable to connect to service")
                        try {
                            unbindService(this)
                        } catch (ex: Throwable) {}
                        this@CameraActivity.isRestartingProcess = false
                        setReadOnly(OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING, false)
                    }
                }
                override fun onServiceDisconnected(name: ComponentName?) {}
            }

            // open service
            try {
                Log.w(TAG, "finishAndRestart() - Connecting to restarting service")
                bindService(Intent(this, RestartingService::class.java), connection, Context.BIND_AUTO_CREATE)
                this.isRestartingProcess = true
                this.restartingIntent = intent
            } catch (ex: Throwable) {
                Log.e(TAG, "finishAndRestart() - Failed to connect to restarting service", ex)
                return false
            }
        } else {
            Log.w(TAG, "finishAndRestart() - Restart directly")

            // finish and restart activity directly
            finishAndRemoveTask()
            // Without a process restart, the new activity is started right after finishing and
            // removing this task.
            startActivity(intent)
        }

        // update state
        setReadOnly(OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING, true)
        return true
    }


    /**
     * Rotation and window rotation are served from fields, not from the property store. Their
     * changes are therefore published with notifyPropertyChanged rather than setReadOnly.
     */
    override fun <TValue : Any?> get(key: PropertyKey<TValue>): TValue {
        @Suppress("UNCHECKED_CAST")
        return when (key) {
            OnePlusCamera.PROP_ROTATION -> this.rotation as TValue
            OnePlusCamera.PROP_WINDOW_ROTATION -> this.windowRotation as TValue
            else -> super.get(key)
        }
    }


    /**
     * Get all required permissions defined in application.
     */
    private fun getRequiredPermissions(): List<String> {
        // check cache
        this.requiredPermissions?.let {
            // A cached empty set returns at once. The cache is only filled while running and is
            // cleared in onPause.
            if (it.isEmpty())
                return emptyList()
            return it.toList()
        }

        // find permissions with protection level as dangerous which are not granted yet
        val permissions = HashSet<String>()
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            for (permission in packageInfo.requestedPermissions) {
                val permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA)
                // Only dangerous permissions that are not granted count. Location and storage
                // permissions are excluded, so denying them never blocks preview.
                val protectionLevel = permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
                if (!globalContext.isPermissionGranted(permission) && protectionLevel ==  PermissionInfo.PROTECTION_DANGEROUS) {
                    when (permission) {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {}
                        else -> permissions.add(permission)
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "getRequiredPermissions() - failed", ex)
        }

        // check state
        if (isRunning)
            this.requiredPermissions = permissions

        // return permissions
        return permissions.toList()
    }


    /**
     * Handle CameraService messages.
     */
    @AccessOnDependencyThread
    private fun handleCameraServiceMessage(message: Message) {
        verifyAccess()
        // Only the kill-done reply (-1262021, SERVICE_MSG_KILL_BACKGROUND_PROCESSES_DONE) is
        // handled. Its package list's toString() must equal the key used in
        // killBackgroundProcesses for the matching capture-UI handle to close, and the dialog
        // closes when none remain.
        when (message.what) {
            // app killer process complete
            -1262021 -> {
                val bundle = message.obj as? Bundle
                if (bundle != null) {
                    bundle.getStringArrayList(KEY_PACKAGE_NAMES)?.let {
                        killAppsProcessDisableCUIHandles.remove(it.toString())?.let {
                            Log.d(TAG, "handleCameraServiceMessage() - Force stop done, handle: ${it.name} ")
                            it.close()
                        }
                    }
                    Log.d(TAG, "handleCameraServiceMessage() - Remaining disable capture UI count: ${killAppsProcessDisableCUIHandles.size}")
                } else
                    Log.e(TAG, "handleCameraServiceMessage() - Message object empty. Remaining disable capture UI count: ${killAppsProcessDisableCUIHandles.size}")
                if (killAppsProcessDisableCUIHandles.isEmpty())
                    killAppsProcessingDialogHandle.close()
            }
        }
    }

    /**
     * Hide shown toast message.
     */
    @AccessOnDependencyThread
    private fun hideToast(handle: ToastHandle?) {
        verifyAccess()
        // Stale handles do nothing. showToast completes the previous handle before creating a new
        // one.
        if (this.toastHandle !== handle)
            return
        this.hideToastOperation.cancel()
        this.toastHandle = null
        this.simpleHintHandle = this.simpleHintHandle?.close()
        this.simpleHint?.close()
        this.simpleHint = null
    }

    final override val launchTime: Long
        get() = launchCheckPoint.time

    /**
     * Lock current camera.
     * @return [Handle] to unlock camera, or [Handle.INVALID] if there is no camera to lock.
     */
    @AccessOnDependencyThread
    final override fun lockCamera(): Handle {
        verifyAccess()
        // Each call adds a handle. The locked property stays true until unlockCamera removes the
        // last handle.
        val camera = this.camera
        if (camera != null) {
            val handle = CameraLockHandle()
            this.cameraLockHandles.add(handle)
            if (FEATURE_TRACK_CAMERA_LOCK.isTrue) {
                Log.t(TAG, "lockCamera() - Lock camera in $camera by $handle, ${this.cameraLockHandles.size} handle(s)")
                Log.printShortStackTrace(TAG)
            }
            setReadOnly(OnePlusCamera.PROP_IS_CAMERA_LOCKED, true)
            return handle
        }

        Log.e(TAG, "lockCamera() - No camera to lock")
        if (FEATURE_TRACK_CAMERA_LOCK.isTrue)
            Log.printShortStackTrace(TAG)
        return Handle.INVALID
    }


    /**
     * Lock to specific rotation.
     * @return Handle to unlock. [Handle.INVALID] means failed to lock.
     */
    @AccessOnDependencyThread
    override fun lockRotation(rotation: Rotation): Handle {
        // check state
        verifyAccess()
        // A lock in a different rotation fails while any lock is held; locks in the same rotation
        // stack.
        if (get(OnePlusCamera.PROP_IS_ROTATION_LOCKED) && this.rotation != rotation) {
            Log.e(TAG, "lockRotation() - Rotation has been locked in ${this.rotation}")
            if (FEATURE_TRACK_ROTATION_LOCK.isTrue)
                Log.printShortStackTrace(TAG)
            return Handle.INVALID
        }

        // lock
        val handle = RotationLockHandle(rotation)
        this.rotationLockHandles.add(handle)
        // The first lock sets PROP_IS_ROTATION_LOCKED and rotates to the locked rotation.
        // onDeviceOrientationChanged ignores sensor readings while locked.
        if (this.rotationLockHandles.size == 1 || FEATURE_TRACK_ROTATION_LOCK.isTrue) {
            if (FEATURE_TRACK_ROTATION_LOCK.isTrue) {
                Log.t(TAG, "lockRotation() - Lock in $rotation with $handle, total ${this.rotationLockHandles.size} handle(s)")
                Log.printShortStackTrace(TAG)
            }
            else
                Log.w(TAG, "lockRotation() - Lock in $rotation")
            setReadOnly(OnePlusCamera.PROP_IS_ROTATION_LOCKED, true)
            this.rotateTo(rotation)
        }
        return handle
    }
    /**
     * Enter idle state if neither photo capture nor video recording is in progress.
     */
    @AccessOnDependencyThread
    private fun idle() {
        // check state
        if (get(OnePlusCamera.PROP_IS_IDLE))
            return

        // check capturing
        when (this.photoCaptureController.captureState) {
            // Any active photo capture state keeps the activity out of idle.
            PhotoCaptureController.CaptureState.STARTING,
            PhotoCaptureController.CaptureState.CAPTURING,
            PhotoCaptureController.CaptureState.STOPPING -> return
            else -> {}
        }

        // check recording
        when (this.videoCaptureController.captureState) {
            // Recording states, including PAUSED, also block idle. Only when neither capture is
            // busy is FLAG_KEEP_SCREEN_ON cleared and PROP_IS_IDLE set; resetIdleTimer restores
            // both on the next key or touch.
            VideoCaptureController.CaptureState.STARTING,
            VideoCaptureController.CaptureState.RECORDING,
            VideoCaptureController.CaptureState.PAUSING,
            VideoCaptureController.CaptureState.PAUSED,
            VideoCaptureController.CaptureState.RESUMING,
            VideoCaptureController.CaptureState.STOPPING -> return
            else -> {}
        }

        //  reset keep screen on flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // update state
        setReadOnly(OnePlusCamera.PROP_IS_IDLE, true)
    }


    /**
     * Call [CameraService] to kill selected background apps
     * @param packageNames app process to be killed and disable capture UI
     */
    final override fun killBackgroundProcesses(packageNames: List<String>) {
        // Does nothing without a service connection. The list's toString() is the key, so the same
        // list cannot be submitted again until its done reply arrives.
        this.cameraServiceMessenger?.let { it ->
            // check if package name already existing
            if (this.killAppsProcessDisableCUIHandles.get(packageNames.toString()) != null)
                return

            Log.v(TAG, "killBackgroundProcesses() - Package names: $packageNames")

            // start app killer service
            val bundle = Bundle().apply { putStringArrayList(KEY_PACKAGE_NAMES, ArrayList(packageNames))}
            // -1262020 is SERVICE_MSG_KILL_BACKGROUND_PROCESSES. replyTo routes the done reply to
            // handleCameraServiceMessage.
            val data = Message.obtain(null, -1262020, bundle)
            data.replyTo = this.cameraServiceCallbackMessenger

            try {
                it.send(data)
            } catch (ex: Throwable) {

            }

            // show processing dialog
            if (this.killAppsProcessingDialogHandle.isInvalid) {
                // One processing dialog covers all pending requests. Without a ProcessingDialog
                // component the handle stays invalid.
                this.killAppsProcessingDialogHandle = this.processingDialog?.let {
                    it.show(getDrawable(R.drawable.processing) as AnimationDrawable
                            , getString(R.string.show_kill_apps_processing_dialog)) } ?: Handle.INVALID
            }

            // disable capture UI
            this.killAppsProcessDisableCUIHandles.put(packageNames.toString(), this.disableCaptureUI(packageNames.toString()))

            Log.d(TAG, "killBackgroundProcesses() - Disable capture UI count: ${this.killAppsProcessDisableCUIHandles.size}")
        }
    }


    /**
     * Ask athena service to clean up background apps on camera startup when available memory is low.
     */
    @AccessOnDependencyThread
    private fun notifyAthena(ctx: Context) {
        // notify athena to clean resources
        BROADCAST_THREAD.dispatcher.post {
            // Runs on the broadcast thread. With the default factor of 3, limitMemory is 3 ×
            // 1073741824 = 3221225472 bytes, and when more than that is available the cleaner is
            // not asked.
            run {
                val mi = ActivityManager.MemoryInfo()
                val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(mi)
                Log.d(TAG, "notifyAthena() - camera starting, memory available on the current system ${mi.availMem}")
                // Bytes, camera memory base line 3GB
                val limitMemory = FEATURE_ATHENA_NEED_MEM_STARTUP.getInt(3) * (1024 * 1024 * 1024).toLong()
                if (limitMemory < mi.availMem) {
                    Log.w(TAG, "notifyAthena() - availMemory must less than $limitMemory so can't start athena service")
                    return@post
                }

                // The intent targets the cleaner package explicitly and lists the packages to
                // leave alone: the gallery packages and provider, the camera service and picture
                // processing packages, and this app. A failure to start the service is logged
                // only.
                val intent = Intent(ACTION_ONEKEY_CLEAR)
                intent.setPackage(EXTRA_CLEANER_PACKAGE)
                intent.putExtra(EXTRA_CALLER_PACKAGE, ctx.packageName)
                intent.putExtra(EXTRA_REASON, CAMERA_STARTUP_CLEAR_REASON)
                // apps to be excluded from clearing
                val list = ArrayList<String>()
                list.add(EXTRA_GALLERY_OPLUSOS_PACKAGE)
                list.add("com.ixlalor.gallery")
                list.add(EXTRA_GALLERY_OPLUS_PACKAGE)
                list.add(EXTRA_GALLERY_OPEN_PROVIDER)
                list.add("com.ixlalor.camera.service")
                list.add("com.ixlalor.camera.pictureprocessing")
                list.add("com.ixlalor.camera")
                Log.d(TAG, "notifyAthena() - started athena service action: $ACTION_ONEKEY_CLEAR, $EXTRA_FILTER_APP_LIST: $list")
                val bd = Bundle()
                bd.putStringArrayList(EXTRA_FILTER_APP_LIST, list)
                intent.putExtras(bd)

                try {
                    ctx.startService(intent)
                } catch (ex: Throwable) {
                    Log.e(TAG, "notifyAthena() - Failed to start athena service", ex)
                }
            }
        }
    }
    // Internal class for notification handle
    private inner class NotificationHandle(id: Int) : InternalHandle("Notification") {
        // [Method] onClose
        override fun onClose(flags: Int) {
            // Closing the handle cancels the notification with the same id.
            this@CameraActivity.cancelNotifiedNotification(this.id)
        }

        // [Property] id
        val id = id
    }

    private var isBackFromGallery = false
    // Show notification
    @AccessOnDependencyThread
    override fun notifyNotification(title: String, content: String, action: String, name: String, id: Int): Handle {
        // create handle
        val handle = NotificationHandle(id)

        // get notification manager
        val notificationManager = this.notificationManager

        // create notification channel
        notificationManager.createNotificationChannel(NotificationChannel(id.toString(), name, NotificationManager.IMPORTANCE_HIGH))
        // configure notification
        val builder = NotificationCompat
            .Builder(this, id.toString())
            .setDefaults(16)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title))
            .setContentText(content)
            .setSmallIcon(R.mipmap.app_icon)
            .setTicker(content)
            .setWhen(System.currentTimeMillis())
        // The notification id doubles as its channel id, so each id gets its own high-importance
        // channel. Tapping sends a broadcast with the given action to this package, and
        // FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent first.
        val intent = Intent()
        intent.action = action
        intent.`package` = this.packageName
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pendingIntent)

        // show notification
        Log.d(TAG, "notifyNotification() -  content: $content, id: $id")
        notificationManager.notify(id, builder.build())

        // complete
        return handle
    }

    // [Method] onActivityResult
    @AccessOnDependencyThread
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1000 is REQUEST_CODE_SETTINGS: the settings screen can ask for a process restart, a
        // plain restart or debug mode, checked in that order. 2002 is
        // REQUEST_CODE_LOCATION_SETTINGS: unless both location permissions are granted, location
        // saving is turned off.
        when (requestCode) {
            // result from Settings
            1000 -> {
                if (resultCode == Activity.RESULT_OK
                    && data != null) {
                    try {
                        if (data.getBooleanExtra("isRestartingProcessNeeded", false)) {
                            Log.w(TAG, "onActivityResult() - Request restarting process from Settings")
                            this.finishAndRestart(true)
                        }
                        else if (data.getBooleanExtra("isRestartingNeeded", false)) {
                            Log.w(TAG, "onActivityResult() - Request restarting from Settings")
                            this.finishAndRestart()
                        }
                        else if (data.getBooleanExtra("isDebugModeNeeded", false)
                            && !this.isDebugMode) {
                            Log.w(TAG, "onActivityResult() - Enable debug mode")
                            this.setReadOnly(OnePlusCamera.PROP_IS_DEBUG_MODE, true)
                        }
                    }
                    catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            }
            // back from Gallery
            1001 -> {
                this.isBackFromGallery = true
                Log.d(TAG, "onActivityResult() - back from Gallery")
            }
            // result of location permission request
            2002 -> {
                val locationManager = this.locationManager ?: return
                if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onActivityResult() - Location permission is granted")
                }
                else {
                    Log.w(TAG, "onActivityResult() - Location permission is not granted, turn off saving location")
                    locationManager.isSavingLocationOn = false
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // [Method] onAnimationHintChanged.
    @AccessOnDependencyThread
    private fun onAnimationHintChanged(newHint: AnimationHint) {
        // check state
        if (!FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION.isTrue)
            // Only relevant when stopping the preview during animations is avoided.
            return

        // complete suspending preview once animation is back to normal
        if (newHint == AnimationHint.NORMAL)
            this.completeSuspendingCameraPreview()
    }

    // [Method] onBackPressed
    @AccessOnDependencyThread
    override fun onBackPressed() {
        // finish in special modes, otherwise move task to back
        if (this.isServiceMode
            || this.isSecureMode
            || this.isFactoryMode
            || this.isLaunchingBySystem
            || FEATURE_TRACK_ALWAYS_FINISH_WHEN_LEAVING.isTrue) {
            // Service, secure, factory and system-launched sessions finish on back. Otherwise the
            // task moves to the back, and the activity finishes only if that fails.
            this.finish()
            return
        }
        if (!this.moveTaskToBack(false))
            this.finish()
    }

    // [Event Handler] onCameraAccessTokenAcquired
    @AccessOnDependencyThread
    protected open fun onCameraAccessTokenAcquired(camera: Camera) {
        Log.v(TAG, "onCameraAccessTokenAcquired() - Camera : $camera")
        // Tokens for cameras that are no longer current are ignored.
        if (this.camera != camera)
            return
        this.requestOpeningCamera()
    }

    // [Event Handler] onCameraAccessTokenAcquireFailed
    @AccessOnDependencyThread
    protected open fun onCameraAccessTokenAcquireFailed(camera: Camera) {
        Log.e(TAG, "onCameraAccessTokenAcquireFailed() - Camera : $camera")
        if (this.camera != camera)
            return
        // Without a token the camera cannot open, so pending opening is cancelled and the activity
        // finishes.
        this.openCameraOperation.cancel()
        this.finish()
    }

    // [Event Handler] onCameraAccessTokenReleased
    @AccessOnDependencyThread
    protected open fun onCameraAccessTokenReleased(camera: Camera) {
        Log.v(TAG, "onCameraAccessTokenReleased() - Camera : $camera")
    }

    // [Event Handler] onCameraClosed
    @AccessOnDependencyThread
    protected open fun onCameraClosed(camera: Camera) {
        // Callbacks stay attached during normal operation and are removed only when finishing or
        // destroyed. The token is then released and opening is requested again, which reopens the
        // current camera once its checks pass.
        Log.w(TAG, "onCameraClosed() - Camera $camera closed")

        // detach from camera
        if (this.isDestroyed || this.isFinishing)
            this.detachFromCamera(camera)

        // release camera access token
        val accessToken = this.cameraAccessTokenHandles.remove(camera)
        if (accessToken != null) {
            Handle.close(accessToken)
            this.onCameraAccessTokenReleased(camera)
        }

        // open camera
        this.requestOpeningCamera()
    }

    // [Event Handler] onCameraErrorOccurred
    @AccessOnDependencyThread
    protected open fun onCameraErrorOccurred(camera: Camera, error: Camera.Error) {
        // check camera
        if (this.camera != camera)
            return

        // log
        Log.e(TAG, "onCameraErrorOccurred() - Camera : $camera, error : $error")

        // detach from camera
        if (this.isDestroyed || this.isFinishing)
            // Same cleanup as a close. A running activity then finishes, showing a camera-in-use
            // toast first for EVICTED.
            this.detachFromCamera(camera)

        // release camera access token
        val accessToken = this.cameraAccessTokenHandles.remove(camera)
        if (accessToken != null) {
            Handle.close(accessToken)
            this.onCameraAccessTokenReleased(camera)
        }

        // check state
        if (!this.get(BaseActivity.PROP_IS_RUNNING)) {
            Log.w(TAG, "onCameraErrorOccurred() - Ignore error")
            return
        }

        // notify
        when (error) {
            Camera.Error.EVICTED -> this.showToast(context.getString(R.string.error_camera_in_use), OnePlusCamera.FLAG_SYSTEM_TOAST)
            else -> {}
        }

        // finish activity
        this.finish()
    }

    // [Event Handler] onCameraOpened
    @AccessOnDependencyThread
    protected open fun onCameraOpened(camera: Camera) {
        Log.w(TAG, "onCameraOpened() - Camera $camera opened")
        // An open event for a camera that is no longer current is ignored.
        if (this.camera != camera)
            return

        // log launch performance
        if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && !this.cameraOpenedCheckPoint.isChecked) {
            this.cameraOpenedCheckPoint.check {
                // log durations since camera list ready and since launch
                logDuration(this@CameraActivity.TAG, this@CameraActivity.cameraListReadyCheckPoint)
                logDuration(this@CameraActivity.TAG, this@CameraActivity.launchCheckPoint)
            }
        }
        // request starting camera preview
        this.requestStartingCameraPreview()
    }

    // Called when state of camera preview cover has been changed.
    @AccessOnDependencyThread
    private fun onCameraPreviewCoverStateChanged(newState: CameraPreviewCover.State) {
        // suspend/resume camera preview
        when (newState) {
            // A cover that is OPENING stops the preview without waiting, OPENED completes the
            // suspension, and PREPARE_CLOSING asks for the preview to start again. Every state
            // change then retries the pending suspension actions.
            CameraPreviewCover.State.OPENING -> this.stopCameraPreview(0)
            CameraPreviewCover.State.OPENED -> this.completeSuspendingCameraPreview()
            CameraPreviewCover.State.PREPARE_CLOSING -> this.requestStartingCameraPreview()
            else -> {}
        }

        this.performCameraPreviewSuspendingActions()
    }

    // Called when output target for camera preview has been changed.
    @AccessOnDependencyThread
    protected open fun onCameraPreviewOutputTargetChanged(target: Any?) {
        // log
        Log.v(TAG, "onCameraPreviewOutputTargetChanged() - Target : $target")

        // restart preview
        this.stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1))
        // A new output target needs a fresh preview: a timed stop, then a start request that runs
        // once the checks pass.
        this.requestStartingCameraPreview()
    }

    // Called when camera preview image has been received by upper layer.
    @AccessOnDependencyThread
    protected open fun onCameraPreviewReceived() {
        // check state
        if (this.isReleased) {
            Log.w(TAG, "onCameraPreviewReceived() - Activity is released")
            return
        }

        // create components
        if (this.componentManager.isReleased)
            // The first frame triggers LOW-priority component creation and closes the capture-UI
            // disabling handle taken while the preview was stopped.
            Log.w(TAG, "onCameraPreviewReceived() - Component manager is released")
        else
            this.componentManager.createComponents(ComponentCreationPriority.LOW, this)

        // update state
        this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, true);
        this.cameraPreviewStoppedCUDHandle = Handle.close(this.cameraPreviewStoppedCUDHandle)
    }

    // [Event handler] onCameraPreviewStateChanged
    @AccessOnDependencyThread
    private fun onCameraPreviewStateChanged(camera: Camera, state: OperationState) {
        // check state
        if (this.camera != camera)
            return

        // stop preview and finish if error occurred
        if (state == OperationState.ERROR) {
            // On ERROR, the state is published, the preview is stopped and the activity finishes.
            Log.e(TAG, "onCameraPreviewStateChanged() - Stop camera preview and finish activity when preview state is $state")
            this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, OperationState.ERROR)
            this.stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1))
            this.finish()
            return
        }

        // log launch performance
        if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && state == OperationState.STARTED && !this.cameraPreviewStartedCheckPoint.isChecked) {
            this.cameraPreviewStartedCheckPoint.check {
                // log durations since preview starting and since launch
                logDuration(this@CameraActivity.TAG, this@CameraActivity.cameraPreviewStartingCheckPoint)
                logDuration(this@CameraActivity.TAG, this@CameraActivity.launchCheckPoint)
            }
        }
        // create remaining components and connect services once preview started
        if (state === OperationState.STARTED) {
            // On STARTED, pending NORMAL components are created immediately and a scheduled
            // capture UI layout runs now. The event tracker and file manager are looked up, and
            // the camera service is bound if it is not running.
            if(!areNormalComponentsCreated){
                createNormalComponentsOperation()
            }
            this.readyCaptureUILayoutOperation.invokeIfScheduled()
            if (eventTracker == null) {
                this.application.findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java, ComponentSearchCallback<EventTracker> { component ->
                    this.eventTracker = component
                    this.trackCameraLaunchEvent(this.startMode)
                })
            }
            if (this.fileManager == null) {
                val fileManager = this.application.findComponent(FileManager::class.java)
                if (fileManager != null)
                    this.fileManager = fileManager
            }

            if (!this.cameraServiceIsRunning) {
                val intent = Intent()
                intent.component = ComponentName("com.ixlalor.camera.service", "com.ixlalor.camera.service.CameraService")
                try {
                    this.bindService(intent, this.cameraServiceConnection, Context.BIND_AUTO_CREATE)
                }
                catch (ex: Throwable) {
                    Log.e(TAG, "onCreate() - Failed to bind to camera service", ex)
                }
            }
        }

        // update state
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, state)

        // suspend/resume camera preview
        this.performCameraPreviewSuspendingActions()

        // start preview when ready
        if (state == OperationState.READY){
            // READY after a stop triggers a new start request, which still waits for any
            // suspension.
            this.requestStartingCameraPreview()
        }
    }

    // Called when camera service has been connected.
    @AccessOnDependencyThread
    private fun onCameraServiceConnected(service: IBinder) {
        Log.v(TAG, "onCameraServiceConnected()")
        this.cameraServiceIsRunning = true
        this.cameraServiceMessenger = Messenger(service)
        // Display effects are enabled once the messenger exists; onPause disables them again.
        this.enableDisplayEffectOperation.schedule()
    }

    // Called when camera service has been disconnected.
    @AccessOnDependencyThread
    private fun onCameraServiceDisconnected() {
        this.cameraServiceIsRunning = false
        // Pending kill requests can no longer report done, so their capture-UI handles and the
        // dialog are closed here.
        if (this.cameraServiceMessenger == null)
            return
        for (handleEntry in this.killAppsProcessDisableCUIHandles)
            handleEntry.value.close()
        this.killAppsProcessDisableCUIHandles.clear()
        this.killAppsProcessingDialogHandle.close()
        this.cameraServiceMessenger = null
        Log.w(TAG, "onCameraServiceDisconnected() - Service disconnected unexpectedly")
    }

    /**
     * Event handler for [Camcorder.PROP_STATE].
     */
    @AccessOnDependencyThread
    protected open fun onCamcorderStateChanged(state: Camcorder.State) {
        when (state) {
            // when starting recording
            Camcorder.State.RECORDING -> {
                // send broadcast that we've started recording
                this.broadcastDispatcher.post {
                    // Broadcasts go through the broadcast thread. On a supported OS, the start of
                    // recording also broadcasts the stop-voice-recording action.
                    this.sendBroadcast(Intent("com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_START"))
                }
                // on supported OS, also send broadcast to stop voice recording
                if (Device.isSupportedOS1()) {
                    this.broadcastDispatcher.post {
                        this.sendBroadcast(Intent(ACTION_STOP_VOICE_RECORDING))
                    }
                }
            }

            // when stopping recording
            Camcorder.State.STOPPING -> {
                // send broadcast that we will stop recording
                this.broadcastDispatcher.post {
                    this.sendBroadcast(Intent("com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_STOP"))
                }
            }

            else -> {
                // ignore other states
            }
        }
    }
	/**
	 * Callback of camera state changed.
	 */
	@AccessOnDependencyThread
	protected open fun onCameraStateChanged(camera: Camera, state: Camera.State) {
		if (this.camera == camera)
			// Only the current camera's state is published, but close, error and open events are
			// forwarded for every attached camera, and each handler decides whether it cares.
			setReadOnly(OnePlusCamera.PROP_CAMERA_STATE, state)

		when (state) {
			Camera.State.CLOSED ->
				this.onCameraClosed(camera)
			Camera.State.ERROR ->
				this.onCameraErrorOccurred(camera, camera[Camera.PROP_ERROR] as Camera.Error)
			Camera.State.OPENED ->
				this.onCameraOpened(camera)
			else -> {
			}
		}
	}

	/**
	 * Called when configuration changed.
	 */
	@AccessOnDependencyThread
	override fun onConfigurationChanged(newConfig: Configuration) {
		// call super
		super.onConfigurationChanged(newConfig)

		// check orientation of configuration
		Log.d(TAG, "onConfigurationChanged()")
		// Rotation is checked before sizes, as in the display listener. PROP_CONFIG_ORIENTATION is
		// then forced to match the new screen size: a landscape size gives ORIENTATION_LANDSCAPE.
		this.checkWindowRotation()
		this.checkScreenAndWindowSize()
		val configOrientation = this[PROP_CONFIG_ORIENTATION]
		val orientation = if (this[OnePlusCamera.PROP_SCREEN_SIZE].isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
		if (configOrientation == null || configOrientation != orientation) {
			Log.w(TAG, "onConfigurationChanged() - Configuration orientation is expected to be " + orientation + ", but current current one is " + configOrientation)
			this.setReadOnly(PROP_CONFIG_ORIENTATION, orientation)
		}
	}

	/**
	 * Handler for capture mode switch state change.
	 */
	@AccessOnDependencyThread
	private fun onCaptureModeSwitchStateChanged(newState: CaptureModeManager.CaptureModeSwitchState) {
		// check state
		if (newState != CaptureModeManager.CaptureModeSwitchState.NONE) {
			// Only the end of a switch (NONE) with no camera chosen yet picks the first camera;
			// later mode switches leave the camera alone here.
			return
		}
		if (this.camera != null) {
			return
		}

		// switch to next camera for initial capture mode ready
		Log.w(TAG, "onCaptureModeSwitchStateChanged() - Initial capture mode ready")
		this.switchToNextCamera()
	}

	/**
	 * Called to create activity.
	 *
	 * @param savedInstanceState Saved instance state.
	 */
	@AccessOnDependencyThread
	override fun onCreate(savedInstanceState: Bundle?) {
		// Order matters: the start mode is set before super.onCreate, builders are added before
		// any component search, screen size comes before the theme, and the theme comes before
		// setContentView.
		launchCheckPoint.check()

		try {
			if (this.intent != null) {
				// Method tracing to external storage, with a 128 × 1024 × 1024 = 134217728-byte
				// buffer, starts only when the intent extra asks for it. startCameraPreview stops
				// it.
				if (this.intent.getBooleanExtra("methodTracingForLaunching", false)) {
					val fileDateTime = SimpleDateFormat("Launch_yyyyMMdd_HH_mm_ss_SSS", Locale.US)
					val traceFile = File(Environment.getExternalStorageDirectory(), fileDateTime.format(Date(System.currentTimeMillis())) + ".trace")
					Log.w(TAG, "onCreate() - Start method tracing for launching, file: " + traceFile.absolutePath)
					Debug.startMethodTracing(traceFile.absolutePath, 128 * 1024 * 1024)
					this.isLaunchingMethodTracingStarted = true
				}
			}
		} catch (e: Throwable) {
			Log.e(TAG, "onCreate() - Failed to start method tracing for launching", e)
		}


		// log hardware platform
		if (HardwarePlatform.current != HardwarePlatform.UNKNOWN)
			Log.d(TAG, "onCreate() - Hardware platform: " + HardwarePlatform.current)
		else
			Log.w(TAG, "onCreate() - Unknown hardware platform: " + Build.BOARD)

		// add to reference list
		instances.add(WeakReference(this))
		// The delayed instance check is cancelled and the count is logged now, which also prunes
		// cleared references.
		Companion.checkInstancesScheduler.cancel()
		Companion.checkInstances()

		// check start intent
		val intent = this.intent

		this.checkStartIntent(intent, true)

		this.attachToAutoTestService(intent)

		// call super
		super.onCreate(savedInstanceState)

		// switch debug and factory mode
		this.intent.also {
			this.switchDebugMode(it)
			this.switchFactoryMode(it)
		}
		this.componentManager.addComponentBuilders(COMPONENT_BUILDERS)
		this.componentManager.addComponentBuilder(if (FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER.isTrue) BlurCameraPreviewCoverImpl.Builder() else ColorCameraPreviewCoverImpl.Builder())

		// start searching camera manager for global settings
		val manager = this.findComponent(CameraManager::class.java)
        if (manager != null) {
            // The camera manager goes through onRequiredComponentFound at SEND priority like a
            // required component, although it is not in the required lists.
            this.dispatcher.post(priority = DispatcherPriority.SEND, manager) { this.onRequiredComponentFound(it) }
        } else {
            Log.e(TAG, "onCreate() - No CameraManager")
        }

		// listen to display changes
		(this.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.registerDisplayListener(this.displayListener, this.dispatcher.handler)

		// A screen size must exist before applyTheme chooses the theme from it.
		this.checkScreenAndWindowSize()

		// apply theme
		this.applyTheme()

		// load settings
		val settings = CameraSettings(this, null, false)
		// Unnamed base settings must upgrade to version 1, otherwise the activity finishes. This
		// base handle stays first in settingsHandles.
		if (!this.upgradeSettings(settings)) {
			Log.e(TAG, "onCreate() - Failed to upgrade base settings")
			this.finish()
			return
		}
		this.settingsHandles.add(SettingsHandle(settings))
		this.setReadOnly(OnePlusCamera.Companion.PROP_SETTINGS, settings)

		// update layout
		this.setContentView(R.layout.activity_camera)

		// listen to decor view's visibility
		this.decorView = this.window.decorView
		if (this.decorView != null) {
			this.decorView!!.setOnSystemUiVisibilityChangeListener { visibilities -> this.onSystemUIVisibilitiesChanged(visibilities) }
		}
		if (this.decorView != null) {
			this.decorView!!.requestFocus()
		}

		// show when locked for secure camera launched from lock screen
		if (this.isSecureMode) {
			this.setShowWhenLocked(true)
		}

		// set other flags
		var wp = this.window.attributes
		// Keep-screen-on is set from the start; idle removes it after MAX_IDLE_TIME without input.
		wp.flags = wp.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		wp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
		this.window.attributes = wp
		this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

		this.window.setNavigationBarContrastEnforced(false)
		this.window.setNavigationBarColor(Color.TRANSPARENT)

		// lock orientation
		if (!this.isWindowRotationChangeEnabled)
			// With window rotation disabled the window stays portrait, and checkWindowRotation
			// applies rotations to the UI rotation only.
			this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

		// update UI
		this.scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)

		// disable UI's during preview is stopped
		this.cameraPreviewStoppedCUDHandle = this.disableCaptureUI("CameraPreviewStopped")

		// create components
		val t = if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
		// Capture UI starts disabled through the handle above until the first frame. LAUNCH
		// components are created synchronously here and HIGH ones in the next dispatcher turn; the
		// posted block checks that the manager was not released in between.
		this.componentManager.createComponents(ComponentCreationPriority.LAUNCH, this)
		if (t > 0) Log.p(TAG, "onCreate() - Take " + (SystemClock.elapsedRealtime() - t) + " ms to create LAUNCH components")

		this.dispatcher.post {
			if (this.componentManager.isReleased) {
				Log.w(TAG, "onCreate() - Component manager is released")
				return@post
			}
			val _t = if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
			this.componentManager.createComponents(ComponentCreationPriority.HIGH, this)
			if (_t > 0) Log.p(this.TAG, "onCreate() - Take " + (SystemClock.elapsedRealtime() - _t) + " ms to create HIGH components")
		}

		// start searching global components
		val globalContext = this.globalContext
		for (type in REQUIRED_GLOBAL_COMPONENT_TYPES) {
			Log.d(TAG, "onCreate() - Start searching " + type.simpleName)
			val handle = globalContext.findComponent(DispatcherPriority.SEND, type as Class<Component>, object : ComponentSearchCallback<Component> {
				override fun onComponentFound(component: Component) {
					requiredComponentSearchingHandles.remove(type)
					this@CameraActivity.onRequiredComponentFound(component)
				}
			})
			// Each required type gets a search handle, and its callback removes it. When the map
			// empties, onRequiredComponentFound requests opening the camera. A failed search
			// finishes the activity.
			if (handle == null || !handle.isValid) {
				Log.e(TAG, "onCreate() - Failed to start searching " + type.simpleName)
				this.finish()
				return
			}
			this.requiredComponentSearchingHandles.put(type, handle)
		}

		// start searching required components
		for (type in REQUIRED_ACTIVITY_COMPONENT_TYPES) {
			Log.d(TAG, "onCreate() - Start searching " + type.simpleName)
			val handle = this.findComponent(DispatcherPriority.SEND, type as Class<Component>, object : ComponentSearchCallback<Component> {
				override fun onComponentFound(component: Component) {
					requiredComponentSearchingHandles.remove(type)
					this@CameraActivity.onRequiredComponentFound(component)
				}
			})
			if (handle == null || !handle.isValid) {
				Log.e(TAG, "onCreate() - Failed to start searching " + type.simpleName)
				this.finish()
				return
			}
			this.requiredComponentSearchingHandles.put(type, handle)
		}

		// add callbacks
		this.addCallback(OnePlusCamera.Companion.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, e: PropertyChangeEventArgs<OperationState>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE)
			}
		})
		this.addCallback(OnePlusCamera.Companion.PROP_IS_DEBUG_MODE, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_ALL)
			}
		})
		this.addCallback(OnePlusCamera.Companion.PROP_IS_FACTORY_MODE, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_ALL)
			}
		})
		this.addCallback(PROP_IS_MULTI_WINDOW_MODE, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
				if (e.newValue) {
					this@CameraActivity.checkMultiWindowMode()
				}
			}
		})
		// Accessing photoCaptureController resolves the lazy controller, which also hooks it
		// through onRequiredComponentFound. This extra callback only refreshes the debug item.
		this.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.`CaptureState`> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.`CaptureState`>, e: PropertyChangeEventArgs<PhotoCaptureController.`CaptureState`>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE)
			}
		})
		// Both are removed again in onDestroy.
		this.application.addCallback(OnePlusCameraApp.Companion.PROP_ANIMATION_HINT, this.animationHintChangedCB)
		this.application.addCallback(OnePlusCameraApp.Companion.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, this.hydrogenPermissionChangedCB)

		// update status
		this.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_ALL)
	}
    /**
     * Tears down listeners, dialogs, component searches, application callbacks and the camera
     * service binding first, then calls super.onDestroy, schedules a delayed instance check, and
     * finally carries out a process restart requested by finishAndRestart.
     */
    override fun onDestroy() {
        // stop monitoring camera list
        this.cameraManager?.let {
            this.cameraManager = null
            it.removeCallback(CameraManager.PROP_CAMERAS, this.cameraListChangedCallback)
        }

        // stop monitoring display
        this.displayManager.unregisterDisplayListener(this.displayListener)
        this.decorView = null

        // dismiss dialogs
        this.locationRequirementDialog?.dismiss()
        this.permissionRequirementDialog?.dismiss()

        // cancel searching required components
        for ((componentType, handle) in this.requiredComponentSearchingHandles) {
            Log.w(TAG, "onDestroy() - Cancel searching $componentType")
            Handle.close(handle)
        }
        this.requiredComponentSearchingHandles.clear()

        // remove property call-backs
        this.application.removeCallback(OnePlusCameraApp.PROP_ANIMATION_HINT, this.animationHintChangedCB)
        this.application.removeCallback(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, this.hydrogenPermissionChangedCB)

        // unbind from camera service
        this.cameraServiceMessenger = null
        try {
            // Clearing the handler's reference first drops any service reply that arrives after
            // this point.
            this.cameraServiceCallbackHandler.cameraActivity = null
            this.unbindService(this.cameraServiceConnection)
        }
        catch (ex: Throwable) {}

        // detach from auto test service
        this.detachFromAutoTestService(this.intent)

        // call super
        super.onDestroy()

        // check instances later
        checkInstancesScheduler.reschedule(DispatcherPriority.IDLE, 5000)

        // restart process
        if (this[OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING] && this.isRestartingProcess) {
            // The restart service is used only if finishAndRestart(true) connected to it. Saved
            // features are flushed before the restart is requested with the saved intent.
            val restartingService = this.restartingService
            if (restartingService != null) {
                try {
                    Log.w(TAG, "onDestroy() - Restart process")
                    CameraApp.current().flushSavedFeatures()
                    restartingService.restartActivity(this.restartingIntent, Binder(), 0)
                }
                catch (ex: Throwable) {
                    Log.e(TAG, "onDestroy() - Error occurred while restarting process", ex)
                }
            }
            else
                Log.e(TAG, "onDestroy() - No service to restarting process")
        }
    }


    // Called when device orientation changed
    private fun onDeviceOrientationChanged(orientation: Int, forceUpdate: Boolean = false) {
        // check orientation
        if (orientation < 0) {
            // Negative readings such as ORIENTATION_UNKNOWN publish -1.0 and never rotate.
            Log.w(TAG, "onDeviceOrientationChanged() - Unknown orientation")
            this.setReadOnly(OnePlusCamera.PROP_DEVICE_ORIENTATION, -1.0)
            return
        }
        this.setReadOnly(OnePlusCamera.PROP_DEVICE_ORIENTATION, orientation.toDouble())

        // rotate only when orientation differs more than 60 degrees from current rotation
        if (!forceUpdate) {
            // Rotates only when the reading is more than 60 degrees from the target's device
            // orientation, after wrapping the difference into -180..180. Example: a target of 0
            // and a reading of 350 give 350, wrapped to -10, so no rotation; a reading of 280
            // gives -80 and rotates.
            var diff = orientation - this.targetWindowRotation.deviceOrientation
            if (diff < -180)
                diff += 360
            else if (diff > 180)
                diff -= 360
            if (Math.abs(diff) <= 60.0)
                return
        }

        // check rotation lock
        if (this[OnePlusCamera.PROP_IS_ROTATION_LOCKED])
            // A locked rotation ignores the sensor. unlockRotation calls this with forceUpdate to
            // catch up.
            return

        // rotate
        this.rotateTo(Rotation.fromDeviceOrientation(orientation))
    }


    // Called when gyroscope data received
    @AccessOnDependencyThread
    private fun onGyroscopeDataReceived(data: FloatArray, timestamp: Long) {
        // Registration passes the activity dispatcher's handler, so this runs on that thread. Each
        // enabled handle receives the same data and timestamp.
        for (handle in this.gyroscopeEnablingHandles)
            handle.callback(data, timestamp)
    }


    /**
     * Handlers are tried in registration order, and the first to return HANDLED becomes the active
     * handler for that key code and gets its later events directly. IGNORE marks the key for that
     * handler until a new press. An active handler returning IGNORE loses the key, and the event
     * falls through to the base class.
     */
    @AccessOnDependencyThread
    override fun onKeyDown(keyCode:Int, event:KeyEvent?): Boolean {
        // check state
        if (event == null)
            return false

        // reset key event state
        if (event.repeatCount == 0) {
            // A fresh press clears every handler's ignore mark for this key.
            for (handle in this.keyEventHandlerHandles)
                handle.ignoredKeyEvents.remove(keyCode)
        }

        // dispatch key event
        val lastHandlerHandle = this.activeKeyEventHandlerHandles.get(keyCode)
        if (lastHandlerHandle == null) {
            for (handle in this.keyEventHandlerHandles) {
                // check state
                if (handle.ignoredKeyEvents.contains(keyCode))
                    continue

                // handle key event
                val result = handle.handler.onKeyDown(keyCode, event)
                when (result) {
                    KeyEventResult.HANDLED -> {
                        Log.w(TAG, "onKeyDown() - Key $keyCode is handled by ${handle.handler}")
                        activeKeyEventHandlerHandles.put(keyCode, handle)
                        return true
                    }
                    KeyEventResult.IGNORE -> handle.ignoredKeyEvents.add(keyCode)
                    else -> {}
                }
            }
        }
        else {
            val result = lastHandlerHandle.handler.onKeyDown(keyCode, event)
            when (result) {
                KeyEventResult.IGNORE -> {
                    Log.w(TAG, "onKeyDown() - Key $keyCode is ignored by ${lastHandlerHandle.handler}")
                    lastHandlerHandle.ignoredKeyEvents.add(keyCode)
                    activeKeyEventHandlerHandles.delete(keyCode)
                }
                else -> return true
            }
        }

        // call super
        return super.onKeyDown(keyCode, event)
    }


    // Called when a key is released
    @AccessOnDependencyThread
    override fun onKeyUp(keyCode:Int, event:KeyEvent?): Boolean {
        // check state
        if (event == null)
            return false

        // dispatch key event
        val lastHandlerHandle = this.activeKeyEventHandlerHandles.get(keyCode)
        // The active entry is removed on key up, so the next press searches the handlers again;
        // the up event itself still goes to that handler first.
        activeKeyEventHandlerHandles.delete(keyCode)
        if (lastHandlerHandle == null) {
            for (handle in this.keyEventHandlerHandles) {
                // check state
                if (handle.ignoredKeyEvents.contains(keyCode))
                    continue

                // handle key event
                val result = handle.handler.onKeyUp(keyCode, event)
                when (result) {
                    KeyEventResult.HANDLED -> {
                        Log.w(TAG, "onKeyUp() - Key $keyCode is handled by ${handle.handler}")
                        // A handler that handles an up event without owning the key becomes its
                        // owner, which the next down for that key then uses.
                        activeKeyEventHandlerHandles.put(keyCode, handle)
                        return true
                    }
                    KeyEventResult.IGNORE -> handle.ignoredKeyEvents.add(keyCode)
                    else -> {}
                }
            }
        }
        else {
            val result = lastHandlerHandle.handler.onKeyUp(keyCode, event)
            when (result) {
                KeyEventResult.IGNORE -> {
                    Log.w(TAG, "onKeyUp() - Key $keyCode is ignored by ${lastHandlerHandle.handler}")
                    lastHandlerHandle.ignoredKeyEvents.add(keyCode)
                    activeKeyEventHandlerHandles.delete(keyCode)
                }
                else -> return true
            }
        }

        // call super
        return super.onKeyUp(keyCode, event)
    }


    /**
     * Re-entry into the existing activity. The performance check points restart, and the new
     * intent replaces the old one before checkStartIntent reads it. Capture settings are reset
     * when the activity left longer ago than the keep-settings timeout (300000 ms by default).
     */
    @AccessOnDependencyThread
    override fun onNewIntent(intent: Intent?) {
        // [Performance Check] end
        this.launchCheckPoint.check()
        this.cameraListReadyCheckPoint.reset()
        this.cameraOpenedCheckPoint.reset()
        this.cameraPreviewStartingCheckPoint.reset()
        this.cameraPreviewStartedCheckPoint.reset()

        // save intent
        this.intent = intent

        // check initial setting
        this.checkStartIntent(intent, true)

        // Attach to auto test service
        this.attachToAutoTestService(intent)

        // [AutoTest] Accept intents to switch between Debug & Normal mode
        this.switchDebugMode(intent)
        // [FactoryMode] Accept intents for switch from & to Factory mode
        this.switchFactoryMode(intent)

        // set flag
        this.setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING, true)

        // check time
        if (SystemClock.elapsedRealtime() - this.lastLeavingTime >= FEATURE_KEEP_CAPTURE_SETTINGS_TIMEOUT.getLong(300000)) {
            Log.w(TAG, "onNewIntent() - Need to reset capture settings")
            this.setReadOnly(OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS, true)
        }

        // call super
        super.onNewIntent(intent)
    }


    /**
     * Pending opens are cancelled and camera closing is scheduled. A temporary wake lock covers
     * the close. The preview stops without waiting, and a timed stop is scheduled after
     * super.onPause.
     */
    override fun onPause() {
        // stop waiting for camera list
        if (this.timeoutWaitingForCameraListOperation.cancel())
            Log.w(TAG, "onPause() - Stop waiting for camera list")

        // cancel operations
        this.openCameraOperation.cancel()
        this.checkKeyguardUnlockToOpenCameraOperation.cancel()

        // start closing all cameras if screen is on
        if (this.powerManager.isInteractive)
            // 500 ms (DELAY_CLOSE_ALL_CAMERAS) when the screen is on, so a quick resume can cancel
            // the close; immediately at SEND priority when the screen is off.
            this.closeAllCamerasOperation.reschedule(DispatcherPriority.DEFAULT, 500)
        else
            this.closeAllCamerasOperation.reschedule(DispatcherPriority.SEND)

        // acquire wake lock temporarily
        if (this.acquireWakeLockHandle.isInvalid()) {
            // At most one temporary wake lock at a time. releaseWakeLockOperation releases it
            // after 10000 ms, and onResume releases it earlier.
            this.acquireWakeLockHandle = this.acquireWakeLock()
            // release wake lock after some time
            this.releaseWakeLockOperation.reschedule(10000)
        }

        // stop camera preview
        this.stopCameraPreview(0)

        this.requestHydrogenPermissionOperation.cancel()

        // stop monitoring on device orientation change
        this.scheduleUpdateUI(UI_UPDATE_FLAG_ORIENTATION_LISTENER)

        // need to start camera preview again
        this.isFirstStartingCameraPreview = true

        // call super
        this.lastLeavingTime = SystemClock.elapsedRealtime()
        super.onPause()

        // start timer for enabling view
        this.dropTouchEvents()
        // Capture-UI handles flagged FLAG_CLOSE_WHEN_PAUSED are closed in a later dispatcher turn.
        dispatcher.post { enableCaptureUIAfterPausing() }

        // Stop camera preview later.
        this.stopCameraPreviewWhenPausingOperation.schedule(DispatcherPriority.SEND)

        // check state
        this.checkReadyToCaptureOperation.invoke()
        // invoke runs these checks now: a paused activity is never ready to capture, and idle may
        // set PROP_IS_IDLE.
        this.idleOperation.invoke()

        // stop updating UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE or UI_UPDATE_FLAG_ORIENTATION_LISTENER)

        // stop require display effect
        this.enableDisplayEffectOperation.cancel()
        this.disableDisplayEffect()

        // close handles of kill-apps processing
        for (disableCUIHandle in this.killAppsProcessDisableCUIHandles)
            disableCUIHandle.value.close()
        this.killAppsProcessDisableCUIHandles.clear()
        this.killAppsProcessingDialogHandle.close()

        // clear cached required permissions
        this.requiredPermissions = null
    }


    // Called when permission requested
    @AccessOnDependencyThread
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        // The missing-permission cache is updated from each result, which is what
        // checkCanStartCameraPreview reads.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (i in permissions.indices) {
            val permission = permissions[i]

            // update cached required permissions
            this.requiredPermissions?.let {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    it.remove(permission)
                else
                    it.add(permission)
            }

            // check permission
            when (permission) {
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION ->
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.w(TAG, "onRequestPermissionsResult() ${permissions[i]} - Location permission denied")
                        // With both location permissions denied and no rationale to show, a dialog
                        // offers the app settings, whose result returns as request 2002. The
                        // method returns after showing the dialog, so later entries of the result
                        // arrays are not processed.
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            val dlg = AlertDialog.Builder(this)
                                .setMessage(R.string.location_permission_description)
                                .setCancelable(false)
                                .setNegativeButton(android.R.string.cancel, { dlg, _ ->
                                    dlg.dismiss()
                                    this.locationManager?.isSavingLocationOn = false
                                })
                                .setPositiveButton(R.string.location_permission_confirm, { dlg, _ ->
                                    dlg.dismiss()
                                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                    val uri = Uri.fromParts("package", packageName, null)
                                    intent.data = uri
                                    startActivityForResult(intent, 2002)
                                })
                                .create()
                            dlg.show()
                            this.locationRequirementDialog = dlg
                            Log.d(TAG, "onRequestPermissionsResult() - Show hint dialog to settings")
                            return
                        }
                        this.locationManager?.isSavingLocationOn = false
                    } else {
                        Log.w(TAG, "onRequestPermissionsResult() ${permissions[i]} - Location permission granted")
                    }
                Manifest.permission.CAMERA ->
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.w(TAG, "onRequestPermissionsResult() - Camera permission granted")
                        // A granted camera permission re-queries the cameras; a denial finishes
                        // the activity.
                        this.cameraManager?.updateCameras()
                    }
                    else {
                        Log.e(TAG, "onRequestPermissionsResult() - Camera permission denied")
                        finish()
                    }
                Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        // Denying storage, media or audio permissions finishes the activity.
                        Log.w(TAG, "onRequestPermissionsResult() - permissions ${permissions[i]} granted")
                    else {
                        Log.w(TAG, "onRequestPermissionsResult() - permissions ${permissions[i]} denied")
                        finish()
                    }
            }
        }
    }

    /**
     * Holds the subscriber's callback; closing it removes the subscriber and may stop the sensor.
     */
    private inner class GyroscopeHandle
    (
            val callback: (FloatArray, Long) -> Unit
    ) : InternalHandle("Gyroscope") {
        override fun onClose(flags: Int) {
            // disable gyroscope
            this@CameraActivity.disableGyroscope(this)
        }
    }

	// Called when a required component is found.
	@AccessOnDependencyThread
	internal fun onRequiredComponentFound(component: Component) {
		// Wires each found component into this activity's state. The Viewfinder's current target
		// is replayed, since no change event would report a target that was already set.
		Log.d(TAG, "onRequiredComponentFound() - Found ${component.javaClass.simpleName}")
		when (component) {
			// CameraManager
			is CameraManager -> {
				cameraManager = component
				component.addCallback(CameraManager.PROP_CAMERAS, cameraListChangedCallback)
				checkCameraList()
			}
			// CameraPreviewCover
			is CameraPreviewCover -> {
				component.addCallback(CameraPreviewCover.PROP_STATE, object : PropertyChangedCallback<CameraPreviewCover.State> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CameraPreviewCover.State>, args: PropertyChangeEventArgs<CameraPreviewCover.State>) {
						onCameraPreviewCoverStateChanged(args.newValue)
					}
				})
				cameraPreviewCover = component
			}
			// CaptureModeManager
		   is CaptureModeManager -> {
				captureModeManager = component
				component.addCallback(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, object : PropertyChangedCallback<CaptureModeManager.CaptureModeSwitchState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModeManager.CaptureModeSwitchState>, args: PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) {
						onCaptureModeSwitchStateChanged(args.newValue)
					}
				})
			}
			// LocationManager
			is LocationManager -> {
				locationManager = component
				requestLocationPermissions()
			}
			// PhotoCaptureController
			is PhotoCaptureController -> {
				component.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
						checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
					}
				})
				// The ready state is re-evaluated right away, as well as on every capture state
				// change.
				checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
			}
			// ResolutionManager
			is ResolutionManager -> {
				val callback = object : PropertyChangedCallback<Resolution?> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Resolution?>, args: PropertyChangeEventArgs<Resolution?>) {
						requestSelectingCameraPreviewResolution()
					}
				}
				// A change to either preview resolution re-selects the preview resolution, which
				// is refused while the preview is active.
				component.addCallback(ResolutionManager.PROP_PHOTO_PREVIEW_RESOLUTION, callback)
				component.addCallback(ResolutionManager.PROP_VIDEO_PREVIEW_RESOLUTION, callback)
				resolutionManager = component
			}
			// VideoCaptureController
			is VideoCaptureController -> {
				component.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
						checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
					}
				})
				checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
			}
			// Viewfinder
			is Viewfinder -> {
				component.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, object : PropertyChangedCallback<Any?> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Any?>, args: PropertyChangeEventArgs<Any?>) {
						onCameraPreviewOutputTargetChanged(args.newValue)
					}
				})
				viewfinder = component
				// notify target changed because viewfinder might have target already
				component.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET)?.let { onCameraPreviewOutputTargetChanged(it) }
			}
		}

		// check state
		if (requiredComponentSearchingHandles.isEmpty()) {
			// Any arrival can complete the set; opening the camera is requested only when no
			// required search is pending.
			Log.w(TAG, "onRequiredComponentFound() - Found all components")
			requestOpeningCamera()
		}
	}

	// Called when activity resumed.
	override fun onResume() {
		// dump information
		val packageInfo = this.packageManager.getPackageInfo(this.packageName, 0)
		if (packageInfo != null) {
			Log.d(TAG, "onResume() - Camera version: ${packageInfo.versionName} (${packageInfo.longVersionCode})")
		}

		// clear pausing state
		when(state){
			// A resume that arrives while pausing first completes the pending preview stop with
			// timeout -1, before super.onResume.
			BaseActivity.State.PAUSING, BaseActivity.State.PAUSED -> {
				Log.w(TAG, "onResume() - Try completing stopping camera preview")
				stopCameraPreview(-1)
			}
			else -> {}
		}
		super.onResume()
		if (isNeedScreenOn) {
			Log.v(TAG, "onResume() - open camera by black gesture")
			// Turns the screen on when the need_screen_on extra asked for it.
			setTurnScreenOn(true)
		}
		// Multi-window mode finishes the activity and skips the rest of resume.
		if (checkMultiWindowMode())
			return

		// The permission dialog request runs after 100 ms
		// (DELAY_REQUEST_HYDROGEN_SPECIFIC_PERMISSION).
		requestHydrogenPermissionOperation.reschedule(100)

		// request location permissions
		requestLocationPermissions()

		// reset idle timer
		resetIdleTimer()

		// wait for camera list
		if(get(OnePlusCamera.PROP_CAMERA_LIST).isEmpty()) {
			Log.w(TAG, "onResume() - Waiting for camera list")
			// With an empty camera list, the 3000 ms finish timeout restarts.
			timeoutWaitingForCameraListOperation.reschedule(3000)
		}

		// open camera
		closeAllCamerasOperation.cancel()
		// Cancels the close scheduled by onPause before requesting opening, so a quick pause and
		// resume keeps the camera open.
		requestOpeningCamera()

		// start camera preview
		stopCameraPreviewWhenPausingOperation.cancel()
		requestStartingCameraPreview()

		// enable display effect after resuming
		enableDisplayEffectOperation.schedule(if (isBackFromGalleryAllies1) 2000 else 0)
		isBackFromGalleryAllies1 = false

		// update UI
		scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)
		scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE or UI_UPDATE_FLAG_ORIENTATION_LISTENER)

		// invalidate free space of storage
		fileManager?.let {
			it.internalStorage.invalidateFreeSpace()
			it.get(FileManager.PROP_EXTERNAL_STORAGE_LIST).forEach { storage ->
				storage.invalidateFreeSpace()
			}
		}

		// check ready to capture
		checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
		// The temporary wake lock from onPause is no longer needed.
		releaseWakeLockOperation.cancel()
		acquireWakeLockHandle.close()
	}

	// Called when rotation changes.
	@AccessOnDependencyThread
	protected open fun onRotationChanged(prevRotation: Rotation, newRotation: Rotation) {
		// Refreshes the system UI and pushes the new rotation to the camera's capture rotation.
		Log.d(TAG, "onRotationChanged() - $prevRotation -> $newRotation")

		// update UI
		scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)

		// update capture rotation
		camera?.set(Camera.PROP_CAPTURE_ROTATION, newRotation)
	}

	// Called when rotation is changing.
	@AccessOnDependencyThread
	protected open fun onRotationChanging(prevRotation: Rotation, newRotation: Rotation) {
		// Uses forceUpdateUI, where onRotationChanged uses scheduleUpdateUI.
		Log.d(TAG, "onRotationChanging() - $prevRotation -> $newRotation")

		// update UI
		forceUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)
	}

	// Called when activity started.
	override fun onStart() {
		setReadOnly(OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS, false)
		super.onStart()
		// ACTION_STARTED here and ACTION_STOPPED in onStop are sent from the broadcast thread.
		// onStart then re-checks window rotation and may ask the cleaner to free memory.
		broadcastDispatcher.post { globalContext.sendBroadcast(Intent(ACTION_STARTED)) }

		// check window rotation
		checkWindowRotation()

		// check whether it need to show dialog to disabling athena
		notifyAthena(this)
	}

	// Called when activity stopped.
	override fun onStop() {
		// cancel operations
		checkWindowRotationOperation.cancel()
		// Runs the timed preview stop now instead of waiting for its schedule.
		stopCameraPreviewWhenPausingOperation()
		super.onStop()
		broadcastDispatcher.post { globalContext.sendBroadcast(Intent(ACTION_STOPPED)) }
		// reset to normal start if it is not in service mode and secure mode
		if (!isServiceMode && !isSecureMode && requiredPermissions.isNullOrEmpty()) {
			// Normal sessions with no missing permissions forget the launch action, so the next
			// return starts in NORMAL mode. Service and secure sessions keep theirs.
			intent?.action = null
			setReadOnly(OnePlusCamera.PROP_START_MODE, OnePlusCamera.StartMode.NORMAL)
		}
	}

	// Called when system UI visibilities change.
	@AccessOnDependencyThread
	protected open fun onSystemUIVisibilitiesChanged(visibilities: Int) {
		if (visibilities == View.SYSTEM_UI_FLAG_VISIBLE) {
			// When the system bars appear, the time is recorded and the UI refreshes after 3000
			// ms. By then updateSystemUI's 3000 ms window has passed, so the status bar hides
			// again.
			statusBarShownTime = SystemClock.elapsedRealtime()
			hideStatusBarOperation.reschedule(DispatcherPriority.DEFAULT, 3000)
		}
		else
			hideStatusBarOperation.cancel()
		if (FEATURE_DUMP_SYSTEM_UI_FLAGS.isTrue)
			Log.w(TAG, "onSystemUIVisibilitiesChanged() - Visibilities : $visibilities")
	}
	
	// Called when timeout waiting for camera list.
	@AccessOnDependencyThread
	private fun onTimeoutWaitingForCameraList() {
		// If the camera list does not arrive in time the activity finishes, unless a permission
		// dialog of either kind is showing.
		if (permissionRequirementDialog == null && fragmentManager?.findFragmentByTag("RequestHydrogenPermission") == null) {
			Log.e(TAG, "onTimeoutWaitingForCameraList()")
			finish()
		}
	}

	////////////////////////////////////////////////////////////////
	// Touch hooks
	////////////////////////////////////////////////////////////////
	// Called to process touch screen events.
	@AccessOnDependencyThread
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		// check event
		if (event == null)
			return false
		
		// Filter events
		when (event.action) {
			// Keeps gestures consistent: a second DOWN before UP or CANCEL is dropped, and so is
			// any other event without a preceding DOWN.
			MotionEvent.ACTION_DOWN -> {
				if (isTouchDownEventHandled) {
					Log.w(TAG, "onTouchEvent() - Duplicate down event")
					return false
				}
				isTouchDownEventHandled = true
			}
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
				if (!isTouchDownEventHandled) {
					Log.w(TAG, "onTouchEvent() - Ignore because of no down event")
					return false
				}
				isTouchDownEventHandled = false
			}
			else -> {
				if (!isTouchDownEventHandled) {
					Log.w(TAG, "onTouchEvent() - Ignore because of no down event")
					return false
				}
			}
		}
		
		// raise event
		MotionEventArgs.obtain(event).let {
			if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
				Log.t(TAG, "onTouchEvent()")
			// Listeners get a pooled MotionEventArgs that is recycled right after raise returns,
			// so they cannot keep it.
			raise(OnePlusCamera.EVENT_TOUCH, it)
			it.recycle()
		}
		// Always false, whether or not listeners reacted to the event.
		return false
	}

	// Update UI.
	override fun onUpdateUI(updateFlags: Long) {
		// Each flag set by scheduleUpdateUI selects one updater; the base class then gets the same
		// mask.
		if ((updateFlags and UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE) != 0L)
			updateCameraPreviewStateDebugItem()
		if ((updateFlags and UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE) != 0L)
			updatePhotoCaptureStateStateDebugItem()

		if ((updateFlags and UI_UPDATE_FLAG_GYROSCOPE) != 0L)
			updateGyroscope()
		if ((updateFlags and UI_UPDATE_FLAG_ORIENTATION_LISTENER) != 0L)
			updateOrientationListener()
		if ((updateFlags and UI_UPDATE_FLAG_SYSTEM_UI) != 0L)
			updateSystemUI()
		super.onUpdateUI(updateFlags)
	}


	////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////
	
	
	// Open camera.
	private fun openCamera(): Boolean {
		// check state
		if (!checkCanOpenCamera(true, true))
			// Checks with token acquisition enabled. Without an acquired token this returns false,
			// and the token callback requests opening again later.
			return false
		
		// get camera
		val camera = camera ?: return false
		val cameraToken = cameraAccessTokenHandles[camera] ?: return false
		
		// check camera state
		when (camera.get(Camera.PROP_STATE)) {
			// Opening or already open counts as success. States other than CLOSED fail and wait
			// for the next state callback.
			Camera.State.OPENED, Camera.State.OPENING -> return true
			Camera.State.CLOSED -> {}
			else -> {
				Log.w(TAG, "openCamera() - Cannot open camera because of camera state : ${camera.get(Camera.PROP_STATE)}")
				return false
			}
		}

		// open camera
		if (!camera.open(cameraToken)) {
			Log.e(TAG, "openCamera() - Failed to open camera $camera")
			return false
		}
		
		// send broadcast for starting pin hole
		if (camera.isFrontCamera && Device.isSupportedOS1()) {
			// The pinhole broadcast needs the screen-hole system property, whose key is built from
			// the four-character prefix.
			if (!Device.getSystemProperty("ro.$PREFIX_ALLIES1.screenhole.positon").isNullOrEmpty())
				broadcastDispatcher.post { sendBroadcast(Intent(ACTION_START_PINHOLE)) }
		}
		return true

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


    // Requested content Uri for photo/video capturing.
    @Volatile var requestedOutputContentUri: Uri? = null
        private set


    // Perform required operations for suspending all camera preview activities.
    // This method should only be called during transaction of suspending camera preview.
    @AccessOnDependencyThread
    private fun performCameraPreviewSuspendingActions()
    {
        // check state
        if (cameraPreviewSuspendHandles.isEmpty())
            // Actions run only after the preview is stopped (UNAVAILABLE, PREPARING or READY). For
            // a preview that has started before, with covers in use, the cover must also have no
            // state or be in PREPARE_CLOSING, OPENING or OPENED.
            return
        val previewState = get<OperationState>(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) ?: return
        when (previewState)
        {
            OperationState.UNAVAILABLE,
            OperationState.PREPARING,
            OperationState.READY ->
            {
                if (FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse && this.camera != null && !this.isFirstStartingCameraPreview)
                {
                    when (cameraPreviewCover?.get(CameraPreviewCover.PROP_STATE))
                    {
                        null ->
                        {
                            // no cover state to wait for
                        }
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
        // Iterates over a copy because finished handles are removed inside the loop. IN_PROGRESS
        // handles stay until their owner closes them, which calls resumeCameraPreview.
        for (handle in cameraPreviewSuspendHandles.toTypedArray())
        {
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
                    handle.complete()
                    cameraPreviewSuspendHandles.remove(handle)
                }
            }
        }
        if (cameraPreviewSuspendHandles.isEmpty())
        {
            Log.v(TAG, "performCameraPreviewSuspendingActions() - All suspending requests cleared")
            // With nothing left pending, the preview may start.
            requestStartingCameraPreview()
        }
        else
            Log.w(TAG, "performCameraPreviewSuspendingActions() - ${cameraPreviewSuspendHandles.size} suspending requests remained")
    }


    /**
     * Get [PhotoCaptureController].
     */
    final override val photoCaptureController get() = this.internalPhotoCaptureController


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
        // The capture UI is a ViewStub inflated once, either when the preview reaches STARTED or
        // after the configured delay. The ready property prevents a second inflate, and the
        // gyroscope update follows because it waits for this property.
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
        this.verifyAccess()
        // switchToNextCamera consults filters with FLAG_SELECT_NEXT_CAMERA; closing the handle
        // unregisters the filter.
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
        // Stale handles and handles that are not the last one do not release the lock.
        if (!this.acquireWakeLockHandles.remove(handle))
            return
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
        this.verifyAccess()
        // Later registrations are asked after earlier ones in onKeyDown and onKeyUp.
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
            // Skipped when launched as a voice interaction root.
            Log.w(TAG, "requestLocationPermissions() - Voice root, skip")
            return
        }

        // get Location Manager
        val locationManager = this.locationManager ?: return
        val isSavingLocationOn = locationManager.isSavingLocationOn
        // An unset saving preference is initialised from FEATURE_ENABLE_BY_DEFAULT and stored.
        val saveLocation: Boolean = isSavingLocationOn ?: run {
            val isFeatureEnabled = LocationManager.FEATURE_ENABLE_BY_DEFAULT.isTrue
            locationManager.isSavingLocationOn = isFeatureEnabled
            return@run isFeatureEnabled
        }
        // Location is requested only after the application-level specific permission is granted
        // and while the basic-function flag is not set. It is also skipped when not running, while
        // the location dialog shows, and in secure mode. 2001 is
        // REQUEST_CODE_LOCATION_PERMISSIONS.
        if (!this.application[OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED])
            return
        if (this.application[OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED])
            return
        if (locationManager.isLocationPermissionGranted)
            return

        // check running state
        if (!this.isRunning)
            return

        // check existing UI
        this.locationRequirementDialog?.let{
            if (it.isShowing)
                return
        }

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
        // A granted application-level permission moves on to the system permissions. The
        // basic-function flag or a non-running activity stops here. Otherwise the non-cancelable
        // consent dialog is shown once, detected by its fragment tag.
        if (this.application[OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED])
        {
            this.requestRequiredPermissions()
            return
        }
        if (this.application[OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED])
            return
        if (!this.isRunning)
            return

        val fm = this.fragmentManager
        if (fm != null && fm.findFragmentByTag("RequestHydrogenPermission") == null)
        {
            val fragment = HydrogenSpecificPermissionDialogFragment()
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
        // Only valid during dispatchTouchEvent. The flag makes that dispatch also call
        // onTouchEvent after a view handled the event.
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
        // Schedules openCamera at SEND priority unless opening is suspended; resumeCameraOpening
        // retries when the last suspension closes.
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

        // Secure mode shows the finishing dialog instead of the system request. With nothing
        // missing, an empty camera list is refreshed and location permission is requested. 2000 is
        // REQUEST_CODE_REQUIRED_PERMISSIONS.
        val permissions = this.getRequiredPermissions()
        if (permissions.isNotEmpty()) {
            if (isSecureMode) {
                showPermissionRequirementDialog()
            } else {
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
        // The resolution can change only while the preview is inactive; the media type switch and
        // suspension completion call this after stopping the preview.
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
        // Pending suspensions block starting, and releasing the last one calls this again.
        if (cameraPreviewSuspendHandles.isNotEmpty())
        {
            Log.w(TAG, "requestStartingCameraPreview() - Remains ${cameraPreviewSuspendHandles.size} suspending handle(s)")
            if (FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST.isTrue)
                Log.printShortStackTrace(TAG)
            return false
        }

        // schedule operation
        if (FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST.isFalse)
            // Only schedules; startCameraPreview repeats every check when it runs.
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
        return true
    }


    /**
     * Remove settings.
     */
    @AccessOnDependencyThread
    private fun removeSettings(handle: SettingsHandle)
    {
        this.verifyAccess()
        // Only removing the newest handle changes PROP_SETTINGS, to the next newest entry.
        // Removing the last remaining handle finishes the activity.
        if (this.settingsHandles.isEmpty())
            return
        val isLastSettings = this.settingsHandles.last() === handle
        if(this.settingsHandles.remove(handle) && isLastSettings)
        {
            if(this.settingsHandles.isNotEmpty())
                this.setReadOnly(OnePlusCamera.PROP_SETTINGS, this.settingsHandles.last().settings)
            else
            {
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
        // Every key and touch event restarts the 120000 ms idle timer, and leaving idle restores
        // keep-screen-on.
        if (!this[PROP_IS_RUNNING])
            return
        idleOperation.reschedule(MAX_IDLE_TIME)
        if (this[OnePlusCamera.PROP_IS_IDLE])
        {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            this.setReadOnly(OnePlusCamera.PROP_IS_IDLE, false)
        }
    }
    // Hint.
    private var simpleHint: SimpleHint? = null
    // Resume opening camera once all suspend handles are closed.
    @AccessOnDependencyThread
    private fun resumeCameraOpening(handle: CameraOpeningSuspendHandle) {
        this.verifyAccess()
        // Stale handles do nothing; opening is requested again only when the list empties.
        if (!this.cameraOpeningSuspendHandles.remove(handle))
            return
        if (FEATURE_TRACK_CAMERA_OPEN_SUSPENDING.isTrue) {
            Log.t(TAG, "resumeCameraOpening() - Remove handle $handle, total ${this.cameraOpeningSuspendHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        }
        if (!this.cameraOpeningSuspendHandles.isEmpty())
            return
        Log.w(TAG, "resumeCameraOpening()")
        this.requestOpeningCamera()
    }


    // Resume starting camera preview once all suspend handles are closed.
    @AccessOnDependencyThread
    private fun resumeCameraPreview(handle: CameraPreviewSuspendHandle) {
        this.verifyAccess()
        // Mirrors resumeCameraOpening for preview suspension handles.
        if (!this.cameraPreviewSuspendHandles.remove(handle))
            return
        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
            Log.t(TAG, "resumeCameraPreview() - Remove $handle, ${this.cameraPreviewSuspendHandles.size} remains")
            Log.printShortStackTrace(TAG)
        }
        if (!this.cameraPreviewSuspendHandles.isEmpty())
            return
        Log.v(TAG, "resumeCameraPreview()")
        this.requestStartingCameraPreview()
    }


    /**
     * Rotate window to given orientation.
     * @param rotation Window rotation.
     * Check window rotation is changed.
     */
    @AccessOnDependencyThread
    private fun rotateTo(rotation: Rotation) {
        // check parameter
        if (rotation == this.targetWindowRotation)
            // Nothing happens when the target is unchanged, or for INVERSE_PORTRAIT while that
            // feature is off.
            return
        if (rotation == Rotation.INVERSE_PORTRAIT && FEATURE_ENABLE_INVERSE_PORTRAIT.isFalse)
            return

        // indicate is in changing rotation property
        this.setReadOnly(OnePlusCamera.PROP_IS_CHANGING_ROTATION, true)

        // notify
        val prevRotation = this.targetWindowRotation
        this.targetWindowRotation = rotation
        // The target is updated before the window request, and checkWindowRotation then compares
        // the display against it.
        this.onRotationChanging(prevRotation!!, rotation)

        // change window rotation
        if (this.isWindowRotationChangeEnabled) {
            // The rotation is mapped to a requested orientation only when window rotation is
            // enabled; otherwise checkWindowRotation applies the target to the UI rotation at
            // once.
            this.setRequestedOrientation(when (rotation) {
                Rotation.LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Rotation.INVERSE_LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Rotation.INVERSE_PORTRAIT -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            })
        }
        this.checkWindowRotation()
    }


    /**
     * Select appropiate resolution for camera preview.
     * @return True if setting up camera preview resolution successfully, false otherwise.
     * Start camera preview.
     */
    @AccessOnDependencyThread
    private fun selectCameraPreviewResolution(): Boolean {
        // check state
        when (this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)) {
            // Refused while the preview is starting, running or failed.
            OperationState.STARTING, OperationState.STARTED, OperationState.ERROR -> {
                Log.e(TAG, "selectCameraPreviewResolution() - Invalid camera preview state : ${this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)}")
                return false
            }
            else -> {
            }
        }

        // check whether camera preview should be started or not
        if (!this.isFirstStartingCameraPreview) {
            // After the first preview, selection waits while the cover is not visible, unless
            // covers are skipped. It returns false, and a later request repeats it.
            if (this.cameraPreviewCover?.isVisible == false && FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse)
                return false
        }

        // get camera preview resolution
        var resolution: Resolution? = null
        when (this.get(OnePlusCamera.PROP_MEDIA_TYPE)) {
            MediaType.PHOTO -> resolution = this.resolutionManager?.get(ResolutionManager.PROP_PHOTO_PREVIEW_RESOLUTION)
            MediaType.VIDEO -> resolution = this.resolutionManager?.get(ResolutionManager.PROP_VIDEO_PREVIEW_RESOLUTION)
            else -> Log.e(TAG, "selectCameraPreviewResolution() - Unsupported media type : ${this.get(OnePlusCamera.PROP_MEDIA_TYPE)}")
        }
        if (resolution == null)
            // A missing resolution is stored as Resolution.INVALID and the method returns false,
            // but the start request below is still issued.
            resolution = Resolution.INVALID

        // set to property
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_RESOLUTION, resolution)

        // start camera preview
        this.requestStartingCameraPreview()

        // complete
        return resolution.isValid
    }


    // Show toast.
    @AccessOnDependencyThread
    override fun showToast(text: CharSequence, flags: Int): Handle {
        // verify access
        this.verifyAccess()

        // show toast
        val handle: Handle
        // In-app toasts reuse one SimpleHint, added to the top hint panel as soon as the panel is
        // found. A new toast completes the previous handle and restarts the 3000 ms hide timer.
        // System toasts use a platform Toast whose handle cancels it.
        if (0 == (flags and OnePlusCamera.FLAG_SYSTEM_TOAST)) {
            // show Hint
            this.toastHandle?.complete()
            val simpleHint = this.simpleHint ?: SimpleHint(this@CameraActivity, Hint.Role.TEMPORARY).also {
                this.simpleHint = it
                val isImmediate = this.findComponent(TopHintPanel::class.java) != null
                this.findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java) { topHintPanel ->
                    if (isImmediate)
                        it.addTo(topHintPanel)
                    else
                        it.addTo(topHintPanel, true)
                }
            }
            simpleHint.text = text
            simpleHint.open(true)
            this.hideToastOperation.reschedule(3000)
            this.toastHandle = ToastHandle()
            handle = this.toastHandle!!
        }
        else {
            val sysToast = Toast.makeText(this, text, Toast.LENGTH_LONG)
            sysToast.show()
            handle = SimpleHandle("SystemToast", { _: Handle ->
                sysToast.cancel()
            })
        }

        // complete
        return handle
    }


    /**
     * Start camera preview.
     * @return True if starting camera preview successfully, false otherwise.
     */
    @AccessOnDependencyThread
    private fun startCameraPreview(): Boolean {
        // wait until camera preview resolution selection finished
        if (this.selectCameraPreviewResolutionOperation.isScheduled) {
            // A pending resolution selection runs first and requests starting again afterwards.
            Log.w(TAG, "startCameraPreview() - Waiting for camera preview resolution selection")
            return false
        }

        // check state
        if (!this.checkCanStartCameraPreview())
            return false

        // start camera preview
        this.camera?.also { camera ->
            // check state
            if (camera.isPreviewActive)
                return true
            Log.v(TAG, "startCameraPreview()")

            // init preview params
            val resolution = this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_RESOLUTION)
            val previewParams = Camera.PreviewParams()
            // The size comes from PROP_CAMERA_PREVIEW_RESOLUTION and the surface from the
            // viewfinder's current output target.
            previewParams.size = Size(resolution.width, resolution.height)
            previewParams.target = this.viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET)

            // set rotation
            previewParams.targetRotation = 90

            // check camcorder
            val camcorderBindingHandle = this.camcorderBindingHandle
            val camcorder = camcorderBindingHandle?.camcorder

            // set to camera and camcorder
            val photoResolution = this.resolutionManager?.get(ResolutionManager.PROP_PHOTO_RESOLUTION)
            // The picture size is taken from the photo resolution, or null when that resolution is
            // missing or invalid.
            camera.set(Camera.PROP_REQUESTED_PICTURE_SIZE,
                    if (photoResolution?.isValid == true)
                        Size(photoResolution.width, photoResolution.height)
                    else {
                        Log.w(TAG, "startCameraPreview() - No photo resolution")
                        null
                    })
            // With a bound camcorder, video size, capture rate and frame rate are applied before
            // the preview starts, the maximum duration is recomputed, and a camera-start broadcast
            // is sent.
            if (camcorder != null) {
                val videoResolution = this.resolutionManager?.get(ResolutionManager.PROP_VIDEO_RESOLUTION)
                if (videoResolution?.isValid == true) {
                    camcorder.videoSize = Size(videoResolution.width, videoResolution.height)
                    camcorder.captureRate = videoResolution.captureRate
                    camcorder.videoFrameRate = videoResolution.videoFrameRate
                    camcorder.calculateMaxDuration()
                }
                else
                    Log.w(TAG, "startCameraPreview() - No video resolution")
                this.broadcastDispatcher.post {
                    this.sendBroadcast(Intent("com.ixlalor.camera.ACTION_CAMERA_START"))
                }
            }

            // start camera preview
            this.isFirstStartingCameraPreview = false
            if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && !this.cameraPreviewStartingCheckPoint.isChecked)
                this.cameraPreviewStartingCheckPoint.check { checkPoint ->
                    checkPoint.logDuration(TAG, this@CameraActivity.cameraOpenedCheckPoint)
                    checkPoint.logDuration(TAG, this@CameraActivity.launchCheckPoint)
                }
            val hasPreview = camera.startPreview(previewParams)

            // setup other components
            if (!this.areNormalComponentsCreated) {
                // NORMAL components and the capture UI layout are scheduled with their feature
                // delays; onCameraPreviewStateChanged runs them at STARTED if they are still
                // pending.
                this.createNormalComponentsOperation.schedule(DispatcherPriority.SEND, FEATURE_DELAY_CREATE_NORMAL_COMPONENT.getLong().coerceAtLeast(0))
            }
            if (!this.get(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY))
                this.readyCaptureUILayoutOperation.schedule(DispatcherPriority.SEND, FEATURE_DELAY_READY_CAPTURE_UI_LAYOUT.getLong().coerceAtLeast(0))

            // stop method tracing
            if (this.isLaunchingMethodTracingStarted) {
                this.isLaunchingMethodTracingStarted = false
                // Tracing stops 500 ms after the first preview start.
                this.dispatcher.post(500) {
                    Log.w(TAG, "startCameraPreview() - Stop method tracing for launching")
                    try {
                        Debug.stopMethodTracing()
                    }
                    catch (ex: Throwable) {
                    }
                }
            }

            // complete
            return hasPreview
        }
        return false
    }


    // Start sensor thread.
    @AccessOnDependencyThread
    private fun startSensorThread() {
        // Double-checked locking on the class, so all activities share one sensor thread.
        if (sensorThread != null)
            return
        synchronized(CameraActivity::class.java) {
            if (sensorThread == null) {
                Log.w(TAG, "startSensorThread()")
                val thread = HandlerThread("Camera sensor thread")
                thread.start()
                sensorThread = thread
            }
        }
    }


    // Start setting activity.
    @AccessOnDependencyThread
    override fun startSettingsActivity(flags: Int): Boolean {
        this.verifyAccess()
        if (!this.get(BaseActivity.PROP_IS_RUNNING)) {
            Log.w(TAG, "startSettingsActivity() - Activity is not running")
            return false
        }

        // prepare intent
        val intent = Intent()
        intent.component = ComponentName(this@CameraActivity, SettingsActivity::class.java)
        intent.putExtra("isDebugMode", this.isDebugMode)
        intent.putExtra("isFactoryMode", this.isFactoryMode)
        // Listeners of EVENT_STARTING_SETTINGS_ACTIVITY receive the intent before it starts. The
        // result returns as request 1000.
        this.raise(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, IntentEventArgs(intent))

        // start activity
        return try {
            this.startActivityForResult(intent, 1000)
            true
        }
        catch (ex: Throwable) {
            Log.e(TAG, "startSettingsActivity() - Failed to start activity", ex)
            false
        }
    }


    // Stop camera preview.
    @AccessOnDependencyThread
    private fun stopCameraPreview(timeoutMillis: Long = 0) {
        // cancel starting camera
        this.startCameraPreviewOperation.cancel()

        // stop camera preview
        this.camera?.also {camera ->
            if (camera.isPreviewActive)
                Log.v(TAG, "stopCameraPreview()")
            // Every stop cancels a pending start and disables capture UI again, with one handle at
            // a time, until the next frame arrives.
            if (!this.cameraPreviewStoppedCUDHandle.isValid)
                this.cameraPreviewStoppedCUDHandle = this.disableCaptureUI("CameraPreviewStopped")
            camera.stopPreview(timeoutMillis)
        } ?: run {
            Log.w(TAG, "stopCameraPreview() - No camera")
        }
    }
    /**
     * Camera opening is suspended while this list is non-empty.
     */
    private val cameraOpeningSuspendHandles = ArrayList<CameraOpeningSuspendHandle>()
    // Suspend request of CameraActivity.
    @AccessOnDependencyThread
    override fun suspendCameraOpening(): Handle {
        verifyAccess()

        // make sure camera is not opened
        val camera = this.camera
        // Refused once the camera is opening or open.
        if (camera != null && camera.isOpeningOrOpened) {
            Log.w(TAG, "suspendCameraOpening() - Cannot suspend camera after camera is opening or opened")
            return Handle.INVALID
        }

        // Create handle
        val handle = CameraOpeningSuspendHandle()
        this.cameraOpeningSuspendHandles.add(handle)

        // Show logs
        if (FEATURE_TRACK_CAMERA_OPEN_SUSPENDING.isTrue) {
            Log.t(TAG, "suspendCameraOpening() - Create handle $handle, total ${this.cameraOpeningSuspendHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        } else if (this.cameraOpeningSuspendHandles.size == 1){
            Log.w(TAG, "suspendCameraOpening() - Suspend camera opening")
        }

        // Complete
        return handle
    }

    /**
     * Suspension has two phases. First the cover is shown, if a camera exists, a preview has
     * started before and covers are used, and the preview is stopped. Then
     * completeSuspendingCameraPreview runs the handle's action once stopped and covered. SUCCEEDED
     * or an unexpected result releases the handle, while IN_PROGRESS keeps it until the caller
     * closes it.
     */
    @AccessOnDependencyThread
    override fun suspendCameraPreview(action: () -> OperationResult): Handle {
        verifyAccess()

        // Create handle.
        val handle = CameraPreviewSuspendHandle(action)
        this.cameraPreviewSuspendHandles.add(handle)

        // Log.
        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
            Log.t(TAG, "suspendCameraPreview() - Create handle $handle, total ${this.cameraPreviewSuspendHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        }

        // Show camera preview cover.
        val cameraPreviewCover = this.cameraPreviewCover
        if (this.camera == null) {
            Log.w(TAG, "suspendCameraPreview() - No need to show preview cover because of no camera")
            // With no camera, on the first start, or with no cover, completion is posted at SEND
            // priority instead of waiting for cover callbacks.
            this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)
        } else if (isFirstStartingCameraPreview) {
            Log.w(TAG, "suspendCameraPreview() - No need to show preview cover because it is first time starting camera preview")
            this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)
        } else if (cameraPreviewCover != null && FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse) {
            if (this.cameraPreviewCoverHandle.isInvalid) {
                Log.v(TAG, "suspendCameraPreview() - Show camera preview cover")
                // One cover handle serves all concurrent suspensions.
                this.cameraPreviewCoverHandle = cameraPreviewCover.show()
            } else
                Log.v(TAG, "suspendCameraPreview() - Already shown camera preview cover")
        } else {
            Log.v(TAG, "suspendCameraPreview() - No camera preview cover to show")
            this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)
        }

        // Stop camera preview if possible.
        run stopPreview@{
            // An already stopped preview only needs completion. While the cover is
            // PREPARE_OPENING, the stop waits for the OPENING callback, which stops the preview
            // itself. Any other state stops the preview now without waiting.
            when (this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)) {
                OperationState.UNAVAILABLE,
                OperationState.PREPARING,
                OperationState.READY -> {
                    // Log.
                    if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
                        Log.t(TAG, "suspendCameraPreview() - Camera preview is already stopped")
                    }

                    // Complete to suspend camera preview.
                    this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)

                    // Ready for suspending.
                    return@stopPreview
                }
                else -> {
                    run {
                        if(FEATURE_SKIP_CAMERA_PREVIEW_COVER.isTrue) return@run
                        val coverState = this.cameraPreviewCover?.get(CameraPreviewCover.PROP_STATE)
                        when (coverState) {
                            CameraPreviewCover.State.PREPARE_OPENING -> {
                                // Log.
                                if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
                                    Log.t(TAG, "suspendCameraPreview() - Waiting for camera preview cover opening to stop camera preview")
                                }

                                // Wait for camera preview cover opening.
                                return@stopPreview
                            }
                            else -> {}
                        }
                        // Log.
                        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
                            Log.t(TAG, "suspendCameraPreview() - Can stop camera preview now")
                        }                    }
                }
            }

            // Stop camera preview.
            Log.w(TAG, "suspendCameraPreview() - Stop preview")
            this.stopCameraPreview(0L)
        }

        // Complete.
        return handle
    }

    // Switch debug mode.
    @AccessOnDependencyThread
    private fun switchDebugMode(intent: Intent?) {
        // Debug builds are always in debug mode. Otherwise the intent needs isDebugMode set to
        // true and a debugModePasscode that the native check accepts. Each call sets the property,
        // so a new intent without the extra turns debug mode off.
        this.setReadOnly(OnePlusCamera.PROP_IS_DEBUG_MODE,
                this.application.isDebugBuild || run {
                    // check extra
                    if (intent == null)
                        return@run false
                    val intentExtras = intent.extras
                    if (intentExtras == null || !intentExtras.getBoolean("isDebugMode", false))
                        return@run false

                    // get passcode
                    val passcode = intentExtras.getString("debugModePasscode")
                    if (passcode == null) {
                        Log.e(TAG, "switchDebugMode() - No passcode")
                        return@run false
                    }

                    // check passcode
                    if (!verifyDebugModePasscode(passcode)) {
                        Log.e(TAG, "switchDebugMode() - Incorrect passcode")
                        return@run false
                    }

                    // verified
                    return@run true
                }
        )
    }

    // Switch factory mode
    @AccessOnDependencyThread
    private fun switchFactoryMode(intent: Intent?) {
        try {
            // Set from the isFactoryMode extra on every create and new intent.
            this.setReadOnly(OnePlusCamera.PROP_IS_FACTORY_MODE,
                    intent?.getBooleanExtra("isFactoryMode", false) == true
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Switch to given camera.
    @AccessOnDependencyThread
    override fun switchToCamera(camera: Camera): Boolean {
        // check state
        verifyAccess()

        // check current camera
        val currentCamera = this.camera
        // The current camera, or the camera already being switched to, returns true at once.
        // Otherwise switching needs no camera lock and a stopped preview.
        if (currentCamera == camera) {
            Log.v(TAG, "switchToCamera() - Same as current camera")
            return true
        }

        // check camera to switch
        if (camera == this.get(OnePlusCamera.PROP_CAMERA_TO_SWITCH)) {
            Log.v(TAG, "switchToCamera() - Same camera to switch")
            return true
        }

        // check camera locked
        if (this.get(OnePlusCamera.PROP_IS_CAMERA_LOCKED)) {
            Log.w(TAG, "switchToCamera() - Camera has been locked")
            return false
        }

        // check camera preview state
        if (!this.isCameraPreviewStopped) {
            Log.w(TAG, "switchToCamera() - Must switching when camera preview is stopped")
            return false
        }

        // get camera list
        val cameraList = this.get(OnePlusCamera.PROP_CAMERA_LIST)
        if (cameraList.isEmpty()) {
            Log.e(TAG, "switchToCamera() - No camera list")
            return false
        }

        // check whether given camera is valid or not
        val index = cameraList.indexOf(camera)
        if (index < 0) {
            Log.e(TAG, "switchToCamera() - Unknown camera : $camera")
            return false
        }

        val bindingCamcorder = this.camcorderBindingHandle
        // The list's own instance is used from here on; the argument only has to be equal to it.
        val listCamera = cameraList[index]

        // Switch camera
        Log.w(TAG, "switchToCamera() - Switch to $listCamera ($camera)")
        // PROP_CAMERA_TO_SWITCH marks the switch in progress. If a listener reacting to the steps
        // below sets another target, the check after closing detects it.
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_TO_SWITCH, listCamera)

        // OneTrace
        val rawId = camera.rawId
        if (rawId != null)
            // The tracing values use the argument camera's raw id and lens type.
            eventTracker?.oneTrace("connected_camera_ids", rawId)

        val lensType = camera.lensType
        if (lensType != null)
            eventTracker?.oneTrace("active_camera_type", when(lensType) {
                CameraInfo.LensType.DEFAULT -> EventTracker.CaptureTypeOneTrace.DEFAULT.value
                CameraInfo.LensType.WIDE    -> EventTracker.CaptureTypeOneTrace.WIDE.value
                CameraInfo.LensType.TELE    -> EventTracker.CaptureTypeOneTrace.TELE.value
                CameraInfo.LensType.MULTIPLE-> EventTracker.CaptureTypeOneTrace.MULTIPLE.value
            })

        // close current camera
        if (currentCamera != null) {

            this.stopCameraPreview()
            Log.d(TAG, "switchToCamera() - Close current camera " + currentCamera)
            // The old camera is closed, and if it is already CLOSED its token is released here;
            // otherwise onCameraClosed releases it later.
            currentCamera.close()
            if (currentCamera.isFrontCamera && Device.isSupportedOS1()) {
                val pinholeInfo = Device.getSystemProperty("ro.$PREFIX_ALLIES1.screenhole.positon")
                if(pinholeInfo != null && pinholeInfo.isNotEmpty())
                    this.broadcastDispatcher.post {
                        this.sendBroadcast(Intent(CameraActivity.ACTION_STOP_PINHOLE))
                    }
            }

            // release camera directly
            if (currentCamera.get(Camera.PROP_STATE) == Camera.State.CLOSED) {
                val token = this.cameraAccessTokenHandles.remove(currentCamera)
                if (token.isValid) {
                    Log.w(TAG, "switchToCamera() - Release camera access token directly")
                    Handle.close(token)
                }
            }
        }

        // clear camcorder binding
        if (bindingCamcorder.isValid) {
            Log.w(TAG, "switchToCamera() - Unbind camcorder " + bindingCamcorder?.camcorder)
            // A camcorder binding belongs to the old camera, so it is completed and cleared.
            bindingCamcorder?.complete()
            if (this.camcorderBindingHandle === bindingCamcorder)
                this.camcorderBindingHandle = null
        }

        // If the pending target changed during the steps above, this call stops and still reports
        // success.
        if (this.get(OnePlusCamera.PROP_CAMERA_TO_SWITCH) != listCamera) {
            Log.w(TAG, "switchToCamera() - Switching to $listCamera has been interrupted")
            return true
        }

        // attach to new camera
        this.attachToCamera(listCamera)
        // The new camera gets callbacks attached, is published as PROP_CAMERA, has its states
        // copied in and receives the current rotation. Opening is requested only while running.
        this.setReadOnly(OnePlusCamera.PROP_CAMERA, listCamera)
        this.syncStatesFromCamera()
        this.syncStatesToCamera()

        // open camera after switching camera
        if (this.isRunning)
            this.requestOpeningCamera()

        // update debug item handle
        if (!this.cameraIdDebugItemHandle.isValid) {
            // The debug overlay item is created once and shows the camera's raw id in red.
            this.cameraIdDebugItemHandle = this.visualDebugView?.createItem(VisualDebugView.ItemPriority.HIGHEST)
        }
        this.cameraIdDebugItemHandle?.let {
            this.visualDebugView?.updateItem(it, "Camera ${camera.rawId}", -1f, Color.RED)
        }

        // Clears the pending marker now that the switch is complete.
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_TO_SWITCH, null)

        // complete
        return true
    }

    @AccessOnDependencyThread
    override fun switchToMediaType(mediaType: MediaType): Boolean {
        verifyAccess()
        // The media type changes only while the preview is stopped. setReadOnlyAndCheckFinalValue
        // failing means a listener changed it again, which is reported as interrupted. A
        // successful change re-selects the preview resolution for the new type.
        if(this.get(OnePlusCamera.PROP_MEDIA_TYPE) == mediaType) {
            return true
        }
        if(!this.isCameraPreviewStopped) {
            Log.e(TAG, "switchToMediaType() - Camera preview state is ${this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)}")
            return false
        }
        if(!this.setReadOnlyAndCheckFinalValue(OnePlusCamera.PROP_MEDIA_TYPE, mediaType)) {
            Log.w(TAG, "switchToMediaType() - Interrupted")
            return false
        }
        this.requestSelectingCameraPreviewResolution()
        return true
    }
	// (Visual debug feature only) Handle for camera preview state debug item.
	private var cameraPreviewStateDebugItemHandle:Handle? = null
	/**
	 * Chooses the next camera after the current one in list order whose lens facing is the current
	 * facing's next one (BACK when there is no camera) and that all filters accept. If none
	 * qualifies, the next camera of any facing that the filters accept is used. Factory mode skips
	 * the facing search.
	 */
	@AccessOnDependencyThread
	final override fun switchToNextCamera(): Boolean {
		this.verifyAccess()
		if (!this.isCameraPreviewStopped) {
			Log.e(TAG, "switchToNextCamera() - Camera preview state is ${this@CameraActivity[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE]}")
			return false
		}
		val cameraList = this[OnePlusCamera.PROP_CAMERA_LIST]
		val size = cameraList.size
		if (size <= 0) {
			Log.e(TAG, "switchToNextCamera() - Empty camera list")
			return false
		}
		val currentCamera = this.camera
		val currentCameraPos = if (currentCamera != null) cameraList.indexOf(currentCamera) else -1
		Log.d(TAG, "switchToNextCamera() - Current camera is $currentCamera at position $currentCameraPos")
		// get next LensFacing
		val lensFacing = currentCamera?.lensFacing?.nextLensFacing ?: CameraInfo.LensFacing.BACK
		// try to obtain first camera with the same LensFacing
		var nextCamera:Camera? = null
		if (!this.isFactoryMode) {
			run {
				var tryCount = 0
				// Example: with 4 cameras and the current one at position 1, positions 2, 3 and 0
				// are tried; with no current camera, positions 0 to 3. A single-camera list whose
				// only camera is current gets no tries.
				var nextCameraPos = (currentCameraPos + 1) % cameraList.size
				// Makes at most size - 1 tries, so the current camera's own slot is never reached
				// when the current camera is in the list; with no current camera every entry is
				// tried.
				while (tryCount < (if (currentCameraPos < 0) size else size - 1)) {
					try {
						// The finally block advances the position even when the filter loop
						// selects a camera and breaks out.
						val camera = cameraList[nextCameraPos] as Camera
						if (camera.lensFacing == lensFacing) {
							// check filter
							var selected = true
							for (handle in this.cameraFilterHandles) {
								if (!handle.filter(camera, OnePlusCamera.FLAG_SELECT_NEXT_CAMERA)) {
									selected = false
									break
								}
							}
							// camera is selected
							if (selected) {
								nextCamera = camera
								break
							}
						}
					} finally {
						// increase index
						++tryCount
						nextCameraPos = (nextCameraPos + 1) % cameraList.size
					}
				}
			}
		}
		// get first camera if we cannot find suitable camera with same LensFacing
		if (nextCamera == null) {
			// Fallback ignores lens facing but scans the same positions with the same number of
			// tries.
			var nextCameraPos = (currentCameraPos + 1) % cameraList.size
			for (tryCount in 0 until (if (currentCameraPos < 0) size else size - 1)) {
				try {
					val camera = cameraList[nextCameraPos] as Camera
					var selected = true
					for (handle in this.cameraFilterHandles) {
						if (!handle.filter(camera, OnePlusCamera.FLAG_SELECT_NEXT_CAMERA)) {
							selected = false
							break
						}
					}
					if (selected) {
						nextCamera = camera
						break
					}
				} finally {
					nextCameraPos = (nextCameraPos + 1) % cameraList.size
				}
			}
		}
		// switch camera
		if (nextCamera != null)
			return this.switchToCamera(nextCamera!!)
		Log.e(TAG, "switchToNextCamera() - No camera to switch")
		return false
	}
	
	
	// Synchronize state properties from camera
	@AccessOnDependencyThread
	private fun syncStatesFromCamera() {
		val camera = this.camera
		if (camera != null) {
			// With no camera, the states reset to CLOSED, UNAVAILABLE and not received.
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_STATE, camera[Camera.PROP_STATE])
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, camera[Camera.PROP_PREVIEW_STATE])
			this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, camera[Camera.PROP_IS_PREVIEW_RECEIVED])
		}
		else {
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_STATE, Camera.State.CLOSED)
			this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, OperationState.UNAVAILABLE)
			this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, false)
		}
	}
	
	
	// Synchronize state properties to camera
	@AccessOnDependencyThread
	private fun syncStatesToCamera() = this.camera?.set(Camera.PROP_CAPTURE_ROTATION, this[OnePlusCamera.PROP_ROTATION])
	
	
	// Track camera launch event.
	@AccessOnDependencyThread
	private fun trackCameraLaunchEvent(startMode:OnePlusCamera.StartMode) {
		// track event
		run {
			val data = Bundle()
			// start_mode groups start modes into selfie, bokeh, manual, video or photo. Source is
			// SERVICE for service modes, otherwise the launching source, or 0 when unset. Nothing
			// is logged while eventTracker is null; onCameraPreviewStateChanged calls this again
			// once the tracker is found.
			val startModeValue = when (startMode) {
				OnePlusCamera.StartMode.NORMAL_FRONT_PHOTO, OnePlusCamera.StartMode.SECURE_FRONT_PHOTO -> EventTracker.LaunchStartMode.SELFIE.value
				OnePlusCamera.StartMode.NORMAL_BOKEH, OnePlusCamera.StartMode.SECURE_BOKEH -> EventTracker.LaunchStartMode.BOKEH.value
				OnePlusCamera.StartMode.NORMAL_MANUAL -> EventTracker.LaunchStartMode.MANUAL.value
				OnePlusCamera.StartMode.NORMAL_VIDEO, OnePlusCamera.StartMode.SECURE_VIDEO, OnePlusCamera.StartMode.SERVICE_VIDEO -> EventTracker.LaunchStartMode.VIDEO.value
				else -> EventTracker.LaunchStartMode.PHOTO.value
			}
			data.putInt("start_mode", startModeValue)
			val sourceValue = if (this.isServiceMode)
				EventTracker.LaunchSource.SERVICE.value
			else when (this.get(OnePlusCamera.PROP_CAMERA_LAUNCHING_SOURCE)) {
				OnePlusCamera.LaunchingSource.NORMAL -> EventTracker.LaunchSource.NORMAL.value
				OnePlusCamera.LaunchingSource.WIGGLE -> EventTracker.LaunchSource.WIGGLE.value
				OnePlusCamera.LaunchingSource.POWER_KEY -> EventTracker.LaunchSource.POWER_KEY.value
				OnePlusCamera.LaunchingSource.GESTURE -> EventTracker.LaunchSource.GESTURE.value
				else -> 0
			}
			data.putInt("Source", sourceValue)
			this.eventTracker?.logEvent("camera.launch", data)
		}
		
		this.eventTracker?.oneTrace("capture_mode",
				when (startMode) {
					OnePlusCamera.StartMode.NORMAL_FRONT_PHOTO -> EventTracker.CaptureModeOneTrace.PHOTO.value
					OnePlusCamera.StartMode.NORMAL_MANUAL -> EventTracker.CaptureModeOneTrace.MANUAL.value
					OnePlusCamera.StartMode.NORMAL_VIDEO -> EventTracker.CaptureModeOneTrace.VIDEO.value
					OnePlusCamera.StartMode.NORMAL_BOKEH -> EventTracker.CaptureModeOneTrace.BOKEH.value
					OnePlusCamera.StartMode.SECURE_FRONT_PHOTO -> EventTracker.CaptureModeOneTrace.PHOTO.value
					OnePlusCamera.StartMode.SECURE_VIDEO -> EventTracker.CaptureModeOneTrace.VIDEO.value
					OnePlusCamera.StartMode.SECURE_BOKEH -> EventTracker.CaptureModeOneTrace.BOKEH.value
					OnePlusCamera.StartMode.SERVICE_VIDEO -> EventTracker.CaptureModeOneTrace.VIDEO.value
					else -> EventTracker.CaptureModeOneTrace.UNKNOWN.value
				}
		)
		this.camera?.rawId?.let { this.eventTracker?.oneTrace("connected_camera_ids", it) }
		this.camera?.lensType?.let { this.eventTracker?.oneTrace("active_camera_type", when (it) {
			CameraInfo.LensType.DEFAULT -> EventTracker.CaptureTypeOneTrace.DEFAULT.value
			CameraInfo.LensType.WIDE -> EventTracker.CaptureTypeOneTrace.WIDE.value
			CameraInfo.LensType.TELE -> EventTracker.CaptureTypeOneTrace.TELE.value
			CameraInfo.LensType.MULTIPLE -> EventTracker.CaptureTypeOneTrace.MULTIPLE.value
		}) }
	}
	
	
	// Unbind camcorder.
	@AccessOnDependencyThread
	private fun unbindCamcorder(handle:CamcorderBindingHandle) {
		this.verifyAccess()
		
		// check current status
		if (this.camcorderBindingHandle != handle)
			return
		
		// stop preview
		Log.w(TAG, "unbindCamcorder() - Unbind from ${handle.camcorder}")
		// The preview is stopped with the feature timeout before the binding is dropped, since a
		// video preview requires a binding.
		this.stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1L))
		
		// detach from current camcorder
		this.camcorderBindingHandle = null
		this.camcorder?.removeCallback(Camcorder.PROP_CAMCORDER_STATE, this.camcorderStateChangedCallback)
		
		// clear property
		this.setReadOnly(OnePlusCamera.PROP_CAMCORDER, null)
	}
	
	
	// Unlock current camera.
	@AccessOnDependencyThread
	private fun unlockCamera(handle:CameraLockHandle) {
		this.verifyAccess()
		
		// get handle
		if (!this.cameraLockHandles.remove(handle))
			return
		if (FEATURE_TRACK_CAMERA_LOCK.isTrue) {
			Log.t(TAG, "unlockCamera() - Unlock $handle, ${this.cameraLockHandles.size} handle(s) remain")
			Log.printShortStackTrace(TAG)
		}
		// The locked property stays true while other handles remain.
		if (this.cameraLockHandles.isNotEmpty())
			return
		
		// no lock handles
		this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_LOCKED, false)
	}
	
	
	// Unlock rotation.
	@AccessOnDependencyThread
	private fun unlockRotation(handle:RotationLockHandle) {
		this.verifyAccess()
		
		// get handle
		if (!this.rotationLockHandles.remove(handle))
			return
		if (FEATURE_TRACK_ROTATION_LOCK.isTrue) {
			Log.t(TAG, "unlockRotation() - Unlock $handle, ${this.rotationLockHandles.size} handle(s) remain")
			Log.printShortStackTrace(TAG)
		}
		// While other locks remain, PROP_ROTATION is set from a remaining lock's rotation without
		// rotating the window.
		if (this.rotationLockHandles.isNotEmpty()) {
			// set remaining rotation
			val oldRotation = this.rotation
			val newRotation = this.rotationLockHandles.last().rotation
			this.rotation = newRotation
			this.notifyPropertyChanged(OnePlusCamera.PROP_ROTATION, oldRotation, newRotation)
			return
		}
		
		// no rotation handles
		Log.w(TAG, "unlockRotation()")
		this.setReadOnly(OnePlusCamera.PROP_IS_ROTATION_LOCKED, false)
		// With the last lock gone, the latest sensor reading is applied with forceUpdate, so the
		// 60-degree threshold cannot hold the old rotation.
		this.onDeviceOrientationChanged(this.orientationFromListener, true)
	}
	
	
	// Unregister camera filter
	@AccessOnDependencyThread
	private fun unregisterCameraFilter(handle:CameraFilterHandle) {
		this.verifyAccess()
		// Removing a handle that was already removed has no effect.
		this.cameraFilterHandles.remove(handle)
	}
	
	
	// Unregister key event handler.
	@AccessOnDependencyThread
	private fun unregisterKeyEventHandler(handle:KeyEventHandlerHandle) {
		this.verifyAccess()
		
		// get handle
		if (!this.keyEventHandlerHandles.remove(handle))
			return
		
		// remove from active list
		var removeKeys:MutableSet<Int>? = null
		// Key codes owned by this handler are collected first and deleted after the scan, rather
		// than while indexing the SparseArray.
		for (i in 0 until this.activeKeyEventHandlerHandles.size()) {
			if (this.activeKeyEventHandlerHandles.valueAt(i) === handle) {
				val keyCode = this.activeKeyEventHandlerHandles.keyAt(i)
				if (removeKeys == null)
					removeKeys = HashSet()
				removeKeys.add(keyCode)
				Log.w(TAG, "unregisterKeyEventHandler() - Active key event handler ${handle.handler} for $keyCode has been removed")
			}
		}
		removeKeys?.run { for (keyCode in this)
			this@CameraActivity.activeKeyEventHandlerHandles.delete(keyCode)
		}
	}
	
	
	// Update camera preview state debug item.
	@AccessOnDependencyThread
	private fun updateCameraPreviewStateDebugItem() {
		// Debug items exist only in debug mode outside factory mode; otherwise the item is closed.
		if (!this.isDebugMode || this.isFactoryMode) {
			this.cameraPreviewStateDebugItemHandle = Handle.close(this.cameraPreviewStateDebugItemHandle)
			return
		}
		val debugView = this.visualDebugView ?: return
		var handle = this.cameraPreviewStateDebugItemHandle
		if (!handle.isValid) {
			handle = debugView.createItem(VisualDebugView.ItemPriority.HIGH)
			this.cameraPreviewStateDebugItemHandle = handle
		}
		if (handle != null)
			debugView.updateItem(handle, "Preview state: ${this[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE]}")
	}
	// Dialog to ask for permission of basic functions
	class BasicFunctionDialogFragment : DialogFragment() {

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

			// Uses the same layout as the consent dialog. The privacy-policy label inside the
			// formatted notice becomes a clickable span that opens LegalActivity.
			val view = activity.layoutInflater.inflate(R.layout.dialog_permission_description, null)
			val permissionContent = view.findViewById<TextView>(R.id.permission_content)

			val privacyPolicy = activity.getString(R.string.permission_dialog_basic_function_entering_privacy)
			val notice = activity.getString(R.string.permission_dialog_basic_function_entering_concept, privacyPolicy)

			val pos = notice.indexOf(privacyPolicy)
			val clickableSpan = object : ClickableSpan() {
				override fun onClick(widget: View) {
					val intent = Intent().apply {
						setClass(activity, LegalActivity::class.java)
						addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					}
					startActivity(intent)
				}
			}
			val builder = SpannableStringBuilder(notice).apply {
				setSpan(clickableSpan, pos, pos + privacyPolicy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
			permissionContent.apply {
				text = builder
				movementMethod = LinkMovementMethod.getInstance()
			}

			// Agree records basic-function permission and calls onResume directly, so the resume
			// steps rerun with the new state. Disagree finishes the activity. The dialog cannot be
			// cancelled or dismissed by touching outside.
			val ret = AlertDialog.Builder(activity)
				.setTitle(R.string.permission_dialog_basic_function_entering_title)
				.setView(view)
				.setPositiveButton(R.string.permission_dialog_basic_function_entering_positive) { _, _ ->
					CameraApp.current().notifyBasicFunctionPermissionGranted()
					(activity as CameraActivity).onResume()
					dismissAllowingStateLoss()
				}
				.setNegativeButton(R.string.permission_dialog_basic_function_entering_disagree_notice) { _, _ ->
					activity.finish()
					dismissAllowingStateLoss()
				}
				.setCancelable(false)
				.create()
				.apply {
					setCanceledOnTouchOutside(false)
				}
			return ret
		}
	}

	/**
	 * Elapsed time at which the system bars last became visible; updateSystemUI keeps the status
	 * bar shown for 3000 ms after it.
	 */
	private var statusBarShownTime = 0L


	final override val videoCaptureController: VideoCaptureController get() = internalVideoCaptureController



	// Get system services and controllers
	private val displayManager get() = this.displayManagerDelegate.value
	/**
	 * These getters resolve the lazy delegates declared above on first use; the capture controller
	 * getters throw when their component is missing.
	 */
	private val internalPhotoCaptureController get() = this.internalPhotoCaptureControllerDelegate.value
	private val internalVideoCaptureController get() = this.internalVideoCaptureControllerDelegate.value
	private val keyguardManager get() = this.keyguardManagerDelegate.value
	private val notificationManager get() = this.notificationManagerDelegate.value
	private val powerManager get() = this.powerManagerDelegate.value
	private val processingDialog get() = this.processingDialogDelegate.value
	private val visualDebugView get() = this.visualDebugViewDelegate.value
	private val wakeLock get() = this.wakeLockDelegate.value



	/**
	 * Starts or stops the gyroscope to match the current state, guarded by isGyroscopeStarted so
	 * that repeated updates do nothing. Registration and unregistration run on the shared sensor
	 * thread, while events arrive on the activity dispatcher's handler at SENSOR_DELAY_GAME.
	 */
	@AccessOnDependencyThread
	private fun updateGyroscope() {
		if (this.gyroscopeEnablingHandles.isNotEmpty()
			&& this.isRunning
			&& this.get(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY)) {
			// start gyroscope
			if (this.isGyroscopeStarted)
				return
			this.startSensorThread()
			this.isGyroscopeStarted = true
			Log.d(TAG, "updateGyroscope() - Start gyroscope")
			sensorThread?.dispatcher?.post {
				// start gyroscope
				try {
					val sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
					val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
					if (gyroscope != null) {
						sensorManager.registerListener(this.gyroscopeListener,
							gyroscope, SensorManager.SENSOR_DELAY_GAME, 0, this.dispatcher.handler)
					} else
						Log.e(TAG, "updateGyroscope() - No gyroscope to start")
				} catch (ex: Throwable) {
					Log.e(TAG, "updateGyroscope() - Failed to start gyroscope", ex)
				}
			}
		} else {
			// stop gyroscope
			if (!this.isGyroscopeStarted)
				return
			this.isGyroscopeStarted = false
			Log.d(TAG, "updateGyroscope() - Stop gyroscope")
			sensorThread?.dispatcher?.post {
				// stop gyroscope
				try {
					val sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
					sensorManager.unregisterListener(this.gyroscopeListener)
				} catch (ex: Throwable) {
				}
			}
		}
	}


	/**
	 * The orientation listener follows the running state. Enabling and disabling are posted to the
	 * sensor thread, and disabling also cancels a pending orientation change. A null
	 * orientationListener makes the posted calls do nothing.
	 */
	@AccessOnDependencyThread
	private fun updateOrientationListener() {
		// check state
		val isRunning = this.get(BaseActivity.PROP_IS_RUNNING)
		if (isRunning) {
			// enable orientation listener
			if (!this.isOrientationListenerEnabled) {
				Log.v(TAG, "updateOrientationListener() - Enable")

				// start thread
				this.startSensorThread()

				// update state
				this.isOrientationListenerEnabled = true

				// enable listener
				sensorThread?.dispatcher?.post {
					Log.v(TAG, "updateOrientationListener() - Enable orientation listener")
					this.orientationListener?.enable()
				}
			}
		}
		else {
			// disable orientation listener
			if (this.isOrientationListenerEnabled) {
				Log.v(TAG, "updateOrientationListener() - Disable")

				// update state
				this.isOrientationListenerEnabled = false

				// cancel previous changing
				this.onDeviceOrientationChangedOperation.cancel()

				// disable listener
				sensorThread?.dispatcher?.post {
					Log.v(TAG, "updateOrientationListener() - Disable orientation listener")
					this.orientationListener?.disable()
				}
			}
		}
	}


	/**
	 * Same pattern as the preview-state item, showing the photo capture state instead.
	 */
	@AccessOnDependencyThread
	private fun updatePhotoCaptureStateStateDebugItem() {
		if (!this.isDebugMode || this.isFactoryMode) {
			// clear debug item
			this.photoCaptureStateDebugItemHandle = Handle.close(this.photoCaptureStateDebugItemHandle)
			return
		}

		// get debug view
		val debugView = this.visualDebugView ?: return

		// create debug item
		var handle = this.photoCaptureStateDebugItemHandle
		if (!handle.isValid) {
			handle = debugView.createItem(VisualDebugView.ItemPriority.HIGH)
			this.photoCaptureStateDebugItemHandle = handle
		}

		// update debug item
		handle?.let {
			debugView.updateItem(it, "Photo capture state: ${this.photoCaptureController.get(PhotoCaptureController.PROP_CAPTURE_STATE)}")
		}
	}


	/**
	 * Update system UI of window.
	 */
	private fun updateSystemUI() {
		// get views
		val decorView = this.decorView ?: return

		// calculate required system UI visibility
		var newVisibility:Int
		// The layout always extends under the bars in immersive mode. The status bar is hidden
		// unless window rotation is enabled, no rotation is in progress and the bars appeared less
		// than 3000 ms ago. The navigation bar is hidden only during a rotation with window
		// rotation enabled.
		val statusBarHiddenTime = 3000
		val isAutoStatusBar = !this.get(OnePlusCamera.PROP_IS_CHANGING_ROTATION)
			&& this.isWindowRotationChangeEnabled
			&& this.statusBarShownTime > 0 && SystemClock.elapsedRealtime() - this.statusBarShownTime < statusBarHiddenTime
		newVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		if (!isAutoStatusBar)
		{
			newVisibility = newVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
		}
		if (this.get(OnePlusCamera.PROP_IS_CHANGING_ROTATION) && this.isWindowRotationChangeEnabled) {
			newVisibility = newVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		}
		else {
			newVisibility = newVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
		}

		// dump flags
		if(FEATURE_DUMP_SYSTEM_UI_FLAGS.isTrue)
		{
			// dump previous flags and new flags
			Log.w(TAG, "updateSystemUI() - Prev visibility : ${decorView.systemUiVisibility}, flags : ${decorView.systemUiVisibility.toSystemUiFlagsString()}")
			Log.w(TAG, "updateSystemUI() - Visibility : $newVisibility, flags : ${newVisibility.toSystemUiFlagsString()}")
		}

		// apply visibility
		if ((newVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
		{
			// request focus for full screen flag to have effect
			decorView.requestFocus()
		}
		decorView.systemUiVisibility = newVisibility
	}


	/**
	 * Version 1 is current, and higher versions fail. Lower versions step through VERSION_LIST,
	 * raising EVENT_UPGRADE_SETTINGS for each step before storing the next version; version 0, for
	 * example, raises one 0→1 event and then stores 1. Versions not in the list, such as -1, fail.
	 */
	@AccessOnDependencyThread
	private fun upgradeSettings(settings:CameraSettings):Boolean {
		// check version
		var version = settings.version
		if (version == 1)
			return true
		if (version > 1) {
			Log.e(TAG, "upgradeSettings() - Unsupported version: $version, expected version: 1")
			Log.printShortStackTrace(TAG)
			return false
		}

		// upgrade step by step
		var index = CameraSettings.VERSION_LIST.indexOf(version)
		if (index < 0) {
			Log.e(TAG, "upgradeSettings() - Unsupported version: $version, supported versions: ${CameraSettings.VERSION_LIST}")
			Log.printShortStackTrace(TAG)
			return false
		}
		while (index < CameraSettings.VERSION_LIST.size - 1) {
			val currentVersion = CameraSettings.VERSION_LIST[index]
			val nextVersion = CameraSettings.VERSION_LIST[++index]
			Log.d(TAG, "upgradeSettings() - Upgrade $settings from $currentVersion to $nextVersion")
			this.raise(OnePlusCamera.EVENT_UPGRADE_SETTINGS, CameraSettingsUpgradeEventArgs(settings, currentVersion, nextVersion))
			settings.version = nextVersion
		}
		return true
	}


	// Whether window rotation change is enabled or not
	protected open val isWindowRotationChangeEnabled:Boolean
		get() = false
    // Base handle class.
    private abstract class InternalHandle(name: String) : Handle(name)
    {

        // Complete closing.
        fun complete()
        {
            // Used where the activity itself ends a handle: finished suspension actions and a
            // camcorder binding dropped by a camera switch.
            this.closeDirectly()
        }
    }
	    
	// Hydrogen specific permission dialog fragment.
    class HydrogenSpecificPermissionDialogFragment : DialogFragment()
	{
        // Create dialog.
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = getActivity().let{activity ->        
            val locationManager = (activity as CameraActivity).locationManager
			// Built like BasicFunctionDialogFragment, with the request texts and a clickable
			// privacy label.
			val view = activity.getLayoutInflater().inflate(R.layout.dialog_permission_description, null)
			val contentTextView = view.findViewById<TextView>(R.id.permission_content)
			
			val privacyLabel = getActivity().getString(R.string.permission_dialog_request_entering_privacy)
            val text = getActivity().getString(R.string.permission_dialog_request_entering_concept,privacyLabel)

			val privacyClickSpan: ClickableSpan = object : ClickableSpan() {
				override fun onClick(view: View) {
					val intent = Intent()
					intent.setClass((getActivity()), LegalActivity::class.java)
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					startActivity(intent)
				}
			} 

			val spanned = SpannableStringBuilder(text)			
        	val startIndex = text.indexOf(privacyLabel)
        	val endIndex = startIndex + privacyLabel.length
        	val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE		
			spanned.setSpan(privacyClickSpan,startIndex,endIndex, flags)	
			contentTextView.text = spanned
			contentTextView.movementMethod = LinkMovementMethod.getInstance()   

			// Agree records the application-level permission and continues with the system
			// permission requests. Disagree turns location saving off and shows the basic-function
			// dialog under the same fragment tag. That tag keeps onTimeoutWaitingForCameraList and
			// requestHydrogenPermission from acting while either dialog is up.
			val dialog = AlertDialog.Builder(getActivity())
				.setTitle(R.string.permission_dialog_request_entering_title)
				.setView(view)
				.setPositiveButton(R.string.permission_dialog_request_entering_positive,{ dialog, which ->
						CameraApp.current().notifyHydrogenSpecificPermissionGranted()
						(getActivity() as CameraActivity).requestRequiredPermissions()
						dismissAllowingStateLoss()
					})
				.setNegativeButton(R.string.permission_dialog_request_entering_disagree_notice,{ dialog, which ->
						locationManager?.isSavingLocationOn = false
						getFragmentManager()?.let {
		    				val okDialog = BasicFunctionDialogFragment().apply{setCancelable(false)} 
							okDialog.show(it, "RequestHydrogenPermission")
						}
						dismissAllowingStateLoss()
					})				
				.setCancelable(false)
				.create()					
        
			dialog.setCanceledOnTouchOutside(false)
			dialog
		}
    }
    
    // Handle for locking device rotation.
    private inner class RotationLockHandle(val rotation: Rotation) : InternalHandle("LockRotation")
    {

        override fun onClose(flags: Int)
        {
            this@CameraActivity.unlockRotation(this)
        }
    }

}
