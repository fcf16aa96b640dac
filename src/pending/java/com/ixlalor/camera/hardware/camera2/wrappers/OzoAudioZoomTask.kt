/*
 * Runnable that ties the recorder's audio focus to the zoom camera's zoom level. It does nothing
 * when there is no recorder. When there is no zoom camera, it disables focus and resets the gain
 * property to its default. Otherwise it maps zoom onto a gain, enables or disables focus by a
 * feature flag, and applies the gain. It then stores the gain divided by MAX_GAIN and posts the
 * property update to the zoom camera's dispatcher.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.util.Log

import com.ixlalor.camera.media.OzoAudioFocus
import com.ixlalor.camera.media.disableAudioFocus
import com.ixlalor.camera.media.enableAudioFocus
import com.ixlalor.camera.media.setAudioFocusGain
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.zoom

private class OzoAudioZoomTask(private val impl: OPNormalCamcorderImpl) : Runnable {
    override fun run() {
        // get media recorder
        val mediaRecorder = this.impl.ozoMediaRecorder ?: return

        val zoomCamera = this.impl.zoomCamera
        if (zoomCamera != null) {
            // calculate cap
            val cap = OPNormalCamcorderImpl.FEATURE_MAX_OZO_AUDIO_ZOOM.getDouble()

            // calculate ozo audio zoom gain
            val gain = (this.impl.zoomCamera?.let { camera ->
                if (camera.zoom < 1.0f)
                    // Zoom below 1x yields null, which the elvis below turns into a gain of 0.
                    null
                else if (camera.zoom > cap)
                    // Above the cap the gain stays at its maximum; in between it is linear, so cap
                    // 4 and zoom 2.5 give 1.5/3, half of MAX_GAIN.
                    OzoAudioFocus.MAX_GAIN
                else
                    (camera.zoom - 1.0f) / (cap - 1.0f) * OzoAudioFocus.MAX_GAIN
            } ?: 0.0)

            // update audio focus
            if (OPNormalCamcorderImpl.FEATURE_ENABLE_OZO_AUDIO_FOCUS.isTrue) {
                mediaRecorder.enableAudioFocus()
                Log.d(this.impl.TAG, "applyOzoAudioZoom() - Enable Ozo audio focus with gain: $gain")
            }
            else {
                mediaRecorder.disableAudioFocus()
                Log.d(this.impl.TAG, "applyOzoAudioZoom() - Disable Ozo audio focus with gain: $gain")
            }

            mediaRecorder.setAudioFocusGain(gain)
            mediaRecorder.setAudioFocusGain(gain)

            // update audio focus gain property
            this.impl.audioFocusGain = gain / OzoAudioFocus.MAX_GAIN
            // The property is set on the zoom camera's dispatcher, not on the thread running this
            // task.
            zoomCamera.dispatcher.post {
                this.impl.setReadOnly(Camcorder.PROP_AUDIO_FOCUS_GAIN, this.impl.audioFocusGain)
            }
        }
        else {
            // no zoom camera, reset audio focus
            mediaRecorder.disableAudioFocus()
            // Both the stored value and the posted property use the property's default.
            this.impl.audioFocusGain = Camcorder.PROP_AUDIO_FOCUS_GAIN.defaultValue
            this.impl.dispatcher.post {
                this.impl.setReadOnly(Camcorder.PROP_AUDIO_FOCUS_GAIN, Camcorder.PROP_AUDIO_FOCUS_GAIN.defaultValue)
            }
            Log.d(this.impl.TAG, "applyOzoAudioZoom() - Disable Ozo audio focus")
        }
    }
}
