/*
 * Closes both capture handles held in captureInfo, the sub-frame capturing one first, then the one
 * adding processing input frames.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.base.close
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class OnStopCapturingAction(private val captureInfo: OPMultiFrameBokehCamera.CaptureInfo) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        captureInfo.subFrameCapturingHandle.close()
        captureInfo.addProcessingInputFrameHandle.close()
    }
}
