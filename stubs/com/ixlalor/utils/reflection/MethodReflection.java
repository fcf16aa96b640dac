// Stand-in for the phone maker's reflection utilities (com.ixlalor.utils.reflection.MethodReflection),
// which do not ship with the app.
package com.ixlalor.utils.reflection;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Finds and invokes methods, hidden ones included.
 */
public class MethodReflection {

    private static final String TAG = "MethodReflection";

    private MethodReflection() {
    }

    /**
     * Find a method of the class or its superclasses by name and parameter types; null when there is
     * none.
     */
    public static Method findMethod(Class c, String name, Class<?>... parameterTypes) {
        for (Class<?> type = c; type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        Log.e(TAG, "findMethod() - Method not found : " + name);
        return null;
    }

    /**
     * Invoke a method on the receiver (null for a static method); null when the call fails.
     */
    public static Object invokeMethod(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "invokeMethod() - Fail to invoke " + method.getName(), e);
            return null;
        }
    }
}
