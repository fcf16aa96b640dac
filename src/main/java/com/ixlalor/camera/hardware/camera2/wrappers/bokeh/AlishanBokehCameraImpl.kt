/*
 * Reuses the SM8250 dual RTB bokeh camera, but exposes only a 1.00 discrete zoom factor.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.camera2.Camera2

class AlishanBokehCameraImpl(camera: Camera2) : SM8250DualRtbBokehCameraImpl(camera) {
    @ThreadSafe
    override val supportedDiscreteZoomFactors: List<Float> = listOf(1.00f)
}
