// Stand-in for the phone maker's reflection utilities (com.ixlalor.utils.reflection.ClassReflection),
// which do not ship with the app.
package com.ixlalor.utils.reflection;

import android.util.Log;

/**
 * Finds classes by name.
 */
public class ClassReflection {

    private static final String TAG = "ClassReflection";

    private ClassReflection() {
    }

    /**
     * Find a class by its name; null when there is none.
     */
    public static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "findClass() - Class not found : " + name);
            return null;
        }
    }
}
