package com.ixlalor.camera.ui

import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component

/**
 * Detector for multi-touch gestures.
 */
interface GestureDetector: Component {

    /**
     * The flags are single bits, so they combine with "or"; for example FLAG_APPLY_ROTATION or
     * FLAG_CAPTURE_UI_ENABLED_ONLY gives 0x3, and the default 0 sets neither.
     */
    companion object {
        /**
         * Flag to use rotation information for gesture detecting.
         */
        const val FLAG_APPLY_ROTATION = 0x1

        /**
         * Flag to let detector to feed touch events only when UI of camera application is enabled
         * (eg. not in capture session). Otherwise, [cancelGestures] will be called
         * when UI of camera application becomes disabled.
         */
        const val FLAG_CAPTURE_UI_ENABLED_ONLY = 0x2
    }

    // Enumeration for result of gesture handling.
    enum class GestureResult {
        /**
         * Gesture is ignored by handler.
         */
        IGNORE,
        /**
         * Gesture is handled by handler.
         */
        HANDLED,
        /**
         * Gesture is handled by handler and this should ignored by others.
         */
        HANDLED_TRANSPARENTLY,
        /**
         * Cancelling of current gesture sequence for all handlers.
         */
        CANCELLED
    }

    /**
     * Slide direction.
     */
    enum class SlideDirection {
        /**
         * Slide up.
         */
        UP,
        /**
         * Slide down.
         */
        DOWN,
        /**
         * Slide left.
         */
        LEFT,
        /**
         * Slide right.
         */
        RIGHT
    }

    /**
     * Cancel gesture in-progress.
     */
    @AccessOnDependencyThread
    fun cancelGestures()

    /**
     * Handle touch event.
     */
    @AccessOnDependencyThread
    fun handleTouchEvent(e: MotionEvent)

    /**
     * Register gesture handler.
     * @param handler Handler to register.
     * @param priority Priority of handler.
     * @param flags Handler flags.
     * @return Handle of handler registration.
     */
    @AccessOnDependencyThread
    fun registerGestureHandler(handler: GestureHandler, priority: GestureHandler.Priority = GestureHandler.Priority.NORMAL, flags: Int = 0): Handle?
}
