/*
 * Forwards each non-null sensor event to the panorama implementation as its timestamp and value
 * array; accuracy changes are ignored.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

internal class MorphoPanoramaSensorEventListener(private val impl: MorphoPanoramaCameraImpl) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let { impl.onGyroDataUpdated(it.timestamp, it.values) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }
}
