package com.ixlalor.camera.next.hardware

/**
 * Hardware wrapper interface for Vivid Effect enable/disable
 */
interface VividEffectCamera : SimpleFeatureCamera
