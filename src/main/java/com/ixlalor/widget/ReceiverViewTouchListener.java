package com.ixlalor.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ixlalor.base.Log;

/**
 *TouchListener Class
 *Delegates touch events to handleTouchEvent() and logs the handled ones.
 */

public abstract class ReceiverViewTouchListener implements View.OnTouchListener {
    
    private String m_ViewName;
    public final static boolean DEBUG = true;
    
    public ReceiverViewTouchListener(String viewName) {
         m_ViewName = viewName;      
    }
    
    /**
     * @param v view which is used in touch event
     * @param e received touch event
     * @return true if touched view is valid
     * @return false if touched view is not valid to receive the touch event
     */
    public abstract boolean handleTouchEvent(View v, MotionEvent e);
    
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        boolean isViewTouched = handleTouchEvent(v, e);
        // Only touches the subclass accepted are logged.
        if (isViewTouched && DEBUG) {
            printTouchEventProperties(v, e);
        }
        return isViewTouched;
    }

    private void printTouchEventProperties(View v, MotionEvent e) {
        // A null view name means logging is off for this listener, not an error.
        if(m_ViewName == null) {
            return;
        }
            
        // getAction() is compared unmasked, so multi-touch pointer actions carry index bits and
        // fall through unlogged; only single-pointer DOWN, UP and CANCEL are printed.
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                 // The rect is in parent coordinates, taken from the view's layout bounds rather
                 // than the touch point.
                 Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                 Log.d(m_ViewName , "printTouchEventProperties() - View -> " + rect.toString()
                        + ", Action :" + e.getAction());
               break;
        }
    }
}
