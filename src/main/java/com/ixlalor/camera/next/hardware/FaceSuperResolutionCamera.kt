package com.ixlalor.camera.next.hardware

/**
 * Face super resolution camera.
 */
interface FaceSuperResolutionCamera: SimpleFeatureCamera {
    /**
     * Holds the number of faces detected for one capture, read from that capture's summary.
     */
    companion object {
        /**
         * Summary key to get number of detected faces.
         */
        val SUMMARY_DETECTED_FACE_COUNTS = CaptureSummary.Key<Int>("FaceSuperResolutionCamera.DetectedFaces")
    }
}
