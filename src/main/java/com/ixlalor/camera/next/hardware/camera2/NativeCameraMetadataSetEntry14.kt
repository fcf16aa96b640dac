/*
 * Invoking forwards both Longs and the IntArray to addIntEntry on company, returning its Boolean.
 */
package com.ixlalor.camera.next.hardware.camera2


internal class NativeCameraMetadataSetEntry14(company: NativeCameraMetadata.Companion) : Function3<Long, Long, IntArray, Boolean> by company::addIntEntry
