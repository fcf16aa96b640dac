package com.ixlalor.camera.next.hardware

/**
 * Control interface of camcorder to control high-speed video.
 */
interface HighSpeedCamcorder : Camcorder
