/*
 * Lets auto-tests simulate four slide gestures by building touch events and feeding them to the
 * capture UI's gesture detector. The detector is found asynchronously once the capture UI layout
 * is ready and is cleared when the service stops. A recognized slide requested while no detector
 * is held returns FAILED, and unknown action names return NONE. simulateGesture posts one
 * ACTION_DOWN through the dispatcher, then ten delayed steps, each moving a tenth of the travel
 * distance further from a fixed start point, with the last step sent as ACTION_UP.
 */
package com.ixlalor.camera.autotest

import android.os.SystemClock
import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.ui.GestureDetector
import com.ixlalor.threading.DispatcherPriority

/**
 * System action handler for gesture actions.
 */
class GestureActionHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), ActionHandler {


    // Private members.
    private var gestureDetector: GestureDetector? = null


    // Perform system action.
    @AccessOnDependencyThread
    override fun perform(action: String, flags: Int): OperationResult {
        // check action
        when (action) {
            "SlideRight",
            "SlideUp",
            "SlideDown",
            "SlideLeft" -> {
            }
            else -> return OperationResult.NONE
        }
        // simulate gesture
        return if (gestureDetector != null && simulateGesture(action)) OperationResult.SUCCEEDED else OperationResult.FAILED
    }


    // Called when capture UI layout is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // get gesture detector
        autoTestService.cameraActivity?.let {
            // The lookup reports back through a callback, so gestureDetector stays null until
            // onComponentFound runs, and a perform call before then returns FAILED.
            it.findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java, object : ComponentSearchCallback<GestureDetector> {
                override fun onComponentFound(component: GestureDetector) {
                    gestureDetector = component
                }
            })
        }
    }


    // Called when service stopped.
    @AccessOnDependencyThread
    override fun onStopped() {
        // Dropping the reference makes later perform calls fail, and it turns already-posted
        // events into no-ops, because each posted block reads gestureDetector only when it runs.
        gestureDetector = null
    }


    // Simulate gesture.
    @AccessOnDependencyThread
    private fun simulateGesture(action: String): Boolean {
        try {
            // initialize event
            val centerX = 540.0f
            val centerY = 960.0f
            val maxMovementDistance = 250.0f
            val timeInterval = 25
            var currentTime = SystemClock.uptimeMillis()
            // Each event passes the current uptime as both down time and event time, and every
            // step below does the same with a fresh reading.
            var e = MotionEvent.obtain(currentTime, currentTime, MotionEvent.ACTION_DOWN, centerX, centerY, 0)
            // The down event is posted with no delay argument, while every step below is posted
            // with a positive delay.
            dispatcher.post {
                this.gestureDetector?.handleTouchEvent(e)
            }
            // slide
            for (count in 1..10) {
                // Step count is posted with delay timeInterval * count, giving 25, 50, up to 250,
                // so the ten steps are spread out in order rather than sent together.
                dispatcher.post(timeInterval * count, {
                    // Only the tenth step ends the gesture, and steps 1 to 9 are moves.
                    val eventAction = if (count == 10) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                    when (action) {
                        "SlideRight" -> {
                            currentTime = SystemClock.uptimeMillis()
                            // The offset grows by maxMovementDistance / 10 = 25 per step: step 4
                            // gives x = 540 + 100 = 640, and step 10 ends at 790, with y fixed.
                            e = MotionEvent.obtain(currentTime, currentTime, eventAction, centerX + (maxMovementDistance / 10) * count, centerY, 0)
                        }
                        "SlideUp" -> {
                            currentTime = SystemClock.uptimeMillis()
                            // Upward slides decrease y, so step 10 ends at y = 960 - 250 = 710.
                            e = MotionEvent.obtain(currentTime, currentTime, eventAction, centerX, centerY - (maxMovementDistance / 10) * count, 0)
                        }
                        "SlideDown" -> {
                            currentTime = SystemClock.uptimeMillis()
                            e = MotionEvent.obtain(currentTime, currentTime, eventAction, centerX, centerY + (maxMovementDistance / 10) * count, 0)
                        }
                        "SlideLeft" -> {
                            currentTime = SystemClock.uptimeMillis()
                            e = MotionEvent.obtain(currentTime, currentTime, eventAction, centerX - (maxMovementDistance / 10) * count, centerY, 0)
                        }
                    }
                    // The captured e and currentTime are reassigned inside the posted block, so
                    // each event is built at the moment its step runs.
                    this.gestureDetector?.handleTouchEvent(e)
                })
            }
            // A true result means only that every event was posted; their later delivery is not
            // reported.
            return true
        } catch (ex: Throwable) {
            // Any Throwable from obtaining or posting events is logged, and perform then reports
            // FAILED.
            Log.e(TAG, "simulateGesture() - simulate gesture failed.", ex)
        }
        return false
    }
}
