/*
 * Invoking forwards both Longs and the ByteArray to updateByteEntry on company, returning its
 * Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry1(company: NativeCameraMetadata.Companion) : Function3<Long, Long, ByteArray, Boolean> by company::updateByteEntry
