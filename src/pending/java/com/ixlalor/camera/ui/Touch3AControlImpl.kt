package com.ixlalor.camera.ui

import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.widget.VerticalSeekBar
import java.util.HashSet

class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {

	// Handle which re-enables the control when closed.
	private inner class DisableControlHandle : Handle("Disable control handle") {
		override fun onClose(flags: Int) {
			enable(this)
		}
	}

	// Handle which shows the 3A lock again when closed.
	private inner class Disable3ALockControlHandle : Handle("Disable 3A lock control handle") {
		override fun onClose(flags: Int) {
			show3ALock(this)
		}
	}

	// Handle which re-enables custom exposure compensation when closed.
	private inner class DisableCustomExposureCompensationHandle : Handle("Disable custom exposure compensation handle") {
		override fun onClose(flags: Int) {
			enableCustomExposureCompensation(this)
		}
	}


    companion object {
        // Constants.
        private const val AE_ROI_HALF_HEIGHT = 0.1f
        private const val AE_ROI_HALF_WIDTH = 0.1f
        private const val AF_ROI_HALF_HEIGHT = 0.1f
        private const val AF_ROI_HALF_WIDTH = 0.1f
		private const val EXPOSURE_BAR_HALF_STEPS = 1000
		/**
		 * The exposure bar has 2000 steps, 1000 on each side of its centre, so a centred thumb
		 * sits at step 1000.
		 */
		private const val EXPOSURE_BAR_STEPS = 2 * EXPOSURE_BAR_HALF_STEPS
        private const val EXPOSURE_BAR_THUMB_INDEX_DEFAULT = 120
        private const val EXPOSURE_PROGRESS_SCALE = 2.5f
        private const val SETTINGS_KEY_TUTO_DRAG_FOCAL_POINT = "TutorialDragFocalPoint"
        private const val TUTO_DISTANCE_ANIMATION_DRAG_FOCAL_POINT = 300
        private const val TUTO_SCALE_SIZE_FOR_DRAG_FOCAL_POINT_ANIMATION = 0.7f
        private const val TUTO_DURATION_ANIMATION_DRAG_FOCAL_POINT_SCALE = 400L
        private const val TUTO_DURATION_ANIMATION_TRANSLATION = 1000L
        private const val TUTO_DURATION_ANIMATION_FADE_IN_OUT = 200L
        private const val TUTO_FACTOR_DECELERATE_INTERPOLATOR = 2.0f
		private const val THRESHOLD_RESET_3A_WHEN_EXPOSURE_STATE_CHANGE = 1000L

		// Exposure compensation bar value.
		private const val EXPOSURE_BAR_INACTIVE_TRANSPARENCY = 0.54f
		private const val EXPOSURE_BAR_STATUS_NORMAL = 0
		private const val EXPOSURE_BAR_STATUS_TRACKING = 1
		private const val EXPOSURE_BAR_STATUS_UNKNOWN = -1

		// Feature key
		private val FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET = Feature.create("Touch3AControl.AlwaysShowIndicatorsUntilReset")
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
         * The focus indicator reuses the exposure indicator's interpolator so both animate with
         * the same easing.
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
		 * UI_UPDATE_FLAG_INDICATORS is the OR of bits 11 and 10, so one request refreshes both the
		 * exposure indicator with its bar and the focus indicator.
		 */
		private const val UI_UPDATE_FLAG_INDICATORS = UI_UPDATE_FLAG_EXPOSURE_INDICATOR_AND_BAR or UI_UPDATE_FLAG_FOCUS_INDICATOR
		private const val UI_UPDATE_FLAG_REPORT_TRIGGERING_STATE = 1L shl 13
		private const val UI_UPDATE_FLAG_TUTORIAL_VISIBILITY = 1L shl 14
    }




