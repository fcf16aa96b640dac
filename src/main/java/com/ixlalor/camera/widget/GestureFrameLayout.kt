package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

import com.ixlalor.camera.OnePlusCamera

/**
 * FrameLayout whose events will be forwarded to host activity to emulate one-pass surface gesture on camera.
 * @param context Context.
 * @param attrs Attribute set.
 */
open class GestureFrameLayout : FrameLayout {

    // Public constructors.
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Public properties.
    var isGestureEnabled = true

    // Override functions.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The child dispatch runs first and its result is returned unchanged; the host request
        // follows every event, whether or not it was consumed.
        val result = super.dispatchTouchEvent(ev)
        // When disabled, events still reach children but the host activity is not asked to handle
        // them.
        if (this.isGestureEnabled)
            (this.context as? OnePlusCamera)?.requestHandlingTouchEvent()
        return result
    }
}
