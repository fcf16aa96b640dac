package com.ixlalor.camera.settings

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.ixlalor.base.AccessOnDependencyThread

/**
 * FrameLayout which reports dispatched touch events to a listener.
 */
class SettingsFrameLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Get or set listener for [dispatchTouchEvent] method.
     */
    @AccessOnDependencyThread
    var dispatchTouchEventListener: ((ev: MotionEvent) -> Unit)? = null


    // Override dispatchTouchEvent
    @AccessOnDependencyThread
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees every event before the children do, including events a child later
        // consumes; it cannot stop dispatch.
        dispatchTouchEventListener?.invoke(ev)
        return super.dispatchTouchEvent(ev)
    }
}
