/*
 * Decides whether the device is held still by buffering recent gyroscope and accelerometer samples
 * and comparing two motion indicators against thresholds. start clears the buffers and registers
 * one listener for both sensors. Each sample goes into its queue and marks the cached verdict
 * stale. isStable recomputes the verdict only when samples have arrived since the last call. debug
 * exposes the thresholds and the last indicator values.
 */
package com.ixlalor.sencerecognizedsdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Stability checker using accelerometer and gyroscope.
 */
class AccGyroStableChecker extends StableChecker {
    private static final int GYRO_QUEUE_LENGTH = 10;
    private static final int ACCEL_QUEUE_LENGTH = 20;
    private static final float DEFAULT_GYRO_THRESHOLD = 0.25f;
    private static final float DEFAULT_ACCEL_THRESHOLD = 1.0f;
    private float mGyroThreshold;
    private float mAccelThreshold;

    /**
     * Newest-first rolling buffers that hold 10 gyroscope and 20 accelerometer samples. The
     * listener writes them and isStable reads them.
     */
    ImuDataQueue mGyroQueue;
    ImuDataQueue mAccelQueue;

    private boolean mIsUpdated;
    private boolean mIsStable;

    private float mDebugGyroIndex = 0.0f;
    private float mDebugAccelIndex = 0.0f;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mAccelQueue.insert(event.values, event.timestamp);
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyroQueue.insert(event.values, event.timestamp);
            } else {
                return;
            }
            // Only samples from the two tracked sensor types invalidate the cached verdict.
            mIsUpdated = false;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {}
    };

    public AccGyroStableChecker() {
        this(DEFAULT_GYRO_THRESHOLD, DEFAULT_ACCEL_THRESHOLD);
    }

    public AccGyroStableChecker(float gyroThreshold, float accelThreshold) {
        mGyroThreshold = gyroThreshold;
        mAccelThreshold = accelThreshold;

        mGyroQueue = new ImuDataQueue(GYRO_QUEUE_LENGTH);
        mAccelQueue = new ImuDataQueue(ACCEL_QUEUE_LENGTH);

        // True means the cached verdict in mIsStable is current. Because the queues start empty,
        // the checker reports stable at first.
        mIsUpdated = true;
        mIsStable = true;
    }

    @Override
    public void start(Context context) {
        // Dropping old samples and the old verdict lets a restarted checker judge only fresh
        // motion.
        mGyroQueue.clear();
        mAccelQueue.clear();
        mIsUpdated = true;
        mIsStable = true;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Both sensors share mListener, so the single unregisterListener call in stop detaches
        // them together.
        Sensor gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE, false);

        sensorManager.registerListener(
                mListener,
                gyroSensor,
                SensorManager.SENSOR_DELAY_GAME
        );

        Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER, false);

        sensorManager.registerListener(
                mListener,
                accelSensor,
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
        if (!mIsUpdated) {
            // Calculate gyroscope indicator
            float gyroIndicator = 0.0f;
            if (mGyroQueue.size() > 0) {
                double sum = 0.0;
                for (int i = 0; i < mGyroQueue.size(); i++) {
                    double a = mGyroQueue.getX(i);
                    double b = mGyroQueue.getY(i);
                    sum += Math.pow(a, 2) + Math.pow(b, 2);
                }
                // Square root of the summed x and y squares, divided by the sample count; the z
                // axis is ignored. With 4 samples of x=0.1, y=0 the sum is 0.04, its root is 0.2,
                // and the indicator is 0.05.
                gyroIndicator = (float) Math.sqrt(sum) / mGyroQueue.size();
            }

            // Calculate acceleration indicator
            float accelIndicator = (float) Math.hypot(
                    mAccelQueue.standardDeviation(0),
                    mAccelQueue.standardDeviation(1)
            );

            mIsUpdated = true;
            // Both indicators must be strictly below their thresholds. The acceleration indicator
            // is the hypotenuse of the x and y standard deviations, so deviations of 0.6 and 0.8
            // give exactly 1.0, which fails the default 1.0 threshold.
            mIsStable = gyroIndicator < mGyroThreshold &&
                    accelIndicator < mAccelThreshold;

            mDebugGyroIndex = gyroIndicator;
            mDebugAccelIndex = accelIndicator;
        }

        return mIsStable;
    }

    @Override
    public String debug(String field) {
        // Recognised fields are intro, gyro and accel; any other name yields an empty string.
        if ("intro".equals(field)) {
            return String.format("Acc(%.2f)+Gyro(%.2f)", mAccelThreshold, mGyroThreshold);
        } else if ("gyro".equals(field)) {
            return String.format("%f", mDebugGyroIndex);
        } else if ("accel".equals(field)) {
            return String.format("%f", mDebugAccelIndex);
        }

        return "";
    }
}
