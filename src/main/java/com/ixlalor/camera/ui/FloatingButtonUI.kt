/*
 * Shows and hides two floating icons over the camera preview, a Google Lens launcher and a scene
 * enhancement toggle, inside a container inflated on first need. Property callbacks from the
 * attached camera's feature interfaces, the capture controllers, the capture mode manager, the
 * modes panel and zoom control, plus activity state changes, mostly call scheduleUpdateUI with the
 * visibility flag. onUpdateUI then runs updateVisibility, which recomputes both icons from current
 * state once the capture UI layout is ready. Scene detection results pass per-type confidence
 * thresholds that tighten at low or high zoom, and averaged gyroscope samples hide the scene icon
 * while the device shakes. Each icon and the container keep a visibility state so fades start once
 * and hides are not repeated.
 */
package com.ixlalor.camera.ui

import android.database.ContentObserver
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout

import com.google.lens.sdk.LensApi
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.resources
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.targetPictureCount
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.faces
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.focusState
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature

import kotlin.math.hypot

/**
 * The constructor is private, so instances come only from Builder.create. The component name
 * string is passed to the base class.
 */
internal class FloatingButtonUI private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Floating Button UI", cameraActivity) {
    /**
     * Shared keys and Feature switches. Every Feature read in this class is looked up when it is
     * used, so changing a Feature value takes effect on the next visibility pass.
     */
    companion object {
        /**
         * Key of scene enhancement button click event
         */
        val EVENT_SCENE_ENHANCEMENT_BUTTON_CLICKED = EventKey<EventArgs>("SceneEnhancementButtonClicked", EventArgs::class.java, FloatingButtonUI::class.java)

        /**
         * When Camera open from this OP setting on, we don't show the Google Lens button.
         */
        private const val OP_BREATH_MODE_STATUS = "op_breath_mode_status"
        /**
         * When true, checkFocusState treats any state other than FOCUSED as unfocused, at any
         * zoom. When false, it checks focus only when the zoom control reports a zoom of 1.0 or
         * more.
         */
        private val FEATURE_CHECK_FOCUS_STATE_OF_UW_CAMERA = Feature.create("FloatingButtonUI.CheckFocusStateOfUWCamera")
        /**
         * Enable face camera for recognizing the scene.
         */
        private val FEATURE_ENABLE_FACE_CAMERA_FOR_SCENE_ICON = Feature.create("FloatingButtonUI.EnableFaceCameraForSceneIcon")
        /** Set this feature to true to force showing the Google Lens button. */
        private val FEATURE_FORCE_GOOGLE_LENS_BUTTON_VISIBLE =
        Feature.create("FloatingButtonUI.ForceGoogleLensButtonVisible")
        /**
         * updateVisibility hides the scene icon only when this feature is explicitly false. If it
         * is unset, the scene icon is still allowed.
         */
        val FEATURE_ENABLE_SMART_SCENE_ENHANCEMENT = Feature.create("FloatingButtonUI.EnableSmartSceneRecognition")
        /** Threshold for device hand shake. */
        private val FEATURE_HANDSHAKE_THRESHOLD = Feature.create("FloatingButtonUI.HandshakeThreshold")
        /** Threshold for show scene detection icon when the confidence is larger than this value. */
        private val FEATURE_HIGH_CONFIDENCE_THRESHOLD = Feature.create("FloatingButtonUI.HighConfidenceThreshold")
        /** Zoom sensitive scene types. */
        internal val FEATURE_ZOOM_SENSITIVE_SCENE_TYPES = Feature.create("FloatingButtonUI.ZoomSensitiveSceneTypes")
        /** Threshold Zoom To ignore zoom sensitive scene. */
        private val FEATURE_THRESHOLD_ZOOM_TO_IGNORE_ZOOM_SENSITIVE_SCENE = Feature.create("FloatingButtonUI.ThresholdZoomToIgnoreZoomSensitiveScene")
        /** Use normal threshold zoom feature. */
        private val FEATURE_USE_NORMAL_THRESHOLD_ZOOM_RANGE_LOWER = Feature.create("FloatingButtonUI.UseNormalThreshold.ZoomRange.Lower")
        /**
         * Together with the lower bound, this sets the zoom band in which zoom-sensitive scenes
         * use their normal threshold. The defaults are 0.8 and 1.5, so a zoom of 1.0 is normal and
         * a zoom of 0.6 or 2.0 is not.
         */
        private val FEATURE_USE_NORMAL_THRESHOLD_ZOOM_RANGE_UPPER = Feature.create("FloatingButtonUI.UseNormalThreshold.ZoomRange.Upper")

        /**
         * Per-type threshold Feature names are this prefix followed by SceneType.toString().
         * thresholdConfidence creates them on first use and caches them in thresholdConfidences.
         */
        private const val PREFIX_FEATURE_THRESHOLD_CONFIDENCE = "FloatingButtonUI.SceneConfidenceThreshold."

        /** Flag for updating visibility of floating button. */
        private const val UI_UPDATE_FLAGS_VISIBILITY = 1L shl 8
    }

    /**
     * Visibility state of container UI.
     */
    private enum class VisibilityState {
        /**
         * OPENING means a fade-in has started and has not finished. updateVisibility moves it to
         * OPENED at once if the target alpha drops below 1. CLOSING means a hide is in flight, and
         * its end action moves it to CLOSED.
         */
        OPENING,
        OPENED,
        CLOSING,
        CLOSED
    }


    /**
     * Builder to create [FloatingButtonUI] component.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, FloatingButtonUI::class) {

        // Override functions
        override fun create(cameraActivity: CameraActivity) = FloatingButtonUI(cameraActivity)
    }

    /**
     * Written by onInitialize and by breathModeContentObserver. When true, updateVisibility
     * suppresses the Google Lens icon.
     */
    internal var isBreathMode = false
    /**
     * Set only by the Lens availability callback. A status of exactly 0 counts as available, and
     * any other status clears it.
     */
    internal var isGoogleLensButtonAvailable = false

    // Private members.
    private var container: RelativeLayout? = null
    /**
     * Read lazily on first use. Entries are compared against SceneType.toString(), so they must
     * match the enum's string form exactly.
     */
    private val zoomSensitiveSceneTypes: Set<String> by lazy { FEATURE_ZOOM_SENSITIVE_SCENE_TYPES.getStringSet() }
    /**
     * In this class the container's state is only ever set to OPENED, CLOSING or CLOSED. It is
     * shown without a fade-in and hidden with hide().
     */
    private var containerVisibilityState = VisibilityState.CLOSED
    /**
     * Stays null until the component search in onCaptureUILayoutReady succeeds. While it is null,
     * updateVisibility hides both icons, because neither capture mode check can pass.
     */
    @AccessOnDependencyThread
    private var captureModeManager: CaptureModeManager? = null
    /**
     * Its PROP_EXPANDING_PROGRESS drives icon alpha. While it is null, progress is taken as 0.0,
     * which gives full opacity.
     */
    @AccessOnDependencyThread
    private var captureModesPanel: CaptureModesPanel? = null

    /**
     * Assigned only when FEATURE_ENABLE_FACE_CAMERA_FOR_SCENE_ICON was true at attach time.
     * Otherwise it stays null and checkFaceCameraResult returns false.
     */
    @AccessOnDependencyThread
    private var faceCamera: FaceDetectionCamera? = null

    /**
     * Its focus state feeds checkFocusState. When it is null, the state compares as not FOCUSED,
     * so the scene icon stays hidden whenever the focus check applies.
     */
    @AccessOnDependencyThread
    private var focusCamera: FocusControlCamera? = null

    /**
     * The scene icon requires filter id "Empty". When this is null the comparison is false, so the
     * scene icon never shows.
     */
    @AccessOnDependencyThread
    private var filterCamera: FilterCamera? = null

    /**
     * For the infrared, mono and macro cameras, a null reference counts as not enabled, because
     * the checks use `!= true`.
     */
    @AccessOnDependencyThread
    private var infraredCamera: InfraredCamera? = null

    @AccessOnDependencyThread
    private var monoCamera: MonoCamera? = null

    @AccessOnDependencyThread
    private var macroCamera: MacroCamera? = null

    /**
     * Read by thresholdConfidence. Without it, zoom-sensitive scenes always use their per-type
     * threshold.
     */
    @AccessOnDependencyThread
    private var zoomCamera: ZoomCamera? = null

    /**
     * Supplies isPanelExpanded and the zoom used by checkFocusState when the UW focus feature is
     * off. Set once ZoomControl is found.
     */
    @AccessOnDependencyThread
    internal var zoomControl: ZoomControl? = null
    /**
     * When null, selectScene returns Scene.NONE, so only a face detected by the face camera can
     * still select the scene icon.
     */
    @AccessOnDependencyThread
    private var sceneDetectionCamera: SceneDetectionCamera? = null
    /**
     * Its enabled flag drives the icon's selected state. Its disabled flag also affects whether
     * the icon stays visible.
     */
    @AccessOnDependencyThread
    private var sceneEnhancementCamera: SceneEnhancementCamera? = null

    /**
     * Resolved from resources when the object is built. updateVisibility reads this settings key
     * with a default of true, so a missing entry does not hide the icon.
     */
    @AccessOnDependencyThread
    private val settingsKeyIsSmartSceneRecognitionEnabled = onePlusCamera.resources.getString(R.string.settings_key_is_smart_scene_recognition_enabled)
    /**
     * Caches one Feature per scene type so thresholdConfidence does not build a new Feature on
     * every lookup.
     */
    @AccessOnDependencyThread
    private val thresholdConfidences = HashMap<SceneDetectionCamera.SceneType, Feature>()

    /** Used for breath mode detection, only works on OnePlus devices. */
    private val breathModeContentObserver = object : ContentObserver(dispatcher.handler) {
        // Runs on the looper of dispatcher.handler. It re-reads the setting when the observed URI
        // changes, and the value counts only when Device.isOnePlus is true.
        override fun onChange(selfChange: Boolean) {
            var isBreathModeLocal = false
            if (Device.isOnePlus) {
                // Any exception from reading the setting becomes null. Null is not 1, so breath
                // mode ends up false.
                val value = try {
                    Settings.Secure.getInt(cameraActivity.context.contentResolver, OP_BREATH_MODE_STATUS, 0)
                } catch (ex: Throwable) {
                    null
                }

                isBreathModeLocal = value == 1
            }

            isBreathMode = isBreathModeLocal

            Log.d(TAG, "onChange() - Breath mode : $isBreathMode")
            // Called directly rather than scheduled. It does nothing until the capture UI layout
            // is ready.
            updateVisibility()
        }
    }

    private var googleLensIconVisibilityState = VisibilityState.CLOSED
    private var googleLensIcon: ImageView? = null
    private var sceneEnhancementIcon: ImageView? = null
    private var sceneEnhancementIconVisibilityState = VisibilityState.CLOSED
    /* ask for Google Lens availablity when reopening Camera */
    private val checkGoogleLensButtonAvailabilityOperation = UniqueDispatcherOperation(this) {
        googleLensApi.checkLensAvailability(object : LensApi.LensAvailabilityCallback {
            override fun onAvailabilityStatusFetched(status: Int) {
                Log.d(TAG, "Google lens button status : $status")
                // The callback stores the new availability, then schedules a visibility pass so
                // the icon reacts.
                isGoogleLensButtonAvailable = status == 0

                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        })
    }
    /**
     * Built lazily on first access, which is normally the availability check. After that, the same
     * instance launches the Lens activity.
     */
    internal val googleLensApi: LensApi by lazy {
        LensApi(cameraActivity)
    }
    private val facesChangedCallback = object : PropertyChangedCallback<List<FaceDetectionCamera.Face>> {
        @AccessOnDependencyThread
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<FaceDetectionCamera.Face>>,
                                       args: PropertyChangeEventArgs<List<FaceDetectionCamera.Face>>) {
            // Acts only when face presence flips, for example from [] to [f1] or from [f1] to [].
            // A change from [f1] to [f1, f2] is ignored. On a flip, a remembered SINGLE_PORTRAIT
            // result is dropped, because it no longer matches the faces.
            if ((args.newValue.isEmpty() && !args.oldValue.isEmpty())
                    || (!args.newValue.isEmpty() && args.oldValue.isEmpty())) {
                val scene = lastSceneDetectionResult
                if (scene?.type == SceneDetectionCamera.SceneType.SINGLE_PORTRAIT) {
                    lastSceneDetectionResult = null
                }
                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        }
    }
    /** For checking if focus state is FOCUSED when we try to update the visibility. */
    private val focusStateChangedCallback = object : PropertyChangedCallback<FocusControlCamera.FocusState> {
        @AccessOnDependencyThread
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FocusControlCamera.FocusState>,
                                       args: PropertyChangeEventArgs<FocusControlCamera.FocusState>) {
            // Schedules an update only for transitions into or out of FOCUSED. A change between
            // two other states cannot change the checkFocusState result, so it is skipped.
            if (args.newValue == FocusControlCamera.FocusState.FOCUSED || args.oldValue == FocusControlCamera.FocusState.FOCUSED) {
                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        }
    }
    @AccessOnDependencyThread
    private val gyroscopeDataQueue = CircularQueue<FloatArray>(7)
    /**
     * Registered through enableGyroscope. It ignores the timestamp and only queues the sample
     * array.
     */
    private val gyroscopeDataCallback: (FloatArray, Long) -> Unit = { data: FloatArray, _: Long ->
        gyroscopeDataQueue.add(data)
    }
    /**
     * The handle from enableGyroscope. updateGyroscope registers only while this is invalid, which
     * avoids a second registration.
     */
    @AccessOnDependencyThread
    private var enableGyroscopeHandle = Handle.INVALID
    /**
     * Remembers a scene chosen when scene enhancement was toggled. A non-null value keeps the
     * scene icon eligible even while enhancement is disabled. It is cleared when the selected
     * scene type changes or when face presence flips away from a portrait.
     */
    private var lastSceneDetectionResult: SceneDetectionCamera.Scene? = null
    private val sceneChangedCallback = object : PropertyChangedCallback<List<SceneDetectionCamera.Scene>> {
        @AccessOnDependencyThread
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<SceneDetectionCamera.Scene>>,
                                       args: PropertyChangeEventArgs<List<SceneDetectionCamera.Scene>>) {
            // Drops the remembered result once the best current scene has a different type.
            // Example: remembered BUILDING, now DOCUMENT, so it is cleared. If the best scene is
            // still BUILDING, it is kept.
            if (lastSceneDetectionResult?.type != null && lastSceneDetectionResult?.type != selectScene().type) {
                lastSceneDetectionResult = null
            }
            scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
        }
    }
    private val sceneDetectionEnableChangedCallback = object : PropertyChangedCallback<Boolean> {
        @AccessOnDependencyThread
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>,
                                       args: PropertyChangeEventArgs<Boolean>) {
            // Scene detection being switched on or off starts or stops gyroscope sampling.
            updateGyroscope()
        }
    }
    private val sceneEnhancementEnableChangedCallback = object : PropertyChangedCallback<Boolean> {
        @AccessOnDependencyThread
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>,
                                       args: PropertyChangeEventArgs<Boolean>) {
            // Re-snapshots the scene, refreshes the icon's selected state and schedules a
            // visibility pass.
            onSceneEnhancementEnableChanged()
        }
    }

    /**
     * Check whether any face is detected by the face camera.
     */
    @AccessOnDependencyThread
    private fun checkFaceCameraResult(): Boolean {
        // Counts only when the feature is on and the face list is non-empty. In that case the
        // people icon takes priority over any detected scene type.
        if (FEATURE_ENABLE_FACE_CAMERA_FOR_SCENE_ICON.isTrue) {
            faceCamera?.faces?.takeIf { !it.isEmpty() }?.let {
                return true
            }
        }

        return false
    }

    /**
     * Check whether the camera is not focused yet.
     */
    @AccessOnDependencyThread
    private fun checkFocusState(): Boolean {
        // A true result means not focused, and updateVisibility then hides the scene icon.
        if (FEATURE_CHECK_FOCUS_STATE_OF_UW_CAMERA.isTrue) {
            val focusState = focusCamera?.focusState
            if (focusState != FocusControlCamera.FocusState.FOCUSED) {
                return true
            }
        } else {
            // Elvis binds tighter than `>=`, so a null zoom becomes 0f and skips the check.
            // Example: zoom 0.6 returns false without reading focus, while zoom 1.0 with state not
            // FOCUSED returns true.
            if (zoomControl?.zoomAdapter?.zoom ?: 0f >= 1.0f) {
                val focusState = focusCamera?.focusState
                if (focusState != FocusControlCamera.FocusState.FOCUSED) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Check whether the device is shaking too much.
     */
    @AccessOnDependencyThread
    private fun checkHandshake(): Boolean {
        // An empty queue never counts as shaking, so before the first sample arrives the icon is
        // not blocked.
        val count = gyroscopeDataQueue.size
        if (count == 0)
            return false

        var accumulatedHandshake = 0.0
        val handshakeThreshold = FEATURE_HANDSHAKE_THRESHOLD.getDouble()
        for (gyroscope in gyroscopeDataQueue)
            // Only the first two axes are used. Example: samples (0.3, 0.4) and (0.6, 0.8) give
            // magnitudes 0.5 and 1.0, an average of 0.75, which is compared with the threshold
            // using `>=`.
            accumulatedHandshake += hypot(gyroscope[0], gyroscope[1]).toDouble()
        val averageHandshake = accumulatedHandshake / count
        return (averageHandshake >= handshakeThreshold)
    }

    /**
     * Called when activity state changes.
     *
     * @param prevState Previous state.
     * @param newState Current state.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        super.onActivityStateChanged(prevState, newState)

        // PAUSING schedules a pass, where isActivityRunning is expected to hide the scene icon.
        // RUNNING re-queries Lens availability, which then schedules its own pass.
        when (newState) {
            BaseActivity.State.PAUSING -> scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            BaseActivity.State.RUNNING -> checkGoogleLensButtonAvailabilityOperation.schedule()
            else -> {}
        }
    }

    /**
     * Called when attaching to [Camera].
     *
     * @param camera Camera to attach to.
     * @return Whether this component supports given [Camera] or not.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Scheduled before any interface is captured. The update runs later through the
        // dispatcher, and it reads whatever fields have been set by then.
        scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)

        // get scene detection camera
        camera.asInterface(SceneDetectionCamera::class.java)?.let {
            sceneDetectionCamera = it
            it.addCallback(SceneDetectionCamera.PROP_SCENES, sceneChangedCallback)
            it.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, sceneDetectionEnableChangedCallback)
            updateGyroscope()
        }

        // get scene enhancement camera
        camera.asInterface(SceneEnhancementCamera::class.java)?.let {
            sceneEnhancementCamera = it
            it.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, sceneEnhancementEnableChangedCallback)
            // Called immediately so the remembered scene and the icon's selected state match the
            // camera being attached.
            onSceneEnhancementEnableChanged()
        }

        // get face detection camera for checking detected faces
        if (FEATURE_ENABLE_FACE_CAMERA_FOR_SCENE_ICON.isTrue) {
            camera.asInterface(FaceDetectionCamera::class.java)?.let {
                faceCamera = it
                it.addCallback(FaceDetectionCamera.PROP_FACES, facesChangedCallback)
            }
        }

        // get filter camera for checking which filter is enabled
        camera.asInterface(FilterCamera::class.java)?.let {
            filterCamera = it
        }

        // get focus control camera for checking focus state
        camera.asInterface(FocusControlCamera::class.java)?.let {
            focusCamera = it
            it.addCallback(FocusControlCamera.PROP_FOCUS_STATE, focusStateChangedCallback)
        }

        // get infrared camera for checking if it is enabled
        camera.asInterface(InfraredCamera::class.java)?.let {
            infraredCamera = it
        }

        // get mono camera for checking if it is enabled
        camera.asInterface(MonoCamera::class.java)?.let {
            monoCamera = it
        }

        // get macro camera for checking if it is enabled
        camera.asInterface(MacroCamera::class.java)?.let {
            macroCamera = it
        }

        // get zoom camera for checking thresholds of zoom sensitive scenes
        camera.asInterface(ZoomCamera::class.java)?.let {
            zoomCamera = it
        }

        // The base class decides whether this camera is supported. The interfaces above are
        // captured regardless of that answer.
        return super.onAttachToCamera(camera)
    }

    /**
     * Called after readiness of capture UI layout.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()

        // find capture mode manager
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object : ComponentSearchCallback<CaptureModeManager> {
            override fun onComponentFound(component: CaptureModeManager) {
                val captureModeManager = component
                this@FloatingButtonUI.captureModeManager = captureModeManager

                captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODE, object : PropertyChangedCallback<CaptureMode> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureMode>, args: PropertyChangeEventArgs<CaptureMode>) {
                        scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
                    }
                })

                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        })

        // find Capture Modes panel
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback<CaptureModesPanel> {
            override fun onComponentFound(component: CaptureModesPanel) {
                val captureModesPanel = component
                this@FloatingButtonUI.captureModesPanel = captureModesPanel

                captureModesPanel.addCallback(CaptureModesPanel.PROP_EXPANDING_PROGRESS, object : PropertyChangedCallback<Float> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, args: PropertyChangeEventArgs<Float>) {
                        // Called directly rather than scheduled, so alpha follows the panel's
                        // expanding progress frame by frame.
                        updateVisibility()
                    }
                })
                captureModesPanel.addCallback(CaptureModesPanel.PROP_TRANSLATION, object : PropertyChangedCallback<Float> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, args: PropertyChangeEventArgs<Float>) {
                        googleLensIcon?.translationY = args.newValue
                    }
                })
                // Copies the current translation once, because the callback above fires only on
                // later changes. If the icon has not been inflated yet, this copy has no effect.
                googleLensIcon?.translationY = captureModesPanel[CaptureModesPanel.PROP_TRANSLATION]
                updateVisibility()
            }
        })

        // find zoom control
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, object : ComponentSearchCallback<ZoomControl> {
            override fun onComponentFound(component: ZoomControl) {
                val zoomControl = component
                this@FloatingButtonUI.zoomControl = zoomControl

                zoomControl.addCallback(ZoomControl.PROP_IS_PANEL_EXPANDED, object : PropertyChangedCallback<Boolean> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                        scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
                    }
                })
                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        })

        // Capture state changes in either controller can change both the Lens and the scene icon
        // conditions.
        videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        })
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }
        })

        // A final refresh now that the layout is ready, since updateVisibility returned early
        // before this point.
        scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
    }

    /**
     * Called to deinitialize the component.
     */
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // Unregisters the observer registered in onInitialize, before base teardown.
        cameraActivity.context.contentResolver.unregisterContentObserver(breathModeContentObserver)

        super.onDeinitialize()
    }

    /**
     * Called when detaching from [Camera].
     *
     * @param camera Camera to detach from.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Mirrors onAttachToCamera's registrations. The null-safe calls skip interfaces the camera
        // did not provide.
        faceCamera?.removeCallback(FaceDetectionCamera.PROP_FACES, facesChangedCallback)
        focusCamera?.removeCallback(FocusControlCamera.PROP_FOCUS_STATE, focusStateChangedCallback)
        sceneDetectionCamera?.removeCallback(SceneDetectionCamera.PROP_SCENES, sceneChangedCallback)
        sceneDetectionCamera?.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, sceneDetectionEnableChangedCallback)
        sceneEnhancementCamera?.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, sceneEnhancementEnableChangedCallback)
    }

    /**
     * Called to initialize the component.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()

        // If the activity is not running yet, the RUNNING transition in onActivityStateChanged
        // performs the check instead.
        if(isActivityRunning)
            checkGoogleLensButtonAvailabilityOperation.schedule()

        val uri = Settings.Secure.getUriFor(OP_BREATH_MODE_STATUS)
        // The value is read before the observer is registered, so the initial state does not
        // depend on a change notification arriving.
        isBreathMode = if (Device.isOnePlus) {
            val value = try {
                Settings.Secure.getInt(cameraActivity.context.contentResolver, OP_BREATH_MODE_STATUS, 0)
            } catch (ex: Throwable) { null }

            value == 1
        }
        else
            false

        Log.d(TAG, "onInitialize() - Breath mode : $isBreathMode")

        // Registered without descendants. onDeinitialize must unregister it.
        cameraActivity.context.contentResolver.registerContentObserver(uri, false, breathModeContentObserver)
    }

    /**
     * Called when scene enhancement become enabled or disabled.
     */
    @AccessOnDependencyThread
    private fun onSceneEnhancementEnableChanged() {
        // selectScene never returns null, so after any toggle this is non-null, possibly
        // Scene.NONE. That keeps the scene icon eligible even when enhancement was just disabled.
        lastSceneDetectionResult = selectScene()
        updateSceneEnhancementIconStatus()
        scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
    }

    /**
     * Called to update UI.
     * @param updateFlags Update flags.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {

        // Only the visibility bit is handled here. Other bits are passed on to the base class.
        if (updateFlags and UI_UPDATE_FLAGS_VISIBILITY != 0L)
            updateVisibility()

        super.onUpdateUI(updateFlags)
    }

    /**
     * Select scene from prediction result.
     */
    @AccessOnDependencyThread
    private fun selectScene(): SceneDetectionCamera.Scene {

        // Scans every reported scene. It returns Scene.NONE when there is no camera, no list, or
        // no entry meeting its threshold.
        if (sceneDetectionCamera != null) {

            var interestedScene = SceneDetectionCamera.Scene.NONE

            var higherConfidence = 0.0f
            sceneDetectionCamera?.let { sceneDetectionCamera ->
                // select interested scene
                sceneDetectionCamera[SceneDetectionCamera.PROP_SCENES]?.let {

                    for (scene in it) {

                        if (scene.type == SceneDetectionCamera.SceneType.NONE) {
                            continue
                        }

                        // A SINGLE_PORTRAIT at or above its threshold replaces the current pick
                        // regardless of confidence, but a later entry can still beat it. Example,
                        // all thresholds 0.5: [BUILDING 0.9, SINGLE_PORTRAIT 0.6] gives portrait,
                        // while [SINGLE_PORTRAIT 0.6, BUILDING 0.9] gives building.
                        if (scene.type == SceneDetectionCamera.SceneType.SINGLE_PORTRAIT) {

                            // single portrait has the highest priority
                            if (scene.confidence >= thresholdConfidence(scene.type)) {
                                higherConfidence = scene.confidence
                                interestedScene = scene
                            }

                        } else {
                            // Other types need both their threshold and a strictly higher
                            // confidence than the current pick. On a tie, the earlier entry stays.
                            if (scene.confidence >= thresholdConfidence(scene.type) && scene.confidence > higherConfidence) {
                                higherConfidence = scene.confidence
                                interestedScene = scene
                            }
                        }
                    }
                }
            }
            return interestedScene
        }
        return SceneDetectionCamera.Scene.NONE
    }

    /**
     * Setup UI elements.
     */
    @AccessOnDependencyThread
    private fun setupUI() {
        // Inflation happens at most once. A non-null container means the views and listeners
        // already exist.
        container?.let { return }

        (cameraActivity.findViewById<ViewStub>(R.id.floating_button_ui)?.inflate() as? RelativeLayout)?.let { container ->
            container.findViewById<ImageView>(R.id.google_lens_icon)?.let { googleLensIcon ->
                googleLensIcon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Clicks during capture, or while the capture modes panel is expanding or
                        // expanded, are ignored.
                        if (isCapturing)
                            return
                        captureModesPanel?.takeIf { it.isExpandingOrExpanded }?.let {
                            return
                        }

                        // The icon can be visible through the force feature without availability
                        // having been confirmed. In that case the click only logs.
                        if (isGoogleLensButtonAvailable) {
                            Log.d(TAG, "Click on Google lens button")
                            googleLensApi.launchLensActivity(cameraActivity, object : LensApi.LensLaunchStatusCallback {
                                override fun onLaunchStatusFetched(status: Int) {
                                    Log.d(TAG, "Google Lens launch status : $status")
                                }
                            })
                        } else {
                            Log.d(TAG, "Google lens button not yet enabled on ${Build.MODEL}")
                        }
                    }
                })

                googleLensIcon.contentDescription = cameraActivity.getString(R.string.content_description_google_lens)
                this@FloatingButtonUI.googleLensIcon = googleLensIcon
                // The icon is registered for auto rotation so it turns with device orientation.
                addAutoRotateView(googleLensIcon)
            }

            container.findViewById<ImageView>(R.id.scene_enhancement_icon)?.let { icon ->
                val iconLayoutParams = icon.layoutParams as? RelativeLayout.LayoutParams
                iconLayoutParams?.let {
                    // Raises the icon by the capture bar size. This runs only during the single
                    // inflation, so the margin is not added twice.
                    iconLayoutParams.bottomMargin += obtainStyledDimensionPixels(R.attr.captureBarSize)
                }

                icon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Ignores taps while the icon is fading in or out, and while it is hidden.
                        if (sceneEnhancementIconVisibilityState != VisibilityState.OPENED) {
                            return
                        }
                        Log.d(TAG, "Toggle scene enhancement")

                        // This class does not toggle enhancement itself. It raises an event for
                        // listeners, and the camera's enabled flag then comes back through
                        // sceneEnhancementEnableChangedCallback.
                        raise(EVENT_SCENE_ENHANCEMENT_BUTTON_CLICKED, EventArgs.EMPTY)
                    }
                })

                sceneEnhancementIcon = icon
                updateSceneEnhancementIconStatus()
                addAutoRotateView(icon)
                // Schedules a pass so the newly inflated icon picks up the current state.
                scheduleUpdateUI(UI_UPDATE_FLAGS_VISIBILITY)
            }

            this@FloatingButtonUI.container = container
        }

        // Logs the result. Any of these references can still be null if the stub or a view id was
        // missing.
        Log.d(TAG, "setupUI() - Container : $container, google lens icon : $googleLensIcon , scene enhancement icon : $sceneEnhancementIcon")
    }

    @AccessOnDependencyThread
    private fun thresholdConfidence(type: SceneDetectionCamera.SceneType): Float {
        // Copied to a local so the smart cast to non-null holds across the checks below.
        val zoomCamera = zoomCamera
        // Outside the normal zoom band, a zoom-sensitive type needs 0.95 by default. Example: zoom
        // 0.6 or 2.0 gives 0.95. At zoom 3.0 or more the threshold becomes 1.0, so only a
        // confidence of exactly 1.0 or more passes.
        if (zoomSensitiveSceneTypes.contains(type.toString()) && zoomCamera != null && // zoom in/out will have sensitive reaction
                (zoomCamera.zoom < FEATURE_USE_NORMAL_THRESHOLD_ZOOM_RANGE_LOWER.getFloat(0.8f) || zoomCamera.zoom > FEATURE_USE_NORMAL_THRESHOLD_ZOOM_RANGE_UPPER.getFloat(1.5f))) {
            return if (zoomCamera.zoom >= FEATURE_THRESHOLD_ZOOM_TO_IGNORE_ZOOM_SENSITIVE_SCENE.getFloat(3.0f)) {
                1.0f // ignore zoom sensitive scene
            } else {
                FEATURE_HIGH_CONFIDENCE_THRESHOLD.getFloat(0.95f)
            }
        }

        // Inside the band, or for other types, the per-type Feature is used with a default of 0.5.
        thresholdConfidences[type]?.let {
            return it.getFloat(0.5f)
        }
        // On a cache miss, the Feature is created from the prefix and the type name, then cached
        // for later calls.
        Feature.create("$PREFIX_FEATURE_THRESHOLD_CONFIDENCE$type").let {
            thresholdConfidences[type] = it
            return it.getFloat(0.5f)
        }
    }

    @AccessOnDependencyThread
    private fun updateGyroscope() {
        val sceneDetectionCamera = sceneDetectionCamera

        // Registers gyroscope sampling only while scene detection exists and is enabled, and only
        // if no handle is already held.
        if (sceneDetectionCamera != null && sceneDetectionCamera.isEnabled) {
            if (enableGyroscopeHandle.isInvalid)
                enableGyroscopeHandle = onePlusCamera.enableGyroscope(gyroscopeDataCallback)
        } else {
            // Stores whatever close() returns and empties the queue, so stale shake data cannot
            // block the icon after scene detection is re-enabled.
            enableGyroscopeHandle = enableGyroscopeHandle.close()
            gyroscopeDataQueue.clear()
        }
    }

    @AccessOnDependencyThread
    private fun updateSceneEnhancementIconStatus() {
        sceneEnhancementIcon?.let { icon ->
            sceneEnhancementCamera?.let {
                // The selected state mirrors the enhancement camera's enabled flag. It falls back
                // to unselected when there is no such camera.
                icon.isSelected = it.isEnabled
            } ?: let {
                icon.isSelected = false
            }
        }
    }

    /**
     * Update visibility of UI elements.
     */
    @AccessOnDependencyThread
    internal fun updateVisibility() {
        // Property callbacks can fire before the views exist, so nothing is decided until the
        // capture layout is ready.
        if (!isCaptureUILayoutReady)
            return

        // decide visibility
        var showGoogleLensIcon = !cameraActivity.isServiceMode && (isGoogleLensButtonAvailable || !FEATURE_FORCE_GOOGLE_LENS_BUTTON_VISIBLE.isFalse)
        captureModeManager?.captureMode?.let {
            // Further requires Photo mode, the back lens and no breath mode. During video capture
            // it also requires mediaType to differ from PHOTO. A null capture mode forces the icon
            // off.
            showGoogleLensIcon = showGoogleLensIcon && it.id == "Photo" && camera?.lensFacing == CameraInfo.LensFacing.BACK &&
                    (!videoCaptureController.isCapturing || onePlusCamera.mediaType != MediaType.PHOTO) &&
                    !isBreathMode
        } ?: run {
            showGoogleLensIcon = false
        }

        if (showGoogleLensIcon) {
            if (container == null) {
                setupUI()
            }

            // Fades the icons as the modes panel expands. Example: progress 0.3 gives alpha 0.7,
            // and a fully expanded panel gives alpha 0.
            val expandingProgress = captureModesPanel?.get(CaptureModesPanel.PROP_EXPANDING_PROGRESS) ?: 0.0f
            val targetAlpha = 1 - expandingProgress

            // During a fade-in, the fade is replaced by an immediate set only if the target alpha
            // has dropped below 1. Otherwise the 600 ms fade keeps running.
            when (googleLensIconVisibilityState) {
                VisibilityState.OPENING -> {
                    if (targetAlpha < 1.0f) {
                        googleLensIcon?.apply {
                            this.animate().alpha(targetAlpha).setDuration(0).start()
                            this.alpha = targetAlpha
                        }
                        googleLensIconVisibilityState = VisibilityState.OPENED
                    }
                }
                VisibilityState.OPENED -> {
                    googleLensIcon?.alpha = targetAlpha
                    googleLensIconVisibilityState = VisibilityState.OPENED
                }
                else -> {
                    // Starting from CLOSING or CLOSED, the icon is made visible and faded in over
                    // 600 ms. The end action marks it OPENED.
                    googleLensIconVisibilityState = VisibilityState.OPENING
                    googleLensIcon?.apply {
                        this.visibility = View.VISIBLE
                        this.animate().alpha(targetAlpha).setDuration(600).withEndAction({
                            googleLensIconVisibilityState = VisibilityState.OPENED
                        }).start()
                    }
                }
            }
        } else {
            // Hides only from OPENING or OPENED, so repeated passes do not restart the hide.
            when (googleLensIconVisibilityState) {
                VisibilityState.OPENING, VisibilityState.OPENED -> {
                    googleLensIconVisibilityState = VisibilityState.CLOSING
                    hide(googleLensIcon) {
                        googleLensIconVisibilityState = VisibilityState.CLOSED
                    }
                }
                VisibilityState.CLOSING, VisibilityState.CLOSED -> {
                    // Do nothing
                }
            }
        }

        // scene enhancement icon visibility
        val currentScene = selectScene()
        // Every condition must hold. Any null camera interface or controller makes the comparisons
        // with "Photo", BACK or "Empty" fail, which hides the icon.
        var showSceneEnhancementIcon = !FEATURE_ENABLE_SMART_SCENE_ENHANCEMENT.isFalse &&
                settings.getBoolean(settingsKeyIsSmartSceneRecognitionEnabled, true) &&
                isActivityRunning &&
                captureModeManager?.captureMode?.id == "Photo" &&
                camera?.lensFacing == CameraInfo.LensFacing.BACK && // only need in back lens
                !checkFocusState() &&
                filterCamera?.filter?.id == "Empty" && // disable icon when non empty filter selected
                (infraredCamera?.isEnabled != true) &&
                (monoCamera?.isEnabled != true) &&
                (macroCamera?.isEnabled != true) &&
                !(isCapturingVideo && mediaType == MediaType.PHOTO) && // video snapshot enabled
                !(isCapturingPhoto && photoCaptureController.targetPictureCount > 1) && // hide scene icon when capturing multiple pictures
                zoomControl?.isPanelExpanded != true && // disable icon when zoom panel is expanded
                !checkHandshake() && // if the hand-shake is heavier, don't show icon
                (sceneEnhancementCamera?.isDisabled != true || lastSceneDetectionResult != null)
        // The first matching branch picks the drawable. A detected face wins over scene types, and
        // a type with no branch, including NONE, hides the icon.
        showSceneEnhancementIcon = showSceneEnhancementIcon && when {
            checkFaceCameraResult() -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_people)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.DOCUMENT -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_file)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.BUILDING -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_building)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.LANDSCAPE || currentScene.type == SceneDetectionCamera.SceneType.OVERCAST ||
                    currentScene.type == SceneDetectionCamera.SceneType.BLUE_SKY || currentScene.type == SceneDetectionCamera.SceneType.MEADOW ||
                    currentScene.type == SceneDetectionCamera.SceneType.SUNRISE_SUNSET -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_scenery)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.PLANTS || currentScene.type == SceneDetectionCamera.SceneType.FLOWER || currentScene.type == SceneDetectionCamera.SceneType.FLOWER_SEA -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_plant)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.FIREWORKS -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_firework)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.SINGLE_PORTRAIT -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_people)
                true
            }
            currentScene.type == SceneDetectionCamera.SceneType.SNOW -> {
                sceneEnhancementIcon?.setImageResource(R.drawable.icon_scene_snow)
                true
            }
            else -> false
        }

        // Uses the same alpha and state logic as the Lens icon, applied to the scene enhancement
        // icon.
        if (showSceneEnhancementIcon) {
            if (container == null) {
                setupUI()
            }

            // update rotation for scene icon
            rotate(sceneEnhancementIcon, rotation)

            val expandingProgress = captureModesPanel?.get(CaptureModesPanel.PROP_EXPANDING_PROGRESS) ?: 0.0f
            val targetAlpha = 1 - expandingProgress

            when (sceneEnhancementIconVisibilityState) {
                VisibilityState.OPENING -> {
                    if (targetAlpha < 1.0f) {
                        sceneEnhancementIcon?.apply {
                            this.animate().alpha(targetAlpha).setDuration(0).start()
                            this.alpha = targetAlpha
                        }
                        sceneEnhancementIconVisibilityState = VisibilityState.OPENED
                    }
                }
                VisibilityState.OPENED -> {
                    sceneEnhancementIcon?.alpha = targetAlpha
                    sceneEnhancementIconVisibilityState = VisibilityState.OPENED
                }
                else -> {
                    sceneEnhancementIconVisibilityState = VisibilityState.OPENING
                    sceneEnhancementIcon?.apply {
                        this.visibility = View.VISIBLE
                        this.animate().alpha(targetAlpha).setDuration(600).withEndAction({
                            sceneEnhancementIconVisibilityState = VisibilityState.OPENED
                        }).start()
                    }
                }
            }
        } else {
            // Hides only from OPENING or OPENED, the same as for the Lens icon.
            when (sceneEnhancementIconVisibilityState) {
                VisibilityState.OPENING, VisibilityState.OPENED -> {
                    sceneEnhancementIconVisibilityState = VisibilityState.CLOSING
                    hide(sceneEnhancementIcon) {
                        sceneEnhancementIconVisibilityState = VisibilityState.CLOSED
                    }
                }
                VisibilityState.CLOSING, VisibilityState.CLOSED -> {
                    // Do nothing
                }
            }
        }

        // The container is shown at once at full alpha whenever either icon is wanted. The cancel
        // stops any hide still fading it out.
        if (showGoogleLensIcon || showSceneEnhancementIcon) {
            if (container == null) {
                setupUI()
            }
            container?.let { container ->
                container.animate().cancel()
                container.visibility = View.VISIBLE
                container.alpha = 1.0f

                containerVisibilityState = VisibilityState.OPENED
            }
        } else {
            // The container hides only after both icons are unwanted, and only from OPENING or
            // OPENED. CLOSING and CLOSED are left alone.
            when (containerVisibilityState) {
                VisibilityState.OPENING, VisibilityState.OPENED -> {
                    container?.animate()?.cancel()
                    containerVisibilityState = VisibilityState.CLOSING
                    hide(container) {
                        containerVisibilityState = VisibilityState.CLOSED
                    }
                }
                VisibilityState.CLOSING, VisibilityState.CLOSED -> {
                    // Do nothing
                }
            }
        }
    }
}
