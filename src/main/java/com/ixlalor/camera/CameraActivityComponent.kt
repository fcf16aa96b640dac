package com.ixlalor.camera

/**
 * Abstract class for components which is belong to particular [CameraActivity].
 */
abstract class CameraActivityComponent(
        name: String,
        /**
         * Get associated camera activity.
         */
        val cameraActivity: CameraActivity) : OnePlusCameraComponent(name, cameraActivity)
