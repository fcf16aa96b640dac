/*
 * Invoking forwards both Longs and the LongArray to updateLongEntry on company, returning its
 * Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry17(company: NativeCameraMetadata.Companion) : Function3<Long, Long, LongArray, Boolean> by company::updateLongEntry
