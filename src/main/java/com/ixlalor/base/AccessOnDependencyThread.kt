package com.ixlalor.base

import java.lang.annotation.Inherited

/**
 * Annotation used to indicate that a specific method, field or property can only
 * be called in dependency thread.
 */
@Inherited
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER)
annotation class AccessOnDependencyThread
