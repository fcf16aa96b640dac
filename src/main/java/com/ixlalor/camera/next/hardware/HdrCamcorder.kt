package com.ixlalor.camera.next.hardware

/**
 * Control interface of camcorder to control HDR.
 */
interface HdrCamcorder : Camcorder
