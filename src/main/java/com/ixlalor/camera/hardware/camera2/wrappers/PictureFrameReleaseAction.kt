/*
 * Runs once a picture frame's capture is done: it queues the capture-sequence-complete step on the
 * core, stores the panorama result in the params extras, and closes the capture action handle kept
 * there if one is present.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.Handle
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.PanoramaCamera

internal class PictureFrameReleaseAction(private val captureResultRef: SimpleRef<PanoramaCamera.CaptureResult>,
                                         private val impl: MorphoPanoramaCameraImpl,
                                         private val params: Camera.CaptureParams,
                                         private val engine: Long,
                                         private val pictureFrame: MorphoPanoramaCameraImpl.PictureFrame) : () -> Unit {
    override fun invoke() {
        impl.core.enqueuePictureFrameCaptureSequenceComplete(params)
        // The result is read from the shared reference at invoke time, so it holds whatever was
        // set there by then.
        params.extras[MorphoPanoramaCameraImpl.EXTRA_PANORAMA_CAPTURE_RESULT] = captureResultRef.get()
        (params.extras[MorphoPanoramaCameraImpl.EXTRA_CAPTURE_ACTION_HANDLE] as Handle?)?.close()
    }
}
