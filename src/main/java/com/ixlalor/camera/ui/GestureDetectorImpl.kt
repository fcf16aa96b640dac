/*
 * Receives raw touch events from the camera activity, feeds them to the platform GestureDetector
 * and ScaleGestureDetector, and routes the resulting taps, long-presses, double-taps, scrolls,
 * slides and scale steps to registered GestureHandler objects in priority order. Handlers are kept
 * sorted by priority. Each dispatch walks a snapshot of that list and skips handles that are not
 * valid, and handles that take events only while the capture UI is enabled. Handles flagged for
 * rotation get coordinates rotated through the camera's rotate helpers. The first handler to
 * return HANDLED for a scroll or slide becomes the moving owner, and the first to claim a scale
 * becomes the scale owner; later events of that motion go only to the owner until the motion
 * stops. A CANCELLED result from a handler calls cancelGestures, which ends the motion and blocks
 * further dispatch until the next ACTION_DOWN.
 */
package com.ixlalor.camera.ui

import com.ixlalor.camera.ui.GestureDetector.GestureResult
import com.ixlalor.camera.ui.GestureDetector.SlideDirection
import android.graphics.PointF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.orientationDiffFromWindow
import com.ixlalor.camera.rotateFromRawMotionEvent
import com.ixlalor.camera.rotateFromRawPoint
import com.ixlalor.util.Feature
import com.ixlalor.view.MotionEventArgs

/**
 * Camera activity component used to detect and dispatch all user gestures.
 */
class GestureDetectorImpl(cameraActivity: CameraActivity) : CameraActivityComponent("Gesture detector", cameraActivity), GestureDetector {


