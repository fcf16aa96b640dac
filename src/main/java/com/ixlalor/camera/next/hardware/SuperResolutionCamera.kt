package com.ixlalor.camera.next.hardware

/**
 * Hardware wrapper interface for super-resolution(sr) shot mode support.
 */
interface SuperResolutionCamera : SimpleFeatureCamera
