/*
 * Invoking forwards both Longs and the IntArray to updateIntEntry on company, returning its
 * Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry13(company: NativeCameraMetadata.Companion) : Function3<Long, Long, IntArray, Boolean> by company::updateIntEntry
