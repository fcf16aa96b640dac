package com.ixlalor.camera.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.exposureCompensationRange
import com.ixlalor.camera.next.hardware.exposureMode
import com.ixlalor.camera.next.hardware.focusMode
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.widget.VerticalSeekBar

@Suppress("UNCHECKED_CAST")
class Touch3AControlImpl private constructor(activity: CameraActivity) : CameraActivityComponent(activity), Touch3AControl {


	// Private class for disabling control handle.
	private inner class DisableControlHandle : Handle("Disable control handle") {
		/**
		 * Closing this handle removes it from disableHandles, re-enabling touch 3A once none
		 * remain.
		 */
		override fun onClose(flags: Int) {
			this@Touch3AControlImpl.enable(this)
		}
	}


	// Private class for disabling 3A lock control handle.
	private inner class Disable3ALockControlHandle : Handle("Disable 3A lock control handle") {
		/**
		 * Closing routes through show3ALock, which receives this handle to undo its disable3ALock
		 * entry.
		 */
		override fun onClose(flags: Int) {
			this@Touch3AControlImpl.show3ALock(this)
		}
	}


	// Private class for disabling custom exposure compensation handle.
	private inner class DisableCustomExposureCompensationHandle : Handle("Disable custom exposure compensation handle") {
		override fun onClose(flags: Int) {
			this@Touch3AControlImpl.enableCustomExposureCompensation(this)
		}
	}


	// Field
	private lateinit var captureModeManager: CaptureModeManager
	private var exposureControlCamera: ExposureControlCamera? = null
	private var focusControlCamera: FocusControlCamera? = null
	private var objectTrackingCamera: ObjectTrackingCamera? = null
	private var hint: SimpleHint? = null
	private var hintPanel: HintPanel? = null
	private lateinit var tutorialFocusPointWhiteView: View
	private var tutorialUIContainer: ViewGroup? = null
	private lateinit var viewfinder: Viewfinder
	private val reset3AOperation: UniqueDispatcherOperation


	// Private state properties.
	private val isAeAfLocked: Boolean
		get() = this.afLockHandle.isValid() || this.aeLockHandle.isValid()
	private val isHistogramVisible: Boolean
		get() = this.getSettings().getBoolean("IsHistogramEnabled")


	// Controls.
	private var aeHandle: Handle? = null
	private var afHandle: Handle? = null
	private val disable3ALockHandles = ArrayList<Disable3ALockControlHandle>()
	private val disableCustomExposureCompensationHandles = ArrayList<DisableCustomExposureCompensationHandle>()
	private val disableHandles = ArrayList<DisableControlHandle>()
	private var exposureBarSeekBarWidth: Int = 0
	/**
	 * Int.MAX_VALUE marks the value as not yet computed.
	 */
	private var exposureBarThumbFrameIndex = Int.MAX_VALUE
	private lateinit var exposureSeekBar: VerticalSeekBar
	private var exposureBarSeekBarDistanceOnAllThingFocus: Int = Int.MAX_VALUE
	private var exposureCompensationProgress: Float = 0f
	//exposure bar low profiling
	private var isLowProfilingExposureIndicator = false
	//focus bar low profiling
	private var isLowProfilingFocusIndicator = false
	private var isGestureSliding = false
	private var lastTouchUpTime: Long = 0
	private var ignoreSingleTap: Boolean = false
	private var isExposureCompensationAdjusted = false
	private var visualDebugView: VisualDebugView? = null


	// Private properties.
	private var aeLockHandle: Handle? = null
	private var afLockHandle: Handle? = null
	private val isMovingIndicators: Boolean
		get() = this.isMovingExposureIndicator || this.isMovingFocusIndicator
	private var isMovingExposureIndicator = false
	private var isMovingFocusIndicator = false
	private var isIndicatorSeparated = false
	private val separated3AHandles = HashSet<Handle>()



	// Hint state.
	private val isHintVisible: Boolean
		get() = this.hint?.get(Hint.PROP_STATE) == Hint.State.OPENED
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
		roi.add(this.createROI(x, y, 0.1f, 0.1f))
		if (Touch3AControl.FEATURE_DUMP_TOUCH_3A_ROI.isTrue)
			Log.d(TAG, "autoExposure() - ROI: $roi")
		// If cancelCurrentExposureFirst is true, then cancel the previous start metering.
		if(cancelCurrentExposureFirst) {
			// Closing the old metering handle before a new start keeps only one metering request
			// active at a time.
			this.aeHandle.close()
		}

