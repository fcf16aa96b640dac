/*
 * Implements the built-in photo capture mode. It picks which physical cameras the mode may use and
 * switches the feature cameras (full-size picture, macro, infrared, mono) on and off. It also
 * drives the filter panel, the zoom switchers, the hints and the quick-video drag gesture on the
 * shutter button. onCheckAvailability fills selectedCameras, fullSizePictureCameras,
 * infraredCameras, monoCameras and supportedFilterId once; onFilterCamera, onAttachToCamera and
 * the enable/disable helpers then read those maps. Feature cameras exclude each other, so a switch
 * usually runs inside suspendCameraPreview and ends with invalidateCamera to reselect the camera.
 * UI work is requested with scheduleUpdateUI bit flags and applied per bit in onUpdateUI, while
 * persistent choices live under private settings keys that are reset on launch, entry or
 * lens-facing switches according to feature flags.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.obtainStyledDimension
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Range
import android.util.Size
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.Rotation
import com.ixlalor.base.Settings
import com.ixlalor.base.SettingsValueChangedEventArgs
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.resources
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OOSVersion
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.camcorder
import com.ixlalor.camera.drawable.CancelButtonDrawable
import com.ixlalor.camera.drawable.CircularProgressDrawable
import com.ixlalor.camera.drawable.ProgressBackgroundDrawable
import com.ixlalor.camera.drawable.QuickVideoAnimationDrawable
import com.ixlalor.camera.drawable.QuickVideoRecordDrawable
import com.ixlalor.camera.drawable.RecordButtonDrawable
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.hardware.RtbCamera
import com.ixlalor.camera.hardware.camera2.MultiPictureShotJpegCamera
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isLaunchingByNewStartMode
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FaceSuperResolutionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MacroSuggestionCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.ObjectDetectionCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.SuperClearCamera
import com.ixlalor.camera.next.hardware.SuperResolutionCamera
import com.ixlalor.camera.next.hardware.VividEffectCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.compareFovTo
import com.ixlalor.camera.next.hardware.faces
import com.ixlalor.camera.next.hardware.findFilter
import com.ixlalor.camera.next.hardware.hasOpticalZoom
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.hardware.isSingleLens
import com.ixlalor.camera.next.hardware.luxIndex
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.AbstractResolutionSelector
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.resolution.selectCameraPreviewResolutionPropertyKey
import com.ixlalor.camera.showToast
import com.ixlalor.camera.startMode
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.FloatingButtonUI
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.camera.ui.ShutterEffect
import com.ixlalor.camera.ui.SimpleFilterPanelItem
import com.ixlalor.camera.ui.SimpleZoomAdapter
import com.ixlalor.camera.ui.ThumbnailIcon
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.CountDownTimerActionItem
import com.ixlalor.camera.ui.actionpanel.DisabledFlashActionItem
import com.ixlalor.camera.ui.actionpanel.FaceBeautyLevelActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.MacroActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.actionpanel.ResolutionActionItem
import com.ixlalor.camera.ui.actionpanel.ScreenFlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItemGroup
import com.ixlalor.camera.ui.actionpanel.isEnabled
import com.ixlalor.camera.ui.actionpanel.isIconEnabled
import com.ixlalor.camera.ui.actionpanel.isSelected
import com.ixlalor.camera.ui.hint.BottomHintPanel
import com.ixlalor.camera.ui.hint.FlashHint
import com.ixlalor.camera.ui.hint.HdrHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.LongExposurePhotoHint
import com.ixlalor.camera.ui.hint.MacroHint
import com.ixlalor.camera.ui.hint.MacroSuggestionHint
import com.ixlalor.camera.ui.hint.RecordingTimerHint
import com.ixlalor.camera.ui.hint.ScreenFlashHint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanelImpl
import com.ixlalor.camera.ui.hint.state
import com.ixlalor.camera.ui.isCollapsingOrCollapsed
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.ui.smarthint.SuggestionHint
import com.ixlalor.camera.ui.uiState
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeComparator
import com.ixlalor.util.Vibrator
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Comparator
import java.util.HashSet
import kotlin.Lazy
import kotlin.math.roundToInt

/**
 * The constructor is private, so instances come only from the nested Builder, which refuses to
 * create one in the service video start mode. The mode registers itself with the name "Photo" and
 * the photo mode label resource, and relies on the base class for camera selection, capture
 * controllers, settings and the scheduleUpdateUI/onUpdateUI cycle.
 */
