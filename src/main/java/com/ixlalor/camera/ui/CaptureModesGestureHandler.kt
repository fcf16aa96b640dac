/*
 * Bridges callbacks from the gesture detector to the capture-modes panel, which it reaches through
 * the search callback that registered this handler. Scale start, scroll, single tap up and
 * moving-gesture stop are forwarded to the panel, and the panel's results become this handler's
 * results. Up or cancel clears the panel's canceled flag. Double tap, down, long press, scale,
 * scale stop, single tap confirmed and slide only call the interface's default implementation. The
 * panel answers thread checks.
 */
package com.ixlalor.camera.ui

import android.view.MotionEvent

import com.ixlalor.base.AccessOnDependencyThread

class CaptureModesGestureHandler internal constructor(private val owner: GestureDetectorSearchCallback) : GestureHandler {
    override fun isDependencyThread(): Boolean {
        return this.owner.panel.isDependencyThread()
    }

    @AccessOnDependencyThread
    override fun onDoubleTap(x: Float, y: Float): GestureDetector.GestureResult {
        return super.onDoubleTap(x, y)
    }

    @AccessOnDependencyThread
    override fun onDown(x: Float, y: Float) {
        super.onDown(x, y)
    }

    @AccessOnDependencyThread
    override fun onLongPress(x: Float, y: Float): GestureDetector.GestureResult {
        return super.onLongPress(x, y)
    }

    override fun onMovingGestureStopped() {
        this.owner.panel.onMovingGestureStopped()
    }

    @AccessOnDependencyThread
    override fun onScale(scale: Float, focusX: Float, focusY: Float): GestureDetector.GestureResult {
        return super.onScale(scale, focusX, focusY)
    }

    @AccessOnDependencyThread
    override fun onScaleStopped() {
        super.onScaleStopped()
    }

    override fun onScaleStarted(): GestureDetector.GestureResult {
        return this.owner.panel.onGestureScaleStarted()
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureDetector.GestureResult {
        return this.owner.panel.onGestureScroll(e1, e2, distanceX, distanceY)
    }

    @AccessOnDependencyThread
    override fun onSingleTapConfirmed(x: Float, y: Float): GestureDetector.GestureResult {
        return super.onSingleTapConfirmed(x, y)
    }

    override fun onSingleTapUp(x: Float, y: Float): GestureDetector.GestureResult {
        return this.owner.panel.onSingleTapUp()
    }

    @AccessOnDependencyThread
    override fun onSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
        return super.onSlide(direction)
    }

    override fun onUpOrCancelled() {
        // The flag is reset at the end of each touch sequence, so a value set during one gesture
        // does not carry into the next.
        this.owner.panel.isMovingGestureCanceled = false
    }
}
