package com.ixlalor.camera.start;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Stand-in for the phone's gyroscope (a device), beside Robolectric's sensor manager, which keeps
 * listeners but never calls them and has no gyroscope: the vendor's phone has one ({@link #install}).
 * While a listener is registered for it, it reports the phone's rate of turn at the rate the listener
 * was registered with (at most every {@link #SAMPLE_MS} ms), on the handler the listener was registered
 * with, or the main thread without one, as the sensor service calls them: zero at rest, the turn's rate
 * while a person turns the phone about its vertical axis ({@link #turn}).
 */
@Implements(SensorManager.class)
public class HostGyroscope extends ShadowSensorManager {

    /** Milliseconds between two samples of the gyroscope at its fastest (the rate of SENSOR_DELAY_GAME). */
    public static final long SAMPLE_MS = 20;

    /** Degrees per second of a person's turn of the phone in a panorama sweep. */
    public static final float TURN_DEGREES_PER_SECOND = 5;

    /** Handler of each listener registered with one, by listener. */
    private static final Map<SensorEventListener, Handler> HANDLERS = new ConcurrentHashMap<>();

    /** The sampling that reports to each listener registered for the gyroscope, by listener. */
    private static final Map<SensorEventListener, Runnable> SAMPLINGS = new ConcurrentHashMap<>();

    /** Rate of turn about the phone's Y axis now (radians per second, negative to the right). */
    private static volatile float turnRate;

    /**
     * The handler is recorded before the registration so that sample(), which picks the handler
     * once when a sampling starts, finds it.
     */
    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
        if (handler != null)
            HANDLERS.put(listener, handler);
        return super.registerListener(listener, sensor, rate, handler);
    }

    /**
     * The handler is recorded before the registration so that sample(), which picks the handler
     * once when a sampling starts, finds it.
     */
    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate, int maxLatency, Handler handler) {
        if (handler != null)
            HANDLERS.put(listener, handler);
        return super.registerListener(listener, sensor, rate, maxLatency, handler);
    }

    /**
     * Only this overload starts a sampling, and only once it has succeeded, the sensor is the
     * gyroscope and the listener has no sampling yet.
     */
    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
        if (!super.registerListener(listener, sensor, rate))
            return false;
        // One sampling per listener: registering the same listener again keeps the running one and
        // its period.
        if (sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE && !SAMPLINGS.containsKey(listener))
            this.sample(listener, sensor, rate);
        return true;
    }

    @Implementation
    @Override
    protected void unregisterListener(SensorEventListener listener, Sensor sensor) {
        super.unregisterListener(listener, sensor);
        // The sampling is dropped only when the listener is no longer registered for the
        // gyroscope; its posted run then sees it is gone and stops.
        if (!this.hasListener(listener, sensor) && sensor != null && sensor.getType() == Sensor.TYPE_GYROSCOPE)
            SAMPLINGS.remove(listener);
    }

    /**
     * Dropping the sampling is enough to stop it, because its next run finds itself missing from
     * SAMPLINGS.
     */
    @Implementation
    @Override
    protected void unregisterListener(SensorEventListener listener) {
        HANDLERS.remove(listener);
        SAMPLINGS.remove(listener);
        super.unregisterListener(listener);
    }

    // Report the rate of turn to the listener every period of the given rate (a SENSOR_DELAY_ constant
    // or microseconds), until it is unregistered.
    private void sample(SensorEventListener listener, Sensor gyroscope, int rate) {
        // The SENSOR_DELAY_ constants become microseconds; any other rate is already microseconds.
        // GAME and FASTEST become 0 and are raised to SAMPLE_MS next.
        long periodUs = rate == SensorManager.SENSOR_DELAY_NORMAL ? 200000 : rate == SensorManager.SENSOR_DELAY_UI ? 66667
                : rate == SensorManager.SENSOR_DELAY_GAME || rate == SensorManager.SENSOR_DELAY_FASTEST ? 0 : rate;
        // Examples: NORMAL gives 200 ms, UI gives 66 ms, and 10000 us gives 10 ms, which is raised
        // to 20 ms.
        long periodMs = Math.max(SAMPLE_MS, periodUs / 1000);
        // Without a handler of the listener's own, the samples are delivered on the main thread.
        Handler handler = HANDLERS.containsKey(listener) ? HANDLERS.get(listener) : new Handler(Looper.getMainLooper());
        Runnable sampling = new Runnable() {
            @Override
            public void run() {
                // unregistered, or registered anew, since this sample was due
                if (SAMPLINGS.get(listener) != this || !hasListener(listener, gyroscope))
                    return;
                // Values are x, y, z in radians per second; only the Y axis turns.
                listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] { 0, turnRate, 0 })
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                // The run reposts itself, so sampling goes on until the check above fails.
                handler.postDelayed(this, periodMs);
            }
        };
        // It is stored before the first post so that the first run passes the identity check. A
        // later sampling for the same listener replaces it and ends this one.
        SAMPLINGS.put(listener, sampling);
        // The first sample comes one period after registration, not at once.
        handler.postDelayed(sampling, periodMs);
    }

    /**
     * Give the phone its gyroscope.
     */
    static void install() {
        // The gyroscope is added to the shadow of the application's own SensorManager, the one the
        // app gets.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ((ShadowSensorManager) Shadow.extract(sensors)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /**
     * Turn the phone about its vertical axis at {@link #TURN_DEGREES_PER_SECOND} for the given time,
     * as a person sweeping it for a panorama: the gyroscope reports the rate while the time passes.
     * @param start The host.
     * @param toRight True to turn to the right (a negative rate about the Y axis), false to the left.
     * @param ms Milliseconds the turn lasts.
     */
    static void turn(CameraStart start, boolean toRight, long ms) {
        // 5 degrees per second is about 0.0873 rad/s; a turn to the right is negative.
        turnRate = (float) Math.toRadians(toRight ? -TURN_DEGREES_PER_SECOND : TURN_DEGREES_PER_SECOND);
        try {
            start.settle(ms);
        } finally {
            // The finally puts the phone back at rest even if settling throws.
            turnRate = 0;
        }
    }
}
