package com.ixlalor.camera.capturemode

import android.view.animation.DecelerateInterpolator
import android.view.animation.PathInterpolator
import com.ixlalor.base.EventKey
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.hint.BottomHintPanel
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.util.Feature
import java.util.Comparator

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {
	// Panels
	internal var captureBar: CaptureBar? = null
	internal var filterPanel: FilterPanel? = null
	private var burstPictureCountHintPanel: HintPanel? = null
	private var bottomHintPanel: BottomHintPanel? = null

	// Cameras
	internal var exposureControlCamera: ExposureControlCamera? = null
	/**
	 * Each camera reference stays null until the matching camera interface is available. Every use
	 * must check for null first.
	 */
	private var faceDetectionCamera: FaceDetectionCamera? = null
	internal var filterCamera: FilterCamera? = null
	internal var fullSizePictureCamera: FullPictureSizeCamera? = null
	internal var blurlessCamera: BlurlessCamera? = null
	internal var hdrCamera: OPHdrCamera? = null
	internal var infraredCamera: InfraredCamera? = null

	// State
	internal var isQuickVideoRecordingTriggered: Boolean = false
	/**
	 * This flag stays true while the recording is being stopped, so that a second stop is not
	 * started.
	 */
	internal var isQuickVideoRecordingStopping = false
	/**
	 * This flag keeps track of whether the resolution change callback has been added, so that it
	 * is added only once.
	 */
	private var isQuickVideoRecordingResolutionChangeCBAdded = false
	/**
	 * This holds the primary button's default drag flag, so that it can be restored after quick
	 * video dragging has changed it.
	 */
	private var defaultPrimaryButtonDragFlag = 0

	/**
	 * This flag is true once zoom dragging has started during a quick video recording.
	 */
	private var isDraggingZoomValueStarted: Boolean = false
	internal var filterActionItem: SimpleActionItem<*>? = null
	private var fullSizePictureActionItem: FullSizePictureActionItem? = null
	private var fullSizePictureSwitcher: ZoomSwitcher? = null
	private var frontCameraZoomSwitcher: ZoomSwitcher? = null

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
		private val FEATURE_ENABLE_AUTO_NIGHT_MODE = Feature.create("PhotoCaptureMode.EnableAutoNightMode")
		private val FEATURE_ENABLE_FACE_SUPER_RESOLUTION_FRONT = Feature.create("PhotoCaptureMode.EnableFaceSuperResolution.Front")
		/**
		 * This feature and the other internal features here are reachable from the rest of the
		 * module. The private ones are read only in this class.
		 */
		internal val FEATURE_DEFAULT_LONG_PRESS_BEHAVIOR = Feature.create("PhotoCaptureMode.DefaultLongPressBehavior")
		internal val FEATURE_ENABLE_UI_FEEDBACK_FOR_LONG_EXPOSURE = Feature.create("PhotoCaptureMode.EnableUIFeedbackForLongExposure")
		private val FEATURE_FRONT_CAMERA_AUTO_SWITCHING_DELAY = Feature.create("PhotoCaptureMode.FrontCameraAutoSwitchingDelay")
		internal val FEATURE_HIDE_THUMBNAIL_ICON_WHEN_CAPTURING_HIGH_RESOLUTION = Feature.create("PhotoCaptureMode.HideThumbnailIconWhenCapturingHighResolution")
		/**
		 * This key is named for ResolutionManager and the long press scale keys are named for
		 * CaptureBar, but they are still created in this class as features of the photo mode.
		 */
		private val FEATURE_MULTI_CAMERA_PREVIEW_CONTAINER_SIZE = Feature.create("ResolutionManager.MultiCameraPreviewContainerSize")
		private val FEATURE_PRIMARY_BUTTON_LONG_PRESS_PRIMARY_BUTTON_SCALE = Feature.create("CaptureBar.PrimaryButtonLongPressPrimaryButtonScale")
		internal val FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION = Feature.create("CaptureBar.PrimaryButtonLongPressScaleTransitionDuration")
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_PROGRESS_START = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomProgressStart")
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUpdateInterval")
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_ULTRA_WIDE_STEP_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUltraWideStepFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_WIDE_STEP_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomWideStepFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_PRIMARY_BUTTON_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingPrimaryButtonScaleFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleAnimDuration")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_END_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleEndScaleFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_START_SCALE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleStartScaleFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_RIPPLE_TRANSLATE_FACTOR = Feature.create("PhotoCaptureMode.QuickVideoRecordingRippleTranslateFactor")
		private val FEATURE_QUICK_VIDEO_RECORDING_UI_TRANSITION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingUITransitionDuration")
		/**
		 * The UI update flags are single bits that can be OR-ed together into one Long mask, so
		 * each new flag must take a bit no other flag uses. For example, 0x100L or 0x400L gives
		 * 0x500L, which marks the selected switcher item and the switcher visibility as needing an
		 * update together.
		 */
		private val FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingLockStrokeScaleAnimDuration")
		private val FEATURE_QUICK_VIDEO_RESOLUTION_CONTAINER_SIZE = Feature.create("PhotoCaptureMode.QuickVideoResolutionContainerSize")
		private val FEATURE_QUICK_VIDEO_TEXT_ANIMATION_DURATION = Feature.create("PhotoCaptureMode.QuickVideoTextAnimation.Duration")
		private val FEATURE_IS_FILTER_ENABLED = Feature.create("PhotoCaptureMode.IsFilterEnabled")
		private val FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED = Feature.create("Filter.IsNightCityAndNorthCaliforniaEnabled")
		private val FEATURE_MAX_MACRO_ZOOM = Feature.create("PhotoCaptureMode.MaxMacroZoom")
		private val FEATURE_MIN_ENABLE_MACRO_ZOOM_SENSOR_SIZE = Feature.create("PhotoCaptureMode.MinEnableMacroZoomSensorSize")
		internal val FEATURE_PROFILE_LONG_EXPOSURE_CAPTURE_DECISIONS = Feature.create("Profiling.PhotoCaptureMode.LongExposureCaptureDecisions")
		private val FEATURE_RESET_FILTER_WHEN_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenEntering.Back")
		private val FEATURE_RESET_FILTER_WHEN_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenEntering.Front")
		/**
		 * The filter and full size picture reset features come in Back and Front pairs, one for
		 * each lens facing. A check must read the member of the pair that matches the lens facing
		 * currently in use.
		 */
		private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenFirstEntering.Back")
		private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenFirstEntering.Front")
		private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Back")
		private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenSwitchingLensFacing.Front")
		private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Back")
		private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_FRONT = Feature.create("PhotoCaptureMode.ResetFilterWhenLaunchingByLauncher.Front")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenEntering.Front")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_FIRST_ENTERING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenFirstEntering.Front")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_LAUNCHING_BY_LAUNCHER_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenLaunchingByLauncher.Front")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Back")
		private val FEATURE_RESET_FULL_SIZE_PICTURE_WHEN_SWITCHING_LENS_FACING_FRONT = Feature.create("PhotoCaptureMode.ResetFullSizePictureWhenSwitchingLensFacing.Front")
		private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_ENTERING = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenEntering")
		private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_LAUNCHING_BY_LAUNCHER = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenLaunchingByLauncher")
		private val FEATURE_RESET_SCENE_ENHANCEMENT_WHEN_SWITCHING_LENS_FACING = Feature.create("PhotoCaptureMode.ResetSceneEnhancementWhenSwitchingLensFacing")
		private val FEATURE_RESET_ZOOM_WHEN_DISABLING_MACRO = Feature.create("PhotoCaptureMode.ResetZoomWhenDisablingMacro")
		private val FEATURE_SPECIAL_FILTER_FOR_INFRARED_CAMERA = Feature.create("PhotoCaptureMode.SpecialFilterForInfraredCamera")
		internal val FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING = Feature.create("PhotoCaptureMode.SyncFiltersBetweenLensFacing")
		private val FEATURE_TIME_TO_LEAVE_SPECIAL_FILTER_AFTER_PAUSING = Feature.create("PhotoCaptureMode.TimeToLeaveSpecialFilterAfterPausing")
		private val FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY = Feature.create("PhotoCaptureMode.UseFullSizeFrontCameraOnly")
		private val FEATURE_USE_MULTI_LENSES = Feature.create("PhotoCaptureMode.UseMultiLenses")
		private val FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("PhotoCaptureMode.UseMultiLensesInServiceMode")
		private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")
		private val FEATURE_UW_FRONT_CAMERA_HINT_FACE_THRESHOLD = Feature.create("PhotoCaptureMode.UWFrontCameraHintFaceThreshold")
		private val FEATURE_UW_FRONT_CAMERA_HINT_LUX_INDEX_THRESHOLD = Feature.create("PhotoCaptureMode.UWFrontCameraHintLuxIndexThreshold")
		private val FEATURE_UW_FRONT_CAMERA_HINT_OPEN_CLOSE_DELAY = Feature.create("PhotoCaptureMode.UWFrontCameraHintOpenCloseDelay")
		internal val FEATURE_UW_FRONT_CAMERA_SWITCH_WITHOUT_SHOW_HINT = Feature.create("PhotoCaptureMode.UWFrontCameraSwitchWithoutShowHint")

		// Private static fields.
		private val FILTER_ID_COMPARATOR: Comparator<String>

		/**
		 * The FILTER_ORDERING list is declared here without a value, so the companion object must
		 * assign it during initialization before any filter list is built from it.
		 */
		internal val FILTER_ORDERING: List<String>

		/**
		 * There are two path interpolators for the quick video UI transition. They are kept apart
		 * so that each one can carry its own curve.
		 */
		private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION: PathInterpolator

		private val INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION_V2: PathInterpolator

		private val INTERPOLATOR_TUTORIAL_QUICK_VIDEO: DecelerateInterpolator

		// UI update flags.
		private const val UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM = 0x100L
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
		 * This is the ID of the photo capture mode.
		 */
		const val ID = "Photo"

		// Filter item data.
		private const val FILTER_ITEM_DATA_MONO_CAMERA = "MonoCamera"
		private const val FILTER_ITEM_DATA_INFRARED_CAMERA = "InfraredCamera"

		// Settings.
		private const val SETTINGS_KEY_LONG_PRESS_BEHAVIOR = "LongPressBehavior"
		/**
		 * The legacy scene mode keys are still named so that settings saved under them can be
		 * read.
		 */
		private const val SETTINGS_KEY_LEGACY_SCENE_MODE_FRONT = "Scene.Front"
		private const val SETTINGS_KEY_LEGACY_SCENE_MODE_BACK = "Scene.Back"
		private const val SETTINGS_KEY_ENABLE_FULL_SIZE_PICTURE_FRONT = "EnableFullSizePicture.Front"
		private const val SETTINGS_KEY_ENABLE_FULL_SIZE_PICTURE_BACK = "EnableFullSizePicture.Back"
		private const val SETTINGS_KEY_FILTER_FRONT = "Filter.Front"
		private const val SETTINGS_KEY_FILTER_BACK = "Filter.Back"
		private const val SETTINGS_KEY_IS_SCENE_ENHANCEMENT_DISABLED = "PhotoCaptureMode.IsSceneEnhancementDisabled"

		/**
		 * These preference keys record which tutorials have been shown. Changing one would show
		 * that tutorial again.
		 */
		private const val PREF_TUTORIAL_QUICK_VIDEO_RECORDING_RIPPLE = "TutorialQuickVideoRecordingRipple"
		private const val PREF_TUTORIAL_QUICK_VIDEO_RECORDING = "TutorialQuickVideoRecording"
		private const val PREF_TUTORIAL_INFRARED = "TutorialInfrared"
	}
}
