package com.ixlalor.camera.capturemode

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.ixlalor.base.Device
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Settings
import com.ixlalor.base.SettingsValueChangedEventArgs
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.ui.ShutterEffect
import com.ixlalor.camera.ui.ThumbnailIcon
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.smarthint.SuggestionHint
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.ArrayList
import java.util.Comparator
import java.util.HashSet
import kotlin.Lazy

class PhotoCaptureMode(camera: Camera, sortingIndex: Int) : AbstractPhotoCaptureMode(camera, "OnePlus.PhotoMode"), BuiltInCaptureMode {

    // Action taken on a long-press gesture.
    internal enum class LongPressBehavior {
        /**
         * Long-press is ignored.
         */
        NONE,               // Do not respond long-press gesture
        /**
         * Long-press takes a burst of photos.
         */
        BURST_PHOTO,        // Long-press gesture will trigger burst photo capture
        /**
         * Long-press starts quick video recording.
         */
        QUICK_VIDEO            // Long-press gesture will start quick video mode
    }

    // Constants.
    companion object {
        // Private constants.
        private val FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED = Feature.create("Filter.IsNightCityAndNorthCaliforniaEnabled")
        /**
         * Both transition interpolators are assigned in the companion init block below, not at
         * their declaration.
         */
        private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION: PathInterpolator
        private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2: PathInterpolator
        /**
         * A factor of 2.0 gives a stronger deceleration than the default factor of 1.0.
         */
        private val INTERPOLATOR_TUTORIAL_QUICK_VIDEO = DecelerateInterpolator(2.0f)

        // Private comparator for filter ID.
        private val FILTER_ID_COMPARATOR = Comparator<String>(){
            // Orders filter IDs by their position in FILTER_ORDERING. An ID missing from the list
            // gets index -1, so unknown IDs sort ahead of every listed one. The subtraction cannot
            // overflow because both indices are small list positions.
            id1, id2 -> FILTER_ORDERING.indexOf(id1) - FILTER_ORDERING.indexOf(id2)
        }

        /**
         * Filters are listed in display order, and FILTER_ID_COMPARATOR reads this list. The list
         * is built once, when the companion object is first loaded. A change to the device type or
         * the feature flag after that point has no effect until the process restarts.
         */
        internal val FILTER_ORDERING: List<String> = ArrayList<String>().apply {
            add("Empty")
            add("Soft")
            add("Pop")
            // NightCity and NorthCalifornia are added only if at least one of the three checks
            // passes. Otherwise they are absent, so the comparator treats them as unknown IDs
            // (index -1).
            if (Device.getCustomType() == OpCustomizeSettings.CUSTOM_TYPE.RED
                    || FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED.isTrue()
                    || Device.isCyberPunk()) {
                add("NightCity")
                add("NorthCalifornia")
            }
            add("Sarek")
            add("Vaeroy")
            add("Yllaas")
            add("B612")
            add("Insjuno")
            add("BeautyPlus")
            add("Insvalencia")
            add("YouCam")
            add("Insclare")
            add("SweetSnap")
            add("BlackWhite")
            add("FaceApp")
            add("SnapSeed")
        }

        // Initializer.
        init {
            // The cubic-bezier control points are (x1, y1, x2, y2). The curve 0.4, 0.0, 0.3, 1.0
            // starts slowly and settles sharply at the end.
            INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION = PathInterpolator(0.4f, 0.0f, 0.3f, 1.0f)
            // This curve uses symmetric control points (0.33, 0.0, 0.67, 1.0), so it eases in and
            // out evenly.
            INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2 = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)
            // Registers the per-mode settings keys as private. The registration runs once per
            // process, in the companion initializer, before any instance reads these keys.
            Settings.addPrivateKey("EnableFullSizePicture.Back")
            Settings.addPrivateKey("EnableFullSizePicture.Front")
            Settings.addPrivateKey("Filter.Back")
            Settings.addPrivateKey("Filter.Front")
            Settings.addPrivateKey("PhotoCaptureMode.IsSceneEnhancementDisabled")
            Settings.addPrivateKey("LongPressBehavior")
            Settings.addPrivateKey("Scene.Back")
            Settings.addPrivateKey("Scene.Front")
            // If nothing has been stored, scene enhancement counts as enabled, because the global
            // default for the "disabled" flag is false.
            Settings.setGlobalDefaultValue("PhotoCaptureMode.IsSceneEnhancementDisabled", false)
        }
    }

    // Uw front camera hint component
    internal inner class UWFrontCameraHint : SuggestionHint(this@PhotoCaptureMode.onePlusCamera, Hint.Role.NORMAL,"UW Front Camera") {
        /**
         * The close icon and the hint itself get separate click listeners, and both receive this
         * hint instance.
         */
        init {
            setCloseIcon(this@PhotoCaptureMode.getDrawable(R.drawable.icon_close))
            setCloseIconClickListener(UWFrontCameraHintCloseClickListener(this))
            setBackgroundResId(R.drawable.smart_hint_toast_background)
            setIconResId(R.drawable.smart_hint_wide_selfie)
            setTextResId(R.string.smart_hint_try_wide_selfie)
            setHintClickListener(UWFrontCameraHintClickListener(this))
        }
    }

    // private members
    private var bindingCamcorderHandle: Handle? = null
    private var bottomHintPanelZoomCtrlReserveHandle: Handle? = null
    private var burstPictureCountHint: SimpleHint? = null
    private var burstPictureCountHintHandle: Handle? = null
    private var cameraLensFacing: CameraInfo.LensFacing? = null
    /**
     * Several drawables, offsets and operations are held as Lazy delegates, so they are created on
     * first use rather than at construction.
     */
    private lateinit var circularProgressDrawableDelegate: Lazy<Drawable?>
    private var initialZoom: Float = 0.0f
    private var disableZoomGestureWhenDraggingHandle: Handle? = null
    private lateinit var longExposureCaptureButtonBackgroundDrawableDelegate: Lazy<Drawable?>
    private lateinit var longExposureCaptureButtonIconDrawableDelegate: Lazy<Drawable?>
    private var macroFovRatio: Float = 0.0f
    private var macroSuggestionPausedHandle: Handle? = null
    private var macroToastHandle: Handle? = null
    private lateinit var defaultCameraSettingsName: String
    /**
     * Initialised to 0. The constructor parameter of the same name is a separate value.
     */
    private var sortingIndex: Int = 0
    private lateinit var quickVideoRecordingBackgroundDrawableDelegate: Lazy<Drawable?>
    private lateinit var quickVideoRecordingDividerViews: ArrayList<View>
    private var quickVideoRecordingDividerVisibility: Int = 0
    private lateinit var quickVideoRecordingIconDrawableDelegate: Lazy<Drawable?>
    private var quickVideoRecordingLockIconOffsetDelegate: Lazy<Float>? = null
    private var quickVideoRecordingLockIconStroke: ImageView? = null
    /**
     * The starting value 4 matches View.INVISIBLE, so the lock icon stroke begins hidden but still
     * takes up layout space.
     */
    internal var quickVideoRecordingLockIconStrokeVisibility: Int = 4
    private lateinit var quickVideoRecordingRippleLeft: ImageView
    private lateinit var quickVideoRecordingRippleLeftAnimatorSet: AnimatorSet
    private lateinit var quickVideoRecordingRippleRight: ImageView
    private lateinit var quickVideoRecordingRippleRightAnimatorSet: AnimatorSet
    private lateinit var quickVideoRecordingSnapZoneRectDelegate: Lazy<Any?>
    private lateinit var quickVideoRecordingSnapZoneView: View
    private var quickVideoRecordingResolutionSelector: PhotoCaptureMode.QuickVideoRecordingResolutionSelector? = null
    private var quickVideoRecordingResolutionSelectorHandle: Handle? = null
    private lateinit var quickVideoRecordingVideoRecordDrawableDelegate: Lazy<Drawable?>
    private lateinit var quickVideoRecordingZoomSwitcher: ZoomSwitcher
    private lateinit var quickVideoRecordingZoomSwitcherItem: ZoomSwitcherItem
    /**
     * Selected cameras are tracked per lens facing. The map value is nullable, so a lens facing
     * can have no set at all.
     */
    private lateinit var selectedCameras: CameraLensFacingMap<HashSet<Camera?>?>
    private var supportedDiscreteZoomFactors: List<Float>? = null
    private lateinit var tutorialDragLeftTextView: TextView
    private lateinit var tutorialDragRightTextView: TextView
    internal var tutorialImageCornerRadius: Int = 0
    private lateinit var tutorialImageOutlineProviderDelegate: Lazy<ViewOutlineProvider?>
    private var tutorialTextTranslation: Int = 0
    private lateinit var tutorialUIContainer: ViewGroup
    /**
     * Set when quick video recording was started by a hardware button rather than by the on-screen
     * primary button.
     */
    internal var isQuickVideoRecordingTriggeredByHwButton = false
    /**
     * Time the activity last started pausing. It is 0 until the first pause.
     */
    private var lastActivityPausingTime: Long = 0
    private var macroActionItem: ActionItem<*>? = null
    private var primaryButtonCurrentDragX: Float = 0.0f
    internal var primaryButtonCurrentDragY: Float = 0.0f
    private var primaryButtonPreviousDragX: Float = 0.0f
    private lateinit var settingsKeyIsAutoMacroEnabledDelegate: Lazy<String>
    private lateinit var settingsKeyIsHdrEnabledDelegate: Lazy<String>
    private lateinit var settingsKeyIsSmartSceneRecognitionEnabledDelegate: Lazy<String>
    private lateinit var settingsKeyLongPressBehavior: String

    /**
     * Number of front-facing cameras. Switching between front cameras by faces or by rotation
     * depends on this count.
     */
    private var numberOfFrontCameras: Int = 0

    /**
     * Supported filter IDs are kept per lens facing, because front and back cameras can support
     * different filters.
     */
    private lateinit var supportedFilterId: CameraLensFacingMap<ArrayList<String>>
    internal lateinit var primaryActionPanel: PrimaryActionPanel
    private var monoCamera: MonoCamera? = null
    private lateinit var monoCameras: CameraLensFacingMap<MonoCamera?>
    private lateinit var infraredCameras: CameraLensFacingMap<InfraredCamera?>
    internal lateinit var macroCamera: MacroCamera
    internal lateinit var zoomControl: ZoomControl
    internal lateinit var nightCamera: NightCamera
    internal lateinit var quickVideoRecordingLockIcon: ImageView
    internal lateinit var quickVideoRecordingCaptureHandle: VideoCaptureController.CaptureHandle

    internal var captureBarPrimaryButtonBackgroundHandle: Handle? = null
    internal var captureBarPrimaryButtonIconHandle: Handle? = null
    internal var circularProgressCaptureButtonBackgroundHandle: Handle? = null
    private var disableFlashModeActionItemHandle: Handle? = null
    private var filterItemsSetupHandle: Handle? = null
    /**
     * Stays null until full-size-picture cameras are collected. Code that reads it must handle the
     * null case.
     */
    private var fullSizePictureCameras: CameraLensFacingMap<HashSet<FullPictureSizeCamera>?>? = null
    internal var longExposureCaptureButtonBackgroundHandle: Handle? = null
    internal var longExposureCaptureButtonIconHandle: Handle? = null
    /**
     * Bit flags that describe the current drag state of the primary button.
     */
    internal var primaryButtonDraggingFlags: Int = 0
    private var zoomDisablingHandle: Handle? = null
    private var zoomControlHideHandle: Handle? = null

    internal var disableFlashHandle: Handle? = null
    internal var disableDefaultShutterSoundHandle: Handle? = null
    internal var disableVibratorHandle: Handle? = null

    // Macro state
    internal var isAutoMacroEnabled: Boolean = false

    /**
     * Front-camera auto-switching has two independent triggers, detected faces and device
     * rotation, each with its own flag.
     */
    private var isFrontCameraAutoSwitchEnabledByFaces: Boolean = false
    private var isFrontCameraAutoSwitchEnabledByRotation: Boolean = false
    private var isUWFrontCameraHintEnabled: Boolean = false
    internal var uwFrontCameraHint: UWFrontCameraHint? = null
    /**
     * Lets the first application of camera settings be handled differently from later ones.
     */
    private var isFirstApplyingCameraSettings: Boolean = false
    private var filterPanelLensFacing: CameraInfo.LensFacing? = null
    /**
     * Set when the filter items have to be rebuilt, for example after the lens facing used by the
     * filter panel changes.
     */
    private var isFilterSetupAgainNeeded: Boolean = false

    internal var macroSuggestionHandle: Handle? = null
    private var flashDisabledToastHandle: Handle? = null
    private var fullSizePictureToastHandle: Handle? = null
    private var fullSizePictureDisabledToastHandle: Handle? = null
    private var uwFrontCameraHintHandle: Handle? = null
    internal var burstDisabledToastHandle: Handle? = null
    internal var disableShutterAnimationHandle: Handle? = null

    internal var disableLongExposureShotToShotHandle: Handle? = null
    internal var hideThumbIconHandle: Handle? = null

    private var macroZoomAdapterHandleSet: Handle? = null

    internal var primaryButtonDraggingHandle: Handle? = null

    // Gesture
    private lateinit var zoomGestureControl: ZoomGestureControl

    internal lateinit var thumbnailIcon: ThumbnailIcon
    internal var primaryButtonIconSnapHandle: Handle? = null
    private var primaryButtonIconScaleHandle: Handle? = null
    internal lateinit var shutterEffect: ShutterEffect
    internal var pauseResumeVideoButtonDisableHandle: Handle? = null

    // primary action panel features
    internal var primaryButtonIconSnapAndLockHandle: Handle? = null
    internal var secondaryButtonDisableHandle: Handle? = null

    private var macroZoomAdapter: ZoomAdapter? = null
    /**
     * A unique dispatcher operation, so repeated requests to close the quick-video background
     * collapse into one pending run.
     */
    internal lateinit var closeQuickVideoRecordingBackgroundOperation: UniqueDispatcherOperation
    private lateinit var closeUWFrontCameraHintOperationDelegate: Lazy<UniqueDispatcherOperation>

    /**
     * The current long-press action. The persisted value is stored under
     * settingsKeyLongPressBehavior, and defaultLongPressBehaviorDelegate supplies the fallback.
     */
    internal lateinit var longPressBehavior: LongPressBehavior
    internal var longExposureCaptureButtonBackgroundAnimator: ValueAnimator? = null
    internal var quickVideoRecordingLockModeHandle: Handle? = null
    private lateinit var openUWFrontCameraHintOperationDelegate: Lazy<UniqueDispatcherOperation>

    private lateinit var previewFrameCamcorder: PreviewFrameCamcorder
    private lateinit var previewResolutionChangedCB: PropertyChangedCallback<Resolution>
    internal var primaryButtonDragChangedCB: PropertyChangedCallback<FloatArray>? = null

    private lateinit var switchBetweenFrontCamerasByRotationOperationDelegate: Lazy<UniqueDispatcherOperation>

    /**
     * Updates the zoom while the primary button is being dragged. Being a unique operation, it
     * keeps a burst of drag events from queuing duplicate updates.
     */
    private lateinit var updateDraggingZoomValueOperation: UniqueDispatcherOperation

    private lateinit var facesChangedCallback: PropertyChangedCallback<List<FaceDetectionCamera.Face>>
    private lateinit var luxIndexChangedCallback: PropertyChangedCallback<Float>
    private lateinit var videoCaptureStateCallback: PropertyChangedCallback<VideoCaptureController.CaptureState>
    private var macroSuggestionChangedCallback: PropertyChangedCallback<Boolean>? = null
    internal lateinit var mfnrCamera: MfnrCamera
    internal lateinit var macroSuggestionCamera: MacroSuggestionCamera
    private var useFrontUltraWide = false
    private var enabledMacroCameraChangedCallback: PropertyChangedCallback<Boolean?>? = null
    private lateinit var defaultLongPressBehaviorDelegate: Lazy<LongPressBehavior>

    private var tutorialDisableCUIHandle: Handle? = null
    private lateinit var settingsEventHandler: EventHandler<SettingsValueChangedEventArgs>

}
