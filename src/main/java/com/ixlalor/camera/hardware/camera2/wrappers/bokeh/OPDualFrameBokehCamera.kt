package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.camera.next.hardware.camera2.Camera2

/**
 * Dual-frame bokeh camera.
 *
 * @param camera Source camera.
 * @param roleCount Number of role.
 */
abstract class OPDualFrameBokehCamera protected constructor(camera: Camera2, roleCount: Int) : OPMultiFrameBokehCamera(camera, roleCount, 2)
