/*
 * Holds params, the CaptureRequest and its timestamp until invoked, then calls
 * enqueueSubPictureFrameCaptureStart on the camera and puts its Boolean result into resultRef, the
 * only channel through which the caller sees the outcome.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.hardware.camera2.CaptureRequest
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.hardware.Camera
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class EnqueueSubPictureFrameCaptureStartAction(private val resultRef: SimpleRef<Boolean>, private val camera: OPMultiFrameBokehCamera, private val params: Camera.CaptureParams, private val request: CaptureRequest, private val timestamp: Long): Lambda<Unit>(0), Function0<Unit> {
    override fun invoke()
            = resultRef.set(this.camera.enqueueSubPictureFrameCaptureStart(params, request, timestamp))
}
