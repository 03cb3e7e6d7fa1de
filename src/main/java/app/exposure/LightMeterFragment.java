/*
 * Turns readings from the device's light sensor into an exposure value and a rotation of a
 * PieChart dial. A toggle button, or a timer started on attach, registers this fragment as the
 * sensor listener. onSensorChanged passes every fifth reading to a Handler as a Message.
 * handleMessage, limited to one update per 250 ms, converts lux to EV using the ISO and
 * calibration preferences. The EV becomes a shutter time at f/1.4, or at f/22 when that time is
 * 1/8000 s or shorter, and the matching label in PieChart.shutterSpeeds sets the angle. onPause
 * unregisters the listener; after that, only a tap or a new attach starts it again.
 */
package app.exposure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.helper.ExtButton;
import com.quanetro.pluto.helper.PieChart;

import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class LightMeterFragment extends Fragment implements View.OnClickListener, SensorEventListener {
    private static final String TAG = "LightMeterFragment";

    private SharedPreferences prefs;

    /**
     * Kept in step with the listener registration; onClick uses it to decide between starting and
     * stopping.
     */
    private boolean measuring = false;
    private ExtButton toggleButton;

    private TextView evText;
    private PieChart chart;

    private SensorManager sensorManager;
    private Sensor lightSensor;

    // We update no more than 4 times per second
    private long lastUpdateTime = 0;
    /**
     * Integer angle last sent to the chart; a new reading redraws only when its angle differs.
     */
    private int lastRotation = 0;
    private int updateIntervalMs = 250;

    private int sampleCount = 0;
    private float sampleLimit = 250;

    @Override
    public void onPause() {
        super.onPause();
        // Stops readings while the page is not in front. The onAttach timer also checks isResumed,
        // so a pause before it fires keeps measuring off.
        measuring = false;
        toggleButton.deactivate();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        sensor.getType();
    }

    @Override
    public void onClick(View v) {
        if (!measuring) {
            measuring = true;
            toggleButton.activate();

            // SENSOR_DELAY_FASTEST gives the highest rate; onSensorChanged and handleMessage thin
            // it out.
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);

        } else {
            measuring = false;
            toggleButton.deactivate();
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        // Other sensor types are ignored, though only the light sensor is registered here.
        int sensorType = sensor.getType();
        switch (sensorType) {
            case Sensor.TYPE_LIGHT:
                Log.e(TAG, "Light: " + event.values[0]);
                // only every fifth reading is passed on
                sampleCount++;
                if (sampleCount == 5) {
                    sampleCount = 0;
                    // The value travels in a Bundle under "light", the key handleMessage reads.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putFloat("light", event.values[0]);
                    message.setData(bundle);
                    // Handing the reading to the Handler means the view updates run on the
                    // Handler's thread.
                    handler.sendMessage(message);
                }

                break;
            default:
                break;
        }
    }

    Handler handler = new Handler() {
        // This method is called in the context of the UI thread
        @Override
        public void handleMessage(Message message) {
            // limit how often the UI is updated
            long now = System.currentTimeMillis();
            // Messages arriving within 250 ms of the last handled one are dropped, not queued.
            if (now - lastUpdateTime > updateIntervalMs) {
                lastUpdateTime = now;
                Bundle bundle = message.getData();
                float illumination = bundle.getFloat("light");

                // Both preferences are stored as strings; a value that does not parse throws
                // NumberFormatException here.
                int filmSpeed = Integer.parseInt(prefs.getString(getString(PrefKeys.pref_iso), "100"));
                float incidentCalibration = Float.parseFloat(prefs.getString(getString(PrefKeys.pref_calibration), "250"));

                // exposure value is the combination of luminance & sensitivity (ISO)
                float ev = (float) (Math.log(filmSpeed * illumination / incidentCalibration) / Math.log(2));

                // Example: ISO 100, calibration 250 and 2500 lux give log2(1000), about 9.97 EV,
                // and a time at f/1.4 of 1.96 / 1000, about 0.002 s. Zero lux makes ev negative
                // infinity and nextShutter infinity, which takes the first branch.
                float nextAperture, nextShutter, rotation = 0;

                // shutter time at f/1.4 for this exposure value (1.4^2 = 1.96)
                nextShutter = (float) (1.96f / Math.pow(2, ev));

                // Three ranges: 30 s or more at f/1.4 pins the dial at -130; between 1/8000 s and
                // 30 s the f/1.4 scale is used; 1/8000 s or less switches to f/22.
                if (nextShutter >= 30) {
                    // too dark even at f/1.4
                    rotation = -130;
                    nextAperture = 1.4f;
                } else if (nextShutter > 0.000125f && nextShutter < 30) {
                    // Finds the first label whose time is at least the metered one. Labels with a
                    // double-quote mark are whole seconds, and the others are denominators of 1.
                    // If none matches, rotation stays 0.
                    for (int i = 0; i < PieChart.shutterSpeeds.length; i++) {
                        String speedText = PieChart.shutterSpeeds[i];
                        float value;
                        if (speedText.contains("\"")) {
                            speedText = speedText.replace("\"", "");
                            value = Float.valueOf(speedText);
                        } else {
                            value = 1.0f / Float.valueOf(speedText);
                        }

                        if (nextShutter <= value) {
                            // Gap in stops between that label and the metered time, never negative
                            // because value is at least nextShutter.
                            double diff = (float) (Math.log(value) / Math.log(2) - Math.log(nextShutter) / Math.log(2));
                            // round to thirds of a stop
                            if (diff < 0.167) {
                                diff = 0;
                            } else if (diff < 0.5) {
                                diff = 0.333;
                            } else if (diff < 0.833) {
                                diff = 0.667;
                            } else {
                                diff = 1.0;
                            }

                            // Each label step is 10 degrees, and each third of a stop adds about
                            // 3.3 more. The f/1.4 scale sits 80 degrees below the f/22 one.
                            // Example: index 2 with a 1/3 stop gap gives (9 - 2) * 10 - 40 + 3.33,
                            // cast later to 33.
                            rotation = (9 - i) * 10 - 40 + (float) diff * 10.0f;
                            break;
                        }
                    }
                    nextAperture = 1.4f;
                } else {
                    // shutter time at f/22 for this exposure value (22^2 = 484)
                    nextShutter = (float) (484 / Math.pow(2, ev));

                    // 1/8000 s or shorter even at f/22 pins the dial at the bright end.
                    if (nextShutter <= 0.000125f) {
                        rotation = 130;
                    } else if (nextShutter > 0.000125f && nextShutter < 30) {
                        // When the f/1.4 time is 1/8000 s or less, the f/22 time is under about
                        // 0.031 s, so in this branch only the lower bound can fail.
                        for (int i = 0; i < PieChart.shutterSpeeds.length; i++) {
                            String speedText = PieChart.shutterSpeeds[i];
                            float value;
                            if (speedText.contains("\"")) {
                                speedText = speedText.replace("\"", "");
                                value = Float.valueOf(speedText);
                            } else {
                                value = 1.0f / Float.valueOf(speedText);
                            }

                            if (nextShutter <= value) {
                                double diff = (float) (Math.log(value) / Math.log(2) - Math.log(nextShutter) / Math.log(2));
                                // round to thirds of a stop
                                if (diff < 0.167) {
                                    diff = 0;
                                } else if (diff < 0.5) {
                                    diff = 0.333;
                                } else if (diff < 0.833) {
                                    diff = 0.667;
                                } else {
                                    diff = 1.0;
                                }

                                // Same as the f/1.4 case but offset by +40 instead of -40.
                                rotation = (9 - i) * 10 + 40 + (float) diff * 10.0f;
                                break;
                            }
                        }
                    }
                    nextAperture = 22;
                }

                // The EV label is also refreshed only when the angle changes, so it can lag
                // readings that move the dial by less than a degree.
                if (lastRotation != (int) rotation) {
                    evText.setText("EV " + String.format("%.1f", ev));
                    lastRotation = (int) rotation;

                    chart.animateRotation((int) rotation);
                }

                prefs.getBoolean(getString(PrefKeys.pref_in_between), false);

                super.handleMessage(message);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Measuring starts 350 ms after attach, not inside onAttach, because toggleButton is
        // assigned in onCreateView, which runs later. The 100 ms ticks do nothing, and a page
        // already left by then does not start.
        new CountDownTimer(350, 100) {
            public void onFinish() {
                if (!isResumed()) {
                    return;
                }
                measuring = true;
                toggleButton.activate();
                sensorManager.registerListener(LightMeterFragment.this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_light_meter, container, false);

        toggleButton = (ExtButton) rootView.findViewById(ViewIds.measure_button);
        toggleButton.setOnClickListener(this);

        getResources();

        chart = (PieChart) rootView.findViewById(ViewIds.pie_chart);

        evText = (TextView) rootView.findViewById(ViewIds.ev_text);
        // Blank placeholder until a reading moves the dial away from 0.
        evText.setText(" ");

        return rootView;
    }

}
