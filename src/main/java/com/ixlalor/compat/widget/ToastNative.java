/*
 * Gets a Toast's WindowManager.LayoutParams from the wrapper when Utils.isWrapperSupport accepts
 * "11.12.0", and otherwise by a reflective call of Toast.getWindowParams, with no API-level check.
 */
package com.ixlalor.compat.widget;

import android.view.WindowManager;
import android.widget.Toast;

import com.ixlalor.inner.widget.ToastWrapper;
import com.ixlalor.utils.Utils;
import com.ixlalor.utils.reflection.MethodReflection;

public class ToastNative {
    public static WindowManager.LayoutParams getWindowParams(Toast toast) {
        if (Utils.isWrapperSupport("11.12.0")) {
            return ToastWrapper.getWindowParams(toast);
        }
        return (WindowManager.LayoutParams) MethodReflection.invokeMethod(MethodReflection.findMethod(Toast.class, "getWindowParams"), toast);
    }
}