    // Private fields.
    private var aeAFToggle: ImageView? = null
    private var captureBarSize: Int = 0
	internal var captureModeManager: CaptureModeManager? = null
	private var captureModesPanel: CaptureModesPanel? = null
    private var clickDistanceThreshold: Float = 0.toFloat()
    private var exposureBarContainer: View? = null
    private var exposureBarContainerHeightHalf: Int = 0
    private var exposureBarMarginToIndicator: Int = 0
    private var exposureBarSeekBarDistanceOnAllThingFocus: Int = 0
    private var exposureBarSeekBarPaddingTopBottomHalf: Int = 0
    private var exposureBarSeekBarWidth: Int = 0
    private var exposureCompensationProgress: Float = 0.toFloat()
    private var exposureControlCamera: ExposureControlCamera? = null
    private var exposureIndicator: ImageView? = null
    private var exposureIndicatorContainer: View? = null
    private var exposureIndicatorShowTime: Long = 0
    private var exposureIndicatorText: View? = null
    private var exposureProgressPerPixel: Float = 0.toFloat()
    private var exposureSeekBar: VerticalSeekBar? = null
    private var filterPanel: FilterPanel? = null
    private var focusControlCamera: FocusControlCamera? = null
    private var focusIndicator: ImageView? = null
    private var focusIndicatorContainer: View? = null
    private var focusIndicatorShowTime: Long = 0
    private var focusIndicatorText: View? = null
    private var fullExposureBarShowTime: Long = 0
    private var hint: SimpleHint? = null
    private var hintPanel: HintPanel? = null
    private var ignoreSingleTap: Boolean = false
    private var isExposureCompensationAdjusted: Boolean = false
    private var isGestureSliding: Boolean = false
    private var isIndicatorSeparated: Boolean = false
    private var isLongPressLocking: Boolean = false
    private var isLowProfilingExposureBarColor: Boolean = false
    private var isLowProfilingExposureIndicator: Boolean = false
    private var isLowProfilingFocusIndicator: Boolean = false
    private var isMovingExposureIndicator: Boolean = false
    private var isMovingFocusIndicator: Boolean = false
    private var lastLongPressTime: Long = 0
    private var lastTouchUpTime: Long = 0
    private var manualKnobViewIsVisible: Boolean = false
    private var nightCamera: NightCamera? = null
    private var objectTrackingCamera: ObjectTrackingCamera? = null
	private var oos11PrimaryActionPanelImpl: ActionPanel? = null
	private var quickSnapshotCamera: QuickSnapshotCamera? = null
    private var trackingIndicator: View? = null
	private var tutorialFocusPointView: View? = null
	internal var tutorialFocusPointWhiteView: View? = null
	private var tutorialUIContainer: ViewGroup? = null
    internal var viewfinder: Viewfinder? = null
    private var visualDebugView: VisualDebugView? = null
    private var zoomCamera: ZoomCamera? = null

    // Private fields for control handles.
    private var aeHandle: Handle? = null
    private var aeLockHandle: Handle? = null    // Handle to lock AE.
    private var afHandle: Handle? = null
    private var afLockHandle: Handle? = null    // Handle to lock AF.
	/**
	 * One disable handle is kept per caller; the matching feature stays off while the list is
	 * non-empty.
	 */
	private val disable3ALockHandles: MutableList<Disable3ALockControlHandle> = ArrayList()
	private val disableCustomExposureCompensationHandles: MutableList<DisableCustomExposureCompensationHandle> = ArrayList()
    private val disableHandles: MutableList<DisableControlHandle> = ArrayList()
    private var exposureBarThumbFrameIndex: Int = 0
    private val exposureIndicatorTouchDownCenter = PointF()
	private val exposureIndicatorMovingCenter = PointF()
	private var exposureBarStatus: Int = 0
    private var exposureStateDebugItemHandle: Handle? = null
    private val focusIndicatorTouchDownCenter = PointF()
	private val focusIndicatorMovingCenter = PointF()
	private var focusStateDebugItemHandle: Handle? = null
    private var hintHandle: Handle? = null
    private var lockRotationHandle: Handle? = null
	/**
	 * Holds the AF and AE lock handles created by a long press so they can be told apart from
	 * locks made by other paths.
	 */
	private val separated3AHandles = HashSet<Handle>()
    private var touchDownX: Float = 0.toFloat()
    private var touchDownY: Float = 0.toFloat()
    private val validExposureBoundsOnViewfinder = RectF()
    private val validFocusBoundsOnViewfinder = RectF()

