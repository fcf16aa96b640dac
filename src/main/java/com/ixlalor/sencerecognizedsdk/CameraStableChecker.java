/*
 * Decides whether a camera is held steady using the gyroscope alone. The listener buffers the
 * latest 7 readings and marks the verdict stale. isStable recomputes the verdict lazily by
 * comparing the mean x-y rotation magnitude against a 0.2 threshold. start resets the buffer and
 * verdict before registering, and stop unregisters the listener.
 */
package com.ixlalor.sencerecognizedsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Stability checker for cameras.
 */
class CameraStableChecker extends StableChecker {
    private static final int GYRO_QUEUE_LENGTH = 7;
    private static final float DEFAULT_GYRO_THRESHOLD = 0.2f;
    private float mGyroThreshold;

    ImuDataQueue mGyroQueue;

    private boolean mIsUpdated;
    private boolean mIsStable;

    private float mDebugGyroIndex = 0.0f;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyroQueue.insert(event.values, event.timestamp);
            } else {
                return;
            }
            // Only gyroscope samples invalidate the cached verdict; other sensor types return
            // early.
            mIsUpdated = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {}
    };

    public CameraStableChecker() {
        mGyroThreshold = DEFAULT_GYRO_THRESHOLD;
        mGyroQueue = new ImuDataQueue(GYRO_QUEUE_LENGTH);

        // Until samples arrive, the checker reports stable.
        mIsUpdated = true;
        mIsStable = true;
    }

    @Override
    public void start(Context context) {
        mGyroQueue.clear();
        mIsUpdated = true;
        mIsStable = true;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE, false);

        sensorManager.registerListener(
                mListener,
                gyroSensor,
                SensorManager.SENSOR_DELAY_GAME
        );
    }

    @Override
    public void stop(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(mListener);
    }

    @Override
    public boolean isStable() {
        // The verdict is recomputed only after new samples arrive; otherwise the previous verdict
        // is returned unchanged.
        if (!mIsUpdated) {
            // Calculate gyroscope indicator
            float gyroIndicator = 0.0f;
            if (mGyroQueue.size() > 0) {
                double sum = 0.0;
                for (int i = 0; i < mGyroQueue.size(); i++) {
                    // Here each sample's x-y magnitude is averaged directly, rather than taking
                    // the root of the summed squares. Seven samples of magnitude 0.1 sum to 0.7,
                    // giving 0.1, which is below the default 0.2, so the camera counts as stable.
                    sum += Math.hypot(mGyroQueue.getX(i), mGyroQueue.getY(i));
                }
                gyroIndicator = (float) sum / mGyroQueue.size();
            }

            mIsUpdated = true;
            // An empty queue leaves the indicator at 0, which counts as stable.
            mIsStable = gyroIndicator < mGyroThreshold;

            mDebugGyroIndex = gyroIndicator;
        }

        return mIsStable;
    }

    @Override
    public String debug(String field) {
        // Recognised fields are intro and gyro; others yield an empty string.
        if ("intro".equals(field)) {
            return String.format("origin-Gyro(%.2f)", mGyroThreshold);
        } else if ("gyro".equals(field)) {
            return String.format("%f", mDebugGyroIndex);
        }

        return "";
    }
}
