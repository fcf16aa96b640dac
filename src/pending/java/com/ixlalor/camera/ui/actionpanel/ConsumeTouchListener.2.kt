package com.ixlalor.camera.ui.actionpanel

import android.view.MotionEvent
import android.view.View

// Swallows every touch event.
internal object ConsumeTouchListener : View.OnTouchListener {

    /**
     * Returning true marks the event handled, so views underneath never receive it.
     */
    override fun onTouch(view: View, event: MotionEvent) = true
}
