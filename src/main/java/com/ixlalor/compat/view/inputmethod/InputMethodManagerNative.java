/*
 * Returns the visible height of the input method window for an InputMethodManager. It uses the
 * wrapper on API 29+ when supported, reflection on API 26, 28 or unsupported 29+, and otherwise
 * throws OPRuntimeException.
 */
package com.ixlalor.compat.view.inputmethod;

import android.os.Build;
import android.view.inputmethod.InputMethodManager;

import com.ixlalor.compat.exception.OPRuntimeException;
import com.ixlalor.inner.view.inputmethod.InputMethodManagerWrapper;
import com.ixlalor.utils.Utils;
import com.ixlalor.utils.reflection.MethodReflection;

import java.lang.reflect.Method;

public class InputMethodManagerNative {
    private static Method sGetInputMethodWindowVisibleHeightMethod;

    public static int getInputMethodWindowVisibleHeight(InputMethodManager imMgr) {
        // Here isWrapperSupport is called with no version argument, unlike the accessibility
        // helpers.
        if (Build.VERSION.SDK_INT >= 29 && Utils.isWrapperSupport()) {
            return InputMethodManagerWrapper.getInputMethodWindowVisibleHeight(imMgr);
        } else if ((Build.VERSION.SDK_INT < 29 || Utils.isWrapperSupport()) && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT != 26) {
            throw new OPRuntimeException("not Supported");
        } else {
            return ((Integer) MethodReflection.invokeMethod(MethodReflection.findMethod(InputMethodManager.class, "getInputMethodWindowVisibleHeight"), imMgr)).intValue();
        }
    }
}
