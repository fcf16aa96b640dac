package com.ixlalor.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ixlalor.camera.OnePlusCamera;

/**
 * RelativeLayout whose events will be forwarded to host activity to emulate one-pass surface gesture on camera.
 */
public class GestureRelativeLayout extends RelativeLayout {

    // Whether events are forwarded to host activity.
    private boolean m_GestureEnabled = true;


    /**
     * Initialize new GestureRelativeLayout instance.
     * @param context Context.
     */
    public GestureRelativeLayout(Context context) {
        super(context);
    }


    /**
     * Initialize new GestureRelativeLayout instance.
     * @param context Context.
     * @param attrs Attribute set.
     */
    public GestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // Dispatch touch event to children, then ask host activity to handle it.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first and their result is returned as is, so notifying the host
        // activity never changes whether the event counts as consumed.
        boolean result = super.dispatchTouchEvent(ev);
        // Forwarding needs the layout's context to be the activity itself; a wrapped context fails
        // this check and nothing is forwarded.
        if (m_GestureEnabled && this.getContext() instanceof OnePlusCamera)
            ((OnePlusCamera)this.getContext()).requestHandlingTouchEvent();
        return result;
    }


    /**
     * Check whether events are forwarded to host activity or not.
     * @return True if events are forwarded.
     */
    public boolean getGestureEnabled() {
        return m_GestureEnabled;
    }


    /**
     * Enable or disable forwarding events to host activity.
     * @param isEnabled True to forward events.
     */
    public void setGestureEnabled(boolean isEnabled) {
        m_GestureEnabled = isEnabled;
    }
}
