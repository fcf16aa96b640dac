package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

import com.ixlalor.camera.OnePlusCamera

/**
 * LinearLayout whose events will be forwarded to host activity to emulate one-pass surface gesture on camera.
 * @param context Context.
 * @param attrs Attribute set.
 */
open class GestureLinearLayout : LinearLayout {

    /**
     *  Public constructors.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Public properties.
    var isGestureEnabled = true

    // Override functions.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Children handle the event before the host is asked; the returned result comes only from
        // the normal dispatch.
        val result = super.dispatchTouchEvent(ev)
        // Turning this off stops the host request only; touch handling of children is unaffected.
        if (this.isGestureEnabled)
            (this.context as? OnePlusCamera)?.requestHandlingTouchEvent()
        return result
    }
}
