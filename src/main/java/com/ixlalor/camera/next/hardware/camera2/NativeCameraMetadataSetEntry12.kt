/*
 * Invoking forwards both Longs and the FloatArray to addFloatEntry on company, returning its
 * Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry12(company: NativeCameraMetadata.Companion) : Function3<Long, Long, FloatArray, Boolean> by company::addFloatEntry
