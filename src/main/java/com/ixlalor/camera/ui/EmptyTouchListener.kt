/*
 * Returning true for each event marks it as handled, so the attached view's own onTouchEvent is
 * skipped.
 */
package com.ixlalor.camera.ui

import android.view.MotionEvent
import android.view.View

// Consumes every touch event.
internal object EmptyTouchListener : View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return true
    }
}
