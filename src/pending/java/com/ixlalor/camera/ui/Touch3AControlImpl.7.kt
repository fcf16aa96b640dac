package com.ixlalor.camera.ui

import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.camera.next.hardware.targetCoordinate
import com.ixlalor.camera.ui.GestureDetector.GestureResult
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.moveInto
import com.ixlalor.widget.VerticalSeekBar
import com.ixlalor.widget.ViewUtils

/**
 * Touch 3A control, handles touch and gesture events for AE, AF, and the
 * exposure and focus indicators.
 */
class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {
    /* Extra renderer */

    // Renderer of capture modes panel
    private var captureModesPanel: CaptureModesPanel? = null
    // Renderer of filter panel
    private var filterPanel: FilterPanel? = null
    // ObjectTrackingCamera extra
    private var objectTrackingCamera: ObjectTrackingCamera? = null
    private var quickSnapshotCamera: QuickSnapshotCamera? = null

    /* Exposure bar */

    // Container of exposure bar
    private var exposureBarContainer: View? = null
    // Exposure bar
    private var exposureSeekBar: VerticalSeekBar? = null
    // Current status of exposure bar
    private var exposureBarStatus: Int = 1

    private var exposureCompensationProgress = 0F
    private var exposureIndicatorContainer: View? = null
    private var aeHandle: Handle? = null
    // [--------------O--------------]
    // Width of seek bar with thumb & padding
    private var exposureBarSeekBarWidth = 0
    // Distance between seek bar and right edge of screen
    private var exposureBarSeekBarDistanceOnAllThingFocus = 0

    /* AF bar */
    private var focusIndicatorContainer: View? = null
    private var afHandle: Handle? = null
    private val disableCustomExposureCompensationHandles = ArrayList<DisableCustomExposureCompensationHandle>()

    // State - Capture bar size (bottom)
    private var captureBarSize = 0

    // State - Indicators
    private var isIndicatorSeparated = false
    private var isGestureSliding = false
    private var isMovingExposureIndicator = false
    private var isMovingFocusIndicator = false
    private var isExposureCompensationAdjusted = false
    private var ignoreSingleTap = false
    // Keep current frame index of exposure bar thumb.
    // exposureCompensationProgress -> frameIndex
    // [-1, 1] -> [0, 239]
    private var exposureBarThumbFrameIndex: Int = 0
    private val exposureIndicatorMovingCenter = PointF()
    private val exposureIndicatorTouchDownCenter = PointF()
    private var exposureProgressPerPixel = 0F

    private val focusIndicatorMovingCenter = PointF()
    private val focusIndicatorTouchDownCenter = PointF()
    private var lastTouchUpTime = 0L
    private var touchDownX = Float.NaN
    private var touchDownY = Float.NaN

    private val validExposureBoundsOnViewfinder = RectF()
    private val validFocusBoundsOnViewfinder = RectF()

