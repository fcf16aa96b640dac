package com.ixlalor.camera.next.hardware

import com.ixlalor.base.EventKey

/**
 * A camera to capture raw picture.
 */
interface RawPictureCamera : SimpleFeatureCamera {

    /**
     * Raw capture results arrive through the event, while the summary key tells later processing
     * whether this camera was active for the capture.
     */
    companion object {
        /**
         * Event raised when raw picture captured.
         */
        val EVENT_RAW_PICTURE_CAPTURED = EventKey("RawPictureCaptured", ImageCaptureEventArgs::class.java, RawPictureCamera::class.java)

        /**
         * [Boolean] summary key to indicate whether [RawPictureCamera] is active or not.
         */
        val SUMMARY_IS_ACTIVE = CaptureSummary.Key<Boolean>("RawCamera.IsActive")
    }
}