		// reset exposure compensation before metering
		this.exposureCompensationProgress = this.defaultExposureCompensationProgress()
		this.isExposureCompensationAdjusted = false
		this.updateExposureCompensationSteps()
		this.forceUpdateUI(2048L)
		// A null or invalid metering handle still replaces aeHandle, so the result is false and
		// later cancel calls have nothing live to close.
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
			this.afHandle.close()
			this.forceUpdateUI(1024L)
		}

		// As with metering, a failed request still overwrites afHandle with the invalid result.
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
		// The ROI is shifted, not shrunk, at the edges, so its size stays 2*halfWidth by
		// 2*halfHeight whenever that fits in 0..1. For x = 0.05 and halfWidth 0.1, left -0.05
		// becomes 0 and right 0.15 becomes 0.2.
		var left = x - halfWidth
		var right = x + halfWidth
		var top = y - halfHeight
		var bottom = y + halfHeight
		// Only one side is clamped per axis; a half size above 0.5 can still push the other side
		// past the range.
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
		if (!this.isManualCaptureMode)
			return 0f
		val exposureControlCamera = this.exposureControlCamera
		// In manual capture mode the progress is the current compensation over the range's upper
		// bound, e.g. 2 with upper 6 gives about 0.33; other modes always start from 0.
		return if (exposureControlCamera != null)
			(exposureControlCamera.exposureCompensation.toFloat() / exposureControlCamera.exposureCompensationRange.upper)
		else
			0f
	}


	// Disable.
	@AccessOnDependencyThread
	override fun disable(flags: Int): Handle {
		this.verifyAccess()
		this.scheduleUpdateUI(3072L)
		return DisableControlHandle().also {
			this.disableHandles.add(it)
		}
	}


	// Disable 3A lock.
	@AccessOnDependencyThread
	override fun disable3ALock(flags: Int): Handle {
		this.verifyAccess()
		if (!this.isRunningOrInitializing)
			// Before the component is running or initializing, callers get an invalid handle and
			// nothing is recorded.
			return Handle.INVALID
		return Disable3ALockControlHandle().also {
			this.disable3ALockHandles.add(it)
			// The UI is refreshed only when the first handle disables 3A lock; later handles just
			// join the list.
			if (this.disable3ALockHandles.size == 1)
				this.scheduleUpdateUI(4096L)
		}
	}


	// Disable custom exposure compensation.
	@AccessOnDependencyThread
	override fun disableCustomExposureCompensation(flags: Int): Handle {
		this.verifyAccess()
		if (!this.isRunningOrInitializing)
			return Handle.INVALID
		// The refresh is scheduled before the add, on the transition from empty to one handle.
		if (this.disableCustomExposureCompensationHandles.isEmpty())
			this.scheduleUpdateUI(2048L)
		return DisableCustomExposureCompensationHandle().also {
			this.disableCustomExposureCompensationHandles.add(it)
		}
	}


	// Disable separated 3A indicator.
	@AccessOnDependencyThread
	private fun disableSeparated3A(handle: Handle) {
		this.verifyAccess()
		// Only a handle that was actually registered triggers work, so closing the same handle
		// twice does nothing.
		if (this.separated3AHandles.remove(handle)) {
			// Separated mode ends only when the last handle is closed; moving flags are cleared
			// before the property changes and 3A is reset.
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
				val tutorialFrame = this.cameraActivity.layoutInflater.inflate(layoutResId, it) as ViewGroup
				// inflate() with a parent returns the parent, so the newly added tutorial root is
				// the container's last child.
				val tutorialRootView = tutorialFrame.getChildAt(it.childCount - 1)
				(tutorialRootView.findViewById(R.id.tutorial_touch_receiver) as View).setOnTouchListener(object : View.OnTouchListener {
					override fun onTouch(v: View, event: MotionEvent): Boolean {
						if (hideTutorialUIWhenTouch)
							this@Touch3AControlImpl.scheduleUpdateUI(16384L)
						// Returning false lets the touch fall through to the views below while the
						// tutorial is only scheduled to hide.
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
		// The UI refresh runs only once every disabling handle has been closed.
		if (this.disableCustomExposureCompensationHandles.isEmpty())
			this.scheduleUpdateUI(2048L)
	}


	// Enable separated 3A indicator.
	@AccessOnDependencyThread
	override fun enableSeparated3A(flags: Int): Handle {
		this.verifyAccess()
		if (!this.isRunningOrInitializing)
			return Handle.INVALID
		return SimpleHandle("EnableSeparated3A", this::disableSeparated3A).also {
			this.separated3AHandles.add(it)
			// The property turns true only on the first handle, matching the reset on the last
			// close.
			if (this.separated3AHandles.size == 1) {
				this.setReadOnly(Touch3AControl.PROP_IS_SEPARATED_3A_ENABLED, true)
			}
		}
	}
}
