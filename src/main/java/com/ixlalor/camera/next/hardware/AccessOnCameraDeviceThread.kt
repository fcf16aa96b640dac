package com.ixlalor.camera.next.hardware

import java.lang.annotation.Inherited

/**
 * Annotation for methods/fields/properties which must be accessed on Camera Device Thread.
 */

@Inherited
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class AccessOnCameraDeviceThread
