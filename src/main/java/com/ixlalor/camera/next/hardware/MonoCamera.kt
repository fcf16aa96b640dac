package com.ixlalor.camera.next.hardware

/**
 * A simple-feature camera for mono mode.
 */
interface MonoCamera : SimpleFeatureCamera
