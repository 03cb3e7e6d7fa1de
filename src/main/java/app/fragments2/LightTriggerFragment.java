/*
 * Fires the camera shutter from the phone's light sensor and shows the scaled reading on an arc
 * gauge. onSensorChanged puts each light value into a Message for lightHandler. The handler scales
 * the value by lightScale and compares it with lightThreshold in the mode stored in preferences;
 * outside the cooldown, it schedules app.requestShutterRelease after the configured delay. The
 * toggle button arms and disarms triggering, the seek arc sets lightScale, and the mode button
 * opens a dialog that stores the delay unit read back here. onAttach must run before onCreateView,
 * because it sets prefs, app and the sensor fields those steps use.
 */
package app.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.ExtBangImageView;
import com.quanetro.pluto.helper.ExtButton;
import com.quanetro.pluto.helper.SeekArc;

import res.ActionCodes;
import res.ArrayIds;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class LightTriggerFragment extends Fragment implements View.OnClickListener, SensorEventListener {
    private App app;
    private ExtButton toggleButton;
    private ExtBangImageView imageView;
    private ArcProgress arcProgress;
    private SeekArc seekArc;
    private float lightScale = 1.0F;
    private int lightThreshold = 50;
    private boolean triggerEnabled = false;
    private long lastTriggerTime = 0L;
    private int lastProgress = 0;
    private int cooldownMs = 1000;
    private boolean paused = true;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private SharedPreferences prefs;
    private long progressIntervalMs = 20L;
    private long lastProgressTime;
    Button modeButton;
    AlertDialog modeDialog;
    private Handler handler;
    int actionDelayMs;
    /**
     * Bound to the looper of the thread that constructed the fragment; each message carries one
     * raw reading under "light". The scaled value is truncated to an int: for example 37.8 lux at
     * lightScale 1.5 gives 56.
     */
    Handler lightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int sensorVal = (int)(msg.getData().getFloat("light") * lightScale);
            if (triggerEnabled) {
                // Mode 0 fires when the light rises above the threshold, otherwise when it falls below it.
                int mode = prefs.getInt("phone_light_trigger_mode_key", 0);
                boolean trigger = (mode == 0) ? (sensorVal > lightThreshold) : (sensorVal < lightThreshold);
                // The cooldown counts from when a release is scheduled, not from when it fires.
                if (trigger && System.currentTimeMillis() - lastTriggerTime > cooldownMs) {
                    // Delay unit: "1" means seconds, "2" means no delay, anything else milliseconds.
                    int multiplier = 1;
                    if ("1".equals(prefs.getString(getString(PrefKeys.delayUnitKey), "0"))) {
                        multiplier = 1000;
                    } else if ("2".equals(prefs.getString(getString(PrefKeys.delayUnitKey), "0"))) {
                        multiplier = 0;
                    }
                    // For example, unit "1" with a stored delay of 3 gives 3000 ms; unit "2" gives
                    // 0 whatever delay is stored.
                    actionDelayMs = multiplier * prefs.getInt(app.getString(PrefKeys.delayKey), 0);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            app.requestShutterRelease();
                            app.playSound(ActionCodes.shutter);
                        }
                    }, (long) actionDelayMs);
                    lastTriggerTime = System.currentTimeMillis();
                    // Triggering goes on while paused, because the listener stays registered when
                    // armed, but the bang animation is started only while the view is resumed.
                    if (paused == false) {
                        imageView.startBangAnimation();
                    }
                }
            }
            // The gauge is refreshed at most once per progressIntervalMs (20 ms) and only while
            // resumed; values are capped at 100 and an unchanged value is not sent again.
            if (paused == false && System.currentTimeMillis() - lastProgressTime > progressIntervalMs) {
                lastProgressTime = System.currentTimeMillis();
                if (sensorVal > 100) {
                    sensorVal = 100;
                }
                if (sensorVal != lastProgress) {
                    arcProgress.setProgress(sensorVal);
                    lastProgress = sensorVal;
                }
            }
        }
    };

    /**
     * Unregisters without a condition, since onPause keeps the listener while triggering is armed;
     * clearing sensorManager makes later pause and resume calls skip the sensor work.
     */
    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        sensorManager = null;
        super.onDestroy();
    }

    /**
     * When armed, the listener is kept so the trigger keeps firing while the fragment is not
     * shown; the button is drawn inactive and is activated again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        toggleButton.deactivate();
        if (triggerEnabled == false && sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Registers at the fastest rate only when disarmed; an armed trigger still holds the
     * registration made while it was disarmed.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (triggerEnabled == true) {
            toggleButton.activate();
        }
        if (triggerEnabled == false && sensorManager != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        sensor.getType();
    }

    /**
     * Flips only the armed flag and the button look; sensor registration is left to onResume and
     * onPause.
     */
    @Override
    public void onClick(View v) {
        if (triggerEnabled == false) {
            triggerEnabled = true;
            toggleButton.activate();
        } else {
            triggerEnabled = false;
            toggleButton.deactivate();
        }
    }

    /**
     * Only TYPE_LIGHT events are forwarded; for that sensor values[0] holds the illuminance in
     * lux.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putFloat("light", event.values[0]);
            m.setData(b);
            lightHandler.sendMessage(m);
        }
    }

    /**
     * The stored trigger-interval index picks a string from triggerIntervals that is read as
     * tenths of a second, so an entry "5" gives a 500 ms cooldown. A non-numeric entry makes
     * parseInt throw, and an index past the end of the array throws as well.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App)activity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String tenths = getResources().getStringArray(ArrayIds.triggerIntervals)[prefs.getInt(getString(PrefKeys.triggerIntervalKey), 0)];
        cooldownMs = Integer.parseInt(tenths) * 100;
        sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a light sensor.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        handler = new Handler();
    }

    /**
     * Builds the view from stored settings: the sensitivity (default 50) sets both the arc
     * position and lightScale, and the stored delay-unit index picks the mode button label from
     * delayUnitNames.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.lightTrigger, container, false);
        SharedPreferences.Editor editor = prefs.edit();
        toggleButton = (ExtButton)v.findViewById(ViewIds.toggleButton);
        toggleButton.setOnClickListener(this);
        imageView = (ExtBangImageView)v.findViewById(ViewIds.bangImage);
        imageView.setImageResource(DrawableRes.lightIcon);
        arcProgress = (ArcProgress)v.findViewById(ViewIds.arcProgress);
        arcProgress.setTextColor(getResources().getColor(android.R.color.transparent));
        seekArc = (SeekArc)v.findViewById(ViewIds.seekArc);
        int progress = prefs.getInt(getString(PrefKeys.lightSensitivityKey), 50);
        seekArc.setProgress(progress);
        // Values above 50 amplify the sensor reading, values below 50 attenuate it.
        if (progress >= 50) {
            // Worked values: 50 gives 1.0, 75 gives 6.0 and 100 gives 11.0. Below 50 the scale
            // falls linearly: 25 gives 0.5, and 0 gives 0, which turns every reading into 0.
            lightScale = ((float)(progress - 50) / 5.0F) + 1.0F;
        } else {
            lightScale = (float)progress / 50.0F;
        }
        // Each arc movement saves the sensitivity and recomputes lightScale with the same formula,
        // so the next reading uses the new scale at once.
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekArc sa) { }
            @Override
            public void onStopTrackingTouch(SeekArc sa) { }
            @Override
            public void onProgressChanged(SeekArc sa, int val, boolean b) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt(getString(PrefKeys.lightSensitivityKey), val);
                ed.apply();
                if (val >= 50) {
                    lightScale = ((float)(val - 50) / 5.0F) + 1.0F;
                } else {
                    lightScale = (float)val / 50.0F;
                }
            }
        });
        v.findViewById(ViewIds.focusLayout).setVisibility(View.VISIBLE);
        ((MainActivity)getActivity()).setExtFocusChangeListener(v.findViewById(ViewIds.focusLayout));
        modeButton = (Button)v.findViewById(ViewIds.modeButton);
        String[] items = getResources().getStringArray(ArrayIds.delayUnitNames);
        modeButton.setText(items[prefs.getInt(getString(PrefKeys.delayUnitIndexKey), 0)]);
        // The editor from prefs.edit() is handed to the dialog, and a picked delay unit is written
        // through it.
        modeButton.setOnClickListener(new ModeDialogListener(this, items, editor));
        v.findViewById(ViewIds.infoLayout).setVisibility(View.VISIBLE);
        return v;
    }
}
