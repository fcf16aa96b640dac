package com.ixlalor.base

import java.lang.annotation.Inherited

/**
 * Indicating given object is thread-safe.
 * Methods which annotated by [ThreadSafe] can be called from any thread.
 */
@Target(allowedTargets = [AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER])
@Retention(AnnotationRetention.RUNTIME)
@Inherited
annotation class ThreadSafe
