/*
 * Begins capturing bokeh picture frames and keeps the returned handle in captureInfo for
 * OnStopCapturingAction to close.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class OnCaptureAction(private val captureInfo: OPMultiFrameBokehCamera.CaptureInfo, private val camera: OPMultiFrameBokehCamera) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // The cast throws ClassCastException unless the core is a Camera2Core.
        captureInfo.subFrameCapturingHandle = (camera.core as Camera2Core).performCaptureAction("Capture Bokeh picture frames")
    }
}
