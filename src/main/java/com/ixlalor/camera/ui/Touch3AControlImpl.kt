/*
 * Turns touches on the camera viewfinder into auto-exposure and auto-focus requests, and draws the
 * exposure and focus indicators and the exposure bar that follow those requests. A tap or long
 * press is mapped to a small normalized region around the touch point and sent to the exposure and
 * focus control camera interfaces, and the handles they return record what is active; a long press
 * later locks both, and a scroll moves a 0–2000 seek bar whose value is written back as exposure
 * compensation. Camera callbacks, capture and panel callbacks, and delayed operations all end in
 * scheduleUpdateUI flags, and onUpdateUI turns each flag bit into one update routine, so view
 * changes run on the dependency thread. reset3A closes every handle and is reached from timeouts,
 * zoom, camera or mode changes, preview stops and capture completion. Disable and enable calls
 * return handles whose closing undoes them, so several callers can hold the same restriction at
 * the same time.
 */
package com.ixlalor.camera.ui

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.obtainStyledDimensionPixel
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.SlowMotionCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.exposureCompensationRange
import com.ixlalor.camera.next.hardware.exposureMode
import com.ixlalor.camera.next.hardware.focusMode
import com.ixlalor.camera.next.hardware.exposureState
import com.ixlalor.camera.next.hardware.focusState
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.camera.next.hardware.targetCoordinate
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.GestureDetector.GestureResult
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.OOS11PrimaryActionPanelImpl
import com.ixlalor.camera.ui.hint.DefaultHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.drawable.ShadowDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.isFinite
import com.ixlalor.util.moveInto
import com.ixlalor.util.roundToInt
import com.ixlalor.util.setToNaN
import com.ixlalor.widget.VerticalSeekBar
import com.ixlalor.widget.ViewUtils
import java.util.ArrayList
import java.util.HashSet

/**
 * Touch 3A control, handles touch and gesture events for AE, AF, and the
 * exposure and focus indicators.
 */
@Suppress("UNCHECKED_CAST")
class Touch3AControlImpl private constructor(activity: CameraActivity) : CameraActivityComponent("Touch 3A control", activity), Touch3AControl {

	// Private class for disabling control handle.
	private inner class DisableControlHandle : Handle("Disable control handle") {
		/**
		 * Closing this handle passes it to enable, which drops it from disableHandles; touch 3A
		 * stays off while any such handle remains, because isTouch3AEnabled checks that list
		 * before anything else.
		 */
		override fun onClose(flags: Int) {
			this@Touch3AControlImpl.enable(this)
		}
	}


	// Private class for disabling 3A lock control handle.
	private inner class Disable3ALockControlHandle : Handle("Disable 3A lock control handle") {
		/**
		 * Closing runs show3ALock, which removes this handle and, once the list is empty, queues
		 * the lock icon visibility update so the AE/AF toggle can be shown again.
		 */
		override fun onClose(flags: Int) {
			this@Touch3AControlImpl.show3ALock(this)
		}
	}


	// Handle which re-enables custom exposure compensation when closed.
	private inner class DisableCustomExposureCompensationHandle : Handle("Disable custom exposure compensation handle") {
		/**
		 * Closing removes this handle from disableCustomExposureCompensationHandles; when the last
		 * one goes, the indicator-and-bar update is queued so the exposure bar can return and
		 * scrolling can change compensation again.
		 */
		override fun onClose(flags: Int) {
			enableCustomExposureCompensation(this)
		}
	}


    /**
     * Several values below also appear as literals in the methods: 0.1f ROI half sizes in the
     * createROI calls, 2000 as the seek bar max, 120 as the reset thumb level, 2.5 as the scroll
     * scale and 1000 ms in onExposureStateChanged. Keep a constant and its literal in step when
     * changing either.
     */
    companion object {
        // Constants.
        private const val AE_ROI_HALF_HEIGHT = 0.1f
        /**
         * Half sizes are in normalized preview units, so each touch ROI spans 0.2 of the preview
         * width and height, the same 0.1f that autoExposure and autoFocus pass to createROI.
         */
        private const val AE_ROI_HALF_WIDTH = 0.1f
        private const val AF_ROI_HALF_HEIGHT = 0.1f
        private const val AF_ROI_HALF_WIDTH = 0.1f
		private const val EXPOSURE_BAR_HALF_STEPS = 1000
		/**
		 * 2 × 1000 = 2000 steps, the max given to the exposure seek bar; progress 1000 is the
		 * middle, which maps to compensation progress 0.
		 */
		private const val EXPOSURE_BAR_STEPS = 2 * EXPOSURE_BAR_HALF_STEPS
        /**
         * Thumb drawable level written whenever the bar is reset; the thumb mapping in the
         * compensation callback and in onScroll spreads compensation progress over levels 0 to
         * 239.
         */
        private const val EXPOSURE_BAR_THUMB_INDEX_DEFAULT = 120
        /**
         * Scroll multiplier: onScroll multiplies the per-pixel progress by 1000 and by 2.5, so
         * with exposureProgressPerPixel = 2 / screen height a drag of 0.4 screen heights covers
         * all 2000 steps.
         */
        private const val EXPOSURE_PROGRESS_SCALE = 2.5f
        private const val SETTINGS_KEY_TUTO_DRAG_FOCAL_POINT = "TutorialDragFocalPoint"
        private const val TUTO_DISTANCE_ANIMATION_DRAG_FOCAL_POINT = 300
        private const val TUTO_SCALE_SIZE_FOR_DRAG_FOCAL_POINT_ANIMATION = 0.7f
        private const val TUTO_DURATION_ANIMATION_DRAG_FOCAL_POINT_SCALE = 400L
        private const val TUTO_DURATION_ANIMATION_TRANSLATION = 1000L
        private const val TUTO_DURATION_ANIMATION_FADE_IN_OUT = 200L
        private const val TUTO_FACTOR_DECELERATE_INTERPOLATOR = 2.0f
		/**
		 * One-second window after a touch-up or a long press in which onExposureStateChanged
		 * leaves a SEARCHING exposure state alone instead of resetting 3A.
		 */
		private const val THRESHOLD_RESET_3A_WHEN_EXPOSURE_STATE_CHANGE = 1000L

		// Exposure compensation bar value.
		private const val EXPOSURE_BAR_INACTIVE_TRANSPARENCY = 0.54f
		/**
		 * Values held by exposureBarStatus: -1 before the bar has been placed, 0 while the bar
		 * follows the exposure indicator and auto-rotates, 1 while it is pinned to a screen edge
		 * during object tracking in video mode.
		 */
		private const val EXPOSURE_BAR_STATUS_NORMAL = 0
		private const val EXPOSURE_BAR_STATUS_TRACKING = 1
		private const val EXPOSURE_BAR_STATUS_UNKNOWN = -1

		// Feature key
		private val FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET = Feature.create("Touch3AControl.AlwaysShowIndicatorsUntilReset")
		/**
		 * Tunable durations, scales and alpha are looked up through Feature at each use. Durations
		 * are read with getLong and used in milliseconds, both for animation durations and for
		 * comparisons with SystemClock.elapsedRealtime differences; a negative reset timeout turns
		 * the automatic 3A reset off.
		 */
		internal val FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION = Feature.create("Touch3AControl.ExposureIndicatorAnimationDuration")
		private val FEATURE_EXPOSURE_INDICATOR_ANIMATION_SCALE = Feature.create("Touch3AControl.ExposureIndicatorAnimationScale")
		private val FEATURE_EXPOSURE_INDICATOR_FOCUS_DELAY_DURATION = Feature.create("Touch3AControl.ExposureIndicatorFocusDelayDuration")
		private val FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.ExposureIndicatorVisibleDuration")
		internal val FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION = Feature.create("Touch3AControl.FocusIndicatorAnimationDuration")
		private val FEATURE_FOCUS_INDICATOR_ANIMATION_SCALE = Feature.create("Touch3AControl.FocusIndicatorAnimationScale")
		private val FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.FocusIndicatorVisibleDuration")
		private val FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION = Feature.create("Touch3AControl.FullExposureBarVisibleDuration")
		private val FEATURE_LOW_PROFILE_ALPHA = Feature.create("Touch3AControl.LowProfileAlpha")
		private val FEATURE_TIMEOUT_RESET_3A = Feature.create("Touch3AControl.Reset3ATimeout")
		private val FEATURE_TRACING_INDICATORS_VISIBILITY = Feature.create("Tracing.Touch3AControl.IndicatorsVisibility")

        // Interpolators.
        internal val INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR = DecelerateInterpolator(0.8f)
        /**
         * Focus and exposure indicators share the same decelerate interpolator instance.
         */
        internal val INTERPOLATOR_ANIMATE_FOCUS_INDICATOR = INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR

        // UI update flags.
		private const val UI_UPDATE_FLAG_3A_LOCK_ICON_VISIBILITY = 1L shl 12
		private const val UI_UPDATE_FLAG_EXPOSURE_BAR = 1L shl 15
        private const val UI_UPDATE_FLAG_EXPOSURE_BAR_COLOR = 1L shl 16
        private const val UI_UPDATE_FLAG_EXPOSURE_INDICATOR_AND_BAR = 1L shl 11
		private const val UI_UPDATE_FLAG_EXPOSURE_STATE_DEBUG_ITEM = 1L shl 8
		private const val UI_UPDATE_FLAG_FOCUS_INDICATOR = 1L shl 10
		private const val UI_UPDATE_FLAG_FOCUS_STATE_DEBUG_ITEM = 1L shl 9
		/**
		 * 0x800 or 0x400 = 3072, the literal passed whenever both indicators must be refreshed
		 * together.
		 */
		private const val UI_UPDATE_FLAG_INDICATORS = UI_UPDATE_FLAG_EXPOSURE_INDICATOR_AND_BAR or UI_UPDATE_FLAG_FOCUS_INDICATOR
		private const val UI_UPDATE_FLAG_REPORT_TRIGGERING_STATE = 1L shl 13
		private const val UI_UPDATE_FLAG_TUTORIAL_VISIBILITY = 1L shl 14
    }




    // Private fields.
    private var aeAFToggle: ImageView? = null
    /**
     * Height of the capture bar at the bottom of the screen; a touch whose y is at or below screen
     * height minus this value is not treated as a viewfinder touch by pointToPreview, onScroll or
     * onSingleTapConfirmed.
     */
    private var captureBarSize: Int = 0
	internal var captureModeManager: CaptureModeManager? = null
	private var captureModesPanel: CaptureModesPanel? = null
    private var clickDistanceThreshold: Float = 0.toFloat()
    private var exposureBarContainer: View? = null
    /**
     * Half of the styled exposure bar container height; updateExposureBarPosition compares the
     * indicator position against the preview edge with it to decide whether the toggle must move
     * to the opposite vertical edge.
     */
    private var exposureBarContainerHeightHalf: Int = 0
    private var exposureBarMarginToIndicator: Int = 0
    /**
     * Gap kept between the pinned exposure bar and the screen edge when exposureBarStatus is 1,
     * used in updateExposureIndicatorAndBar and onRotationChanged.
     */
    private var exposureBarSeekBarDistanceOnAllThingFocus: Int = 0
    private var exposureBarSeekBarPaddingTopBottomHalf: Int = 0
    private var exposureBarSeekBarWidth: Int = 0
	/**
	 * the progress of exposure bar control
	 */
	private var exposureCompensationProgress: Float = 0.0f
	
	/**
	 * Set in onAttachToCamera and cleared in onDetachFromCamera; while null, autoExposure returns
	 * false, compensation is not written and the AE debug item is closed.
	 */
	private var exposureControlCamera: ExposureControlCamera? = null
	
    private var exposureIndicator: ImageView? = null
    private var exposureIndicatorContainer: View? = null
    /**
     * elapsedRealtime in ms at which the exposure indicator was last shown or released; 0 means
     * the visible-duration clock has not started, which keeps the indicator fully visible until it
     * is set.
     */
    private var exposureIndicatorShowTime: Long = 0
    private var exposureIndicatorText: View? = null
    /**
     * Progress units per pixel of drag, 2 divided by screen height; e.g. a 2000 px tall screen
     * gives 0.001.
     */
    private var exposureProgressPerPixel: Float = 0.toFloat()
	private var exposureSeekBar: VerticalSeekBar? = null
	
    private var filterPanel: FilterPanel? = null
    private var focusControlCamera: FocusControlCamera? = null
    private var focusIndicator: ImageView? = null
    private var focusIndicatorContainer: View? = null
    private var focusIndicatorShowTime: Long = 0
    private var focusIndicatorText: View? = null
    /**
     * Time the full exposure bar was last revealed; updateExposureBarExpanded keeps it expanded
     * while less than the full-bar visible duration has passed, and 0 means no reveal is pending.
     */
    private var fullExposureBarShowTime: Long = 0
    private var hint: SimpleHint? = null
    private var hintPanel: HintPanel? = null
    /**
     * Recomputed on each touch down: true when the capture modes panel is not collapsed, the
     * manual knob is visible, or the filter or primary action panel is open, so the following
     * confirmed tap starts no 3A.
     */
    private var ignoreSingleTap: Boolean = false
    /**
     * True after a scroll has changed compensation; keeps both indicators visible past their
     * normal duration until reset3A or a new metering request clears it.
     */
    private var isExposureCompensationAdjusted: Boolean = false
	/**
	 * Whether a sliding gesture is in progress or not.
	 */
	private var isGestureSliding = false
	
    /**
     * Set once an indicator has been dragged; blocks scroll-driven compensation and stops a
     * searching exposure state from resetting 3A, and is cleared whenever either indicator is
     * hidden.
     */
    private var isIndicatorSeparated: Boolean = false
    /**
     * True only while onLongPress runs its synchronous steps; during that time the bar counts as
     * expanded and the tracking branches in updateExposureIndicatorAndBar are bypassed.
     */
    private var isLongPressLocking: Boolean = false
    private var isLowProfilingExposureBarColor: Boolean = false
    private var isLowProfilingExposureIndicator: Boolean = false
    private var isLowProfilingFocusIndicator: Boolean = false
    private var isMovingExposureIndicator: Boolean = false
    private var isMovingFocusIndicator: Boolean = false
    /**
     * lastLongPressTime and lastTouchUpTime feed the one-second guard in onExposureStateChanged.
     */
    private var lastLongPressTime: Long = 0
    private var lastTouchUpTime: Long = 0
	/**
	 * Whether manual knob View is visible or not.
	 */
	private var manualKnobViewIsVisible = false
	
    private var nightCamera: NightCamera? = null
	/**
	 * Camera used for object tracking.
	 */
	private var objectTrackingCamera: ObjectTrackingCamera? = null
	
	/**
	 * Primary action panel found after layout; its sub-panel state is read on each touch down.
	 */
	private var oos11PrimaryActionPanelImpl: ActionPanel? = null
	private var quickSnapshotCamera: QuickSnapshotCamera? = null
    /**
     * Frame drawn around the tracked object; updateObjectTrackingIndicator sizes it from the
     * tracked ROI and shows or hides it.
     */
    private var trackingIndicator: View? = null
	private var tutorialFocusPointView: View? = null
	internal var tutorialFocusPointWhiteView: View? = null
	/**
	 * Parent of the inflated tutorial layouts; its visibility and child count decide what
	 * updateTutorialUIVisibility does.
	 */
	private var tutorialUIContainer: ViewGroup? = null
    /**
     * Filled in through ViewfinderSearchCallback; needed to map between screen and preview
     * coordinates, so without it taps and long presses are ignored and no indicator is placed.
     */
    internal var viewfinder: Viewfinder? = null
    private var visualDebugView: VisualDebugView? = null
    private var zoomCamera: ZoomCamera? = null

	/**
	 * Refers to AE handle.
	 */
	private var aeHandle = Handle.INVALID
	
	/**
	 * Refers to AE lock handle.
	 */
	private var aeLockHandle = Handle.INVALID
	
	/**
	 * Refers to AF handle.
	 */
	private var  afHandle = Handle.INVALID
	
	/**
	 * Refers to AF lock handle.
	 */
	private var  afLockHandle = Handle.INVALID
	
	/**
	 * A list of [Disable3ALockControlHandle] handles.
	 */
	private val disable3ALockHandles: MutableList<Disable3ALockControlHandle> = ArrayList()
	
	/**
	 * A list of [DisableCustomExposureCompensationHandle].
	 */
	private val disableCustomExposureCompensationHandles: MutableList<DisableCustomExposureCompensationHandle> = ArrayList()
	
	/**
	 * A list of [DisableControlHandle] handles.
	 */
	private val disableHandles: MutableList<DisableControlHandle> = ArrayList()
	
	/**
	 * Current frame index of the exposure bar thumb.
	 */
	private var exposureBarThumbFrameIndex = 120
	
	/**
	 * Center position of exposure indicator when touch down.
	 */
	private val exposureIndicatorTouchDownCenter = PointF(Float.NaN, Float.NaN)
	
	/**
	 * Moving center position of exposure indicator.
	 */
	private val exposureIndicatorMovingCenter = PointF(Float.NaN, Float.NaN)
	
	/**
	 * Current exposure bar status.
	 */
	private var exposureBarStatus = -1
	
	/**
	 * Handle of debug item for auto-exposure state.
	 */
	private var exposureStateDebugItemHandle = Handle.INVALID
	
