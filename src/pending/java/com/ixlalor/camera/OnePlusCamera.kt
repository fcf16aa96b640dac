package com.ixlalor.camera

import android.util.Size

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
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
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
    fun bindCamcorder(camcorder: Camcorder?): Handle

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
    fun disableCaptureUI(reason: CharSequence?, flags: Int = 0): Handle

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
    fun killBackgroundProcesses(packageNames: MutableList<String>)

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
    fun notifyNotification(title: String?, content: String?, action: String?,
                           name: String?, id: Int): Handle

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
    fun showToast(text: CharSequence?, flags: Int = 0): Handle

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
