// Stand-in for the vendor's reflection helper (com.oplus.utils.reflect.RefMethod), which does not ship
// with the app.
package com.oplus.utils.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method bound by RefClass.load().
 *
 * @param <T> Return type of the method.
 */
public class RefMethod<T> {

    private final Method method;

    /**
     * Wrap a method.
     */
    RefMethod(Method method) {
        this.method = method;
    }

    /**
     * Call the method on the receiver (null for a static method); an exception thrown by the
     * method is thrown on, unchecked.
     */
    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            return (T) method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
