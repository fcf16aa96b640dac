package com.ixlalor.camera

import android.annotation.SuppressLint
import android.content.ComponentName
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.BitFlagsGroup
import com.ixlalor.base.ContextObject
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.base.ScreenSize
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.view.MotionEventArgs
import kotlin.Unit

/**
 * Exposes shared camera state through PropertyKey and EventKey constants and owns components.
 * Members marked AccessOnDependencyThread must be called on that thread. launchTime is the only
 * member marked ThreadSafe.
 */
interface OnePlusCamera : ContextObject<BaseActivity>, ComponentOwner {

    // Camera launching source.
    enum class LaunchingSource {
        /**
         * NORMAL is the default value of PROP_CAMERA_LAUNCHING_SOURCE.
         */
        NORMAL, WIGGLE, POWER_KEY, GESTURE
    }

    // Start mode.
    enum class StartMode constructor(val isServiceMode : Boolean,
                                     val isSecureMode : Boolean = false,
                                     val lensFacing : CameraInfo.LensFacing? = CameraInfo.LensFacing.BACK) {
        // No specific lens facing.
        NORMAL(false, lensFacing = null),

        // Capture mode.
        NORMAL_BOKEH(false),
        /**
         * Front-facing start modes override the BACK default explicitly; any new front mode must
         * do the same or it will silently resolve to the back lens.
         */
        NORMAL_FRONT_BOKEH(false, lensFacing = CameraInfo.LensFacing.FRONT),
        NORMAL_FRONT_PHOTO(false, lensFacing = CameraInfo.LensFacing.FRONT),
        NORMAL_FRONT_TIMELAPSE(false, lensFacing = CameraInfo.LensFacing.FRONT),
        NORMAL_FRONT_VIDEO(false, lensFacing = CameraInfo.LensFacing.FRONT),
        NORMAL_FULL_SIZE_PHOTO(false),
        NORMAL_MACRO_PHOTO(false),
        NORMAL_MANUAL(false),
        NORMAL_NIGHT(false),
        NORMAL_PANORAMA(false),
        NORMAL_PHOTO(false),
        NORMAL_SLOW_MOTION(false),
        NORMAL_TIMELAPSE(false),
        NORMAL_VIDEO(false),

        // Service mode.
        SERVICE_PHOTO(true),
        /**
         * Service modes pass true only for isServiceMode, so isSecureMode stays false and
         * lensFacing stays BACK.
         */
        SERVICE_PHOTO_ADVANCED(true),
        SERVICE_VIDEO(true),

        // Secure mode.
        SECURE_BOKEH(false, true),
        /**
         * Secure front modes set both isSecureMode and the FRONT lens; the positional second
         * argument is isSecureMode, not lensFacing.
         */
        SECURE_FRONT_BOKEH(false, true, lensFacing = CameraInfo.LensFacing.FRONT),
        SECURE_FRONT_PHOTO(false, true, lensFacing = CameraInfo.LensFacing.FRONT),
        SECURE_FRONT_VIDEO(false, true, lensFacing = CameraInfo.LensFacing.FRONT),
        SECURE_PHOTO(false, true),
        /**
         * This is the only entry with both isServiceMode and isSecureMode set to true.
         */
        SECURE_SERVICE_PHOTO(true, true),
        /**
         * The semicolon ends the constant list; it is required only if members are later added
         * after the entries.
         */
        SECURE_VIDEO(false, true);
    }

