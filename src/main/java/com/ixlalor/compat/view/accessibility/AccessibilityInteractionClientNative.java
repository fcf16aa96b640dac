/*
 * Fetches an AccessibilityNodeInfo by connection, window and node id along one of three routes
 * chosen by API level: the wrapper class, a reflective call on the platform's
 * AccessibilityInteractionClient, or an OPRuntimeException.
 */
package com.ixlalor.compat.view.accessibility;

import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ixlalor.compat.exception.OPRuntimeException;
import com.ixlalor.inner.view.accessibility.AccessibilityInteractionClientWrapper;
import com.ixlalor.utils.Utils;
import com.ixlalor.utils.reflection.ClassReflection;
import com.ixlalor.utils.reflection.MethodReflection;

import java.lang.reflect.Method;

public class AccessibilityInteractionClientNative {
    public static AccessibilityNodeInfo findAccessibilityNodeInfoByAccessibilityId(int connectionId, int accessibilityWindowId, long accessibilityNodeId, boolean bypassCache, int flags, Bundle arguments) {
        // The wrapper route needs both API 29 or later and Utils.isWrapperSupport accepting
        // "11.5.0".
        if (Build.VERSION.SDK_INT >= 29 && Utils.isWrapperSupport("11.5.0")) {
            return AccessibilityInteractionClientWrapper.findAccessibilityNodeInfoByAccessibilityId(connectionId, accessibilityWindowId, accessibilityNodeId, bypassCache, flags, arguments);
        } else if ((Build.VERSION.SDK_INT < 29 || Utils.isWrapperSupport("11.5.0")) && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT != 26) {
            throw new OPRuntimeException("not Supported");
        } else {
            Class c = ClassReflection.findClass("android.view.accessibility.AccessibilityInteractionClient");
            Method getInstance = MethodReflection.findMethod(c, "getInstance");
            // getInstance is static, so it is invoked with a null receiver, and the returned
            // object is the target of the lookup below.
            Object client = MethodReflection.invokeMethod(getInstance, null);
            Method findAccessibilityNodeInfoByAccessibilityId = MethodReflection.findMethod(c, "findAccessibilityNodeInfoByAccessibilityId", Integer.TYPE, Integer.TYPE, Long.TYPE, Boolean.TYPE, Integer.TYPE, Bundle.class);
            // Each primitive is boxed to match the six-parameter signature looked up above, in the
            // same order.
            return (AccessibilityNodeInfo) MethodReflection.invokeMethod(findAccessibilityNodeInfoByAccessibilityId, client, Integer.valueOf(connectionId), Integer.valueOf(accessibilityWindowId), Long.valueOf(accessibilityNodeId), Boolean.valueOf(bypassCache), Integer.valueOf(flags), arguments);
        }
    }
}
