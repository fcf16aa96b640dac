/*
 * Keeps the params and TotalCaptureResult, and when invoked passes them to
 * enqueueSubPictureFrameCaptureComplete on the camera, storing the returned Boolean in resultRef
 * for the caller to read afterwards.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.next.hardware.Camera
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class EnqueueSubPictureFrameCaptureCompleteAction(private val resultRef: SimpleRef<Boolean>, private val camera: OPMultiFrameBokehCamera, private val params: Camera.CaptureParams, private val captureResult: TotalCaptureResult) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke()
            = resultRef.set(this.camera.enqueueSubPictureFrameCaptureComplete(params, captureResult))
}
