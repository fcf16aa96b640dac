/*
 * Tears down panorama capture: stops the engine, releases the held images, unregisters the sensor
 * listener and posts a preview clear to the dispatcher.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image

internal class ReleaseCaptureResourcesAction(private val impl: MorphoPanoramaCameraImpl, private val params: Camera.CaptureParams) : () -> Unit {
    override fun invoke() {
        impl.stopEngine(params)
        (params.extras[MorphoPanoramaCameraImpl.EXTRA_LATEST_PICTURE_IMAGE] as Image?)?.release()
        // Release and reset happen under one shared lock, so other code taking the same lock never
        // sees an already released image.
        synchronized(MorphoPanoramaCameraImpl.SYNC_PICTURE_IMAGE) {
            impl.latestPictureImage?.release()
            impl.latestPictureImage = null
        }
        impl.sensorManager.unregisterListener(impl.sensorEventListener)
        impl.dispatcher.post(PreviewPictureClearAction(impl))
    }
}
