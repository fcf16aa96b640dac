/*
 * Supplies the camera class and creation policy of a CameraInterfaceBuilder and leaves the rest to
 * subclasses; the policy defaults to ON_DEMAND.
 */
package com.ixlalor.camera.next.hardware

/**
 * Abstract implementation of CameraInterfaceBuilder.
 */

abstract class AbstractCameraInterfaceBuilder<TCamera : Camera>(type: Class<TCamera>,
                                                                override val creationPolicy: CameraInterfaceBuilder.CreationPolicy = CameraInterfaceBuilder.CreationPolicy.ON_DEMAND)
    : CameraInterfaceBuilder<TCamera> {

    override val cameraClass: Class<out TCamera> = type
}