    /**
     * Flags are handed out by FLAGS_GROUP in declaration order, so reordering the FLAG_ values
     * below changes their bit values.
     */
    companion object {
        /** Request code used to start gallery activity.  */
        const val REQUEST_CODE_GALLERY_ALLIES1 = 1001

        // Public intents.
        const val EXTRA_CAMERA_MODE = "android.intent.extra.CAMERA_MODE"
        /**
         * These keys name intent extras read from the launching intent; the string values must
         * stay exactly as written, because senders outside this app match on them.
         */
        const val EXTRA_CAMERA_OPEN_ONLY = "android.intent.extra.CAMERA_OPEN_ONLY"
        /**
         * The assistant extras mirror the android.intent.extra keys above under a separate
         * namespace, so each option may arrive under either name.
         */
        const val EXTRA_GOOGLE_ASSISTANT_CAMERA_MODE = "com.google.assistant.extra.CAMERA_MODE"
        const val EXTRA_GOOGLE_ASSISTANT_CAMERA_OPEN_ONLY = "com.google.assistant.extra.CAMERA_OPEN_ONLY"
        const val EXTRA_GOOGLE_ASSISTANT_TIMER_DURATION_SECONDS = "com.google.assistant.extra.TIMER_DURATION_SECONDS"
        const val EXTRA_GOOGLE_ASSISTANT_USE_FRONT_CAMERA = "com.google.assistant.extra.USE_FRONT_CAMERA"
        const val EXTRA_TIMER_DURATION_SECONDS = "android.intent.extra.TIMER_DURATION_SECONDS"
        const val EXTRA_USE_FRONT_CAMERA = "android.intent.extra.USE_FRONT_CAMERA"

        /** Camcorder [PropertyKey].  */
        val PROP_CAMCORDER = newPropertyKey<Camcorder>("Camcorder", 1, null)
        /** Camera [PropertyKey].  */
        val PROP_CAMERA = newPropertyKey<Camera>("Camera", 1, null)
        /** Camera list [PropertyKey].  */
        val PROP_CAMERA_LIST = newPropertyKey("CameraList", emptyList<Camera>())
        /** Camera launch source [PropertyKey].  */
        val PROP_CAMERA_LAUNCHING_SOURCE = newPropertyKey("CameraLaunchSource", LaunchingSource.NORMAL)
        /** Preview resolution [PropertyKey].  */
        val PROP_CAMERA_PREVIEW_RESOLUTION = newPropertyKey("CameraPreviewResolution", 1, Resolution.INVALID)
        /** Camera preview state [PropertyKey].  */
        val PROP_CAMERA_PREVIEW_STATE = newPropertyKey("CameraPreviewState", OperationState.UNAVAILABLE)
        /** Camera state [PropertyKey].  */
        val PROP_CAMERA_STATE = newPropertyKey("CameraState", Camera.State.CLOSED)
        /** Camera to switch [PropertyKey].  */
        val PROP_CAMERA_TO_SWITCH = newPropertyKey<Camera>("CameraToSwitch", 1, null)
        /** Device orientation [PropertyKey].  */
        val PROP_DEVICE_ORIENTATION = newPropertyKey("DeviceOrientation", -1.0)
        /** Camera locked state [PropertyKey].  */
        val PROP_IS_CAMERA_LOCKED = newPropertyKey("IsCameraLocked", false)
        /** Camera preview received flag [PropertyKey].  */
        val PROP_IS_CAMERA_PREVIEW_RECEIVED = newPropertyKey("IsCameraPreviewReceived", false)
        /** Property [PropertyKey] to indicate whether capture UI is enabled or not.  */
        val PROP_IS_CAPTURE_UI_ENABLED = newPropertyKey("IsCaptureUIEnabled", true)
        /** Property [PropertyKey] to indicate whether capture UI layout is ready or not.  */
        val PROP_IS_CAPTURE_UI_LAYOUT_READY = newPropertyKey("IsCaptureUILayoutReady", false)
        /** Property [PropertyKey] to indicate whether rotation is changing or not.  */
        val PROP_IS_CHANGING_ROTATION = newPropertyKey("IsChangingRotation", false)
        /** Debug mode [PropertyKey].  */
        val PROP_IS_DEBUG_MODE = newPropertyKey("IsDebugMode", false)
        /** Factory mode [PropertyKey].  */
        val PROP_IS_FACTORY_MODE = newPropertyKey("IsFactoryMode", false)
        /** Finishing and restarting state [PropertyKey].  */
        val PROP_IS_FINISHING_AND_RESTARTING = newPropertyKey("IsFinishingAndRestarting", false)
        /** Idle state [PropertyKey].  */
        val PROP_IS_IDLE = newPropertyKey("IsIdle", false)
        /** Launching state [PropertyKey].  */
        val PROP_IS_LAUNCHING = newPropertyKey("IsLaunching", true)
        /** Launching by new start mode flag [PropertyKey].  */
        val PROP_IS_LAUNCHING_BY_NEW_START_MODE = newPropertyKey("IsLaunchingByNewStartMode", true)
        /** Property to indicate that whether application is ready for capture or not.  */
        val PROP_IS_READY_TO_CAPTURE = newPropertyKey("IsReadyToCapture", false)
        /** Resetting capture settings state [PropertyKey].  */
        val PROP_IS_RESETTING_CAPTURE_SETTINGS = newPropertyKey("IsResettingCaptureSettings", false)
        /** Rotation lock [PropertyKey].  */
        val PROP_IS_ROTATION_LOCKED = newPropertyKey("IsRotationLocked", false)
        /** Testing mode [PropertyKey].  */
        val PROP_IS_TESTING_MODE = newPropertyKey("IsTestingMode", false)
        /** Property [PropertyKey] for the status of screen touched.  */
        val PROP_IS_TOUCHING_ON_SCREEN = newPropertyKey("IsTouchingOnScreen", false)
        /** Media type [PropertyKey] for capture.  */
        val PROP_MEDIA_TYPE = newPropertyKey("MediaType", MediaType.PHOTO)
        /** Rotation [PropertyKey].  */
        val PROP_ROTATION = newPropertyKey("Rotation", Rotation.PORTRAIT)
        /** Screen size [PropertyKey].  */
        val PROP_SCREEN_SIZE = newPropertyKey("ScreenSize", ScreenSize.EMPTY)
        /** Settings [PropertyKey].  */
        val PROP_SETTINGS = newPropertyKey<CameraSettings>("Settings", 1, null)
        /** Start mode [PropertyKey].  */
        val PROP_START_MODE = newPropertyKey("StartMode", StartMode.NORMAL)
        /** Window rotation [PropertyKey].  */
        val PROP_WINDOW_ROTATION = newPropertyKey("WindowRotation", Rotation.PORTRAIT)
        /** Window size [PropertyKey].  */
        val PROP_WINDOW_SIZE = newPropertyKey("WindowSize", Size(0, 0))


        /** Settings activity starting event.  */
        val EVENT_STARTING_SETTINGS_ACTIVITY = newEventKey<IntentEventArgs>("StartingSettingsActivity")
        /** Settings version upgrade event.  */
        val EVENT_UPGRADE_SETTINGS = newEventKey<CameraSettingsUpgradeEventArgs>("UpgradeSettings")
        /** "Touch"-related event.  */
        val EVENT_TOUCH = newEventKey<MotionEventArgs>("Touch")


        /** Group of flags for this interface.  */
        val FLAGS_GROUP = BitFlagsGroup(OnePlusCamera::class.java)

        /** Flag to close when application is paused.  */
        val FLAG_CLOSE_WHEN_PAUSED: Int = FLAGS_GROUP.nextIntFlag()
        /** Flag to select next camera.  */
        val FLAG_SELECT_NEXT_CAMERA: Int = FLAGS_GROUP.nextIntFlag()
        /** Flag to show system toast.  */
        val FLAG_SYSTEM_TOAST: Int = FLAGS_GROUP.nextIntFlag()

        // Private members.
        /** Create [EventKey] with given name.  */
        private inline fun <reified TArgs : EventArgs> newEventKey(name: String): EventKey<TArgs> {
            // The reified type parameter lets the key record the runtime class of its event
            // arguments, so callers write newEventKey<MotionEventArgs>("Touch") without passing
            // the class separately. Every key is owned by OnePlusCamera.
            return EventKey(name, TArgs::class.java, OnePlusCamera::class.java)
        }

        /** Create [PropertyKey] with given name.  */
        private inline fun <reified T : Any> newPropertyKey(name: String, flags: Int, defaultValue: T?): PropertyKey<T> {
            // Passes an explicit flags value to the PropertyKey constructor; every caller here
            // passes 1, and each of those keys also has a nullable default of null, so this
            // overload is used where the property may hold no value.
            return PropertyKey(name, T::class.java, OnePlusCamera::class.java, flags, defaultValue)
        }

        /** Create [PropertyKey] with given name.  */
        private inline fun <reified T : Any> newPropertyKey(name: String, defaultValue: T): PropertyKey<T> {
            // Takes no flags and a non-null default, so properties built through this overload
            // always start with a concrete value such as false, an empty list or an enum constant.
            return PropertyKey(name, T::class.java, OnePlusCamera::class.java, defaultValue)
        }
    }


