package com.ixlalor.camera.ui

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Rotation
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.isFinite
import com.ixlalor.util.moveInto
import com.ixlalor.util.roundToInt
import com.ixlalor.widget.VerticalSeekBar

/**
 * Default implementation of [Touch3AControl].
 */
internal class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {

    // Companion objects.
    companion object {
        // Features.
        private val FEATURE_ALWAYS_SHOW_INDICATORS_UNTIL_RESET = Feature.create("Touch3AControl.AlwaysShowIndicatorsUntilReset")
        val FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION = Feature.create("Touch3AControl.ExposureIndicatorAnimationDuration")
        private val FEATURE_EXPOSURE_INDICATOR_ANIMATION_SCALE = Feature.create("Touch3AControl.ExposureIndicatorAnimationScale")
        private val FEATURE_EXPOSURE_INDICATOR_FOCUS_DELAY_DURATION = Feature.create("Touch3AControl.ExposureIndicatorFocusDelayDuration")
        private val FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.ExposureIndicatorVisibleDuration")
        private val FEATURE_LOW_PROFILE_ALPHA = Feature.create("Touch3AControl.LowProfileAlpha")
        private val FEATURE_TRACING_INDICATORS_VISIBILITY = Feature.create("Tracing.Touch3AControl.IndicatorsVisibility")
        // Interpolator.
        val INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR = DecelerateInterpolator(0.8f)
    }

    // Private fields.
    private var aeAFToggle: ImageView? = null
    private var aeHandle: Handle? = null
    private val checkExposureIndicatorVisibilityOperation: UniqueDispatcherOperation
    private val checkFullExposureBarVisibilityOperation: UniqueDispatcherOperation
    private val disableCustomExposureCompensationHandles = ArrayList<DisableCustomExposureCompensationHandle>()
    private var exposureBarContainer: View? = null
    private var exposureBarSeekBarDistanceOnAllThingFocus = 0
    private var exposureBarSeekBarWidth = 0
    private var exposureBarStatus = 0
    private var exposureCompensationProgress = 0f
    private var exposureControlCamera: ExposureControlCamera? = null
    private var exposureIndicator: ImageView? = null
    private var exposureIndicatorContainer: View? = null
    private val exposureIndicatorMovingCenter = PointF()
    private var exposureIndicatorShowTime = 0L
    private var exposureIndicatorText: View? = null
    private var exposureSeekBar: VerticalSeekBar? = null
    private var fullExposureBarShowTime = 0L
    private var isExposureCompensationAdjusted = false
    private var isGestureSliding = false
    private var isIndicatorSeparated = false
    private var isLongPressLocking = false
    private var isLowProfilingExposureIndicator = false
    private var objectTrackingCamera: ObjectTrackingCamera? = null
    private val reset3AOperation: UniqueDispatcherOperation
    private val validExposureBoundsOnViewfinder = RectF()
    private var trackingIndicator: View? = null
    private var viewfinder: Viewfinder? = null

    /**
     * Update position/visibility of exposure indicator and exposure bar.
     */
    @AccessOnDependencyThread
    private fun updateExposureIndicatorAndBar() {
        // find view
        val exposureIndicatorContainer = this.exposureIndicatorContainer ?: return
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
            checkExposureIndicatorVisibilityOperation.cancel()
            this.reset3AOperation.cancel()
            return
        }

