/*
 * Turns phone shakes into shutter releases. ShakeDetector feeds onAcceleration, which turns the
 * change between consecutive readings into a level from 0 to 100. A release through App fires only
 * when the toggle is on, the level passes threshold and the cooldown has run out, and the same
 * method throttles updates of the progress arc. The gain, delay and delay unit are read from
 * preferences on every sample, so edits made on the seek arc or through ShakeModePicker apply at
 * once. onAttach must run before onCreateView and onResume, because they use the prefs and the
 * detector it sets up.
 */
package app.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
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
import com.quanetro.pluto.helper.ShakeDetector;

import res.ActionCodes;
import res.ArrayIds;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class ShakeFragment extends Fragment implements View.OnClickListener, ShakeDetector.ShakeListener {

    private final static String TAG = "ShakeFragment";

    SensorManager sensorManager;

    ShakeDetector shakeDetector;

    /**
     * Package-private so ShakeModeItemClick can relabel the button after a pick.
     */
    Button modeButton;

    /**
     * Set by ShakeModePicker each time it opens the dialog, and dismissed by ShakeModeItemClick.
     */
    AlertDialog modeDialog;

    private SeekArc seekArc;

    private ArcProgress progress;

    private ExtBangImageView bangImage;

    /**
     * Mapped from the 0 to 100 seek arc value, as traced in onCreateView.
     */
    private float sensitivity = 1.0f;

    /**
     * A level must be strictly above this to fire. With the default gain of 50, a change of at
     * least 1.02 between readings is needed, since (int) (1.02 * 50) is 51.
     */
    private int threshold = 50;

    private boolean enabled = false;

    private ExtButton toggleButton;

    /**
     * Time of the last scheduled fire or toggle click; a new fire needs more than cooldownMs since
     * then.
     */
    private long lastShakeTime = 0L;

    private long lastProgressTime;

    /**
     * Replaced in onAttach from the stored cooldown choice.
     */
    private int cooldownMs = 1000;

    /**
     * While set, the bang animation and progress updates are skipped, but firing still happens.
     */
    private boolean paused = true;

    private long updateIntervalMs = 20L; // progress bar update interval

    /**
     * The latest clamped reading; lastLevel keeps the value last drawn, so an unchanged level
     * skips setProgress.
     */
    private int level = 0;

    private int lastLevel = 0;

    private App app;

    private SharedPreferences prefs;

    /**
     * Previous reading, where 0 means there has been no reading yet, so the first sample only
     * seeds it.
     */
    private double lastValue = 0d;

    int shakeDelay;

    @Override
    public void onDestroy() {
        super.onDestroy();
        shakeDetector.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // While enabled the detector is left running, so shakes keep firing the shutter while the
        // fragment is paused; only the button look changes.
        if (enabled) {
            toggleButton.deactivate();
        }
        if (!enabled && shakeDetector!=null) {
            shakeDetector.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        Log.e(TAG, "onResume");
        if (enabled) {
            toggleButton.activate();
        }
        // The detector is started only when the trigger is disabled; when enabled, it was not
        // stopped in onPause and is still running.
        if (!enabled && shakeDetector!=null) {
            shakeDetector.start(sensorManager);
            Log.e(TAG, "mShakeDetector.start(mSensorManager)");
        }
    }

    @Override
    public void onAcceleration(double value) {
        double delta;

        // A reading of exactly 0 also lands here and reseeds rather than producing a delta.
        if (lastValue == 0d) {
            lastValue = value;
        } else {
            delta = Math.abs(value - lastValue);
            // Example: readings 9.8 then 11.3 give a delta of 1.5; times the default gain of 50
            // that is 75, which passes the threshold of 50. A delta of 2.5 would give 125 and be
            // clamped to 100.
            level = (int) (delta * prefs.getInt(getString(PrefKeys.shake_sensitivity), 50));
            level = (level > 100) ? 100 : level;

            shakeDelay = prefs.getInt(app.getString(PrefKeys.shake_delay), 0);
            lastValue = value;

            if (enabled && level > threshold &&
                    System.currentTimeMillis() - lastShakeTime > cooldownMs) {

                int delayFactor = 1;
                // Unit code "1" multiplies the stored delay by 1000, code "2" forces zero delay,
                // and any other code uses the delay as milliseconds. A delay of 3 with unit "1"
                // becomes 3000 ms.
                if ("1".equals(prefs.getString(getString(PrefKeys.shake_delay_unit), "0"))) {
                    delayFactor = 1000;
                } else if ("2".equals(prefs.getString(getString(PrefKeys.shake_delay_unit), "0"))) {
                    delayFactor = 0;
                }
                shakeDelay = prefs.getInt(app.getString(PrefKeys.shake_delay), 0) * delayFactor;

                // The release is posted rather than run inline, so it can wait shakeDelay ms
                // before the shutter and sound.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        app.requestShutterRelease();
                        app.playSound(ActionCodes.shutter);
                    }
                }, shakeDelay);

                // The cooldown counts from when the release is scheduled, not from when it fires.
                lastShakeTime = System.currentTimeMillis();

                if (!paused) {
                    bangImage.startBangAnimation();
                }
            }

            // Progress is redrawn at most once per updateIntervalMs, and only when the clamped
            // level differs from the one shown.
            if (!paused &&
                    System.currentTimeMillis() - lastProgressTime > updateIntervalMs) {
                lastProgressTime = System.currentTimeMillis();
                level = (level > 100) ? 100 : level;
                if (level != lastLevel) {
                    progress.setProgress(level);
                    lastLevel = level;
                }
            }
        }
    }

    @Override
    public void onShake() {
        // shake events are handled in onAcceleration
    }

    @Override
    public void onClick(View view) {
        // Resetting the time here means the cooldown also blocks a fire for cooldownMs after each
        // toggle click.
        lastShakeTime = System.currentTimeMillis();
        if (!enabled) {
            enabled = true;
            toggleButton.activate();
        } else {
            enabled = false;
            toggleButton.deactivate();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = (App) activity.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The stored index picks an entry of cooldown_values counted in steps of 100 ms, so an
        // entry of "5" gives 500 ms.
        cooldownMs = Integer.parseInt(getResources().getStringArray(
                ArrayIds.cooldown_values)[prefs.getInt(getString(PrefKeys.trigger_cooldown_index), 0)]) * 100;
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The detector is only created here; it starts listening in onResume.
        shakeDetector = new ShakeDetector(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_trigger, container, false);
        // This editor is handed to ShakeModePicker and shared with its item click handler.
        final SharedPreferences.Editor editor = prefs.edit();
        toggleButton = rootView.findViewById(ViewIds.toggle_button);
        toggleButton.setOnClickListener(this);
        bangImage = rootView.findViewById(ViewIds.bang_image);
        bangImage.setImageResource(DrawableRes.shake_bang);
        progress = rootView.findViewById(ViewIds.arc_progress);
        progress.setTextColor(getResources().getColor(android.R.color.transparent));
        seekArc = rootView.findViewById(ViewIds.seek_arc);
        int sensitivityValue = prefs.getInt(getString(PrefKeys.shake_sensitivity), 50);
        seekArc.setProgress(sensitivityValue);
        // Values of 50 and above map from 1.0 up to 11.0 (75 gives 6.0), and values below 50 map
        // from 0.0 to just under 1.0 (25 gives 0.5).
        sensitivity = (sensitivityValue >= 50) ? 1.0f + (sensitivityValue - 50) / 5.0f
                : sensitivityValue / 50.0f;
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc seekArc, int value, boolean fromUser) {
                // Storing the value lets onAcceleration pick it up on the next sample, because it
                // reads this preference each time.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(getString(PrefKeys.shake_sensitivity), value);
                editor.apply();
                sensitivity = (value >= 50) ? 1.0f + (value - 50) / 5.0f : value / 50.0f;
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {

            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {

            }
        });
        // The shake panel is shown and passed to MainActivity's focus change listener.
        rootView.findViewById(ViewIds.shake_panel).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).setExtFocusChangeListener(
                rootView.findViewById(ViewIds.shake_panel));
        modeButton = rootView.findViewById(ViewIds.delay_unit_button);
        String[] options = getResources().getStringArray(ArrayIds.delay_unit_labels);
        // The label is chosen by the stored index, which ShakeModeItemClick keeps in step with the
        // stored unit code.
        modeButton.setText(options[prefs.getInt(getString(PrefKeys.shake_delay_unit_index), 0)]);
        modeButton.setOnClickListener(new ShakeModePicker(this, options, editor));
        return rootView;
    }
}
