package com.ixlalor.camera.next.hardware

/**
 * Control interface of camera to control infrared feature.
 */
interface InfraredCamera : SimpleFeatureCamera