class PhotoCaptureMode private constructor(activity: CameraActivity) :
    AbstractPhotoCaptureMode("Photo", activity, R.string.capture_mode_photo), BuiltInCaptureMode {
	// Panels
	internal var captureBar: CaptureBar? = null

    // Variables
    internal var filterPanel: FilterPanel? = null
	private var burstPictureCountHintPanel: HintPanel? = null

    // Private fields
    private var bottomHintPanel: BottomHintPanel? = null

	// Cameras
	internal var exposureControlCamera: ExposureControlCamera? = null
	/**
	 * Assigned in onAttachToCamera only when the attached camera faces front, with
	 * facesChangedCallback registered on it; onDetachFromCamera removes that callback.
	 * updateUWFrontCameraHint reads its face list, and a null value there counts as zero faces.
	 */
	private var faceDetectionCamera: FaceDetectionCamera? = null
	/**
	 * The filter interface of the attached camera, or null when the camera has none.
	 * onAttachToCamera enables it and adds the handle to cameraAttachingResources. applyFilter
	 * writes the chosen FilterCamera.Filter to it and falls back to FilterCamera.Filter.EMPTY when
	 * a lookup fails.
	 */
	internal var filterCamera: FilterCamera? = null
	/**
	 * Get camera to use for full-size picture mode.
	 */
	@AccessOnDependencyThread
	var fullSizePictureCamera: FullPictureSizeCamera? = null
			/**
			 * Only enableFullSizePicture and disableFullSizePicture write this.
			 * enableFullSizePicture stores the camera even when enabling it failed, so callers
			 * test isSimpleFeatureCameraEnabled(fullSizePictureCamera) rather than null to learn
			 * whether the feature is really on.
			 */
			private set

    // Internal fields
    internal var blurlessCamera: BlurlessCamera? = null
	/**
	 * The OPHdrCamera interface of the attached camera, assigned in onAttachToCamera.
	 * updateHdrFromSettings does not use this field: it looks up the HdrCamera interface on the
	 * current camera each time it runs.
	 */
	internal var hdrCamera: OPHdrCamera? = null
	/**
	 * Get infrared camera.
	 */
	@AccessOnDependencyThread
	var infraredCamera: InfraredCamera? = null
		/**
		 * Non-null only while an infrared camera is enabled. enableInfrared stores the target only
		 * when enableSimpleFeatureCamera succeeds, and disableInfrared clears it. While it is set
		 * and the app is not launching by the new start mode, onFilterCamera accepts no other
		 * camera.
		 */
		private set

	// State
    /**
     * Set if Quick video recording was triggered or not. True if QVR triggered, false otherwise.
     */
    var isQuickVideoRecordingTriggered: Boolean = false
	/**
	 * Re-entrancy guard for stopQuickVideoRecording. It is set at the start of a stop and cleared
	 * at its end, or by the lock stroke animation's end action when the drag ends over the lock
	 * icon. The lock icon, divider and drag-state updates skip their work while it is true.
	 */
	internal var isQuickVideoRecordingStopping = false
	/**
	 * Keeps previewResolutionChangedCB registered at most once on the resolution manager.
	 * onAttachToCamera and the RESUMING branch set it after adding the callback. The callback
	 * itself and the non-quick-video branches clear it after removing the callback.
	 */
	private var isQuickVideoRecordingResolutionChangeCBAdded = false
	private var defaultPrimaryButtonDragFlag = 0

	/**
	 * Makes startDraggingZoomValue and stopDraggingZoomValue idempotent, so the zoom gesture is
	 * disabled only once and the periodic zoom update is scheduled only once per drag.
	 */
	private var isDraggingZoomValueStarted: Boolean = false
	/**
	 * applyFilter switches this item's icon between filter-off and filter-on, and
	 * onActionItemClick compares items against it by identity to toggle the filter panel instead
	 * of calling the base handler.
	 */
	internal var filterActionItem: SimpleActionItem<*>? = null
    /**
     * [com.ixlalor.camera.ui.actionpanel.ActionItem] which switches full size picture.
     */
    internal var fullSizePictureActionItem: FullSizePictureActionItem? = null
        private set
	/**
	 * Zoom switcher found in the inflated photo layout and shown only while full-size picture is
	 * enabled. getDiscreteZoomFactor prefers its selected item over the front switcher's whenever
	 * it is visible.
	 */
	private var fullSizePictureSwitcher: ZoomSwitcher? = null

    // Private members
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null

	/**
	 * Holds event keys, feature flags, settings keys and UI update bits. The init block registers
	 * the private settings keys and the scene-enhancement default before any instance reads them.
	 */
	companion object {
		// Events.
		/**
		 * Event raises when photo mode actually switch to wide angle camera automatically.
		 */
		val EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA = EventKey("AutoSwitchedToWideCamera", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)

		/**
		 * Event raises when photo mode actually switch to macro automatically.
		 */
		val EVENT_AUTO_SWITCHED_TO_MACRO = EventKey("AutoSwitchedToMacro", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)

		// Features.
        /**
         * Feature enabling auto night mode.
         */
        private val FEATURE_ENABLE_AUTO_NIGHT_MODE: Feature = Feature.create("PhotoCaptureMode.EnableAutoNightMode")

        // Features
        private val FEATURE_ENABLE_FACE_SUPER_RESOLUTION_FRONT = Feature.create("PhotoCaptureMode.EnableFaceSuperResolution.Front")
		/**
		 * Internal, so other files of the module can read the default long-press behaviour without
		 * going through an instance.
		 */
		internal val FEATURE_DEFAULT_LONG_PRESS_BEHAVIOR = Feature.create("PhotoCaptureMode.DefaultLongPressBehavior")
		internal val FEATURE_ENABLE_UI_FEEDBACK_FOR_LONG_EXPOSURE = Feature.create("PhotoCaptureMode.EnableUIFeedbackForLongExposure")
		/**
		 * Delay in milliseconds passed to reschedule of
		 * switchBetweenFrontCamerasByRotationOperation in onRotationChanged, so the front lens
		 * switch happens only after the rotation has held for this long.
		 */
		private val FEATURE_FRONT_CAMERA_AUTO_SWITCHING_DELAY = Feature.create("PhotoCaptureMode.FrontCameraAutoSwitchingDelay")
		internal val FEATURE_HIDE_THUMBNAIL_ICON_WHEN_CAPTURING_HIGH_RESOLUTION = Feature.create("PhotoCaptureMode.HideThumbnailIconWhenCapturingHighResolution")
		/**
		 * Size string in a form Size.parseSize accepts, such as "1920x1080". The quick video
		 * resolution selector uses it as the preview container for multi-lens cameras when
		 * FEATURE_QUICK_VIDEO_RESOLUTION_CONTAINER_SIZE is empty.
		 */
		private val FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE = Feature.create("ResolutionManager.MultiCameraPreviewContainerSize")
        /**
         * Feature for scale of primary button on long press.
         */
        private val FEATURE_PRIMARY_BUTTON_LONG_PRESS_PRIMARY_BUTTON_SCALE = Feature.create("CaptureBar.PrimaryButtonLongPressPrimaryButtonScale")

        /**
         * Feature for duration of primary button scale transition on long press.
         */
        private val FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION = Feature.create("CaptureBar.PrimaryButtonLongPressScaleTransitionDuration")
		/**
		 * Horizontal drag magnitude (default 0.3) beyond which dragging zoom starts. Between -0.3
		 * and 0.3 the drag is a dead zone and updateQuickVideoElementsBehaviour stops any running
		 * zoom updates.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_PROGRESS_START = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomProgressStart")
        // Private constants.
        private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUpdateInterval")
		/**
		 * Zoom step per update tick when the zoom adapter is at 0.9 or below (default 0.1). The
		 * wide factor below is used above 0.9, so the two ranges can step at different speeds.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_ULTRA_WIDE_STEP_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUltraWideStepFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_WIDE_STEP_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomWideStepFactor")
		/**
		 * Scale handed to CaptureBar.setPrimaryButtonIconScaleSize (default 0.5) when the drag
		 * passes the lock threshold. The handle it returns is closed again when the drag comes
		 * back above -0.7.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_PRIMARY_BUTTON_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingPrimaryButtonScaleFactor")

		// Private constants
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleAnimDuration")
		/**
		 * End scale of the ripple's scaleX animator. The start factor on the next line is the
		 * other end, and both must be set because getFloat() is read without a default.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleEndScaleFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleStartScaleFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleTranslateFactor")
		/**
		 * Duration of the lock icon, divider and lock-stroke fades.
		 * updateQuickVideoElementsBehaviour also posts the divider update after half of it, so the
		 * stroke starts before the dividers.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingUITransitionDuration")
		/**
		 * Duration of the lock stroke alpha and scale animators. The later of each pair starts
		 * after half of it, so a full stroke transition takes one and a half times this value.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingLockStrokeScaleAnimDuration")
		/**
		 * Optional preview container size for the quick video resolution selector. When null or
		 * empty, the size is derived from the screen and capped at 1080 on the short side.
		 */
		private val FEATURE_QUICK_VIDEO_RESOLUTION_CONTAINER_SIZE = Feature.create("PhotoCaptureMode.QuickVideoResolutionContainerSize")
		/**
		 * Duration of the tutorial text slide-in; animateTutorialText reads it with a 300 ms
		 * default.
		 */
		private val FEATURE_QUICK_VIDEO_TEXT_ANIMATION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoTextAnimation.Duration")
		/**
		 * Gates the FilterPanel lookup in onInitialize. When false, filterPanel stays null, so
		 * setupFilterPanel, applyFilter and the filter action item all return or do nothing.
		 */
		private val FEATURE_IS_FILTER_ENABLED = Feature.create("PhotoCaptureMode.IsFilterEnabled")
        // Private constants.
        private val FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED = Feature.create("Filter.IsNightCityAndNorthCaliforniaEnabled")

        // Feature keys
        private val FEATURE_MAX_MACRO_ZOOM = Feature.create("PhotoCaptureMode.MaxMacroZoom")
		/**
		 * Pixel-count threshold for the macro sensor. When width times height exceeds it,
		 * enableMacro builds a zoom adapter for macro; otherwise zoom is disabled and reset to
		 * 1.0. For example, a 4000x3000 sensor gives 12,000,000 pixels to compare.
		 */
		private val FEATURE_MIN_ENABLE_MACRO_ZOOM_SENSOR_SIZE = Feature.create("PhotoCaptureMode.MinEnableMacroZoomSensorSize")
		internal val FEATURE_PROFILE_LONG_EXPOSURE_CAPTURE_DECISIONS = Feature.create("Profiling.PhotoCaptureMode.LongExposureCaptureDecisions")
        
        // Private constants.
        private val FEATURE_RESET_FILTER_WHEN_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenEntering.Back")
		/**
		 * With FEATURE_RESET_FILTER_WHEN_ENTERING_BACK above, this flag is checked in
		 * onCameraSettingsApplied on every entry. For each facing, the every-entry flag takes
		 * precedence over the first-entry flag on the next lines.
		 */
		private val FEATURE_RESET_FILTER_WHEN_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenEntering.Front")
		private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenFirstEntering.Back")
		private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenFirstEntering.Front")
		/**
		 * Read in onAttachToCamera after a lens-facing change. The suffix names the facing that
		 * was left: this ".Back" flag clears the back filter when the newly attached camera faces
		 * front.
		 */
		private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Back")
		/**
		 * The ".Front" counterpart: it clears the front filter when the newly attached camera
		 * faces back.
		 */
		private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Front")
        /**
         * Whether revert back-camera to no filter when launching app by launcher or not.
         */
        private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Back")
        /**
         * Whether revert front-camera to no filter when launching app by launcher or not.
         */
        private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Front")
		/**
		 * Reset flags for the full-size picture settings, checked in onCameraSettingsApplied. The
		 * every-entry variant wins over the first-entry variant of the same facing.
		 */
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Front")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Front")
        /**
         * Whether the Full Size Shot should be turned off when launching app by launcher.
         */
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Back")
        /**
         * Whether the Full Size Shot for front camera should be turned off when launching app by launcher.
         */
        private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Front")
		/**
		 * Like the filter flags above, the suffix names the facing being left: this flag turns off
		 * back full-size picture once a front camera is attached.
		 */
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Front")
		/**
		 * When true, onCameraSettingsApplied re-enables scene enhancement on every entry by
		 * writing false to the private disabled key.
		 */
		private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_ENTERING = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenEntering")
        /**
         * Whether Scene Enhancement should be turned back on when launching app by launcher.
         */
        private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_LAUNCHING_BY_LAUNCHER = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenLaunchingByLauncher")
		/**
		 * Only takes effect on a lens-facing change when canEnableSceneEnhancementCamera also
		 * returns true. The setting is then cleared and SceneEnhancementCamera is enabled right
		 * away.
		 */
		private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_SWITCHING_LENS_FACING = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenSwitchingLensFacing")
		/**
		 * When true, disableMacro forgets the macro zoom by setting initialZoom to NaN. Otherwise
		 * the zoom read from the macro adapter is kept for the next onResetToDefaultZoom.
		 */
		private val FEATURE_RESET_ZOOM_WHEN_DISABLING_MACRO = Feature.create("PhotoCaptureMode.ResetZoomWhenDisablingMacro")
		/**
		 * Name of a filter looked up with findFilter when infrared is chosen on a camera that is
		 * not single-lens. A blank value or a failed lookup leaves FilterCamera.Filter.EMPTY
		 * applied.
		 */
		private val FEATURE_SPECIAL_FILTER_FOR_INFRARED_CAMERA = Feature.create("PhotoCaptureMode.SpecialFilterForInfraredCamera")
		/**
		 * When true and the saved initial filter is missing from the panel, setupFilterPanel
		 * clears both the back and the front filter settings rather than only the current
		 * facing's.
		 */
		internal val FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING = Feature.create("PhotoCaptureMode.SyncFiltersBetweenLensFacing")
        /**
         * Time in milliseconds after pausing activity to leave special filter (e.g. mono, infrared).
         */
        private val FEATURE_TIME_TO_LEAVE_SPECIAL_FILTER_AFTER_PAUSING = Feature.create("PhotoCaptureMode.TimeToLeaveSpecialFilterAfterPausing")
		/**
		 * When false, the full-size action item appears for any facing that has full-size cameras.
		 * When true, it appears only for back cameras, and FullPictureSizeCamera is added to the
		 * interfaces enabled for front cameras.
		 */
		private val FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY = Feature.create("PhotoCaptureMode.UseFullSizeFrontCameraOnly")
        // Features
        private val FEATURE_USE_MULTI_LENSES: Feature = Feature.create("PhotoCaptureMode.UseMultiLenses")
		/**
		 * When this and FEATURE_USE_MULTI_LENSES are false, multi-lens cameras are skipped in
		 * basic service mode, so a primary back single-lens camera is chosen instead.
		 */
		private val FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("PhotoCaptureMode.UseMultiLensesInServiceMode")
        /** When this feature is enabled, front camera switches camera lens by rotation. */
        private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")
		/**
		 * Minimum detected face count (default 1) for the ultra-wide selfie hint to be opened.
		 */
		private val FEATURE_UW_FRONT_CAMERA_HINT_FACE_THRESHOLD = Feature.create("PhotoCaptureMode.UWFrontCameraHintFaceThreshold")
		/**
		 * Upper lux index bound (default 250) for the ultra-wide hint. A NaN lux index, meaning no
		 * exposure data, passes the check.
		 */
		private val FEATURE_UW_FRONT_CAMERA_HINT_LUX_INDEX_THRESHOLD = Feature.create("PhotoCaptureMode.UWFrontCameraHintLuxIndexThreshold")
		/**
		 * Delay in milliseconds for both openUWFrontCameraHintOperation and
		 * closeUWFrontCameraHintOperation. Flickering face or lux values can then cancel a pending
		 * change instead of toggling the hint.
		 */
		private val FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY = Feature.create("PhotoCaptureMode.UWFrontCameraHintOpenCloseDelay")
		/**
		 * Internal, so other files of the module can read it.
		 */
		internal val FEATURE_UW_FRONT_CAMERA_SWITCH_WITHOUT_SHOW_HINT = Feature.create("PhotoCaptureMode.UWFrontCameraSwitchWithoutShowHint")

		// Private static fields.
        private val FILTER_ID_COMPARATOR = Comparator<String> { lhs: String, rhs: String ->
            val lhsIndex = FILTER_ORDERING.indexOf(lhs)
            // Sorts IDs by their position in FILTER_ORDERING. For example, "Soft" (1) against
            // "Pop" (2) gives -1, so Soft comes first. An ID missing from the list gets index -1,
            // but onCheckAvailability filters to listed IDs before sorting. FILTER_ORDERING is
            // read only when the comparator runs, so its later declaration is not a problem.
            val rhsIndex = FILTER_ORDERING.indexOf(rhs)
            (lhsIndex - rhsIndex)
        }

        /**
         * Built once when the companion initializes. It is both the display order of filters and a
         * whitelist: onCheckAvailability drops camera filter IDs that are not here. "Empty" comes
         * first so the no-filter item leads, and two IDs are added only when the device check or
         * feature flag allows.
         */
        internal val FILTER_ORDERING: List<String> = ArrayList<String>().apply {
            add("Empty")
            add("Soft")
            add("Pop")
            // The device checks and the feature flag are evaluated only at class initialization,
            // so changing the flag later does not change the list.
            if (Device.getCustomType() == OpCustomizeSettings.CUSTOM_TYPE.RED
                    || FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED.isTrue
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

		/**
		 * Assigned in the companion init block below, as a cubic curve with control points (0.4,
		 * 0) and (0.3, 1). It is used for the lock icon and divider fades.
		 */
		private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION: PathInterpolator

		/**
		 * Cubic curve with control points (0.33, 0) and (0.67, 1), used for the lock stroke's
		 * alpha and scale animators.
		 */
		private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2: PathInterpolator
        /**
         * A decelerate factor of 2 makes the tutorial text slide in fast and settle slowly.
         */
        private val INTERPOLATOR_TUTORIAL_QUICK_VIDEO = DecelerateInterpolator(2.0f)

		// UI update flags.
		private const val UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM = 0x100L
		/**
		 * Every UI flag is a distinct single bit, so callers can OR several into one
		 * scheduleUpdateUI mask and onUpdateUI tests each bit on its own.
		 */
		private const val UI_UPDATE_FLAG_SWITCHER_ITEMS = 0x200L
		private const val UI_UPDATE_FLAG_SWITCHER_VISIBILITY = 0x400L
		private const val UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY = 0x800L
		private const val UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT = 0x1000L
		private const val UI_UPDATE_FLAG_LOCK_ICON_STROKE_VISIBILITY = 0x2000L
		private const val UI_UPDATE_FLAG_LOCK_ICON_STROKE_SCALE = 0x4000L
		private const val UI_UPDATE_FLAG_LOCK_ICON_VISIBILITY = 0x8000L
		private const val UI_UPDATE_FLAG_DIVIDER_VIEWS_VISIBILITY = 0x10000L
		private const val UI_UPDATE_FLAG_SCALE_PRIMARY_BUTTON_ICON = 0x20000L
		private const val UI_UPDATE_FLAG_TUTO_DRAG_TEXT_VISIBILITY = 0x40000L
		private const val UI_UPDATE_FLAG_TUTO_RIPPLE_VISIBILITY = 0x80000L

		/**
		 * Same string as the mode name passed to the base constructor.
		 */
		const val ID = "Photo"

		// Filter item data.
		private const val FILTER_ITEM_DATA_MONO_CAMERA = "MonoCamera"
		/**
		 * Tags of the special filter panel items. applyFilter, enableInfrared, enableMono and the
		 * settings resets compare against the same strings written as literals, so a change here
		 * must be repeated there.
		 */
		private const val FILTER_ITEM_DATA_INFRARED_CAMERA = "InfraredCamera"

		// Settings.
		private const val SETTINGS_KEY_LONG_PRESS_BEHAVIOR = "LongPressBehavior"
		/**
		 * Legacy scene keys. onUpgradeSettings only reads and deletes them.
		 */
		private const val SETTINGS_KEY_LEGACY_SCENE_MODE_FRONT = "Scene.Front"
		private const val SETTINGS_KEY_LEGACY_SCENE_MODE_BACK = "Scene.Back"
		private const val SETTINGS_KEY_ENABLE_FULL_SIZE_PICTURE_FRONT = "EnableFullSizePicture.Front"
		private const val SETTINGS_KEY_ENABLE_FULL_SIZE_PICTURE_BACK = "EnableFullSizePicture.Back"
		private const val SETTINGS_KEY_FILTER_FRONT = "Filter.Front"
		private const val SETTINGS_KEY_FILTER_BACK = "Filter.Back"
		private const val SETTINGS_KEY_IS_SCENE_ENHANCEMENT_DISABLED = "PhotoCaptureMode.IsSceneEnhancementDisabled"

		/**
		 * The ripple key equals PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN, and
		 * stopQuickVideoRecording and updateQuickVideoElementsBehaviour use the same string as a
		 * literal, so all three refer to one setting.
		 */
		private const val PREF_TUTORIAL_QUICK_VIDEO_RECORDING_RIPPLE = "TutorialQuickVideoRecordingRipple"
		private const val PREF_TUTORIAL_QUICK_VIDEO_RECORDING = "TutorialQuickVideoRecording"
		private const val PREF_TUTORIAL_INFRARED = "TutorialInfrared"

        // Initializer.
        init {
            // The interpolators are assigned here because they are declared without initializers
            // above; this block runs when the companion is first used.
            INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION = PathInterpolator(0.4f, 0.0f, 0.3f, 1.0f)
            INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2 = PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f)
            // Registers each mode-private settings key by its literal string; the same strings
            // appear as constants above and as literals in the methods.
            Settings.addPrivateKey("EnableFullSizePicture.Back")
            Settings.addPrivateKey("EnableFullSizePicture.Front")
            Settings.addPrivateKey("Filter.Back")
            Settings.addPrivateKey("Filter.Front")
            Settings.addPrivateKey("PhotoCaptureMode.IsSceneEnhancementDisabled")
            Settings.addPrivateKey("LongPressBehavior")
            Settings.addPrivateKey("Scene.Back")
            Settings.addPrivateKey("Scene.Front")
            // Scene enhancement counts as enabled unless the user turned it off, because the
            // disabled key defaults to false.
            Settings.setGlobalDefaultValue("PhotoCaptureMode.IsSceneEnhancementDisabled", false)
        }

		// Private preference keys
		private const val PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN = "TutorialQuickVideoRecordingRipple"
	}

    // Action taken on a long-press gesture.
    /**
     * Type of behavior on long press.
     */
    enum class LongPressBehavior {
        /**
         * Disabled.
         */
        NONE,
        /**
         * Burst photo capture.
         */
        BURST_PHOTO,
        /**
         * Quick video recording.
         */
        QUICK_VIDEO
    }

    // Uw front camera hint component
    internal inner class UWFrontCameraHint : SuggestionHint(this@PhotoCaptureMode.onePlusCamera, Hint.Role.NORMAL,"UW Front Camera") {
        /**
         * Capture mode which shows this hint, called back by the hint's click listeners.
         */
        val mode: PhotoCaptureMode get() = this@PhotoCaptureMode

        /**
         * Sets up the hint's close icon, background, icon and text. The click and close listeners
         * receive the hint so they can reach the mode through `mode`.
         */
        init {
            closeIcon = this@PhotoCaptureMode.getDrawable(R.drawable.icon_close)
            closeIconClickListener = UWFrontCameraHintCloseListener(this)
            setBackgroundResId(R.drawable.smart_hint_toast_background)
            setIconResId(R.drawable.smart_hint_wide_selfie)
            setTextResId(R.string.smart_hint_try_wide_selfie)
            hintClickListener = UWFrontCameraHintClickListener(this)
        }
    }

    // private members
    private var bindingCamcorderHandle: Handle? = null



	// The hint handle that canceled by UW front camera auto switch
	private var bottomHintPanelZoomCtrlReserveHandle: Handle? = null
    /**
     * Hint for displaying burst picture count.
     */
    private var burstPictureCountHint = SimpleHint(onePlusCamera, Hint.Role.NORMAL, R.layout.layout_burst_picture_hint).apply { close(false) }

    /**
     * Lens facing of current camera.
     */
    private var cameraLensFacing = CameraInfo.LensFacing.BACK
    private lateinit var circularProgressDrawableDelegate: Lazy<Drawable?>
    /**
     * Original initial zoom value.
     */
    private var initialZoom = java.lang.Float.NaN
    /**
     * Handle returned by zoomGestureControl.disable() when dragging zoom starts. It is kept for
     * the whole drag and closed in stopDraggingZoomValue. It stays Handle.INVALID when no gesture
     * control has been found.
     */
    private var disableZoomGestureWhenDraggingHandle: Handle? = null
    private lateinit var longExposureCaptureButtonBackgroundDrawableDelegate: Lazy<Drawable?>
    private lateinit var longExposureCaptureButtonIconDrawableDelegate: Lazy<Drawable?>

    /**
     * Zoom ratio of FOV of macro camera to normal camera.
     */
    private var macroFovRatio = 1.0f
    /**
     * Returned by pauseSuggestion in toggleMacro on each macro toggle, which replaces any previous
     * handle. onReleaseEnteringResources closes it.
     */
    private var macroSuggestionPausedHandle: Handle? = null
    /**
     * Closed in disableMacro and onReleaseEnteringResources so no macro toast outlives the
     * feature.
     */
    private var macroToastHandle: Handle? = null

    /**
     * Name under which the base class keeps this mode's camera settings.
     */
    override val defaultCameraSettingsName = "photo"

    /**
     * Position of this mode among capture modes, lower values first.
     */
    override val sortingIndex = 10
    private lateinit var quickVideoRecordingBackgroundDrawableDelegate: Lazy<Drawable?>
    /**
     * Divider views for quick video recording.
     */
    private val quickVideoRecordingDividerViews = ArrayList<View>()
    /**
     * Tracks the target state of the divider fade rather than the views' real visibility.
     * animateDividerView compares it so a fade already heading the same way is not restarted; the
     * views themselves only change alpha.
     */
    private var quickVideoRecordingDividerVisibility = View.GONE
    private lateinit var quickVideoRecordingIconDrawableDelegate: Lazy<Drawable?>
    /**
     * Stays null in the code shown; the lazy quickVideoRecordingLockIconOffset is used instead.
     */
    private var quickVideoRecordingLockIconOffsetDelegate: Lazy<Float>? = null
    /**
     * Ring drawn around the lock icon. animateLockIcon fades and scales it while the drag is past
     * the lock threshold.
     */
    private var quickVideoRecordingLockIconStroke: ImageView? = null
    internal var quickVideoRecordingLockIconStrokeVisibility: Int = 4
    /**
     * Left ripple view of the tutorial. onUpdateUI animates it with a negative translation and the
     * right ripple with a positive one.
     */
    private var quickVideoRecordingRippleLeft: ImageView? = null
    /**
     * Looping animator sets returned by animateRippleEffect. onUpdateUI cancels each before
     * replacing it, because the animators repeat without end.
     */
    private var quickVideoRecordingRippleLeftAnimatorSet: AnimatorSet? = null
    private var quickVideoRecordingRippleRight: ImageView? = null
    private var quickVideoRecordingRippleRightAnimatorSet: AnimatorSet? = null
    private lateinit var quickVideoRecordingSnapZoneRectDelegate: Lazy<Any?>
    /**
     * Invisible view whose on-screen bounds quickVideoRecordingSnapZoneRect measures once.
     */
    private var quickVideoRecordingSnapZoneView: View? = null
    /**
     * Resolution selector for quick video recording.
     */
    private val quickVideoRecordingResolutionSelector = object : AbstractResolutionSelector(onePlusCamera) {
        // The selector does not persist a quick video resolution: loading gives null and saving
        // reports false.
        override fun loadCurrentMediaResolution(camera: Camera): Resolution? = null
        override fun saveCurrentMediaResolution(camera: Camera, resolution: Resolution): Boolean = false
        // The video resolution is not taken from the candidates. It is the preview resolution
        // computed for the selected photo resolution within a container size, so quick video
        // records at a size matching the photo preview.
        override fun selectMediaResolution(camera: Camera, candidates: List<Resolution>, currentResolution: Resolution?): Resolution? {
            // photo resolutions
            val photoResolutions = selectPhotoResolutions(camera, null)
            val selectedResolution = onSelectPhotoResolution(camera, photoResolutions, null)
            // quick video container Size
            val containerSizeString = FEATURE_QUICK_VIDEO_RESOLUTION_CONTAINER_SIZE.getString()
            // The container size is the feature string if set. Otherwise the screen size is capped
            // to 1080 on the short side, keeping the aspect ratio. For example, 1440x3200 gives
            // ratio 1.333 and 3200/1.333 = 2400, so 2400x1080; a 1080x2400 screen gives 2400x1080
            // directly.
            val previewContainerSize = if (!containerSizeString.isNullOrEmpty()) {
                Size.parseSize(containerSizeString)
            } else {
                val screenSize = onePlusCamera.get(OnePlusCamera.PROP_SCREEN_SIZE)
                // limit preview height to 1080 and keep aspect ratio of screen
                val defaultSize = if (screenSize.minSide > 1080) {
                    val ratio = screenSize.minSide / 1080f
                    Size((Math.max(screenSize.width, screenSize.height) / ratio).roundToInt(), 1080)
                } else {
                    Size(screenSize.maxSide, screenSize.minSide)
                }
                // Multi-lens cameras may use their own container size from
                // FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE, falling back to the screen-based
                // size when it is null.
                if (camera.core.isMultiLenses) {
                    FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE.getString()?.let {
                        Size.parseSize(it)
                    } ?: defaultSize
                } else {
                    defaultSize
                }
            }
            // When no photo resolution can be selected, the whole video resolution selection
            // yields null.
            return super.selectPreviewResolution(camera, selectedResolution ?: return null, previewContainerSize)
        }

        // The candidates are the camcorder's video sizes; a camera without a PreviewFrameCamcorder
        // interface gives an empty list.
        override fun selectMediaResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
            val resolutionSet = camera.asInterface(PreviewFrameCamcorder::class.java)?.peekVideoSizes()
                    ?: return emptyList()
            val resolutions = arrayListOf<Resolution>()
            for (size in resolutionSet)
                resolutions.add(Resolution(size))
            return resolutions
        }

        // The mediaResolution argument is ignored and the preview follows the photo resolution.
        // The !! makes this throw NullPointerException if no photo resolution can be selected.
        override fun selectPreviewResolution(camera: Camera, mediaResolution: Resolution, previewContainerSize: Size): Resolution {
            // preview resolution follows selected photo resolution
            val photoResolutions = selectPhotoResolutions(camera, null)
            return super.selectPreviewResolution(camera, onSelectPhotoResolution(camera, photoResolutions, null)!!, previewContainerSize)
        }
    }
    /**
     * Valid while the quick video selector is installed for MediaType.VIDEO.
     * previewResolutionChangedCB, the non-quick-video branches and onDetachFromCamera close it.
     */
    private var quickVideoRecordingResolutionSelectorHandle: Handle? = null
    private lateinit var quickVideoRecordingVideoRecordDrawableDelegate: Lazy<Drawable?>
    /**
     * Switcher shown during quick video recording. It holds only
     * quickVideoRecordingZoomSwitcherItem, whose displayed zoom follows the drag.
     */
    private var quickVideoRecordingZoomSwitcher: ZoomSwitcher? = null

    /**
     * [ZoomSwitcherItem] for quick video recording.
     */
    private val quickVideoRecordingZoomSwitcherItem = ZoomSwitcherItem(1.0f, 1.0f, EmptyDrawable(), null, null)

    /**
     * [CameraLensFacingMap] that saves all selected [Camera]s.
     */
    private val selectedCameras = CameraLensFacingMap<HashSet<Camera>>()

    /**
     * Cleared on each attach and rebuilt by the switcher updates from FOV ratios. The
     * discreteZoomFactor getter returns NaN while it is empty.
     */
    override val supportedDiscreteZoomFactors: MutableList<Float> = ArrayList()
    private var tutorialDragLeftTextView: TextView? = null
    /**
     * Tutorial texts beside the lock button. Both are added to the auto-rotate views when found.
     */
    private var tutorialDragRightTextView : TextView? = null

    /**
     * Corner radius of tutorial images.
     */
    var tutorialImageCornerRadius: Int = 0
        /**
         * Set from the tutorialContainerBackgroundRadius attribute in onCaptureUILayoutReady. The
         * outline provider reads it at outline time, so a later change applies at the next outline
         * pass.
         */
        private set
    private lateinit var tutorialImageOutlineProviderDelegate: Lazy<ViewOutlineProvider?>
    /**
     * Pixel offset from the tutorialQuickVideoTextTranslation attribute. The right text starts at
     * minus this value and the left at plus it; both slide to zero.
     */
    private var tutorialTextTranslation: Int = 0

	/**
	 * Container for the tutorial overlays. The key handler in onInitialize swallows key events
	 * while it is visible.
	 */
	private var tutorialUIContainer: ViewGroup? = null
    /**
     * While true, the lock icon, dividers, ripples and tutorial texts are not animated, the quick
     * video zoom switcher stays hidden, and stopQuickVideoRecording skips the lock-icon check. It
     * is cleared during every completed stop.
     */
    internal var isQuickVideoRecordingTriggeredByHwButton = false
    /**
     * SystemClock.elapsedRealtime() at PAUSED. RESUMING subtracts it to decide whether a special
     * back filter has expired.
     */
    private var lastActivityPausingTime = 0L
    /**
     * Kept so disableInfrared and disableMono can re-enable the macro item, and
     * enableInfrared/enableMono can disable it.
     */
    private var macroActionItem: ActionItem<*>? = null
	/**
	 * Current drag position of primary button.
	 */
	@AccessOnDependencyThread
	var primaryButtonCurrentDragX = 0f
		/**
		 * Horizontal drag of the primary button after rounding to two decimals. Its sign is the
		 * zoom direction and its magnitude is compared with the dead zone. stopQuickVideoRecording
		 * resets it to 0.
		 */
		private set
	/**
	 * Vertical drag, rounded the same way. Values at or below -1.0 count as past the lock
	 * threshold and values above -0.7 as back near the button. Between them nothing changes, which
	 * keeps the lock state from flickering.
	 */
	var primaryButtonCurrentDragY = 0f
		private set
    /**
     * X at which the last zoom step was taken. updateDraggingZoomValue compares the current X with
     * it to tell outward movement from movement back toward the centre.
     */
    private var primaryButtonPreviousDragX: Float = 0.0f
    private lateinit var settingsKeyIsAutoMacroEnabledDelegate: Lazy<String>
    private lateinit var settingsKeyIsHdrEnabledDelegate: Lazy<String>
    private lateinit var settingsKeyIsSmartSceneRecognitionEnabledDelegate: Lazy<String>

    /**
     * Key of settings for capture button long press behavior.
     */
    private val settingsKeyLongPressBehavior = onePlusCamera.resources.getString(R.string.settings_key_capture_button_long_press_behavior)

    /**
     * Counted in onCheckAvailability from the front cameras kept there. More than one makes
     * isFrontCameraZoomSupported true.
     */
    private var numberOfFrontCameras: Int = 0

    /**
     * [CameraLensFacingMap] that saves supported filter IDs.
     */
    private var supportedFilterId = CameraLensFacingMap<List<String>>()

	/**
	 * Primary action panel.
	 */
	@AccessOnDependencyThread
	var primaryActionPanel: PrimaryActionPanel? = null
		/**
		 * Set only while the mode is running or initializing, so a panel found afterwards is not
		 * kept.
		 */
		private set


	/**
	 * Get mono camera.
	 */
	@AccessOnDependencyThread
	private var monoCamera:MonoCamera? = null

    /**
     * [CameraLensFacingMap] that saves all [MonoCamera]s.
     */
    private val monoCameras = CameraLensFacingMap<MonoCamera>()

    /**
     * [CameraLensFacingMap] that saves all [InfraredCamera]s.
     */
    private val infraredCameras = CameraLensFacingMap<InfraredCamera>()

    /**
     * Macro camera.
     * Null means not supported.
     */
    var macroCamera: MacroCamera? = null
        /**
         * The first camera in the list that exposes MacroCamera. onCheckAvailability assigns it
         * only while it is still null, so later macro cameras are ignored.
         */
        private set

    /**
     * Zoom control.
     */
    var zoomControl: ZoomControl? = null
        /**
         * Found asynchronously in onInitialize and null until then. The macro adapter and the
         * quick video tele zoom both go through it.
         */
        private set
    /**
     * Set on attach. With FEATURE_ENABLE_AUTO_NIGHT_MODE, full-size picture switches its mode to
     * OFF and disabling full-size switches it back to AUTO when that mode is supported.
     */
    internal var nightCamera: NightCamera? = null

    /**
     * Lock icon of quick video recording when capture UI layout is ready.
     */
    var quickVideoRecordingLockIcon: ImageView? = null
        /**
         * Lock icon found in onCaptureUILayoutReady and registered as an auto-rotate view.
         */
        private set
    /**
     * Returned by videoCaptureController.start. It is valid while quick video recording runs, and
     * its extras carry the locked flag.
     */
    internal var quickVideoRecordingCaptureHandle: VideoCaptureController.CaptureHandle? = null

    // Private Fields
    /**
     * Handle of custom background of capture button.
     */
    internal var captureBarPrimaryButtonBackgroundHandle = Handle.INVALID

    /**
     * Handle of custom icon of capture button.
     */
    internal var captureBarPrimaryButtonIconHandle = Handle.INVALID

    /**
     * Handle of capture button background with circular progress indication.
     */
    internal var circularProgressCaptureButtonBackgroundHandle = Handle.INVALID
    /**
     * Held while macro is enabled so the flash mode item stays disabled. Every acquisition checks
     * isInvalid first, so only one handle exists at a time.
     */
    private var disableFlashModeActionItemHandle: Handle? = null
	// Handle for setup opened filter items when enter mega mode
	private var filterItemsSetupHandle: Handle? = null
    /**
     * Full-size capable cameras per lens facing, gathered in onCheckAvailability.
     * decideTargetFullSizePictureCamera and the full-size switcher pick from these sets.
     */
    private var fullSizePictureCameras = CameraLensFacingMap<HashSet<FullPictureSizeCamera>?>()
    internal var longExposureCaptureButtonBackgroundHandle: Handle? = null
    internal var longExposureCaptureButtonIconHandle: Handle? = null
    /**
     * animateRippleEffect and animateTutorialText run only when both the 0x100 and the 0x200 bits
     * are set here.
     */
    internal var primaryButtonDraggingFlags: Int = 0
    /**
     * Handle for disabling zoom.
     */
    private var zoomDisablingHandle = Handle.INVALID
    /**
     * Handle for hiding zoom control.
     */
    private var zoomControlHideHandle = Handle.INVALID

    /**
     * Closed during stopQuickVideoRecording, ending the flash restriction held for the recording.
     */
    internal var disableFlashHandle: Handle? = null
    internal var disableDefaultShutterSoundHandle: Handle? = null
    /**
     * Closed during stopQuickVideoRecording, ending the vibration restriction held for the
     * recording.
     */
    internal var disableVibratorHandle: Handle? = null

    // Macro state
	/**
	 * Whether auto macro is enabled or not.
	 */
	@AccessOnDependencyThread
	var isAutoMacroEnabled: Boolean = false

    /**
     * True after a new intent and after releasing entry resources. A tap on a zoom switcher item
     * clears it and raises EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA with manualTurnOff.
     * onUWFrontCameraHintClick acts only while it is true.
     */
    private var isFrontCameraAutoSwitchEnabledByFaces: Boolean = false

    /**
     * Indicates that whether the front camera will auto switch between UW camera and camera by rotation.
     */
    private var isFrontCameraAutoSwitchEnabledByRotation = true
    /**
     * Indicates that whether the UW front camera hint effects.
     */
    private var isUWFrontCameraHintEnabled = true

    /**
     * Hint recommending the ultra-wide front camera.
     */
    internal var uwFrontCameraHint: UWFrontCameraHint? = null
        /**
         * Created lazily by updateUWFrontCameraHint on the first qualifying face and lux reading,
         * then reused. The bottom hint panel callback also adds it when it already exists.
         */
        private set

    /**
     * Whether camera settings are applied for the first time.
     */
    private var isFirstApplyingCameraSettings = true

    /**
     * Lens facing of filter panel.
     */
    private var filterPanelLensFacing = CameraInfo.LensFacing.BACK
    /**
     * Set when a feature camera changed on a camera other than the current one, so the panel could
     * not be rebuilt then. onAttachToCamera passes it to setupFilterPanel and clears it.
     */
    private var isFilterSetupAgainNeeded: Boolean = false
    /**
     * Handle of macro shot suggestion.
     */
    var macroSuggestionHandle: Handle? = null
    /**
     * Handle of toast showing that flash is disabled.
     */
    private var flashDisabledToastHandle = Handle.INVALID

    /**
     * Handle of full size picture toast.
     */
    private var fullSizePictureToastHandle: Handle = Handle.INVALID

    /**
     * Handle of toast showing that full size picture is disabled.
     */
    private var fullSizePictureDisabledToastHandle: Handle = Handle.INVALID
    /**
     * Handle for hint for UW front camera.
     */
    private var uwFrontCameraHintHandle: Handle = Handle.INVALID
    /**
     * Handle of toast showing that burst is disabled.
     */
    internal var burstDisabledToastHandle: Handle = Handle.INVALID
    /**
     * Internal handle for turning off the shutter animation.
     */
    internal var disableShutterAnimationHandle: Handle? = null

    internal var disableLongExposureShotToShotHandle: Handle? = null
    /**
     * Internal handle used with FEATURE_HIDE_THUMBNAIL_ICON_WHEN_CAPTURING_HIGH_RESOLUTION.
     */
    internal var hideThumbIconHandle: Handle? = null

    /**
     * A HandleSet holding the macro adapter installs on zoomControl and zoomGestureControl.
     * disableMacro closes it, which undoes both installs together.
     */
    private var macroZoomAdapterHandleSet: Handle? = null

    /**
     * Closed during stopQuickVideoRecording, ending the drag handling of the primary button.
     */
    internal var primaryButtonDraggingHandle: Handle? = null

    // Gesture
    private var zoomGestureControl: ZoomGestureControl? = null

    /**
     * Thumbnail icon.
     */
    var thumbnailIcon: ThumbnailIcon? = null
        private set
    /**
     * Closed during every stop. If the drag ended outside the lock icon, it is closed before the
     * UI refresh.
     */
    internal var primaryButtonIconSnapHandle: Handle? = null
    private var primaryButtonIconScaleHandle: Handle? = null
    internal lateinit var shutterEffect: ShutterEffect
    /**
     * Closed during stopQuickVideoRecording so the pause/resume button is usable again.
     */
    internal var pauseResumeVideoButtonDisableHandle: Handle? = null

    // primary action panel features
    internal var primaryButtonIconSnapAndLockHandle: Handle? = null
    /**
     * Closed during stopQuickVideoRecording so the secondary button is usable again.
     */
    internal var secondaryButtonDisableHandle: Handle? = null

    /**
     * Created once by enableMacro for large macro sensors and reused afterwards. A null value
     * while macro is enabled means zoom is disabled, which isQuickVideoZoomNotSupported treats as
     * no quick video zoom.
     */
    private var macroZoomAdapter: ZoomAdapter? = null

    /**
     * [UniqueDispatcherOperation] for closing quick video recording background.
     */
    private val closeQuickVideoRecordingBackgroundOperation = UniqueDispatcherOperation(this, ::closeQuickVideoRecordingBackground)
    private lateinit var closeUWFrontCameraHintOperationDelegate: Lazy<UniqueDispatcherOperation>
    /**
     * Null until settings are first read. Code compares it with QUICK_VIDEO, so null behaves like
     * any other behaviour.
     */
    internal var longPressBehavior: LongPressBehavior? = null
    internal var longExposureCaptureButtonBackgroundAnimator: ValueAnimator? = null
    /**
     * Valid while quick video recording is locked. updateQuickVideoElementsBehaviour does nothing
     * then, the quick video zoom switcher is hidden, and stopping closes it and stops the record
     * drawable.
     */
    internal var quickVideoRecordingLockModeHandle: Handle? = null
    private lateinit var openUWFrontCameraHintOperationDelegate: Lazy<UniqueDispatcherOperation>

    /**
     * Camcorder of the current camera, replaced on attach and RESUMING. onDetachFromCamera
     * disables it and clears it.
     */
    private var previewFrameCamcorder: PreviewFrameCamcorder? = null
    /**
     * Callback for listening to preview resolution change events.
     */
    private val previewResolutionChangedCB: PropertyChangedCallback<Resolution> by lazy { PropertyChangedCallback<Resolution> { _, _, e ->
        Log.d(TAG, "previewResolutionChangedCB() - Preview resolution changed ${e.newValue} handled ${e.isHandled} for Quick video recording")

        //close the resolution selector
        quickVideoRecordingResolutionSelectorHandle = quickVideoRecordingResolutionSelectorHandle.close()
        //remove preview resolution change callback
        resolutionManager?.let {
            // The callback removes itself after the first preview change, so later preview changes
            // are not seen until the next RESUMING or attach re-registers it; the flag is reset
            // here so that re-registration takes place.
            it.removeCallback(selectCameraPreviewResolutionPropertyKey(it, MediaType.PHOTO), previewResolutionChangedCB)
            isQuickVideoRecordingResolutionChangeCBAdded = false
        }

        //setting latest preview resolution on camcorder
        if (this.longPressBehavior === LongPressBehavior.QUICK_VIDEO) {
            // While quick video is active, the camcorder's video size is set from the resolution
            // manager's current video resolution. A null or invalid resolution leaves the size
            // unchanged.
            this.previewFrameCamcorder?.let {
                val profile = resolutionManager?.get(ResolutionManager.PROP_VIDEO_RESOLUTION)?.takeIf { r -> r.isValid }
                profile?.let { p -> it.videoSize = Size(p.width, p.height) }
            }
        }
    } }
    /**
     * Callback for primary button dragging.
     */
    internal val primaryButtonDragChangedCB = object : PropertyChangedCallback<FloatArray> {
        // Receives the drag as a FloatArray of [x, y] and passes it on; onPrimaryButtonDragChanged
        // rounds and stores both values.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FloatArray>,
                                       args: PropertyChangeEventArgs<FloatArray>) {
            onPrimaryButtonDragChanged(args.newValue)
        }
    }

    private lateinit var switchBetweenFrontCamerasByRotationOperationDelegate: Lazy<UniqueDispatcherOperation>
    /**
     * [UniqueDispatcherOperation] for updating zoom value while dragging.
     */
    private val updateDraggingZoomValueOperation = UniqueDispatcherOperation(this, ::updateDraggingZoomValue)
    /**
     * Callback for face changes.
     */
    private val facesChangedCallback = object : PropertyChangedCallback<List<FaceDetectionCamera.Face>> {
        // The callback does not look at the faces. updateUWFrontCameraHint compares the count with
        // the threshold later, on the dependency thread.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<FaceDetectionCamera.Face>>,
                                       args: PropertyChangeEventArgs<List<FaceDetectionCamera.Face>>) {
            // Update UW front camera hint while not on the wide front camera
            camera?.takeIf { it.lensType != CameraInfo.LensType.WIDE }?.let {
                scheduleUpdateUI(UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT)
            }
        }
    }
    /**
     * Callback for lux index changes.
     */
    private val luxIndexChangedCallback = object : PropertyChangedCallback<Float> {
        // As with faces, the lux value is read later in updateUWFrontCameraHint; only non-WIDE
        // cameras schedule the update.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>,
                                       args: PropertyChangeEventArgs<Float>) {
            // Update UW front camera hint while not on the wide front camera
            camera?.takeIf { it.lensType != CameraInfo.LensType.WIDE }?.let {
                scheduleUpdateUI(UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT)
            }
        }
    }
    /**
     * Callback for video capture state changes.
     */
    private val videoCaptureStateCallback = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>,
                                       args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
            // The front switcher is refreshed only when it can matter: a front DEFAULT or WIDE
            // camera with more than one front camera selected.
            camera?.takeIf {
                it.lensFacing == CameraInfo.LensFacing.FRONT
                        && (it.lensType == CameraInfo.LensType.DEFAULT || it.lensType == CameraInfo.LensType.WIDE)
                        && selectedCameras.size > 1
            }?.let {
                scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
            }
            // Any capture state that is not video capturing ends quick video.
            // stopQuickVideoRecording returns at once unless quick video was triggered and is not
            // already stopping.
            if (!isCapturingVideo)
                stopQuickVideoRecording()
        }
    }
    /**
     * Callback for macro suggestion changes.
     */
    private val macroSuggestionChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>,
                                       args: PropertyChangeEventArgs<Boolean>) {
            // When macro is no longer suggested, the handle taken from the suggestion camera's
            // enable() on attach is closed.
            if (!args.newValue)
                macroSuggestionHandle.close()
        }
    }
    internal var mfnrCamera: MfnrCamera? = null
    internal var macroSuggestionCamera: MacroSuggestionCamera? = null
	/**
	 * Get whether front ultra wide camera is used or not.
	 */
	@AccessOnDependencyThread
	var useFrontUltraWide: Boolean = false
    /**
     * Callback for enabled macro camera changes.
     */
    private val enabledMacroCameraChangedCallback = object : PropertyChangedCallback<Boolean> {
        // Mirrors the macro enabled state: the full-size icon and the camera switcher are disabled
        // while macro is on, and the flash item is disabled once and released when macro turns
        // off.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>,
                                       args: PropertyChangeEventArgs<Boolean>) {
            fullSizePictureActionItem?.isIconEnabled = !args.newValue
            isCameraSwitcherEnabled = !args.newValue
            if (args.newValue){
                if (disableFlashModeActionItemHandle.isInvalid()){
                    disableFlashModeActionItemHandle = disableFlashModeActionItem()
                }
            }else{
                disableFlashModeActionItemHandle.close()
            }
        }
    }
    private lateinit var defaultLongPressBehaviorDelegate: Lazy<LongPressBehavior>
    /**
     * Handle for disabling CUI for tutorial.
     */
    private var tutorialDisableCUIHandle = Handle.INVALID
    /**
     * Handler for settings value changes.
     */
    private val settingsEventHandler = object : EventHandler<SettingsValueChangedEventArgs> {
        // Only the auto macro key is handled; a missing value counts as enabled.
        override fun onEventReceived(source: EventSource, key: EventKey<SettingsValueChangedEventArgs>,
                                     args: SettingsValueChangedEventArgs) {
            if (args.key == settingsKeyIsAutoMacroEnabled)
                isAutoMacroEnabled = settings.getBoolean(settingsKeyIsAutoMacroEnabled, true)
        }
    }
    /** Actual drawable for circular progress indicator.  */
    internal val circularProgressDrawable: CircularProgressDrawable by lazy {
        // Colours and border width come from resources, with an 8-pixel border if the attribute is
        // absent.
        CircularProgressDrawable(onePlusCamera.context.getColor(R.color.capture_bar_primary_button_background_border), onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 8f), onePlusCamera.context.getColor(R.color.capture_bar_primary_button_background_selected))
    }

    /**
     * Default [LongPressBehavior].
     */
    private val defaultLongPressBehavior: LongPressBehavior by lazy(DefaultLongPressBehavior)

    /**
     * Drawable for background of primary button with progress.
     */
    internal val longExposureCaptureButtonBackgroundDrawable by lazy {
        // Uses the progress background drawable, or EmptyDrawable if the resource cannot be
        // loaded, with a 2-pixel default border.
        ProgressBackgroundDrawable(onePlusCamera.context.getDrawable(R.drawable.capture_button_primary_button_progress_background)
                ?: EmptyDrawable(), onePlusCamera.context.getColor(R.color.capture_bar_primary_button_progress), onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 2f))
    }

    /**
     * Drawable for icon of primary button when long exposure is taking.
     */
    internal val longExposureCaptureButtonIconDrawable by lazy {
        // Draws the cancel icon with the foreground, stop-timer and border colours.
        CancelButtonDrawable(onePlusCamera, getColor(R.color.capture_bar_primary_button_foreground),
                getColor(R.color.capture_bar_stop_count_down_timer),
                getColor(R.color.capture_bar_primary_button_foreground_border))
    }

    /**
     * Animated background of primary button for quick video recording.
     */
    internal val quickVideoRecordingBackgroundDrawable by lazy {
        // Scale 1.81 and 375 ms by default. The same duration feature delays closing the
        // background in stopQuickVideoRecording, so the scale-down plays out before the handle
        // closes.
        QuickVideoAnimationDrawable(getDrawable(R.drawable.capture_button_primary_button_background_recording),
                getColor(R.color.capture_bar_primary_button_background_border),
                getColor(R.color.quick_video_border_color),
                obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth),
                FEATURE_PRIMARY_BUTTON_LONG_PRESS_PRIMARY_BUTTON_SCALE.getFloat(1.81f),
                FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION.getLong(375L))
    }
    /**
     * Icon drawable of primary button for quick video recording.
     */
    internal val quickVideoRecordingIconDrawable: QuickVideoRecordDrawable by lazy { createQuickVideoRecordingIconDrawable() }
    /**
     * Position of lock icon on screen without rotation.
     */
    internal val quickVideoRecordingLockIconOffset: Point? by lazy {
        // Computed once, on first use. The icon is taken out of auto-rotation and its rotation set
        // to 0 so the measured position is unrotated, then put back. A later layout change is not
        // reflected, and a null icon at first use caches null for good.
        quickVideoRecordingLockIcon?.let { view ->
            removeAutoRotateView(view)
            view.rotation = 0f
            val rect = Rect(0, 0, 0, 0)
            val point = Point()
            view.getGlobalVisibleRect(rect, point)
            addAutoRotateView(view)
            point
        }
    }
    /**
     * Bounds of snap zone on screen.
     */
    internal val quickVideoRecordingSnapZoneRect: Rect? by lazy {
        // Computed once from the snap zone view's on-screen origin and size. Like the lock offset,
        // it is cached forever, including a null result.
        quickVideoRecordingSnapZoneView?.let { view ->
            val point = Point()
            view.getGlobalVisibleRect(Rect(0, 0, 0, 0), point)
            Rect(point.x, point.y, point.x + view.width, point.y + view.height)
        }
    }
    /**
     * Record drawable of primary button for quick video recording.
     */
    private val quickVideoRecordingVideoRecordDrawable: RecordButtonDrawable by lazy { createQuickVideoRecordingVideoDrawable() }

    /**
     * Key of settings for auto macro.
     */
    private val settingsKeyIsAutoMacroEnabled: String by lazy { getString(R.string.settings_key_is_auto_macro_enabled) }
    /**
     * Key of settings for HDR.
     */
    private val settingsKeyIsHdrEnabled: String by lazy { getString(R.string.settings_key_is_hdr_enabled) }
    /**
     * Key of settings for smart scene recognition.
     */
    internal val settingsKeyIsSmartSceneRecognitionEnabled: String by lazy { getString(R.string.settings_key_is_smart_scene_recognition_enabled) }

    /**
     * Outline provider for tutorial images.
     */
    private val tutorialImageOutlineProvider by lazy {
        object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Gives the tutorial image a rounded rectangle of its own size with
                // tutorialImageCornerRadius.
                outline.setRoundRect(0, 0, view.width, view.height, tutorialImageCornerRadius.toFloat())
            }
        }
    }
    /**
     * Operation for closing UW front camera hint.
     */
    private val closeUWFrontCameraHintOperation by lazy {
        UniqueDispatcherOperation(this) {
            // Runs the close as a dispatcher operation, so updateUWFrontCameraHint can cancel a
            // pending close when faces come back.
            uwFrontCameraHint?.close()
        }
    }

    /**
     * Operation for opening UW front camera hint.
     */
    private val openUWFrontCameraHintOperation by lazy {
        UniqueDispatcherOperation(this) {
            // Runs the open as a dispatcher operation, cancellable by the close path while
            // pending.
            uwFrontCameraHint?.open()
        }
    }
    /**
     * Operation for switching between front cameras by rotation.
     */
    private val switchBetweenFrontCamerasByRotationOperation by lazy {
        UniqueDispatcherOperation(this) {
            // Switch between front cameras and update UI
            switchBetweenFrontCamerasByRotation()
            // Refreshes the switchers after the rotation-driven switch, since the front switcher's
            // selection depends on the lens.
            scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
        }
    }
    /**
     * Listener for clicks on zoom switcher items.
     */
    private val switcherItemClickListener = object : Switcher.OnItemClickListener() {
        override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            // Taps are ignored while the capture UI is disabled or a capture is running.
            if (isCaptureUIDisabled)
                return
            if (isCapturing)
                return
            // Tapping the item already selected changes nothing.
            if (item === switcher.selectedItem)
                return
            // With two items the target is whichever item is not selected, which after the check
            // above is the tapped one.
            if (switcher.items.size == 2) {
                // With two items, always switch to the other one
                val targetItem = if (switcher.selectedItem === switcher.items[0]) switcher.items[1] else switcher.items[0]
                setDiscreteZoomFactor((targetItem as ZoomSwitcherItem).targetZoom)
            } else {
                setDiscreteZoomFactor((item as ZoomSwitcherItem).targetZoom)
            }
            // A manual choice ends face-driven automatic switching, and listeners learn it was
            // turned off by the user.
            if (isFrontCameraAutoSwitchEnabledByFaces) {
                isFrontCameraAutoSwitchEnabledByFaces = false
                raise(EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, AutoFeatureEventArgs(manualTurnOff = true))
            }
        }
    }

    /**
     * Fades the six lock divider views with hysteresis on the vertical drag. They fade in at Y ≥
     * -0.7 while hidden, fade out at Y < -1.0 while shown, and fade out when recording is no
     * longer triggered. For example, Y = -0.85 matches neither threshold, so nothing changes. Each
     * view gets a new ObjectAnimator, and running ones are not cancelled.
     */
    @AccessOnDependencyThread
    private fun animateDividerView() {
        if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO || this.isQuickVideoRecordingTriggeredByHwButton) {
            return
        }
        val alphaRange: FloatArray
        if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY >= -0.7f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingDividerVisibility == View.GONE) {
            this.quickVideoRecordingDividerVisibility = View.VISIBLE
            alphaRange = floatArrayOf(0.0f, 1.0f)
        } else if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY < -1.0f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingDividerVisibility == View.VISIBLE) {
            this.quickVideoRecordingDividerVisibility = View.GONE
            alphaRange = floatArrayOf(1.0f, 0.0f)
        } else if (this.isQuickVideoRecordingTriggered || this.quickVideoRecordingDividerVisibility != View.VISIBLE) {
            return
        } else {
            this.quickVideoRecordingDividerVisibility = View.GONE
            alphaRange = floatArrayOf(1.0f, 0.0f)
        }
        for (view in this.quickVideoRecordingDividerViews) {
            val animator = ObjectAnimator.ofFloat(view, "alpha", alphaRange[0], alphaRange[1])
            animator.duration = FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION.getLong()
            animator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION
            animator.start()
        }
    }

    /**
     * Animates either the lock icon or its stroke, chosen by the condition bits, with the icon bit
     * checked first. The icon shows at alpha 1 and translation 0 while recording is triggered.
     * When stopping, a fully visible icon fades out while moving down 70 pixels; otherwise it
     * fades in place.
     */
    @AccessOnDependencyThread
    private fun animateLockIcon(condition: Long) {

        if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO || this.isQuickVideoRecordingTriggeredByHwButton) {
            return
        }

        val endAlpha: Float
        val translationTo: Float
        // Lock icon
        if ((condition and UI_UPDATE_FLAG_LOCK_ICON_VISIBILITY) != 0L) {
            val lockIcon = this.quickVideoRecordingLockIcon
            if (lockIcon == null) {
                return
            }
            if (this.isQuickVideoRecordingTriggered && !this.isQuickVideoRecordingStopping) {
                translationTo = 0.0f
                endAlpha = 1.0f
            } else if (lockIcon.alpha == 1.0f) {
                endAlpha = 0.0f
                translationTo = 70.0f
            } else if (this.isQuickVideoRecordingTriggered) {
                return
            } else {
                translationTo = lockIcon.translationY
                endAlpha = 0.0f
            }
            // An icon that is already invisible loses its selection, so a later appearance does
            // not start in the locked look.
            if (lockIcon.alpha.isCloseTo(0.0f, 0.0001f)) {
                lockIcon.isSelected = false
            }
            lockIcon.animate().alpha(endAlpha).translationY(translationTo)
                    .setDuration(FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION.getLong())
                    .setInterpolator(INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION)
                    .start()

        } else {
            // Stroke around the lock icon
            if ((condition and UI_UPDATE_FLAG_LOCK_ICON_STROKE_VISIBILITY) == 0L) {
                return
            }
            // The stroke appears (alpha 0 to 1, scale 1 to 1.15) once the drag passes Y < -1.0. It
            // goes back when the drag returns to Y ≥ -0.7 or recording stops, and
            // quickVideoRecordingLockIconStrokeVisibility records the last direction.
            val lockIconStroke = this.quickVideoRecordingLockIconStroke ?: return
            val strokeAlphaRange: FloatArray
            val strokeScaleRange: FloatArray
            val duration = FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION.getLong()
            if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY < -1.0f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingLockIconStrokeVisibility == View.GONE) {
                this.quickVideoRecordingLockIconStrokeVisibility = View.VISIBLE
                strokeAlphaRange = floatArrayOf(0.0f, 1.0f)
                strokeScaleRange = floatArrayOf(1.0f, 1.15f)
            } else if (this.isQuickVideoRecordingTriggered && this.primaryButtonCurrentDragY >= -0.7f && !this.isQuickVideoRecordingStopping && this.quickVideoRecordingLockIconStrokeVisibility == View.VISIBLE) {
                this.quickVideoRecordingLockIconStrokeVisibility = View.GONE
                strokeAlphaRange = floatArrayOf(1.0f, 0.0f)
                strokeScaleRange = floatArrayOf(1.15f, 1.0f)
            } else {
                if ((!this.isQuickVideoRecordingTriggered || this.isQuickVideoRecordingStopping) && this.quickVideoRecordingLockIconStrokeVisibility == View.VISIBLE) {
                    this.quickVideoRecordingLockIconStrokeVisibility = View.GONE
                    strokeAlphaRange = floatArrayOf(1.0f, 0.0f)
                    strokeScaleRange = floatArrayOf(1.15f, 1.0f)
                } else {
                    return
                }
            }
            Log.d(TAG, "animateLockIcon -> stroke visibility -> alpha value " + strokeAlphaRange.contentToString())
            val animatorSet = AnimatorSet()
            val alphaAnimator = ObjectAnimator.ofFloat(lockIconStroke, "alpha", strokeAlphaRange[0], strokeAlphaRange[1])
            alphaAnimator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2
            // The animators are staggered. When hiding, alpha waits half the duration, so the ring
            // shrinks before it fades. When showing, scale waits, so it fades in before growing.
            // With 300 ms the delayed part starts at 150 ms.
            alphaAnimator.startDelay = (if (strokeAlphaRange[1] == 0.0f) duration / 2 else 0L.toLong()).toLong()
            alphaAnimator.duration = duration
            val scaleXAnimator = ObjectAnimator.ofFloat(lockIconStroke, "scaleX", strokeScaleRange[0], strokeScaleRange[1])
            scaleXAnimator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2
            scaleXAnimator.startDelay = (if (strokeAlphaRange[1] == 1.0f) duration / 2 else 0L.toLong()).toLong()
            scaleXAnimator.duration = duration
            val scaleYAnimator = ObjectAnimator.ofFloat(lockIconStroke, "scaleY", strokeScaleRange[0], strokeScaleRange[1])
            scaleYAnimator.interpolator = INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2
            scaleYAnimator.startDelay = (if (strokeAlphaRange[1] == 1.0f) duration / 2 else 0L.toLong()).toLong()
            scaleYAnimator.duration = duration
            animatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator)
            animatorSet.start()
        }
    }



	// Private fields
	private var m_QuickVideoRecordingRippleLeftAnimatorSet: AnimatorSet? = null
	private var m_QuickVideoRecordingRippleRightAnimatorSet: AnimatorSet? = null


	/**
	 * Handle all animations about ripple effect.
	 * @param[rippleEffect] The view object that will be animated.
	 * @param[rippleAnimStart] Distance to translate the view along X axis.
	 * @return [AnimatorSet] The animator set indicate this animation
	 */
	@AccessOnDependencyThread
	private fun animateRippleEffect(rippleEffect: View?, rippleAnimStart: Float): AnimatorSet? {

		// Check long-press behavior and callback
		if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO)
			// Only quick video mode animates ripples, and only when both drag bits are set and a
			// view is given; otherwise null is returned and nothing runs.
			return null

		// Only animate if both dragging flags (0x200, 0x100) are set
		if (this.primaryButtonDraggingFlags and 0x200 == 0
			|| this.primaryButtonDraggingFlags and 0x100 == 0
			|| rippleEffect == null) {
			return null
		}

		// No animation if tutorial has been shown or quick video recording was triggered by hardware button
		if (this.settings.getBoolean(PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN)) {
			// Once the tutorial is marked shown, or recording came from the hardware button,
			// earlier sets are cancelled and the view is hidden, so the ripple never reappears.
			m_QuickVideoRecordingRippleLeftAnimatorSet?.cancel()
			m_QuickVideoRecordingRippleRightAnimatorSet?.cancel()
			rippleEffect.apply {
				this.alpha = 0F
			}
			return null
		} else if (this.isQuickVideoRecordingTriggeredByHwButton) {
			m_QuickVideoRecordingRippleLeftAnimatorSet?.cancel()
			m_QuickVideoRecordingRippleRightAnimatorSet?.cancel()
			rippleEffect.apply {
				this.alpha = 0F
			}
			return null
		}

		// Start animation
		val duration = FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_ANIM_DURATION.getLong()

		// Three infinitely repeating animators play together: alpha in, translation to
		// rippleAnimStart delayed by half the duration, and alpha out delayed by half. For
		// example, with 600 ms the ripple fades in from 0, and at 300 ms starts sliding and fading
		// out. The caller must cancel the returned set, since it never ends.
		val alphaAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "alpha", 0F, 1F).setDuration(duration)
		val scaleXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "scaleX",
			FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR.getFloat(), FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR.getFloat()).setDuration(duration)
		val positiveTranslationXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "translationX", 0F, rippleAnimStart).setDuration(duration)
		val oppositeAlphaAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "alpha", 1F, 0F).setDuration(duration)
		val oppositeScaleXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "scaleX",
			FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR.getFloat(), FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR.getFloat()).setDuration(0)
		val oppositeTranslationXAnimatorSet = ObjectAnimator.ofFloat(rippleEffect, "translationX", 0F, -rippleAnimStart).setDuration(0)

		alphaAnimatorSet.repeatMode = ValueAnimator.RESTART
		alphaAnimatorSet.repeatCount = ValueAnimator.INFINITE
		scaleXAnimatorSet.repeatMode = ValueAnimator.RESTART
		scaleXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		positiveTranslationXAnimatorSet.repeatMode = ValueAnimator.RESTART
		positiveTranslationXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		positiveTranslationXAnimatorSet.startDelay = duration / 2
		oppositeAlphaAnimatorSet.repeatMode = ValueAnimator.RESTART
		oppositeAlphaAnimatorSet.repeatCount = ValueAnimator.INFINITE
		oppositeAlphaAnimatorSet.startDelay = duration / 2
		oppositeScaleXAnimatorSet.repeatMode = ValueAnimator.RESTART
		oppositeScaleXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		oppositeScaleXAnimatorSet.startDelay = duration
		oppositeTranslationXAnimatorSet.repeatMode = ValueAnimator.RESTART
		oppositeTranslationXAnimatorSet.repeatCount = ValueAnimator.INFINITE
		oppositeTranslationXAnimatorSet.startDelay = duration

		val rippleAnimatorSet = AnimatorSet()
		rippleAnimatorSet.playTogether(alphaAnimatorSet, positiveTranslationXAnimatorSet, oppositeAlphaAnimatorSet)
		rippleAnimatorSet.start()

		return rippleAnimatorSet
	}



	// Add tutorial text animation effect
	@AccessOnDependencyThread
	private fun animateTutorialText(tutorialText: TextView?, beginToMoveValue: Int) {
		// Check long-press behavior and callback
		if (this.longPressBehavior != LongPressBehavior.QUICK_VIDEO)
			// Tutorial text is only shown in quick video mode.
			return

		// Skip if dragging flags (0x200, 0x100) are not both set or no text view
		if (this.primaryButtonDraggingFlags and 0x200 == 0
			|| this.primaryButtonDraggingFlags and 0x100 == 0
			|| tutorialText == null)
			return
		// Read before the early return so that both the skip path and the animation path use the
		// same default of 300 ms.
		val duration = FEATURE_QUICK_VIDEO_TEXT_ANIMATION_DURATION.getLong(300L)
		// Skip animation if tutorial has been shown or triggered by hardware button
		if (this.settings.getBoolean(PREFERENCE_KEY_IS_QUICK_VIDEO_RECORDING_RIPPLE_TUTORIAL_SHOWN) || this.isQuickVideoRecordingTriggeredByHwButton) {
			// Once the tutorial is marked shown, or recording came from the hardware button, the
			// text is hidden without animation.
			tutorialText.visibility = View.GONE
			return
		}
		// The text starts transparent and offset by beginToMoveValue, then fades in while sliding
		// to zero.
		tutorialText.alpha = 0F
		tutorialText.translationX = beginToMoveValue.toFloat()
		tutorialText.visibility = View.VISIBLE
		tutorialText.animate().alpha(1F).translationX(0F).setDuration(duration).setInterpolator(INTERPOLATOR_TUTORIAL_QUICK_VIDEO).start()
	}



	/**
	 * Apply selected filter to filter camera.
	 */
	@AccessOnDependencyThread
	private fun applyFilter() {
		// Check state
		if (!this.isEnteringOrEntered)
			// Maps the selected panel item to the camera. The infrared and mono tags enable those
			// feature cameras; any other tag disables both and applies the filter with that ID.
			// Runs only while the mode is entering or entered.
			return

		// Check selected filter
		val selectedFilter = this.filterPanel?.selectedItem?.tag
		Log.d(TAG, "applyFilter() - $selectedFilter")

		// Apply filter
		var filterSetToCamera : FilterCamera.Filter? = null
		when (selectedFilter) {
			"InfraredCamera" -> {
				// The filter is applied only when the current camera already has an infrared
				// interface; enableInfrared is still called so it can switch to the infrared
				// camera.
				if (this.camera?.asInterface<InfraredCamera>() != null) {
					// Apply infrared special filter
					val infraredSpecialFilterName = FEATURE_SPECIAL_FILTER_FOR_INFRARED_CAMERA
						.getString()
					// The special infrared filter applies only to cameras that are not
					// single-lens. A missing filter is logged and EMPTY is used instead.
					if (!infraredSpecialFilterName.isNullOrBlank()
						&& this.camera?.isSingleLens != true) {
						this.filterCamera?.let { filterCamera ->
							filterSetToCamera = filterCamera.findFilter(infraredSpecialFilterName)?.also {
								Log.d(TAG, "applyFilter() - Special filter for infrared: $it")
							} ?: run {
								Log.w(TAG, "applyFilter() - Cannot find special filter for infrared: $infraredSpecialFilterName")
								null
							}
						}
					}
					filterCamera?.filter = filterSetToCamera ?: FilterCamera.Filter.EMPTY
				}
				enableInfrared()
			}

			"MonoCamera" -> {
				// Clears the normal filter when the current camera is the mono one, so no colour
				// filter stays on top.
				if (this.camera?.asInterface<MonoCamera>() != null) {
					// Change filter to empty in order to make sure main camera filter was clear.
					filterCamera?.filter = FilterCamera.Filter.EMPTY
				}
				enableMono()
			}

			else -> {
				// A null or non-String tag (no selection) returns without disabling features or
				// changing the icon.
				if (selectedFilter !is String)
					return
				// Disable infrared and mono function.
				disableInfrared()
				// Leaving infrared or mono goes through the same disable paths as a camera change,
				// which suspend the preview and reselect the camera.
				disableMono()
				// Skip applying filter if camera supports both infrared and mono.
				if (this.camera?.asInterface<InfraredCamera>() == null ||
					this.camera?.asInterface<MonoCamera>() == null) {
					// A missing filter ID resolves to EMPTY, so an unknown saved ID clears the
					// filter instead of keeping the previous one.
					filterSetToCamera = filterCamera?.findFilter(selectedFilter)
					filterCamera?.filter = filterSetToCamera ?: FilterCamera.Filter.EMPTY
				}
			}
		}

		// Update action item
		this.filterActionItem?.iconResourceId = when (selectedFilter) {
			"Empty" -> R.drawable.icon_filter_off
			else -> R.drawable.icon_filter_on
		}
	}



	/**
	 * Check whether we can enable scene-enhancement camera or not.
	 */
	@AccessOnDependencyThread
	private fun canEnableSceneEnhancementCamera(): Boolean {
		// Scene enhancement needs smart scene recognition on (default true), a back camera, and
		// neither macro nor full-size picture enabled. onSelectSimpleFeatureCamerasToEnable and
		// onAttachToCamera both use this test.
		if (!this.settings.getBoolean(settingsKeyIsSmartSceneRecognitionEnabled, true))
			return false
		if (this.camera?.isBackCamera != true)
			return false
		if (this.macroCamera?.isEnabled == true)
			return false
		if (this.fullSizePictureCamera?.isEnabled == true)
			return false
		return true
	}



	// Close primary button progress background.
	@AccessOnDependencyThread
	private fun closeQuickVideoRecordingBackground() {
		// Runs through closeQuickVideoRecordingBackgroundOperation, which stopQuickVideoRecording
		// schedules after the scale-down duration, so the custom background disappears only after
		// it shrinks.
		this.captureBarPrimaryButtonBackgroundHandle.close()
	}



	// Create progress background for primary button.
	@AccessOnDependencyThread
	private fun createQuickVideoRecordingBackgroundDrawable(): ProgressBackgroundDrawable {
		return ProgressBackgroundDrawable(EmptyDrawable(),
			onePlusCamera.context.getColor(R.color.capture_bar_primary_button_progress),
			onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 2F))
	}



	// Create quick video recording icon drawable for primary button.
	@AccessOnDependencyThread
	private fun createQuickVideoRecordingIconDrawable(): QuickVideoRecordDrawable {
		// The two scaled-state colours are the same resource, and the foreground colour is used
		// for the normal state.
		return QuickVideoRecordDrawable(onePlusCamera, getColor(R.color.primary_button_icon_scaled_color), getColor(R.color.primary_button_icon_scaled_color),
			getColor(R.color.capture_bar_primary_button_foreground), 0, 0)
	}



	// Create record button drawable for quick video recording.
	@AccessOnDependencyThread
	private fun createQuickVideoRecordingVideoDrawable(): RecordButtonDrawable {
		// The recording drawable uses red for all three colours.
		return RecordButtonDrawable(onePlusCamera, Color.RED, Color.RED, Color.RED)
	}



	// Decide which full-size picture camera should be used to take picture
	@AccessOnDependencyThread
	private fun decideTargetFullSizePictureCamera(camera: Camera? = this.camera): FullPictureSizeCamera? {
		// Get zoom ratio
		val zoom = camera?.asInterface<ZoomCamera>()?.zoom ?: return null

		// Decide target camera
		return decideTargetFullSizePictureCamera(zoom, camera.lensFacing)
	}
	/**
	 * The overload above reads the current zoom and lens facing, then calls this one. This
	 * overload picks the full-size camera whose 1/fovRatio against the facing's first selected
	 * camera is nearest the zoom. For example, at zoom 0.6 with ratios 1.0 and 1.67, the
	 * differences are 0.4 and 0.0, so the second wins. Ties keep the earlier camera.
	 */
	@AccessOnDependencyThread
	private fun decideTargetFullSizePictureCamera(zoom:Float = 1F, lensFacing:CameraInfo.LensFacing? = camera?.lensFacing): FullPictureSizeCamera? {
		// Get available full-size picture camera list
		val supportedFullSizePictureCameraList = this.fullSizePictureCameras[lensFacing]?.toList() ?: return null
		val selectedCameras = this.selectedCameras[lensFacing]?.first() ?: return null

		// Decide target camera
		return when {
			supportedFullSizePictureCameraList.isEmpty() -> null
			// With one candidate there is nothing to compare.
			supportedFullSizePictureCameraList.size == 1 -> supportedFullSizePictureCameraList.first()
			else -> {
					supportedFullSizePictureCameraList.first().let { firstCamera ->
						var smallestDiff = Math.abs(zoom - 1F / firstCamera.calculateFovRatio(selectedCameras))
						// The fold walks the remaining candidates, keeping the current best and
						// updating smallestDiff only when a strictly smaller difference appears.
						supportedFullSizePictureCameraList.indices.drop(1).fold(firstCamera) { currentCamera, index ->
							supportedFullSizePictureCameraList[index].let { camera ->
								Math.abs(zoom - 1F / camera.calculateFovRatio(selectedCameras)).let { diff  ->
									if (smallestDiff > diff) {
										smallestDiff = diff
										camera
									}
									else
										currentCamera
								}
							}
						}
					}
				}
			}
		}

    // Disable full-size picture.
    @AccessOnDependencyThread
    internal fun disableFullSizePicture() {
        // check state
        val fullSizePictureCamera = this.fullSizePictureCamera
        // disableSimpleFeatureCamera reports whether a camera was actually turned off, and the
        // filter and zoom steps below run only then. The field is cleared either way.
        val fullSizePictureDisabled = this.disableSimpleFeatureCamera(fullSizePictureCamera)
        this.fullSizePictureCamera = null
        // enable auto night mode
        if (FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            // With auto night mode enabled, leaving full-size picture gives the night camera back
            // its AUTO mode when supported.
            this.nightCamera?.let { nightCamera ->
                if (nightCamera.supportedModes.contains(NightCamera.Mode.AUTO)) {
                    Log.d(TAG, "disableFullSizePicture() - Enable auto night mode")
                    nightCamera.mode = NightCamera.Mode.AUTO
                }
            }
        }
        // update full-size picture action item
        val fullSizePictureActionItem = this.fullSizePictureActionItem
        // The action item is updated even when nothing was enabled, keeping its state at off.
        fullSizePictureActionItem?.isFullSizePictureEnabled = false
        // prepare filter
        if (fullSizePictureDisabled && this.supportedFilterId.containsKey(this.camera?.lensFacing)) {
            // If the full-size camera is the current one, the panel is rebuilt now; otherwise the
            // rebuild waits for the next attach.
            if (fullSizePictureCamera == this.camera) {
                this.isFilterSetupAgainNeeded = false
                this.setupFilterPanel(true)
            } else
                this.isFilterSetupAgainNeeded = true
        }
        // save initial zoom
        if (fullSizePictureDisabled) {
            // The zoom to restore on the reference camera is derived from the full-size camera's
            // FOV compared with it. A positive comparison gives the low end of the reference's
            // optical zoom range and a negative one the high end. Equal FOV, the same camera, or
            // no camera gives NaN.
            this.initialZoom = if (fullSizePictureCamera != null) {
                this.selectedCameras[fullSizePictureCamera.lensFacing]?.first()?.let { camera ->
                    if (fullSizePictureCamera != camera) {
                        when (val result = fullSizePictureCamera.compareFovTo(camera)) {
                            0 -> null
                            else -> camera.asInterface(ZoomCamera::class.java)?.opticalZoomRange?.let { range ->
                                if (result > 0)
                                    range.lower
                                else
                                    range.upper
                            }
                        }
                    } else
                        null
                } ?: Float.NaN
            } else
                Float.NaN
        }
        // update UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY)
    }

    // Disable infrared camera.
    @AccessOnDependencyThread
    private fun disableInfrared() {
        // check state
        if (!this.isSimpleFeatureCameraEnabled(infraredCamera)) {
            // When infrared is not enabled, the field is only cleared; no preview suspension or
            // reselection happens.
            this.infraredCamera = null
            return
        }
        Log.w(TAG, "disableInfrared()")
        // Closes the "full-size disabled" toast, which no longer applies once infrared ends.
        this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
        // suspend camera preview
        this.onePlusCamera.suspendCameraPreview {
            // disable current selected camera
            this.disableSimpleFeatureCamera(this.infraredCamera)
            this.infraredCamera = null
            Log.w(this.TAG, "disableInfrared() - Infrared camera disabled")
            // update UI and finish
            this.invalidateCamera()
            // The full-size and macro items, disabled while infrared ran, become usable again.
            this.fullSizePictureActionItem?.isIconEnabled = true
            this.macroActionItem?.isEnabled = true
            this.scheduleUpdateUI(UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY)
            OperationResult.SUCCEEDED
        }
        // Forgets any saved zoom and hides the tutorial at once, without animation.
        this.initialZoom = Float.NaN
        this.hideTutorialUIContainer(false)
    }

    // Disable macro.
    @AccessOnDependencyThread
    internal fun disableMacro() {
        // check state
        val isSingleLens = this.macroCamera?.let { it.isSingleLens        } == true
        val macroDisabled = this.disableSimpleFeatureCamera(this.macroCamera)

        // The adapter's zoom is read before its handles are closed, so the macro zoom can be kept
        // as initialZoom.
        val currentZoom = this.macroZoomAdapter?.let { it.zoom  } ?: Float.NaN
        this.macroZoomAdapterHandleSet = this.macroZoomAdapterHandleSet.close()
        this.zoomDisablingHandle = this.zoomDisablingHandle.close()
        // onResetToDefaultZoom returns early while macro is enabled, so this reset runs after
        // disabling to restore normal zoom.
        this.resetToDefaultZoom()
        this.fullSizePictureActionItem?.isIconEnabled = true

        // prepare filter
        if (macroDisabled && this.supportedFilterId.containsKey(this.camera?.lensFacing)) {
            // Same rule as for full-size picture: rebuild the panel now if macro was the current
            // camera, otherwise mark it for the next attach.
            if (this.macroCamera == this.camera) {
                this.isFilterSetupAgainNeeded = false
                this.setupFilterPanel(true)
            } else
                this.isFilterSetupAgainNeeded = true
        }
        // save initial zoom
        if (macroDisabled) {
            // initialZoom is set only when macro was really on. Depending on the feature flag, it
            // is NaN or the zoom the user had in macro.
            this.initialZoom = if (FEATURE_RESET_ZOOM_WHEN_DISABLING_MACRO.isTrue)
                Float.NaN
            else
                currentZoom
            if (!isSingleLens)
                this.resetToDefaultZoom()
        }
        // update UI
        this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
        // Closes the macro and full-size toasts and refreshes the camera switcher, which macro had
        // been restricting.
        this.macroToastHandle = this.macroToastHandle.close()
        this.scheduleUpdateUI(UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY)
    }

    // Disable mono camera.
    @AccessOnDependencyThread
    private fun disableMono() {
        // check state
        if (!this.isSimpleFeatureCameraEnabled(monoCamera)) {
            // When mono is not enabled, the field is only cleared, as in disableInfrared.
            this.monoCamera = null
            return
        }
        Log.w(TAG, "disableMono()")
        this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
        // suspend camera preview
        this.onePlusCamera.suspendCameraPreview {
            // disable current selected camera
            this.disableSimpleFeatureCamera(this.monoCamera)
            // Clearing the field inside the suspension lets the reselection triggered next choose
            // a non-mono camera.
            this.monoCamera = null
            Log.w(this.TAG, "disableMono() - Mono camera disabled")
            // update UI and finish
            this.invalidateCamera()
            this.fullSizePictureActionItem?.isIconEnabled = true
            this.macroActionItem?.isEnabled = true
            this.scheduleUpdateUI(UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY)
            OperationResult.SUCCEEDED
        }
        this.initialZoom = Float.NaN
        this.hideTutorialUIContainer(false)
    }
    // *** DISCRETE-ZOOM  INTERFACE ***

    // Get zoom value.
    override var discreteZoomFactor: Float
        set(value) { this.setDiscreteZoomFactor(value) }
        get() = if (this.supportedDiscreteZoomFactors.isNotEmpty()) {
        // Returns NaN when no discrete factors exist, when no switcher is visible, or when the
        // visible switcher has no selected item.
        val ref = SimpleRef<Float>()
        if (this.getDiscreteZoomFactor(ref) == OperationResult.SUCCEEDED) ref.get() ?: Float.NaN else Float.NaN
    } else
        Float.NaN

    // Set zoom value.
    /**
     * Set discrete zoom factor.
     *
     * @param factor Zoom factor.
     */
    @AccessOnDependencyThread
    private fun setDiscreteZoomFactor(factor: Float): OperationResult {
        // check state
        if (this.isCaptureUIDisabled) {
            // Zoom changes are refused while the capture UI is disabled or a capture is running.
            return OperationResult.FAILED
        }
        if (this.isCapturing) {
            return OperationResult.FAILED
        }

        // switch full size picture camera
        if (this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)) {
            // With full-size picture on, the factor picks the matching full-size camera, which is
            // enabled and zoomed to the factor.
            val targetCamera = this.decideTargetFullSizePictureCamera(factor)
            if (targetCamera == null) {
                Log.e(TAG, "setDiscreteZoomFactor() - Find target full size picture camera failed")
                return OperationResult.FAILED
            }

            val previousLambda = fun() {
                this.enableFullSizePicture(targetCamera)
                targetCamera.zoom = factor
            }

            (when (targetCamera.lensType) {
                // A multi-lens target switches in place. Any other target runs inside
                // suspendCameraPreview because the physical camera changes.
                CameraInfo.LensType.MULTIPLE -> previousLambda()
                else -> this.onePlusCamera.suspendCameraPreview { previousLambda(); OperationResult.SUCCEEDED }
            }) ?: let {
                Log.e(TAG, "setDiscreteZoomFactor() - Find target full size picture camera failed")
                return OperationResult.FAILED
            }
        } else {
            // Multi-lens cameras return NONE here, leaving zoom to their own handling.
            if (this.camera?.isMultiLenses == true) {
                return OperationResult.NONE
            }

            // Rotation switching stays on only when the feature is enabled, the current front lens
            // is WIDE and the window is landscape; any other manual choice turns it off.
            if (this.camera?.lensFacing == CameraInfo.LensFacing.FRONT) {
                // auto switch between front wide and front ultra-wide
                this.isFrontCameraAutoSwitchEnabledByRotation = if (FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
                        && this.camera?.lensType == CameraInfo.LensType.WIDE && this.rotation.isLandscape) true else false

                // cancel auto switch task by rotation
                this.switchBetweenFrontCamerasByRotationOperation.cancel()

                // switch camera
                this.useFrontUltraWide = !factor.isCloseTo(1.0f, 0.001f)
                this.invalidateCamera()
            }
        }

        return OperationResult.SUCCEEDED
    }

    // Enable full-size picture.
    @AccessOnDependencyThread
    private fun enableFullSizePicture(fullSizePictureCamera: FullPictureSizeCamera) {
        // check state
        if (this.fullSizePictureCamera == fullSizePictureCamera && fullSizePictureCamera.isEnabled)
            // Nothing happens if this camera is already the enabled full-size camera.
            return
        // disable current enabled camera
        this.disableSimpleFeatureCamera(this.fullSizePictureCamera)
        this.fullSizePictureCamera = null
        // enable camera
        val fullSizePictureEnabled = this.enableSimpleFeatureCamera(fullSizePictureCamera)
        // The field is set even if enabling failed; the action item below shows the real result.
        this.fullSizePictureCamera = fullSizePictureCamera

        // update full-size picture action item
        val fullSizePictureActionItem = this.fullSizePictureActionItem
        fullSizePictureActionItem?.isFullSizePictureEnabled = fullSizePictureEnabled

        // Auto night mode is off while full-size picture is on, and disableFullSizePicture turns
        // it back on.
        if(FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            this.nightCamera?.mode = NightCamera.Mode.OFF
        }

        // update filter
        if (fullSizePictureEnabled && this.supportedFilterId.containsKey(fullSizePictureCamera.lensFacing)) {
            if (this.fullSizePictureCamera == this.camera) {
                this.isFilterSetupAgainNeeded = false
                this.setupFilterPanel(true)
            } else
                this.isFilterSetupAgainNeeded = true
        }
    }

    // Enable infrared camera.
    @AccessOnDependencyThread
    private fun enableInfrared() {
        // check state
        val filterPanel = this.filterPanel ?: return
        // Acts only when the panel's selected item is the infrared tag.
        if (filterPanel.selectedItem?.tag != "InfraredCamera") {
            Log.w(TAG, "enableInfrared() - Infrared item not selected")
            return
        }
        // get camera to be enabled
        val camera = this.camera ?: return
        val targetInfraredCamera = this.infraredCameras[camera.lensFacing] ?: return
        // Returns when this facing has no infrared camera or it is already the enabled one.
        if (targetInfraredCamera == infraredCamera)
            return
        Log.w(TAG, "enableInfrared() - Select $targetInfraredCamera")
        this.onePlusCamera.suspendCameraPreview {
            // check filter
            if (filterPanel.selectedItem?.tag != "InfraredCamera") {
                Log.w(this.TAG, "enableInfrared() - Infrared item not selected")
                return@suspendCameraPreview OperationResult.SUCCEEDED
            }
            // disable current infrared camera, full-size picture and macro
            this.disableSimpleFeatureCamera(this.infraredCamera)
            this.disableFullSizePicture()
            this.disableMacro()
            this.fullSizePictureActionItem?.isIconEnabled = false
            this.macroActionItem?.isEnabled = false
            // enable infrared camera
            this.infraredCamera = if (this.enableSimpleFeatureCamera(targetInfraredCamera)) {
                Log.w(this.TAG, "enableInfrared() - Infrared camera enabled")
                targetInfraredCamera
            } else
                null
            // update UI
            this.invalidateCamera()
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Turns macro on. A large macro sensor gets a zoom adapter limited to FEATURE_MAX_MACRO_ZOOM,
     * while a small one gets zoom disabled and reset to 1.0. Returns early if enabling fails, and
     * also when a large sensor has no zoom interface to build an adapter from.
     */
    @AccessOnDependencyThread
    internal fun enableMacro() {
        if (!enableSimpleFeatureCamera(macroCamera)) {
            return
        }

        // set zoom adapter if needed
        var adapter: ZoomAdapter? = null

        val sensorSize = macroCamera?.sensorSizeInPixels ?: return
        // Compares the sensor's pixel count with the threshold. For example, 4000x3000 =
        // 12,000,000 pixels gets an adapter only if that exceeds the feature value.
        if (sensorSize.width * sensorSize.height > FEATURE_MIN_ENABLE_MACRO_ZOOM_SENSOR_SIZE.getInt()) {
            adapter = macroZoomAdapter
            if (adapter == null) {
                // create preview zoom adapter
                val zoomCamera = macroCamera?.asInterface(ZoomCamera::class.java)
                if (zoomCamera != null) {
                    val maxMacroZoom = FEATURE_MAX_MACRO_ZOOM.getFloat(2.0f)
                    // Both adapter ranges run from the macro camera's lowest zoom divided by
                    // macroFovRatio up to the maximum. For example, a lower zoom of 1.0 with a
                    // ratio of 2.5 gives 0.4 to 2.0.
                    adapter = SimpleZoomAdapter(zoomCamera,
                            Range(zoomCamera.zoomRange.lower / macroFovRatio, maxMacroZoom),
                            Range(zoomCamera.zoomRange.lower / macroFovRatio, maxMacroZoom),
                            macroFovRatio)

                    macroZoomAdapter = adapter
                }
            }
            // stop if zoom adapter is unavailable
            if (adapter == null) {
                // If a large sensor gets no adapter, macro stays enabled but the full-size icon
                // and filter steps below are skipped.
                return
            }
        }

        // Without an adapter the zoom is disabled through the macro camera and the current
        // camera's zoom is set back to 1.0.
        if (adapter == null) {
            // disable zoom manually
            zoomDisablingHandle = macroCamera?.asInterface(ZoomCamera::class.java)?.disable() ?: Handle.INVALID

            // reset zoom
            camera?.asInterface(ZoomCamera::class.java)?.zoom = 1.0f
        } else {
            val camera = camera
            val zoomCamera = camera?.asInterface(ZoomCamera::class.java)
            zoomCamera?.let {
                // The adapter is installed on both the zoom control and the gesture control, and
                // the two handles are kept in one set that disableMacro closes.
                macroZoomAdapterHandleSet = HandleSet().also { set ->
                    set.addHandle(zoomControl?.setZoomAdapter(adapter) ?: Handle.INVALID)
                    set.addHandle(zoomGestureControl?.setZoomAdapter(adapter) ?: Handle.INVALID)
                }
                // The adapter starts at the camera's current zoom, so turning macro on does not
                // jump the zoom.
                adapter.zoom = it.zoom
            }
        }

        // disable full size picture
        fullSizePictureActionItem?.isIconEnabled = false

        // setup filter panel
        if (supportedFilterId.containsKey(macroCamera?.lensFacing)) {
            // Rebuilds the filter panel for the macro camera now, or marks it for the next attach
            // if macro is not the current camera.
            if (macroCamera == camera) {
                isFilterSetupAgainNeeded = false
                setupFilterPanel(true)
            } else {
                isFilterSetupAgainNeeded = true
            }
        }
    }

    /**
     * Turns mono on for the current lens facing when the mono item is selected. This mirrors
     * enableInfrared: it re-checks the selection inside the preview suspension, disables full-size
     * picture and macro, and reselects the camera.
     */
    @AccessOnDependencyThread
    private fun enableMono() {
        val filterPanel = filterPanel ?: return
        val selectedItem = filterPanel.selectedItem
        if (selectedItem?.tag != "MonoCamera") {
            Log.w(TAG, "enableMono() - Mono item not selected")
            return
        }
        val camera = camera ?: return
        val newMonoCamera = monoCameras[camera.lensFacing] ?: return
        // Returns when this facing has no mono camera or it is already the enabled one.
        if (newMonoCamera == monoCamera) {
            return
        }

        Log.w(TAG, "enableMono() - Select $newMonoCamera")
        this.onePlusCamera.suspendCameraPreview {
            // check filter again
            val nextSelectedItem = filterPanel.selectedItem
            // The selection is checked again because it may have changed before the suspended work
            // runs.
            if (nextSelectedItem?.tag != "MonoCamera") {
                Log.w(TAG, "enableMono() - Mono item not selected")
                return@suspendCameraPreview OperationResult.SUCCEEDED
            }

            // disable features
            disableSimpleFeatureCamera(monoCamera)
            disableFullSizePicture()
            disableMacro()

            fullSizePictureActionItem?.isIconEnabled = false
            macroActionItem?.isEnabled = false

            // enable mono
            monoCamera = if (enableSimpleFeatureCamera(newMonoCamera)) {
                Log.w(TAG, "enableMono() - Mono camera enabled")
                newMonoCamera
            } else {
                null
            }

            // invalidate camera
            invalidateCamera()

            return@suspendCameraPreview OperationResult.SUCCEEDED
        }
    }

    /**
     * Reads the zoom from whichever switcher is visible, the full-size switcher first. A visible
     * switcher with no selection still returns SUCCEEDED with a null result, which the getter
     * turns into NaN.
     */
    @AccessOnDependencyThread
    private fun getDiscreteZoomFactor(result: Ref<Float>): OperationResult {
        when {
            fullSizePictureSwitcher?.visibility == View.VISIBLE -> result.set(fullSizePictureSwitcher?.selectedItem?.targetZoom)

            frontCameraZoomSwitcher?.visibility == View.VISIBLE -> result.set(frontCameraZoomSwitcher?.selectedItem?.targetZoom)

            else -> return OperationResult.NONE
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Reports the macro enabled state for auto-tests. FAILED means there is no macro camera, and
     * NONE means the key is unknown.
     */
    @AccessOnDependencyThread
    override fun getStateForAutoTest(key: String, result: Ref<Any?>): OperationResult {
        when (key) {
            "IsSuperMacroEnabled" -> {
                result.set(macroCamera?.let { macroCamera ->
                    macroCamera.isEnabled
                } ?: return OperationResult.FAILED)
                return OperationResult.SUCCEEDED
            }
        }
        return OperationResult.NONE
    }

    /**
     * Hides and empties the tutorial container, after the hide animation when requested. The
     * capture UI disable handle is always released, even when no container exists.
     */
    @AccessOnDependencyThread
    internal fun hideTutorialUIContainer(animation: Boolean) {
        tutorialUIContainer?.let {
            if (animation) {
                hide(it) {
                    Log.d(TAG, "hideTutorialUIContainer() - Hide tutorial UI with animation")
                    it.visibility = View.GONE
                    it.removeAllViews()
                }
            } else {
                Log.d(TAG, "hideTutorialUIContainer() - Hide tutorial UI here")
                it.visibility = View.GONE
                it.removeAllViews()
            }
        }
        tutorialDisableCUIHandle = tutorialDisableCUIHandle.close()
    }

    /**
     * Check if front zoom is supported or not.
     */
    override val isFrontCameraZoomSupported: Boolean get() {
        // True only when onCheckAvailability kept at least two front cameras.
        return numberOfFrontCameras > 1
    }

    /**
     * Check current zoom if need to reset to wide lens or not.
     */
    fun isResetToWideLensNeeded(): Boolean {
        // True when the current zoom is within 0.0001 of the lowest zoom the camera supports;
        // false when no zoom interface exists.
        val currentCamera = camera
        val currentZoomCamera = currentCamera?.asInterface(ZoomCamera::class.java)

        return currentZoomCamera?.let {
            it.zoom.isCloseTo(it.zoomRange.lower, 0.0001f)
        } ?: false
    }

    /**
     * Check if rectA intersect specific rectB or not
     */
    @AccessOnDependencyThread
    private fun intersectCheck(rectA: Rect?, rectB: Rect?): Boolean {
        // Rect.intersect also shrinks rectA to the overlap, which is acceptable because both
        // callers build rectA freshly. Any null rect, or an activity that is not running, gives
        // false.
        if (rectA == null || rectB == null || !isActivityRunning)
            return false

        return rectA.intersect(rectB)
    }

    /**
     * Return if not supported quick video zoom for recording mode. now not supported when using front camera/full size picture/macro without zoom adapter/infrared/mono.
     */
    fun isQuickVideoZoomNotSupported(): Boolean {
        // Quick video zoom is unavailable on front cameras, with full-size picture, with macro
        // that has no zoom adapter, and with infrared or mono. Each case uses a camera or zoom
        // path the drag zoom cannot drive.
        val currentCamera = camera
        return (currentCamera != null && currentCamera.isFrontCamera)
                || (fullSizePictureCamera?.isEnabled ?: false)
                || ((macroCamera?.isEnabled ?: false) && macroZoomAdapter == null)
                || (infraredCamera?.isEnabled ?: false)
                || (monoCamera?.isEnabled ?: false)
    }

    /**
     * Only the capture modes panel gets an icon; other usages get null.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        return when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL ->
                getDrawable(R.drawable.capture_modes_panel_icon_photo)
            else ->
                null
        }
    }

    // Handle activity state change.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState:  BaseActivity.State , newState: BaseActivity.State ) {
        // Handles pause, resume and new-intent transitions. On pause it stops quick video. On
        // resume it syncs full-size picture, filters and the quick video camcorder with settings.
        // On a new intent it applies the launcher-launch resets.
        super.onActivityStateChanged(prevState, newState)

        // State handling only runs while this mode is being entered or is active and the camera
        // list is known; otherwise camera and the settings below may not reflect the current
        // camera.
        if (isEnteringOrEntered && isCameraListReady) {
            // Stays null unless the current camera has a camcorder. It is stored at the end of
            // RESUMING, so a camera without one clears previousFrameCamcorder.
            var newPreviewFrameCamcorder : PreviewFrameCamcorder? = null
            when (newState) {
                // Started to pause activity.
                BaseActivity.State.PAUSED -> {
                    // keep latest time when pausing
                    lastActivityPausingTime = SystemClock.elapsedRealtime()
                    // Quick video cannot continue in the background, so it ends at pause.
                    if (isQuickVideoRecordingTriggered) {
                        stopQuickVideoRecording()
                    }

                    // close macro suggestion handle
                    macroSuggestionHandle = macroSuggestionHandle.close()
                }
                // Resume activity.
                BaseActivity.State.RESUMING -> {
                    // update HDR
                    updateHdrFromSettings()

                    // handle Full Size Picture
                    val camera = camera
                    // The saved full-size setting for this facing decides whether full-size
                    // picture is on after resuming. A change triggers camera reselection.
                    if (camera != null) {
                        val cameraInfo = camera as CameraInfo
                        val isFullSizePictureEnabled =
                                when {
                                    cameraInfo.isBackCamera -> settings.getBoolean("EnableFullSizePicture.Back")
                                    cameraInfo.isFrontCamera-> settings.getBoolean("EnableFullSizePicture.Front")
                                    else -> false

                                }
                        if (isFullSizePictureEnabled) {
                            decideTargetFullSizePictureCamera(camera)?.let { targetFullSizePictureCamera ->
                                if (!isSimpleFeatureCameraEnabled(targetFullSizePictureCamera as SimpleFeatureCamera)) {
                                    enableFullSizePicture(targetFullSizePictureCamera)
                                    invalidateCamera()
                                }
                            }
                        } else if (isSimpleFeatureCameraEnabled(fullSizePictureCamera as SimpleFeatureCamera?)) {
                            disableFullSizePicture()
                            invalidateCamera()
                        }
                    }

                    // check filter stuff
                    if (settings.getString("Filter.Back") == "InfraredCamera" || settings.getString("Filter.Back") == "MonoCamera") {
                        // check time
                        val leaveTime = SystemClock.elapsedRealtime() - lastActivityPausingTime
                        // The default of 0 turns the reset off. With 60000 ms and 90000 ms away,
                        // the saved infrared or mono back filter is cleared.
                        val timeToLeave = FEATURE_TIME_TO_LEAVE_SPECIAL_FILTER_AFTER_PAUSING.getLong(0L)
                        if (1L <= timeToLeave && leaveTime >= timeToLeave) {
                            Log.d(TAG, "onActivityStateChanged() - Reset infrared camera because of leaving camera for long time: $leaveTime ms")
                            settings.set("Filter.Back", null)
                        }
                    }

                    // update long press behavior
                    updateLongPressBehaviorFromSettings()

                    // setup filter
                    this.setupFilterPanel(true)
                    // applyFilter runs after the panel is rebuilt, so it sees the restored
                    // selection.
                    this.applyFilter()

                    // update inputs
                    this.longPressBehavior = settings.getEnum("LongPressBehavior", LongPressBehavior::class.java, this.defaultLongPressBehavior)

                    // check camera
                    // bind camcorder
                    val cameraProvider = camera
                    // Binds or unbinds the quick video camcorder in the same way as
                    // onAttachToCamera, according to the behaviour just read from settings.
                    if (cameraProvider != null) {
                        val camcorder = cameraProvider.asInterface(PreviewFrameCamcorder::class.java)
                        if (camcorder != null) {
                            // update state
                            if (this.longPressBehavior === LongPressBehavior.QUICK_VIDEO) {
                                // enable camcorder
                                camcorder.isEnabled = true

                                // bind camcorder
                                if (bindingCamcorderHandle.isInvalid()) {
                                    Log.d(TAG, "onActivityStateChanged() - Bind camcorder")
                                    // Binding happens only once per valid handle, so repeated
                                    // resumes do not bind twice.
                                    bindingCamcorderHandle = onePlusCamera.bindCamcorder(camcorder)
                                }

                                // set resolution selector
                                resolutionManager?.let { resolutionManager ->
                                    if (quickVideoRecordingResolutionSelectorHandle.isInvalid()) {
                                        Log.d(TAG, "onActivityStateChanged() - Set resolution selector")
                                        // On the first resume the selector is installed. Later
                                        // resumes only invalidate its media resolutions, so
                                        // camcorder sizes are read again.
                                        quickVideoRecordingResolutionSelectorHandle = resolutionManager.setResolutionSelector(MediaType.VIDEO, quickVideoRecordingResolutionSelector)
                                    }
                                    else {
                                        quickVideoRecordingResolutionSelector.invalidateMediaResolutions()
                                    }

                                    //adding callback for preview resolution change
                                    if (!isQuickVideoRecordingResolutionChangeCBAdded) {
                                        // Added at most once; the flag is cleared wherever the
                                        // callback is removed.
                                        resolutionManager.addCallback(selectCameraPreviewResolutionPropertyKey(resolutionManager, MediaType.PHOTO), previewResolutionChangedCB)
                                        isQuickVideoRecordingResolutionChangeCBAdded = true
                                    }
                                }

                                // check state
                                videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateCallback)
                            } else {
                                // unbind camcorder
                                bindingCamcorderHandle = bindingCamcorderHandle.close()

                                //close the resolution selector
                                quickVideoRecordingResolutionSelectorHandle = quickVideoRecordingResolutionSelectorHandle.close()

                                //remove callback
                                videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateCallback)

                                //remove callback for preview resolution change
                                if (isQuickVideoRecordingResolutionChangeCBAdded) {
                                    resolutionManager?.let { resolutionManager ->

                                        resolutionManager.removeCallback(selectCameraPreviewResolutionPropertyKey(resolutionManager, MediaType.PHOTO), previewResolutionChangedCB)
                                       isQuickVideoRecordingResolutionChangeCBAdded = false
                                    }
                                }

                                // Outside quick video, the camcorder is disabled after its handles
                                // and callbacks are released.
                                camcorder.isEnabled = false
                            }
                            newPreviewFrameCamcorder = camcorder
                        }
                    }
                    previewFrameCamcorder = newPreviewFrameCamcorder
                }
                // Camera established new intent.
                BaseActivity.State.NEW_INTENT -> {
                    // check whether need to reset Full Size Picture or not
                    if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_BACK.isTrue) {
                        // A launch from the launcher can turn full-size picture off for each
                        // facing, depending on the flags.
                        Log.d(TAG, "onActivityStateChanged() - Reset back full size picture")
                        settings.set("EnableFullSizePicture.Back", false)
                    }
                    if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_FRONT.isTrue) {
                        Log.d(TAG, "onActivityStateChanged() - Reset front full size picture")
                        settings.set("EnableFullSizePicture.Front", false)
                    }

                    // check filter stuff
                    if (FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK.isTrue) {
                        // The back filter is always cleared by the flag; without the flag, only a
                        // saved infrared or mono filter is cleared.
                        Log.d(TAG, "onActivityStateChanged() - Reset back camera filter")
                        settings.set("Filter.Back", null)
                    }
                    else if (settings.getString("Filter.Back") == "InfraredCamera") {
                        Log.d(TAG, "onActivityStateChanged() - Reset infrared camera")
                        settings.set("Filter.Back", null)
                    }
                    else if (settings.getString("Filter.Back") == "MonoCamera") {
                        Log.d(TAG, "onActivityStateChanged() - Reset mono camera")
                        settings.set("Filter.Back", null)
                    }
                    if (FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_FRONT.isTrue) {
                        Log.d(TAG, "onActivityStateChanged() - Reset front camera filter")
                        settings.set("Filter.Front", null)
                    }

                    //enable front camera auto switching
                    isFrontCameraAutoSwitchEnabledByFaces = true

                    // reset Scene Enhancement
                    if (FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_LAUNCHING_BY_LAUNCHER.isTrue) {
                        // Scene enhancement is turned back on both in settings and on the camera
                        // right away.
                        Log.d(TAG, "onCameraSettingsApplied() - Reset scene enhancement when new intent")
                        settings.set("PhotoCaptureMode.IsSceneEnhancementDisabled", false)
                        enableSimpleFeatureCamera(SceneEnhancementCamera::class.java, 0)
                    }
                }
                else -> {}
            }
        }
    }

    // Called when attaching to camera
    @AccessOnDependencyThread
    protected override fun onAttachToCamera(camera: Camera): Boolean {
        // call super
        val prevLensFacing = this.cameraLensFacing
        // The previous facing is recorded before the field changes, so the facing comparison below
        // sees the switch. super runs after the field is updated.
        this.cameraLensFacing = camera.lensFacing
        super.onAttachToCamera(camera)

        // update HDR from settings
        this.updateHdrFromSettings()

        // reset features after switching between front and back cameras
        if (prevLensFacing != camera.lensFacing) {
            // The facing-switch resets clear the settings of the facing that was left: a back
            // camera here resets the front settings.
            if (camera.isBackCamera) {
                if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_FRONT.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset front full size picture")
                    this.settings.set("EnableFullSizePicture.Front", false)
                }
                if (FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_FRONT.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset front camera filter")
                    this.settings.set("Filter.Front", null)
                }
            } else if (camera.isFrontCamera) {
                if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_BACK.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset back full size picture")
                    this.settings.set("EnableFullSizePicture.Back", false)
                }
                if (FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset back camera filter")
                    this.settings.set("Filter.Back", null)
                }
            }
            // The scene enhancement reset also requires canEnableSceneEnhancementCamera, so it
            // never enables that camera where it cannot run.
            if (FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_SWITCHING_LENS_FACING.isTrue && this.canEnableSceneEnhancementCamera()) {
                Log.d(TAG, "onAttachToCamera() - Reset scene enhancement")
                this.settings.set("PhotoCaptureMode.IsSceneEnhancementDisabled", false)
                this.enableSimpleFeatureCamera(SceneEnhancementCamera::class.java, 0)
            }
        }

        // reset front ultra-wide camera status
        if (camera.isNotFrontCamera) {
            // Non-front cameras clear the ultra-wide selfie state. Rotation switching and the hint
            // start fresh the next time a front camera is used.
            this.useFrontUltraWide = false
            this.isFrontCameraAutoSwitchEnabledByRotation = FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
            this.isUWFrontCameraHintEnabled = true
            this.switchBetweenFrontCamerasByRotationOperation.cancel()
        }

        // prepare to update UI for zoom factors changed
        this.supportedDiscreteZoomFactors.clear()

        // re-bind camcorder
        this.updateLongPressBehaviorFromSettings()
        // Long-press behaviour is re-read first, because the branch below reads the private key it
        // just wrote.
        this.updateAutoMacroFromSettings()
        val camcorder = camera.asInterface(PreviewFrameCamcorder::class.java)
        if (camcorder != null) {
            val defaultBehavior = this.defaultLongPressBehavior
            // The private "LongPressBehavior" key holds this class's enum, written by
            // updateLongPressBehaviorFromSettings just above.
            val behavior = this.settings.getEnum("LongPressBehavior", LongPressBehavior::class.java, defaultBehavior)
            when (behavior) {
            // quick video recording
                LongPressBehavior.QUICK_VIDEO -> {
                    // bind preview frame camcorder
                    if (this.bindingCamcorderHandle.isInvalid()) {
                        Log.d(TAG, "onAttachCamera() - Bind preview frame camcorder")
                        // The camcorder is bound once per valid handle; a handle left from
                        // RESUMING is reused.
                        this.bindingCamcorderHandle = this.onePlusCamera.bindCamcorder(camcorder)
                    }

                    // setup quick video recording resolution selector
                    this.resolutionManager?.let { resolutionManager ->
                        // set/refresh resolution selector
                        if (this.quickVideoRecordingResolutionSelectorHandle.isInvalid()) {
                            Log.d(TAG, "onAttachCamera() - Set quick video recording resolution selector")
                            // Installs the quick video selector for MediaType.VIDEO, or refreshes
                            // it if installed.
                            this.quickVideoRecordingResolutionSelectorHandle = resolutionManager.setResolutionSelector(MediaType.VIDEO, this.quickVideoRecordingResolutionSelector)
                        } else {
                            this.quickVideoRecordingResolutionSelector.invalidateMediaResolutions()
                        }

                        // listen to preview resolution changing
                        if (!this.isQuickVideoRecordingResolutionChangeCBAdded) {
                            // Registers the one-shot preview callback that pushes the new video
                            // size into the camcorder.
                            resolutionManager.addCallback(selectCameraPreviewResolutionPropertyKey(resolutionManager, MediaType.PHOTO), this.previewResolutionChangedCB)
                            this.isQuickVideoRecordingResolutionChangeCBAdded = true
                        }
                    }

                    // listen to state of video capture controller
                    this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateCallback)

                    // enable camcorder
                    Log.d(TAG, "onAttachCamera() - Enable preview frame camcorder")
                    // The camcorder is enabled last, after its bindings and listeners are in
                    // place.
                    camcorder.isEnabled = true
                }
                else -> {
                    // unbind preview frame camcorder
                    this.bindingCamcorderHandle = this.bindingCamcorderHandle.close()

                    // reset quick video recording resolution selector
                    this.quickVideoRecordingResolutionSelectorHandle = this.quickVideoRecordingResolutionSelectorHandle.close()

                    // stop listening to state of video capture controller
                    this.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateCallback)

                    // reset preview resolution change callback
                    if (this.isQuickVideoRecordingResolutionChangeCBAdded) {
                        this.resolutionManager?.let {
                            it.removeCallback(selectCameraPreviewResolutionPropertyKey(it, MediaType.PHOTO), this.previewResolutionChangedCB)
                            this.isQuickVideoRecordingResolutionChangeCBAdded = false
                        }
                    }

                    // disable camcorder
                    camcorder.isEnabled = false
                }
            }
        }
        // Kept even when null, so detach and the resolution callback see the current camera's
        // camcorder.
        this.previewFrameCamcorder = camcorder

        // listen to faces
        if (camera.isFrontCamera) {
            // Faces are watched only on front cameras, where the ultra-wide hint can appear.
            this.faceDetectionCamera = camera.asInterface(FaceDetectionCamera::class.java)?.also {
                it.addCallback(FaceDetectionCamera.PROP_FACES, this.facesChangedCallback)
            }
        }

        // setup other cameras
        this.blurlessCamera = camera.asInterface(BlurlessCamera::class.java)
        // Lux changes also feed the ultra-wide hint; the callback is removed on detach.
        this.exposureControlCamera = camera.asInterface(ExposureControlCamera::class.java)?.also {
            it.addCallback(ExposureControlCamera.PROP_LUX_INDEX, this.luxIndexChangedCallback)
        }
        this.filterCamera = camera.asInterface(FilterCamera::class.java)?.also {
            // The filter camera's enable handle joins the per-attach resources, so it is closed
            // together with them.
            this.cameraAttachingResources += it.enable()
        }
        this.hdrCamera = camera.asInterface(OPHdrCamera::class.java)
        this.mfnrCamera = camera.asInterface(MfnrCamera::class.java)
        this.nightCamera = camera.asInterface(NightCamera::class.java)
        // enable auto night mode
        if (FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            // Auto night mode is requested on every attach when the feature is on and AUTO is
            // supported.
            this.nightCamera?.let { nightCamera ->
                if (nightCamera.supportedModes.contains(NightCamera.Mode.AUTO)) {
                    Log.d(TAG, "onEnter() - Enable auto night mode")
                    nightCamera.mode = NightCamera.Mode.AUTO
                }
            }
        }
        // The suggestion camera's enable handle is kept both as macroSuggestionHandle and in the
        // attach resources, and the property callback closes it when the suggestion clears.
        this.macroSuggestionCamera = camera.asInterface(MacroSuggestionCamera::class.java)?.also {
            // enabled macro suggestion
            this.cameraAttachingResources += it.enable().also { handle ->
                this.macroSuggestionHandle = handle
            }
            // listen to changing of suggestion
            it.addCallback(SuggestionCamera.PROP_IS_SUGGESTED, this.macroSuggestionChangedCallback)
        }

        // enable quick-snapshot camera unless full-size picture or macro camera is enabled
        if (!this.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java) && !this.isSimpleFeatureCameraEnabled(MacroCamera::class.java)) {
            // Quick snapshot conflicts with full-size picture and macro, so it is enabled only
            // when neither is on.
            this.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
        }

        // monitor MacroCamera to update UI
        this.macroCamera?.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledMacroCameraChangedCallback)

        // setup filter panel
        this.setupFilterPanel(this.isFilterSetupAgainNeeded)
        // The deferred rebuild flag is consumed here.
        this.isFilterSetupAgainNeeded = false

        // apply filter
        this.applyFilter()

        // update UI
        this.scheduleUpdateUI(5888L)

        // complete
        return true
    }

    // Called when action item clicked
    @AccessOnDependencyThread
    protected override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        // Handles clicks on this mode's action items. Full-size picture and macro are toggled,
        // with a preview suspension unless they can switch in place. The filter item toggles the
        // panel. Other items go to the base class, and afterwards the filter panel is collapsed
        // unless the filter item was clicked.
        var collapseFilterPanel = true
        when {
        // full-size picture
            item is FullSizePictureActionItem || (item is FullSizePictureActionItem.SubItem && !item.isSelected) -> {
                // A greyed-out full-size icon shows a toast instead of toggling.
                if (!item.isIconEnabled) {
                    this.fullSizePictureDisabledToastHandle = this.onePlusCamera.showToast(R.string.full_size_picutre_disabled)
                } else (this.camera?.asInterface(ZoomCamera::class.java))?.let { camera ->
                    // decide front / back full size picture camera
                    val fsPictureCamera = this.decideTargetFullSizePictureCamera(camera.zoom)
                    if (fsPictureCamera != null) {
                        // save enabling state to settings
                        when {
                            // The setting is written before the toggle, as the opposite of the
                            // current state. It therefore already holds the new state when the
                            // reselection reads it.
                            fsPictureCamera.isBackCamera -> this.settings.set("EnableFullSizePicture.Back", !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
                            fsPictureCamera.isFrontCamera -> this.settings.set("EnableFullSizePicture.Front", !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
                            else -> {}
                        }
                        // enable/disable
                        if (fsPictureCamera.lensType != CameraInfo.LensType.MULTIPLE) {
                            this.onePlusCamera.suspendCameraPreview {
                                this.toggleFullSizePicture(fsPictureCamera)
                                this.invalidateCamera()
                                OperationResult.SUCCEEDED
                            }
                        } else {
                            this.toggleFullSizePicture(fsPictureCamera)
                        }
                    }
                }
            }
        // macro
            item is MacroActionItem -> {
                // A manual tap while auto macro had turned macro on raises the macro event as a
                // manual turn-off. It carries the first detected scene that is not NONE.
                if (this.isSimpleFeatureCameraEnabled(this.macroCamera) && this.isAutoMacroEnabled) {
                    this.raise(EVENT_AUTO_SWITCHED_TO_MACRO, this.camera?.asInterface(SceneDetectionCamera::class.java)?.let {
                        it.scenes.find { scene ->
                            scene.type != SceneDetectionCamera.SceneType.NONE
                        }?.let { scene ->
                            AutoFeatureEventArgs(manualTurnOff = true, sceneType = scene.type)
                        }
                    } ?: AutoFeatureEventArgs(manualTurnOff = true))
                }
                // Any manual tap turns auto macro off until settings re-enable it.
                this.isAutoMacroEnabled = false
                this.macroCamera?.also {
                    // only if currentCamera is macroCamera, and macroCamera is belong to multiCameras
                    if (this.camera == it && it.isMultiLenses) {
                        this.toggleMacro()
                    } else {
                        this.onePlusCamera.suspendCameraPreview {
                            this.toggleMacro()
                            this.invalidateCamera()
                            OperationResult.SUCCEEDED
                        }
                    }
                }
                collapseFilterPanel = true
            }
        // filter
            item === this.filterActionItem -> {
                // prevent showing filter panel while capturing
                if (this.isCapturing) {
                    // Returning here leaves the filter panel as it is during a capture.
                    return
                }
                // expand or collapse filter panel
                this.filterPanel?.let {
                    if (it.isCollapsingOrCollapsed)
                        it.expand()
                    else
                        it.collapse()
                }
                // The filter item manages the panel itself, so the collapse below is skipped.
                collapseFilterPanel = false
            }
            else -> {
                super.onActionItemClick(item)
                collapseFilterPanel = true
            }
        }

        // collapse filter panel
        if (collapseFilterPanel) {
            this.filterPanel?.collapse()
        }
    }
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
		// After a camera change, the flash item follows macro state, and the full-size icon is
		// enabled only when macro, infrared and mono are all off.
		super.onCameraChanged(prevCamera, newCamera)
        
        if (macroCamera?.isEnabled == true)
        {
            if (disableFlashModeActionItemHandle.isInvalid())
                disableFlashModeActionItemHandle = disableFlashModeActionItem()
        }
        else
        {
            disableFlashModeActionItemHandle.close()
        }

        if (fullSizePictureActionItem != null)
        {
            fullSizePictureActionItem!!.isIconEnabled = (!isSimpleFeatureCameraEnabled(macroCamera) && !isSimpleFeatureCameraEnabled(infraredCamera) && !isSimpleFeatureCameraEnabled(monoCamera))
        }
	}
    @AccessOnDependencyThread
    override fun onCameraSelected(camera: Camera, flags: Int) {
        // When the base class picks a camera, feature cameras other than the chosen one are
        // disabled. Full-size picture is then enabled or disabled from the saved setting for the
        // camera's facing.
        super.onCameraSelected(camera, flags)
        
        // Disable un-selected cameras
        if (camera != this.macroCamera)
            this.disableMacro()
        if (camera != this.infraredCamera)
            this.disableInfrared()
        if (camera != this.monoCamera)
            this.disableMono()
        
        // Enable full-size picture
        val cameraInfo = camera as CameraInfo
        var enableFullSizePicture = false
        when {
            cameraInfo.isBackCamera -> enableFullSizePicture = settings.getBoolean("EnableFullSizePicture.Back")
            cameraInfo.isFrontCamera -> enableFullSizePicture = settings.getBoolean("EnableFullSizePicture.Front")
        }
        if (enableFullSizePicture)
        {
            // The current full-size camera is reused if it is the selected camera. Otherwise the
            // target is chosen by zoom.
            val fullSizePictureCamera = if (this.fullSizePictureCamera == camera)
                this.fullSizePictureCamera
            else
                this.decideTargetFullSizePictureCamera(camera)
            if (fullSizePictureCamera != null)
            {
                Log.d(TAG, "onCameraSelected() - Enable full-size picture camera")
                this.enableFullSizePicture(fullSizePictureCamera)
            }
            else
            {
                // If no full-size camera fits, the setting is cleared so later selections do not
                // keep retrying.
                Log.w(TAG, "onCameraSelected() - No full-size picture camera to enable")
                if (cameraInfo.isBackCamera)
                    this.settings["EnableFullSizePicture.Back"] = false
                else if (cameraInfo.isFrontCamera)
                    this.settings["EnableFullSizePicture.Front"] = false
            }
        }
        else
            this.disableFullSizePicture()
        
        // Update UI.
        this.scheduleUpdateUI(UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY)
    }
    /**
     * Applies the entry-time resets to full-size picture, filters and scene enhancement. The
     * first-entry flags apply only the first time settings are applied, and the every-entry flag
     * of a facing takes precedence over its first-entry flag.
     */
    @AccessOnDependencyThread
    override fun onCameraSettingsApplied(settings: CameraSettings) {
        super.onCameraSettingsApplied(settings)
        
        // Reset settings
        val isFirstApplyingCameraSettings = this.isFirstApplyingCameraSettings
        // The first-time flag is captured and cleared before the checks, so the first-entry resets
        // run exactly once.
        this.isFirstApplyingCameraSettings = false
        if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back full size picture")
            settings["EnableFullSizePicture.Back"] = false
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back full size picture for first entering")
            settings["EnableFullSizePicture.Back"] = false
        }
        if (FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front full size picture")
            settings["EnableFullSizePicture.Front"] = false
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front full size picture for first entering")
            settings["EnableFullSizePicture.Front"] = false
        }
        if (FEATURE_RESET_FILTER_WHEN_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back camera filter")
            settings["Filter.Back"] = null
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back camera filter for first entering")
            settings["Filter.Back"] = null
        }
        else if(settings.getString("Filter.Back")=="InfraredCamera")
        {
            // A saved infrared or mono back filter is always cleared on entry unless an earlier
            // branch already cleared it.
            Log.d(TAG, "onCameraSettingsApplied() - Reset infrared camera")
            settings["Filter.Back"] = null
        }
        else if(settings.getString("Filter.Back")=="MonoCamera")
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset mono camera")
            settings["Filter.Back"] = null
        }
        if (FEATURE_RESET_FILTER_WHEN_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front camera filter")
            settings["Filter.Front"] = null
        }
        else if (isFirstApplyingCameraSettings && FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_FRONT.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset front camera filter for first entering")
            settings["Filter.Front"] = null
        }
        if (FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_ENTERING.isTrue)
        {
            Log.d(TAG, "onCameraSettingsApplied() - Reset scene enhancement when entering")
            settings["PhotoCaptureMode.IsSceneEnhancementDisabled"] = false
        }
    }

    // On capture UI layout ready
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // get quick video recording container
        onePlusCamera.context.findViewById<RelativeLayout>(R.id.lock_button_container)?.let {
            // get lock icon
            it.findViewById<ImageView>(R.id.lock_icon)?.let {
                // Runs once the capture UI is laid out. It binds the lock button views, dividers
                // and tutorial texts, inflates the photo layout with its three zoom switchers, and
                // looks up the hint panel, floating button and thumbnail components. The lock icon
                // is added to the auto-rotate views.
                quickVideoRecordingLockIcon = it
                addAutoRotateView(it)
            }

            // get SnapZone view
            quickVideoRecordingSnapZoneView = it.findViewById(R.id.fake_snap_zone_view)

            // get lock icon stroke and ripples
            quickVideoRecordingLockIconStroke = it.findViewById(R.id.lock_icon_stroke)

            // The ripples are animated only from onUpdateUI, when both drag bits are set.
            quickVideoRecordingRippleLeft = it.findViewById(R.id.ripple_left)

            quickVideoRecordingRippleRight = it.findViewById(R.id.ripple_right)
            // The dividers are collected from 6 down to 1. animateDividerView fades them all
            // together, so the order affects only the list.
            it.findViewById<View>(R.id.lock_divider_6)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_5)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_4)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_3)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_2)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_1)?.let {
                quickVideoRecordingDividerViews.add(it)
            }

            // The tutorial texts rotate with the device like the lock icon.
            it.findViewById<TextView>(R.id.tutorial_quick_video_drag_left)?.let {
                tutorialDragLeftTextView = it
                addAutoRotateView(it)
            }
            it.findViewById<TextView>(R.id.tutorial_quick_video_drag_right)?.let {
                tutorialDragRightTextView = it
                addAutoRotateView(it)
            }
        }

        // get tutorial image corner radius
        tutorialImageCornerRadius = obtainStyledDimensionPixels(R.attr.tutorialContainerBackgroundRadius, 0)
        // Both dimensions default to 0 pixels when the theme does not define them.
        tutorialTextTranslation = obtainStyledDimensionPixels(R.attr.tutorialQuickVideoTextTranslation, 0)

        // setup UI
        onePlusCamera.context.findViewById<ViewStub>(R.id.photo_capture_mode)?.let { playbackUIStub ->
            playbackUIStub.inflate()?.let { playbackUIView ->
                playbackUIView.findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.let {
                    // The full-size and front switchers share one click listener, which turns taps
                    // into discrete zoom changes.
                    fullSizePictureSwitcher = it
                    it.itemClickListener = this@PhotoCaptureMode.switcherItemClickListener
                }
                playbackUIView.findViewById<ZoomSwitcher>(R.id.front_zoom_switcher)?.let {
                    frontCameraZoomSwitcher = it
                    it.itemClickListener = this@PhotoCaptureMode.switcherItemClickListener
                }
                playbackUIView.findViewById<ZoomSwitcher>(R.id.quick_video_zoom_switcher)?.let {
                    quickVideoRecordingZoomSwitcher = it
                    // The quick video switcher shows a single item that only displays zoom. Its
                    // tele zoom starts at the adapter's upper limit, or 1.0, and taps are ignored
                    // because there is no listener.
                    it.addItem(quickVideoRecordingZoomSwitcherItem)
                    it.selectItem(quickVideoRecordingZoomSwitcherItem)
                    val zoomControl = this.zoomControl
                    it.teleZoom = zoomControl?.zoomAdapter?.zoomRange?.upper ?: 1.0f
                    it.itemClickListener = null
                }
                // Schedules a combined refresh so the new switchers get items, selection and
                // visibility.
                scheduleUpdateUI(1792L)
            }
        }
        // Found directly by id, outside the inflated stub.
        tutorialUIContainer = onePlusCamera.context.findViewById<ViewGroup>(R.id.tutorial_ui_container)

        // find components
        this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                BottomHintPanel::class.java,
                ComponentSearchCallback<BottomHintPanel> { panel ->
                    bottomHintPanel = panel
                    // The panel may be found after the mode entered. A hint that already exists is
                    // then added, and space is reserved if the front switcher is visible.
                    if (isEnteringOrEntered) {
                        uwFrontCameraHint?.let {
                            panel.addHint(it)
                        }
                        frontCameraZoomSwitcher?.let {
                            if (it.visibility == View.VISIBLE)
                                bottomHintPanelZoomCtrlReserveHandle = panel.reserveSpaceForZoomControl()
                        }
                    }
                })
        // The scene enhancement button is wired by its own callback class.
        this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                FloatingButtonUI::class.java,
                SceneEnhancementButtonFoundCallback(this@PhotoCaptureMode))
        // The thumbnail icon is stored when the component is found.
        this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                ThumbnailIcon::class.java,
                ComponentSearchCallback<ThumbnailIcon> { thumbnailIcon = it })

        // set intent info
        onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, object: EventHandler<IntentEventArgs> {
            // The settings screen learns whether auto macro is supported from the macro camera's
            // canEnableWhenPreviewActive; false without a macro camera.
            override fun onEventReceived(source: EventSource, key: EventKey<IntentEventArgs>, args: IntentEventArgs) {
                val intent = args.intent
                macroCamera?.let {
                    intent.putExtra("isAutoMacroSupported", it.canEnableWhenPreviewActive)
                } ?: intent.putExtra("isAutoMacroSupported", false)
            }
        })

        // start observing settings
        settings.addHandler(Settings.EVENT_VALUE_CHANGED, settingsEventHandler)
    }

    // Check availability
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // Builds the camera maps for this mode and returns false only if the base check fails.
        // Every camera contributes its macro, infrared, mono and full-size interfaces. Then front
        // cameras are collected, one primary back camera is chosen (multi-lens first, single-lens
        // as fallback), and the supported filters of the back and default front cameras are
        // recorded.
        if (!super.onCheckAvailability(cameraList))
            return false

        // check supported camera
        var multiLensPhoneCamera: Camera? = null
        var defaultFrontCamera: Camera? = null
        // The count is reset because availability can be checked more than once.
        numberOfFrontCameras = 0
        for (camera in this.cameraList) {

            // get macro camera
            if (macroCamera == null) {
                // The first macro camera found wins, even across repeated checks.
                macroCamera = camera?.asInterface(MacroCamera::class.java)
            }

            // get infrared camera
            camera?.asInterface(InfraredCamera::class.java)?.let {
                // For infrared and mono, a later camera with the same facing replaces an earlier
                // one.
                infraredCameras[camera.lensFacing] = it
            }

            // get monochrome camera
            camera?.asInterface(MonoCamera::class.java)?.let {
                monoCameras[camera.lensFacing] = it
            }

            // get full picture size camera
            camera?.asInterface(FullPictureSizeCamera::class.java)?.let {
                // Every full-size camera joins its facing's set, before the multi-lens skip below,
                // so skipped cameras still count here.
                fullSizePictureCameras[it.lensFacing] = fullSizePictureCameras[it.lensFacing] ?: HashSet()
                fullSizePictureCameras[it.lensFacing]?.add(it)
            }

            // use primary camera as default camera of phone's camera
            if (camera.lensType == CameraInfo.LensType.MULTIPLE &&
                           ( FEATURE_USE_MULTI_LENSES.isFalse ||
                                isServiceMode && !isAdvancedServiceMode &&
                                FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE.isFalse) ) {
                // Multi-lens cameras are left out when the feature is off, or in basic (not
                // advanced) service mode when the service-mode feature is also off.
                continue
            }

            if (!camera.isSpecialModeOnly && camera.lensType == CameraInfo.LensType.MULTIPLE &&
                    camera.lensFacing == CameraInfo.LensFacing.BACK &&
                    camera.role == CameraInfo.Role.PRIMARY) {
                // A primary back multi-lens camera that is not special-mode-only becomes the back
                // camera, and the loop moves on.
                multiLensPhoneCamera = camera
                continue
            }

            // front
            if (camera.lensFacing == CameraInfo.LensFacing.FRONT) {
                // normal lens selection
                ++numberOfFrontCameras
                // Every remaining front camera is kept and counted, whatever its lens type.
                selectedCameras.getOrPut(CameraInfo.LensFacing.FRONT) { HashSet() }.add(camera)

                // normal front camera
                if (camera.lensType == CameraInfo.LensType.DEFAULT)
                    // The front camera with the DEFAULT lens supplies the front filter list below.
                    defaultFrontCamera = camera
            } else if (camera.lensFacing == CameraInfo.LensFacing.FRONT &&
                    camera.lensType == CameraInfo.LensType.DEFAULT) {
                defaultFrontCamera = camera
            }
        }

        // fall back to primary back camera
        if (multiLensPhoneCamera == null) {
            // Without a usable multi-lens camera, the last primary back camera that is not
            // special-mode-only is chosen; no break stops the loop early.
            for (camera in this.cameraList) {
                if (camera.lensType == CameraInfo.LensType.MULTIPLE &&
                                (FEATURE_USE_MULTI_LENSES.isFalse || (isServiceMode && FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE.isFalse)) )
                    continue
                if (!camera.isSpecialModeOnly &&
                    camera.lensFacing == CameraInfo.LensFacing.BACK &&
                    camera.role == CameraInfo.Role.PRIMARY) {
                    multiLensPhoneCamera = camera
                }
            }
        }

        // check back camera
        if (multiLensPhoneCamera != null) {
            // back
            selectedCameras[CameraInfo.LensFacing.BACK] = selectedCameras[CameraInfo.LensFacing.BACK] ?: HashSet()
            // The back set gets only the chosen camera, so back selection is limited to it.
            selectedCameras[CameraInfo.LensFacing.BACK]?.add(multiLensPhoneCamera)

            // check supported filter
            multiLensPhoneCamera.asInterface(FilterCamera::class.java)?.let {
                val supportedFilters = it.supportedFilters
                // Filters are listed only when the camera reports more than one. The IDs are kept
                // if FILTER_ORDERING knows them and are sorted in its order.
                if (supportedFilters.size > 1) {
                    supportedFilterId[CameraInfo.LensFacing.BACK] = supportedFilters
                            .mapTo(ArrayList<String>()) { it.id }
                            .filterTo(ArrayList<String>()) { FILTER_ORDERING.contains(it) }
                            .apply { sortWith(FILTER_ID_COMPARATOR) }
                }
            }

            // estimate macro FOV ratio
            macroCamera?.let {
                // The macro FOV ratio is measured against the chosen back camera and later scales
                // the macro zoom range.
                this.macroFovRatio = it.calculateFovRatio(multiLensPhoneCamera)
            }
        }

        // check front camera
        if (defaultFrontCamera != null) {
            // check supported filter
            defaultFrontCamera.asInterface(FilterCamera::class.java)?.let {
                // Front filters are handled like back filters.
                val supportedFilters = it.supportedFilters
                if (supportedFilters.size > 1) {
                    supportedFilterId[CameraInfo.LensFacing.FRONT] = supportedFilters
                            .mapTo(ArrayList<String>()) { it.id }
                            .filterTo(ArrayList<String>()) { FILTER_ORDERING.contains(it) }
                            .apply { sortWith(FILTER_ID_COMPARATOR) }
                }
            }
        }

        // complete
        return true
    }

    // Private fields
    private var m_BlurlessCamera: BlurlessCamera? = null
    /**
     * The m_ members with getters or setters forward to the named properties. Those with
     * initializers are separate fields, used only where the m_ name is written.
     */
    private var m_BurstPictureCountHintPanel: HintPanel? = null
    private var m_ExposureControlCamera: ExposureControlCamera? = null
    private var m_FaceDetectionCamera: FaceDetectionCamera? = null
    private var m_FilterCamera: FilterCamera? = null
    private val m_FullSizePictureCamera: FullPictureSizeCamera? get() = this.fullSizePictureCamera
    private var m_HdrCamera: OPHdrCamera? = null
    private val m_InfraredCamera: InfraredCamera? get() = this.infraredCamera
    private val m_MacroCamera: MacroCamera? get() = this.macroCamera
    private var m_MfnrCamera: MfnrCamera? = null
    private val m_MonoCamera: MonoCamera? get() = this.monoCamera
    private var m_NightCamera: NightCamera? = null
    private var m_PreviewFrameCamcorder: PreviewFrameCamcorder?
        get() = this.previewFrameCamcorder
        set(value) { this.previewFrameCamcorder = value }
    private var m_TutorialUIContainer: ViewGroup? = null
    private var m_BindingCamcorderHandle: Handle?
        get() = this.bindingCamcorderHandle
        set(value) { this.bindingCamcorderHandle = value }
    private var m_BurstDisabledToastHandle: Handle? = null
    private var m_BurstPictureCountHintHandle: Handle? = null
    private var m_FlashDisabledToastHandle: Handle? = null
    private var m_MacroSuggestionHandle: Handle? = null
    private var m_QuickVideoRecordingResolutionSelectorHandle: Handle?
        get() = this.quickVideoRecordingResolutionSelectorHandle
        set(value) { this.quickVideoRecordingResolutionSelectorHandle = value }
    private val m_UseFrontUltraWide: Boolean get() = this.useFrontUltraWide
    private val m_SelectedCameras: CameraLensFacingMap<HashSet<Camera>> get() = this.selectedCameras

    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Releases the quick video camcorder bindings, the callbacks registered on attach and the
        // open toasts. It then refreshes the ultra-wide hint and finally calls super.
        if (m_PreviewFrameCamcorder != null) {
            m_BindingCamcorderHandle = m_BindingCamcorderHandle.close()
            m_QuickVideoRecordingResolutionSelectorHandle = m_QuickVideoRecordingResolutionSelectorHandle.close()
            Log.d(TAG, "onDetachFromCamera() - Disable preview frame camcorder")
            m_PreviewFrameCamcorder!!.isEnabled = false
            m_PreviewFrameCamcorder = null
        }
        // Each callback added in onAttachToCamera is removed here.
        if (m_MacroCamera != null)
            m_MacroCamera!!.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, enabledMacroCameraChangedCallback)
        if (macroSuggestionCamera != null)
            macroSuggestionCamera!!.removeCallback(SuggestionCamera.PROP_IS_SUGGESTED, macroSuggestionChangedCallback)
        m_BlurlessCamera = null
        if (exposureControlCamera != null)
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_LUX_INDEX, luxIndexChangedCallback)
        m_ExposureControlCamera = null
        if (faceDetectionCamera != null)
            faceDetectionCamera!!.removeCallback(FaceDetectionCamera.PROP_FACES, facesChangedCallback)
        m_FaceDetectionCamera = null
        m_FilterCamera = null
        m_HdrCamera = null
        m_MfnrCamera = null
        // Auto night mode is turned off when detaching.
        if (FEATURE_ENABLE_AUTO_NIGHT_MODE.isTrue) {
            if (nightCamera != null)
                nightCamera!!.mode = NightCamera.Mode.OFF
            m_NightCamera = null
        }
        // The toast handles are closed so no toast outlives the camera.
        m_BurstDisabledToastHandle = m_BurstDisabledToastHandle.close()
        m_FlashDisabledToastHandle = m_FlashDisabledToastHandle.close()
        fullSizePictureDisabledToastHandle = fullSizePictureDisabledToastHandle.close()
        scheduleUpdateUI(UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT)
        m_MacroSuggestionHandle = m_MacroSuggestionHandle.close()
        super.onDetachFromCamera(camera)
    }

    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // Call super
        val result = super.onEnter(prevCaptureMode, flags)
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED
        // Show burst picture count hint
        if (m_BurstPictureCountHintPanel != null)
            m_BurstPictureCountHintHandle = m_BurstPictureCountHintPanel!!.addHint(burstPictureCountHint)
        return result
    }

    /**
     * Checks whether specified camera can be selected in this mode.
     *
     * @param camera Camera.
     * @param flags  Selection flags, such as FLAG_SELECT_ENTERING_CAMERA or FLAG_SELECT_NEXT_CAMERA.
     * @return True if camera can be selected, false otherwise.
     */
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // Check selection flags
        val isVaTheCamera = flags and AbstractCaptureMode.FLAG_SELECT_ENTERING_CAMERA != 0
        // For the entering camera, or the next camera, a saved full-size setting allows only the
        // full-size camera chosen for that camera; with the setting off, the checks below run.
        val isNextCamera = flags and AbstractCaptureMode.FLAG_SELECT_NEXT_CAMERA != 0
        if (isVaTheCamera || isNextCamera) {
            when {
                (camera as CameraInfo).isBackCamera -> {
                    if (settings.getBoolean("EnableFullSizePicture.Back")) {
                        return decideTargetFullSizePictureCamera(camera) == camera
                    }
                }
                camera.isFrontCamera -> {
                    if (settings.getBoolean("EnableFullSizePicture.Front")) {
                        return decideTargetFullSizePictureCamera(camera) == camera
                    }
                }
            }
        } else if (!isNextCamera && isSimpleFeatureCameraEnabled(m_FullSizePictureCamera)) {
            return camera == m_FullSizePictureCamera
        }

        // Infrared, mono and then macro pin selection to themselves, in that order. Infrared and
        // mono do not pin when the app is launching by the new start mode.
        if (!isNextCamera) {
            val macroCamera = m_MacroCamera
            if (m_InfraredCamera != null && !onePlusCamera.isLaunchingByNewStartMode) {
                // Infrared camera
                return camera == m_InfraredCamera
            } else if (m_MonoCamera != null && !onePlusCamera.isLaunchingByNewStartMode) {
                // mono camera
                return camera == m_MonoCamera
            } else if (macroCamera != null && isSimpleFeatureCameraEnabled(macroCamera)) {
                // Macro camera
                return camera == m_MacroCamera
            }
        }
        // Otherwise the camera must be in the facing's selected set. Factory mode accepts any
        // camera the base accepts.
        val selectedCameras = m_SelectedCameras[camera.lensFacing]
        if (selectedCameras != null) {
            // With ultra-wide selfie on, only a WIDE front camera from the set passes.
            // Special-mode-only cameras are excluded unless in factory mode.
            if (m_UseFrontUltraWide && (camera as CameraInfo).isFrontCamera) {
                return (selectedCameras.contains(camera) && camera.lensType == CameraInfo.LensType.WIDE
                        && !(camera.isSpecialModeOnly && !this.isFactoryMode))
            }
            return (super.onFilterCamera(camera, flags)
                    && (selectedCameras.contains(camera) || this.isFactoryMode))
        }
        // A facing with no selected set is rejected.
        return false
    }

    /**
     * Applies the newly selected filter. Changes are ignored until the mode is entered and the
     * panel items are set up.
     */
    @AccessOnDependencyThread
    internal fun onFilterPanelItemChanged(item: FilterPanel.Item?) {
        // check state
        if (!isEnteringOrEntered)
            return
        // check filter setup completion
        if (filterItemsSetupHandle.isInvalid())
            return
        // apply selected filter
        applyFilter()
    }

    /**
     * While macro is enabled, flash is unavailable, so a toast explains why instead of the base
     * behaviour.
     */
    @AccessOnDependencyThread
    override fun onFlashDisableActionItemClicked() {
        // check macro camera state
        val macroCamera = m_MacroCamera
        if (macroCamera != null && isSimpleFeatureCameraEnabled(macroCamera)) {
            // Show toast
            m_FlashDisabledToastHandle = onePlusCamera.showToast(onePlusCamera.context.getString(R.string.macro_flash_disabled))
            return
        }
        super.onFlashDisableActionItemClicked()
    }

    /**
     * Registers the component lookups (capture bar, filter panel, top hint panel, zoom control,
     * zoom gesture, shutter effect). It also subscribes to the photo capture controller and camera
     * properties, and installs a key handler that blocks keys while a tutorial is visible. The
     * lookups complete asynchronously, so the fields they set may be null at first.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        // Call super
        super.onInitialize()

        // Find capture bar; CaptureBarFoundCallback keeps it and subscribes to its events (long click, release, drag)
        this.get<ComponentOwner>(Component.PROP_OWNER).findComponent(
                DispatcherPriority.DEFAULT, CaptureBar::class.java) { captureBar ->
            CaptureBarFoundCallback<CaptureBar>(this).onComponentFound(captureBar)
            // The capture bar affects switcher visibility, so a refresh follows.
            scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
        }
        // Get filter panel
        if (FEATURE_IS_FILTER_ENABLED.isTrue) {
            // The filter panel is looked up only when filters are enabled by feature.
            this.get<ComponentOwner>(Component.PROP_OWNER).findComponent(
                    DispatcherPriority.DEFAULT, FilterPanel::class.java, FilterPanelComponentCallback(this))
        }
        // Get top hint panel
        this.get<ComponentOwner>(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, TopHintPanelImpl::class.java, { hintPanel ->
            m_BurstPictureCountHintPanel = hintPanel as HintPanel
            // If the top hint panel is found while the mode is active, the burst count hint is
            // added right away; onEnter handles the other order.
            if (isEnteringOrEntered)
                m_BurstPictureCountHintHandle = hintPanel.addHint(burstPictureCountHint)
        })

        // Get zoom control
        this.get<ComponentOwner>(Component.PROP_OWNER).findComponent(
                DispatcherPriority.DEFAULT, ZoomControl::class.java) { zoomControl -> this.zoomControl = zoomControl }
        // Get zoom gesture control
        this.get<ComponentOwner>(Component.PROP_OWNER).findComponent(
                DispatcherPriority.DEFAULT, ZoomGestureControl::class.java) { zoomGestureControl -> this.zoomGestureControl = zoomGestureControl }
        // Get shutter effect
        this.get<ComponentOwner>(Component.PROP_OWNER).findComponent(
                DispatcherPriority.DEFAULT, ShutterEffect::class.java) { shutterEffect -> this.shutterEffect = shutterEffect }

        // Listen to photo capture controller events
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE) { _, _, _ ->
            scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
        }
        // A second capture-state callback handles the rest of the capture-state logic through
        // CaptureStateCallback.
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, CaptureStateCallback<Any?>(this))
        // The countdown affects the full-size switcher only, so the refresh is limited to when
        // full-size picture is on.
        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED) { _, _, _ ->
            if (isSimpleFeatureCameraEnabled(m_FullSizePictureCamera))
                scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
        }
        photoCaptureController.addCallback(PhotoCaptureController.PROP_SHUTTER_STATE) { _, _, _ ->
            scheduleUpdateUI(UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT)
        }
        // The burst count hint closes when a capture completes.
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED) { _, _, _ ->
            burstPictureCountHint.close()
        }
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_PICTURE_CAPTURED) { _, _, e -> this.onPictureCaptured(e) }
        // When the preview leaves STARTED while the mode is active, the macro suggestion handle is
        // closed.
        onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) { _, _, e ->
            if (e.oldValue == OperationState.STARTED && this.isEnteringOrEntered)
                m_MacroSuggestionHandle = m_MacroSuggestionHandle.close()
        }
        // The infrared tutorial is offered each time the camera becomes ready while infrared is
        // enabled; showInfraredTutorial itself checks whether it was already shown.
        onePlusCamera.addCallback(OnePlusCamera.PROP_IS_READY_TO_CAPTURE) { _, _, e ->
            // show infrared tutorial
            val infraredCamera = m_InfraredCamera
            if (e.newValue && infraredCamera != null && isSimpleFeatureCameraEnabled(infraredCamera)) {
                showInfraredTutorial()
            }
        }
        onePlusCamera.registerKeyEventHandler(object : KeyEventHandler {
            override fun isDependencyThread(): Boolean = this@PhotoCaptureMode.isDependencyThread

            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
                // Keys are swallowed while the tutorial container is visible, so hardware keys
                // cannot capture behind it.
                return if (m_TutorialUIContainer != null && m_TutorialUIContainer!!.visibility == View.VISIBLE)
                    KeyEventResult.HANDLED
                else
                    KeyEventResult.IGNORE
            }

            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult {
                return onKeyDown(keyCode, event)
            }
        })
    }


	// Called when drag position of primary button changed.
	@AccessOnDependencyThread
	private fun onPrimaryButtonDragChanged(dragValues: FloatArray) {
		// Both values are rounded half-even to two decimals before the threshold checks. For
		// example, 0.125 becomes 0.12 and 0.135 becomes 0.14, so tiny jitter near a threshold is
		// removed.
		this.primaryButtonCurrentDragX = dragValues[0].toBigDecimal().setScale(2, RoundingMode.HALF_EVEN).toFloat()
		this.primaryButtonCurrentDragY = dragValues[1].toBigDecimal().setScale(2, RoundingMode.HALF_EVEN).toFloat()

		this.updateQuickVideoElementsBehaviour()
	}

	// Called when picture captured.
	@AccessOnDependencyThread
	private fun onPictureCaptured(e: PhotoCaptureController.ImageCaptureEventArgs) {
		// Updates the burst count hint for each picture of a multi-picture capture and vibrates.
		// Single captures and negative indexes are ignored, and the hint opens on the first
		// picture.
		if (!this.isEnteringOrEntered ) return
		// check target picture count
		photoCaptureController.get(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT)?.also {targetPictureCountObj ->
			val targetPictureCount = targetPictureCountObj.toInt()
			if (targetPictureCount <= 1) return
			val pictureIndex = e.imageIndex
			if (pictureIndex < 0) return

			this.burstPictureCountHint!!.run {
				// The text is the 1-based index, zero-padded to two digits, over the target; for
				// example, index 4 of 20 gives "05/20".
				text = String.format("%02d/%d", pictureIndex + 1, targetPictureCount)
				if (pictureIndex == 0) open()
			}
			Vibrator.vibrate(this@PhotoCaptureMode.onePlusCamera.context, Vibrator.VIBRATE_SCENE_ID_BURST)
		}
	}


	@AccessOnDependencyThread
	override fun onPreparePrimaryActionItems(): MutableList<ActionItem<*>> {
		// Builds the primary action items for the current camera. The list holds the timer, then
		// flash (or a disabled flash item on back cameras without flash), macro on back cameras,
		// screen flash, face beauty, resolution, and full-size picture when available. The macro
		// and full-size items are kept in fields for later updates.
		val camera = this.camera
		val actionItems = ArrayList<ActionItem<*>>()

		// Add capture timer action item
		actionItems.add(CountDownTimerActionItem(this.onePlusCamera))
		// Add flash action item
		this.camera?.asInterface(FlashCamera::class.java)?.run {
			val flashModeActionItem = FlashModeActionItem(this@PhotoCaptureMode.onePlusCamera,this)
			val macroCamera = this@PhotoCaptureMode.macroCamera
			// When macro is enabled, the flash item is disabled once; otherwise any earlier
			// disable handle is closed.
			if (camera == this && macroCamera != null
				&& (macroCamera as SimpleFeatureCamera).isEnabled) {
				if (this@PhotoCaptureMode.disableFlashModeActionItemHandle.isInvalid()) this@PhotoCaptureMode.disableFlashModeActionItemHandle = this@PhotoCaptureMode.disableFlashModeActionItem()
			}
			else
				this@PhotoCaptureMode.disableFlashModeActionItemHandle.close()
			actionItems.add(flashModeActionItem)
		}?:run {
			// A back camera without a flash interface gets a disabled flash item.
			if (camera != null && camera.isBackCamera) actionItems.add(DisabledFlashActionItem(onePlusCamera.context))
		}

		// Add macro action item
		if (camera?.lensFacing == CameraInfo.LensFacing.BACK) {
			this.macroCamera?.also {
				macroCamera->
				MacroActionItem(this.onePlusCamera, macroCamera, R.string.content_description_macro).also { macroActionItem ->
					macroActionItem.isEnabled = !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera as SimpleFeatureCamera?)
							&& !this.isSimpleFeatureCameraEnabled(this.infraredCamera as SimpleFeatureCamera?)
							&& !this.isSimpleFeatureCameraEnabled(this.monoCamera as SimpleFeatureCamera?)
					// The macro item is enabled only when full-size picture, infrared and mono are
					// all off.
					actionItems.add(macroActionItem)
					this.macroActionItem = macroActionItem
				}
			}
		}

		// Add screen flash action item if needed
		this.camera?.asInterface(ScreenFlashCamera::class.java)?.apply{ actionItems.add(ScreenFlashModeActionItem(onePlusCamera, this)) }

		// Add beauty level action item if needed
		this.camera?.asInterface(FaceBeautyCamera::class.java)?.apply { actionItems.add(FaceBeautyLevelActionItem(onePlusCamera, this)) }

		// Add resolution action item
		actionItems.add(ResolutionActionItem(this.onePlusCamera, MediaType.PHOTO))

		// Add full-resolution action item
		this.fullSizePictureCameras.get(camera?.lensFacing)?.takeIf{ it.isNotEmpty() && (FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY.isFalse || (camera != null && camera.isBackCamera)) } ?. also{
			// The largest supported size is rounded to megapixels. For example, 8000x6000 =
			// 48,000,000 pixels gives 48. 64 and 48 choose their descriptions, and any other count
			// uses the 48 one.
			val fullSizePicturePixelCount = this.decideTargetFullSizePictureCamera()?.supportedPictureSizes?.maxWithOrNull(SizeComparator.DEFAULT)?.let{ top ->
				(top.width * top.height / 1E06f).roundToInt() }
			val descriptionStrRes = when (fullSizePicturePixelCount) {
					64 -> R.string.content_description_64mp
					48 -> R.string.content_description_48mp
					else -> R.string.content_description_48mp
				}

			FullSizePictureActionItem(this.onePlusCamera, descriptionStrRes).also { fullSizePictureActionItem ->
				fullSizePictureActionItem.isFullSizePictureEnabled = this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera as SimpleFeatureCamera?)
				// Disable action item on specialized camera types.
				fullSizePictureActionItem.isIconEnabled = !this.isSimpleFeatureCameraEnabled(this.infraredCamera as SimpleFeatureCamera?)
						&& !this.isSimpleFeatureCameraEnabled(this.macroCamera as SimpleFeatureCamera?)
						&& !this.isSimpleFeatureCameraEnabled(this.monoCamera as SimpleFeatureCamera?)
				// The item starts with its enabled state from the full-size camera, and its icon
				// greyed out while infrared, macro or mono is on.
				actionItems.add(fullSizePictureActionItem)
				this.fullSizePictureActionItem = fullSizePictureActionItem
			}
		}
		return actionItems
	}


	// Create list of top hints.
	@AccessOnDependencyThread
	override fun onPrepareTopHints(): MutableList<Hint> {
		// Builds the top hints for the current camera. A back camera gets a flash hint and other
		// cameras a screen-flash hint. HDR, macro, long exposure, RTB suggestion and recording
		// timer hints follow. With no camera the list is empty.
		val hints = ArrayList<Hint>()
		val onePlusCamera = this.onePlusCamera
		// Add flash Hint instance if needed
		this.camera?.also{
			currentCamera ->
			val priorItems = ArrayList<Hint>()
			// When the flash/HDR priority feature is "flash" (the default), the flash hint is
			// passed to the HDR hint as a prior item.
			val isFlashPriority = FlashCamera.FEATURE_FLASH_HDR_PRIORITY.getString("flash") == "flash"

			if (currentCamera.lensFacing == CameraInfo.LensFacing.BACK) {
				currentCamera.asInterface(FlashCamera::class.java)?.also { flashCamera ->
					FlashHint(onePlusCamera, Hint.Role.NORMAL, flashCamera).also{
						if (isFlashPriority)
							priorItems.add(it)
						hints.add(it)
					}
				}
			}
			else {
				currentCamera.asInterface(ScreenFlashCamera::class.java)?.also { screenFlashCamera ->
					ScreenFlashHint(onePlusCamera, Hint.Role.NORMAL, screenFlashCamera).also{
						if (isFlashPriority)
							priorItems.add(it)
						hints.add(it)
					}
				}
			}

			// Add HdrHint instance if needed
			currentCamera.asInterface(HdrCamera::class.java)?.also {
				// The HDR hint receives the prior items so it can give way to them.
				hints.add(HdrHint(onePlusCamera, Hint.Role.NORMAL, it, priorItems))
			}
			// Add macro hint if needed
			this.macroCamera?.also { macroCamera ->
				// Add suggestion hint
				if (currentCamera.lensFacing == macroCamera.lensFacing) { hints.add(MacroSuggestionHint(onePlusCamera, macroCamera, R.string.macro_hint)) }
				// Add hint for macro feature
				hints.add(MacroHint(onePlusCamera, macroCamera).also{ if ((macroCamera as SimpleFeatureCamera).isEnabled) it.open() })
			}
			// Add slow shutter photo hint if needed
			hints.add(LongExposurePhotoHint(onePlusCamera, currentCamera))

			// Add RTB suggestion hints if needed.
			this.infraredCamera?.let { (it as Camera?)?.asInterface(RtbCamera::class.java)}?.also { infraredRtbCamera-> hints.add(OPRtbSuggestionHint(onePlusCamera, infraredRtbCamera)) }
			// Infrared and mono cameras that expose RtbCamera get a suggestion hint each.
			this.monoCamera?.let { (it as Camera?)?.asInterface(RtbCamera::class.java) }?.also { monoRtbCamera-> hints.add(OPRtbSuggestionHint(onePlusCamera, monoRtbCamera))  }

			// Add recording time hint
			hints.add(RecordingTimerHint(this.onePlusCamera))
		}

		return hints
	}


	// Called when primary action panel found.
	@AccessOnDependencyThread
	override fun onPrimaryActionPanelFound(actionPanel: PrimaryActionPanel) {
		// The panel is kept only while the mode is running or initializing.
		super.onPrimaryActionPanelFound(actionPanel)
		if (!this.isRunningOrInitializing)
			return
		this.primaryActionPanel = actionPanel
	}


	// Called when releasing resources of entering capture mode.
	@AccessOnDependencyThread
	override fun onReleaseEnteringResources(flags: Int) {
		// Turns off every feature camera and closes the filter, hint, toast and suggestion
		// handles. It resets the ultra-wide and zoom state, announces that auto wide switching is
		// off, refreshes the UI and calls super last.
		this.disableMacro()
		this.macroSuggestionHandle = this.macroSuggestionHandle.close()
		this.macroSuggestionPausedHandle = this.macroSuggestionPausedHandle.close()
		this.disableFullSizePicture()
		this.disableInfrared()
		this.disableMono()
		this.filterItemsSetupHandle = filterItemsSetupHandle.close()

		// Close the remain burst picture count hint.
		this.m_BurstPictureCountHintHandle = this.m_BurstPictureCountHintHandle.close()
		// The burst count hint is closed without animation so it does not linger into the next
		// mode.
		this.burstPictureCountHint!!.close(false)

		// reset
		this.initialZoom = Float.NaN
		this.useFrontUltraWide = false
		this.isFrontCameraAutoSwitchEnabledByFaces = true
		this.isFrontCameraAutoSwitchEnabledByRotation = FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
		this.isUWFrontCameraHintEnabled = true
		this.switchBetweenFrontCamerasByRotationOperation.cancel()
		// Listeners are told auto wide switching is off as the mode releases its resources.
		this.raise(EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, AutoFeatureEventArgs(false))
		this.uwFrontCameraHintHandle = this.uwFrontCameraHintHandle.close()
		this.bottomHintPanelZoomCtrlReserveHandle = this.bottomHintPanelZoomCtrlReserveHandle.close()

		this.burstDisabledToastHandle = this.burstDisabledToastHandle.close()
		this.flashDisabledToastHandle = this.flashDisabledToastHandle.close()
		this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
		this.fullSizePictureToastHandle = this.fullSizePictureToastHandle.close()
		this.macroToastHandle = this.macroToastHandle.close()
		this.scheduleUpdateUI(5120L)

		super.onReleaseEnteringResources(flags)
	}


	// Reset temporary capture settings.
	@AccessOnDependencyThread
	override fun onResetTemporaryCaptureSettings() {
		// After the base reset, auto macro is reloaded from settings, defaulting to on.
		super.onResetTemporaryCaptureSettings()
		this.isAutoMacroEnabled = settings.getBoolean(this.settingsKeyIsAutoMacroEnabled, true)
	}

    // Called when reset camera zoom to default value
    @AccessOnDependencyThread
    override fun onResetToDefaultZoom(camera: Camera) {
        // Special case for macro camera and full-size picture
        if (isSimpleFeatureCameraEnabled(this.macroCamera) || isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
            // Macro and full-size picture keep their own zoom, so no default is applied.
            return

        // Get default zoom
        var defaultZoom: Float? = null
        // Only the facing's reference camera gets these defaults; other cameras use the base
        // reset.
        if (this.selectedCameras[camera.lensFacing]?.first() == camera) {
            val zoomCamera = camera.asInterface(ZoomCamera::class.java)
            if (zoomCamera != null) {
                val intent = this.onePlusCamera.context.intent
                when (intent?.action) {
                    "com.ixlalor.camera.action.LAUNCH_IN_BEST_OPTICAL_ZOOM" -> {
                        // With no optical zoom, or an optical upper limit of 1.001 or less, the
                        // best optical zoom is 2.0. Otherwise it is the top of the optical range.
                        defaultZoom = if (!zoomCamera.hasOpticalZoom || zoomCamera.opticalZoomRange.upper <= 1.001f) 2.0f else zoomCamera.opticalZoomRange.upper
                    }

                    MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA -> {
                        var cameraMode: String? = null
                        val intent = this.onePlusCamera.context.intent
                        val bundle = intent?.extras
                        if (bundle != null) {
                            val CAMERA_MODE = "com.google.assistant.extra.CAMERA_MODE"
                            
                            // The camera mode extra is read from the first key, falling back to
                            // the standard Android extra; only "WIDE_ANGLE" changes the zoom.
                            cameraMode = bundle.getString(CAMERA_MODE,
                                    bundle.getString("android.intent.extra.CAMERA_MODE",
                                            null))
                        }
                        if (cameraMode == "WIDE_ANGLE") {
                            defaultZoom = zoomCamera[ZoomCamera.PROP_ZOOM_RANGE].lower
                        }
                    }

                    "com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS" -> {
                        defaultZoom = zoomCamera.get(ZoomCamera.PROP_ZOOM_RANGE).lower
                    }
                }
                // A zoom saved by a feature being turned off is used once and then cleared.
                if (defaultZoom == null && !this.initialZoom.isNaN()) {
                    defaultZoom = this.initialZoom
                    this.initialZoom = Float.NaN
                }
                if (defaultZoom == null) {
                    val previousCaptureMode = this.previousCaptureMode
                    // Returning from a night mode that needs the wide lens selects the lowest
                    // zoom.
                    if (previousCaptureMode is NightCaptureMode && previousCaptureMode.isResetToWideLensNeeded)
                        defaultZoom = zoomCamera[ZoomCamera.PROP_ZOOM_RANGE].lower
                }
                if (defaultZoom != null) {
                    Log.d(TAG, "onResetToDefaultZoom() - Default zoom: $defaultZoom")
                    zoomCamera.zoom = defaultZoom
                    return
                }
            }
        }
        // Without a special default, the base class resets the zoom.
        super.onResetToDefaultZoom(camera)
    }

    // Called when specific resolution manager was found
    @AccessOnDependencyThread
    override fun onResolutionManagerFound(resolutionManager: ResolutionManager) {
        // check state
        if (!this.isEnteringOrEntered)
            // When the resolution manager arrives while the mode is active and a camcorder exists,
            // the quick video selector is installed if it is not already.
            return

        // prepare quick video recording
        if (this.onePlusCamera.camcorder != null && this.quickVideoRecordingResolutionSelectorHandle.isInvalid()) {
            Log.d(TAG, "onResolutionManagerFound() - Set quick video recording resolution selector")
            this.quickVideoRecordingResolutionSelectorHandle =
                    resolutionManager.setResolutionSelector(MediaType.VIDEO, this.quickVideoRecordingResolutionSelector)
        }
    }

    // Called when window rotation is changed
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        // Both switchers are told the window rotation and the new rotation.
        super.onRotationChanged(prevRotation, rotation)

        // update zoom switcher
        this.fullSizePictureSwitcher?.onRotationChanged(this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation)
        this.frontCameraZoomSwitcher?.onRotationChanged(this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation)


        // schedule switching between front cameras
        if (FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue)
            // A rotation reschedules the front lens switch after the configured delay, when that
            // feature is on.
            this.switchBetweenFrontCamerasByRotationOperation.reschedule(FEATURE_FRONT_CAMERA_AUTO_SWITCHING_DELAY.getLong())

    }

    // Called to save specific photo resolution to settings
    @AccessOnDependencyThread
    override fun onSavePhotoResolutionToSettings(camera: Camera, resolution: Resolution?): Boolean {
        // Resolutions chosen while full-size picture is on are not saved, so the normal resolution
        // survives.
        if (isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
            return false
        return super.onSavePhotoResolutionToSettings(camera, resolution)
    }

    // Called to select initial camera when entering
    @AccessOnDependencyThread
    override fun onSelectEnteringCamera(currentCamera: Camera?): Camera? {
        // Under the new start mode, the start mode prepares features before the base picks the
        // camera. Front photo turns off full-size picture and macro, and may choose ultra-wide.
        // Full-size photo enables the first DEFAULT-lens back full-size camera. Macro photo
        // toggles macro on with auto macro off.
        if (this.onePlusCamera.isLaunchingByNewStartMode) {
            when (this.startMode) {
                // Launch in normal front photo mode
                OnePlusCamera.StartMode.NORMAL_FRONT_PHOTO -> {
                    // disable all other simple feature first
                    this.disableFullSizePicture()
                    this.disableMacro()
                    // use ultra wide lens
                    if ("com.ixlalor.camera.action.LAUNCH_IN_ULTRA_WIDE_LENS_SELFIE" == this.onePlusCamera.context.intent?.action) {
                        // Ultra-wide is requested only when more than one front camera was kept.
                        if ((this.selectedCameras[CameraInfo.LensFacing.FRONT]?.size ?: 0) > 1) {
                            Log.w(TAG, "onSelectEnteringCamera() - Use wide front camera")
                            this.useFrontUltraWide = true
                        }
                    }
                }
                // Launch in normal full-size photo mode
                OnePlusCamera.StartMode.NORMAL_FULL_SIZE_PHOTO -> run {
                    // The first DEFAULT-lens back camera in the set's iteration order is used;
                    // without one, nothing changes.
                    var targetFullSizeCamera: FullPictureSizeCamera? = null
                    val backFullSizeCameras = this.fullSizePictureCameras[CameraInfo.LensFacing.BACK] ?: return@run
                    for (fullSizeCamera in backFullSizeCameras) {
                        if (fullSizeCamera.lensType == CameraInfo.LensType.DEFAULT) {
                            targetFullSizeCamera = fullSizeCamera
                            break
                        }
                    }
                    if (targetFullSizeCamera != null) {
                        Log.w(TAG, "onSelectEnteringCamera() - Enable full-size picture")
                        // disable all other simple feature first
                        this.disableFullSizePicture()
                        this.disableMacro()
                        // enable full-size picture camera
                        this.enableFullSizePicture(targetFullSizeCamera)
                        return@run
                    } else
                        return@run
                }
                // Launch in normal macro mode
                OnePlusCamera.StartMode.NORMAL_MACRO_PHOTO -> {
                    // Macro is toggled only if it is not already on, and auto macro is turned off
                    // first so the choice counts as manual.
                    if (!isSimpleFeatureCameraEnabled(this.macroCamera)) {
                        this.isAutoMacroEnabled = false
                        this.toggleMacro()
                    }
                }
                // Other situation
                else -> {}
            }
        }
        // The base selection runs afterwards, and onFilterCamera then sees the enabled features.
        return super.onSelectEnteringCamera(currentCamera)
    }

    // Called to select simple feature cameras to enable
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        // Adds this mode's feature interfaces to the base selection. Face super resolution is
        // always added for back cameras and, by feature, for front ones. Multi-picture shot is
        // skipped with full-size picture, and scene detection and enhancement are added only where
        // canEnableSceneEnhancementCamera allows.
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        selectedInterfaces.add(BlurlessCamera::class.java)
        // FaceSuperResolution
        if (this.camera?.isFrontCamera == true) {
            if (FEATURE_ENABLE_FACE_SUPER_RESOLUTION_FRONT.isTrue)
                selectedInterfaces.add(FaceSuperResolutionCamera::class.java)
        } else
            selectedInterfaces.add(FaceSuperResolutionCamera::class.java)
        selectedInterfaces.add(MfnrCamera::class.java)
        // enable MultiPictureShotCamera only when full-size picture is not enabled
        if (!isSimpleFeatureCameraEnabled(this.fullSizePictureCamera))
            selectedInterfaces.add(MultiPictureShotJpegCamera::class.java)
        selectedInterfaces.add(OisCamera::class.java)
        selectedInterfaces.add(SuperClearCamera::class.java)
        selectedInterfaces.add(SuperResolutionCamera::class.java)
        selectedInterfaces.add(VividEffectCamera::class.java)
        if(this.canEnableSceneEnhancementCamera()) {
            selectedInterfaces.add(SceneDetectionCamera::class.java)
            selectedInterfaces.add(ObjectDetectionCamera::class.java)
            // Scene enhancement is left out when the user disabled it, while detection stays on.
            if (!this.settings.getBoolean("PhotoCaptureMode.IsSceneEnhancementDisabled")) {
                selectedInterfaces.add(SceneEnhancementCamera::class.java)
            }
        }
        if (FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY.isTrue) {
            val camera = this.camera
            if(camera != null && camera.isFrontCamera)
                // With the front-only feature, front cameras also enable the full-size interface.
                selectedInterfaces.add(FullPictureSizeCamera::class.java)
        }
    }

    /**
     * Raise event; also used by the callbacks of this mode.
     */
    public override fun <TArgs : EventArgs> raise(key: EventKey<TArgs>, e: TArgs) = super.raise(key, e)

    // Called to update UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // Each bit is handled on its own in a fixed order, then all flags go to super. Updating
        // switcher items schedules a selected-item update, so the selection follows the new items
        // on the next pass.
        if (updateFlags and UI_UPDATE_FLAG_CAMERA_SWITCHER_VISIBILITY != 0L) {
            this.updateCameraSwitcherVisibility()
        }
        if (updateFlags and UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM != 0L) {
            this.updateSelectedSwitcherItem()
        }
        if (updateFlags and UI_UPDATE_FLAG_SWITCHER_ITEMS != 0L) {
            this.updateSwitcherItems()
        }
        if (updateFlags and UI_UPDATE_FLAG_SWITCHER_VISIBILITY != 0L) {
            this.updateSwitcherVisibility()
        }
        if (updateFlags and UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT != 0L) {
            this.updateUWFrontCameraHint()
        }
        if (updateFlags and UI_UPDATE_FLAG_DIVIDER_VIEWS_VISIBILITY != 0L) {
            this.animateDividerView()
        }
        if (updateFlags and UI_UPDATE_FLAG_LOCK_ICON_STROKE_SCALE != 0L) {
            this.animateLockIcon(UI_UPDATE_FLAG_LOCK_ICON_STROKE_SCALE)
        }
        if (updateFlags and UI_UPDATE_FLAG_LOCK_ICON_STROKE_VISIBILITY != 0L) {
            this.animateLockIcon(UI_UPDATE_FLAG_LOCK_ICON_STROKE_VISIBILITY)
        }
        if (updateFlags and UI_UPDATE_FLAG_LOCK_ICON_VISIBILITY != 0L) {
            this.animateLockIcon(UI_UPDATE_FLAG_LOCK_ICON_VISIBILITY)
        }
        if (updateFlags and UI_UPDATE_FLAG_SCALE_PRIMARY_BUTTON_ICON != 0L) {
            this.updatePrimaryButtonIconScaleSize()
        }
        if(updateFlags and UI_UPDATE_FLAG_TUTO_DRAG_TEXT_VISIBILITY != 0L) {
            // The right text slides from the left (negative offset) and the left text from the
            // right.
            this.animateTutorialText(this.tutorialDragRightTextView, -this.tutorialTextTranslation)
            this.animateTutorialText(this.tutorialDragLeftTextView, this.tutorialTextTranslation)
        }
        if(updateFlags and UI_UPDATE_FLAG_TUTO_RIPPLE_VISIBILITY != 0L) {
            // The previous ripple sets are cancelled before new ones are made, because each set
            // repeats without end.
            quickVideoRecordingRippleLeftAnimatorSet?.cancel()
            quickVideoRecordingRippleRightAnimatorSet?.cancel()
            quickVideoRecordingRippleLeftAnimatorSet = this.animateRippleEffect(this.quickVideoRecordingRippleLeft, -FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR.getFloat())
            quickVideoRecordingRippleRightAnimatorSet = this.animateRippleEffect(this.quickVideoRecordingRippleRight, FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR.getFloat())
        }
        super.onUpdateUI(updateFlags)
    }

    // Called to upgrade settings.
    @AccessOnDependencyThread
    override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
        // Converts the old back scene setting. "(No scene)" becomes HDR OFF, and "HDR" or
        // "Auto-HDR" become AUTO; any other value is dropped. The old front scene setting is
        // deleted.
        super.onUpgradeSettings(settings, sourceVersion, targetVersion)
        // Convert old "Scene.Back" setting to the HDR setting and delete old setting
        var value = settings.getString("Scene.Back")
        if (value != null) {
            settings.set("Scene.Back", null)
            val hdrEnabledKey = this.settingsKeyIsHdrEnabled
            when (value) {
                "(No scene)" -> settings.set(hdrEnabledKey, HdrCamera.Mode.OFF)
                "HDR", "Auto-HDR" -> settings.set(hdrEnabledKey, HdrCamera.Mode.AUTO)
            }
        }
        // Simply delete the old "Scene.Front" value
        value = settings.getString("Scene.Front")
        if (value != null)
            settings.set("Scene.Front", null)
    }

    // Called to click on front ultra wide camera hint.
    @AccessOnDependencyThread
    internal fun onUWFrontCameraHintClick() {
        // The hint switches to ultra-wide only while the mode is active with capture UI enabled
        // and face-driven switching on. The camera must also be a front camera not already on
        // ultra-wide, with quick video not triggered.
        val camera = this.camera
        if (camera != null && this.isEnteringOrEntered && !this.isCaptureUIDisabled
                && this.isFrontCameraAutoSwitchEnabledByFaces
                && !camera.isNotFrontCamera
                && !this.useFrontUltraWide
                && !this.isQuickVideoRecordingTriggered
                ) {
            // disable auto switching between front cameras
            this.isFrontCameraAutoSwitchEnabledByRotation = false
            this.switchBetweenFrontCamerasByRotationOperation.cancel()
            // switch immediately
            this.useFrontUltraWide = true
            this.invalidateCamera()
            // raise event
            this.raise(EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, AutoFeatureEventArgs(autoOn = false))
        }
    }

    // Called to close front ultra wide camera hint.
    @AccessOnDependencyThread
    internal fun onUWFrontCameraHintClosed() {
        // check state
        if (!this.isEnteringOrEntered)
            // Closing the hint disables it until a non-front camera is attached or entry resources
            // are released.
            return
        // disable hint temporarily
        this.isUWFrontCameraHintEnabled = false
        this.scheduleUpdateUI(UI_UPDATE_FLAG_UW_FRONT_CAMERA_HINT)
    }

    /**
     * Set state for auto-test.
     *
     * @param key Key of state.
     * @param value Value of state.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun setStateForAutoTest(key: String, value: Any): OperationResult {
        // check mode
        if (!this.isEnteringOrEntered)
            // Changes state for auto-tests while the mode is active. DigitalZoom picks the front
            // switcher item within 0.01. IsSuperMacroEnabled toggles macro in a suspension.
            // PictureFormat switches between full-size JPEG and normal. LongPress sets the
            // behaviour from bit 1 (burst) or bit 2 (quick video).
            return OperationResult.NONE

        // change state by key
        when (key) {
            // discrete digital zoom
            "DigitalZoom" -> {
                if (value is Float) {
                    // check UI state
                    if (this.zoomControl?.uiState == ZoomControl.UIState.OPENING
                        || this.zoomControl?.uiState == ZoomControl.UIState.OPENED) {
                        // The zoom cannot be set while the zoom control is opening or open.
                        return OperationResult.NONE
                    }
                    val switcher = this.frontCameraZoomSwitcher ?: return OperationResult.NONE
                    val item = switcher.items.firstOrNull {
                        (it as ZoomSwitcherItem).targetZoom.isCloseTo(value, 0.01f)
                    }
                    if (item != null) {
                        this.discreteZoomFactor = item.targetZoom
                        return OperationResult.SUCCEEDED
                    }
                    return OperationResult.FAILED
                } else
                    return OperationResult.FAILED
            }

            // super macro
            "IsSuperMacroEnabled" -> {
                if (value is Boolean) {
                    // check camera
                    if (this.macroCamera == null)
                        return OperationResult.FAILED

                    // switch macro mode
                    this.onePlusCamera.suspendCameraPreview {
                        // The macro switch runs inside the preview suspension, yet SUCCEEDED is
                        // returned without waiting for it.
                        if (value) {
                            this.disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
                            this.disableFullSizePicture()
                            this.enableMacro()
                        } else {
                            this.disableMacro()
                            this.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
                        }
                        this.invalidateCamera()
                        OperationResult.SUCCEEDED
                    }
                    return OperationResult.SUCCEEDED
                } else {
                    Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Boolean.Companion}")
                    return OperationResult.FAILED
                }
            }

            // picture format
            "PictureFormat" -> {
                if (value is String) {
                    // check camera
                    val targetCamera = this.camera?.asInterface(ZoomCamera::class.java)
                            ?.let { this.decideTargetFullSizePictureCamera(it.zoom) } ?: return OperationResult.FAILED

                    // switch picture format
                    val previousLambda = fun() {
                        // PictureFormat.valueOf throws IllegalArgumentException for a name the
                        // enum does not define.
                        if (AbstractPhotoCaptureMode.PictureFormat.valueOf(value) == AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE) {
                            this.disableMacro()
                            this.disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
                            this.enableFullSizePicture(targetCamera)
                        } else {
                            this.disableFullSizePicture()
                            this.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
                        }
                    }

                    when (targetCamera.lensType) {
                        CameraInfo.LensType.MULTIPLE -> previousLambda()
                        else -> this.onePlusCamera.suspendCameraPreview { previousLambda(); OperationResult.SUCCEEDED }
                    }

                    return OperationResult.SUCCEEDED
                } else
                    return OperationResult.FAILED
            }
            // long press
            "LongPress" -> {
                if (value is Int) {
                    // Bit 1 is checked first, so a value of 3 selects burst; a value with neither
                    // bit fails.
                    if ((value and 1) != 0) {
                        this.longPressBehavior = LongPressBehavior.BURST_PHOTO
                        return OperationResult.SUCCEEDED
                    }
                    if ((value and 2) != 0) {
                        this.longPressBehavior = LongPressBehavior.QUICK_VIDEO
                        return OperationResult.SUCCEEDED
                    }
                    return OperationResult.FAILED
                }
                else {
                    Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Int.Companion}")
                    return OperationResult.FAILED
                }
            }
        }

        // not supported
        return OperationResult.NONE
    }

    // Setup filter panel items if it is not setup yet.
    @AccessOnDependencyThread
    internal fun setupFilterPanel(setupAgain: Boolean = false) {
        // Uses the saved filter of the camera's facing as the initial selection, defaulting to
        // "Empty". Does nothing without a camera.
        val camera = this.camera
        if (camera != null) {
            val initFilter = if (camera.isBackCamera) {
                this.settings.getString("Filter.Back", "Empty")
            } else {
                this.settings.getString("Filter.Front", "Empty")
            }
            this.setupFilterPanel(initFilter, setupAgain)
        }
    }

    /**
     * Fills the filter panel with items for the camera's facing and selects the initial tag.
     * Existing items are kept unless setupAgain is true or the facing changed. Without a panel or
     * supported filter list nothing is built, and the facing is still recorded at the end when
     * building is skipped after the ID check.
     */
    @AccessOnDependencyThread
    internal fun setupFilterPanel(initFilterTag: String = "Empty", setupAgain: Boolean = false) {
        // check state
        if (!this.isEnteringOrEntered)
            return

        val camera = this.camera ?: return
        val cameraFacing = camera.lensFacing ?: return

        // check previous items
        if (this.filterItemsSetupHandle.isValid()) {
            // Rebuilding closes the old setup handle first, so onFilterPanelItemChanged ignores
            // changes until the new handle is valid.
            if (setupAgain) {
                Log.w(TAG, "setupFilterPanel() - Setup again")
                this.filterItemsSetupHandle = this.filterItemsSetupHandle.close()
            } else {
                if (this.filterPanelLensFacing == cameraFacing)
                    return
                Log.w(TAG, "setupFilterPanel() - Different camera lens facing, release items")
                this.filterItemsSetupHandle = this.filterItemsSetupHandle.close()
            }
        }

        // check filter IDs
        val filterIdList = this.supportedFilterId[cameraFacing] ?: return

        // check panel
        val panel = this.filterPanel ?: return
        val onePlusCamera = this.onePlusCamera

        // prepare items
        val itemList = ArrayList<FilterPanel.Item>()

        // The "Empty" item comes first and is marked default.
        var item: SimpleFilterPanelItem? = SimpleFilterPanelItem(onePlusCamera, "Empty",
                R.string.filter_none, R.drawable.filter_none)
        item!!.isDefault = true
        itemList.add(item)

        // IDs without a known label and icon become null and are skipped.
        for (id in filterIdList) {
            // create item
            item = when (id) {
                "BeautyPlus" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_beautyplus, R.drawable.filter_photo_beautyplus)
                "NorthCalifornia" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_north_california, R.drawable.filter_photo_north_california)
                "Insjuno" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_insjuno, R.drawable.filter_photo_insjuno)
                "SweetSnap" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_sweetsnap, R.drawable.filter_photo_sweetsnap)
                "Pop" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_pop, R.drawable.filter_photo_pop)
                "B612" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_b612, R.drawable.filter_photo_b612)
                "Soft" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_soft, R.drawable.filter_photo_soft)
                "Sarek" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_sarek, R.drawable.filter_photo_sarek)
                "BlackWhite" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_black_white_new, R.drawable.filter_black_white)
                "SnapSeed" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_snapseed, R.drawable.filter_photo_snapseed)
                "FaceApp" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_FaceApp, R.drawable.filter_photo_faceapp)
                "Insclare" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_insclare, R.drawable.filter_photo_insclarendon)
                "Vaeroy" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_vaeroy, R.drawable.filter_photo_vaeroy)
                "Yllaas" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_yllaas, R.drawable.filter_photo_yllaas)
                "Insvalencia" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_insvalencia, R.drawable.filter_photo_insvalencia)
                "YouCam" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_youcam, R.drawable.filter_photo_youcam)
                "NightCity" -> SimpleFilterPanelItem(onePlusCamera, id,
                        R.string.filter_night_city, R.drawable.filter_photo_night_city)
                else -> null
            }

            if (item != null)
                itemList.add(item)
        }

        // special items
        if (this.infraredCameras.containsKey(cameraFacing)
                && !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)
                && !this.isSimpleFeatureCameraEnabled(this.macroCamera)) {
            item = SimpleFilterPanelItem(onePlusCamera, "InfraredCamera",
                    R.string.filter_infrared, R.drawable.filter_photo_infrared)
            itemList.add(item)
        }
        if (this.monoCameras.containsKey(cameraFacing)
                && !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)
                && !this.isSimpleFeatureCameraEnabled(this.macroCamera)) {
            item = SimpleFilterPanelItem(onePlusCamera, "MonoCamera",
                    R.string.filter_mono, R.drawable.filter_mono)
            itemList.add(item)
        }

        // setup items
        if (itemList.size > 1) {
            this.filterItemsSetupHandle = panel.setup(itemList)
            if (this.filterItemsSetupHandle.isValid()) {
                Log.d(TAG, "setupFilterPanel() - Select initial item: $initFilterTag")
                // If the saved tag is missing, the saved filter is cleared. Both facings are
                // cleared when filters are synced.
                val targetItem = panel.findItemByTag(initFilterTag)
                if (targetItem != null)
                    panel.selectedItem = targetItem
                else {
                    Log.w(TAG, "setupFilterPanel() - Cannot not find $initFilterTag, reset filter")
                    val cameraInfo = this.camera
                    if (cameraInfo != null) {
                        if (FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING.isTrue) {
                            this.settings.set("Filter.Back", null)
                            this.settings.set("Filter.Front", null)
                        } else if (cameraInfo.isBackCamera) {
                            this.settings.set("Filter.Back", null)
                        } else if (cameraInfo.isFrontCamera) {
                            this.settings.set("Filter.Front", null)
                        }
                    }
                }
            }
        }
        // The facing is recorded so the next call can tell whether the items still fit.
        this.filterPanelLensFacing = cameraFacing
    }



	// Show tutorial UI, like infrared tutorial ui.
	@AccessOnDependencyThread
	internal fun showInfraredTutorial() {
		// The infrared tutorial shows only while the filter panel is expanded and only until the
		// user confirms it once.
		if (filterPanel?.get(FilterPanel.PROP_STATE) != FilterPanel.State.EXPANDED)
			return
		if (!settings.getBoolean("TutorialInfrared")) {
			tutorialUIContainer?.let { container ->
				container.removeAllViews()

				// inflate infrared tutorial UI
				val infraredTutorialUi = (onePlusCamera.context.layoutInflater.inflate(R.layout.layout_tutorial_infrared, container))
				(infraredTutorialUi as? ViewGroup)?.let {
					// inflate with a root attaches the new view and returns the container, so the
					// last child is the tutorial just inflated.
					val infraredTutorialView = it.getChildAt(container.childCount - 1)

					infraredTutorialView?.let {
						// set OK button click listener
						it.findViewById<View>(R.id.tutorial_confirm_text)?.let {
							// Confirming hides the tutorial with animation and records it as
							// shown.
							it.setOnClickListener(object : View.OnClickListener {
								override fun onClick(view: View) {
									Log.d(TAG, "showInfraredTutorial() - click ok button")
									hideTutorialUIContainer(true)
									// save to SP
									settings.set("TutorialInfrared", true)
								}
							})
						}
						// block touch event
						it.setOnTouchListener { _, _ -> true }
						// set clipToOutline and OutlineProvider for tutorial UI image
						it.findViewById<ImageView>(R.id.tutorial_ui_image)?.let {
							// The image is clipped to the rounded outline from
							// tutorialImageOutlineProvider.
							it.clipToOutline = true
							it.outlineProvider = tutorialImageOutlineProvider
						}
					}
				}

				// show tutorial container
				Log.d(TAG, "showInfraredTutorial() - Show tutorial UI")
				// The capture UI is disabled while the tutorial shows, and only one disable handle
				// is taken.
				show(container)
				if (tutorialDisableCUIHandle.isInvalid()) {
					tutorialDisableCUIHandle = onePlusCamera.disableCaptureUI("showTutorialUI")
				}
			}
		}
		Log.d(TAG, "showInfraredTutorial() - save to shared preference.")
	}

	// Show tutorial UI, like quick video recording tutorial ui.
	private fun showQuickVideoRecordingTutorial() {
		// Shows the quick video tutorial once, only when the long-press behaviour is QUICK_VIDEO.
		val currentLongPressBehavior = (settings as Settings).getEnum("LongPressBehavior", LongPressBehavior::class.java, defaultLongPressBehavior)
		if (currentLongPressBehavior != LongPressBehavior.QUICK_VIDEO) {
			return
		}
		if (!settings.getBoolean("TutorialQuickVideoRecording")) {
			tutorialUIContainer?.let {
				it.removeAllViews()

				// inflate quick video recording tutorial UI
				val tutorialUi = (onePlusCamera.context.layoutInflater.inflate(R.layout.layout_tutorial_quick_video, it))
				(tutorialUi as? ViewGroup)?.let { ui ->

					// set OK button click listener
					ui.findViewById<View>(R.id.tutorial_confirm_text)?.let { okButton ->
						okButton.setOnClickListener {
							hideTutorialUIContainer(true)
							settings.set("TutorialQuickVideoRecording", true)
						}
					}
					// block touch event
					ui.setOnTouchListener { _, _ -> true }

					// show tutorial container
					Log.d(TAG, "showQuickVideoRecordingTutorial() - Show tutorial UI")
					show(it)
					if (tutorialDisableCUIHandle.isInvalid()) {
						tutorialDisableCUIHandle = onePlusCamera.disableCaptureUI("showTutorialUI")
					}
				}
			}
		}
	}

	@AccessOnDependencyThread
	private fun startDraggingZoomValue() {
		// Starts periodic zoom updates once per drag, disabling the zoom gesture meanwhile;
		// interval 30 ms by default.
		if (isDraggingZoomValueStarted) return
		Log.d(TAG, "startDraggingZoomValue()")
		isDraggingZoomValueStarted = true
		disableZoomGestureWhenDraggingHandle = zoomGestureControl?.disable() ?: Handle.INVALID
		updateDraggingZoomValueOperation.schedule(FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL.getLong(30L))
	}

	@AccessOnDependencyThread
	internal fun startQuickVideoRecording(): Boolean {
		// Calling again while a recording handle is valid succeeds without starting another.
		if (quickVideoRecordingCaptureHandle.isValid()) {
			Log.d(TAG, "startQuickVideoRecording() - Already started")
			return true
		}
		Log.d(TAG, "startQuickVideoRecording()")

		val currentCamera = camera?.asInterface<ZoomCamera>()
		// The switcher's tele zoom is the top of the optical range, or 2.0 without optical zoom.
		quickVideoRecordingZoomSwitcher?.teleZoom = if (currentCamera?.hasOpticalZoom == true) {
			currentCamera.opticalZoomRange?.upper ?: 2.0f
		} else {
			2.0f
		}

		// The result reports whether the controller returned a valid handle.
		quickVideoRecordingCaptureHandle = videoCaptureController.start(VideoCaptureController.CaptureParams())
		return quickVideoRecordingCaptureHandle.isValid()
	}

	@AccessOnDependencyThread
	internal fun stopDraggingZoomValue() {
		// Stops the periodic zoom updates and gives the zoom gesture back, once per drag.
		if (!isDraggingZoomValueStarted) return
		Log.d(TAG, "stopDraggingZoomValue()")
		isDraggingZoomValueStarted = false
		disableZoomGestureWhenDraggingHandle = disableZoomGestureWhenDraggingHandle.close()
		updateDraggingZoomValueOperation.cancel()
	}

	@AccessOnDependencyThread
	internal fun stopQuickVideoRecording() {
		// Ends quick video recording and resets its UI. If the drag ends over the lock icon,
		// recording continues in lock mode: the method returns early, leaving the triggered flag
		// set, and the stroke animation clears the stopping flag.
		if (!isQuickVideoRecordingTriggered || isQuickVideoRecordingStopping)
			return
		isQuickVideoRecordingStopping = true

		Log.d(TAG, "stopQuickVideoRecording()")

		// The first stop that used zoom-capable, non-hardware quick video marks the ripple
		// tutorial as shown and hides the tutorial visuals.
		if (!settings.getBoolean("TutorialQuickVideoRecordingRipple") && !isQuickVideoRecordingTriggeredByHwButton && !isQuickVideoZoomNotSupported()) {
			settings.set("TutorialQuickVideoRecordingRipple", true)
			scheduleUpdateUI(786432L)
			Log.d(TAG, "stopQuickVideoRecording() - already set quick video recording ripple")
		}
		if (isCapturingVideo && !isQuickVideoRecordingTriggeredByHwButton) {
			captureBar?.let { captureBar ->

				val lockIconRect: Rect? = quickVideoRecordingLockIcon?.run {
					quickVideoRecordingLockIconOffset?.let { lockIconOffset -> Rect(lockIconOffset.x, lockIconOffset.y, lockIconOffset.x + width, lockIconOffset.y + height) }
				}
				// The lock rectangle is built from the cached unrotated offset and the icon size,
				// then compared with the primary button's icon area.
				if (intersectCheck(lockIconRect, captureBar.get(CaptureBar.PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT))) {
					// Update stroke UI with animation and finish in end action
					quickVideoRecordingLockIconStroke?.let {
						it.animate().scaleX(1.0f).scaleY(1.0f)
								.setDuration(FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION.getLong())
								.setInterpolator(INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION)
								.withEndAction {
									isQuickVideoRecordingStopping = false
								}
								.start()
					}

					return
				}

				// When the drag ended outside the lock icon, the snap handle closes before the UI
				// refresh.
				primaryButtonIconSnapHandle.close()
				scheduleUpdateUI(106496L)
			}
		} else {
			scheduleUpdateUI(106496L)
		}

		// Leaving lock mode also stops the record drawable.
		if (quickVideoRecordingLockModeHandle.isValid()) {
			quickVideoRecordingLockModeHandle = quickVideoRecordingLockModeHandle.close()
			quickVideoRecordingVideoRecordDrawable?.stop(false)
		}
		// reset state
		Log.d(TAG, "stopQuickVideoRecording() - resetting")
		// From here on the triggered state is cleared and every quick video handle is released, so
		// later drags start from a clean state.
		isQuickVideoRecordingTriggered = false
		quickVideoRecordingBackgroundDrawable.startQuickVideoScaleDown()
		// The background closes only after the scale-down duration, letting the animation finish.
		closeQuickVideoRecordingBackgroundOperation.schedule(FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION.getLong())
		captureBarPrimaryButtonIconHandle.close()
		disableVibratorHandle.close()
		isQuickVideoRecordingTriggeredByHwButton = false
		pauseResumeVideoButtonDisableHandle.close()
		primaryButtonCurrentDragX = 0f
		primaryButtonCurrentDragY = 0f
		primaryButtonDraggingHandle.close()
		primaryButtonIconSnapHandle = primaryButtonIconSnapHandle.close(3)
		primaryButtonIconSnapAndLockHandle = primaryButtonIconSnapAndLockHandle.close(4)
		quickVideoRecordingCaptureHandle?.close()
		quickVideoRecordingCaptureHandle = null
		quickVideoRecordingIconDrawable?.switchToNormalState()
		secondaryButtonDisableHandle.close()
		disableFlashHandle.close()
		scheduleUpdateUI(1536L)

		// The guard is cleared last, after all handles are closed.
		isQuickVideoRecordingStopping = false
	}

	/**
	 * Switch between front wide angle and front ultra wide camera based on rotation
	 */
	@AccessOnDependencyThread
	internal fun switchBetweenFrontCamerasByRotation() {
		// Calling this with the rotation feature off throws IllegalAccessException;
		// onRotationChanged schedules it only when the feature is on.
		if (FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isFalse) throw IllegalAccessException("Should only access the function with switching UW by rotation purpose")
		val currentCamera = camera?: return
		if (isEnteringOrEntered && !currentCamera.isNotFrontCamera && isFrontCameraAutoSwitchEnabledByRotation) {
			val cameraList = selectedCameras[CameraInfo.LensFacing.FRONT]?: return
			// Landscape moves to the WIDE front camera and portrait to the DEFAULT one. It returns
			// if already there or if the facing has no such camera.
			val targetCamera: Camera = if (rotation.isLandscape) {
				if (currentCamera.lensType == CameraInfo.LensType.WIDE) return
				cameraList.find { it.lensType == CameraInfo.LensType.WIDE }
			} else {
				if (currentCamera.lensType == CameraInfo.LensType.DEFAULT) return
				cameraList.find { it.lensType == CameraInfo.LensType.DEFAULT }
			}?: return

			Log.d(TAG, "switchBetweenFrontCameras() - Switch to camera $targetCamera")

			// The ultra-wide flag is taken from the front switcher's selected item, with a missing
			// item treated as 1.0, before invalidateCamera reselects.
			useFrontUltraWide = (frontCameraZoomSwitcher?.selectedItem?.targetZoom
					?: 1.0f).isCloseTo(1.0f, 0.001f)

			invalidateCamera()
		}
	}

    /**
     * Turns full-size picture on or off for the given camera and shows a toast. Turning it on
     * disables macro and quick snapshot first; turning it off re-enables quick snapshot. The
     * switchers are then refreshed.
     */
    @AccessOnDependencyThread
    internal fun toggleFullSizePicture(fullSizePictureCamera: FullPictureSizeCamera) {
        // cancel previous hint
        fullSizePictureToastHandle = fullSizePictureToastHandle.close()

        // toggle according to the state of the current full size picture camera
        if (!isSimpleFeatureCameraEnabled(this.fullSizePictureCamera)) {
            // disable conflict features
            disableMacro()
            disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
            // enable feature
            enableFullSizePicture(fullSizePictureCamera);

            // show hint
            val sizeInMp = this.fullSizePictureCamera?.supportedPictureSizes
                ?.maxWithOrNull(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1000000f).roundToInt() }
            // The enabled toast uses the 64 MP text when the largest size rounds to 64 megapixels.
            var stringResId = R.string.full_size_picutre_enabled_hint
            if (sizeInMp == 64)
                stringResId = R.string.full_size_picutre_enabled_hint_64mp
            fullSizePictureToastHandle = onePlusCamera.showToast(getString(stringResId))
        } else { // Photo Normal
            // disable feature
            disableFullSizePicture()
            enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)

            // show hint
            val sizeInMp = camera?.pictureSizes
                ?.maxWithOrNull(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1000000f).roundToInt() }
            var stringResId = R.string.full_size_picutre_disabled_hint
            if (sizeInMp == 16)
                stringResId = R.string.full_size_picutre_disabled_hint_64mp
            fullSizePictureToastHandle = onePlusCamera.showToast(getString(stringResId))
        }

        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
    }

    /**
     * Pauses the macro suggestion, then turns macro on (after disabling quick snapshot and
     * full-size picture) or off (re-enabling quick snapshot).
     */
    @AccessOnDependencyThread
    private fun toggleMacro() {
        // pause macro suggestion
        macroSuggestionCamera?.let { macroSuggestionCamera ->
            macroSuggestionPausedHandle = macroSuggestionCamera.pauseSuggestion()
        }
        if (!isSimpleFeatureCameraEnabled(macroCamera)) {
            // disable conflict features
            disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
            disableFullSizePicture()
            // enable feature
            enableMacro()
        } else {
            // disable feature
            disableMacro()
            enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
        }
    }

    @AccessOnDependencyThread
    private fun updateAutoMacroFromSettings() {
        // Auto macro is reloaded only while the mode is active and a macro camera exists.
        if (!isEnteringOrEntered)
            return
        if (macroCamera == null)
            return
        isAutoMacroEnabled = settings.getBoolean(settingsKeyIsAutoMacroEnabled, true)
    }

    @AccessOnDependencyThread
    private fun updateCameraSwitcherVisibility() {
        // The camera switcher is disabled while infrared or mono is on, and while macro is on
        // unless the macro suggestion handle is still valid.
        isCameraSwitcherEnabled = !isSimpleFeatureCameraEnabled(infraredCamera)
                    && !isSimpleFeatureCameraEnabled(monoCamera)
                    && (!isSimpleFeatureCameraEnabled(macroCamera) || macroSuggestionHandle.isValid())
    }

    @AccessOnDependencyThread
    private fun updateDraggingZoomValue() {
        // update for dragging zoom
        if (!isEnteringOrEntered) {
            return
        }

        if (primaryButtonCurrentDragX >= 0 && primaryButtonCurrentDragX < primaryButtonPreviousDragX) {
            primaryButtonPreviousDragX = primaryButtonCurrentDragX
        } else if (primaryButtonCurrentDragX < 0 && primaryButtonCurrentDragX > primaryButtonPreviousDragX) {
            primaryButtonPreviousDragX = primaryButtonCurrentDragX
        } else {
            zoomControl?.zoomAdapter?.let { zoomAdapter ->
                // get step factor
                val defaultStep = if (zoomAdapter.zoom > 0.9) {
                    FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_WIDE_STEP_FACTOR.getFloat(0.1f)
                } else {
                    FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_ULTRA_WIDE_STEP_FACTOR.getFloat(0.1f)
                }
                // get next zoom value according to drag direction
                val newZoomValue = when {
                    // Outward movement steps the zoom. Holding still beyond ±0.9 keeps stepping
                    // each tick: at X 0.95 from zoom 1.0 with step 0.1, the zoom rises by 0.1 per
                    // tick, while holding at 0.5 changes nothing.
                    primaryButtonCurrentDragX > primaryButtonPreviousDragX -> zoomAdapter.zoom + defaultStep
                    primaryButtonCurrentDragX < primaryButtonPreviousDragX -> zoomAdapter.zoom - defaultStep
                    Math.signum(primaryButtonCurrentDragX) == 1f && primaryButtonPreviousDragX >= 0.9F -> zoomAdapter.zoom + defaultStep
                    Math.signum(primaryButtonCurrentDragX) == -1f && primaryButtonPreviousDragX <= -0.9f -> zoomAdapter.zoom - defaultStep
                    else -> zoomAdapter.zoom
                }
                // update zoom adapter
                zoomAdapter.zoom = newZoomValue

                // update quick video recording zoom switcher
                quickVideoRecordingZoomSwitcher?.let { zoomSwitcher ->
                    // update displayed zoom
                    quickVideoRecordingZoomSwitcherItem.displayedZoom = zoomAdapter.zoom
                    // invalid quick video recording zoom item
                    zoomSwitcher.invalidateItem(quickVideoRecordingZoomSwitcherItem)
                }

                // update previous drag x
                primaryButtonPreviousDragX = primaryButtonCurrentDragX

                Log.d(TAG, "updateDraggingZoomValue - Current zoomValue ${zoomAdapter.zoom}")
            }
        }

        // schedule next update
        updateDraggingZoomValueOperation.schedule(FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL.getLong(
            30L))
    }

    /**
     * Refills the full-size switcher. Without a multi-lens full-size camera, each camera gets an
     * item at 1/fovRatio against the facing's reference camera. With one, the items come from that
     * camera's own discrete factors. The rotation is then applied without animation.
     */
    @AccessOnDependencyThread
    private fun updateFullSizePictureSwitcher() {
        var compatCamera: Camera? = null
        val camera = camera
        val lensFacing = camera?.lensFacing
        // clear old items
        fullSizePictureSwitcher?.clearItems()
        // update new items
        fullSizePictureSwitcher?.let { switcher ->
            // list all full size picture supported cameras
            val definedCameras = fullSizePictureCameras[lensFacing]?.toList() ?: emptyList()
            if (definedCameras.isNotEmpty()) {
                // find out the first camera as a reference
                compatCamera = selectedCameras[lensFacing]?.first()
                // last camera with multiple lenses, if any
                val fullSizePictCompatFrontCamera = definedCameras.lastOrNull { it.lensType == CameraInfo.LensType.MULTIPLE }
                // create switcher item from defined cameras
                if (compatCamera != null) {
                    if (fullSizePictCompatFrontCamera == null) {
                        supportedDiscreteZoomFactors.clear()
                        // create switcher's items
                        var drawable : Drawable?
                        var zoomUpdatedFactor : Float
                        // Cameras are walked from last to first, and only DEFAULT, WIDE and TELE
                        // lenses get an item.
                        for (i in (definedCameras.size - 1) downTo 0) {
                            var strId: Int? = null
                            val typeTemp: CameraInfo.LensType = definedCameras[i].lensType
                            when (typeTemp) {
                                CameraInfo.LensType.DEFAULT -> {
                                    strId = R.id.zoom_control_switcher_item_default
                                    drawable = getDrawable(R.drawable.zoom_switcher_item_default_icon)
                                }
                                CameraInfo.LensType.WIDE -> {
                                    strId = R.id.zoom_control_switcher_item_wide
                                    drawable = getDrawable(R.drawable.zoom_switcher_item_wide_icon)
                                }
                                CameraInfo.LensType.TELE -> {
                                    strId = R.id.zoom_control_switcher_item_tele
                                    drawable = getDrawable(R.drawable.zoom_switcher_item_tele_icon)
                                }
                                else -> {
                                    drawable = null
                                }
                            }

                            // update slot factor
                            if (drawable != null) {
                                // For example, a fovRatio of 1.6 gives a factor of 0.625, which is
                                // both the switcher target and a supported discrete factor.
                                zoomUpdatedFactor = (definedCameras[i]).calculateFovRatio(compatCamera!!)
                                val supportedDiscreteZoomFactors = supportedDiscreteZoomFactors
                                supportedDiscreteZoomFactors.add(1f / zoomUpdatedFactor)
                                switcher.addItem(ZoomSwitcherItem(1f / zoomUpdatedFactor, 1f / zoomUpdatedFactor, drawable, null, strId))
                            }
                        }
                    } else {
                        // add the multiple lens camera's factors into the slots directly
                        for (camera_temp in definedCameras) {
                            if (fullSizePictCompatFrontCamera == camera_temp) {
                                val factorsBackWide = camera_temp.supportedDiscreteZoomFactors
                                for (factorWide in factorsBackWide) {
                                    // Factors below 1 get the wide icon, factors within 0.0001 of
                                    // 1 the default icon, and factors above 1 the tele icon.
                                    val zoomF = factorWide.toFloat()
                                    // add wide-angle slot
                                    if (zoomF < 1f) {
                                        switcher.addItem(
                                            ZoomSwitcherItem(
                                                zoomF,
                                                zoomF,
                                                getDrawable(R.drawable.zoom_switcher_item_wide_icon),
                                                null,
                                                R.id.zoom_control_switcher_item_wide
                                            )
                                        )
                                    } else if (zoomF.isCloseTo(1f, 0.0001f)) {
                                        // add default slot
                                        switcher.addItem(
                                            ZoomSwitcherItem(
                                                1f,
                                                1f,
                                                getDrawable(R.drawable.zoom_switcher_item_default_icon),
                                                null,
                                                R.id.zoom_control_switcher_item_default
                                            )
                                        )
                                    } else if (zoomF > 1f) {
                                        // add tele slot
                                        switcher.addItem(
                                            ZoomSwitcherItem(
                                                zoomF,
                                                zoomF,
                                                getDrawable(R.drawable.zoom_switcher_item_tele_icon),
                                                null,
                                                R.id.zoom_control_switcher_item_tele
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    //Update rotation
                    fullSizePictureSwitcher?.onRotationChanged(onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation, 0L)
                }
            }
        }
    }

    /**
     * Refills the front zoom switcher when more than one front camera is kept. Each camera's
     * factor is 1/fovRatio against the first camera in the set; below 1 gets the wide icon,
     * otherwise the default icon.
     */
    @AccessOnDependencyThread
    private fun updateMultiSingleCamerasZoomSwitcher() {
        val camera = camera
        val lensFacing = camera?.lensFacing
        // check front camera
        if (lensFacing == CameraInfo.LensFacing.FRONT) {
                frontCameraZoomSwitcher?.let { zoomSwitcher ->
                    // get all cameras
                    var cameras = selectedCameras[lensFacing]
                    // prepare switcher items
                    if (cameras == null) cameras = HashSet()
                    zoomSwitcher.clearItems()

                    if (cameras.size > 1) {
                        supportedDiscreteZoomFactors.clear()
                        // get the LensType.DEFAULT drawable
                        val drawableDefaultTemp: Drawable = getDrawable(R.drawable.zoom_switcher_item_default_front_icon)
                        // get the LensType.WIDE drawable
                        val drawableWideTemp: Drawable =
                            getDrawable(R.drawable.zoom_switcher_item_wide_front_icon)
                        // first camera as reference
                        val referenceCamera = cameras.first()
                        for (cameraTemp in cameras) {
                            // The factor is recorded both in supportedDiscreteZoomFactors and as
                            // the item's target.
                            val slotFactor = 1.0f / cameraTemp.calculateFovRatio(referenceCamera)
                            supportedDiscreteZoomFactors.add(slotFactor)
                            if (slotFactor < 1f) {
                                // add wide slot
                                zoomSwitcher.addItem(
                                    ZoomSwitcherItem(
                                        slotFactor, slotFactor, drawableWideTemp, drawableWideTemp.mutate(),
                                        R.id.zoom_control_switcher_item_wide
                                    )
                                )
                            } else {
                                // add default slot
                                zoomSwitcher.addItem(
                                    ZoomSwitcherItem(
                                        slotFactor, slotFactor, drawableDefaultTemp, drawableDefaultTemp.mutate(),
                                        R.id.zoom_control_switcher_item_default
                                    )
                                )
                            }
                        }
                        //Update rotation
                        val value = onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION)
                        zoomSwitcher.onRotationChanged(value, rotation, 0L)
                    }
                }
        }
    }

    /**
     * Loads the flash mode from settings and sets HDR to AUTO when the HDR key is true (the
     * default) or OFF otherwise. Runs only while the mode is active; flash is set only when both
     * the mode and the flash interface exist.
     */
    @AccessOnDependencyThread
    private fun updateHdrFromSettings() {
        if (!isEnteringOrEntered) return
        
        val camera = this.camera
        var flashMode: FlashCamera.Mode? = null
        
        if (camera != null) {
            flashMode = onLoadFlashCameraModeFromSettings(camera)
            
            val hdrCamera = camera.asInterface(HdrCamera::class.java)
            hdrCamera?.setMode(if (settings.getBoolean(settingsKeyIsHdrEnabled, true)) HdrCamera.Mode.AUTO else HdrCamera.Mode.OFF)
            
            val flashCamera = camera.asInterface(FlashCamera::class.java)
            if (flashCamera != null && flashMode != null) {
                flashCamera.mode = flashMode
            }
        }
    }

    /**
     * Reads the public long-press setting as the base enum, defaulting to QUICK_VIDEO. It mirrors
     * the value into the private "LongPressBehavior" key and the field with this class's enum, and
     * maps any other value to NONE.
     */
    @AccessOnDependencyThread
    private fun updateLongPressBehaviorFromSettings() {
        if (!isEnteringOrEntered) return
        
        val behavior = settings.getEnum(settingsKeyLongPressBehavior, AbstractPhotoCaptureMode.LongPressBehavior::class.java, AbstractPhotoCaptureMode.LongPressBehavior.QUICK_VIDEO)
        when (behavior) {
            AbstractPhotoCaptureMode.LongPressBehavior.BURST_PHOTO -> {
                settings.set("LongPressBehavior", LongPressBehavior.BURST_PHOTO)
                longPressBehavior = LongPressBehavior.BURST_PHOTO
                return
            }
            AbstractPhotoCaptureMode.LongPressBehavior.QUICK_VIDEO -> {
                settings.set("LongPressBehavior", LongPressBehavior.QUICK_VIDEO)
                longPressBehavior = LongPressBehavior.QUICK_VIDEO
                return
            }
            else -> {
                settings.set("LongPressBehavior", LongPressBehavior.NONE)
                longPressBehavior = LongPressBehavior.NONE
            }
        }
    }

    /**
     * Scales the primary button icon once; the handle stays until the drag returns above -0.7.
     */
    @AccessOnDependencyThread
    private fun updatePrimaryButtonIconScaleSize() {
        val captureBar = this.captureBar
        if (captureBar != null && primaryButtonIconScaleHandle.isInvalid()) {
            primaryButtonIconScaleHandle = captureBar.setPrimaryButtonIconScaleSize(
                FEATURE_QUICK_VIDEO_RECORDING_PRIMARY_BUTTON_SCALE_FACTOR.getFloat(0.5f))
        }
    }

    /**
     * Reacts to each drag change in quick video mode, unless recording is locked or stopping. It
     * switches the icon and lock visuals by vertical thresholds, starts or stops drag zoom by
     * horizontal position, and marks the lock icon as selected when it overlaps the primary
     * button.
     */
    @AccessOnDependencyThread
    private fun updateQuickVideoElementsBehaviour() {
        if (longPressBehavior == LongPressBehavior.QUICK_VIDEO && 
            !quickVideoRecordingLockModeHandle.isValid() && 
            !isQuickVideoRecordingStopping) {
            
            val dragY = primaryButtonCurrentDragY
            var isDraggingZoom = false
            
            // Above -0.7 the normal state returns (unless snap and lock is held). The stroke
            // updates now and the dividers after half the transition, and horizontal zoom is
            // allowed.
            if (dragY > -0.7f) {
                if (primaryButtonIconSnapAndLockHandle.isInvalid()) {
                    quickVideoRecordingIconDrawable?.switchToNormalState()
                    scheduleUpdateUI(UI_UPDATE_FLAG_LOCK_ICON_STROKE_VISIBILITY)
                    dispatcher.post(FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION.getLong() / 2) {
                        scheduleUpdateUI(UI_UPDATE_FLAG_DIVIDER_VIEWS_VISIBILITY)
                    }
                    
                    if (primaryButtonIconScaleHandle.isValid()) {
                        primaryButtonIconScaleHandle = primaryButtonIconScaleHandle.close()
                    }
                }
                isDraggingZoom = true
            } else if (dragY <= -1.0f) {
                // At or below -1.0 the dragged state shows once; between -1.0 and -0.7 nothing
                // changes, which avoids flicker.
                if (primaryButtonIconSnapAndLockHandle.isInvalid()) {
                    quickVideoRecordingIconDrawable?.switchToDraggedState()
                    scheduleUpdateUI(73728L)
                }
                if (OOSVersion.current == OOSVersion.OOS_11) {
                    scheduleUpdateUI(UI_UPDATE_FLAG_SCALE_PRIMARY_BUTTON_ICON)
                }
            }
            
            val dragX = primaryButtonCurrentDragX
            // Any horizontal drag past ±0.2 marks the ripple tutorial as shown the first time.
            if ((dragX > 0.2f || dragX < -0.2f) && 
                !settings.getBoolean("TutorialQuickVideoRecordingRipple")) {
                val tag = TAG
                Log.d(tag, "updateQuickVideoElementsBehaviour() Hiding tutorial UI in portrait")
                settings.set("TutorialQuickVideoRecordingRipple", true)
                scheduleUpdateUI(786432L)
            }
            
            if (isDraggingZoom) {
                val zoomStart = FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_PROGRESS_START.getFloat(0.3f)
                // With the default dead zone of 0.3, X = 0.25 stops zoom and X = 0.35 starts it.
                if (Math.abs(primaryButtonCurrentDragX) > zoomStart) {
                    startDraggingZoomValue()
                } else {
                    val tag2 = TAG
                    Log.d(tag2, "updateQuickVideoElementsBehaviour() - In dead zone")
                    stopDraggingZoomValue()
                }
            } else {
                stopDraggingZoomValue()
            }
            
            if (quickVideoRecordingLockModeHandle.isInvalid()) {
                val lockIcon = quickVideoRecordingLockIcon
                val lockOffset = lockIcon?.let { quickVideoRecordingLockIconOffset }
                var lockRect: Rect? = null
                
                if (lockIcon != null && lockOffset != null) {
                    lockRect = Rect(lockOffset.x, lockOffset.y, 
                        lockOffset.x + lockIcon.width, lockOffset.y + lockIcon.height)
                }
                
                val selectedLockIcon = quickVideoRecordingLockIcon
                if (selectedLockIcon != null) {
                    // The lock icon is selected when it overlaps the button, and the recording
                    // handle's extras carry that flag as "IsQuickVideoCaptureLocked".
                    selectedLockIcon.isSelected = intersectCheck(lockRect, captureBar?.get(CaptureBar.PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT))
                    
                    val captureHandle = quickVideoRecordingCaptureHandle
                    if (captureHandle != null) {
                        val extras = captureHandle.extras
                        if (extras != null) {
                            extras.putBoolean("IsQuickVideoCaptureLocked", selectedLockIcon.isSelected)
                        }
                    }
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateQuickVideoZoomSwitcher() {
        // In quick video mode, shows the adapter's zoom (1.0 without a control or adapter) on the
        // single item and applies the rotation without animation.
        if (longPressBehavior == LongPressBehavior.QUICK_VIDEO) {
            val zoomSwitcher = quickVideoRecordingZoomSwitcher
            if (zoomSwitcher != null) {
                val item = quickVideoRecordingZoomSwitcherItem
                val zoomControl = this.zoomControl
                val zoomAdapter = zoomControl?.zoomAdapter
                
                val zoom = if (zoomControl != null && zoomAdapter != null) {
                    zoomAdapter.zoom
                } else {
                    1.0f
                }
                
                item.displayedZoom = zoom
                zoomSwitcher.invalidateItem(quickVideoRecordingZoomSwitcherItem)
            }
            
            val zoomSwitcher2 = quickVideoRecordingZoomSwitcher
            if (zoomSwitcher2 != null) {
                zoomSwitcher2.onRotationChanged(onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION) as Rotation, rotation, 0.toLong())
            }
        }
    }

    /**
     * Selects the switcher item that matches the current camera. On the back, the full-size item
     * equals zoom divided by the FOV ratio within 0.0001: for example, zoom 1.0 with a ratio of
     * 1.6 gives 0.625. On the front with several cameras, a WIDE lens picks an item away from 1x.
     */
    @AccessOnDependencyThread
    private fun updateSelectedSwitcherItem() {
        val camera = this.camera
        if (camera != null) {
            val cameraSet = selectedCameras.get(camera.lensFacing)
            if (cameraSet != null) {
                if (camera.isBackCamera) {
                    val firstCamera = cameraSet.firstOrNull()
                    if (firstCamera != null) {
                        val fullSizeCamera = camera.asInterface(FullPictureSizeCamera::class.java)
                        if (fullSizeCamera != null) {
                            val fovRatio = fullSizeCamera.calculateFovRatio(firstCamera)
                            val switcher = fullSizePictureSwitcher
                            if (switcher != null) {
                                val matchingItem = switcher.items?.firstOrNull { 
                                    Math.abs(it.targetZoom - (fullSizeCamera.zoom / fovRatio)) <= 1.0E-4f 
                                }
                                // With no match, selectItem receives null.
                                switcher.selectItem(matchingItem)
                            }
                        }
                    }
                } else if (cameraSet.size > 1) {
                    val isWideLens = camera.lensType == CameraInfo.LensType.WIDE
                    val switcher = frontCameraZoomSwitcher
                    if (switcher != null) {
                        // A wide lens selects an item away from 1x, any other lens the 1x item
                        val matchingItem = switcher.items?.firstOrNull {
                            it.targetZoom.isCloseTo(1.0f, 0.001f).let { isClose -> if (isClose) !isWideLens else isWideLens }
                        }
                        switcher.selectItem(matchingItem)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the items of whichever switcher applies: full-size picture first, multi-lens quick
     * video next, front cameras otherwise. Then it schedules the selection update.
     */
    @AccessOnDependencyThread
    private fun updateSwitcherItems() {
        if (isSimpleFeatureCameraEnabled(fullSizePictureCamera)) {
            updateFullSizePictureSwitcher()
        } else if (camera?.isMultiLenses == true) {
            if (isQuickVideoRecordingTriggered) {
                updateQuickVideoZoomSwitcher()
            }
        } else {
            updateMultiSingleCamerasZoomSwitcher()
        }
        scheduleUpdateUI(UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM)
    }

    /**
     * Builder to create [PhotoCaptureMode]
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, PhotoCaptureMode::class) {
        /**
         * The mode is not created in the service video start mode, so the builder returns null
         * there.
         */
        override fun create(cameraActivity: CameraActivity): Component? {
            if (cameraActivity.startMode != OnePlusCamera.StartMode.SERVICE_VIDEO)
                return PhotoCaptureMode(cameraActivity)
            return null
        }
    }

    /** Full size picture action item. */
    internal inner class FullSizePictureActionItem(val onePlusCamera: OnePlusCamera, val contentDescription: Int? = null) : SimpleActionItemGroup<Any?>(onePlusCamera.context, null, R.id.photo_full_size_picture_action_item) {
        /**
         * Action item group for full-size picture. Its icon and sub-item selection follow
         * isFullSizePictureEnabled and the megapixel count of the cameras involved.
         */
        @ThreadSafe
        override var defaultItem: ActionItem<Any?>? = null

        /** Enable or disable full size picture. */
        @AccessOnDependencyThread
        var isFullSizePictureEnabled: Boolean = false
            set(v) {
                // Setting the same value does nothing. Otherwise the content description becomes
                // the label followed by on or off, and the icon is invalidated.
                if (field == v) {
                    return
                }
                field = v
                contentDescription?.let { setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, "${onePlusCamera.context.getString(it)} ${if (v) onePlusCamera.context.getString(R.string.on) else onePlusCamera.context.getString(R.string.off)}") }
                raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
            }

        /** Operation for updating select item. */
        private val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, ::updateSelection)

        /**
         * A disabled icon is chosen by the target full-size camera's megapixels. An enabled one
         * uses the full-size camera's megapixels (64 or 48) or the normal camera's (16 or 12), and
         * any other count gives EmptyDrawable.
         */
        @AccessOnDependencyThread
        override fun loadIcon(flags: Int): Drawable {
            if (!this.isIconEnabled) {
                val pictureSizeMp = decideTargetFullSizePictureCamera()?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                return when (pictureSizeMp) {
                    64 -> context.getDrawable(R.drawable.icon_photo_16mp_disabled)
                    48 -> context.getDrawable(R.drawable.icon_photo_12mp_disabled)
                    else -> context.getDrawable(R.drawable.icon_photo_12mp_disabled)
                } ?: EmptyDrawable()
            }

            return if (isFullSizePictureEnabled) {
                val pictureSizeMp = fullSizePictureCamera?.supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                when (pictureSizeMp) {
                    64 -> context.getDrawable(R.drawable.icon_photo_64mp)
                    48 -> context.getDrawable(R.drawable.icon_photo_48mp)
                    else -> EmptyDrawable()
                } ?: EmptyDrawable()
            } else {
                val pictureSizeMp = camera?.pictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                when (pictureSizeMp) {
                    16 -> context.getDrawable(R.drawable.icon_photo_16mp)
                    12 -> context.getDrawable(R.drawable.icon_photo_12mp)
                    else -> EmptyDrawable()
                } ?: EmptyDrawable()
            }
        }

        /** Update selection states. */
        @AccessOnDependencyThread
        private fun updateSelection() {
            // With full-size picture on, the 48 and 64 sub-items are selected; with it off, the 12
            // and 16 ones. A sub-item's icon stays enabled if the group is enabled or the sub-item
            // is selected.
            for (subItem in items) {
                subItem.isSelected = if(isFullSizePictureEnabled && (subItem.data == 48 || subItem.data == 64)) true else if(!isFullSizePictureEnabled && (subItem.data == 12 || subItem.data == 16)) true else false
                subItem.isIconEnabled = this.isIconEnabled || subItem.isSelected
            }
            raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }

        /** Sub item of full size picture action item group. */
        inner class SubItem(val pictureSize: Int ) : SimpleActionItem<Int>(this@FullSizePictureActionItem.onePlusCamera.context, pictureSize, null) {

            /**
             * Unknown sizes fall back to the 12 MP view id.
             */
            override val viewId : Int? get() = run{
                when(pictureSize){
                    16 -> R.id.photo_full_size_picture_action_sub_item_16mp
                    12 -> R.id.photo_full_size_picture_action_sub_item_12mp
                    64 -> R.id.photo_full_size_picture_action_sub_item_64mp
                    48 -> R.id.photo_full_size_picture_action_sub_item_48mp
                    else -> R.id.photo_full_size_picture_action_sub_item_12mp
                }
            }

            /**
             * Load icon.
             *
             * @param flags Icon loading flags.
             * @return Loaded icon.
             */
            override fun loadIcon(flags: Int): Drawable = run {
                // Flag bit 1 picks the icon with a background, while its absence picks the
                // no-background variant.
                when (pictureSize) {
                    16 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_16mp_no_background)
                        else
                            context.getDrawable(R.drawable.icon_sub_panel_photo_16mp)
                    }
                    12 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_12mp_no_background)
                        else
                            context.getDrawable(R.drawable.icon_sub_panel_photo_12mp)
                    }
                    64 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_64mp_no_background)
                        else {
                            if (this@FullSizePictureActionItem.isIconEnabled)
                                context.getDrawable(R.drawable.icon_sub_panel_photo_64mp)
                            else context.getDrawable(R.drawable.icon_sub_panel_photo_64mp)
                        }
                    }
                    48 -> {
                        if ((flags and 1) == 0)
                            context.getDrawable(R.drawable.icon_sub_panel_photo_48mp_no_background)
                        else {
                            if (this@FullSizePictureActionItem.isIconEnabled)
                                context.getDrawable(R.drawable.icon_sub_panel_photo_48mp)
                            else context.getDrawable(R.drawable.icon_sub_panel_photo_48mp_disabled)
                        }
                    }
                    else -> EmptyDrawable()
                } ?: EmptyDrawable()
            }

            /**
             * Changing whether the icon is enabled invalidates this sub-item's icon.
             */
            @AccessOnDependencyThread
            override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
                if (key == ActionItem.PROP_IS_ICON_ENABLED) {
                    raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
                }
                return super.set(key, value)
            }
        }

        /**
         * The content description starts as off. The default item is the 12 MP sub-item. Sub-items
         * come from the first full-size camera's megapixels: 64 adds 16 and 64, 48 adds the
         * default and 48, and other counts add none. The selection update is scheduled.
         */
        init {
            contentDescription?.let { setReadOnly(ActionItem.PROP_CONTENT_DESCRIPTION, "${onePlusCamera.context.getString(it)} ${if (isFullSizePictureEnabled) onePlusCamera.context.getString(R.string.on) else onePlusCamera.context.getString(R.string.off)}") }
            defaultItem = SubItem(12) as ActionItem<Any?>
            fullSizePictureCameras[camera?.lensFacing]?.toList()?.takeIf { it.isNotEmpty() }?.let { cameras ->
                val pictureSizeMp = cameras.first().supportedPictureSizes?.maxWith(SizeComparator.DEFAULT)?.let { (it.width * it.height / 1E6f).roundToInt() }
                when(pictureSizeMp) {
                    64 -> {
                        addItem(SubItem(16))
                        addItem(SubItem(64))
                    }
                    48-> {
                        addItem(defaultItem!!)
                        addItem(SubItem(48))
                    }
                    else->{}
                }
            }
            setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(R.string.content_description_picture_format))
            updateSelectionOperation.schedule()
            setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
        }

        /**
         * Changing whether the icon is enabled reschedules the sub-item selection, because
         * sub-item icons depend on it.
         */
        @AccessOnDependencyThread
        override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
            if (key == ActionItem.PROP_IS_ICON_ENABLED) {
                updateSelectionOperation.schedule()
            }
            return super.set(key, value)
        }
    }


    /**
     * Update visibility of zoom switcher.
     */
    @AccessOnDependencyThread
    private fun updateSwitcherVisibility() {
        // update visibility of back full-size picture switcher
        fullSizePictureSwitcher?.let {
            // Sets the three switchers' visibility. The full-size switcher shows only with
            // full-size picture on, except on single-item non-multi-lens setups, during quick
            // video or during a countdown. The front switcher shows on non-back cameras outside
            // macro, countdown and video capture. The quick video switcher shows only during
            // zoomable, unlocked, non-hardware quick video.
            val visibility: Int
            if(isEnteringOrEntered && isSimpleFeatureCameraEnabled(fullSizePictureCamera)) {
                visibility = when {
                    camera?.lensType != CameraInfo.LensType.MULTIPLE
                            && fullSizePictureSwitcher?.items?.size == 1
                            -> View.GONE        // single-lens device
                // hide during quick video or count-down
                    isQuickVideoRecordingTriggered || photoCaptureController.isCountDownStarted
                            -> View.GONE
                    else -> View.VISIBLE
                }
            } else {
                visibility = View.GONE
            }
            it.visibility = visibility
        }

        // update visibility of front camera zoom switcher

        frontCameraZoomSwitcher?.let {
            val visibility: Int
            if(isEnteringOrEntered && !isSimpleFeatureCameraEnabled(macroCamera)
                    && camera?.isBackCamera != true
                    && !photoCaptureController.isCountDownStarted
                    && !videoCaptureController.isCapturing) {
                visibility = View.VISIBLE
                // reserve space on zoom control
                if (bottomHintPanelZoomCtrlReserveHandle.isInvalid())
                    // While the front switcher is visible, space is reserved in the bottom hint
                    // panel; hiding it releases the reservation.
                    bottomHintPanelZoomCtrlReserveHandle = bottomHintPanel?.reserveSpaceForZoomControl() ?: Handle.INVALID
            } else {
                visibility = View.GONE
                // release handle
                bottomHintPanelZoomCtrlReserveHandle = bottomHintPanelZoomCtrlReserveHandle.close()
            }
            it.visibility = visibility
        }

        // update visibility of quick video zoom switcher

        quickVideoRecordingZoomSwitcher?.let {

            val visibility: Int

            if (isQuickVideoRecordingTriggered && !isQuickVideoZoomNotSupported()
                    && !isQuickVideoRecordingTriggeredByHwButton
                    && quickVideoRecordingLockModeHandle.isInvalid()) {
                visibility = View.VISIBLE
                // hide zoom control
                if(zoomControlHideHandle.isInvalid()) {
                    // The zoom control is hidden while the quick video switcher shows, and the
                    // hide handle closes when it goes away.
                    zoomControlHideHandle = zoomControl?.hide(0) ?: Handle.INVALID
                }
            } else {
                visibility = View.GONE
                zoomControlHideHandle.close()
            }

            it.visibility = visibility

        }
    }

    /**
     * Update UW front camera hint
     */
    @AccessOnDependencyThread
    private fun updateUWFrontCameraHint() {
        // Opens or closes the ultra-wide selfie hint. It qualifies on a non-WIDE front camera with
        // the hint enabled and quick video idle. When rotation switching is active in landscape it
        // does not qualify. Enough faces and low enough lux (or unknown lux) schedule it open;
        // otherwise it is scheduled closed. Outside those conditions it closes at once.
        val camera = this.camera ?: return
        // check state
        if (isEnteringOrEntered && isUWFrontCameraHintEnabled
                && !camera.isNotFrontCamera
                && camera.lensType != CameraInfo.LensType.WIDE
                && (selectedCameras[CameraInfo.LensFacing.FRONT]?.size ?: 0) >= 1
                && (!FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
                    || !rotation.isLandscape
                    || !isFrontCameraAutoSwitchEnabledByRotation)
                && !isQuickVideoRecordingTriggered
                ) {
            val faceCount = faceDetectionCamera?.faces?.size ?: 0
            val luxIndex = exposureControlCamera?.luxIndex ?: Float.NaN
            if (faceCount >= FEATURE_UW_FRONT_CAMERA_HINT_FACE_THRESHOLD.getInt(1)
                    && (luxIndex.isNaN() || luxIndex <= FEATURE_UW_FRONT_CAMERA_HINT_LUX_INDEX_THRESHOLD.getFloat(250f))) {
                // create hint
                val hint = uwFrontCameraHint ?: let {
                    val newHint = UWFrontCameraHint()
                    uwFrontCameraHint = newHint
                    return@let newHint
                }
                // request to open hint
                if (uwFrontCameraHintHandle.isInvalid())
                    // The hint is added to the bottom panel once per valid handle.
                    uwFrontCameraHintHandle = bottomHintPanel?.addHint(hint) ?: Handle.INVALID
                // schedule to open
                if (!closeUWFrontCameraHintOperation.cancel()) {
                    openUWFrontCameraHintOperation.schedule(FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY.getLong())
                }
                return
            } else {
                // schedule to close hint
                if (!openUWFrontCameraHintOperation.cancel()) {
                    closeUWFrontCameraHintOperation.schedule(FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY.getLong())
                }
                return
            }
        }

        // close hint now
        openUWFrontCameraHintOperation.cancel()
        if (uwFrontCameraHint?.state != Hint.State.CLOSED)
            // The close operation is invoked directly instead of scheduled, unless the hint is
            // already closed.
            closeUWFrontCameraHintOperation()
    }

    /** Auto feature event arguments. */
    class AutoFeatureEventArgs(val autoOn: Boolean = true, val manualTurnOff: Boolean = false, val sceneType: SceneDetectionCamera.SceneType? = null) : EventArgs()
}
