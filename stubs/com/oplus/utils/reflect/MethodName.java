// Stand-in for the vendor's reflection helper's annotation (com.oplus.utils.reflect.MethodName), which
// does not ship with the app.
package com.oplus.utils.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the parameter types of the method or constructor that a RefMethod or RefConstructor field
 * binds to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MethodName {
    /**
     * Parameter types of the bound method or constructor.
     */
    Class<?>[] params() default {};
}
