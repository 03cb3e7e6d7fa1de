/*
 * Sends fake accelerometer events through Robolectric's SensorManager shadow to a ShakeDetector.
 * Its listener records every reported magnitude in levels and counts onShake calls in shakes. The
 * tests check the magnitude, one shake per burst, and that start() and stop() register and
 * unregister the detector only when an accelerometer exists.
 */
package com.quanetro.pluto.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    private final List<Double> levels = new ArrayList<>();
    private int shakes;
    private final ShakeDetector detector = new ShakeDetector(new ShakeDetector.ShakeListener() {
        @Override
        public void onAcceleration(double value) {
            levels.add(value);
        }

        @Override
        public void onShake() {
            shakes++;
        }
    });
    private final SensorManager sensorManager =
            (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

    private void sense(Sensor sensor, float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void reportsMagnitudeAndOneShakePerBurst() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        assertTrue(detector.start(sensorManager));

        // The magnitude of (3, 4, 0) is sqrt(9 + 16 + 0) = 5, well below the shake mark.
        sense(accelerometer, 3f, 4f, 0f);
        assertEquals(5.0, levels.get(0), 1e-6);
        assertEquals(0, shakes);

        // Above 2.7 g, then again within 500 ms.
        sense(accelerometer, 0f, 0f, 30f);
        // 2.7 g is about 26.5 m/s², so both readings of 30 pass it; the second comes within 500 ms
        // of the first, and the pair must count as one shake.
        sense(accelerometer, 0f, 30f, 0f);
        assertEquals(1, shakes);

        detector.stop();
        assertFalse(shadowOf(sensorManager).hasListener(detector));
        // A second stop() must be harmless.
        detector.stop();
    }

    @Test
    public void startWithoutAccelerometerRegistersNothing() {
        // No sensor was added to the shadow, so start() must report false and register nothing;
        // stop() afterwards must not throw.
        assertFalse(detector.start(sensorManager));
        assertFalse(shadowOf(sensorManager).hasListener(detector));
        detector.stop();
    }
}