    /**
     * Get [Application] object.
     */
    val application : OnePlusCameraApp

    /**
     * Get [App Service][PhotoCaptureController].
     * @return Photo capture controller.
     */
    val photoCaptureController : PhotoCaptureController

    /**
     * Get application launching time.
     * @return Application launching time.
     */
    @ThreadSafe
    val launchTime : Long

    /**
     * Get [App Service][VideoCaptureController].
     * @return Video capture controller.
     */
    val videoCaptureController : VideoCaptureController

    /**
     * Apply given camera settings.
     * @param settings Settings to apply.
     * @return Handle for this action.
     */
    @AccessOnDependencyThread
    fun applySettings(settings: CameraSettings): Handle

    /**
     * Bind [Camcorder] for video capturing.
     * @param camcorder [Camcorder] instance to bind, or null (unbind current [Camcorder]).
     * @return Handle for this action.
     */
    @AccessOnDependencyThread
    fun bindCamcorder(camcorder: Camcorder): Handle

    /**
     * Cancel the given notification if it was notified before.
     * @param id Unique ID of notification.
     */
    @AccessOnDependencyThread
    fun cancelNotifiedNotification(id: Int)

    /**
     * Cancel handling touch event if it was requested before.
     */
    @AccessOnDependencyThread
    fun cancelRequestingHandlingTouchEvent()

