/*
 * Feeds gyroscope samples to the camera core for one preview. Each event's values are copied and
 * posted to impl.dispatcher, which drops them unless params is still current and gyroscope is
 * enabled in its extras.
 */
package com.ixlalor.camera.hardware.camera2

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import com.ixlalor.camera.next.hardware.Camera

/**
 * [SensorEventListener] for gyroscope sensor.
 */
class GyroscopeSensorListener(private val impl: OPCamera2CoreImpl, private val params: Camera.PreviewParams) : SensorEventListener {

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // check data
        val changedEvent = event
        val values = if (changedEvent != null) changedEvent.values else return
        if (values == null) {
            return
        }
        // The values are copied because the framework may reuse the event's array once this
        // callback returns, while the posted block runs later.
        val valuesCopied = values.clone()

        // queue for processing
        impl.dispatcher.post {
            // check status
            if (!impl.isCurrentPreviewParams(params)
                    || params.extras.get(OPCamera2CoreImpl.EXTRA_IS_GYROSCOPE_ENABLED) != true) {
                return@post
            }

            // dispatch data
            impl.onGyroscopeDataReceived(params, valuesCopied)
        }
    }
}
