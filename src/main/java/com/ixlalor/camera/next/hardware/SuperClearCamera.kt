package com.ixlalor.camera.next.hardware

/**
 * Hardware wrapper interface for ultra-clear(uc) shot mode support.
 */
interface SuperClearCamera : SimpleFeatureCamera