	/**
	 * Center position of focus indicator when touch down.
	 */
	private val focusIndicatorTouchDownCenter = PointF(Float.NaN, Float.NaN)
	
	/**
	 * Moving center position of focus indicator.
	 */
	private val focusIndicatorMovingCenter = PointF(Float.NaN, Float.NaN)
	
	/**
	 * Handle of debug item for auto-focus state.
	 */
	private var focusStateDebugItemHandle = Handle.INVALID
	
	/**
	 * Handle of showing hint for AE/AF lock by long press.
	 */
	private var hintHandle: Handle = Handle.INVALID
	
	/**
	 * Handle for locking rotation.
	 */
	private var lockRotationHandle = Handle.INVALID
	
	/**
	 * Handles for separated 3A.
	 */
	private val separated3AHandles = HashSet<Handle>()
	
	/**
	 * X position of latest touch down event on viewfinder.
	 */
	private var touchDownX = Float.NaN
	
	/**
	 * Y position of latest touch down event on viewfinder.
	 */
	private var touchDownY = Float.NaN
	
	/**
	 * Valid bounds of exposure indicator on viewfinder.
	 */
	private val validExposureBoundsOnViewfinder = RectF()
	
	/**
	 * Valid bounds of focus indicator on viewfinder.
	 */
	private val validFocusBoundsOnViewfinder = RectF()
	
