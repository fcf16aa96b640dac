// Stand-in for the vendor's reflection helper (com.oplus.utils.reflect.RefConstructor), which does not
// ship with the app.
package com.oplus.utils.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A constructor bound by RefClass.load().
 *
 * @param <T> Type the constructor creates.
 */
public class RefConstructor<T> {

    private final Constructor<T> constructor;

    /**
     * Wrap a constructor.
     */
    RefConstructor(Constructor<T> constructor) {
        this.constructor = constructor;
    }

    /**
     * Create an instance; an exception thrown by the constructor is thrown on, unchecked.
     */
    public T newInstance(Object... args) {
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
