/*
 * Singleton comparator that orders cameras by comparing their IDs with the ID type's natural
 * ordering.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.next.hardware.Camera

import java.util.Comparator

/**
 * Compare camera by ID
 */
internal object CameraIdComparator : Comparator<Camera> {

    override fun compare(lhs: Camera, rhs: Camera) = lhs.id.compareTo(rhs.id)
}
