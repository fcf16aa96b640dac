/*
 * Invoking forwards both Longs and the ByteArray to addByteEntry on company, returning its
 * Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry4(company: NativeCameraMetadata.Companion) : Function3<Long, Long, ByteArray, Boolean> by company::addByteEntry