    /**
     * Disable capturing UI.
     * @param reason Text to describe the reason.
     * @param flags Flags.
     * @return [Handle] to keep UI state disabled.
     */
    @AccessOnDependencyThread
    fun disableCaptureUI(reason: CharSequence, flags: Int = 0): Handle

    /**
     * Drop touch events.
     */
    @AccessOnDependencyThread
    fun dropTouchEvents()


    /**
     * Register callback to receive gyroscope sensor events.
     * @param callback Callback for sensor events.
     * @param flags Flags for registration.
     * @return Handle to unregister.
     */
    @AccessOnDependencyThread
    fun enableGyroscope(callback: (FloatArray, Long) -> Unit, flags: Int = 0): Handle


    /**
     * Kill background processes.
     * @param packageNames List of package names.
     */
    @AccessOnDependencyThread
    fun killBackgroundProcesses(packageNames: List<String>)

    /**
     * Acquire camera lock.
     * @return Lock handle.
     */
    @AccessOnDependencyThread
    fun lockCamera(): Handle

    /**
     * Lock specific screen rotation.
     * @param rotation Rotation to lock.
     * @return [Handle] to unlock rotation.
     */
    @AccessOnDependencyThread
    fun lockRotation(rotation: Rotation): Handle

    /**
     * Notify a notification to user.
     * @param title The title of notification.
     * @param content The content of notification.
     * @param action The action for this notification.
     * @param name Name for this notification.
     * @param id Unique ID of notification.
     * @return Handle for canceling this notification later.
     */
    @AccessOnDependencyThread
    fun notifyNotification(title: String, content: String, action: String,
                           name: String, id: Int): Handle

    /**
     * Register camera filter.
     * @param filter Camera filter.
     * @return [Handle] to unregister.
     */
    @AccessOnDependencyThread
    fun registerCameraFilter(filter: (Camera, Int) -> Boolean): Handle

    /**
     * Register [KeyEventHandler].
     * @param handler [KeyEventHandler].
     * @return [Handle].
     */
    @AccessOnDependencyThread
    fun registerKeyEventHandler(handler: KeyEventHandler): Handle

    /**
     * Request handling touch events.
     * @return True if request is accepted, false otherwise.
     */
    @AccessOnDependencyThread
    fun requestHandlingTouchEvent(): Boolean

    /**
     * Reset idle timer.
     */
    @AccessOnDependencyThread
    fun resetIdleTimer()

    /**
     * Show text toast.
     * @param text Text to show.
     * @param flags Flags.
     * @return [Handle] to hide the toast forcibly.
     */
    @AccessOnDependencyThread
    fun showToast(text: CharSequence, flags: Int = 0): Handle

    /**
     * Start settings activity.
     * @param flags Flags.
     * @return True if task can be done correctly, false otherwise.
     */
    @AccessOnDependencyThread
    fun startSettingsActivity(flags: Int = 0): Boolean

