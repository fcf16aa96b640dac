/*
 * Wraps a back-facing Camera2 in a scene-detection camera, choosing the Fpp or OP implementation
 * by the same FEATURE_USE_FPP flag that cameraClass reports, so the declared class matches the
 * built instance.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.scenedetect

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.isBackCamera

class SceneDetectionCameraBuilder : CameraInterfaceBuilder<Camera> {
    override val cameraClass: Class<out Camera>
        get() = if (SceneDetectionCamera.FEATURE_USE_FPP.isTrue) {
            FppSceneDetectionCameraImpl::class.java
        } else {
            OPSceneDetectionCameraImpl::class.java
        }
    override val creationPolicy: CameraInterfaceBuilder.CreationPolicy
        get() = CameraInterfaceBuilder.CreationPolicy.ON_DEMAND

    @AccessOnDependencyThread
    override fun build(camera: Camera): SceneDetectionCamera? {
        // Front cameras and cameras other than Camera2 get null, so no scene-detection wrapper is
        // made for them.
        if (camera is Camera2 && camera.isBackCamera) {
            return if (SceneDetectionCamera.FEATURE_USE_FPP.isTrue) {
                FppSceneDetectionCameraImpl(camera)
            } else {
                OPSceneDetectionCameraImpl(camera)
            }
        }
        return null
    }
}
