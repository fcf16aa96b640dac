package com.ixlalor.camera.next.hardware

/**
 * A simple-feature camera for mirroring.
 */
interface MirrorCamera : SimpleFeatureCamera