    /**
     * Suspend camera opening.
     * @return Lock handle.
     */
    @AccessOnDependencyThread
    fun suspendCameraOpening(): Handle

    /**
     * Suspend camera preview.
     * @param action Action to do when camera preview should be suspended or resumed.
     * @return [Handle] for this suspension.
     */
    @AccessOnDependencyThread
    fun suspendCameraPreview(action: () -> OperationResult): Handle

    /**
     * Switch to given camera.
     * @param camera [Camera] to switch to.
     * @return True if task can be done correctly, false otherwise.
     */
    @AccessOnDependencyThread
    fun switchToCamera(camera: Camera): Boolean

    /**
     * Switch to given media type.
     * @param mediaType [MediaType] to switch to.
     * @return True if task can be done correctly, false otherwise.
     */
    @AccessOnDependencyThread
    fun switchToMediaType(mediaType: MediaType): Boolean

    /**
     * Switch to next camera.
     * @return True if task can be done correctly, false otherwise.
     */
    @AccessOnDependencyThread
    fun switchToNextCamera(): Boolean
}

/**
 * Acquire animation lock.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.acquireAnimationLock(name: String, hint: AnimationHint, timeoutMillis: Long = -1L, flags: Int = 0): Handle = application.acquireAnimationLock(name, hint, timeoutMillis, flags)

/**
 * Get current animation hint.
 */
@ThreadSafe
inline val OnePlusCamera.animationHint: AnimationHint
    get() = application.animationHint

/**
 * Acquires calling activity.
 */
@ThreadSafe
inline val OnePlusCamera.callingActivity: ComponentName?
    get() = context.callingActivity

/**
 * Get package name of calling activity.
 */
@ThreadSafe
inline val OnePlusCamera.callingPackageName: String?
    get() = context.callingActivity?.packageName

/**
 * Get [Camcorder] instance.
 */
@ThreadSafe
inline val OnePlusCamera.camcorder
    get() = this[OnePlusCamera.PROP_CAMCORDER]

/**
 * Get [Camera] instance.
 */
@ThreadSafe
inline val OnePlusCamera.camera
    get() = this[OnePlusCamera.PROP_CAMERA]

/**
 * Get [Camera] list.
 */
inline val OnePlusCamera.cameraList
    get() = this[OnePlusCamera.PROP_CAMERA_LIST]

/**
 * Check whether advanced service photo mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isAdvancedServiceMode: Boolean
    get() = when (this[OnePlusCamera.PROP_START_MODE]) {
        // Only the advanced photo service start mode counts; other service modes return false.
        OnePlusCamera.StartMode.SERVICE_PHOTO_ADVANCED -> true
        else -> false
    }

/**
 * Check whether camera preview is active or not.
 */
@ThreadSafe
inline val OnePlusCamera.isCameraPreviewActive: Boolean
    get() = this[OnePlusCamera.PROP_CAMERA]?.isPreviewActive ?: false

/**
 * Check whether camera preview is stopped or not.
 * No camera is also treated as stopped.
 */
@ThreadSafe
inline val OnePlusCamera.isCameraPreviewStopped: Boolean
    get() = when (this[OnePlusCamera.PROP_CAMERA]?.previewState) {
        // A null camera or state counts as stopped, as does any state before the preview starts
        // running.
        null, OperationState.UNAVAILABLE, OperationState.PREPARING, OperationState.READY -> true
        else -> false
    }

/**
 * Check whether camera is running under debug mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isDebugMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_DEBUG_MODE]

/**
 * Check whether camera is running under factory mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isFactoryMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_FACTORY_MODE]

/**
 * Check whether full screen gesture is enabled or not.
 */
@ThreadSafe
inline val OnePlusCamera.isFullScreenGestureEnabled: Boolean
    get() = (this.context as BaseActivity)[BaseActivity.PROP_IS_FULL_SCREEN_GESTURE_ENABLED]

/**
 * Check whether [OnePlusCamera] implementation is launching or not.
 */
@ThreadSafe
inline val OnePlusCamera.isLaunching: Boolean
    get() = this[OnePlusCamera.PROP_IS_LAUNCHING]

/**
 * Check whether [OnePlusCamera] is launching by new start mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isLaunchingByNewStartMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_LAUNCHING_BY_NEW_START_MODE]

/**
 * Check whether [OnePlusCamera] is launching by system app or not.
 */
