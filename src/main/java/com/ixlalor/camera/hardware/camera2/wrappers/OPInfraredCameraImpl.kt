/*
 * Provides the infrared camera interface for a Camera2 device. The builder creates it only for
 * cameras with four logical lenses, or with three when the UW-simulation feature flag is on. On
 * enabling, it first disables the zoom interface and multi-picture capture, then runs the base
 * enabling step.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.util.Feature

/**
 * Infrared camera implementation.
 */
internal class OPInfraredCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "Infrared"), InfraredCamera {
    // Companion objects
    companion object {
        /**
         * Feature to simulate infrared camera use UW camera.
         */
        private val FEATURE_SIMULATE_BY_UW_CAMERA = Feature.create("Simulation.OPInfraredCamera.UseUWCamera")
    }


    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // disable virtual multi camera
        enablingResources += asInterface(ZoomCamera::class.java)?.disable()
        // Both disable results are added to enablingResources before the base class performs its
        // own enabling.
        enablingResources += (core as Camera2Core).disableMultiPictureCapture()
        return super.onEnabling()
    }


    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        // Support is decided entirely by the builder's lens-count check, so this always reports
        // supported.
        return true
    }


    /**
     * Builder of OPInfraredCameraImpl.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPInfraredCameraImpl>(OPInfraredCameraImpl::class.java) {
        /**
         * Build OPInfraredCameraImpl.
         */
        override fun build(camera: Camera): OPInfraredCameraImpl? {
            if (camera is Camera2 && camera is OPCameraCore) {
                if (camera.logicalLenses == 4)
                    return OPInfraredCameraImpl(camera)
                // extra condition for simulation
                else if (FEATURE_SIMULATE_BY_UW_CAMERA.isTrue && camera.logicalLenses == 3)
                    // For example, a three-lens camera gets an instance here only while the
                    // simulation flag is true; otherwise it falls through to null.
                    return OPInfraredCameraImpl(camera)
            }
            return null
        }
    }
}