    // Builder.
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, GestureDetectorImpl::class)
    {

        // Create component.
        override fun create(cameraActivity: CameraActivity): Component {
            return GestureDetectorImpl(cameraActivity)
        }
    }


    // Gesture handler information.
    private inner class GestureHandlerHandle(val handler: GestureHandler, val priority: GestureHandler.Priority, flags: Int) : Handle("GestureHandler") {

        /** Whether rotation is required to be applied to points. */
        val applyRotation: Boolean = ((flags and 1) != 0)
        /** Whether gestures will be received only when capture UI is enabled. */
        val captureUIEnabledOnly: Boolean = ((flags and 2) != 0)

        // Called when closing.
        override fun onClose(flags: Int) {
            // Closing a handle removes it from the registry; unregisterGestureHandler returns
            // early for a handle no longer in the list, so a repeated close changes nothing.
            this@GestureDetectorImpl.unregisterGestureHandler(this)
        }
    }


    /**
     * The dump flag only gates registration logging. The distance ratio is read once, in
     * onInitialize. The time threshold is read on every scroll that still checks for a slide, so
     * changing it affects the next check.
     */
    companion object {
        // Private static variables.
        private val FEATURE_DUMP_HANDLER_REGISTRATION = Feature.create("Dump.GestureDetector.HandlerRegistration")
        private val FEATURE_SLIDE_DISTANCE_RATIO_THRESHOLD = Feature.create("GestureDetector.SlideDistanceRatioThreshold")
        private val FEATURE_SLIDE_TIME_MILLIS_THRESHOLD = Feature.create("GestureDetector.SlideTimeMillisThreshold")
    }


    // Private variables.
    private val gestureHandlerHandles = ArrayList<GestureHandlerHandle>()
    /**
     * Set by cancelGestures and cleared only on the next ACTION_DOWN; while true, the detectors
     * are not fed intermediate events and the tap, scroll, scale and slide callbacks return early.
     */
    private var isGestureCancelled: Boolean = false
    /**
     * Turned off for the rest of a motion once the slide time window passes or a second pointer
     * appears; set back to true on ACTION_DOWN.
     */
    private var isSlidingEnabled = true
    /**
     * Set once a slide has been reported, so at most one slide is dispatched per motion.
     */
    private var isSlidingDetected = false
    /**
     * elapsedRealtime of the last ACTION_DOWN, or 0 when no motion is active; isMotionStarted
     * treats 0 as stopped, so onMotionStopped must reset it.
     */
    private var motionStartTime: Long = 0
    /**
     * Handle that claimed the current scroll or slide with HANDLED; while set, scroll and slide
     * events go only to it. Cleared in onMotionStopped.
     */
    private var movingGestureHandlerHandle: GestureHandlerHandle? = null
    /**
     * Time the last owned moving gesture ended, or 0 when the last motion had no moving owner;
     * onDoubleTap compares against it to drop double-taps that come right after a drag.
     */
    private var movingGestureStopTime: Long = 0
    /**
     * Reused output buffer for rotateScrollDistances: index 0 holds X and index 1 holds Y.
     */
    private val rotatedScrollDistances = FloatArray(2)
    private var scaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Handle that claimed the current scale in onScaleBegin or onScale; while set, scale steps go
     * only to it. Cleared in onMotionStopped.
     */
    private var scaleGestureHandlerHandle: GestureHandlerHandle? = null
    /**
     * Both detectors are null until onInitialize, so the null-safe calls in handleTouchEvent do
     * nothing before then.
     */
    private var simpleGestureDetector: android.view.GestureDetector? = null
    /**
     * Pixel distance a single-pointer drag must exceed to count as a slide, e.g. a minSide of 1080
     * and a ratio of 0.1 give 108. It stays NaN until onInitialize, and every comparison with NaN
     * is false, so no slide can be detected before then.
     */
    private var slideDistanceThreshold = Float.NaN
    /**
     * One PointF reused for every scale step: onScale loads the detector focus into it and passes
     * it to the rotate helper as both arguments.
     */
    private val tempFocusPoint : PointF by lazy { PointF(0f, 0f) }


    // Check whether motion is started or not.
    private val isMotionStarted
        get() = (motionStartTime > 0)


    /**
     * Cancel all pending and future gesture operations.
     */
    @AccessOnDependencyThread
    override fun cancelGestures() {
        // check state
        verifyAccess()
        // A call outside a motion, or a repeat call while already cancelled, returns here, so
        // teardown runs at most once per motion.
        if (!isMotionStarted || isGestureCancelled)
            return

        // cancel
        Log.w(TAG, "cancelGestures()")
        // Stays set after onMotionStopped clears motionStartTime, so events up to the next
        // ACTION_DOWN are not dispatched.
        isGestureCancelled = true
        this.onMotionStopped()
    }


    // Dispatch single pointer gesture event to handlers.
    @AccessOnDependencyThread
    private fun dispatchSinglePointerEvent(motionEvent: MotionEvent, action: (GestureHandlerHandle, GestureHandler, Float, Float)->GestureResult) {
        val pointX = motionEvent.x
        val pointY = motionEvent.y
        var rotatedPointX = Float.NaN
        var rotatedPointY = Float.NaN
        // The rotated copy of the event is built only when the first handle with applyRotation is
        // reached, then shared by later such handles; the raw coordinates above serve the rest.
        var rotatedMotionEvent : MotionEvent? = null
        // The finally block recycles the rotated copy even if a handler throws, so the copy never
        // outlives this call.
        try
        {
            // Read once so every handler in this dispatch sees the same capture UI state.
            val captureUIEnabled = this.isCaptureUIEnabled
            this.forEachGestureHandler { handle, handler ->
                // check flags
                if (!captureUIEnabled && handle.captureUIEnabledOnly)
                    return@forEachGestureHandler true

                // dispatch
                when (if (handle.applyRotation) {
                    if (rotatedMotionEvent == null) {
                        rotatedMotionEvent = onePlusCamera.rotateFromRawMotionEvent(motionEvent)
                        rotatedPointX = rotatedMotionEvent!!.x
                        rotatedPointY = rotatedMotionEvent!!.y
                    }
                    action(handle, handler, rotatedPointX, rotatedPointY)
                }
                else action(handle, handler, pointX, pointY))
                {
                    GestureResult.HANDLED -> {
                        // handled
                        Log.d(TAG, "dispatchSinglePointerEvent() - Handled by $handler")
                        return@forEachGestureHandler false
                    }
                    GestureResult.CANCELLED -> {
                        // cancelled
                        Log.w(TAG, "dispatchSinglePointerEvent() - Cancelled by $handler")
                        this.cancelGestures()
                        return@forEachGestureHandler false
                    }
                    else -> {}
                }

                // continue dispatching
                return@forEachGestureHandler true
            }
        }
        finally
        {
            rotatedMotionEvent?.recycle()
        }
    }


    // Run action for each gesture handler.
    @AccessOnDependencyThread
    private fun forEachGestureHandler(action: (GestureHandlerHandle, GestureHandler)->Boolean) {
        // check list
        if (this.gestureHandlerHandles.isEmpty())
            return
        // Iterates a copy of the list, so a handler may register or close handles during dispatch
        // without disturbing this loop; handles whose isValid is false are skipped.
        for (handle in this.gestureHandlerHandles.toTypedArray()) {
            // validate handle
            if (!handle.isValid)
                continue

            // complete
            if (!action(handle, handle.handler))
                // A false return from the action stops the walk; callers use this to give the
                // first claiming handler exclusive delivery.
                break
        }
    }


    // Handle touch event.
    @AccessOnDependencyThread
    override fun handleTouchEvent(e: MotionEvent) {
        // Compares the raw action value, so only the first pointer's ACTION_DOWN starts a motion;
        // later pointers produce pointer actions that do not match here.
        when (e.action) {
            // motion start
            MotionEvent.ACTION_DOWN -> {
                Log.v(TAG, "handleTouchEvent() - Motion started")
                // Per-motion state is reset before the detectors see this event, so a cancellation
                // in the previous motion does not block this one.
                this.isGestureCancelled = false
                this.isSlidingDetected = false
                this.isSlidingEnabled = true
                this.motionStartTime = SystemClock.elapsedRealtime()
                val pointX = e.x
                val pointY = e.y
                var rotatedPointX = Float.NaN
                var rotatedPointY = Float.NaN
                // Every valid handle gets onDown, regardless of its capture UI flag, and its
                // return value is ignored; the rotated point is computed on the first handle that
                // needs it.
                this.forEachGestureHandler { handle, handler ->
                    if (handle.applyRotation) {
                        // NaN marks the rotated point as not yet computed.
                        if (rotatedPointX.isNaN()) {
                            val rotatedPoint = onePlusCamera.rotateFromRawPoint(PointF(pointX, pointY))
                            rotatedPointX = rotatedPoint.x
                            rotatedPointY = rotatedPoint.y
                        }
                        handler.onDown(rotatedPointX, rotatedPointY)
                    }
                    else
                        handler.onDown(pointX, pointY)
                    return@forEachGestureHandler true
                }
            }
        }

        // simple gesture
        if (!this.isGestureCancelled) {
            // Each event of an uncancelled motion reaches both detectors, whose callbacks do the
            // actual dispatching.
            this.simpleGestureDetector?.onTouchEvent(e)
            this.scaleGestureDetector?.onTouchEvent(e)
        }

        // motion stop
        when (e.action) {

            // On the final up or cancel, the motion is torn down first. Then every valid handle
            // gets onUpOrCancelled, including capture-UI-only ones.
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // cancelled
                if (this.isGestureCancelled) {
                    // After a cancellation the detectors skipped the intermediate events, but they
                    // still get this final event so they end their tracking of the sequence.
                    this.simpleGestureDetector?.onTouchEvent(e)
                    this.scaleGestureDetector?.onTouchEvent(e)
                }

                // motion stopped
                this.onMotionStopped()

                // notify handlers
                this.forEachGestureHandler { _, handler ->
                    handler.onUpOrCancelled()
                    return@forEachGestureHandler true
                }
            }
        }
    }


    // Called when double-tap
    @AccessOnDependencyThread
    private fun onDoubleTap(motionEvent: MotionEvent) {
        // check state
        if (this.isGestureCancelled) {
            Log.w(TAG, "onDoubleTap() - Cancelled")
            return
        }

        // check moving gesture
        if (SystemClock.elapsedRealtime() - this.movingGestureStopTime < ViewConfiguration.getDoubleTapTimeout()) {
            // Reached when a moving gesture ended less than the double-tap timeout ago; e.g. with
            // a 300 ms timeout, a double-tap 120 ms after a drag stopped is dropped. When the last
            // motion had no moving owner the stop time is 0, so the difference is large and this
            // does not trigger.
            Log.w(TAG, "onDoubleTap() - Too close to moving gesture")
            return
        }

        Log.d(TAG, "onDoubleTap() - (${motionEvent.x}, ${motionEvent.y})")

        // dispatch
        this.dispatchSinglePointerEvent(motionEvent) { _, handler, pointX, pointY -> handler.onDoubleTap(pointX, pointY) }
    }


    // Called after initialization.
    @AccessOnDependencyThread
    override fun onInitialize() {
        // The detectors are built here rather than in the constructor, and touches that arrive
        // earlier are ignored by handleTouchEvent's null-safe calls.
        super.onInitialize()

        // create gesture detectors
        this.simpleGestureDetector = android.view.GestureDetector(this.cameraActivity, object : android.view.GestureDetector.SimpleOnGestureListener() {
            // Called when double-tap
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Returning true marks the event as consumed for the platform detector, whether or
                // not a handler took it.
                this@GestureDetectorImpl.onDoubleTap(e)
                return true
            }

            // Called when long-press
            override fun onLongPress(e: MotionEvent) {
                this@GestureDetectorImpl.onLongPress(e)
            }

            // Called when scrolling
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // The platform may pass a null first event; such scrolls are reported as not
                // handled and never reach this class's onScroll.
                return if (e1 != null)
                    this@GestureDetectorImpl.onScroll(e1, e2, distanceX, distanceY)
                else
                    false
            }

            // Called when single-tap
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                this@GestureDetectorImpl.onSingleTapConfirmed(e)
                return true
            }

            // Called when single-tap
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // onSingleTapUp fires for every tap, including the first of a double-tap, while
                // onSingleTapConfirmed fires only after the double-tap window passes with no
                // second tap; both are forwarded.
                this@GestureDetectorImpl.onSingleTapUp(e)
                return true
            }
        })
        // The scale listener forwards begin, step and end to this class; onScaleBegin always
        // returns true, so the detector always goes on to send scale steps.
        this.scaleGestureDetector = ScaleGestureDetector(this.cameraActivity, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Called when scaling.
            override fun onScale(detector: ScaleGestureDetector): Boolean =
                this@GestureDetectorImpl.onScale(detector)
            // Called when scale started.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean =
                this@GestureDetectorImpl.onScaleBegin()
            // Called when scale ended.
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                this@GestureDetectorImpl.onScaleEnd()
            }
        }).apply {
            // With quick scale off, a double-tap followed by a one-finger drag is reported as a
            // double-tap and a scroll, not as a zoom.
            isQuickScaleEnabled = false
        }

        // subscribe touch event
        this.cameraActivity.addHandler(
            OnePlusCamera.EVENT_TOUCH,
            object : EventHandler<MotionEventArgs> {
                override fun onEventReceived(source: EventSource, key: EventKey<MotionEventArgs>, e: MotionEventArgs) {
                    // Every EVENT_TOUCH from the activity is passed on here.
                    this@GestureDetectorImpl.handleTouchEvent(e.motionEvent)
                }
            }
        )

        // calculate slide distance threshold
        this.slideDistanceThreshold = this.screenSize.minSide * FEATURE_SLIDE_DISTANCE_RATIO_THRESHOLD.getFloat()
    }


    // Called when long-press.
    @AccessOnDependencyThread
    private fun onLongPress(motionEvent: MotionEvent) {
        // check state
        if (this.isGestureCancelled) {
            Log.w(TAG, "onLongPress() - Cancelled")
            return
        }

        Log.d(TAG, "onLongPress() - (${motionEvent.x}, ${motionEvent.y})")

        // dispatch
        this.dispatchSinglePointerEvent(motionEvent) { _, handler, pointX, pointY -> handler.onLongPress(pointX, pointY) }
    }


    // Called when moving gesture has been stopped.
    @AccessOnDependencyThread
    private fun onMotionStopped() {
        // check state
        if (!this.isMotionStarted)
            // Returns when no motion is active, so a cancelGestures followed by the ACTION_UP of
            // the same motion tears down only once.
            return

        Log.v(TAG, "onMotionStopped()")
        // Cleared before any handler is notified, so a handler that calls cancelGestures from the
        // callbacks below returns at cancelGestures' own check.
        this.motionStartTime = 0

        // notify moving gesture handler
        val movingGestureHandlerHandle = this.movingGestureHandlerHandle
        // With a moving owner, only that handler hears the stop, and the stop time is recorded for
        // onDoubleTap; otherwise every valid handle is told and the stop time is reset to 0.
        if (movingGestureHandlerHandle != null) {
            this.movingGestureHandlerHandle = null
            this.movingGestureStopTime = SystemClock.elapsedRealtime()
            movingGestureHandlerHandle.handler.onMovingGestureStopped()
        }
        else {
            this.movingGestureStopTime = 0
            this.forEachGestureHandler { _, handler ->
                handler.onMovingGestureStopped()
                return@forEachGestureHandler true
            }
        }

        // notify scale gesture handler
        val scaleGestureHandlerHandle = this.scaleGestureHandlerHandle
        if (scaleGestureHandlerHandle != null) {
            // The scale owner is told the scale ended and then released, so the next motion starts
            // with no scale owner.
            scaleGestureHandlerHandle.handler.onScaleStopped()
            this.scaleGestureHandlerHandle = null
        }
    }


    // Called when scale.
    @AccessOnDependencyThread
    private fun onScale(detector: ScaleGestureDetector): Boolean {
        // check state
        if (this.isGestureCancelled)
            return false

        // The rotated focus is used for handles with applyRotation; the others get the detector's
        // raw focusX and focusY.
        this.tempFocusPoint.set(detector.focusX, detector.focusY)
        this.onePlusCamera.rotateFromRawPoint(this.tempFocusPoint, this.tempFocusPoint)
        val scaleFactor = detector.scaleFactor
        val focusPoint = this.tempFocusPoint
        val captureUIEnabled = this.isCaptureUIEnabled

        // dispatch to scale gesture handler
        val scaleGestureHandlerHandle = this.scaleGestureHandlerHandle
        // Once a scale owner exists it alone gets steps. If the owner is capture-UI-only and the
        // UI is disabled, false is returned, and the platform detector then keeps accumulating the
        // scale until a later step is consumed.
        if (scaleGestureHandlerHandle != null) {
            // check flags
            if (!captureUIEnabled && scaleGestureHandlerHandle.captureUIEnabledOnly)
                return false

            // process handler result
            when (if (scaleGestureHandlerHandle.applyRotation)
                scaleGestureHandlerHandle.handler.onScale(focusPoint.x, focusPoint.y, scaleFactor)
            else
                scaleGestureHandlerHandle.handler.onScale(detector.focusX, detector.focusY, scaleFactor))
            {
                // CANCELLED from the owner cancels the whole motion; HANDLED and any other result
                // keep it as owner.
                GestureResult.CANCELLED -> {
                    // cancelled
                    Log.w(TAG, "onScale() - Gesture cancelled by ${scaleGestureHandlerHandle.handler}")
                    this.cancelGestures()
                    return false
                }
                else -> {}
            }
        }
        else {
            // dispatch to other gesture handlers
            var cancelled = false
            // With no owner yet, the first handler returning HANDLED becomes the owner for the
            // rest of the motion.
            this.forEachGestureHandler { handle, handler ->
                // check flags
                if (!captureUIEnabled && handle.captureUIEnabledOnly)
                    return@forEachGestureHandler true

                when (if (handle.applyRotation)
                    handler.onScale(focusPoint.x, focusPoint.y, scaleFactor)
                else
                    handler.onScale(detector.focusX, detector.focusY, scaleFactor))
                {
                    GestureResult.HANDLED -> {
                        // handled
                        Log.d(TAG, "onScale() - Gesture handled by $handler")
                        this.scaleGestureHandlerHandle = handle
                        return@forEachGestureHandler false
                    }
                    GestureResult.CANCELLED -> {
                        // cancelled
                        Log.w(TAG, "onScale() - Gesture cancelled by $handler")
                        // The flag defers cancelGestures until the walk has stopped.
                        cancelled = true
                        return@forEachGestureHandler false
                    }
                    else -> {}
                }

                // continue dispatching
                return@forEachGestureHandler true
            }

            // cancel all gestures
            if (cancelled) {
                this.cancelGestures()
                return false
            }
        }

        // default is handled
        return true
    }


    // Called when scale started.
    @AccessOnDependencyThread
    private fun onScaleBegin(): Boolean {
        // dispatch to other gesture handlers
        this.forEachGestureHandler { handle, handler ->
            // check flags
            val captureUIEnabled = this.isCaptureUIEnabled
            // Capture-UI-only handles are skipped while the UI is disabled; here the UI state is
            // read again for each handle.
            if (!captureUIEnabled && handle.captureUIEnabledOnly)
                return@forEachGestureHandler true

            // process handler result
            when (handler.onScaleStarted()) {
                // A handler claiming the start becomes the scale owner, so onScale sends every
                // step only to it. Any other result, CANCELLED included, just moves on to the next
                // handler.
                GestureResult.HANDLED -> {
                    // handled
                    Log.d(TAG, "onScaleBegin() - Gesture handled by $handler")
                    this.scaleGestureHandlerHandle = handle
                    return@forEachGestureHandler false
                }
                else -> {
                    // continue dispatching
                    return@forEachGestureHandler true
                }
            }
        }

        // default is handled
        return true
    }


    // Called when scale ended.
    @AccessOnDependencyThread
    private fun onScaleEnd() {
        // notify scale gesture handler
        val scaleGestureHandlerHandle = this.scaleGestureHandlerHandle
        // The owner is told the scale ended, but the reference is kept; onMotionStopped clears it.
        if (scaleGestureHandlerHandle != null) {
            val handler = scaleGestureHandlerHandle.handler
            handler.onScaleStopped()
        }
    }


    // Called when scrolling.
    @AccessOnDependencyThread
    private fun onScroll(motionEvent1: MotionEvent, motionEvent2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // check state
        if (this.isGestureCancelled)
            return false

        // Rotated copies of both events are built for every scroll and recycled in the finally
        // block, so handlers must not keep them after their onScroll returns.
        val rotatedMotionEvent1 = onePlusCamera.rotateFromRawMotionEvent(motionEvent1)
        val rotatedMotionEvent2 = onePlusCamera.rotateFromRawMotionEvent(motionEvent2)
        // Distances are rotated into the same frame as the rotated events, so handles with
        // applyRotation get consistent positions and deltas.
        this.rotateScrollDistances(distanceX, distanceY, this.rotatedScrollDistances)
        val rotatedDistanceX = this.rotatedScrollDistances[0]
        val rotatedDistanceY = this.rotatedScrollDistances[1]

        try {
            // dispatch to moving gesture handler
            val captureUIEnabled = this.isCaptureUIEnabled
            val movingGestureHandlerHandle = this.movingGestureHandlerHandle
            // A moving owner gets each later scroll alone. If it is capture-UI-only while the UI
            // is disabled, it gets nothing and false is returned.
            if (movingGestureHandlerHandle != null) {
                // check flags
                if (!captureUIEnabled && movingGestureHandlerHandle.captureUIEnabledOnly)
                    return false

                // process handler result
                when (if (movingGestureHandlerHandle.applyRotation)
                    movingGestureHandlerHandle.handler.onScroll(rotatedMotionEvent1, rotatedMotionEvent2, rotatedDistanceX, rotatedDistanceY)
                else
                    movingGestureHandlerHandle.handler.onScroll(motionEvent1, motionEvent2, distanceX, distanceY))
                {
                    GestureResult.CANCELLED -> {
                        // cancelled
                        Log.w(TAG, "onScroll() - Gesture cancelled by ${movingGestureHandlerHandle.handler}")
                        this.cancelGestures()
                        return false
                    }
                    else -> {}
                }
            }

            // dispatch to other gesture handlers
            else {
                var cancelled = false
                // Without an owner, the first handler returning HANDLED becomes the moving owner,
                // which also makes it the only receiver of a slide detected later in this same
                // call.
                this.forEachGestureHandler { handle, handler ->
                    // check flags
                    if (!captureUIEnabled && handle.captureUIEnabledOnly)
                        return@forEachGestureHandler true

                    when (if (handle.applyRotation)
                        handler.onScroll(rotatedMotionEvent1, rotatedMotionEvent2, rotatedDistanceX, rotatedDistanceY)
                    else
                        handler.onScroll(motionEvent1, motionEvent2, distanceX, distanceY))
                    {
                        GestureResult.HANDLED -> {
                            // handled
                            Log.d(TAG, "onScroll() - Gesture handled by $handler")
                            this.movingGestureHandlerHandle = handle
                            return@forEachGestureHandler false
                        }
                        GestureResult.CANCELLED -> {
                            // cancelled
                            Log.w(TAG, "onScroll() - Gesture cancelled by $handler")
                            cancelled = true
                            return@forEachGestureHandler false
                        }
                        else -> {}
                    }

                    // continue dispatching
                    return@forEachGestureHandler true
                }

                // cancel all gestures
                if (cancelled) {
                    this.cancelGestures()
                    return false
                }
            }

            // detect sliding
            if (this.isSlidingEnabled && !this.isSlidingDetected && motionEvent2.pointerCount == 1) {
                // check motion time
                val slideDirection : SlideDirection?
                if (SystemClock.elapsedRealtime() - this.motionStartTime <= FEATURE_SLIDE_TIME_MILLIS_THRESHOLD.getLong()) {
                    // check distance
                    val slideDistanceX = motionEvent2.x - motionEvent1.x
                    val slideDistanceY = motionEvent2.y - motionEvent1.y
                    // Displacement runs from the down event to now, so it is the total drag, not
                    // the last step. X is tested before Y, so a drag past the threshold on both
                    // axes reports LEFT or RIGHT; with a threshold of 108, dx -150 and dy 200 give
                    // LEFT.
                    slideDirection = when {
                        slideDistanceX < -this.slideDistanceThreshold -> SlideDirection.LEFT
                        slideDistanceX > this.slideDistanceThreshold -> SlideDirection.RIGHT
                        slideDistanceY < -this.slideDistanceThreshold -> SlideDirection.UP
                        slideDistanceY > this.slideDistanceThreshold -> SlideDirection.DOWN
                        else -> null
                    }
                }
                else {
                    // The time window since ACTION_DOWN passed without a slide, so sliding stays
                    // off until the next motion and a slow drag never becomes a slide.
                    this.isSlidingEnabled = false
                    slideDirection = null
                }

                // check rotated direction
                var rotatedSlideDirection : SlideDirection? = null
                // The same test on the rotated events gives the direction for handles with
                // applyRotation. Both results must be non-null, so a drag that clears the
                // threshold in raw coordinates but not after rotation produces no slide.
                if (slideDirection != null) {
                    val slideDistanceX = rotatedMotionEvent2.x - rotatedMotionEvent1.x
                    val slideDistanceY = rotatedMotionEvent2.y - rotatedMotionEvent1.y
                    rotatedSlideDirection = when {
                        slideDistanceX < -this.slideDistanceThreshold -> SlideDirection.LEFT
                        slideDistanceX > this.slideDistanceThreshold -> SlideDirection.RIGHT
                        slideDistanceY < -this.slideDistanceThreshold -> SlideDirection.UP
                        slideDistanceY > this.slideDistanceThreshold -> SlideDirection.DOWN
                        else -> null
                    }
                }

                // process direction
                if (slideDirection != null && rotatedSlideDirection != null) {
                    // Marks the slide as reported so no further slide fires in this motion.
                    this.isSlidingDetected = true
                    this.onSlide(slideDirection, rotatedSlideDirection)
                }
            }
            else if (motionEvent2.pointerCount > 1)
                // A second pointer turns sliding off for the rest of the motion, even after that
                // pointer lifts.
                this.isSlidingEnabled = false
        }
        finally {
            rotatedMotionEvent1.recycle()
            rotatedMotionEvent2.recycle()
        }

        // default is handled
        return true
    }


    // Called when sliding.
    @AccessOnDependencyThread
    private fun onSlide(direction: SlideDirection, rotatedDirection: SlideDirection) {
        // check state
        if (this.isGestureCancelled)
            return

        Log.d(TAG, "onSlide() - $direction")

        val captureUIEnabled = this.isCaptureUIEnabled

        // dispatch to sliding gesture handler
        val movingGestureHandlerHandle = this.movingGestureHandlerHandle
        // An existing moving owner gets the slide alone; it cannot pass it on, and only CANCELLED
        // has a further effect.
        if (movingGestureHandlerHandle != null) {
            // check flags
            if (!captureUIEnabled && movingGestureHandlerHandle.captureUIEnabledOnly)
                return

            // process handler result
            when (movingGestureHandlerHandle.handler.onSlide(if (movingGestureHandlerHandle.applyRotation) rotatedDirection else direction)) {
                GestureResult.CANCELLED -> {
                    // cancelled
                    Log.w(TAG, "onSlide() - Gesture cancelled by ${movingGestureHandlerHandle.handler}")
                    this.cancelGestures()
                }
                else -> {}
            }
            return
        }

        // dispatch to other gesture handlers
        this.forEachGestureHandler { handle, handler ->
            // check flags
            if (!captureUIEnabled && handle.captureUIEnabledOnly)
                return@forEachGestureHandler true

            // process handler result
            when (handler.onSlide(if (handle.applyRotation) rotatedDirection else direction)) {
                GestureResult.HANDLED -> {
                    // handled
                    Log.d(TAG, "onSlide() - Gesture handled by $handler")
                    // The first handler claiming the slide becomes the moving owner, so later
                    // scrolls of this motion go only to it.
                    this.movingGestureHandlerHandle = handle
                    return@forEachGestureHandler false
                }
                GestureResult.CANCELLED -> {
                    // cancelled
                    Log.w(TAG, "onSlide() - Gesture cancelled by $handler")
                    // Here the cancellation runs inside the walk, which then stops on the false
                    // return.
                    this.cancelGestures()
                    return@forEachGestureHandler false
                }
                else -> {}
            }

            // continue dispatching
            return@forEachGestureHandler true
        }
    }


    // Called when single-tap
    @AccessOnDependencyThread
    private fun onSingleTapConfirmed(motionEvent: MotionEvent) {
        // check state
        if (this.isGestureCancelled) {
            Log.w(TAG, "onSingleTapConfirmed() - Cancelled")
            return
        }

        Log.d(TAG, "onSingleTapConfirmed() - (${motionEvent.x}, ${motionEvent.y})")

        // dispatch
        this.dispatchSinglePointerEvent(motionEvent) { _, handler, pointX, pointY -> handler.onSingleTapConfirmed(pointX, pointY) }
    }


    // Called when single-tap
    @AccessOnDependencyThread
    private fun onSingleTapUp(motionEvent: MotionEvent) {
        // check state
        if (this.isGestureCancelled) {
            Log.w(TAG, "onSingleTapUp() - Cancelled")
            return
        }

        Log.d(TAG, "onSingleTapUp() - (${motionEvent.x}, ${motionEvent.y})")

        // dispatch
        this.dispatchSinglePointerEvent(motionEvent) { _, handler, pointX, pointY -> handler.onSingleTapUp(pointX, pointY) }
    }


    // Register gesture handler.
    @AccessOnDependencyThread
    override fun registerGestureHandler(handler: GestureHandler, priority: GestureHandler.Priority, flags: Int): Handle? {
        // check state
        this.verifyAccess()
        // Returns null when the component is neither running nor initializing, so callers must
        // cope with a missing registration.
        if (!isRunningOrInitializing)
            return null

        // get position
        val handle = GestureHandlerHandle(handler, priority, flags)
        // The new handle goes before the first handle whose priority compares greater, so smaller
        // priorities are offered events first and equal ones keep registration order. E.g. with p1
        // < p2 < p3, a list [p1, p2, p2, p3] gets a new p2 at index 3.
        var position = this.gestureHandlerHandles.size
        for (i in 0 until this.gestureHandlerHandles.size) {
            if (this.gestureHandlerHandles[i].priority > priority) {
                position = i
                break
            }
        }

        // register
        this.gestureHandlerHandles.add(position, handle)

        if (FEATURE_DUMP_HANDLER_REGISTRATION.isTrue)
            Log.d(TAG, "registerGestureHandler() - Register $handler")

        // complete
        return handle
    }


    // Rotate scroll distance.
    @AccessOnDependencyThread
    private fun rotateScrollDistances(distanceX: Float, distanceY: Float, result: FloatArray) {
        // get rotation
        val diffRotation = onePlusCamera.orientationDiffFromWindow
        // Maps raw scroll distances into the rotated frame by the orientation difference in
        // degrees; e.g. at 90, a raw (10, 5) becomes (-5, 10). Any value other than 90, 180 or 270
        // leaves the distances unchanged.
        when (diffRotation) {
            90 -> {
                result[0] = -distanceY
                result[1] = distanceX
            }
            180 -> {
                result[0] = -distanceX
                result[1] = -distanceY
            }
            270 -> {
                result[0] = distanceY
                result[1] = -distanceX
            }
            else -> {
                result[0] = distanceX
                result[1] = distanceY
            }
        }
    }


    // Unregister gesture handler.
    @AccessOnDependencyThread
    private fun unregisterGestureHandler(handle: GestureHandlerHandle) {
        // check state
        this.verifyAccess()
        // remove returns false for a handle not in the list, so repeated unregistering does
        // nothing.
        if (!this.gestureHandlerHandles.remove(handle))
            return

        if (FEATURE_DUMP_HANDLER_REGISTRATION.isTrue)
            Log.d(TAG, "unregisterGestureHandler() - Unregister ${handle.handler}")

        // check moving gesture handler
        if (this.movingGestureHandlerHandle == handle) {
            // Removing the moving owner cancels the current motion, so no further scroll or slide
            // of this motion is dispatched.
            Log.w(TAG, "unregisterGestureHandler() Moving gesture handler has been unregistered")
            this.cancelGestures()
        }
    }
}