	/**
	 * Collapsing states are ignored; dragging, expanding or expanded queue the tutorial visibility
	 * update (0x4000), which hides a visible tutorial.
	 */
	private val captureModePanelStateChangedCB = object : PropertyChangedCallback<CaptureModesPanel.State> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModesPanel.State>, e: PropertyChangeEventArgs<CaptureModesPanel.State>) {
			when (e.newValue) {
				CaptureModesPanel.State.DRAGGING, CaptureModesPanel.State.EXPANDING, CaptureModesPanel.State.EXPANDED -> scheduleUpdateUI(16384L)
				else -> {
				}
			}
		}
	}
	
	
	/**
	 * Delayed re-check: when it runs it only queues the bar color flag, so onUpdateUI decides
	 * again whether the locked bar should be dimmed.
	 */
	private val checkExposureBarColorOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(65536L) }
	
	
	/**
	 * Runs after the remaining visible time so updateExposureIndicatorAndBar can dim or hide the
	 * exposure indicator.
	 */
	private val checkExposureIndicatorVisibilityOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(2048L) }
	
	
	/**
	 * Runs after the remaining visible time so updateFocusIndicator can dim or hide the focus
	 * indicator.
	 */
	private val checkFocusIndicatorVisibilityOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(1024L) }
	
	
	/**
	 * Queues the bar expansion check; longPressLock, the toggle and onMovingGestureStopped
	 * schedule it for the full-bar visible duration so the track hides once that time has passed.
	 */
	private val checkFullExposureBarVisibilityOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(32768L) }
	
	
	/**
	 * Only a countdown starting matters; it queues the tutorial visibility update.
	 */
	private val countDownTimerStartedChangedCB = object : PropertyChangedCallback<Boolean> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
			if (e.newValue) scheduleUpdateUI(16384L)
		}
	}
	
	
	/**
	 * Copies camera-side compensation onto the bar, skipped while a scroll is in progress because
	 * onScroll is then the source of the value. Example: compensation 3 with range upper 6 gives
	 * progress 0.5, thumb level (1.5 / 2 × 239) = 179 and seek bar progress 1.5 × 2000 / 2 = 1500.
	 */
	private val exposureCompensationChangedCB = object : PropertyChangedCallback<Int> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, e: PropertyChangeEventArgs<Int>) {
			if (!isGestureSliding) {
				
				// A missing exposure camera gives 0, the neutral middle of the bar.
				exposureCompensationProgress = exposureControlCamera?.run {
					exposureCompensation.toFloat() / exposureCompensationRange.upper.toFloat()
				} ?: 0f
				
				// to update seekbar
				exposureSeekBar?.run {
					val div = 1f
					val base = 2f
					// Map progress in [-1, 1] onto thumb frame levels 0..239
					val thumbIdx = ((exposureCompensationProgress + div) / base * 239).toInt()
					
					// The thumb level is written only when it differs from
					// exposureBarThumbFrameIndex.
					if ( thumbIdx != exposureBarThumbFrameIndex) {
						
						exposureSeekBar?.thumb?.level= thumbIdx
					}
					
					progress = (((exposureCompensationProgress + div) * max) / base).toInt()
				}
			}
		}
	}
	
	
	/**
	 * Stores knob visibility for the touch-down check; a newly shown knob also queues the tutorial
	 * visibility update.
	 */
	private val manualModeKnobVisibilityChangedCB = object : PropertyChangedCallback<Boolean> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
			
			manualKnobViewIsVisible = e.newValue
			if (e.newValue)
				scheduleUpdateUI(16384L)
		}
	}
	
	
	private val exposureModeChangedCB = object : PropertyChangedCallback<ExposureControlCamera.ExposureMode> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ExposureControlCamera.ExposureMode>, e: PropertyChangeEventArgs<ExposureControlCamera.ExposureMode>) {

			// Any transition into or out of MANUAL exposure resets 3A, so touch regions and locks
			// set under the previous mode are dropped.
			if (e.newValue == ExposureControlCamera.ExposureMode.MANUAL
					|| e.oldValue == ExposureControlCamera.ExposureMode.MANUAL) {
				
				reset3AOperation.invoke()
			}
		}
	}
	
	
	private val exposureStateChangedCB = object : PropertyChangedCallback<ExposureControlCamera.ExposureState> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ExposureControlCamera.ExposureState>, e: PropertyChangeEventArgs<ExposureControlCamera.ExposureState> ) {
			onExposureStateChanged(e.newValue)
		}
	}
	
	
	private val focusStateChangedCB = object : PropertyChangedCallback<FocusControlCamera.FocusState> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FocusControlCamera.FocusState>, e: PropertyChangeEventArgs<FocusControlCamera.FocusState> ) {
			onFocusStateChanged(e.newValue)
		}
	}
	
	
	/**
	 * Reacts only when the focus region list goes from empty to non-empty, so the drag tutorial is
	 * considered at the start of a focus request and not on every later region update.
	 */
	private val focusRegionChangedCB = object : PropertyChangedCallback<List<NormalizedROI>> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<NormalizedROI>>, e: PropertyChangeEventArgs<List<NormalizedROI>>) {
            val oldRegions = e.oldValue
            val newRegions = e.newValue
			if (oldRegions.count() == 0 && newRegions.count() > 0) {
				onFocusRegionChanged(newRegions)
			}
		}
	}

	/**
	 * Each tracked-object update is routed to updateObjectTracking with the new ROI list.
	 */
	private val objectRoiChangedCallback = object : PropertyChangedCallback<List<NormalizedROI>> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<NormalizedROI>>, args: PropertyChangeEventArgs<List<NormalizedROI>>) {
			updateObjectTracking(args.newValue)
		}
	}

	/**
	 * Only the end of tracking is acted on here, by hiding the tracking frame; the start is
	 * handled through ROI updates.
	 */
	private val objectIsTrackingCallback = object : PropertyChangedCallback<Boolean> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
			if (!args.newValue) {
				updateObjectTrackingIndicator(args.newValue)
			}
		}
	}

	
	/**
	 * Wraps longPressLock so onLongPress can run it after a delay instead of at once.
	 */
	private var longPressLockOperation = UniqueDispatcherOperation(this, ::longPressLock)
	
	
	/**
	 * Every automatic reset goes through this operation, so it can be delayed and rescheduled on
	 * each new tap and cancelled on touch down or when an indicator starts moving.
	 */
	private val reset3AOperation = UniqueDispatcherOperation(this, ::reset3A)
	
	
	/**
	 * Zoom changes from either the zoom camera or the night camera reset 3A unless a lock is held
	 * or an object is being tracked.
	 */
	private val zoomChangedCallback = object : PropertyChangedCallback<Float> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
			if (!isAeAfLocked && !(objectTrackingCamera?.isTracking ?: false))
				reset3AOperation.invoke()
		}
	}

	/**
	 * Registered at HIGHEST priority on the GestureDetector once it is found. Most overrides only
	 * call the interface defaults; scroll, confirmed single tap, long press and the end of a
	 * moving gesture are forwarded to this class, whose HANDLED or IGNORE result claims or passes
	 * the gesture.
	 */
	private val gestureHandler = object : GestureHandler {
		
		@AccessOnDependencyThread
		override fun onDoubleTap(x: Float, y: Float): GestureDetector.GestureResult {
			return super.onDoubleTap(x, y)
		}
		
		
		@AccessOnDependencyThread
		override fun onDown(x: Float, y: Float) {
			super.onDown(x, y)
		}
		
		
		@AccessOnDependencyThread
		override fun onScale(x: Float, y: Float, factor: Float): GestureDetector.GestureResult {
			return super.onScale(x, y, factor)
		}
		
		
		@AccessOnDependencyThread
		override fun onScaleStarted(): GestureDetector.GestureResult {
			return super.onScaleStarted()
		}
		
		
		@AccessOnDependencyThread
		override fun onScaleStopped() {
			super.onScaleStopped()
		}
		
		
		@AccessOnDependencyThread
		override fun onSingleTapUp(x: Float, y: Float): GestureDetector.GestureResult {
			return super.onSingleTapUp(x, y)
		}
		
		@AccessOnDependencyThread
		override fun onSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
            return super.onSlide(direction)
        }

        @AccessOnDependencyThread
        override fun onUpOrCancelled() {
            super.onUpOrCancelled()
        }
		
		
		// Reports this component's dependency-thread state to the detector through the outer
		// class.
		override fun isDependencyThread(): Boolean {
			return this@Touch3AControlImpl.isDependencyThread()
		}
		
		
		override fun onMovingGestureStopped() {
			this@Touch3AControlImpl.onMovingGestureStopped()
		}
		
		
		override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureDetector.GestureResult {
		return this@Touch3AControlImpl.onScroll(e1, e2, distanceX, distanceY)
		}
		
		
		override fun onSingleTapConfirmed(x: Float, y: Float): GestureDetector.GestureResult {
		return this@Touch3AControlImpl.onSingleTapConfirmed(x, y)
		}
		
		
		override fun onLongPress(x: Float, y: Float): GestureDetector.GestureResult {
		return this@Touch3AControlImpl.onLongPress(x, y)
		}
	}
	
	// Private state properties.
	private val isAeAfLocked: Boolean
		get() = this.afLockHandle.isValid() || this.aeLockHandle.isValid()
	/**
	 * Reads the histogram setting on every access; used only to pick tutorial text margins.
	 */
	private val isHistogramVisible: Boolean
		get() = this.settings.getBoolean("IsHistogramEnabled")


	/**
	 * True while either indicator is being dragged; hide timers, low-profile dimming and the
	 * tutorial fade-out all hold off while it is true.
	 */
	private val isMovingIndicators: Boolean
		get() = this.isMovingExposureIndicator || this.isMovingFocusIndicator
	// Hint state.
	private val isHintVisible: Boolean
		get() = this.hint?.get(Hint.PROP_STATE) == Hint.State.OPENED
	/**
	 * Height in pixels of the AE/AF lock hint view, or null when no hint or view exists yet.
	 */
	@AccessOnDependencyThread
	private val topHintHeight: Int?
		get() {
			this.hint?.view?.apply {
				return this.height
			}
			return null
		}


	//Call this function to trigger auto exposure.
	@AccessOnDependencyThread
	private fun autoExposure(x: Float, y: Float, cancelCurrentExposureFirst: Boolean = true): Boolean {
		// update UI
		this.scheduleUpdateUI(8192L)
		// check control
		val exposureControlCamera = this.exposureControlCamera
		// Queues the trigger report first, then returns false without metering when there is no
		// exposure camera or AE is in MANUAL mode. Otherwise a 0.2 × 0.2 normalized ROI around (x,
		// y) is built, compensation is reset to its default and written to the camera, metering
		// starts, and the result is whether the new handle is valid.
		if (exposureControlCamera == null) {
			Log.w(TAG, "autoExposure() - No exposure control camera")
			return false
		}
		if (exposureControlCamera.exposureMode == ExposureControlCamera.ExposureMode.MANUAL) {
			Log.w(TAG, "autoExposure() - Cannot trigge in manual mode")
			return false
		}
		// metering
		val roi = ArrayList<NormalizedROI>()
		// createROI clamps the box inside [0, 1] by shifting it, so it keeps its full size next to
		// an edge.
		roi.add(this.createROI(x, y, 0.1f, 0.1f))
		if (Touch3AControl.FEATURE_DUMP_TOUCH_3A_ROI.isTrue)
			Log.d(TAG, "autoExposure() - ROI: $roi")
		// If cancelCurrentExposureFirst is true, then cancel the previous start metering.
		if(cancelCurrentExposureFirst) {
			// Closing the previous handle cancels that metering; callers that are moving an
			// indicator pass false, so the current handle is replaced without that close.
			this.aeHandle.close()
		}

		// reset exposure compensation before metering
		this.exposureCompensationProgress = this.defaultExposureCompensationProgress()
		this.isExposureCompensationAdjusted = false
		this.updateExposureCompensationSteps()
		this.forceUpdateUI(2048L)
		// The handle is stored even when it is invalid, so isTouch3ATriggered and the indicators
		// reflect a failed start; only a valid handle queues another indicator update.
		return exposureControlCamera.startMetering(roi, 0)?.also {
			this.aeHandle = it
			if (it.isInvalid())
				Log.e(TAG, "autoExposure() - Failed to start metering")
			else
				this.scheduleUpdateUI(2048L)
		}.isValid()
	}


	// Call this function to trigger auto focus.
	@AccessOnDependencyThread
	private fun autoFocus(x: Float, y: Float, cancelCurrentFocusFirst: Boolean = true): Boolean {
		// update UI
		this.scheduleUpdateUI(8192L)
		// check control
		val focusControlCamera = this.focusControlCamera
		// Mirrors autoExposure for focus: no focus camera or MANUAL focus returns false; otherwise
		// an ROI around (x, y) is sent to autoFocus, the handle is kept in afHandle and the result
		// is its validity.
		if (focusControlCamera == null) {
			Log.w(TAG, "autoFocus() - No focus control camera")
			return false
		}
		if (focusControlCamera.focusMode == FocusControlCamera.FocusMode.MANUAL) {
			Log.w(TAG, "autoFocus() - Auto focus has been disabled")
			return false
		}
		// auto focus
		val roi = ArrayList<NormalizedROI>()
		roi.add(this.createROI(x, y, 0.1f, 0.1f))
		if (Touch3AControl.FEATURE_DUMP_TOUCH_3A_ROI.isTrue)
			Log.d(TAG, "autoFocus() - ROI: $roi")
		// If cancelCurrentFocusFirst is true, then cancel the previous auto focus.
		if (this.afHandle.isValid() && cancelCurrentFocusFirst) {
			// A running AF request is closed first and the focus indicator update is forced, so
			// the indicator is refreshed against the closed request before the new one starts.
			this.afHandle.close()
			this.forceUpdateUI(1024L)
		}

		return focusControlCamera.autoFocus(roi, 0)?.also {
			this.afHandle = it
			if (it.isInvalid())
				Log.e(TAG, "autoFocus() - Failed to auto focus")
			else
				this.scheduleUpdateUI(1024L)
		}.isValid()
	}


	// Create region of interest.
	@ThreadSafe
	private fun createROI(x: Float, y: Float, halfWidth: Float, halfHeight: Float): NormalizedROI {
		// Shifts the box instead of shrinking it at the edges. Example: x = 0.05 with half width
		// 0.1 gives left -0.05 and right 0.15; right becomes 0.2 and left 0, still 0.2 wide. With
		// x = 0.95 right 1.05 is cut to 1 and left moves to 0.8.
		var left = x - halfWidth
		var right = x + halfWidth
		var top = y - halfHeight
		var bottom = y + halfHeight
		if (left < 0) {
			right -= left
			left = 0f
		}
		else if (right > 1) {
			left -= (right - 1)
			right = 1f
		}
		if (top < 0) {
			bottom -= top
			top = 0f
		}
		else if (bottom > 1) {
			top -= (bottom - 1)
			bottom = 1f
		}
		return NormalizedROI(left, top, right, bottom)
	}


	// Default exposure compensation progress.
	@AccessOnDependencyThread
	private fun defaultExposureCompensationProgress(): Float {
		// Outside manual mode the default is 0. In manual mode the camera's current compensation
		// is divided by the range upper bound, e.g. 2 of upper 4 gives 0.5, so a new metering
		// request keeps the manually chosen value.
		if (!this.isManualCaptureMode())
			return 0f
		val exposureControlCamera = this.exposureControlCamera
		return if (exposureControlCamera != null)
			(exposureControlCamera.exposureCompensation.toFloat() / exposureControlCamera.exposureCompensationRange.upper)
		else
			0f
	}


	// Disable.
	@AccessOnDependencyThread
	override fun disable(flags: Int): Handle {
		// Queues both indicator updates so they hide while isTouch3AEnabled is false; each call
		// adds its own handle, and touch 3A stays off until every one of them is closed.
		this.verifyAccess()
		this.scheduleUpdateUI(3072L)
		return DisableControlHandle().also {
			this.disableHandles.add(it)
		}
	}


	// Disable 3A lock.
	@AccessOnDependencyThread
	override fun disable3ALock(flags: Int): Handle {
		// Returns INVALID when the component is neither running nor initializing. Only the first
		// outstanding handle queues the lock icon visibility update, because later ones do not
		// change the result.
		this.verifyAccess()
		if (!this.isRunningOrInitializing)
			return Handle.INVALID
		return Disable3ALockControlHandle().also {
			this.disable3ALockHandles.add(it)
			if (this.disable3ALockHandles.size == 1)
				this.scheduleUpdateUI(4096L)
		}
	}


	// Disable custom exposure compensation.
	@AccessOnDependencyThread
	override fun disableCustomExposureCompensation(flags: Int): Handle {
		// Returns INVALID when not running or initializing. Only the first outstanding handle
		// queues the indicator update; while any exist, updateExposureIndicatorAndBar keeps the
		// bar hidden and onScroll ignores drags.
		this.verifyAccess()
		if (!this.isRunningOrInitializing)
			return Handle.INVALID
		if (this.disableCustomExposureCompensationHandles.isEmpty())
			this.scheduleUpdateUI(2048L)
		return DisableCustomExposureCompensationHandle().also {
			this.disableCustomExposureCompensationHandles.add(it)
		}
	}


	// Disable separated 3A indicator.
	@AccessOnDependencyThread
	private fun disableSeparated3A(handle: Handle) {
		// Handles not in the set are ignored. When the last one is removed, any drag state is
		// dropped, PROP_IS_SEPARATED_3A_ENABLED is cleared and 3A is reset, so the indicators go
		// back to acting together.
		this.verifyAccess()
		if (this.separated3AHandles.remove(handle)) {
			if (this.separated3AHandles.isEmpty()) {
				this.isMovingExposureIndicator = false
				this.isMovingFocusIndicator = false
				this.setReadOnly(Touch3AControl.PROP_IS_SEPARATED_3A_ENABLED, false)
				this.reset3AOperation()
			}
		}
	}


	//inflate tutorial UI to cameraActivity
	@AccessOnDependencyThread
	private fun inflateFocusDragTutorialUI(layoutResId: Int, hideTutorialUIWhenTouch: Boolean): View? =
			this.tutorialUIContainer?.let {
				// LayoutInflater.inflate with a root attaches the layout to the container and
				// returns the container itself, so the newly added view is its last child.
				val tutorialFrame = this.cameraActivity.layoutInflater.inflate(layoutResId, it) as ViewGroup
				val tutorialRootView = tutorialFrame.getChildAt(it.childCount - 1)
				(tutorialRootView.findViewById(R.id.tutorial_touch_receiver) as View).setOnTouchListener(object : View.OnTouchListener {
					// Returns false so the touch still reaches the views below; when requested it
					// also queues the tutorial visibility update, which hides a visible tutorial.
					override fun onTouch(v: View, event: MotionEvent): Boolean {
						if (hideTutorialUIWhenTouch)
							this@Touch3AControlImpl.scheduleUpdateUI(16384L)
						return false
					}
				})
				tutorialRootView
			}


	// Enable touch 3A control.
	@AccessOnDependencyThread
	private fun enable(handle: DisableControlHandle) {
		this.verifyAccess()
		this.disableHandles.remove(handle)
	}


	// Enable custom exposure compensation.
	@AccessOnDependencyThread
	private fun enableCustomExposureCompensation(handle: DisableCustomExposureCompensationHandle) {
		this.verifyAccess()
		this.disableCustomExposureCompensationHandles.remove(handle)
		// When the last handle is gone the indicator update lets the exposure bar return.
		if (this.disableCustomExposureCompensationHandles.isEmpty())
			this.scheduleUpdateUI(2048L)
	}


	// Enable separated 3A indicator.
	@AccessOnDependencyThread
	override fun enableSeparated3A(flags: Int): Handle {
		// Returns INVALID when not running or initializing. Otherwise the returned handle's close
		// calls disableSeparated3A; the first handle sets PROP_IS_SEPARATED_3A_ENABLED, and
		// startMovingExposureIndicator and startMovingFocusIndicator refuse to start while the set
		// is empty.
		this.verifyAccess()
		if (!this.isRunningOrInitializing)
			return Handle.INVALID
		return SimpleHandle("EnableSeparated3A", this::disableSeparated3A).also {
			this.separated3AHandles.add(it)
			if (this.separated3AHandles.size == 1) {
				this.setReadOnly(Touch3AControl.PROP_IS_SEPARATED_3A_ENABLED, true)
			}
		}
	}
	/**
	 * Both mode checks read the current capture mode from captureModeManager; before the manager
	 * is found they return false.
	 */
	@AccessOnDependencyThread
	private fun isManualCaptureMode() = (captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE) is ManualCaptureMode)


	@AccessOnDependencyThread
	private fun isVideoCaptureMode() = (captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE) is VideoCaptureMode)

	// Check whether touch 3A can be triggered or not
	private val isTouch3AEnabled: Boolean get() {
		// Any outstanding disable handle turns touch 3A off. Photo mode then allows it only when
		// READY; video allows it from READY through starting, recording and the pause states; any
		// other media type allows it.
		if(disableHandles.isNotEmpty())
			return false
		return when (this.mediaType) {
			MediaType.PHOTO -> when (this.photoCaptureState) {
				PhotoCaptureController.CaptureState.READY -> true
				else -> false
			}
			MediaType.VIDEO -> when (this.videoCaptureState) {
				VideoCaptureController.CaptureState.READY -> true
				VideoCaptureController.CaptureState.STARTING -> true
				VideoCaptureController.CaptureState.RECORDING -> true
				VideoCaptureController.CaptureState.PAUSING -> true
				VideoCaptureController.CaptureState.PAUSED -> true
				VideoCaptureController.CaptureState.RESUMING -> true
				else -> false
			}
			else -> true
		}
	}


	// Check whether touch 3A is triggered or not
	private fun isTouch3ATriggered() = (aeHandle.isValid || afHandle.isValid)

	// Lock 3A
	@AccessOnDependencyThread
	private fun longPressLock() {
		// Runs after the long-press delay: locks metering on the current exposure regions, with
		// flash disabled for photos, and locks focus on the current focus regions, each only when
		// not already locked. Then it shows the lock hint, restarts the full-bar timer and
		// refreshes the lock icon, bar color and expansion.
		val exposureControlCamera = this.exposureControlCamera
		if (exposureControlCamera != null) {
			// lock ae
			val regions = exposureControlCamera.get(ExposureControlCamera.PROP_EXPOSURE_REGIONS)
			if (aeLockHandle.isInvalid)
				aeLockHandle = exposureControlCamera.lockMetering(regions
						, if (mediaType == MediaType.PHOTO) ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA else 0)
		}
		val focusControlCamera = this.focusControlCamera
		if (focusControlCamera != null) {
			// lock af regions
			val regions = focusControlCamera.get(FocusControlCamera.PROP_FOCUS_REGIONS)
			if (afLockHandle.isInvalid)
				afLockHandle = focusControlCamera.lockFocus(regions)
		}

		// show hint
		var hint = this.hint
		// The hint is created once, with the lock icon, and reused for later locks.
		if(hint == null) {
			hint = DefaultHint(this.onePlusCamera, Hint.Role.NORMAL)
			hint.setIconResId(R.drawable.ae_af_lock)
			this.hint = hint
		}
		// With only AF locked the hint keeps whatever text it already had.
		if (aeLockHandle.isValid && afLockHandle.isValid)
			hint.setTextResId(R.string.touch_3a_focus_exposure_locked)
		else if (aeLockHandle.isValid)
			hint.setTextResId(R.string.touch_3a_exposure_locked)

		// The hint is added to the panel once; later calls only reopen it. When the panel has not
		// been found yet, onCaptureUILayoutReady adds the hint when it appears.
		if (hintHandle.isInvalid)
			hintHandle = hintPanel?.addHint(hint) ?: Handle.INVALID
		hint.open()

		// Reveals the full bar now; when the rescheduled check runs after the full-bar duration,
		// the track and toggle are hidden again.
		fullExposureBarShowTime = SystemClock.elapsedRealtime()
		checkFullExposureBarVisibilityOperation.reschedule(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong())

		// update view
		update3ALockIcon()
		updateExposureBarColor()
		updateExposureBarExpanded()
	}


	// Rotate UI to Portrait and show container
	@AccessOnDependencyThread
	private fun lockPortraitAndShowContainer() {
		// Releases any earlier rotation lock before taking a portrait lock, so only one is held;
		// updateTutorialUIVisibility releases it again.
		lockRotationHandle = lockRotationHandle.close()
		lockRotationHandle = cameraActivity.lockRotation(Rotation.PORTRAIT)
		tutorialUIContainer?.let {
			show(it, 200)
		}
	}


	// Called when state of activity changed
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		// Any state other than RUNNING queues the tutorial visibility update, which hides a
		// visible tutorial.
		if (newState != BaseActivity.State.RUNNING)
			scheduleUpdateUI(16384L)
	}

	@AccessOnDependencyThread
	internal fun onAELockToggleClicked () {
		// Does nothing unless the exposure bar is visible. When unlocked it locks AE and AF on
		// their current regions and shows the lock hint; when locked it resets 3A, and with active
		// tracking it first resets the tracking target and delays the reset by 100 ms. In every
		// case the icon, bar color and expansion are refreshed.
		val exposureBarContainer = this.exposureBarContainer
		if(exposureBarContainer != null && exposureBarContainer.visibility == View.VISIBLE) {
			if(isAeAfLocked == false) {
				// normal lock
				// lock ae
				val exposureControlCamera = this.exposureControlCamera
				if (exposureControlCamera != null) {
					val regions = exposureControlCamera.get(ExposureControlCamera.PROP_EXPOSURE_REGIONS)
					if (aeLockHandle.isInvalid) {
						// AE locks on the current regions when there are any; with no regions it
						// still locks while an object is being tracked.
						if (!regions.isNullOrEmpty()) {
							aeLockHandle = exposureControlCamera.lockMetering(regions
									, if (mediaType == MediaType.PHOTO) ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA else 0)
						} else if (objectTrackingCamera != null && objectTrackingCamera!!.isTracking) {
							aeLockHandle = exposureControlCamera.lockMetering(regions
									, if (mediaType == MediaType.PHOTO) ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA else 0)
						}
					}
				}
				val focusControlCamera = this.focusControlCamera
				if (focusControlCamera != null) {
					// lock af regions
					val regions = focusControlCamera.get(FocusControlCamera.PROP_FOCUS_REGIONS)
					if (afLockHandle.isInvalid) {
						// AF is locked only with non-empty regions and no active tracking;
						// otherwise afLockHandle stays invalid and the hint reads exposure-locked.
						if (regions.isNullOrEmpty()) {

						} else if (objectTrackingCamera == null || !objectTrackingCamera!!.isTracking) {
							afLockHandle = focusControlCamera.lockFocus(regions)
						}
					}
				}

				// show hint
				var hint = this.hint
				if (hint == null) {
					hint = DefaultHint(this.onePlusCamera, Hint.Role.NORMAL)
					hint.setIconResId(R.drawable.ae_af_lock)
					this.hint = hint
				}
				if (aeLockHandle.isValid && afLockHandle.isValid)
					hint.setTextResId(R.string.touch_3a_focus_exposure_locked)
				else if (aeLockHandle.isValid)
					hint.setTextResId(R.string.touch_3a_exposure_locked)

				if (hintHandle.isInvalid)
					hintHandle = hintPanel?.addHint(hint) ?: Handle.INVALID
				hint.open()

				fullExposureBarShowTime = SystemClock.elapsedRealtime()
				checkFullExposureBarVisibilityOperation.reschedule(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong())
			}
			else {
				// Tracking is reset first and the 3A reset follows 100 ms later through
				// reset3AOperation.
				if(objectTrackingCamera != null && objectTrackingCamera!!.isTracking) {
					resetObjectTracking()
					reset3AOperation.schedule(100)
				}
				else {
					reset3AOperation.invoke()
				}
			}

			update3ALockIcon()
			updateExposureBarColor()
			updateExposureBarExpanded()
		}
		else {
			Log.d(TAG, "onAELockToggleClicked() - Exposure bar is invisible, skip")
		}
	}

	// Called when camera attached
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera) : Boolean {
		// Looks up each optional capability on the new camera and registers callbacks on those
		// that exist; missing ones stay null and the features that need them are skipped. 768 =
		// 0x100 or 0x200 refreshes both debug state items.
		super.onAttachToCamera(camera)

		// exposure
		this.exposureControlCamera = camera.asInterface(ExposureControlCamera::class.java)
		if (this.exposureControlCamera != null) {
			this.exposureControlCamera!!.addCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, exposureCompensationChangedCB)
			this.exposureControlCamera!!.addCallback(ExposureControlCamera.PROP_EXPOSURE_MODE, exposureModeChangedCB)
			this.exposureControlCamera!!.addCallback(ExposureControlCamera.PROP_EXPOSURE_STATE, exposureStateChangedCB)
		} else {
			Log.d(TAG, "onAttachToCamera - No exposure control camera on $camera")
		}

		// focus
		this.focusControlCamera = camera.asInterface(FocusControlCamera::class.java)
		if (this.focusControlCamera != null) {
			this.focusControlCamera!!.addCallback(FocusControlCamera.PROP_FOCUS_STATE, focusStateChangedCB)
			this.focusControlCamera!!.addCallback(FocusControlCamera.PROP_FOCUS_REGIONS, focusRegionChangedCB)
		} else {
			Log.d(TAG, "onAttachToCamera - No focus control camera on $camera")
		}

		// night
		this.nightCamera = camera.asInterface(NightCamera::class.java)
		// Night and zoom capabilities share the same zoom callback.
		this.nightCamera?.addCallback(NightCamera.PROP_ZOOM, zoomChangedCallback)

		// zoom
		this.zoomCamera = camera.asInterface(ZoomCamera::class.java)
		if (this.zoomCamera != null) {
			this.zoomCamera!!.addCallback(ZoomCamera.PROP_ZOOM, zoomChangedCallback)
		} else {
			Log.d(TAG, "onAttachToCamera - No zoom camera on $camera")
		}

		// object tracking
		this.objectTrackingCamera = camera.asInterface(ObjectTrackingCamera::class.java)
		this.objectTrackingCamera?.addCallback(ObjectTrackingCamera.PROP_OBJECTS, objectRoiChangedCallback)
		this.objectTrackingCamera?.addCallback(ObjectTrackingCamera.PROP_IS_TRACKING, objectIsTrackingCallback)

		// quick snapshot
		this.quickSnapshotCamera = camera.asInterface(QuickSnapshotCamera::class.java)

		// update UI
		scheduleUpdateUI(768L)

		// Attachment is reported as successful whichever capabilities were found.
		return true
	}


	// Called when current camera changed
	@AccessOnDependencyThread
	override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
		// Switching cameras drops every touch region and lock.
		super.onCameraChanged(prevCamera, newCamera)
		reset3AOperation.invoke()
	}

    // Toggles the AE/AF lock when the toggle button is clicked
    private inner class AeAfToggleClickListener(private var view: View,private var touch3AControlImpl:Touch3AControlImpl) : View.OnClickListener {
        /**
         * Forwards toggle clicks to onAELockToggleClicked on the control given to the constructor.
         */
        override fun onClick(v: View?) {
            touch3AControlImpl.onAELockToggleClicked()
        }
    }

    /**
     * Wraps one BaseProgressDrawable, using the track color and the FocusExposureShadow style, as
     * the seek bar's progress drawable under the background id.
     */
    private inner class ProgressDrawable(context: Context) : LayerDrawable(arrayOf<Drawable>(BaseProgressDrawable(context,context.resources.getColor(R.color.focus_indicator_seekbar_bar_track), R.style.FocusExposureShadow))) {

        init {

            setId(0, android.R.id.background)
        }
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // Components are looked up through findComponent callbacks, so each reference is filled in
        // whenever that component is found. The rest of the method wires preview, touch and
        // capture callbacks, caches styled dimensions, finds the indicator, bar and tutorial views
        // and sets up the seek bar.
        super.onCaptureUILayoutReady()
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                captureModesPanel = component as CaptureModesPanel?
            }
        })

        // Monitor GestureDetector
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                (component as GestureDetector).registerGestureHandler(gestureHandler, GestureHandler.Priority.HIGHEST)
            }
        })

        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, ViewfinderSearchCallback(this))
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, VisualDebugView::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                visualDebugView = component as VisualDebugView
                scheduleUpdateUI(768L)
            }
        })

        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, CaptureModeManagerSearchCallback(this))
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                hintPanel = component as HintPanel
                // A hint created before the panel existed is added now.
                if (hint != null && hintHandle.isInvalid()) {
                    hintHandle = hintPanel!!.addHint(hint!!)
                }
            }
        })

        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                filterPanel = component as FilterPanel?
            }
        })
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, OOS11PrimaryActionPanelImpl::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                oos11PrimaryActionPanelImpl = component as OOS11PrimaryActionPanelImpl?
            }
        })
        cameraActivity
                .addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, args: PropertyChangeEventArgs<OperationState>) {
                        val oldState = args.oldValue
                        // When the preview leaves STARTED, touch regions and locks are reset.
                        if (oldState == OperationState.STARTED) {
                            reset3AOperation.invoke()
                        }
                    }
                })
        cameraActivity.addCallback(OnePlusCamera.PROP_IS_TOUCHING_ON_SCREEN, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                // On touch down a pending automatic reset is cancelled and ignoreSingleTap is
                // recomputed from the open panels and knob; on release the time is kept for the
                // exposure-state guard.
                if (args.newValue) {
                    var isOneUxPrimaryPanelOpens = false
                    var isFilterPanelOpens = false
                    val panelState =oos11PrimaryActionPanelImpl?.get(ActionPanel.PROP_SUB_PANEL_STATE)
                    if(panelState!= ActionPanel.PanelState.COLLAPSED){
                        isOneUxPrimaryPanelOpens = true
                    }
                    val panelState2= filterPanel?.get(FilterPanel.PROP_STATE)
                    if(panelState2!=FilterPanel.State.COLLAPSED){
                        isFilterPanelOpens = true
                    }
                    reset3AOperation.cancel()
                    ignoreSingleTap = (captureModesPanel != null && !captureModesPanel!!.isCollapsed) || manualKnobViewIsVisible || isFilterPanelOpens || isOneUxPrimaryPanelOpens
                } else {
                    lastTouchUpTime = SystemClock.elapsedRealtime()
                }
            }
        })
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED, object : EventHandler<PhotoCaptureController.CaptureEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<PhotoCaptureController.CaptureEventArgs>, args: PhotoCaptureController.CaptureEventArgs) {
                // Photo completion resets 3A unless locked, in service mode or in video media.
                if (!isAeAfLocked && !isServiceMode && mediaType != MediaType.VIDEO) {
                    reset3AOperation.invoke()
                }
            }
        })
        videoCaptureController.addHandler(VideoCaptureController.EVENT_CAPTURE_COMPLETED, object : EventHandler<VideoCaptureController.CaptureEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<VideoCaptureController.CaptureEventArgs>, args: VideoCaptureController.CaptureEventArgs) {
                // Video completion resets 3A unless locked, in service mode or tracking an object.
                if (!isAeAfLocked && !isServiceMode) {
                    val camera = objectTrackingCamera
                    if (camera == null || !camera.isTracking) {
                        reset3AOperation.invoke()
                    }
                }
            }
        })
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                (component as CaptureModesPanel).addCallback(CaptureModesPanel.PROP_STATE, captureModePanelStateChangedCB)
            }
        })
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ManualCaptureMode::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                (component as ManualCaptureMode).addCallback(ManualCaptureMode.PROP_IS_KNOB_VISIBLE, manualModeKnobVisibilityChangedCB)
            }
        })
        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownTimerStartedChangedCB)
        // Ten percent of the shorter screen side, e.g. 108 px on a 1080 px wide screen.
        clickDistanceThreshold = screenSize.minSide * 0.1f
        exposureProgressPerPixel = 2.0f / screenSize.height.toFloat()
        val camActivity = cameraActivity
        captureBarSize = obtainStyledDimensionPixels(R.attr.captureBarSize)

        exposureBarMarginToIndicator = obtainStyledDimensionPixels(R.attr.exposureBarMarginToIndicator)
        exposureBarSeekBarWidth = obtainStyledDimensionPixels(R.attr.exposureBarSeekBarWidth)
        exposureBarContainerHeightHalf = obtainStyledDimensionPixels(R.attr.exposureBarContainerHeight) / 2
        exposureBarSeekBarPaddingTopBottomHalf = obtainStyledDimensionPixels(R.attr.exposureBarSeekBarPaddingTopBottom) / 2
        exposureBarSeekBarDistanceOnAllThingFocus = obtainStyledDimensionPixels(R.attr.exposureBarSeekBarDistanceOnAllThingFocus)

        val container = camActivity.findViewById<View>(R.id.touch_3a_control_container)
        if (container != null) {
            val touch_base = container.findViewById<View>(R.id.touch_3a_control_touch_receiver)
            if (touch_base != null) {
                touch_base.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                        return if (p1 != null)  onTouchOnBase(p1) else false
                    }
                })
            }
            // Setup exposure indicator
            exposureIndicator = container.findViewById<View>(R.id.exposure_indicator) as ImageView?
            if (exposureIndicator != null) {
                exposureIndicator!!.setImageDrawable(ShadowDrawable(exposureIndicator!!.context,
                        R.drawable.exposure_indicator,
                        R.style.FocusExposureShadow))
            }
            trackingIndicator = container.findViewById(R.id.tracking_indicator)
            exposureIndicatorText = container.findViewById(R.id.exposure_indicator_text)
            exposureIndicatorContainer = container.findViewById(R.id.exposure_indicator_container)
            if (exposureIndicatorContainer != null) {
                // The pivot is the middle of the icon area, leaving out the label and its top
                // margin, so scale animations grow from the icon centre.
                exposureIndicatorContainer!!.pivotX = exposureIndicatorContainer!!.width.toFloat() / 2
                exposureIndicatorContainer!!.pivotY = (exposureIndicatorContainer!!.height - (exposureIndicatorText?.height ?: 0) - obtainStyledDimensionPixels(R.attr.focusIndicatorTextMarginTop,0)).toFloat() / 2
                exposureIndicatorContainer!!.setOnTouchListener { v, event -> onTouchExposureIndicator(event) }
            }

            // Setup focus indicator
            focusIndicator = container.findViewById<View>(R.id.focus_indicator) as ImageView?
            if (focusIndicator != null) {
                focusIndicator!!.setImageDrawable(ShadowDrawable(focusIndicator!!.context,
                        R.drawable.focus_indicator,
                        R.style.FocusExposureShadow))
            }

            focusIndicatorText = container.findViewById(R.id.focus_indicator_text)
            focusIndicatorContainer = container.findViewById(R.id.focus_indicator_container)
            if (focusIndicatorContainer != null) {
                focusIndicatorContainer!!.pivotX = focusIndicatorContainer!!.width.toFloat() / 2
                focusIndicatorContainer!!.pivotY = (focusIndicatorContainer!!.height - (focusIndicatorText?.height ?: 0) - obtainStyledDimensionPixels(R.attr.focusIndicatorTextMarginTop,0)).toFloat() / 2
                focusIndicatorContainer!!.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent): Boolean {
                        return onTouchFocusIndicator(event)
                    }
                })
            }

            val exposureBarContainer = container.findViewById<View>(R.id.exposure_bar_container)
            if (exposureBarContainer != null) {
                aeAFToggle = container.findViewById(R.id.ae_af_toggle)
                if (aeAFToggle != null) {
                    aeAFToggle!!.setImageResource(R.drawable.ae_af_lock_icon)
                    aeAFToggle!!.setOnClickListener(AeAfToggleClickListener(container,this))
                }
                exposureSeekBar = container.findViewById<View>(R.id.exposure_bar) as VerticalSeekBar?
                if (exposureSeekBar != null) {
                    // 2000 steps with 1000 in the middle line up with compensation progress from
                    // -1 to 1; the bar is disabled because its value changes only through onScroll
                    // and the camera callbacks.
                    exposureSeekBar!!.max = 2000;
                    exposureSeekBar!!.progress = 1000;
                    exposureSeekBar!!.isEnabled = false;
                    exposureSeekBar!!.setSplitTrack(true)
                    exposureSeekBar!!.progressDrawable = ProgressDrawable(cameraActivity)
                    val thumb = exposureSeekBar!!.thumb;
                    thumb.level= 120

                }
                exposureBarContainer.pivotX = exposureBarContainer.width.toFloat() / 2
                exposureBarContainer.pivotY = exposureBarContainer.height.toFloat() / 2
            }
            this.exposureBarContainer = exposureBarContainer
        }
        tutorialUIContainer = camActivity.findViewById<View>(R.id.tutorial_ui_container) as ViewGroup?
        addAutoRotateView(exposureIndicatorContainer)
        // Indicator containers auto-rotate with the UI; the exposure bar container and toggle are
        // added to or removed from auto-rotation later, depending on exposureBarStatus.
        addAutoRotateView(focusIndicatorContainer)
    }

    // Called when detaching from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // detach from exposure control
        if (exposureControlCamera !== null) {
            // Unregisters callbacks from each capability present and nulls its reference, then
            // queues both indicator updates before the base class detaches.
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, exposureCompensationChangedCB)
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_EXPOSURE_MODE, exposureModeChangedCB)
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_EXPOSURE_STATE, exposureStateChangedCB)
            exposureControlCamera = null
        }

        // detach from focus control
        if (focusControlCamera !== null) {
            focusControlCamera!!.removeCallback(FocusControlCamera.PROP_FOCUS_STATE, focusStateChangedCB)
            focusControlCamera = null
        }

        if (nightCamera !== null) {
            nightCamera!!.removeCallback(NightCamera.PROP_ZOOM, zoomChangedCallback)
            nightCamera = null
        }

        if (zoomCamera !== null) {
            zoomCamera!!.removeCallback(ZoomCamera.PROP_ZOOM, zoomChangedCallback)
            zoomCamera = null
        }
        if (objectTrackingCamera !== null) {
            objectTrackingCamera!!.removeCallback(ObjectTrackingCamera.PROP_OBJECTS, objectRoiChangedCallback)
            objectTrackingCamera = null
        }

        // update UI
        scheduleUpdateUI(3072L)

        // call super
        super.onDetachFromCamera(camera)
    }


    // Called when exposure state changed.
    @AccessOnDependencyThread
    private fun onExposureStateChanged(state: ExposureControlCamera.ExposureState) {
        // START_SEARCHING also refreshes the exposure indicator; every state refreshes the AE
        // debug item (0x100).
        val flags: Long
        flags = when (state) {
            ExposureControlCamera.ExposureState.START_SEARCHING -> {
                2048L
            }

            else -> 0L
        }
        scheduleUpdateUI(flags or 0x100L)

        // reset 3A when exposure changes outside of a touch/long-press gesture
        if (state === ExposureControlCamera.ExposureState.SEARCHING
                && isTouch3ATriggered() && !isGestureSliding && !isIndicatorSeparated &&
                (objectTrackingCamera == null || !objectTrackingCamera!!.isTracking)) {
            // A SEARCHING state while touch 3A is active, no scroll is sliding, the indicators are
            // together and nothing is tracked resets 3A, except during a photo capture or within
            // 1000 ms of a touch-up or long press. Example: touch-up at 5000 ms and SEARCHING at
            // 5800 ms is skipped; at 6200 ms 3A resets.
            if (photoCaptureController.isCapturing) {
                Log.d(TAG, "onExposureStateChanged() - Exposure changed when capturing, skip")
                return
            }
            // Exposure in threshold
            if (SystemClock.elapsedRealtime() - lastTouchUpTime <= 1000) {
                Log.d(TAG, "onExposureStateChanged() - Exposure changed in threshold")
                return
            }
            if (SystemClock.elapsedRealtime() - lastLongPressTime <= 1000) {
                Log.d(TAG, "onExposureStateChanged() - Exposure changed in threshold")
                return
            }
            Log.d(TAG, "onExposureStateChanged() - Exposure changed, reset 3A")
            // reset 3A automatically
            reset3AOperation.invoke()
        }
    }

    // Called when focus state changed.
    @AccessOnDependencyThread
    private fun onFocusStateChanged(state: FocusControlCamera.FocusState) {
        // START_SCANNING also refreshes the focus indicator; every state refreshes the AF debug
        // item (0x200).
        val flags: Long
        flags = when (state) {
            FocusControlCamera.FocusState.START_SCANNING -> {
                1024L
            }

            else -> 0L
        }
        scheduleUpdateUI(flags or 0x200L)
    }

    /**
     * When focus region changed.
     */
    @AccessOnDependencyThread
    private fun onFocusRegionChanged(focusRegions: List<NormalizedROI>) {
        // Shows the drag-focal-point tutorial at most once: only in manual capture mode and only
        // if the TutorialDragFocalPoint setting is still false, and the setting is stored as true
        // before the animation runs.
        if (captureModeManager != null && viewfinder != null) {
            if (!isManualCaptureMode()) {
                // Not in manual mode
                return
            }
            if (settings.getBoolean("TutorialDragFocalPoint", false))
            // Tutorial is already shown before!
                return
            val parentView = inflateFocusDragTutorialUI(R.layout.layout_tutorial_drag_focal_point, true)
            // Prepare the UI animation
            lockPortraitAndShowContainer()
            tutorialFocusPointView = parentView?.findViewById(R.id.tutorial_focal_point_image)
            tutorialFocusPointWhiteView = parentView?.findViewById(R.id.tutorial_focal_point_animation_circle)
            val topHintHeight = topHintHeight ?: 0
            var adjustTextMarginTop = 0
            // If there is an hashint show currently
            if (isHintVisible) {
                // The tutorial text is pushed below an open hint; with the histogram shown, a
                // separate margin and twice the hint spacing are used.
                adjustTextMarginTop = if (isHistogramVisible)
                    topHintHeight + obtainStyledDimensionPixels(R.attr.tutorialCircleDragFocalPointTextMarginTopHistgram, 0) + obtainStyledDimensionPixels(R.attr.topHintPanelVerticalHintMargin, 0) * 2
                else
                    topHintHeight + obtainStyledDimensionPixels(R.attr.tutorialCircleDragFocalPointTextMarginTop, 0) + obtainStyledDimensionPixels(R.attr.topHintPanelVerticalHintMargin, 0)
            } else {
                adjustTextMarginTop = if (isHistogramVisible)
                    obtainStyledDimensionPixels(R.attr.tutorialCircleDragFocalPointTextMarginTopHistgram, 0)
                else
                    obtainStyledDimensionPixels(R.attr.tutorialCircleDragFocalPointTextMarginTop, 0) * 2
            }
            // Fix the text postion according to the topHint height
            val tutorialTextView = parentView?.findViewById<View>(R.id.tutorial_focal_point_text)
            val tutorialTextViewLayoutParams = tutorialTextView?.layoutParams
            if (tutorialTextViewLayoutParams is ViewGroup.MarginLayoutParams) {
                tutorialTextViewLayoutParams.topMargin = adjustTextMarginTop
                tutorialTextView?.requestLayout()
            }
            settings.set("TutorialDragFocalPoint", true)
            // Do the UI animation
            val halfHeight = (obtainStyledDimensionPixels(R.attr.tutorialCircleDragFocalPointWidthHeight, 0)) / 2
            // The callback only calls this for a non-empty list, so the first region exists.
            val focusRoi = focusRegions[0]
            val rectf = RectF(focusRoi.left, focusRoi.top, focusRoi.right, focusRoi.bottom)
            val point = Point()
            if (viewfinder != null) {
                // The region centre is mapped from preview to screen coordinates.
                viewfinder!!.pointFromPreview(rectf.centerX(), rectf.centerY(), point)
            }
            val boundsRect = viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)
            // Actually, translate X and Y = touchpoint.x - the offset
            val translationX = (point.x - halfHeight).toFloat()
            val translationY = (point.y - halfHeight).toFloat()
            // Subtracting half the circle size puts each view's centre on the touched point, e.g.
            // point (540, 900) with a 120 px circle gives translation (480, 840).
            tutorialFocusPointWhiteView?.translationX = translationX
            tutorialFocusPointWhiteView?.translationY = translationY
            tutorialFocusPointWhiteView?.scaleX = 0.9f
            tutorialFocusPointWhiteView?.scaleY = 0.9f
            tutorialFocusPointView?.translationX = translationX
            tutorialFocusPointView?.translationY = translationY
            tutorialFocusPointView?.scaleX = 1f
            tutorialFocusPointView?.scaleY = 1f
            tutorialUIContainer?.alpha = 1f
            // just ensure this animation will not pop
            val translationXTmp = if (translationX > boundsRect!!.centerX()) translationX - 300 else translationX + 300
            // The animation target lies 300 px from the start toward the preview centre on each
            // axis, e.g. translation x 480 in a preview centred at 540 moves to 780.
            val translationYTmp = if (translationY > boundsRect!!.centerY()) translationY - 300 else translationY + 300
            runDragFocusPointTutorialAnimation(translationXTmp, translationYTmp)
            Log.d(TAG, "onFocusRegionChanged() - touch x: " + point.x + " ,y: " + point.y + " ,translation x: " + translationX + " ," +
                    "translationY " + translationY + " , preview x: " + boundsRect!!.centerX() + " , preview y: " + boundsRect.centerY() + ","
                    + "animtranslate x: " + translationXTmp + " ,animtranslate y: " + translationYTmp)
        }
    }

    // Called when long press.
    @AccessOnDependencyThread
    private fun onLongPress(x: Float, y: Float): GestureDetector.GestureResult {
        // Ignored when touch 3A is off. Manual and slow-motion modes are also ignored.
        if (!isTouch3AEnabled) {
            return GestureDetector.GestureResult.IGNORE
        }
        val captureMode = captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE)
        if (captureMode is ManualCaptureMode || captureMode is SlowMotionCaptureMode) {
            return GestureDetector.GestureResult.IGNORE
        }

        val pointF = PointF()
        if (pointToPreview(x, y, pointF)) {
            lastLongPressTime = SystemClock.elapsedRealtime()
            // cancel auto exposure/AF
            isLongPressLocking = true
            // Existing tracking or locks are cleared first so the new long press starts from a
            // clean state.
            if (objectTrackingCamera != null && objectTrackingCamera!!.isTracking || isAeAfLocked) {
                resetObjectTracking()
                reset3A()
                forceUpdateUI(3072L)
            }

            // do auto exposure/AF at position
            val doIt = autoExposure(pointF.x, pointF.y) or autoFocus(pointF.x, pointF.y)
            if (doIt) {
                forceUpdateUI(3072L)
                raise(Touch3AControl.EVENT_TRIGGERING_TOUCH_3A, EventArgs.EMPTY)
                // The lock waits three exposure indicator animation durations, so the indicators
                // appear before they are locked.
                longPressLockOperation.schedule(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong() * 3)
            }
            // The flag is cleared before the scheduled lock runs, so it only affects the updates
            // forced inside this call.
            isLongPressLocking = false
        }
        // The gesture is claimed even when the point lies outside the preview.
        return GestureDetector.GestureResult.HANDLED
    }

    // Called when gesture stopped.
    @AccessOnDependencyThread
    private fun onMovingGestureStopped() {
        // check state
        if (!isTouch3AEnabled) {
            return
        }

        // check state
        if (isGestureSliding) {
            // Ending a scroll restarts both indicator clocks and the full-bar clock, then
            // schedules their checks; the full-bar check is cancelled first so only the new delay
            // counts.
            isGestureSliding = false

            // update UI
            val currentTime = SystemClock.elapsedRealtime()
            exposureIndicatorShowTime = currentTime
            focusIndicatorShowTime = currentTime
            fullExposureBarShowTime = currentTime
            checkFullExposureBarVisibilityOperation.cancel()
            checkExposureIndicatorVisibilityOperation.schedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
            checkFocusIndicatorVisibilityOperation.schedule(FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
            checkFullExposureBarVisibilityOperation.schedule(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong())

            // Force reset 3A automatically after the configured timeout.
            if (isAeAfLocked || objectTrackingCamera != null && objectTrackingCamera!!.isTracking) {
                // Locks and tracking keep their state, so no automatic reset is scheduled for
                // them.
                return
            }
            val resetTimeout = FEATURE_TIMEOUT_RESET_3A.getLong()
            // A negative timeout leaves 3A active until something else resets it.
            if (resetTimeout >= 0) {
                reset3AOperation.reschedule(resetTimeout)
            }
        }
    }
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)

        // In the pinned tracking layout the bar only moves when rotating to or from LANDSCAPE: it
        // is hidden at once, its x set for the new side, then faded in over 600 ms. In the normal
        // layout the toggle and seek bar alignment are recomputed.
        if (this.exposureBarStatus == 1) {
            val container = this.exposureBarContainer ?: return

            // hide exposure bar, move it and fade it in again when rotating from or to landscape
            if (prevRotation != Rotation.LANDSCAPE && rotation != Rotation.LANDSCAPE) {
                return
            }

            ViewUtils.setVisibility(container, false, 0, null) { _, isVisible ->
                if (!isVisible) {
                    // Landscape pins the bar at the left edge with only the seek bar width and gap
                    // on screen; other rotations pin it at the right edge minus the gap.
                    container.translationX = (if (this.rotation == Rotation.LANDSCAPE)
                        ((-container.width) + this.exposureBarSeekBarWidth + this.exposureBarSeekBarDistanceOnAllThingFocus)
                    else
                        (((this.screenSize.width - container.width) - this.exposureBarSeekBarDistanceOnAllThingFocus))).toFloat()

                    ViewUtils.setVisibility(container, true, 600, null)
                }
            }
        } else {
            updateExposureBarPosition()
        }
    }

    /**
     * Called when scrolling on viewfinder.
     * @param e1 The first down motion event that started the scrolling.
     * @param e2 The move motion event that triggered the current onScroll.
     * @param distanceX The distance along the X axis that has been scrolled since the last call to onScroll.
     * This is NOT the distance between [e1] and [e2].
     * @param distanceY The distance along the Y axis that has been scrolled since the last call to onScroll.
     * This is NOT the distance between [e1] and [e2].
     */
    @AccessOnDependencyThread
    private fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureResult {
        // check enabled
        if (!this.isTouch3AEnabled) {
            // Scrolling adjusts compensation only when touch 3A is on, the modes panel is
            // collapsed, a lock, the bar or the focus indicator is showing, the drag began above
            // the capture bar, indicators are together, custom compensation is allowed and one
            // finger is down; each failed check returns IGNORE so other handlers get the gesture.
            return GestureResult.IGNORE
        }

        // ignore if capture modes panel expanded
        if (this.captureModesPanel?.let { it.isCollapsed } == false) {
            return GestureResult.IGNORE
        }

        // ignore if exposure/focus indicator not visible
        if (!this.isAeAfLocked) {
            if ((this.exposureBarContainer?.visibility != View.VISIBLE)
                && (this.focusIndicatorContainer?.visibility != View.VISIBLE)) {
                return GestureResult.IGNORE
            }
        }

        // ignore if position not in viewfinder
        if (e1.y >= (this.screenSize.height - this.captureBarSize)) {
            return GestureResult.IGNORE
        }

        // ignore if indicator is separated
        if (this.isIndicatorSeparated) {
            return GestureResult.IGNORE
        }

        // ignore if custom exposure compensation is disabled
        if (this.disableCustomExposureCompensationHandles.isNotEmpty()) {
            return GestureResult.IGNORE
        }

        // ignore if multiple touch points
        if (e2.pointerCount > 1) {
            return GestureResult.IGNORE
        }
        // scroll direction depends on whether UI rotation matches window rotation
        if ((this.rotation.isPortrait != this.windowRotation.isPortrait) && this.exposureBarStatus != 1) {
            // ignore if scroll is mainly in vertical
            if (Math.abs(distanceX) <= Math.abs(distanceY))
                // When UI and window orientation differ, only mostly horizontal drags count;
                // otherwise only mostly vertical ones. The pinned layout always uses vertical
                // drags.
                return GestureResult.IGNORE
        } else {
            // ignore if scroll is mainly in horizon
            if (Math.abs(distanceX) >= Math.abs(distanceY))
                return GestureResult.IGNORE
        }

        this.exposureSeekBar?.let {
            val f = when {
                // Rotation picks the axis and sign so the drag direction follows the bar as it
                // appears on screen; the pinned layout always uses distanceY.
                this.exposureBarStatus == 1 -> this.exposureProgressPerPixel * distanceY
                else -> when (this.rotation) {
                    Rotation.LANDSCAPE -> -distanceX * this.exposureProgressPerPixel
                    Rotation.INVERSE_PORTRAIT -> -distanceY * this.exposureProgressPerPixel
                    Rotation.INVERSE_LANDSCAPE -> distanceX * this.exposureProgressPerPixel
                    else -> this.exposureProgressPerPixel * distanceY
                }
            }
            // Example: on a 2000 px screen (0.001 per px) a 40 px scroll in portrait gives 0.04 ×
            // 1000 × 2.5 = 100, so progress 1000 becomes 1100 and compensation progress 1100 /
            // 2000 × 2 - 1 = 0.1.
            var progress = (f * 1000 * 2.5F).toInt() + it.progress

            // clamp progress to [0, 2000]
            if (progress < 0) {
                progress = 0
            } else if (progress > 2000) {
                progress = 2000
            }

            // Mapping from exposure compensation progress to thumb frame index
            // [-1, 1] -> [0, 239]
            val frameIndex: Int = (((this@Touch3AControlImpl.exposureCompensationProgress!! + 1) / 2) * 239).toInt()
            // The thumb level here comes from the compensation progress held before this step's
            // update.
            if (frameIndex != this.exposureBarThumbFrameIndex) {
                this@Touch3AControlImpl.exposureSeekBar?.thumb?.setLevel(frameIndex)
            }

            it.progress = progress
            this.exposureCompensationProgress = it.progress.toFloat() / it.max * 2 - 1
            this.exposureCompensationProgress = when {
                this.exposureCompensationProgress > 1F -> 1F
                this.exposureCompensationProgress < -1F -> -1F
                else -> this.exposureCompensationProgress
            }
        }

        // adjust exposure compensation
        this.isExposureCompensationAdjusted = true
        // The new progress is written to the camera at once; marking the gesture as sliding keeps
        // the bar expanded and stops the compensation callback from writing over the bar.
        this.updateExposureCompensationSteps()

        this.isGestureSliding = true
        this.updateExposureBarExpanded()

        // update UI
        this.forceUpdateUI(3072L)
        // The separate color update lets the locked-bar dimming logic see that sliding has started
        // and restore full opacity.
        this.forceUpdateUI(65536L)

        return GestureResult.HANDLED
    }

    /**
     * Called when user taps on viewfinder.
     * @param x The x coordinate of the up motion event that started the tap.
     * @param y The y coordinate of the up motion event that started the tap.
     */
    @AccessOnDependencyThread
    private fun onSingleTapConfirmed(x: Float, y: Float): GestureResult {
        // Taps are ignored when a panel or the knob was open at touch down, or when touch 3A is
        // off.
        if (this.ignoreSingleTap || !this.isTouch3AEnabled)
            return GestureResult.IGNORE

        // unlock AE/AF lock if tap on non-ui area
        if (this.isAeAfLocked && y <= this.screenSize.height - this.captureBarSize) {
            // reset 3A
            this.reset3A()
            // hide indicators immediately
            this.exposureIndicatorContainer?.let {
                // While locked, a tap above the capture bar unlocks by resetting 3A, and the
                // indicators and bar are hidden at once instead of waiting for their fade checks.
                it.animate().cancel()
                it.visibility = View.INVISIBLE
            }
            this.focusIndicatorContainer?.let {
                it.animate().cancel()
                it.visibility = View.INVISIBLE
            }
            this.exposureBarContainer?.let {
                it.animate().cancel()
                it.visibility = View.INVISIBLE
        }
    }

    // The lock icon is refreshed on every tap that passes the first check, locked or not.
    this.update3ALockIcon()


    // convert coordinate to viewfinder
    val pt = PointF()
    // Taps on the capture bar, or without a viewfinder, are not handled.
    if (!this.pointToPreview(x, y, pt))
        return GestureResult.IGNORE

        // With object tracking enabled a tap sets the tracking target instead of metering; any
        // current target is reset and the filter panel collapsed first.
        if (this.objectTrackingCamera?.isEnabled == true) {
            this.filterPanel?.collapse()

            if (this.objectTrackingCamera?.isTracking == true) {
                this.resetObjectTracking()
            }

            this.objectTrackingCamera?.targetCoordinate = PointF(pt.x, pt.y)
            return GestureResult.HANDLED
        }
        else {
        // trigger AE and AF
        if (this.autoExposure(pt.x, pt.y) or this.autoFocus(pt.x, pt.y)) {

            // A successful tap also aims quick snapshot at the point when that feature is enabled,
            // announces the trigger and restarts the reset timer.
            if (this.quickSnapshotCamera?.isEnabled == true) {
                this.quickSnapshotCamera?.targetCoordinate = PointF(pt.x, pt.y)
            }
            // raise event
            this.raise(Touch3AControl.EVENT_TRIGGERING_TOUCH_3A, EventArgs.EMPTY)

            // reschedule timeout timer
            val timeout = FEATURE_TIMEOUT_RESET_3A.getLong()
            if (timeout >= 0)
                this.reset3AOperation.reschedule(timeout)

            return GestureResult.HANDLED
        }

        return GestureResult.IGNORE
    }
    }

    /**
     * Called on touching exposure indicator.
     * @param e The MotionEvent object containing full information about the event.
     * @return True to use this event continuously, false otherwise.
     */
    @AccessOnDependencyThread
    private fun onTouchExposureIndicator(e: MotionEvent) : Boolean {
        // Only a touch down while both AE and AF are active can start a drag. Returning false
        // leaves the event unconsumed; the drag itself is followed in onTouchOnBase once
        // isMovingIndicators is true.
        if (e.action == MotionEvent.ACTION_DOWN) {
            if (this.aeHandle.isValid && this.afHandle.isValid)
                this.startMovingExposureIndicator()
        }
        return false
    }

    /**
     * Called on touching focus indicator.
     * @param e The MotionEvent object containing full information about the event.
     * @return True to use this event continuously, false otherwise.
     */
    @AccessOnDependencyThread
    private fun onTouchFocusIndicator(e: MotionEvent) : Boolean {
        // Same rule as the exposure indicator: a drag starts only on touch down with both handles
        // valid.
        if (e.action == MotionEvent.ACTION_DOWN) {
            if (this.aeHandle.isValid && this.afHandle.isValid)
                this.startMovingFocusIndicator()
        }
        return false
    }

    /**
     * Called on touching some inactive area.
     * @param e The MotionEvent object containing full information about the event.
     * @return True to use this event continuously, false otherwise.
     */
    @AccessOnDependencyThread
    private fun onTouchOnBase(e: MotionEvent) : Boolean {
        // check enabled
        if (!this.isTouch3AEnabled)
    // Follows an indicator drag: on down it records the start point only when a drag has begun, on
    // move it offsets the dragged indicator's recorded centre, and on up or cancel it stops the
    // drag, which meters or focuses at the new spot.
    return false

        when (e.action) {
        MotionEvent.ACTION_DOWN -> {
            // ignore if capture modes panel expanded
            val captureModesPanel = this.captureModesPanel
            if (captureModesPanel != null && !captureModesPanel.isCollapsed)
                return false
            // check moving
            if (!this.isMovingIndicators)
                // Without a drag in progress the down is not consumed, so normal gestures proceed.
                return false

            this.touchDownX = e.x
            this.touchDownY = e.y

            this.cameraActivity.cancelRequestingHandlingTouchEvent()
            return true
        }
        MotionEvent.ACTION_MOVE -> {
            // A move with no recorded down, or with no drag, is still consumed but changes
            // nothing.
            if (this.touchDownX.isInfinite() || this.touchDownX.isNaN() || this.touchDownY.isInfinite() || this.touchDownY.isNaN() || !this.isMovingIndicators)
                return true

            // get moving distance
            val dx = e.x - this.touchDownX
            val dy = e.y - this.touchDownY

            // move exposure indicator
            if (this.isMovingExposureIndicator && (!this.validExposureBoundsOnViewfinder.isEmpty)) {
                // Example: centre at down (500, 800), finger moved by (30, -20): the centre
                // becomes (530, 780), then moveInto keeps it inside the inset preview bounds.
                val exposureIndicatorMovingCenter = this.exposureIndicatorMovingCenter
                exposureIndicatorMovingCenter.set(this.exposureIndicatorTouchDownCenter)
                exposureIndicatorMovingCenter.offset(dx, dy)
                exposureIndicatorMovingCenter.moveInto(this.validExposureBoundsOnViewfinder)
                // Any move marks the indicators as separated, which hides the bar and blocks
                // scroll compensation.
                this.isIndicatorSeparated = true
                this.scheduleUpdateUI(3072L)

            }

            // move focus indicator
            if (this.isMovingFocusIndicator && !this.validFocusBoundsOnViewfinder.isEmpty) {
                // move
                val focusIndicatorMovingCenter = this.focusIndicatorMovingCenter
                focusIndicatorMovingCenter.set(this.focusIndicatorTouchDownCenter)
                focusIndicatorMovingCenter.offset(dx, dy)
                focusIndicatorMovingCenter.moveInto(this.validFocusBoundsOnViewfinder)
                this.isIndicatorSeparated = true
                this.scheduleUpdateUI(3072L)

            }

            return true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            // Both stop methods return at once for an indicator that is not moving, because its
            // moving centre is NaN.
            if (this.isMovingIndicators) {
                this.stopMovingExposureIndicator()
                this.stopMovingFocusIndicator()
                // reset touch down position
                this.touchDownX = Float.NaN
                this.touchDownY = Float.NaN
            }
            return true
        }
    }

    // check multi-touch
    if ((!this.touchDownX.isInfinite()) && (!this.touchDownX.isNaN()) && (!this.touchDownY.isInfinite()) && (!this.touchDownY.isNaN())) {
        // Reached only for actions other than down, move, up and cancel; a second finger during a
        // drag ends it, stamps the touch-up time and clears the down point.
        if (e.pointerCount > 1) {
            Log.w(TAG, "onTouchOnBase() - Cancel because of multi-touch")
            // stop moving indicator
            this.stopMovingExposureIndicator()
            this.stopMovingFocusIndicator()
            // cancel touch down
            this.lastTouchUpTime = SystemClock.elapsedRealtime()
            this.touchDownX = Float.NaN
            this.touchDownY = Float.NaN
        }
    }

    return true
}

    // Called when UI need to be updated.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {

        // update AE state
        if (updateFlags and 0x100L != 0L) {
            // The AE debug item is created on first use, updated with the current state, and
            // closed when there is no exposure camera or no debug view.
            this.exposureControlCamera?.let { camera ->
                // get debug view
                val debugView = this.visualDebugView
                val debugItem = debugView?.run {
                    val itemHandle = this@Touch3AControlImpl.exposureStateDebugItemHandle
                    @Suppress("NULL_FOR_NONNULL_TYPE")
                    if (itemHandle.isInvalid) {
                        this@Touch3AControlImpl.exposureStateDebugItemHandle = createItem()
                    }
                    updateItem(
                            this@Touch3AControlImpl.exposureStateDebugItemHandle,
                            "AE State: ${camera.exposureState}")
                }

                // check result
                if (debugItem == null)
                    this.exposureStateDebugItemHandle = exposureStateDebugItemHandle.close()
            } ?: run { this.exposureStateDebugItemHandle = exposureStateDebugItemHandle.close() }
        }

        // update AF state
        if (updateFlags and 0x200L != 0L) {
            // Same handling for the AF debug item and the focus state.
            this.focusControlCamera?.let { camera ->
                // get debug view
                val debugView = this.visualDebugView
                val debugItem = debugView?.run {
                    val itemHandle = this@Touch3AControlImpl.focusStateDebugItemHandle
                    @Suppress("NULL_FOR_NONNULL_TYPE")
                    if (itemHandle.isInvalid) {
                        this@Touch3AControlImpl.focusStateDebugItemHandle = createItem()
                    }
                    updateItem(
                            this@Touch3AControlImpl.focusStateDebugItemHandle,
                            "AF State: ${camera.focusState}")
                }

                // check result
                if (debugItem == null)
                    this.focusStateDebugItemHandle = focusStateDebugItemHandle.close()
            } ?: run { this.focusStateDebugItemHandle = focusStateDebugItemHandle.close() }
        }

        // update exposure indicator
        if (updateFlags and 0x800L != 0L)
            // The rest of the bits map one-to-one: 0x800 exposure indicator and bar, 0x8000 bar
            // expansion, 0x400 focus indicator, 0x1000 lock icon visibility, 0x2000 triggering
            // property, 0x4000 tutorial and 0x10000 bar color.
            updateExposureIndicatorAndBar()

        // update exposure progress bar expanded or not
        if (updateFlags and 0x8000L != 0L)
            updateExposureBarExpanded()

        // update focus indicator
        if (updateFlags and 0x400L != 0L)
            updateFocusIndicator()

        // update 3A lock icon
        if (updateFlags and 0x1000L != 0L)
            update3ALockIconVisibility()

        // update touch 3A triggering property
        if (updateFlags and 0x2000L != 0L)
            reportTriggeringState()

        // update tutorial UI visibility
        if (updateFlags and 0x4000L != 0L)
            updateTutorialUIVisibility()

        // update exposure bar color
        if (updateFlags and 0x10000L != 0L)
            updateExposureBarColor()

        // call super
        super.onUpdateUI(updateFlags)
    }


    // Convert screen point to preview coordinate.
    @AccessOnDependencyThread
    private fun pointToPreview(x: Float, y: Float, outPoint: PointF): Boolean = this.viewfinder?.let { vf: Viewfinder ->
        // make sure point is on viewfinder
        if (y >= screenSize.height - this.captureBarSize)
            // Points at or below the capture bar are rejected before conversion; otherwise the
            // viewfinder's result is returned.
            return@let false

        // convert point
        vf.pointToPreview(x, y, true, outPoint)
    } ?: run {
        Log.w(TAG, "pointToPreview() - No viewfinder")
        false
    }


    // Report touch 3A triggering property.
    @AccessOnDependencyThread
    private fun reportTriggeringState() {
        // check handles
        if (!this.aeHandle.isValid && !this.afHandle.isValid && !this.isAeAfLocked)
            // PROP_IS_TOUCH_3A_TRIGGERED is true while any AE or AF request or any lock is active.
            setReadOnly(Touch3AControl.PROP_IS_TOUCH_3A_TRIGGERED, false)
        else
            setReadOnly(Touch3AControl.PROP_IS_TOUCH_3A_TRIGGERED, true)
    }


    // Reset all 3A state.
    @AccessOnDependencyThread
    private fun reset3A() {
        // Closes the metering, focus and both lock handles, keeping what close returns, and closes
        // the hint. Compensation goes back to its default and is written to the camera, both
        // indicator updates are queued and the trigger report is forced so listeners see the
        // change at once.
        Log.v(TAG, "reset3A()")
        // reset handles
        this.aeHandle = this.aeHandle.close()
        this.afHandle = this.afHandle.close()
        this.aeLockHandle = this.aeLockHandle.close()
        this.afLockHandle = this.afLockHandle.close()
        this.hint?.close()

        // reset state
        if (this.isManualCaptureMode())
            this.exposureCompensationProgress = this.defaultExposureCompensationProgress()
        else
            this.exposureCompensationProgress = 0f
        this.isExposureCompensationAdjusted = false

        // update UI
        this.updateExposureCompensationSteps()
        this.scheduleUpdateUI(
                0x800L
                        or 0x400L
        )
        this.forceUpdateUI(0x2000L)

        // reset quick snapshot target
        this.quickSnapshotCamera?.takeIf { it.isEnabled }?.let {
            // (-1, -1) is written as the quick snapshot target when that feature is enabled.
            this.quickSnapshotCamera?.targetCoordinate = PointF(-1f, -1f)
        }

    }


    // Reset object tracking target
    @AccessOnDependencyThread
    private fun resetObjectTracking() {
        // For enabled tracking, (-3, -3) is written as the target, the tracking frame and exposure
        // bar are hidden and the exposure indicator clock is cleared.
        this.objectTrackingCamera?.takeIf { it.isEnabled }?.let {
            // reset target coordinate
            this@Touch3AControlImpl.objectTrackingCamera?.targetCoordinate = PointF(-3f, -3f)
            updateObjectTrackingIndicator(false)

            // reset exposure state
            this.exposureBarContainer?.visibility = View.INVISIBLE
            this.exposureIndicatorShowTime = 0
        }
    }


    // Run animation for still photo dragging focus point tutorial
    @AccessOnDependencyThread
    private fun runDragFocusPointTutorialAnimation(translationX: Float, translationY: Float) {
        // bring up tutorial UI
        this.tutorialUIContainer?.run {
            // Animation chain: container fades in over 200 ms, the point shrinks to 0.7 over 400
            // ms, then moves to the target while returning to full size over 1000 ms. With no
            // indicator being dragged, the container then fades out over 200 ms, the point returns
            // to zero translation over 400 ms and the tutorial visibility update is queued, which
            // removes the inflated views.
            animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
        }

        // run focus point move/scale animation
        this.tutorialFocusPointView?.run {
            animate()
                    .scaleX(0.7f)
                    .scaleY(0.7f)
                    .setDuration(400)
                    .withEndAction {

                        animate()
                                .translationX(translationX)
                                .translationY(translationY)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(1000)
                                .withEndAction {
                                    this@Touch3AControlImpl.tutorialUIContainer?.run {
                                        // check touch state
                                        if (this@Touch3AControlImpl.isMovingExposureIndicator
                                                || this@Touch3AControlImpl.isMovingFocusIndicator)
                                            // A drag in progress leaves the tutorial on screen for
                                            // other tutorial visibility updates to dismiss.
                                            return@withEndAction

                                        // hide tutorial UI
                                        animate().cancel()
                                        animate()
                                                .alpha(0f)
                                                .setDuration(200)
                                                .withEndAction {
                                                    // reset focus point
                                                    this@Touch3AControlImpl.tutorialFocusPointView?.run {
                                                        animate()
                                                                .translationX(0f)
                                                                .translationY(0f)
                                                                .scaleX(1f)
                                                                .scaleY(1f)
                                                                .setDuration(400)
                                                                .withEndAction {
                                                                    this@Touch3AControlImpl.scheduleUpdateUI(
                                                                            0x4000L)
                                                                }.start()
                                                    }
                                                }.start()
                                    }
                                }.start()
                    }.start()
        }
    }


    // Show 3A lock
    @AccessOnDependencyThread
    private fun show3ALock(handle: Disable3ALockControlHandle) {
        // Once no disable handle remains, the lock icon visibility update is queued.
        verifyAccess()
        this.disable3ALockHandles.remove(handle)
        if (this.disable3ALockHandles.isEmpty())
            scheduleUpdateUI(
                    0x1000L
            )
    }


    // Show expanded exposure bar
    @AccessOnDependencyThread
    private fun showExpandedExposureBar(isShow: Boolean, isAnimate: Boolean = false) {
        // update lock toggle visibility
        this.aeAFToggle?.run {
            // The toggle shows only with the bar expanded and no 3A lock disable handle; the track
            // is hidden through alpha 0 while the thumb stays visible.
            this.visibility = if (isShow && this@Touch3AControlImpl.disable3ALockHandles.isEmpty())
                View.VISIBLE
            else
                View.INVISIBLE
        }

        // show or hide seek bar progress
        this.exposureSeekBar?.run {
            this.progressDrawable?.run {
                this.alpha = if (isShow) 0xFF else 0
            }
        }
    }


    // Start moving exposure indicator
    @AccessOnDependencyThread
    private fun startMovingExposureIndicator() {
        // check state
        if(this.separated3AHandles.isEmpty())
            // Dragging needs at least one separated-3A handle, and only one indicator may move at
            // a time.
            return
        if (this.isMovingExposureIndicator || this.isMovingFocusIndicator)
            return
        this.exposureIndicatorContainer?.let {
            // update state
            Log.v(TAG, "startMovingExposureIndicator()")
            this.isMovingExposureIndicator = true
            // The centre is the container's translation plus half its size, the point the update
            // routines placed it on.
            this.exposureIndicatorTouchDownCenter.set(
                    it.translationX + it.width / 2,
                    it.translationY + it.height / 2)
            this.exposureIndicatorMovingCenter.set(this.exposureIndicatorTouchDownCenter)

            // cancel delay operations
            this.checkExposureIndicatorVisibilityOperation.cancel()
            this.checkFocusIndicatorVisibilityOperation.cancel()
            // Pending hide checks and the automatic reset are cancelled so nothing disappears
            // mid-drag.
            this.reset3AOperation.cancel()

            // update UI
            scheduleUpdateUI(
                            0x800L or
                            0x400L)
        }
    }


    // Start moving focus indicator
    @AccessOnDependencyThread
    private fun startMovingFocusIndicator() {
        // check state
        if(this.separated3AHandles.isEmpty())
            return
        if (this.isMovingExposureIndicator || this.isMovingFocusIndicator)
            return
        this.focusIndicatorContainer?.let {// update state
            Log.v(TAG, "startMovingFocusIndicator()")
            this.isMovingFocusIndicator = true
            this.focusIndicatorTouchDownCenter.set(
                    it.translationX + it.width / 2,
                    it.translationY + it.height / 2)
            this.focusIndicatorMovingCenter.set(this.focusIndicatorTouchDownCenter)

            // cancel delay operations
            this.checkExposureIndicatorVisibilityOperation.cancel()
            this.checkFocusIndicatorVisibilityOperation.cancel()
            this.reset3AOperation.cancel()

            // update UI
            scheduleUpdateUI(
                            0x800L or
                            0x400L)
        }
    }


    // Stop moving exposure indicator
    @AccessOnDependencyThread
    private fun stopMovingExposureIndicator(autoExposure: Boolean = true) {
        // check state
        if (!this.exposureIndicatorMovingCenter.isFinite())
            // A NaN moving centre means no drag is active, so nothing happens.
            return
        Log.v(TAG, "stopMovingExposureIndicator()")
        // perform AE
        if (autoExposure) {
            val previewPoint = PointF()
            pointToPreview(this.exposureIndicatorMovingCenter.x, this.exposureIndicatorMovingCenter.y, previewPoint).takeIf { it }?.also {
                // Metering restarts at the drop point without closing the current AE handle first;
                // if it starts, the reset timer is rescheduled unless its timeout is negative.
                if (this.autoExposure(previewPoint.x, previewPoint.y, false)) {
                    FEATURE_TIMEOUT_RESET_3A.getLong().takeIf { it >= 0L }?.also {
                        this.reset3AOperation.reschedule(it)
                    }
                }
            }
        }
        // update state
        this.isMovingExposureIndicator = false
        this.exposureIndicatorTouchDownCenter.setToNaN()
        this.exposureIndicatorMovingCenter.setToNaN()
        // Both clocks restart so each indicator gets a full visible duration after the drop.
        this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()
        this.focusIndicatorShowTime = SystemClock.elapsedRealtime()
        // schedule next visibility check for exposure indicator and focus indicator
        this.checkExposureIndicatorVisibilityOperation.schedule(
                FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
        this.checkFocusIndicatorVisibilityOperation.schedule(
                FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
    }


    // Stop moving focus indicator
    @AccessOnDependencyThread
    private fun stopMovingFocusIndicator(autoFocus: Boolean = true) {
        // check state
        if (!this.focusIndicatorMovingCenter.isFinite())
            return
        Log.v(TAG, "stopMovingFocusIndicator()")
        // perform AF
        if (autoFocus) {
            val previewPoint = PointF()
            pointToPreview(this.focusIndicatorMovingCenter.x, this.focusIndicatorMovingCenter.y, previewPoint).takeIf { it }?.also {
                // Same as the exposure stop: focus restarts at the drop point without closing the
                // current AF handle first.
                if (this.autoFocus(previewPoint.x, previewPoint.y, false)) {
                    FEATURE_TIMEOUT_RESET_3A.getLong().takeIf { it >= 0L }?.also {
                        this.reset3AOperation.reschedule(it)
                    }
                }
            }
        }
        // update state
        this.isMovingFocusIndicator = false
        this.focusIndicatorTouchDownCenter.setToNaN()
        this.focusIndicatorMovingCenter.setToNaN()
        this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()
        this.focusIndicatorShowTime = SystemClock.elapsedRealtime()
        // schedule next visibility check for exposure indicator and focus indicator
        this.checkExposureIndicatorVisibilityOperation.schedule(
                FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
        this.checkFocusIndicatorVisibilityOperation.schedule(
                FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
    }


    // Update 3A lock icon
    @AccessOnDependencyThread
    private fun update3ALockIcon() {

        // When locked, the toggle's drawable is played once as an AnimationDrawable; when unlocked
        // it returns to the static lock icon. PROP_IS_3A_LOCKED is published on every call.
        this.aeAFToggle?.run {
            if (this@Touch3AControlImpl.isAeAfLocked) {
                val animation = this.drawable as AnimationDrawable
                animation.isOneShot = true
                animation.start()
            } else {
                this.setImageResource(R.drawable.ae_af_lock_icon)
            }
        }

        // set read-only property
        setReadOnly(Touch3AControl.PROP_IS_3A_LOCKED, this@Touch3AControlImpl.isAeAfLocked)
    }
	@AccessOnDependencyThread
	private fun update3ALockIconVisibility() {
		// The toggle is hidden while any 3A lock disable handle exists.
		aeAFToggle?.visibility = if (disable3ALockHandles.isNotEmpty()) View.INVISIBLE else View.VISIBLE
	}

	/**
	 * Update valid 3A bounds on viewfinder.
	 */
	@AccessOnDependencyThread
	internal fun updateValid3ABoundsOnViewfinder() {
		// The valid drag and placement area is the preview inset by 10% on each side. Example:
		// 1080 × 1440 bounds give insets of 108 and 144 and an 864 × 1152 area. Without bounds
		// both rects become empty, which blocks dragging.
		val viewfinder = this.viewfinder
		val previewBounds = if (viewfinder != null) viewfinder.cameraPreviewOutputBounds else null
		if (previewBounds != null) {
			val w = previewBounds.width()
			val h = previewBounds.height()
			this.validExposureBoundsOnViewfinder.set(previewBounds)
			this.validFocusBoundsOnViewfinder.set(previewBounds)
			this.validExposureBoundsOnViewfinder.inset(w * 0.1f, h * 0.1f)
			this.validFocusBoundsOnViewfinder.inset(w * 0.1f, h * 0.1f)
		} else {
			this.validExposureBoundsOnViewfinder.set(0f, 0f, 0f, 0f)
			this.validFocusBoundsOnViewfinder.set(0f, 0f, 0f, 0f)
		}
	}

	@AccessOnDependencyThread
	private fun updateExposureBarExpanded() {
		val exposureBarContainer = this.exposureBarContainer ?: return
		// check status
		val isExpandedNeeded = this.isGestureSliding || this.isLongPressLocking || SystemClock.elapsedRealtime() - this.fullExposureBarShowTime < FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong()
		// The pinned layout stays expanded, at full opacity only while expansion is needed and at
		// 0.54 otherwise.
		if (this.exposureBarStatus == 1) {
			// full opacity only while expanded is needed
			exposureBarContainer.alpha = if (isExpandedNeeded) 1F else 0.54F
			// animate only when container is not visible yet
			showExpandedExposureBar(true, exposureBarContainer.visibility != View.VISIBLE)
		} else if (exposureBarContainer.visibility == View.VISIBLE) { // see if need to low-profile UI
			// In the normal layout expansion needs sliding, a long press in progress or a recent
			// full-bar reveal.
			var isInitPlaying = if (isExpandedNeeded) this.exposureSeekBar?.progressDrawable?.alpha == 0 else this.fullExposureBarShowTime != 0L
			showExpandedExposureBar(isExpandedNeeded, isInitPlaying)
		}
	}

	/**
	 * recalculate colors for exposure bar
	 */
	@AccessOnDependencyThread
	private fun updateExposureBarColor() {
		// Locked: the toggle, bar and both indicators are tinted and set to full opacity, then
		// dimmed to the low-profile alpha once the visible duration has passed; before that a
		// check is scheduled for the remaining time, e.g. 3000 ms duration with 1000 ms elapsed
		// waits 2000 ms.
		if (this.isAeAfLocked) {
			val lockColorFilter = PorterDuffColorFilter(this.getColor(R.color.ae_bar_locked), PorterDuff.Mode.SRC_ATOP)
			// ae icon
			this.aeAFToggle?.setColorFilter(lockColorFilter)
			// exposure bar
			this.exposureSeekBar?.run {
				this.progressDrawable?.setColorFilter(lockColorFilter)
				this.thumb?.setColorFilter(lockColorFilter)
			}
			// indicator
			this.exposureIndicator?.setColorFilter(lockColorFilter)
			// focus indicator
			this.focusIndicator?.setColorFilter(lockColorFilter)
			// low profile indicator
			this.exposureIndicatorContainer?.run {  this.alpha = 1F }
			// focus indicator
			this.focusIndicatorContainer?.run { this.alpha = 1F }
			// exposure bar
			this.exposureSeekBar?.run { this.alpha = 1F }
			// low profile indicator ui
			if (!this.isGestureSliding && !this.isLowProfilingExposureBarColor) {
				val showDuration = SystemClock.elapsedRealtime() - this.exposureIndicatorShowTime
				if (showDuration >= FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong()) {
					this.isLowProfilingExposureBarColor = true
					this.exposureIndicatorContainer?.apply {
						this.animate()
								.alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
								.setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
								.setInterpolator(INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
								.start()
					}
					this.focusIndicatorContainer?.apply {
						this.animate()
								.alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
								.setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
								.setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)
								.start()
					}
					this.exposureSeekBar?.apply {
						this.animate()
								.alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
								.setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
								.setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)
								.start()
					}
				} else {
					this.checkExposureBarColorOperation.schedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong() - showDuration)
				}
			}
			// Sliding clears the dimmed flag and restarts the wait.
			if (this.isLowProfilingExposureBarColor && this.isGestureSliding) {
				this.isLowProfilingExposureBarColor = false
				this.checkExposureBarColorOperation.schedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
			}
		} else {
			// ae icon
			this.aeAFToggle?.clearColorFilter()
			// exposure bar
			this.exposureSeekBar?.run {
				this.thumb?.clearColorFilter()
				this.progressDrawable?.clearColorFilter()
			}
			// indicator
			this.exposureIndicator?.clearColorFilter()
			// focus indicator
			this.focusIndicator?.clearColorFilter()
			// reset status
			this.checkExposureBarColorOperation.cancel()
			// Unlocked: filters are removed and any pending color check is cancelled.
			this.isLowProfilingExposureBarColor = false
		}
	}

	/**
	 * Check and adjust the location of exposure bar container to align with exposure indicator.
	 */
	@AccessOnDependencyThread
	private fun updateExposureBarPosition() {
		// check status
		val exposureIndicator = this.exposureIndicator
		// Chooses which side of the container the seek bar and toggle sit on from the indicator's
		// screen position, and which vertical edge the toggle aligns to.
		val exposureBarContainer = this.exposureBarContainer
		val viewfinder = this.viewfinder
		if (exposureIndicator == null) {
			Log.w(TAG, "updateExposureBarPosition() - No exposureIndicator")
			return
		}
		if (exposureBarContainer == null) {
			Log.w(TAG, "updateExposureBarPosition() - No exposureBarContainer")
			return
		}
		if (viewfinder == null) {
			Log.w(TAG, "updateExposureBarPosition() - No viewfinder")
			return
		}
		// get viewfinder preview bounds
		val viewfinderBounds = RectF(viewfinder.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS))
		// get some info
		val zoomSwitcherMargin = this.obtainStyledDimensionPixels(R.attr.zoomSwitcherMargin)
		val zoomSwitcherHeight = this.obtainStyledDimensionPixels(R.attr.zoomSwitcherHeight)
		val exposureIndicatorSize = this.obtainStyledDimensionPixels(R.attr.exposureIndicatorWidth)
		val exposureBarMarginToIndicator = this.exposureBarMarginToIndicator
		val exposureBarSeekBarWidth = this.exposureBarSeekBarWidth
		// update viewfinder bounds
		var y = this.screenSize.height - zoomSwitcherMargin - zoomSwitcherHeight - this.captureBarSize
		// primary action panel dimensions are obtained but not applied
		this.obtainStyledDimensionPixels(R.attr.primaryActionPanelSize)
		this.obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop)
		// The usable bottom stops above the zoom switcher and capture bar. Example: screen 2400,
		// margin 40, switcher 100 and capture bar 400 give 1860, which replaces a lower preview
		// bottom.
		if (y < viewfinderBounds.bottom) {
			viewfinderBounds.bottom = y.toFloat()
		}
		// check if need to switch to oppose side
		val needToSwitchSide:Boolean
		val needToReverseTheUp:Boolean
		// check location
		val location = IntArray(2)
		exposureIndicator.getLocationOnScreen(location)
		// check if need to switch side
		if (this.exposureBarStatus != 1) {
			needToSwitchSide = when (this.rotation) {
				// Portrait example: indicator x 900, size 80, margin 20 and seek bar 40 sum to
				// 1040; with preview right 1080 the bar stays at the end, at 1000 it moves to the
				// start.
				Rotation.PORTRAIT -> location[0] + exposureIndicatorSize + exposureBarMarginToIndicator + exposureBarSeekBarWidth >= viewfinderBounds.right
				Rotation.LANDSCAPE -> location[1] + exposureIndicatorSize + exposureBarMarginToIndicator + exposureBarSeekBarWidth >= viewfinderBounds.bottom
				Rotation.INVERSE_LANDSCAPE -> location[1] - exposureIndicatorSize - exposureBarMarginToIndicator - exposureBarSeekBarWidth <= viewfinderBounds.top
				else -> false
			}
		} else { // status 1 keeps the bar on the end side
			needToSwitchSide = false
		}
		// check if need to reverse the up
		if (this.exposureBarStatus != 1) {
			needToReverseTheUp = when (this.rotation) {
				// The toggle moves to the bottom when half the container height from the indicator
				// would reach past the preview top; landscape compares x with the right edge,
				// inverse landscape with the left.
				Rotation.PORTRAIT -> location[1] - this.exposureBarContainerHeightHalf <= viewfinderBounds.top
				Rotation.LANDSCAPE -> location[0] + this.exposureBarContainerHeightHalf >= viewfinderBounds.right
				Rotation.INVERSE_LANDSCAPE -> location[0] - this.exposureBarContainerHeightHalf <= viewfinderBounds.left
				else -> false
			}
		} else {
			needToReverseTheUp = false
		}
		// switch side
		val aeAFToggle = this.aeAFToggle
		if (aeAFToggle != null) {
			// The opposite rule is removed before adding its counterpart, so start and end, or top
			// and bottom, are never set together.
			val layoutParams = aeAFToggle.layoutParams as RelativeLayout.LayoutParams
			if (needToSwitchSide) {
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
			} else {
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
			}
			if (needToReverseTheUp) {
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			} else {
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			}
			aeAFToggle.requestLayout()
		}
		// reset seekbar
		val exposureSeekBar = this.exposureSeekBar
		if (exposureSeekBar != null) {
			// reset seekbar
			val layoutParams = exposureSeekBar.layoutParams as RelativeLayout.LayoutParams
			if (needToSwitchSide) {
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
			} else {
				layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
			}
			exposureSeekBar.requestLayout()
		}
		// adjust container location and layout
		exposureBarContainer.requestLayout()
	}

	/**
	 * Apply exposure compensation to camera according to current progress.
	 */
	@AccessOnDependencyThread
	private fun updateExposureCompensationSteps() {
		// Positive progress is scaled by the range upper bound and negative progress by the size
		// of the lower bound, so -1 and 1 reach the range ends. Example: range [-6, 4], progress
		// -0.5 gives -3 and 0.5 gives 2; toInt truncates toward zero.
		val camera = this.exposureControlCamera
		if (camera != null) {
			val steps = if (this.exposureCompensationProgress >= 0) {
				camera.exposureCompensationRange.upper.toFloat()
			} else {
				-1 * camera.exposureCompensationRange.lower.toFloat()
			}
			camera.exposureCompensation = (this.exposureCompensationProgress * steps).toInt()
		}
	}
    /**
     * Update position/visibility of exposure indicator and exposure bar.
     */
    @AccessOnDependencyThread
    private fun updateExposureIndicatorAndBar() {
        // find view
        val exposureIndicatorContainer = this.exposureIndicatorContainer ?: return
        // Returns early when any view or the viewfinder is missing.
        val exposureIndicator = this.exposureIndicator ?: return
        val exposureIndicatorHeight = exposureIndicator.height
        val exposureIndicatorTextHeight = this.exposureIndicatorText?.measuredHeight
        val viewfinder = this.viewfinder ?: return
        val exposureBarContainer = this.exposureBarContainer ?: return
        val exposureSeekBar = this.exposureSeekBar ?: return
        val exposureRegions = this.exposureControlCamera?.get(ExposureControlCamera.PROP_EXPOSURE_REGIONS)
        val isTracking = this.objectTrackingCamera?.isTracking == true
        val exposureBarStartWidth = obtainStyledDimensionPixels(R.attr.exposureIndicatorWidth)

        // check if exposure locked
        if (this.isAeAfLocked) {
            // reset and return
            this.exposureIndicatorShowTime = 0
            // A held lock stops the hide timer and the automatic reset and leaves the views as
            // they are.
            checkExposureIndicatorVisibilityOperation.cancel()
            this.reset3AOperation.cancel()
            return
        }

        // get exposure indicator/bar position
        var isIndicatorVisible: Boolean
        val exposureCenter = Point()
        if (!this.isTouch3AEnabled)
            // Visibility: off when touch 3A is disabled; on while tracking outside a long press;
            // on at a dragged centre; for an active AE request, on if its first region maps onto
            // the screen and the user is interacting, the clock is unset or the visible duration
            // has not passed; off otherwise.
            isIndicatorVisible = false
        else if (isTracking && !isLongPressLocking) {
            isIndicatorVisible = true
        } else if (this.exposureIndicatorMovingCenter.isFinite()) {
            this.exposureIndicatorMovingCenter.roundToInt(exposureCenter)
            isIndicatorVisible = true
        } else if (this.aeHandle.isValid && exposureRegions?.isNotEmpty() == true) {
            val exposureRegion = exposureRegions[0]
            if (!viewfinder.pointFromPreview(exposureRegion.centerX, exposureRegion.centerY, exposureCenter))
                isIndicatorVisible = false
            else if (this.isMovingIndicators || this.isGestureSliding || this.isExposureCompensationAdjusted)
                isIndicatorVisible = true
            else if (this.exposureIndicatorShowTime <= 0)
                isIndicatorVisible = true
            else
                isIndicatorVisible = FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET.isTrue || (SystemClock.elapsedRealtime() - this.exposureIndicatorShowTime) < FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong()
        } else
            isIndicatorVisible = false

        // The centre is kept inside the inset bounds and the container is offset so its icon
        // centre sits on it.
        if (isIndicatorVisible) {
            // make sure indicator is inside view finder
            exposureCenter.moveInto(this.validExposureBoundsOnViewfinder)

            // move exposure indicator
            exposureIndicatorContainer.translationX = exposureCenter.x - exposureIndicatorContainer.width / 2.0f
            exposureIndicatorContainer.translationY = exposureCenter.y - exposureIndicatorHeight / 2.0f

            // animate indicator
            val animScale = FEATURE_EXPOSURE_INDICATOR_ANIMATION_SCALE.getDouble(1.0)
            val elapsedTime: Long
            // While tracking, the bar's visibility decides between the already-shown branch and
            // the show branch.
            val animatingView: View? = if (isTracking) exposureBarContainer else exposureIndicatorContainer
            if (animatingView?.visibility == View.VISIBLE) {
                if (!this.isMovingIndicators && !this.isGestureSliding) {
                    if (this.exposureIndicatorShowTime <= 0)
                        this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()
                    // Already shown and idle: the clock starts if unset, then indicator and bar
                    // dim once the visible duration has passed, or a check runs again after the
                    // remainder.
                    if (!this.isLowProfilingExposureIndicator) {
                        elapsedTime = SystemClock.elapsedRealtime() - this.exposureIndicatorShowTime
                        if (elapsedTime >= FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong()) {
                            this.isLowProfilingExposureIndicator = true
                            exposureIndicatorContainer.animate()
                                    .alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
                                    .setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
                                    .setInterpolator(INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
                                    .start()
                            exposureBarContainer.animate()
                                    .alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
                                    .setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
                                    .setInterpolator(INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
                                    .start()
                        } else
                            this.checkExposureIndicatorVisibilityOperation.schedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong() - elapsedTime)
                    }
                }
            } else {
                // Newly shown: the target starts transparent at the configured scale, waits the
                // focus delay, then fades and scales to full size.
                val targetView: View
                if (isTracking && !isLongPressLocking) {
                    // use tracking indicator as target while tracking
                    targetView = this.trackingIndicator ?: exposureIndicatorContainer
                } else {
                    targetView = exposureIndicatorContainer
                    this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()

                    // rotate exposure indicator
                    this.rotate(exposureIndicatorContainer, this.rotation, 0)
                }
                targetView.alpha = 0.0f
                targetView.scaleX = animScale.toFloat()
                targetView.scaleY = animScale.toFloat()
                targetView.visibility = View.VISIBLE
                targetView.animate()
                        .setDuration(FEATURE_EXPOSURE_INDICATOR_FOCUS_DELAY_DURATION.getLong())
                        .withEndAction {
                            targetView.animate()
                                    .alpha(1.0f)
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
                                    .setInterpolator(INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
                                    .start()
                        }
                        .start()

                // show exposure bar
                var alpha = 1.0f
                // With custom compensation disabled the bar stays hidden.
                if (this.disableCustomExposureCompensationHandles.isNotEmpty()) {
                    exposureBarContainer.animate().cancel()
                    exposureBarContainer.visibility = View.INVISIBLE
                } else {
                    // add auto-rotate
                    if (this.isVideoCaptureMode() && isTracking && !isLongPressLocking) {
                        // Tracking in video mode pins the bar at 0.54 alpha; entering status 1
                        // once stops the container auto-rotating and makes the toggle rotate
                        // instead.
                        alpha = 0.54f
                        if (this.exposureBarStatus != 1) {
                            exposureBarContainer.rotation = 0.0f
                            this.removeAutoRotateView(this.exposureBarContainer)
                            this.addAutoRotateView(this.aeAFToggle)
                            exposureBarContainer.translationY = obtainStyledDimensionPixels(R.attr.exposureBarContainerFocusTrackingTranslationY, 0).toFloat()
                            this.exposureBarStatus = 1
                        }
                        if (rotation == Rotation.LANDSCAPE) {
                            exposureBarContainer.translationX = (-exposureBarContainer.width + exposureBarSeekBarWidth + exposureBarSeekBarDistanceOnAllThingFocus).toFloat()
                        } else {
                            exposureBarContainer.translationX = (this.screenSize.width - exposureBarContainer.width - exposureBarSeekBarDistanceOnAllThingFocus).toFloat()
                        }
                    } else {
                        // Otherwise the bar returns to status 0, centred on the indicator and
                        // rotated with the UI.
                        if (this.exposureBarStatus != 0) {
                            this.aeAFToggle?.rotation = 0.0f
                            this.removeAutoRotateView(this.aeAFToggle)
                            this.addAutoRotateView(this.exposureBarContainer)
                            this.exposureBarStatus = 0
                        }
                        exposureBarContainer.translationX = exposureCenter.x - exposureBarContainer.width / 2.0f
                        exposureBarContainer.translationY = exposureCenter.y - exposureBarContainer.height / 2.0f

                        this.rotate(exposureBarContainer, this.rotation, 0)
                    }

                    // animate
                    exposureBarContainer.alpha = 0.0f
                    exposureBarContainer.visibility = View.VISIBLE
                    exposureBarContainer.animate()
                            .alpha(alpha)
                            .setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
                            .start()
                }

                exposureSeekBar.alpha = 1.0f
                // The seek bar shows the current compensation, e.g. progress 0.1 gives 1100, and
                // the thumb returns to level 120.
                exposureSeekBar.progress = (((exposureCompensationProgress + 1.0f) * exposureSeekBar.max) / 2.0f).toInt()
                exposureSeekBar.thumb.level = 120

                this.updateExposureBarPosition()
                this.updateExposureBarColor()
                this.updateExposureBarExpanded()
                // The hide check is scheduled only when idle and not tracking.
                if (!this.isMovingIndicators && !this.isGestureSliding && !isTracking)
                    checkExposureIndicatorVisibilityOperation.reschedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
            }

            // cancel low profile alpha
            if (this.isLowProfilingExposureIndicator && (this.isGestureSliding || this.isMovingIndicators)) {
                // Dragging or sliding brings a dimmed indicator and bar back to full opacity.
                this.isLowProfilingExposureIndicator = false
                exposureIndicatorContainer.animate()
                        .alpha(1.0f)
                        .setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
                        .setInterpolator(INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
                        .start()
                exposureBarContainer.animate()
                        .alpha(1.0f)
                        .setDuration(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
                        .setInterpolator(INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
                        .start()
            }
        } else {
            // hide exposure indicator and exposure bar
            exposureIndicatorContainer.animate().cancel()
            exposureIndicatorContainer.visibility = View.INVISIBLE
            exposureSeekBar.progress = (((exposureCompensationProgress + 1.0f) * exposureSeekBar.max) / 2.0f).toInt()
            exposureSeekBar.thumb.level = 120
            // When hiding during video tracking the pinned bar stays; otherwise it is hidden with
            // its timer and the tracking frame. Clock, separation and dimmed state are cleared
            // either way.
            if (!isTracking || !this.isVideoCaptureMode()) {
                exposureBarContainer.animate().cancel()
                exposureBarContainer.visibility = View.INVISIBLE
                this.fullExposureBarShowTime = 0
                checkFullExposureBarVisibilityOperation.cancel()
                this.updateObjectTrackingIndicator(false)
            }
            this.exposureIndicatorShowTime = 0
            checkExposureIndicatorVisibilityOperation.cancel()
            this.isIndicatorSeparated = false
            this.isLowProfilingExposureIndicator = false
        }

        // tracing
        if (FEATURE_TRACING_INDICATORS_VISIBILITY.isTrue) {
            diagnose(this, TAG) {
                printSymptom("[Exposure] Tracing indicator visibility: $isIndicatorVisible")
                if (this@Touch3AControlImpl.isLowProfilingExposureIndicator)
                    describe(" - Indicator alpha is low profile")
                if (this@Touch3AControlImpl.isMovingIndicators)
                    describe(" - Indicator is moving")
                if (this@Touch3AControlImpl.isGestureSliding)
                    describe(" - Gesture is sliding")
                if (this@Touch3AControlImpl.isIndicatorSeparated)
                    describe(" - Indicator is separated")
            }
        }
    }
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, Touch3AControlImpl::class.java) {
        override fun create(cameraActivity: CameraActivity): Component {
            // Creates the control through the private constructor at LOW creation priority.
            return Touch3AControlImpl(cameraActivity)
        }
    }

    @AccessOnDependencyThread
    override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? = null
    @AccessOnDependencyThread
    private fun updateFocusIndicator() {
        // Follows the exposure routine without the tracking cases: visibility comes from a dragged
        // centre or the first focus region of an active AF request, then the container is placed
        // and popped in, dimmed or hidden.
        val focusIndicatorContainer = this.focusIndicatorContainer ?: return
        val focusIndicatorHeight = focusIndicator?.height ?: 0
        focusIndicatorText?.measuredHeight
        val viewfinder = this.viewfinder ?: return
        val exposureBarContainer = this.exposureBarContainer ?: return
        val exposureIndicatorText = this.exposureIndicatorText
        val focusControlCamera = this.focusControlCamera
        val focusRegions = focusControlCamera?.get(FocusControlCamera.PROP_FOCUS_REGIONS)
        val isValidIndicator: Boolean
        if (isAeAfLocked) { //AE和AF已经锁定
            focusIndicatorShowTime = 0
            checkFocusIndicatorVisibilityOperation.cancel()
            reset3AOperation.cancel()
            return
        }

        val focusIndicatorPosition = Point()  //获取对焦点的屏幕坐标
        // Any active lock has already returned above, so only drag or AF request state decides
        // visibility here.
        if (isTouch3AEnabled)
        {
            if (focusIndicatorMovingCenter.isFinite()) {
                focusIndicatorMovingCenter.roundToInt(focusIndicatorPosition) //四舍五入转换成整数
                isValidIndicator = true
            } else if (afHandle.isValid()) {
                if (!focusRegions.isNullOrEmpty()) {
                    val focusRegion = focusRegions[0]
                    isValidIndicator = if (viewfinder.pointFromPreview(focusRegion.centerX, focusRegion.centerY, focusIndicatorPosition)) {
                        // keep showing while interacting, otherwise only within the visible duration
                        if (isMovingIndicators || isGestureSliding || isExposureCompensationAdjusted || focusIndicatorShowTime <= 0)
                            true
                        else
                            FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET.isTrue
                                    || SystemClock.elapsedRealtime() - focusIndicatorShowTime < FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong()
                    } else {
                        false
                    }
                } else {
                    isValidIndicator = false
                }
            } else {
                isValidIndicator = false
            }
        } else {
            isValidIndicator = false
        }
        // update focus indicator
        if (isValidIndicator) {// 如果是有效的对焦指示器
            // move position
            focusIndicatorPosition.moveInto(validFocusBoundsOnViewfinder)
            val focusIndicatorTranslationLeft: Float = focusIndicatorPosition.x - focusIndicatorContainer.width / 2.0f  //计算对焦光标容器移动的位置
            val focusIndicatorTranslationTop: Float = focusIndicatorPosition.y - focusIndicatorHeight / 2.0f

            focusIndicatorContainer.translationX = focusIndicatorTranslationLeft
            focusIndicatorContainer.translationY = focusIndicatorTranslationTop

            // Pop-in: alpha 0 at the configured scale, then alpha 1 at 0.9 scale, then back to
            // 1.0, each step lasting one focus animation duration.
            if (focusIndicatorContainer.visibility != View.VISIBLE) {
                // show focus indicator
                focusIndicatorShowTime = SystemClock.elapsedRealtime()  //记录对焦框显示的时间
                rotate(focusIndicatorContainer, rotation, 0)
                focusIndicatorContainer.alpha = 0f ///设置对焦框不可见
                focusIndicatorContainer.scaleX = FEATURE_FOCUS_INDICATOR_ANIMATION_SCALE.getDouble(1.0).toFloat()//设置对焦框的缩放系数
                focusIndicatorContainer.scaleY = FEATURE_FOCUS_INDICATOR_ANIMATION_SCALE.getDouble(1.0).toFloat()
                focusIndicatorContainer.visibility = View.VISIBLE
                focusIndicatorContainer.animate()
                        .alpha(1.0f)
                        .scaleX(0.9f)
                        .scaleY(0.9f)
                        .setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())//设置动画的持续时间
                        .setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)//设置动画插值器
                        .withEndAction {
                            focusIndicatorContainer.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
                                    .setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)
                                    .start()
                        }//设置动画结束后的动作
                        .start()

                // check visibility
                if (!isMovingIndicators && !isGestureSliding) checkFocusIndicatorVisibilityOperation.reschedule(FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
            } else if (!isMovingIndicators && !isGestureSliding) {//若对焦框已显示,没动
                // check focus indicator visibility
                if (focusIndicatorShowTime <= 0) focusIndicatorShowTime = SystemClock.elapsedRealtime()
                if (!isLowProfilingFocusIndicator) {
                    val elapsed = SystemClock.elapsedRealtime() - focusIndicatorShowTime //计算对焦框从显示到现在的时间
                    if (elapsed >= FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong()) {
                        // start low profiling
                        isLowProfilingFocusIndicator = true
                        focusIndicatorContainer.animate()
                                .alpha(FEATURE_LOW_PROFILE_ALPHA.getFloat(0.5f))
                                .setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
                                .setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR)
                                .start()
                    } else {
                        // check again later
                        checkFocusIndicatorVisibilityOperation.schedule(FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong() - elapsed)
                    }
                }
            } else if (isMovingIndicators && isIndicatorSeparated) {
                // update hint text visibility
                focusIndicatorText?.visibility = View.VISIBLE
                // When dragged apart, both labels appear, the bar hides and PROP_IS_3A_SEPARATED
                // turns true.
                exposureIndicatorText?.visibility = View.VISIBLE
                exposureBarContainer.animate().cancel()
                exposureBarContainer.visibility = View.INVISIBLE
                setReadOnly(Touch3AControl.PROP_IS_3A_SEPARATED, true)
            }

            // stop low profiling
            if (isLowProfilingFocusIndicator && (isGestureSliding || isMovingIndicators)) {
                isLowProfilingFocusIndicator = false;
                 // make focus indicator opaque after gesture
                 focusIndicatorContainer.animate().alpha(1.0f).setDuration(FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong()).setInterpolator(INTERPOLATOR_ANIMATE_FOCUS_INDICATOR).start()
             }
        } else {
            // hide focus indicator
            focusIndicatorContainer.animate().cancel()
            // Hiding also hides both labels and clears the separated property and flags.
            focusIndicatorContainer.visibility = View.INVISIBLE
            focusIndicatorText?.visibility = View.INVISIBLE
            exposureIndicatorText?.visibility = View.INVISIBLE
            setReadOnly(Touch3AControl.PROP_IS_3A_SEPARATED, false)
            focusIndicatorShowTime = 0
            checkFocusIndicatorVisibilityOperation.cancel()
            isIndicatorSeparated = false
            isLowProfilingFocusIndicator = false
        }

        // trace visibility
        if (FEATURE_TRACING_INDICATORS_VISIBILITY.isTrue) {
            diagnose(this, TAG) {
                printSymptom("[Focus] Tracing indicator visibility: $isValidIndicator")
                if (isLowProfilingFocusIndicator) describe(" - Indicator alpha is low profile")
                if (isMovingIndicators) describe(" - Indicator is moving")
                if (isGestureSliding) describe(" - Gesture is sliding")
                if (isIndicatorSeparated) describe(" - Indicator is separated")
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateTutorialUIVisibility() {   //更新教程UI的可视性
        // Always releases the rotation lock and stops the tutorial animations, then hides a
        // visible container and removes its children after the 200 ms fade, or shows a hidden
        // container that has content.
        lockRotationHandle = lockRotationHandle.close()
        // cancel current animation
        tutorialFocusPointView?.animate()?.cancel()
        tutorialFocusPointWhiteView?.animate()?.cancel()
        // update tutorial UI visibility
        tutorialUIContainer?.apply {
            if (visibility == View.VISIBLE)
                hide(this, 200) { removeAllViews() }
            else if (childCount > 0)
                show(this, 200)
        }
    }

    @AccessOnDependencyThread
    private fun updateObjectTrackingIndicator(visibility: Boolean, roi: NormalizedROI? = null) {//对象跟踪的对焦区域指示的更新
        // The frame is sized from the ROI mapped to the screen and offset so its centre matches;
        // without an ROI only its visibility changes.
        if (visibility) {
            val trackingFrameView = trackingIndicator ?: return
            trackingFrameView.visibility = View.VISIBLE
            roi?.let {
                val viewfinder = this.viewfinder ?: return
                val roiRect = Rect()
                viewfinder.rectFromPreview(roi, null, roiRect)
                trackingFrameView.layoutParams = RelativeLayout.LayoutParams(roiRect.width(), roiRect.height())
                trackingFrameView.translationX = roiRect.exactCenterX() - roiRect.width() / 2f
                trackingFrameView.translationY = roiRect.exactCenterY() - roiRect.height() / 2f
            }
        } else {
            trackingIndicator?.visibility = View.INVISIBLE
        }
    }

    @AccessOnDependencyThread
    private fun updateObjectTracking(rois: List<NormalizedROI>) {
        // Tracking ROIs are used only in video mode with touch 3A enabled; otherwise the target is
        // reset.
        if (!isVideoCaptureMode() || !isTouch3AEnabled)
        {//如果不是视频拍摄模式或者关闭触摸3a的话
            resetObjectTracking()
            return
        }
        val exposureBarContainer = this.exposureBarContainer ?: return
        // get tracking results
        if (rois.isNotEmpty()) {
            // cancel
            checkExposureIndicatorVisibilityOperation.cancel()

            // check region
            if (rois[0].left != rois[0].right || rois[0].top != rois[0].bottom) {
                // update object tracking indicator
                updateObjectTrackingIndicator(true, rois[0])
            } else {
                // A zero-area first ROI counts as a tap: tracking UI, AF handles and hint are
                // closed; with a second ROI its frame is shown, otherwise AE and AF start at the
                // first point and the reset timer is rescheduled. A first ROI with area only moves
                // the frame.
                var tapMeter = false
                if (rois.size > 1) {
                    tapMeter = true
                }
                // disable tracking indicator
                exposureBarContainer.visibility = View.INVISIBLE
                trackingIndicator?.visibility = View.INVISIBLE

                // hide focus indicator
                exposureIndicatorContainer?.visibility = View.INVISIBLE
                checkFocusIndicatorVisibilityOperation.cancel()
                afHandle = afHandle.close()
                afLockHandle = afLockHandle.close()

                hint?.close() //关闭和移除Hint
                if (tapMeter) {
                    updateObjectTrackingIndicator(true, rois[1])
                }
                // update related UI to next phase
                forceUpdateUI(3072L)
                forceUpdateUI(8192L)

                if (!tapMeter) {
                    if (autoExposure(rois[0].centerX, rois[0].centerY) or autoFocus(rois[0].centerX, rois[0].centerY)) {
                        // notify UI
                        raise(Touch3AControl.EVENT_TRIGGERING_TOUCH_3A, EventArgs.EMPTY)
                        // schedule to reset 3A
                        FEATURE_TIMEOUT_RESET_3A.getLong().let {
                            if (it >= 0) {
                                reset3AOperation.reschedule(it)
                            }
                        }
                    }

                }
            }
        } else {
            // end tracking
            updateObjectTrackingIndicator(false)
        }
    }


    // Base progress drawable.
    private inner class BaseProgressDrawable(context: Context, color: Int, shadowStyleId: Int) : Drawable() {
        /**
         * Draws the exposure bar track as a flat rectangle with a blurred shadow; sizes and shadow
         * values come from styled attributes read once here.
         */
        private val paint = Paint()
        private val shadowPaint = Paint()
        private val thickness: Float
        private var shadowColor: Int = 0
        private var shadowRadius: Float = 0.toFloat()
        private var shadowRadiusCeiling: Int = 0
        private var shadowAlpha: Int = 0
        private var shadowDx: Int = 0
        private var shadowDy: Int = 0
        private var exposureBarSeekBarHeight: Int = 0
        private var exposureBarSeekBarRealHeight: Int = 0
        private var exposureBarSeekBarPadding: Int = 0
        init {
            this.paint.style = Paint.Style.FILL
            this.paint.color = color
            // get bar dimensions and shadow properties
            val activity = context as BaseActivity
            exposureBarSeekBarHeight = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarHeight, 0)
            exposureBarSeekBarRealHeight = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarRealHeight, 0)
            exposureBarSeekBarPadding = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarPaddingTopBottom, 0)
            this.thickness = activity.obtainStyledDimensionPixel(R.attr.exposureBarSeekBarThick, 0 ).toFloat()
            val typedArray = activity.obtainStyledAttributes(shadowStyleId, intArrayOf(android.R.attr.shadowColor, android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius))
            this.shadowColor = typedArray.getColor(0, 0)
            this.shadowDx = Math.round(typedArray.getFloat(1, 0f))
            this.shadowDy = Math.round(typedArray.getFloat(2, 0f))
            this.shadowRadius = typedArray.getFloat(3, 0f)
            // A negative radius is clamped to 0; a radius or alpha of 0 leaves the shadow paint
            // fully transparent.
            if (this.shadowRadius < 0)
                this.shadowRadius = 0f
            this.shadowRadiusCeiling = Math.ceil(this.shadowRadius.toDouble()).toInt()
            this.shadowAlpha = Color.alpha(this.shadowColor)
            if (this.shadowRadius > 0 && this.shadowAlpha > 0) {
                val maskFilter = BlurMaskFilter(this.shadowRadius, BlurMaskFilter.Blur.NORMAL)
                this.shadowPaint.setAlpha(this.shadowAlpha)
                this.shadowPaint.setMaskFilter(maskFilter)
            }
            else {
                this.shadowPaint.setAlpha(0)
            }
            this.shadowPaint.setAntiAlias(true)
            this.shadowPaint.setFilterBitmap(true)
            typedArray.recycle()
        }

        override fun draw(canvas: Canvas) {
            val bounds = this.bounds
            val top = bounds.top + (bounds.height() - this.thickness) / 2f
            val fBottom = top + this.thickness
            // The track is centred vertically by thickness, and its left edge is inset by half of
            // seek bar height minus real height minus both paddings. Example: 300, 240 and 20 give
            // an inset of 10.
            val left = bounds.left + (this.exposureBarSeekBarHeight - this.exposureBarSeekBarRealHeight - this.exposureBarSeekBarPadding * 2f) / 2f
            val right = left + this.exposureBarSeekBarRealHeight
            // The shadow rectangle is offset by shadowDy on x and shadowDx on y and drawn before
            // the track.
            canvas.drawRect(left + this.shadowDy, top + this.shadowDx, right + this.shadowDy, fBottom + this.shadowDx, this.shadowPaint) // draw shadow
            canvas.drawRect(left, top, right, fBottom, this.paint)
        }

        override fun setAlpha(alpha: Int) {
            // Any non-zero alpha puts the shadow back at its style alpha instead of scaling it; 0
            // hides both paints, which showExpandedExposureBar uses to hide the track.
            if (alpha != 0) {
                this.paint.setAlpha(alpha)
                this.shadowPaint.setAlpha(this.shadowAlpha)
            }
            else {
                this.paint.setAlpha(alpha)
                this.shadowPaint.setAlpha(alpha)
            }
            this.invalidateSelf()
        }

        /**
         * The color filter is applied to the track paint only.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            this.paint.colorFilter = colorFilter
        }

        override fun getAlpha(): Int {
            return this.paint.alpha
        }

        override fun getColorFilter(): ColorFilter? {
            return this.paint.colorFilter
        }

        /**
         * OPAQUE is reported whatever the alpha.
         */
        override fun getOpacity(): Int {
            return PixelFormat.OPAQUE
        }
    }


}
