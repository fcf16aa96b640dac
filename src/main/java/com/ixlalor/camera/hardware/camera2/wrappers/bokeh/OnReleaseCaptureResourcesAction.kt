/*
 * Cancels every picture processing whose ID is in the given set, logging a warning for each one
 * first.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.base.Log
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class OnReleaseCaptureResourcesAction(private val cancellingProcessingId: HashSet<String>, private val camera: OPMultiFrameBokehCamera) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        cancellingProcessingId.forEach {
            // Each cancel is wrapped on its own, so one that throws does not stop the rest, and a
            // null service skips the cancel.
            try {
                Log.w(camera.TAG, "onReleaseCaptureResources() - Cancel picture processing [$it]")
                camera.pictureProcessingService?.cancelProcessing(it)
            } catch (ignored: Throwable) {
            }
        }
    }
}
