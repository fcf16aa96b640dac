/*
 * Decides whether the device is still from recent gyroscope and linear-acceleration samples, 10 of
 * each. One listener feeds both newest-first queues and marks the cached verdict stale. isStable
 * recomputes the verdict on demand and requires both indicators to fall below their thresholds,
 * 0.4 and 2.0 by default. start resets the queues and verdict before registering, stop detaches
 * the listener, and debug reports the thresholds and last indicators.
 */
package com.ixlalor.sencerecognizedsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Stability checker using linear acceleration and gyroscope.
 */
class LinAccGyroStableChecker extends StableChecker {
    private static final int GYRO_QUEUE_LENGTH = 10;
    private static final int LIN_ACC_QUEUE_LENGTH = 10;
    private static final float DEFAULT_GYRO_THRESHOLD = 0.4f;
    private static final float DEFAULT_LIN_ACC_THRESHOLD = 2.0f;
    private float mGyroThreshold;
    private float mLinAccThreshold;

    ImuDataQueue mGyroQueue;
    ImuDataQueue mLinAccQueue;

    private boolean mIsUpdated;
    private boolean mIsStable;

    private float mDebugGyroIndex = 0.0f;
    private float mDebugLinAccIndex = 0.0f;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                mLinAccQueue.insert(event.values, event.timestamp);
            }  else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyroQueue.insert(event.values, event.timestamp);
            } else {
                return;
            }
            // Only the two tracked sensor types invalidate the cached verdict.
            mIsUpdated = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {}
    };

    public LinAccGyroStableChecker() {
        this(DEFAULT_GYRO_THRESHOLD, DEFAULT_LIN_ACC_THRESHOLD);
    }

    public LinAccGyroStableChecker(float gyroThreshold, float linAccThreshold) {
        mGyroThreshold = gyroThreshold;
        mLinAccThreshold = linAccThreshold;

        mGyroQueue = new ImuDataQueue(GYRO_QUEUE_LENGTH);
        mLinAccQueue = new ImuDataQueue(LIN_ACC_QUEUE_LENGTH);

        // The verdict starts out current and stable until samples arrive.
        mIsUpdated = true;
        mIsStable = true;
    }

    @Override
    public void start(Context context) {
        mGyroQueue.clear();
        mLinAccQueue.clear();
        mIsUpdated = true;
        mIsStable = true;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE, false);

        sensorManager.registerListener(
                mListener,
                gyroSensor,
                SensorManager.SENSOR_DELAY_GAME
        );

        // Registered with the same listener as the gyroscope, so stop removes both at once.
        Sensor linAccSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION, false);

        sensorManager.registerListener(
                mListener,
                linAccSensor,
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
        // Skipping the recomputation when nothing has changed returns the previous verdict without
        // walking the queues again.
        if (!mIsUpdated) {
            // Calculate gyroscope indicator
            float gyroIndicator = 0.0f;
            if (mGyroQueue.size() > 0) {
                double sum = 0.0;
                for (int i = 0; i < mGyroQueue.size(); i++) {
                    sum += Math.pow(mGyroQueue.getX(i), 2)
                            + Math.pow(mGyroQueue.getY(i), 2)
                            + Math.pow(mGyroQueue.getZ(i), 2);
                }
                // All three axes count here: the indicator is the root of the summed squares over
                // every sample, divided by the count. Ten samples of (0.3, 0.4, 0) give a sum of
                // 2.5, a root of about 1.58 and an indicator of about 0.158, below the default
                // 0.4.
                gyroIndicator = (float) Math.sqrt(sum) / mGyroQueue.size();
            }

            // Calculate linear acceleration indicator
            float linAccIndicator = 0.0f;
            if (mLinAccQueue.size() > 0) {
                double sum = 0.0f;
                for (int i = 0; i < mLinAccQueue.size(); i++) {
                    sum += mLinAccQueue.hypot(i);
                }
                // Mean three-axis magnitude of the linear acceleration samples. Readings of
                // magnitude 1.5 and 2.5 give a mean of 2.0, which is not below the default 2.0
                // threshold.
                linAccIndicator = (float) sum / mLinAccQueue.size();
            }

            mIsUpdated = true;
            // An empty queue leaves its indicator at 0, so missing data from either sensor does
            // not on its own make the result unstable.
            mIsStable = gyroIndicator < mGyroThreshold &&
                    linAccIndicator < mLinAccThreshold;

            mDebugGyroIndex = gyroIndicator;
            mDebugLinAccIndex = linAccIndicator;
        }

        return mIsStable;
    }

    @Override
    public String debug(String field) {
        // Recognised fields are intro, gyro and lin_acc; any other name yields an empty string.
        if ("intro".equals(field)) {
            return String.format("LinAcc(%.2f)+Gyro(%.2f)", mLinAccThreshold, mGyroThreshold);
        } else if ("gyro".equals(field)) {
            return String.format("%f", mDebugGyroIndex);
        } else if ("lin_acc".equals(field)) {
            return String.format("%f", mDebugLinAccIndex);
        }

        return "";
    }
}
