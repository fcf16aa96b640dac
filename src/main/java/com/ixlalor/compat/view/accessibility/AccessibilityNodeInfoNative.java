/*
 * Exposes AccessibilityNodeInfo internals, namely the root node id, a prefetch flag value, a
 * node's connection id and entries of its child id array. Each comes from the wrapper class when
 * supported and from reflection otherwise. The static block fixes both constants once at class
 * load. The methods share the API-level rule that throws below 29 except on levels 26 and 28.
 */
package com.ixlalor.compat.view.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ixlalor.compat.exception.OPRuntimeException;
import com.ixlalor.inner.view.accessibility.AccessibilityNodeInfoWrapper;
import com.ixlalor.utils.Utils;
import com.ixlalor.utils.reflection.ClassReflection;
import com.ixlalor.utils.reflection.FieldReflection;
import com.ixlalor.utils.reflection.MethodReflection;

public class AccessibilityNodeInfoNative {
    public static long ROOT_NODE_ID;
    public static int FLAG_PREFETCH_DESCENDANTS;

    static {
        // Both branches give FLAG_PREFETCH_DESCENDANTS the same value; only the source of
        // ROOT_NODE_ID differs.
        if (Build.VERSION.SDK_INT >= 29 && Utils.isWrapperSupport("11.5.0")) {
            ROOT_NODE_ID = AccessibilityNodeInfoWrapper.ROOT_NODE_ID;
            FLAG_PREFETCH_DESCENDANTS = 4;
        } else {
            // Reads the static long field reflectively, hence the null receiver. Unlike the
            // methods below there is no throwing branch, so every API level without wrapper
            // support takes this path.
            ROOT_NODE_ID = ((Long) FieldReflection.getField(FieldReflection.findField(AccessibilityNodeInfo.class, "ROOT_NODE_ID", Long.TYPE), null)).longValue();
            FLAG_PREFETCH_DESCENDANTS = 4;
        }
    }

    public static int getConnectionId(AccessibilityNodeInfo node) {
        if (Build.VERSION.SDK_INT >= 29 && Utils.isWrapperSupport("11.5.0")) {
            return AccessibilityNodeInfoWrapper.getConnectionId(node);
        } else if ((Build.VERSION.SDK_INT < 29 || Utils.isWrapperSupport("11.5.0")) && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT != 26) {
            throw new OPRuntimeException("not Supported");
        } else {
            return ((Integer) MethodReflection.invokeMethod(MethodReflection.findMethod(AccessibilityNodeInfo.class, "getConnectionId"), node)).intValue();
        }
    }

    public static long getValueFromLongArray(AccessibilityNodeInfo node, int index) {
        // This check uses "11.7.0" rather than "11.5.0", so wrapper support can hold for the
        // connection id yet not for this method.
        if (Build.VERSION.SDK_INT >= 29 && Utils.isWrapperSupport("11.7.0")) {
            return AccessibilityNodeInfoWrapper.getValueFromLongArray(node, index);
        }
        if ((Build.VERSION.SDK_INT < 29 || Utils.isWrapperSupport("11.7.0")) && Build.VERSION.SDK_INT != 28 && Build.VERSION.SDK_INT != 26) {
            throw new OPRuntimeException("not Supported");
        }
        // getChildNodeIds yields a platform LongArray, held as Object and read through its
        // get(int) method by reflection.
        Object longArray = MethodReflection.invokeMethod(MethodReflection.findMethod(AccessibilityNodeInfo.class, "getChildNodeIds"), node);
        return ((Long) MethodReflection.invokeMethod(MethodReflection.findMethod(ClassReflection.findClass("android.util.LongArray"), "get", Integer.TYPE), longArray, Integer.valueOf(index))).longValue();
    }
}
