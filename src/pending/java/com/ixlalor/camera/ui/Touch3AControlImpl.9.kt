package com.ixlalor.camera.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.exposureCompensation
import com.ixlalor.camera.next.hardware.exposureCompensationRange
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.widget.VerticalSeekBar

class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {

	// Constants
	private companion object {
		/**
		 * Name of feature which specifies the animation duration of exposure indicator while it is animating to low profile.
		 */
		val FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION: Feature = Feature.create("Touch3AControl.ExposureIndicatorAnimationDuration")
		/**
		 * Name of feature which specifies the visible duration of exposure indicator while it is on highlight status.
		 */
		val FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION: Feature = Feature.create("Touch3AControl.ExposureIndicatorVisibleDuration")
		/**
		 * Name of feature which specifies the animation duration of focus indicator while it is animating to low profile.
		 */
		val FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION: Feature = Feature.create("Touch3AControl.FocusIndicatorAnimationDuration")
		/**
		 * Name of feature which specifies the visible duration of exposure bar while it is on fully expanded status, ui is full opacity.
		 */
		val FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION: Feature = Feature.create("Touch3AControl.FullExposureBarVisibleDuration")
		/**
		 * Name of feature which specifies the alpha value of exposure indicator while it is on low profile status.
		 */
		val FEATURE_LOW_PROFILE_ALPHA: Feature = Feature.create("Touch3AControl.LowProfileAlpha")
		/** Interpolator for animating exposure indicator. */
		val INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR: DecelerateInterpolator = DecelerateInterpolator(0.8f)
		/** Interpolator for animating focus indicator. */
		val INTERPOLATOR_ANIMATE_FOCUS_INDICATOR: DecelerateInterpolator = INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR
	}

	// Private fields
	private var aeAFToggle: ImageView? = null
	private var captureBarSize: Int = 0
	private var exposureBarContainer:View? = null
	private var exposureBarContainerHeightHalf: Int = 0
	private var exposureBarMarginToIndicator: Int = 0
	private var exposureBarSeekBarWidth: Int = 0
	private var exposureCompensationProgress: Float = 0.0f
	private var exposureControlCamera: ExposureControlCamera? = null
	private var exposureIndicator: ImageView? = null
	private var exposureIndicatorContainer: View? = null
	private var exposureIndicatorShowTime: Long = 0
	private var exposureSeekBar: VerticalSeekBar? = null
	private var focusIndicator: ImageView? = null
	private var focusIndicatorContainer: View? = null
	private var fullExposureBarShowTime: Long = 0
	private var isGestureSliding: Boolean = false
	private var isLongPressLocking: Boolean = false
	private var isLowProfilingExposureBarColor: Boolean = false
	internal var viewfinder: Viewfinder? = null

	private val disable3ALockHandles = ArrayList<Disable3ALockControlHandle>()

	private var exposureBarStatus:Int = 0

	private val validExposureBoundsOnViewfinder = RectF()

	private val validFocusBoundsOnViewfinder = RectF()

	private lateinit var checkExposureBarColorOperation: UniqueDispatcherOperation

	@AccessOnDependencyThread
	private fun update3ALockIconVisibility() {
		// The lock icon is hidden while any disable handle is held, and shown again only when the
		// list is empty.
		aeAFToggle?.visibility = if (disable3ALockHandles.isNotEmpty()) View.INVISIBLE else View.VISIBLE
	}

