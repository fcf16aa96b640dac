package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageButton

import com.ixlalor.camera.OnePlusCamera

/**
 * ImageButton whose events will be forwarded to host activity to emulate one-pass surface gesture on camera.
 * @param context Context.
 * @param attrs Attribute set.
 */
open class GestureImageButton : ImageButton {

    // Public constructors.
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Override functions.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        (this.context as? OnePlusCamera)?.requestHandlingTouchEvent()
        // The host is asked before the button sees the event, so it is notified even if the press
        // is consumed here.
        return super.dispatchTouchEvent(ev)
    }
}
