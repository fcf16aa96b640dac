/*
 * Marks every touch event as handled by returning true, so none goes further.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.MotionEvent
import android.view.View

private object ConsumeTouchListener: View.OnTouchListener {
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // consume event
        return true
    }
}
