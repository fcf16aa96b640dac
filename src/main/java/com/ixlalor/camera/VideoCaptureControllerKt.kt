@file:JvmName("VideoCaptureControllerKt")

package com.ixlalor.camera

import com.ixlalor.base.ThreadSafe

/**
 * Capture state.
 */
@get:ThreadSafe
val VideoCaptureController.captureState
    get() = get(VideoCaptureController.PROP_CAPTURE_STATE) ?: VideoCaptureController.CaptureState.UNAVAILABLE

/**
 * Check whether video capturing is in progress or not.
 */
@get:ThreadSafe
val VideoCaptureController.isCapturing : Boolean
    get(){
        // Counts STARTING, RECORDING, PAUSING, PAUSED, RESUMING and STOPPING as capturing;
        // REVIEWING counts as finished.
        return when(this.captureState) {
            // Any state added to CaptureState later falls into else and counts as capturing unless
            // it is listed here.
            VideoCaptureController.CaptureState.UNAVAILABLE,
            VideoCaptureController.CaptureState.PREPARING,
            VideoCaptureController.CaptureState.READY,
            VideoCaptureController.CaptureState.REVIEWING,
            VideoCaptureController.CaptureState.RELEASING -> false
            else -> true
        }
    }

/**
 * Manual control flag.
 */
@get:ThreadSafe
val VideoCaptureController.isManualControl : Boolean
    get() = get(VideoCaptureController.PROP_IS_MANUAL_CONTROL)

/**
 * Check whether reviewing is in progress or not.
 */
fun VideoCaptureController.isReviewing() : Boolean {
    // Reads the state through captureState, so an unset property reads as UNAVAILABLE and gives
    // false.
    return this.captureState == VideoCaptureController.CaptureState.REVIEWING
}
