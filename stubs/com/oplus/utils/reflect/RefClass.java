// Stand-in for the vendor's reflection helper (com.oplus.utils.reflect.RefClass), which does not ship
// with the app.
package com.oplus.utils.reflect;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Binds the static RefMethod and RefConstructor fields of a holder class to the members of a class
 * found by name: each RefMethod field binds to the method of the field's name, each RefConstructor
 * field to a constructor, with the parameter types of the field's MethodName annotation if it has
 * one.
 */
public class RefClass {

    private static final String TAG = "RefClass";

    private RefClass() {
    }

    /**
     * Bind the holder's fields to the members of the named class; returns the class, or null when
     * it is not found (the fields then stay null).
     */
    public static Class<?> load(Class<?> holder, String className) {
        Class<?> target;
        try {
            target = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "load() - Class not found : " + className);
            return null;
        }
        for (Field field : holder.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            MethodName methodName = field.getAnnotation(MethodName.class);
            Class<?>[] params = (methodName != null) ? methodName.params() : null;
            try {
                field.setAccessible(true);
                if (field.getType() == RefMethod.class) {
                    Method method = findMethod(target, field.getName(), params);
                    if (method != null) {
                        field.set(null, new RefMethod<Object>(method));
                    } else {
                        Log.w(TAG, "load() - Method not found : " + className + "." + field.getName());
                    }
                } else if (field.getType() == RefConstructor.class) {
                    Constructor<?> constructor = (params != null) ? target.getDeclaredConstructor(params) : target.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    field.set(null, new RefConstructor<>(constructor));
                }
            } catch (ReflectiveOperationException | SecurityException e) {
                Log.w(TAG, "load() - Fail to bind " + className + "." + field.getName(), e);
            }
        }
        return target;
    }

    /**
     * Find the method of the name (with the given parameter types, if any) in the class or its
     * superclasses.
     */
    private static Method findMethod(Class<?> target, String name, Class<?>[] params) {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                if (params != null && !java.util.Arrays.equals(method.getParameterTypes(), params)) {
                    continue;
                }
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }
}