    // Operation to reset 3A after timeout
    private val reset3AOperation: UniqueDispatcherOperation

    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)

        if (this.exposureBarStatus == 1) {
            val container = this.exposureBarContainer ?: return

            // hide exposure bar, move it and fade it in again when rotating from or to landscape
            if (prevRotation != Rotation.LANDSCAPE && rotation != Rotation.LANDSCAPE) {
                return
            }

            ViewUtils.setVisibility(container, false, 0, null) { _, isVisible ->
                if (!isVisible) {
                    // Runs after the fade-out completes, so the jump to the new edge is not
                    // visible. Landscape places the container so that only the seek bar plus its
                    // distance show on the left. Otherwise the seek bar sits that distance from
                    // the right screen edge.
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
            return GestureResult.IGNORE
        }

        // ignore if capture modes panel expanded
        if (this.captureModesPanel?.let { it.isCollapsed } == false) {
            return GestureResult.IGNORE
        }

        // ignore if exposure/focus indicator not visible
        if (!this.isAeAfLocked) {
            // While AE/AF is locked, a scroll adjusts exposure even if both indicators are hidden.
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
                return GestureResult.IGNORE
        } else {
            // ignore if scroll is mainly in horizon
            if (Math.abs(distanceX) >= Math.abs(distanceY))
                return GestureResult.IGNORE
        }

        this.exposureSeekBar?.let {
            val f = when {
                // In status 1 the bar moves with vertical drags whatever the UI rotation is. In
                // other statuses the axis and sign follow the rotation, so "up" on screen always
                // raises exposure.
                this.exposureBarStatus == 1 -> this.exposureProgressPerPixel * distanceY
                else -> when (this.rotation) {
                    Rotation.LANDSCAPE -> -distanceX * this.exposureProgressPerPixel
                    Rotation.INVERSE_PORTRAIT -> -distanceY * this.exposureProgressPerPixel
                    Rotation.INVERSE_LANDSCAPE -> distanceX * this.exposureProgressPerPixel
                    else -> this.exposureProgressPerPixel * distanceY
                }
            }
            // Each pixel of drag moves the bar by exposureProgressPerPixel * 2500 progress units,
            // added to the current bar progress. For example, 0.001 per pixel and a 4 pixel drag
            // give 0.001 * 1000 * 2.5 * 4 = 10 units.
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
            if (frameIndex != this.exposureBarThumbFrameIndex) {
                this@Touch3AControlImpl.exposureSeekBar?.thumb?.setLevel(frameIndex)
            }

            it.progress = progress
            // Maps bar progress onto [-1, 1]. With max 2000, progress 1500 gives 1500 / 2000 * 2 -
            // 1 = 0.5. The clamp below guards against progress above max when max is smaller than
            // 2000.
            this.exposureCompensationProgress = it.progress.toFloat() / it.max * 2 - 1
            this.exposureCompensationProgress = when {
                this.exposureCompensationProgress > 1F -> 1F
                this.exposureCompensationProgress < -1F -> -1F
                else -> this.exposureCompensationProgress
            }
        }

        // adjust exposure compensation
        this.isExposureCompensationAdjusted = true
        this.updateExposureCompensationSteps()

        // The sliding state keeps the exposure bar expanded while the drag lasts.
        this.isGestureSliding = true
        this.updateExposureBarExpanded()

        // update UI
        this.forceUpdateUI(3072L)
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
        if (this.ignoreSingleTap || !this.isTouch3AEnabled)
            return GestureResult.IGNORE

        // unlock AE/AF lock if tap on non-ui area
        if (this.isAeAfLocked && y <= this.screenSize.height - this.captureBarSize) {
            // reset 3A
            this.reset3A()
            // hide indicators immediately
            this.exposureIndicatorContainer?.let {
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

    // The lock icon updates after any tap that gets this far, whether or not the lock was
    // released.
    this.update3ALockIcon()


    // convert coordinate to viewfinder
    val pt = PointF()
    // A tap that maps outside the preview is dropped after the unlock handling, so an off-preview
    // tap can still release a lock.
    if (!this.pointToPreview(x, y, pt))
        return GestureResult.IGNORE

        // With object tracking enabled, the tap retargets tracking instead of triggering AE/AF.
        // Any current track is reset first.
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
        if (e.action == MotionEvent.ACTION_DOWN) {
            // Dragging an indicator is only allowed while both the AE and AF handles are valid.
            // The event is never consumed, so the base handler receives the following moves.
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
    return false

        when (e.action) {
        MotionEvent.ACTION_DOWN -> {
            // ignore if capture modes panel expanded
            val captureModesPanel = this.captureModesPanel
            if (captureModesPanel != null && !captureModesPanel.isCollapsed)
                return false
            // check moving
            if (!this.isMovingIndicators)
                return false

            // The down position is the origin for later moves. NaN marks that no drag is in
            // progress.
            this.touchDownX = e.x
            this.touchDownY = e.y

            // Taking over the gesture stops the activity from passing this touch to other
            // handlers.
            this.cameraActivity.cancelRequestingHandlingTouchEvent()
            return true
        }
        MotionEvent.ACTION_MOVE -> {
            // Moves without a recorded down point are still consumed, so they reach no other
            // handler.
            if (this.touchDownX.isInfinite() || this.touchDownX.isNaN() || this.touchDownY.isInfinite() || this.touchDownY.isNaN() || !this.isMovingIndicators)
                return true

            // get moving distance
            val dx = e.x - this.touchDownX
            val dy = e.y - this.touchDownY

            // move exposure indicator
            if (this.isMovingExposureIndicator && (!this.validExposureBoundsOnViewfinder.isEmpty)) {
                val exposureIndicatorMovingCenter = this.exposureIndicatorMovingCenter
                // Each move starts again from the down-time center plus the total offset. This
                // avoids accumulated drift, and moveInto keeps the indicator inside the valid
                // bounds.
                exposureIndicatorMovingCenter.set(this.exposureIndicatorTouchDownCenter)
                exposureIndicatorMovingCenter.offset(dx, dy)
                exposureIndicatorMovingCenter.moveInto(this.validExposureBoundsOnViewfinder)
                // Once an indicator is dragged, the two are separate, and onScroll ignores
                // exposure gestures from then on.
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

    companion object {
        // Feature keys
        /**
         * Feature key for reset 3A operation timeout in millisecond
         * If this is negative, the timeout feature is disabled.
         */
        private val FEATURE_TIMEOUT_RESET_3A = Feature.create("Touch3AControl.Reset3ATimeout")
    }
}