@ThreadSafe
inline val OnePlusCamera.isLaunchingBySystem: Boolean
    get() = (this[OnePlusCamera.PROP_CAMERA_LAUNCHING_SOURCE] != OnePlusCamera.LaunchingSource.NORMAL)

/**
 * Check whether secure mode is enabled or not.
 */
@ThreadSafe
inline val OnePlusCamera.isSecureMode: Boolean
    get() = this[OnePlusCamera.PROP_START_MODE].isSecureMode

/**
 * Check whether running in service mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isServiceMode: Boolean
    get() = this[OnePlusCamera.PROP_START_MODE].isServiceMode

/**
 * Check whether camera is running under testing mode or not.
 */
@ThreadSafe
inline val OnePlusCamera.isTestingMode: Boolean
    get() = this[OnePlusCamera.PROP_IS_TESTING_MODE]

/**
 * Lock current [Rotation] to prevent the [Rotation] from changing.
 * After this call, [OnePlusCamera.PROP_ROTATION] will not be changed until the call to [Handle.close] on returned [Handle].
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.lockRotation(): Handle {
    // Locks to the rotation at the moment of the call. A rotation change that is still pending is
    // not locked.
    val rotation = this[OnePlusCamera.PROP_ROTATION]
    return lockRotation(rotation)
}

/**
 * Get media type.
 */
@ThreadSafe
inline val OnePlusCamera.mediaType
    get() = this[OnePlusCamera.PROP_MEDIA_TYPE]

/**
 * Calculate orientation difference from window in degree between current state and given [Rotation].
 *
 * @param rotation [Rotation] to check.
 */
@AccessOnDependencyThread
fun OnePlusCamera.orientationDiffFromWindow(rotation: Rotation): Int {
    // Window-relative difference in degrees, e.g. rotation 90 against window 270 gives -180,
    // wrapped to 180.
    var diff = rotation.deviceOrientation - this[OnePlusCamera.PROP_WINDOW_ROTATION].deviceOrientation
    // Adding 360 once is enough while both orientations lie in 0..359; the result then stays in
    // 0..359, and only 0, 90, 180 and 270 get a specific mapping below.
    if (diff < 0)
        diff += 360
    else
        diff %= 360
    return diff
}

/**
 * Calculate orientation difference from window in degree between current state and current [Rotation] of [OnePlusCamera].
 */
@AccessOnDependencyThread
inline val OnePlusCamera.orientationDiffFromWindow
    get() = orientationDiffFromWindow(this[OnePlusCamera.PROP_ROTATION])

/**
 * Perform action after animations were finished.
 */
@AccessOnDependencyThread
inline fun <TResult> OnePlusCamera.performAfterAnimations(hint: AnimationHint = AnimationHint.LIGHT_WEIGHT, noinline action: () -> TResult): Handle {
    // The action runs later, from the application's animation tracking. The returned Handle is
    // taken to let the caller cancel it.
    return application.performAfterAnimations(hint, action)
}

/**
 * Rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match screen coordinate.
 *
 * @param rawEvent Raw [MotionEvent].
 *
 * @return New rotated [MotionEvent].
 */
@AccessOnDependencyThread
@SuppressLint("Recycle")
fun OnePlusCamera.rotateFromRawMotionEvent(rawEvent: MotionEvent): MotionEvent {
    // obtain copies the event, so fields other than location follow the source. The caller owns
    // the result and must recycle it.
    val retEvt = MotionEvent.obtain(rawEvent)
    this.rotateFromRawMotionEvent(rawEvent, retEvt)
    return retEvt
}

