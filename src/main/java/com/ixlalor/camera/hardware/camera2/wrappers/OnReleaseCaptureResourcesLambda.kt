/*
 * Cancels each picture processing job whose id is in the given set, logging a warning before every
 * attempt.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Log
import java.util.HashSet
import kotlin.jvm.functions.Function0

internal class OnReleaseCaptureResourcesLambda(private val cancellingProcessingId: HashSet<String>, private val camera: OPRtbMultiFrameCamera) : Function0<Unit> {
    override fun invoke() {
        for (id in cancellingProcessingId) {
            // Each cancel has its own try, so a throw skips only that id and the loop goes on.
            try {
                Log.w(camera.TAG, "onReleaseCaptureResources() - Cancel picture processing [" + id + "]")
                camera.pictureProcessingService?.cancelProcessing(id)
            } catch (ignored: Throwable) {
            }
        }
    }
}
