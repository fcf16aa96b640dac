package com.ixlalor.camera.next.hardware

/**
 * Control interface of camera to control macro feature.
 */
interface MacroCamera : SimpleFeatureCamera
