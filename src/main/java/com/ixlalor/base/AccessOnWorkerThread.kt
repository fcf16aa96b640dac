package com.ixlalor.base

import java.lang.annotation.Inherited

/**
 * Annotation used to indicate that a specific method, field or property can only
 * be accessed in worker thread.
 */
@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class AccessOnWorkerThread
