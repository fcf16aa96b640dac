package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera

/**
 * Standard camera interface of quadrant (4-in-1) sensor capture, which OPCamera2CoreImpl replaces by its own interfaces.
 */
interface QuadrantCamera : Camera
