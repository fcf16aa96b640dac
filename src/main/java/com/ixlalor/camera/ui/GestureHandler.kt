package com.ixlalor.camera.ui

import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.camera.ui.GestureDetector.GestureResult

/**
 * Handler for touch gesture detecting.
 */
interface GestureHandler: ThreadDependentObject {

    /**
     * Priority for capturing gesture.
     */
    enum class Priority {
        /**
         * Highest priority.
         */
        HIGHEST,
        /**
         * High priority.
         */
        HIGH,
        /**
         * Normal priority.
         */
        NORMAL,
        /**
         * Low priority.
         */
        LOW,
        /**
         * Lowest priority.
         */
        LOWEST
    }

    /**
     * Called when user is doing double-tap gesture at given location.
     * @param x x position in range [0, 1].
     * @param y y position in range [0, 1].
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onDoubleTap(x: Float, y: Float): GestureResult {
        // Every callback that returns a result defaults to IGNORE, so an implementer overrides
        // only the gestures it wants and lets the rest pass on to other handlers.
        return GestureResult.IGNORE
    }

    /**
     * Called when user is touching screen at given location.
     * @param x x position in range [0, 1].
     * @param y y position in range [0, 1].
     */
    @AccessOnDependencyThread
    fun onDown(x: Float, y: Float) {
        // empty
    }

    /**
     * Called when user is doing long-press gesture at given location.
     * @param x x position in range [0, 1].
     * @param y y position in range [0, 1].
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onLongPress(x: Float, y: Float): GestureResult {
        // Long-press is ignored unless overridden, leaving the press for handlers registered at
        // lower priority.
        return GestureResult.IGNORE
    }

    /**
     * Called when moving gesture stopped.
     */
    @AccessOnDependencyThread
    fun onMovingGestureStopped() {
        // empty
    }

    /**
     * Called when pinch-out/pinch-in gesture is occurring.
     * @param focusX X position of center of the pinch gesture.
     * @param focusY Y position of center of the pinch gesture.
     * @param scaleFactor Scale factor.
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onScale(focusX: Float, focusY: Float, scaleFactor: Float): GestureResult {
        // Returning IGNORE from every scale step means this handler claims none of the pinch
        // gesture.
        return GestureResult.IGNORE
    }

    /**
     * Called when scale gesture started.
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onScaleStarted(): GestureResult {
        // This result is returned before any onScale calls for the same pinch; with the default,
        // no handler that inherits it takes part in the start of scaling.
        return GestureResult.IGNORE
    }

    /**
     * Called when scale gesture stopped.
     */
    @AccessOnDependencyThread
    fun onScaleStopped() {
        // empty
    }

    /**
     * Called when scroll gesture.
     * @param e1 Where the first down touch down occurred.
     * @param e2 Where the current move touch occurred.
     * @param distanceX Move distance on X axis, in view coordinates.
     * @param distanceY Move distance on Y axis, in view coordinates.
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): GestureResult {
        // Unlike the tap callbacks, scroll receives raw events and distances in view coordinates
        // rather than positions in the range [0, 1], so implementers must do their own normalising
        // if needed.
        return GestureResult.IGNORE
    }

    /**
     * Called when user confirmed that single-tap gesture has been done.
     * @param x x position in range [0, 1].
     * @param y y position in range [0, 1].
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onSingleTapConfirmed(x: Float, y: Float): GestureResult {
        // Confirmed single tap is a separate callback from onSingleTapUp; both default to IGNORE,
        // so a handler has to override the one matching the timing it needs.
        return GestureResult.IGNORE
    }

    /**
     * Called when single tap occurred.
     */
    @AccessOnDependencyThread
    fun onSingleTapUp(x: Float, y: Float): GestureResult {
        // Called on the up event, possibly ahead of onSingleTapConfirmed for the same tap; the
        // default ignores it.
        return GestureResult.IGNORE
    }

    /**
     * Called when user is doing sliding gesture.
     * @param direction Slide direction.
     * @return Gesture result.
     */
    @AccessOnDependencyThread
    fun onSlide(direction: GestureDetector.SlideDirection): GestureResult {
        // Sliding reports only one of four directions, not a distance; the default lets other
        // handlers receive it.
        return GestureResult.IGNORE
    }

    /**
     * Called when up-gesture or gesture cancellation occurred.
     */
    @AccessOnDependencyThread
    fun onUpOrCancelled() {
        // empty
    }
}
