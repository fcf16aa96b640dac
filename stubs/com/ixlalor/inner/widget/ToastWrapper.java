// Stand-in for the phone maker's inner wrapper of hidden Toast members
// (com.ixlalor.inner.widget.ToastWrapper), which does not ship with the app.
package com.ixlalor.inner.widget;

import android.view.WindowManager;
import android.widget.Toast;

/**
 * Hidden members of Toast.
 */
public class ToastWrapper {

    private ToastWrapper() {
    }

    /**
     * Get the window layout params of the toast.
     */
    public static WindowManager.LayoutParams getWindowParams(Toast toast) {
        return toast.getWindowParams();
    }
}
