/*
 * Adapts the SM8250 triple RTB bokeh setup for SM7250: after the base preparation, it removes
 * DistortionCorrection from the processing units whenever isEnabled is true.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.media.Image

/**
 * Triple RTB bokeh camera implementation for SM7250 platform.
 */
class SM7250TripleRtbBokehCameraImpl(camera: Camera2) : SM8250TripleRtbBokehCameraImpl(camera) {

    // ====== Picture Processing ===========================================================================================

    /**
     * Called when preparing picture processing.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        val baseResult = super.onPreparePictureProcessing(captureParams, index, processingId, frame, processingParams, processingUnit)
        // A FAILED base result is passed through before the set is touched.
        if (baseResult == OperationResult.FAILED)
            return OperationResult.FAILED
        // Any other base result is replaced: isEnabled true gives SUCCEEDED even if the base
        // returned NONE, and false gives NONE even after a base SUCCEEDED.
        return if (isEnabled) {
            // Removing a name that is absent leaves the set unchanged.
            processingUnit.remove("DistortionCorrection")
            OperationResult.SUCCEEDED
        } else {
            OperationResult.NONE
        }
    }
}