    // Private fields for callbacks.
    private lateinit var captureModePanelStateChangedCB: PropertyChangedCallback<CaptureModesPanel.State>
	private lateinit var checkExposureBarColorOperation: UniqueDispatcherOperation
    private lateinit var checkExposureIndicatorVisibilityOperation: UniqueDispatcherOperation
    private lateinit var checkFocusIndicatorVisibilityOperation: UniqueDispatcherOperation
    private lateinit var checkFullExposureBarVisibilityOperation: UniqueDispatcherOperation
	private lateinit var countDownTimerStartedChangedCB: PropertyChangedCallback<Boolean>
    private lateinit var exposureCompensationChangedCB: PropertyChangedCallback<Int>
    private lateinit var manualModeKnobVisibilityChangedCB: PropertyChangedCallback<Boolean>
    private lateinit var exposureModeChangedCB: PropertyChangedCallback<ExposureControlCamera.ExposureMode>
    private lateinit var exposureStateChangedCB: PropertyChangedCallback<ExposureControlCamera.ExposureState>
    private lateinit var focusStateChangedCB: PropertyChangedCallback<FocusControlCamera.FocusState>
    private lateinit var focusRegionChangedCB: PropertyChangedCallback<List<NormalizedROI>>
	private lateinit var objectRoiChangedCallback: PropertyChangedCallback<List<NormalizedROI>>
	private lateinit var objectIsTrackingCallback: PropertyChangedCallback<Boolean>

    // Private fields for operations.
    private var longPressLockOperation: UniqueDispatcherOperation? = null
	private lateinit var reset3AOperation: UniqueDispatcherOperation
    private lateinit var zoomChangedCallback: PropertyChangedCallback<Float>