/**
 * Rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match screen coordinate.
 *
 * @param rawEvent Raw [MotionEvent].
 * @param rotatedEvent Receiving [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawMotionEvent(rawEvent: MotionEvent, rotatedEvent: MotionEvent) =
    rotateFromRawMotionEvent(rawEvent, this[OnePlusCamera.PROP_ROTATION], rotatedEvent)

/**
 * Rotate given [MotionEvent] by given [Rotation] to match screen coordinate.
 *
 * @param rawEvent Raw [MotionEvent].
 * @param rotation [OnePlusCamera] [Rotation] got from raw [MotionEvent].
 * @param rotatedEvent Receiving [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawMotionEvent(rawEvent: MotionEvent, rotation: Rotation, rotatedEvent: MotionEvent) {
    // Raw screen coordinates are used so the mapping works against the full screen size rather
    // than the view bounds.
    val rawX = rawEvent.rawX
    val rawY = rawEvent.rawY
    when (this.orientationDiffFromWindow(rotation)) {
        90 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // At 90 the new x axis runs along the old y axis. With a screen height of 2000, raw
            // (100, 300) becomes (1700, 100).
            rotatedEvent.setLocation(screenSize.height - rawY, rawX)
        }
        180 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            rotatedEvent.setLocation(screenSize.width - rawX, screenSize.height - rawY)
        }
        270 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // At 270, with a screen width of 1080, raw (100, 300) becomes (300, 980).
            rotatedEvent.setLocation(rawY, screenSize.width - rawX)
        }
        else -> rotatedEvent.setLocation(rawX, rawY)
    }
}

/**
 * Rotate given raw point for screen coordinate system.
 *
 * @param rawPoint Raw point.
 *
 * @return Rotated point.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.rotateFromRawPoint(rawPoint: PointF) = PointF().also { retPoint ->
    rotateFromRawPoint(rawPoint, retPoint)
}

/**
 * Rotate given raw point for screen coordinate system.
 *
 * @param rawPoint Raw [PointF] for current [OnePlusCamera] [Rotation].
 * @param rotatedPoint Receiving [PointF].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawPoint(rawPoint: PointF, rotatedPoint: PointF) {
    // Relies on PROP_ROTATION, so the point must already be in the current rotation's raw
    // coordinates.
    val diff = this.orientationDiffFromWindow
    // A zero difference skips reading the screen size entirely.
    if (diff == 0) {
        rotatedPoint.set(rawPoint)
        return
    }
    val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
    when (diff) {
        90 -> rotatedPoint.set(screenSize.height - rawPoint.y, rawPoint.x)
        180 -> rotatedPoint.set(screenSize.width - rawPoint.x, screenSize.height - rawPoint.y)
        270 -> rotatedPoint.set(rawPoint.y, screenSize.width - rawPoint.x)
        else -> rotatedPoint.set(rawPoint)
    }
}

/**
 * Transform [Rect] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [Rect] in camera coordinate system.
 *
 * @return Transformed [Rect] in screen coordinate system.
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawRect(rawRect: Rect): Rect = Rect().also { rect ->
    this.rotateFromRawRect(rawRect, rect)
}

/**
 * Transform [Rect] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [Rect] in camera coordinate system.
 * @param rotatedRect Receiving [Rect].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawRect(rawRect: Rect, rotatedRect: Rect) {
    val diff = this.orientationDiffFromWindow
    // A zero difference copies the rect without reading the screen size.
    if (diff == 0) {
        rotatedRect.set(rawRect)
        return
    }
    val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
    when (diff) {
        // Each edge is mapped as its opposite edge, so left stays below right and top stays below
        // bottom after rotation.
        90 -> rotatedRect.set(screenSize.height - rawRect.bottom, rawRect.left, screenSize.height - rawRect.top, rawRect.right)
        // Right and bottom swap into left and top, so the result stays correctly ordered for a 180
        // turn.
        180 -> rotatedRect.set(screenSize.width - rawRect.right, screenSize.height - rawRect.bottom, screenSize.width - rawRect.left, screenSize.height - rawRect.top)
        // As in the 90 case, each coordinate is drawn from the edge that keeps the rectangle
        // ordered.
        270 -> rotatedRect.set(rawRect.top, screenSize.width - rawRect.right, rawRect.bottom, screenSize.width - rawRect.left)
        else -> rotatedRect.set(rawRect)
    }
}

/**
 * Transform [RectF] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [RectF] in camera coordinate system.
 *
 * @return Transformed [RectF] in screen coordinate system.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.rotateFromRawRect(rawRect: RectF) = RectF().also { retRect ->
    this.rotateFromRawRect(rawRect, retRect)
}

/**
 * Transform [RectF] from camera coordinate system to screen coordinate system.
 *
 * @param rawRect [RectF] in camera coordinate system.
 * @param rotatedRect Receiving [RectF].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateFromRawRect(rawRect: RectF, rotatedRect: RectF) {
    val diff = this.orientationDiffFromWindow
    // A zero difference copies the rect without reading the screen size.
    if (diff == 0) {
        rotatedRect.set(rawRect)
        return
    }
    val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
    when (diff) {
        // Uses the same edge mapping as the integer Rect version; keep the two in step.
        90 -> rotatedRect.set(screenSize.height - rawRect.bottom, rawRect.left, screenSize.height - rawRect.top, rawRect.right)
        180 -> rotatedRect.set(screenSize.width - rawRect.right, screenSize.height - rawRect.bottom, screenSize.width - rawRect.left, screenSize.height - rawRect.top)
        270 -> rotatedRect.set(rawRect.top, screenSize.width - rawRect.right, rawRect.bottom, screenSize.width - rawRect.left)
        else -> rotatedRect.set(rawRect)
    }
}

/**
 * Inverse rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match camera HAL coordinate.
 *
 * @param rotatedEvent Rotated [MotionEvent].
 *
 * @return New raw [MotionEvent].
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.rotateToRawMotionEvent(rotatedEvent: MotionEvent): MotionEvent {
    // The caller owns the returned copy and must recycle it.
    val rawEvent = MotionEvent.obtain(rotatedEvent)
    this.rotateToRawMotionEvent(rotatedEvent, rawEvent)
    return rawEvent
}

/**
 * Inverse rotate given [MotionEvent] by [OnePlusCamera.PROP_ROTATION] to match camera HAL coordinate.
 *
 * @param rotatedEvent Rotated [MotionEvent].
 * @param rawEvent Raw [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateToRawMotionEvent(rotatedEvent: MotionEvent, rawEvent: MotionEvent) {
    this.rotateToRawMotionEvent(rotatedEvent, this[OnePlusCamera.PROP_ROTATION], rawEvent)
}

/**
 * Inverse rotate given [MotionEvent] by given [Rotation] to match camera HAL coordinate.
 *
 * @param rotatedEvent Rotated [MotionEvent].
 * @param rotation Raw [MotionEvent] [OnePlusCamera] [Rotation].
 * @param rawEvent Raw [MotionEvent].
 */
