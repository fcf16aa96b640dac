/*
 * Invoking forwards both Longs and the DoubleArray to updateDoubleEntry on company, returning its
 * Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry5(company: NativeCameraMetadata.Companion) : Function3<Long, Long, DoubleArray, Boolean> by company::updateDoubleEntry