    // Gesture handler.
    private val gestureHandler = object : SimpleGestureDetector.Listener {

        // Whether gesture events are handled in the current session.
        var isSessionEnabled = false

        // Fling, pinch, scale and show-press are not used by this control and are left to other
        // handlers.
        override fun onFling(event1: MotionEvent,
							 event2: MotionEvent,
							 velocityX: Float,
							 velocityY: Float): Boolean = false

		override fun onLongPress(event: MotionEvent) {
			// ignore long press in lock rotation mode.
			if (this@Touch3AControlImpl.lockRotationHandle?.isClosed != true) {
				return
			}

			if (!this.isSessionEnabled) {
				return
			}

			this@Touch3AControlImpl.isLongPressLocking = true
			this@Touch3AControlImpl.exposureBarStatus = EXPOSURE_BAR_STATUS_TRACKING
			this@Touch3AControlImpl.lastLongPressTime = SystemClock.elapsedRealtime()
			// extend duration of focus indicator and exposure bar in long press
			this@Touch3AControlImpl.extendFocusIndicatorVisibility(true, 0, false)
			this@Touch3AControlImpl.extendExposureIndicatorAndBarVisibility(true, 0, false)
			// interrupt others operation
			this@Touch3AControlImpl.reset3AOperation.cancel()
			this@Touch3AControlImpl.checkFocusIndicatorVisibilityOperation.cancelUnexecuted()
			this@Touch3AControlImpl.checkExposureIndicatorVisibilityOperation.cancelUnexecuted()
			// AF lock
			if (this@Touch3AControlImpl.afLockHandle == null) {
				// The !! means create3ALock is expected to return a handle here; a null result
				// throws rather than leaving a null entry in the set.
				this@Touch3AControlImpl.separated3AHandles.add(this@Touch3AControlImpl.create3ALock(true,
						false,
						true,
						true)!!)
			}
			// AE lock
			if (this@Touch3AControlImpl.aeLockHandle == null) {
				this@Touch3AControlImpl.separated3AHandles.add(this@Touch3AControlImpl.create3ALock(true,
						false,
						false,
						true)!!)
			}
		}

		override fun onPinch(event1: MotionEvent,
							 event2: MotionEvent,
							 distanceX: Float,
							 distanceY: Float) = Unit

		override fun onScale(event: MotionEvent,
							 scaleBase: Float,
							 scaleOffset: Float,
							 focalX: Float,
							 focalY: Float,
							 state: Int) = Unit

		override fun onShowPress(event: MotionEvent) = Unit

		override fun onSingleTapUp(event: MotionEvent) {
			if (!this.isSessionEnabled) {
				return
			}

			// Only a release within clickDistanceThreshold of the touch-down point on both axes
			// counts as a tap; anything farther is treated as a drag and skips tap handling.
			if (Math.abs(event.x - this@Touch3AControlImpl.touchDownX) < this@Touch3AControlImpl.clickDistanceThreshold && Math.abs(event.y - this@Touch3AControlImpl.touchDownY) < this@Touch3AControlImpl.clickDistanceThreshold) {
				// filter click if hint is showing
				if (this@Touch3AControlImpl.hintPanel!!.getProperty(HintPanel.HAS_VISIBLE_HINT) != true && !this@Touch3AControlImpl.isIndicatorSeparated) {
					// handle single tap
					if (this@Touch3AControlImpl.isLongPressLocking && this@Touch3AControlImpl.afLockHandle == null && this@Touch3AControlImpl.aeLockHandle == null) {
						// ignore a tap after long press and release
					} else {
						// Gesture coordinates are relative to the capture modes panel view, so its
						// left and top are added to map the tap into the coordinate space
						// handleSingleTap works in.
						this@Touch3AControlImpl.handleSingleTap(event.x + this@Touch3AControlImpl.captureModesPanel!!.view.left, event.y + this@Touch3AControlImpl.captureModesPanel!!.view.top, 0, true)
						this@Touch3AControlImpl.lastTouchUpTime = SystemClock.elapsedRealtime()

						if (this@Touch3AControlImpl.isLongPressLocking) {
							this@Touch3AControlImpl.isLongPressLocking = false
						}
						extendFocusIndicatorVisibility(true, FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION, false)
						extendExposureIndicatorVisibility(true, FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION, false)
						// The full exposure bar is shown only when the capture mode reports the
						// viewfinder as AF/AE controllable; a null value counts as not
						// controllable.
						val afAEControllable = this@Touch3AControlImpl.captureModeManager!!.getBoolean(CaptureModeManager.KEY_NAME_IS_VIEWFINDER_AF_AE_CONTROLLABLE)
						if (afAEControllable != null && afAEControllable)
							this@Touch3AControlImpl.showExposureBar().enableAutoHide(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION)
						// unlock after this tap
						if (this@Touch3AControlImpl.afLockHandle != null) {
							this@Touch3AControlImpl.afLockHandle!!.close()
						}
						if (this@Touch3AControlImpl.aeLockHandle != null) {
							this@Touch3AControlImpl.aeLockHandle!!.close()
						}

						// software slowmotion filter
						if (this@Touch3AControlImpl.viewfinder!!.rendererType == ViewfinderRendererType.PREVIEW_TEXTURE_VIEW && this@Touch3AControlImpl.captureModeManager!!.getMode() == CaptureMode.SLOW_MOTION) {
							this@Touch3AControlImpl.filterPanel!!.enterAutoTrack()
						}
					}
				}

				// stop hit test handling for tutorial
				if (this@Touch3AControlImpl.tutorialFocusPointWhiteView!!.visibility == View.VISIBLE) {
					return
				}
			}
			// Every path that does not return early clears ignoreSingleTap, so it only ever
			// suppresses handling up to the next tap.
			this@Touch3AControlImpl.ignoreSingleTap = false
		}
	}
}