@AccessOnDependencyThread
fun OnePlusCamera.rotateToRawMotionEvent(rotatedEvent: MotionEvent, rotation: Rotation, rawEvent: MotionEvent) {
    // Reads raw screen coordinates, not event-local ones, so any window offset in the event is
    // ignored.
    val rawX = rotatedEvent.rawX
    val rawY = rotatedEvent.rawY
    when (this.orientationDiffFromWindow(rotation)) {
        90 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // Inverse of the 90 case in rotateFromRawMotionEvent: screen (h - y, x) maps back to
            // (x, y) here.
            rawEvent.setLocation(rawY, screenSize.height - rawX)
        }
        180 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // A 180 rotation is its own inverse, so this matches the forward mapping.
            rawEvent.setLocation(screenSize.width - rawX, screenSize.height - rawY)
        }
        270 -> {
            val screenSize = this[OnePlusCamera.PROP_SCREEN_SIZE]
            // Inverse of the 270 case in rotateFromRawMotionEvent, which maps (x, y) to (y, w -
            // x).
            rawEvent.setLocation(screenSize.width - rawY, rawX)
        }
        else -> rawEvent.setLocation(rawX, rawY)
    }
}

/**
 * Get camera capture [CameraSettings].
 */
inline val OnePlusCamera.settings: CameraSettings
    get() = this[OnePlusCamera.PROP_SETTINGS]
        ?: throw RuntimeException("No active settings")

/**
 * Show toast by specific string resource ID.
 *
 * @param resId String resource ID.
 * @param flags Flags.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.showToast(resId: Int, flags: Int = 0) =
    this.showToast(this.context.getString(resId), flags)

/**
 * Get start mode.
 */
inline val OnePlusCamera.startMode
    get() = this[OnePlusCamera.PROP_START_MODE]

/**
 * Suspend camera preview.
 *
 * @return Handle of the suspension.
 */
@AccessOnDependencyThread
inline fun OnePlusCamera.suspendCameraPreview() = this.suspendCameraPreview { OperationResult.IN_PROGRESS }
