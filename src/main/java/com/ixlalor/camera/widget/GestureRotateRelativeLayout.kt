package com.ixlalor.camera.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.widget.RotateRelativeLayout

/**
 * RotateRelativeLayout whose events will be forwarded to host activity to emulate one-pass surface gesture on camera.
 * @param context Context.
 * @param attrs Attribute set.
 */
open class GestureRotateRelativeLayout(context: Context, attrs: AttributeSet? = null) : RotateRelativeLayout(context, attrs) {

    /**
     * Every event, including moves and cancels, asks the host first; a context that is not the
     * camera activity makes this a no-op.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // forward touch event to OnePlusCamera
        (this.context as? OnePlusCamera)?.requestHandlingTouchEvent()

        return super.dispatchTouchEvent(ev)
    }
}