	/**
	 * Update valid 3A bounds on viewfinder.
	 */
	@AccessOnDependencyThread
	internal fun updateValid3ABoundsOnViewfinder() {
		val viewfinder = this.viewfinder
		// With no viewfinder or no preview output, both bounds collapse to an empty rect at the
		// origin.
		val previewBounds = if (viewfinder != null) viewfinder.cameraPreviewOutputBounds else null
		if (previewBounds != null) {
			val w = previewBounds.width()
			val h = previewBounds.height()
			this.validExposureBoundsOnViewfinder.set(previewBounds)
			this.validFocusBoundsOnViewfinder.set(previewBounds)
			// Each side is inset by 10% of the preview size, so for a 1000x2000 preview the valid
			// area is 800x1600, starting 100 and 200 px in from the edges.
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
		// Status 1 always shows the expanded bar; it is dimmed to 0.54 alpha when no interaction
		// or timer needs it at full opacity.
		if (this.exposureBarStatus == 1) {
			// full opacity only while expanded is needed
			exposureBarContainer.alpha = if (isExpandedNeeded) 1F else 0.54F
			// animate only when container is not visible yet
			showExpandedExposureBar(true, exposureBarContainer.visibility != View.VISIBLE)
		} else if (exposureBarContainer.visibility == View.VISIBLE) { // see if need to low-profile UI
			// When expansion is needed, the animated path is taken only if the progress drawable
			// is still fully transparent. Otherwise an animation plays once a full-bar show time
			// has been recorded, and not while it is still 0.
			var isInitPlaying = if (isExpandedNeeded) this.exposureSeekBar?.progressDrawable?.alpha == 0 else this.fullExposureBarShowTime != 0L
			showExpandedExposureBar(isExpandedNeeded, isInitPlaying)
		}
	}

	/**
	 * recalculate colors for exposure bar
	 */
	@AccessOnDependencyThread
	private fun updateExposureBarColor() {
		// In the locked state every 3A element is tinted with the lock color and brought back to
		// full opacity, then faded to low profile after the visible duration.
		if (this.isAeAfLocked()) {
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
				// Measured on the elapsed realtime clock, which always runs forward, so wall-clock
				// changes do not shorten or stretch the visible time.
				val showDuration = SystemClock.elapsedRealtime() - this.exposureIndicatorShowTime
				if (showDuration >= FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong()) {
					// The flag is set before the fade starts, so later calls do not restart the
					// animations while the views are already in low profile.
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
					// The indicator has not been shown long enough yet, so this check runs again
					// when the rest of the visible duration has passed. For example, with 3000 ms
					// visible and 1200 ms elapsed, it is rescheduled in 1800 ms.
					this.checkExposureBarColorOperation.schedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong() - showDuration)
				}
			}
			// Sliding cancels low profile: the flag is cleared and a fresh full visible duration
			// is scheduled before the fade can run again.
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
			// The cancel above and this reset keep a stale check from fading views once the lock
			// is released.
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
		var y = this.getScreenSize().height - zoomSwitcherMargin - zoomSwitcherHeight - this.captureBarSize
		// primary action panel dimensions are obtained but not applied
		this.obtainStyledDimensionPixels(R.attr.primaryActionPanelSize)
		this.obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop)
		// The usable bottom is clipped to just above the zoom switcher and capture bar, so the bar
		// is not placed under those controls.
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
			needToSwitchSide = when (this.getRotation()) {
				// In portrait the indicator, the margin and the seek bar together must fit before
				// the right edge, or the bar flips to the start side.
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
			needToReverseTheUp = when (this.getRotation()) {
				// If half the container height would cross the top edge above the indicator, the
				// toggle is anchored to the bottom instead.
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
			val layoutParams = aeAFToggle.layoutParams as RelativeLayout.LayoutParams
			if (needToSwitchSide) {
				// Only one of each opposing rule stays set; leaving both START and END in place
				// would stretch or conflict the alignment.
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
		val camera = this.exposureControlCamera
		if (camera != null) {
			// Zero counts as the positive side, which still yields 0 steps; the lower bound is
			// negated so steps stays positive and the sign comes from progress alone.
			val steps = if (this.exposureCompensationProgress >= 0) {
				camera.exposureCompensationRange.upper.toFloat()
			} else {
				-1 * camera.exposureCompensationRange.lower.toFloat()
			}
			// Progress is a signed fraction scaled by the half of the range on its side, so the
			// sign picks the side and the magnitude the share of that side. With a range of
			// -12..6, progress 0.5 gives 3 and progress -0.5 gives -6; toInt() truncates toward
			// zero, so -0.25 * 12 = -3.0 gives -3 but 0.3 * 6 = 1.8 gives 1.
			camera.exposureCompensation = (this.exposureCompensationProgress * steps).toInt()
		}
	}
}
