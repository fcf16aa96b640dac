package com.ixlalor.base

import java.lang.annotation.Inherited

/**
 * Annotation used to indicate that a specific method, field or property can be accessed on any thread.
 */
@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class AccessOnAnyThread
