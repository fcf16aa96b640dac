package com.ixlalor.camera

import android.os.Handler
import android.os.HandlerThread
import com.ixlalor.base.GlobalContextActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.CaptureModeManagerImpl
import com.ixlalor.camera.debug.VisualDebugViewImpl
import com.ixlalor.camera.hardware.OPCameraManager
import com.ixlalor.camera.hardware.fingerprint.FingerprintManagerImpl
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.location.LocationManagerImpl
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.ResolutionManagerImpl
import com.ixlalor.camera.ui.AudioZoomUI
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.CameraPreviewGridImpl
import com.ixlalor.camera.ui.CameraPreviewOverlayImpl
import com.ixlalor.camera.ui.CaptureBarImpl
import com.ixlalor.camera.ui.CaptureModeGestureSwitcher
import com.ixlalor.camera.ui.CaptureModeHardwareKeySwitcher
import com.ixlalor.camera.ui.CaptureModeIndicator
import com.ixlalor.camera.ui.CaptureModesPanelImpl
import com.ixlalor.camera.ui.CountDownTimerUI
import com.ixlalor.camera.ui.FaceRendererImpl
import com.ixlalor.camera.ui.FilterPanelImpl
import com.ixlalor.camera.ui.FloatingButtonUI
import com.ixlalor.camera.ui.GestureDetectorImpl
import com.ixlalor.camera.ui.HandshakeDetectionUI
import com.ixlalor.camera.ui.LensStainDetectionUI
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
import com.ixlalor.camera.ui.hint.TopHintPanelImpl
import com.ixlalor.camera.ui.smarthint.SmartHint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.lang.ref.WeakReference
import java.util.ArrayList

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

    /**
     * Each of these wraps a single dispatcher operation. Scheduling it again while it is pending
     * does not queue a second run. The fields are declared without initializers, so they must be
     * assigned during construction.
     */
    private val checkReadyToCaptureOperation: UniqueDispatcherOperation
    private val checkKeyguardUnlockToOpenCameraOperation: UniqueDispatcherOperation
    private val checkWindowRotationOperation: UniqueDispatcherOperation
    private val closeAllCamerasOperation: UniqueDispatcherOperation
    private val createNormalComponentsOperation: UniqueDispatcherOperation
    private val enableDisplayEffectOperation: UniqueDispatcherOperation
    private val hideStatusBarOperation: UniqueDispatcherOperation
    private val hideToastOperation: UniqueDispatcherOperation
    private val hydrogenPermissionChangedCB: PropertyChangedCallback<Boolean>
    private val idleOperation: UniqueDispatcherOperation
    internal val onDeviceOrientationChangedOperation: UniqueDispatcherOperation
    private val openCameraOperation: UniqueDispatcherOperation
    private val readyCaptureUILayoutOperation: UniqueDispatcherOperation
    private val releaseWakeLockOperation: UniqueDispatcherOperation
    private val requestHydrogenPermissionOperation: UniqueDispatcherOperation
    private val selectCameraPreviewResolutionOperation: UniqueDispatcherOperation
    private val startCameraPreviewOperation: UniqueDispatcherOperation
    private val stopCameraPreviewWhenPausingOperation: UniqueDispatcherOperation
    private val timeoutWaitingForCameraListOperation: UniqueDispatcherOperation

    /**
     * Per-instance identifier assigned during construction. The index counter in the companion is
     * shared by all instances.
     */
    private val id: String

    companion object {

        // Prefixes are assembled from character codes at runtime.
        private val PREFIX_ALLIES1 = run {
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
        /**
         * Same scheme as the first prefix, over seven characters. Each index from 0 through 6 has
         * its own branch, so the else branch is never taken.
         */
        private val PREFIX_ALLIES2 = run {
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
         * Declared with var, unlike the neighbouring actions, so it can be reassigned from inside
         * the companion.
         */
        private var ACTION_START_PINHOLE = "oplus.intent.action.start.PINHOLE"
        private var ACTION_STOP_PINHOLE = "oplus.intent.action.stop.PINHOLE"

        /// Action to request cleaning of running apps.
        private val ACTION_ONEKEY_CLEAR = PREFIX_ALLIES1 + ".intent.action.REQUEST_APP_CLEAN_RUNNING"

        /// Cleaner package.
        private val EXTRA_CLEANER_PACKAGE = "com." + PREFIX_ALLIES2 + ".athena"

        /// Gallery package under the second prefix.
        private val EXTRA_GALLERY_OPLUSOS_PACKAGE = "com." + PREFIX_ALLIES2 + ".gallery3d"

        /// Gallery package under the first prefix.
        private val EXTRA_GALLERY_OPLUS_PACKAGE = "com." + PREFIX_ALLIES1 + ".gallery3d"

        /// Gallery's provider class name for content operation.
        private val EXTRA_GALLERY_OPEN_PROVIDER = "com." + PREFIX_ALLIES1 + ".gallery3d.provider.GalleryOpenProvider"

        /**
         * Created and started on first use only, then kept for the process lifetime. It is shared
         * by every activity instance through the companion object.
         */
        private val BROADCAST_THREAD by lazy { HandlerThread("CameraActivity.Broadcast").also { it.start() } }
        /**
         * Posts onto the broadcast thread's looper, not the main thread. Work scheduled here must
         * not touch views directly.
         */
        private val checkInstancesScheduler by lazy { Handler(BROADCAST_THREAD.looper) }
        /**
         * Builders for the components this activity can create. Only OPCameraManager is given a
         * creation priority here, ON_DEMAND. The rest use whatever default their builders choose.
         */
        private val COMPONENT_BUILDERS = arrayOf<ComponentBuilder>(AudioZoomUI.Builder(), BottomHintPanelImpl.Builder(), CaptureBarImpl.Builder(), CaptureEventTracker.Builder(), CaptureModeGestureSwitcher.Builder(), CaptureModeHardwareKeySwitcher.Builder(), CaptureModeIndicator.Builder(), CaptureModeManagerImpl.Builder(), CaptureModesPanelImpl.Builder(), CameraPreviewGridImpl.Builder(), CameraPreviewOverlayImpl.Builder(), CountDownTimerUI.Builder(), DeviceStateManagerImpl.Builder(), FaceRendererImpl.Builder(), FilterPanelImpl.Builder(), FingerprintManagerImpl.Builder(), FlashlightControllerImpl.Builder(), FloatingButtonUI.Builder(), GestureDetectorImpl.Builder(), HandshakeDetectionUI.Builder(), LensStainDetectionUI.Builder(), LocationManagerImpl.Builder(), OPCameraManager.Builder(ComponentCreationPriority.ON_DEMAND), PhotoCaptureControllerImpl.Builder(), PrimaryActionPanelBuilder(), ProcessingDialogImpl.Builder(), ReviewScreenImpl.Builder(), ResolutionManagerImpl.Builder(), SceneDetectionRenderer.Builder(), ScreenFlashPresenter.Builder(), ShutterEffectImpl.Builder(), SmartHint.Builder(), ThumbnailIconImpl.Builder(), TopHintPanelImpl.Builder(), Touch3AControlImpl.Builder(), VideoCaptureControllerImpl.Builder(), ViewfinderImpl.Builder(), VisualDebugViewImpl.Builder(), ZoomControlImpl.Builder(), ZoomGestureControlImpl.Builder())
        /**
         * Attribute IDs passed as an int array. The order of entries is the index order when
         * reading styled attributes.
         */
        private val INIT_LOADED_STYLED_ATTRS = intArrayOf(R.attr.captureBarSize)

        // Component types.
        private val REQUIRED_ACTIVITY_COMPONENT_TYPES = arrayOf<Class<out Component>>(CameraPreviewCover::class.java, CaptureModeManager::class.java, LocationManager::class.java, ResolutionManager::class.java, Viewfinder::class.java)
        /**
         * Left empty, so no global component type is listed as required.
         */
        private val REQUIRED_GLOBAL_COMPONENT_TYPES = arrayOf<Class<out Component>>()

        // Instance tracking.
        @Volatile
        private var nextInstanceIdIndex = 1
        /**
         * Holds weak references, so tracking an activity here never keeps it alive after it is
         * destroyed. Entries can read back as null and must be checked before use.
         */
        private val instances = ArrayList<WeakReference<CameraActivity>>()
        // Feature flags.
        private val FEATURE_ATHENA_NEED_MEM_STARTUP = Feature.create("CameraActivity.AthenaNeedMemStartup")
        private val FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION = Feature.create("CameraActivity.AvoidStoppingCameraPreviewInAnimation")
        private val FEATURE_DELAY_CREATE_NORMAL_COMPONENT = Feature.create("CameraActivity.CreateNormalComponentDelay")
        private val FEATURE_DELAY_READY_CAPTURE_UI_LAYOUT = Feature.create("CameraActivity.ReadyCaptureUILayoutDelay")
        private val FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA = Feature.create("CameraActivity.DelayToCheckKeyguardToOpenCamera")
        private val FEATURE_DUMP_SYSTEM_UI_FLAGS = Feature.create("Dump.CameraActivity.SystemUiFlags")
        private val FEATURE_ENABLE_INVERSE_PORTRAIT = Feature.create("CameraActivity.EnableInversePortrait")
        private val FEATURE_KEEP_CAPTURE_SETTINGS_TIMEOUT = Feature.create("CameraActivity.KeepCaptureSettingsTimeout")
        private val FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT = Feature.create("CameraActivity.SynchronousStoppingCameraPreviewTimeout")
        private val FEATURE_TRACK_ALWAYS_FINISH_WHEN_LEAVING = Feature.create("CameraActivity.AlwaysFinishWhenLeaving")
        private val FEATURE_TRACK_CAMERA_LOCK = Feature.create("Tracing.CameraActivity.CameraLock")
        private val FEATURE_TRACK_CAMERA_OPEN_SUSPENDING = Feature.create("Tracing.CameraActivity.CameraOpenSuspending")
        private val FEATURE_TRACK_CAMERA_PREVIEW_STARTING_REQUEST = Feature.create("Tracing.CameraActivity.CameraPreviewStartingRequest")
        private val FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING = Feature.create("Tracing.CameraActivity.CameraPreviewSuspending")
        private val FEATURE_TRACK_CAPTURE_UI_DISABLING = Feature.create("Tracing.CameraActivity.CaptureUIDisabling")
        private val FEATURE_TRACK_ROTATION_LOCK = Feature.create("Tracing.CameraActivity.RotationLock")
        private val FEATURE_TRACK_TOUCH_EVENTS = Feature.create("Tracing.CameraActivity.TouchEvents")
        private val FEATURE_SKIP_CAMERA_PREVIEW_COVER = Feature.create("CameraActivity.SkipCameraPreviewCover")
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

    }
}
