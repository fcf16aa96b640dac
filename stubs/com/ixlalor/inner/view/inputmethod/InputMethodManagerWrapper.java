// Stand-in for the phone maker's inner wrapper of hidden InputMethodManager members
// (com.ixlalor.inner.view.inputmethod.InputMethodManagerWrapper), which does not ship with the app.
package com.ixlalor.inner.view.inputmethod;

import android.view.inputmethod.InputMethodManager;

/**
 * Hidden members of InputMethodManager.
 */
public class InputMethodManagerWrapper {

    private InputMethodManagerWrapper() {
    }

    /**
     * Get the visible height of the input method window.
     */
    public static int getInputMethodWindowVisibleHeight(InputMethodManager manager) {
        return manager.getInputMethodWindowVisibleHeight();
    }
}
