/*
 * Consumes every touch on a view by returning true, without acting on it.
 */
package com.ixlalor.camera.capturemode

import android.view.MotionEvent
import android.view.View

/** Used to receive touch event. */
private object ManualCaptureModeSetEmptyTouchListener1 : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
