// Stand-in for the SenseTime face SDK's accelerometer helper
// (com.beldatec.faceapi.utils.AccelerometerManager), which does not ship with the app.
package com.beldatec.faceapi.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.beldatec.faceapi.model.FaceOrientation;

/**
 * Follows the accelerometer to tell in which direction faces lie in camera frames.
 */
public class AccelerometerManager {

    private static final String TAG = "AccelerometerManager";

    /**
     * Sensor orientation of the back camera in degrees.
     */
    private static final int BACK_SENSOR_ORIENTATION = 90;

    /**
     * Sensor orientation of the front camera in degrees.
     */
    private static final int FRONT_SENSOR_ORIENTATION = 270;

    private static SensorManager sensorManager;

    /**
     * Device rotation in degrees (0, 90, 180, 270), or -1 before the first reading.
     */
    private static volatile int deviceRotation = -1;

    private static final SensorEventListener LISTENER = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            if (Math.abs(x) > Math.abs(y)) {
                deviceRotation = (x > 0) ? 90 : 270;
            } else {
                deviceRotation = (y > 0) ? 0 : 180;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private AccelerometerManager() {
    }

    /**
     * Start following the accelerometer.
     */
    public static synchronized void start(Context context) {
        if (sensorManager != null) {
            return;
        }
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = (manager != null) ? manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (sensor == null) {
            Log.w(TAG, "start() - No accelerometer");
            return;
        }
        manager.registerListener(LISTENER, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager = manager;
    }

    /**
     * Stop following the accelerometer.
     */
    public static synchronized void stop() {
        if (sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(LISTENER);
        sensorManager = null;
        deviceRotation = -1;
    }

    /**
     * Direction of an upright face in frames of the front or back camera at the current device
     * rotation, or UNKNOWN before the first accelerometer reading.
     */
    public static FaceOrientation getFaceOrientation(boolean isFrontCamera) {
        int rotation = deviceRotation;
        if (rotation < 0) {
            return FaceOrientation.UNKNOWN;
        }
        int frameRotation;
        if (isFrontCamera) {
            frameRotation = (360 - (FRONT_SENSOR_ORIENTATION + rotation) % 360) % 360;
        } else {
            frameRotation = (BACK_SENSOR_ORIENTATION - rotation + 360) % 360;
        }
        switch (frameRotation) {
            case 90:
                return FaceOrientation.LEFT;
            case 180:
                return FaceOrientation.DOWN;
            case 270:
                return FaceOrientation.RIGHT;
            default:
                return FaceOrientation.UP;
        }
    }
}
