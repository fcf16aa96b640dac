/*
 * Runs enqueueCapturedSubPictureFrame on the camera with the stored params, sub-frame role and
 * image when invoked, and writes its Boolean into resultRef, so the caller reads the outcome only
 * after invoking.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class EnqueueCapturedSubPictureFrameAction(private val resultRef: SimpleRef<Boolean>, private val camera: OPMultiFrameBokehCamera, private val params: Camera.CaptureParams, private val subFrameRole: Int, private val subFrame: Image) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke()
            = resultRef.set(this.camera.enqueueCapturedSubPictureFrame(params, subFrameRole, subFrame))
}