        // get exposure indicator/bar position
        var isIndicatorVisible: Boolean
        val exposureCenter = Point()
        if (!this.isTouch3AEnabled)
            isIndicatorVisible = false
        else if (isTracking && !isLongPressLocking) {
            isIndicatorVisible = true
        } else if (this.exposureIndicatorMovingCenter.isFinite()) {
            this.exposureIndicatorMovingCenter.roundToInt(exposureCenter)
            isIndicatorVisible = true
        } else if (this.aeHandle.isValid && exposureRegions?.isNotEmpty() == true) {
            val exposureRegion = exposureRegions[0]
            // A region whose center cannot be mapped from preview to viewfinder coordinates hides
            // the indicator, leaving exposureCenter unset.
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

        if (isIndicatorVisible) {
            // make sure indicator is inside view finder
            exposureCenter.moveInto(this.validExposureBoundsOnViewfinder)

            // move exposure indicator
            exposureIndicatorContainer.translationX = exposureCenter.x - exposureIndicatorContainer.width / 2.0f
            exposureIndicatorContainer.translationY = exposureCenter.y - exposureIndicatorHeight / 2.0f

            // animate indicator
            val animScale = FEATURE_EXPOSURE_INDICATOR_ANIMATION_SCALE.getDouble(1.0)
            val elapsedTime: Long
            // During tracking the exposure bar is the view whose visibility tells whether the
            // indicators are already on screen, since the indicator container may target the
            // tracking indicator instead.
            val animatingView: View? = if (isTracking) exposureBarContainer else exposureIndicatorContainer
            if (animatingView?.visibility == View.VISIBLE) {
                // Dragging or sliding keeps the indicator at full alpha, so the low-profile timer
                // only runs while the user is idle.
                if (!this.isMovingIndicators && !this.isGestureSliding) {
                    if (this.exposureIndicatorShowTime <= 0)
                        this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()
                    if (!this.isLowProfilingExposureIndicator) {
                        elapsedTime = SystemClock.elapsedRealtime() - this.exposureIndicatorShowTime
                        // Once the visible duration has passed, both indicator and bar fade to the
                        // low-profile alpha (0.5 by default) instead of hiding; the flag stops the
                        // fade from restarting on later updates.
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
                // Starts fully transparent and scaled by the configured factor (1.0 by default),
                // so the entrance grows or shrinks to normal size.
                targetView.alpha = 0.0f
                targetView.scaleX = animScale.toFloat()
                targetView.scaleY = animScale.toFloat()
                targetView.visibility = View.VISIBLE
                // The first animation changes no properties and only waits out the focus delay;
                // the fade and scale-in to 1.0 start from its end action.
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
                // Any outstanding disable handle keeps the exposure bar hidden even though the
                // indicator is shown.
                if (this.disableCustomExposureCompensationHandles.isNotEmpty()) {
                    exposureBarContainer.animate().cancel()
                    exposureBarContainer.visibility = View.INVISIBLE
                } else {
                    // add auto-rotate
                    if (this.isVideoCaptureMode && isTracking && !isLongPressLocking) {
                        alpha = 0.54f
                        // exposureBarStatus 1 means the bar is fixed at the screen edge for
                        // tracking in video mode and aeAFToggle auto-rotates instead of the bar; 0
                        // means the bar follows the indicator and auto-rotates. The swap is done
                        // only on a change of state.
                        if (this.exposureBarStatus != 1) {
                            exposureBarContainer.rotation = 0.0f
                            this.removeAutoRotateView(this.exposureBarContainer)
                            this.addAutoRotateView(this.aeAFToggle)
                            exposureBarContainer.translationY = obtainStyledDimensionPixels(R.attr.exposureBarContainerFocusTrackingTranslationY, 0).toFloat()
                            this.exposureBarStatus = 1
                        }
                        // In landscape the bar is placed from the left edge, otherwise from the
                        // right edge of the screen, each offset by
                        // exposureBarSeekBarDistanceOnAllThingFocus.
                        if (getRotation() == Rotation.LANDSCAPE) {
                            exposureBarContainer.translationX = (-exposureBarContainer.width + exposureBarSeekBarWidth + exposureBarSeekBarDistanceOnAllThingFocus).toFloat()
                        } else {
                            exposureBarContainer.translationX = (this.screenSize.width - exposureBarContainer.width - exposureBarSeekBarDistanceOnAllThingFocus).toFloat()
                        }
                    } else {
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
                // Maps exposureCompensationProgress from -1..1 onto 0..max. Example: max 100,
                // progress 0 gives 50; progress -1 gives 0; progress 1 gives 100. A progress
                // outside -1..1 lands outside the seek bar range.
                exposureSeekBar.progress = (((exposureCompensationProgress + 1.0f) * exposureSeekBar.max) / 2.0f).toInt()
                // Sets the thumb drawable level, also done when hiding so the thumb matches on the
                // next show.
                exposureSeekBar.thumb.level = 120

                this.updateExposureBarPosition()
                this.updateExposureBarColor()
                this.updateExposureBarExpanded()
                // No auto-hide is scheduled while tracking or during a drag or slide; the
                // indicator then stays until one of these ends.
                if (!this.isMovingIndicators && !this.isGestureSliding && !isTracking)
                    checkExposureIndicatorVisibilityOperation.reschedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
            }

            // cancel low profile alpha
            if (this.isLowProfilingExposureIndicator && (this.isGestureSliding || this.isMovingIndicators)) {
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
            // Same -1..1 to 0..max mapping as when showing, so the hidden bar already holds the
            // current compensation when it next appears.
            exposureSeekBar.progress = (((exposureCompensationProgress + 1.0f) * exposureSeekBar.max) / 2.0f).toInt()
            exposureSeekBar.thumb.level = 120
            // In video mode while tracking the exposure bar is left showing at the screen edge
            // even when the indicator hides.
            if (!isTracking || !this.isVideoCaptureMode) {
                exposureBarContainer.animate().cancel()
                exposureBarContainer.visibility = View.INVISIBLE
                this.fullExposureBarShowTime = 0
                checkFullExposureBarVisibilityOperation.cancel()
                this.updateObjectTrackingIndicator(false)
            }
            // Clearing the show time and low-profile flag makes the next appearance start a fresh
            // visible period at full alpha.
            this.exposureIndicatorShowTime = 0
            checkExposureIndicatorVisibilityOperation.cancel()
            this.isIndicatorSeparated = false
            this.isLowProfilingExposureIndicator = false
        }

        // tracing
        if (FEATURE_TRACING_INDICATORS_VISIBILITY.isTrue) {
            diagnose(this, tag) {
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
}
