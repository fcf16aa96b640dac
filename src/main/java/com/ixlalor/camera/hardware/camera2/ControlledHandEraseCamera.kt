package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera

/**
 * Standard camera interface of controlled hand erasing, which OPCamera2CoreImpl replaces by its own interfaces.
 */
interface ControlledHandEraseCamera : Camera
