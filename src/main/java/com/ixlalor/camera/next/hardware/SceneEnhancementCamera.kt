package com.ixlalor.camera.next.hardware

/**
 * Camera to enhance captured scenes.
 */
interface SceneEnhancementCamera : SimpleFeatureCamera {

    companion object {
        /**
         * [List] of [SceneDetectionCamera.Scene] summary key for captured image.
         */
        val SUMMARY_SCENES = CaptureSummary.Key<List<SceneDetectionCamera.Scene>>("SceneEnhancementCamera.Scenes")
    }
}
