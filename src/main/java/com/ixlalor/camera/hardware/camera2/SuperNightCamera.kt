package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera

/**
 * Standard camera interface of super night capture, which OPCamera2CoreImpl replaces by its own interfaces.
 */
interface SuperNightCamera : Camera
