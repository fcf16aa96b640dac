package com.ixlalor.camera.ui

import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.exposureCompensationRange
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.widget.VerticalSeekBar
import java.util.ArrayList
import java.util.HashSet

class Touch3AControlImpl private constructor(activity: CameraActivity) : CameraActivityComponent("Touch 3A control", activity), Touch3AControl {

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
	 * the progress of exposure bar control
	 */
	private var exposureCompensationProgress: Float = 0.0f
	
	private var exposureControlCamera: ExposureControlCamera? = null
	
	private var exposureSeekBar: VerticalSeekBar? = null
	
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
	 * Whether a sliding gesture is in progress or not.
	 */
	private var isGestureSliding = false
	
	/**
	 * Whether manual knob View is visible or not.
	 */
	private var manualKnobViewIsVisible = false
	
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
	 * Camera used for object tracking.
	 */
	private var objectTrackingCamera: ObjectTrackingCamera? = null
	
	private val captureModePanelStateChangedCB = object : PropertyChangedCallback<CaptureModesPanel.State> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModesPanel.State>, e: PropertyChangeEventArgs<CaptureModesPanel.State>) {
			when (e.newValue) {
				// Dragging, expanding or expanded capture modes panel triggers the same UI update
				// flag as a started countdown or a visible manual knob.
				CaptureModesPanel.State.DRAGGING, CaptureModesPanel.State.EXPANDING, CaptureModesPanel.State.EXPANDED -> scheduleUpdateUI(16384L)
				else -> {
				}
			}
		}
	}
	
	
	/**
	 * Each check operation is a unique dispatcher operation, so repeated invocations before it
	 * runs collapse into one UI update with its own flag.
	 */
	private val checkExposureBarColorOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(65536L) }
	
	
	private val checkExposureIndicatorVisibilityOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(2048L) }
	
	
	private val checkFocusIndicatorVisibilityOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(1024L) }
	
	
	private val checkFullExposureBarVisibilityOperation = UniqueDispatcherOperation(this) { scheduleUpdateUI(32768L) }
	
	
	private val countDownTimerStartedChangedCB = object : PropertyChangedCallback<Boolean> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
			// Only the start of the countdown matters here; stopping it schedules nothing.
			if (e.newValue) scheduleUpdateUI(16384L)
		}
	}
	
	
	private val exposureCompensationChangedCB = object : PropertyChangedCallback<Int> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, e: PropertyChangeEventArgs<Int>) {
			// Skipped while the user is sliding, so camera updates do not pull the seek bar away
			// from the finger.
			if (!isGestureSliding) {
				
				// Progress is compensation divided by the upper bound of the range, so for a
				// symmetric range it lies in [-1, 1]; for example 2 of a range -6..6 gives 0.333.
				// With no exposure camera it falls back to 0.
				exposureCompensationProgress = exposureControlCamera?.run {
					exposureCompensation.toFloat() / exposureCompensationRange.upper.toFloat()
				} ?: 0f
				
				// to update seekbar
				exposureSeekBar?.run {
					val div = 1f
					val base = 2f
					// Map progress in [-1, 1] onto thumb frame levels 0..239
					val thumbIdx = ((exposureCompensationProgress + div) / base * 239).toInt()
					
					// The level is only written when the computed frame differs from the stored
					// index, which avoids redundant drawable level changes.
					if ( thumbIdx != exposureBarThumbFrameIndex) {
						
						exposureSeekBar?.thumb?.level= thumbIdx
					}
					
					// Same mapping as the thumb but scaled to the seek bar maximum; for example
					// progress 0.333 with max 100 gives (1.333 * 100) / 2 = 66.
					setProgress((((exposureCompensationProgress + div) * max) / base).toInt())
				}
			}
		}
	}
	
	
	private val manualModeKnobVisibilityChangedCB = object : PropertyChangedCallback<Boolean> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
			
			manualKnobViewIsVisible = e.newValue
			// Visibility is always recorded, but a UI update is scheduled only when the knob
			// becomes visible.
			if (e.newValue)
				scheduleUpdateUI(16384L)
		}
	}
	
	
	private val exposureModeChangedCB = object : PropertyChangedCallback<ExposureControlCamera.ExposureMode> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ExposureControlCamera.ExposureMode>, e: PropertyChangeEventArgs<ExposureControlCamera.ExposureMode>) {

			// Entering or leaving manual exposure resets touch 3A, because regions and locks set
			// under one mode are not carried into the other.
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
	
	
	private val focusRegionChangedCB = object : PropertyChangedCallback<List<NormalizedROI>> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<NormalizedROI>>, e: PropertyChangeEventArgs<List<NormalizedROI>>) {
            val oldRegions = e.oldValue
            val newRegions = e.newValue
			// Only the transition from no regions to at least one region is reported; changes
			// between two non-empty lists are ignored.
			if (oldRegions.count() == 0 && newRegions.count() > 0) {
				onFocusRegionChanged(newRegions)
			}
		}
	}

	private val objectRoiChangedCallback = object : PropertyChangedCallback<List<NormalizedROI>> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<NormalizedROI>>, args: PropertyChangeEventArgs<List<NormalizedROI>>) {
			updateObjectTracking(args.newValue)
		}
	}

	private val objectIsTrackingCallback = object : PropertyChangedCallback<Boolean> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
			// Only the loss of tracking updates the indicator; a new track is handled through the
			// object ROI callback.
			if (!args.newValue) {
				updateObjectTrackingIndicator(args.newValue)
			}
		}
	}

	
	/**
	 * Long press lock runs through a unique operation so that several triggers before dispatch
	 * lock only once.
	 */
	private var longPressLockOperation = UniqueDispatcherOperation(this, ::longPressLock)
	
	
	/**
	 * Reset is dispatched rather than called inline, so callbacks from mode and zoom changes
	 * coalesce into a single reset.
	 */
	private val reset3AOperation = UniqueDispatcherOperation(this, ::reset3A)
	
	
	private val zoomChangedCallback = object : PropertyChangedCallback<Float> {
		
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
			// Zooming resets 3A unless AE/AF is locked or an object is being tracked, so a lock or
			// track survives the zoom.
			if (!isAeAfLocked() && !(objectTrackingCamera?.isTracking ?: false))
				reset3AOperation.invoke()
		}
	}

	/**
	 * Most overrides only forward to the default GestureHandler behaviour; scroll, single tap
	 * confirmed, long press and moving-gesture stop are routed to this component.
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
		
		
		// Lets the gesture handler check threads against the component's own dependency thread.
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
	
}
