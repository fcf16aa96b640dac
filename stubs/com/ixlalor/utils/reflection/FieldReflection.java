// Stand-in for the phone maker's reflection utilities (com.ixlalor.utils.reflection.FieldReflection),
// which do not ship with the app.
package com.ixlalor.utils.reflection;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * Finds and reads fields, hidden ones included.
 */
public class FieldReflection {

    private static final String TAG = "FieldReflection";

    private FieldReflection() {
    }

    /**
     * Find a field of the class or its superclasses by name and type; null when there is none.
     */
    public static Field findField(Class c, String name, Class<?> type) {
        for (Class<?> owner = c; owner != null; owner = owner.getSuperclass()) {
            try {
                Field field = owner.getDeclaredField(name);
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        Log.e(TAG, "findField() - Field not found : " + name);
        return null;
    }

    /**
     * Read a field of the object (null for a static field); null when the read fails.
     */
    public static Object getField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "getField() - Fail to read " + field.getName(), e);
            return null;
        }
    }
}
