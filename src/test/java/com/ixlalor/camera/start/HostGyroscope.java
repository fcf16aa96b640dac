package com.ixlalor.camera.start;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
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
 * listeners but calls them on the caller's thread and has no gyroscope: the vendor's phone has one
 * ({@link #install}); at rest it reports nothing, and a person turning the phone about its vertical
 * axis ({@link #turn}) makes it report the turn's rate every {@link #SAMPLE_MS} ms, on the handler each
 * listener was registered with, as the sensor service calls them.
 */
@Implements(SensorManager.class)
public class HostGyroscope extends ShadowSensorManager {

    /** Milliseconds between two samples of the gyroscope (the rate of SENSOR_DELAY_GAME). */
    public static final long SAMPLE_MS = 20;

    /** Degrees per second of a person's turn of the phone in a panorama sweep. */
    public static final float TURN_DEGREES_PER_SECOND = 5;

    /** Handler of each listener registered with one, by listener. */
    private static final Map<SensorEventListener, Handler> HANDLERS = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate, Handler handler) {
        if (handler != null)
            HANDLERS.put(listener, handler);
        return super.registerListener(listener, sensor, rate, handler);
    }

    @Implementation
    @Override
    protected void unregisterListener(SensorEventListener listener) {
        HANDLERS.remove(listener);
        super.unregisterListener(listener);
    }

    /**
     * Give the phone its gyroscope.
     */
    static void install() {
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
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        ShadowSensorManager shadow = Shadow.extract(sensors);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        float rate = (float) Math.toRadians(toRight ? -TURN_DEGREES_PER_SECOND : TURN_DEGREES_PER_SECOND);
        for (long passed = 0; passed < ms; passed += SAMPLE_MS) {
            SensorEvent event = SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[] { 0, rate, 0 })
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
            for (SensorEventListener listener : shadow.getListeners()) {
                Handler handler = HANDLERS.get(listener);
                if (handler != null)
                    handler.post(() -> listener.onSensorChanged(event));
                else
                    listener.onSensorChanged(event);
            }
            start.settle(SAMPLE_MS);
        }
    }
}
