/*
 * Reaches two RemoteViews operations, a memory-usage estimate and drawable tinting, through the
 * wrapper when supported or by reflection otherwise. The estimate throws below API 29 except on
 * levels 26 and 28. Tinting has no level check and throws nothing of its own.
 */
package com.ixlalor.compat.widget;

import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.RemoteViews;

import com.ixlalor.compat.exception.OPRuntimeException;
import com.ixlalor.inner.widget.RemoteViewsWrapper;
import com.ixlalor.utils.Utils;
import com.ixlalor.utils.reflection.MethodReflection;

public class RemoteViewsNative {
    public static int estimateMemoryUsage(RemoteViews rv) {
        if (Build.VERSION.SDK_INT >= 29 && Utils.isWrapperSupport()) {
            return RemoteViewsWrapper.estimateMemoryUsage(rv);
        } else if ((Build.VERSION.SDK_INT < 29 || Utils.isWrapperSupport()) && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT != 26) {
            throw new OPRuntimeException("not Supported");
        } else {
            return ((Integer) MethodReflection.invokeMethod(MethodReflection.findMethod(RemoteViews.class, "estimateMemoryUsage"), rv)).intValue();
        }
    }

    public static void setDrawableTint(RemoteViews rv, int viewId, boolean targetBackground, int colorFilter, PorterDuff.Mode mode) {
        // Only the wrapper version decides here; with no API-level check, every level without
        // wrapper support uses reflection.
        if (Utils.isWrapperSupport("10.14.0")) {
            RemoteViewsWrapper.setDrawableTint(rv, viewId, targetBackground, colorFilter, mode);
        } else {
            // The parameter types in the lookup must match the boxed arguments passed after rv, in
            // order: view id, background flag, color, mode.
            MethodReflection.invokeMethod(MethodReflection.findMethod(RemoteViews.class, "setDrawableTint", Integer.TYPE, Boolean.TYPE, Integer.TYPE, PorterDuff.Mode.class), rv, Integer.valueOf(viewId), Boolean.valueOf(targetBackground), Integer.valueOf(colorFilter), mode);
        }
    }
}
