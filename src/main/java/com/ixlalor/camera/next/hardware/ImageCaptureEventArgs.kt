package com.ixlalor.camera.next.hardware

import com.ixlalor.camera.next.media.Image

/**
 * Event arguments for image capture.
 */
open class ImageCaptureEventArgs : CaptureEventArgs {
    /** Image ID. */
    val imageId: String

    /** Image. */
    val image: Image

    /** Initialize ImageCaptureEventArgs.
     * @param image Image.
     */
    constructor(frameIndex: Int = 0, rawCaptureResult: Any?, imageId: String, image: Image, summary: CaptureSummary? = null) : super(frameIndex, rawCaptureResult, summary) {
        // Both fields are vals assigned only here, so they never change after construction.
        // frameIndex defaults to 0 and summary to null, and both go unchanged to CaptureEventArgs
        // along with rawCaptureResult.
        this.imageId = imageId
        this.image = image
    }
}
