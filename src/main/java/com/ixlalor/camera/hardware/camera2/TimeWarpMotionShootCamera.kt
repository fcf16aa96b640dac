package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera

/**
 * Standard camera interface of time-warp motion shooting, which OPCamera2CoreImpl replaces by its own interfaces.
 */
interface TimeWarpMotionShootCamera : Camera
