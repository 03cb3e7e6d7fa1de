/*
 * Turns accelerometer readings into two callbacks. Every reading's magnitude goes to
 * onAcceleration, and readings past the threshold also call onShake, rate-limited through
 * lastShakeTime. start registers the listener once and keeps the manager; stop unregisters it and
 * forgets the manager, so start and stop can be paired again and again. A non-null sensorManager
 * is the running flag for both.
 */
package com.quanetro.pluto.helper;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports, for every reading, the magnitude of the acceleration
 * in m/s² (gravity included, so a phone at rest reports about 9.81). A reading above
 * SHAKE_THRESHOLD_GRAVITY times gravity is also reported as a shake, at most once per
 * SHAKE_SLOP_TIME_MS. Readings are registered without a handler, so they arrive on the main thread.
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onAcceleration(double value);

        void onShake();
    }

    /**
     * The threshold is 2.7 × 9.81 ≈ 26.5 m/s², so a phone at rest, at about 9.81, never reports a
     * shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final int SHAKE_SLOP_TIME_MS = 500;

    private final ShakeListener listener;
    private SensorManager sensorManager;
    private long lastShakeTime;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the phone has no accelerometer; nothing is registered then.
     */
    public boolean start(SensorManager manager) {
        if (sensorManager != null) {
            // When already running, returns true without registering again, so the listener is
            // never added twice.
            return true;
        }
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return false;
        }
        sensorManager = manager;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    /**
     * Safe to call when not started.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The Euclidean length of the three axes, summed in float and then taken as a double
        // square root.
        double magnitude = Math.sqrt(x * x + y * y + z * z);
        listener.onAcceleration(magnitude);

        long now = System.currentTimeMillis();
        // lastShakeTime starts at 0, so the first strong reading always counts; later strong
        // readings within 500 ms of the last reported shake are dropped, even while shaking goes
        // on.
        if (magnitude / SensorManager.GRAVITY_EARTH > SHAKE_THRESHOLD_GRAVITY
                && now - lastShakeTime > SHAKE_SLOP_TIME_MS) {
            lastShakeTime = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
