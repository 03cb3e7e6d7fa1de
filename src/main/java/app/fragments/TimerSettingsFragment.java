/*
 * A timer settings screen where exposure time, interval and delay inputs are kept consistent with
 * each other through text watchers, and a preset wheel fills all three. Editing exposure or
 * interval recomputes delay as exposure divided by interval, read from shared preferences. Editing
 * delay recomputes interval as exposure divided by delay. Each user edit moves the wheel to
 * position 0 and copies the current values into the custom preference keys. Those saved values are
 * restored when "custom" is picked. The confirm button reads the toggle and setting values from
 * preferences into package fields, then asks MainActivity to start the program. The button does
 * nothing beyond showing the serial number while the activity is not ready.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtButton;
import com.quanetro.pluto.helper.ExtEditText;
import com.quanetro.pluto.helper.ExtSpinnerWheel;
import com.quanetro.pluto.helper.ExtToggleButton;

import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class TimerSettingsFragment extends Fragment implements View.OnClickListener {
    private App app;
    private MainActivity activity;
    private SharedPreferences prefs;
    private ExtButton confirmButton;
    private ExtEditText exposureTimeInput;
    private ExtEditText intervalInput;

    private ExtEditText delayInput;
    private ExtSpinnerWheel presetWheel;

    private ExtToggleButton exposureToggle;
    private int customExposureSeconds;  // Store custom exposure value
    private int customIntervalSeconds;  // Store custom interval value
    private int customDelaySeconds;     // Store custom delay value

    // Copies the current values into the custom preset
    void saveCustomValues() {
        // Read the current values from prefs and update the custom fields
        customExposureSeconds = prefs.getInt(getString(PrefKeys.exposure), 3600);
        // The fields are the in-memory copy that the "custom" wheel case reads. Without this
        // refresh, picking custom would restore the values loaded when the view was created rather
        // than the latest edits.
        customIntervalSeconds = prefs.getInt(getString(PrefKeys.interval), 240);
        customDelaySeconds = prefs.getInt(getString(PrefKeys.delay), 240);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(PrefKeys.customExposure), customExposureSeconds);
        editor.putInt(getString(PrefKeys.customInterval), customIntervalSeconds);
        editor.putInt(getString(PrefKeys.customDelay), customDelaySeconds);
        // apply writes the preferences asynchronously, but the in-memory fields are already
        // updated, so the custom preset sees the new values at once.
        editor.apply();

    }


    @Override
    public void onClick(final View v) {
        if (!activity.isReady()) {
            activity.showSerialNo();
            return;
        }

        // With no stored toggle state, exposureMode defaults to 1.
        exposureMode = prefs.getInt(getString(PrefKeys.exposureToggleState), 1);
        // The settings are stored as strings and parsed with parseInt, so a stored value that is
        // not a whole number throws NumberFormatException. The int result is widened into the
        // float field.
        intervalValue = Integer.parseInt(prefs.getString(getString(PrefKeys.intervalSetting),"0"));
        delayValue = Integer.parseInt(prefs.getString(getString(PrefKeys.delaySetting),"0"));

        activity.startProgram();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.app = (App) activity.getApplication();
        this.activity = (MainActivity) activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Filled by onClick just before startProgram.
     */
    int exposureMode;
    /**
     * The interval and delay fields are floats, but they only ever receive whole numbers from
     * parseInt.
     */
    float intervalValue;
    float delayValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.timerSettings, container, false);
        confirmButton = (ExtButton) root.findViewById(ViewIds.confirmButton);
        confirmButton.setOnClickListener(this);
        exposureTimeInput = (ExtEditText) root.findViewById(ViewIds.exposureTimeInput);
        intervalInput = (ExtEditText) root.findViewById(ViewIds.intervalInput);
        delayInput = (ExtEditText) root.findViewById(ViewIds.delayInput);
        presetWheel = (ExtSpinnerWheel) root.findViewById(ViewIds.presetWheel);


        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.exposureTimeInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.intervalInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.delayInput));
        ((MainActivity)getActivity()).setExtFocusChangeListener(root.findViewById(ViewIds.timerExtraField));


        // Initialize with saved values
        customExposureSeconds = prefs.getInt(getString(PrefKeys.customExposure), 3600);
        // These three fields must be loaded before the watchers and the wheel listener can run,
        // because the "custom" case reads them.
        customIntervalSeconds = prefs.getInt(getString(PrefKeys.customInterval), 240);
        customDelaySeconds = prefs.getInt(getString(PrefKeys.customDelay), 15);

        // Track changes for exposure input
        exposureTimeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No operation in this method.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No operation in this method.

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The focus check limits recalculation to the field the user is editing. Values
                // this code pushes into other, unfocused fields do not fire their own watchers, so
                // the exposure, interval and delay watchers do not keep triggering each other.
                if(exposureTimeInput.isFocused()) {
                    int exposure = prefs.getInt(getString(PrefKeys.exposure), 3600);
                    int interval = prefs.getInt(getString(PrefKeys.interval), 240);
                    int delay = exposure;
                    if (interval != 0) {
                        // Integer division from the stored preferences, not from the typed text.
                        // For example, exposure 3600 with interval 240 gives a delay of 15. An
                        // interval of 0 falls back to delay equal to exposure.
                        delay = exposure / interval;
                    }

                    // Seconds are split into hours, minutes and seconds. For example, 15 becomes
                    // 0, 0, 15, and 3725 becomes 1, 2, 5.
                    delayInput.onTimeChanged(delay / 3600, (delay % 3600) / 60, delay % 60);
                    presetWheel.onItemSelected(0, true);
                    saveCustomValues();
                }
            }
        });

        // Track changes for interval input
        intervalInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No operation in this method.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No operation in this method.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same calculation as the exposure watcher, triggered when the interval field is
                // the one being edited.
                if(intervalInput.isFocused()) {
                    int exposure = prefs.getInt(getString(PrefKeys.exposure), 3600);
                    int interval = prefs.getInt(getString(PrefKeys.interval), 240);
                    int delay = exposure;
                    if (interval != 0) {
                        delay = exposure / interval;
                    }

                    delayInput.onTimeChanged(delay / 3600, (delay % 3600) / 60, delay % 60);
                    presetWheel.onItemSelected(0, true);
                    saveCustomValues();
                }
            }
        });

        // Track changes for delay input
        delayInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No operation in this method.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No operation in this method.
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(delayInput.isFocused()) {
                    int exposure = prefs.getInt(getString(PrefKeys.exposure), 3600);
                    int delay = prefs.getInt(getString(PrefKeys.delay), 240);
                    // This is the inverse of the other two watchers. For example, exposure 3600
                    // with delay 15 gives 240, which is written to the interval field. A delay of
                    // 0 falls back to the exposure value.
                    int shots = delay != 0 ? exposure / delay : exposure;
                    intervalInput.setNumber(shots);
                    presetWheel.onItemSelected(0, true);
                    saveCustomValues();
                }
            }
        });

        presetWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener() {
            @Override
            public void onDataChanged(String newValue) {
                // Every wheel value first resets interval to 240. The "custom" case later
                // overwrites it with the saved interval, and an unknown value changes nothing
                // else.
                intervalInput.setNumber(240);
                switch (newValue) {
                    // Each built-in preset keeps exposure seconds equal to 240 times delay
                    // seconds. For example, sunrise gives 40 minutes, which is 2400 seconds, equal
                    // to 240 × 10. Nightsky gives 2 hours, which is 7200 seconds, equal to 240 ×
                    // 30.
                    case "sunrise":
                    case "sunset":
                        exposureTimeInput.onTimeChanged(0, 40, 0);
                        delayInput.onTimeChanged(0, 0, 10);
                        break;
                    case "standard":
                        exposureTimeInput.onTimeChanged(0, 4, 0);
                        delayInput.onTimeChanged(0, 0, 1);
                        break;
                    case "miniature":
                        exposureTimeInput.onTimeChanged(0, 8, 0);
                        delayInput.onTimeChanged(0, 0, 2);
                        break;
                    case "cloudsky":
                        exposureTimeInput.onTimeChanged(0, 20, 0);
                        delayInput.onTimeChanged(0, 0, 5);
                        break;
                    case "nightscn":
                        exposureTimeInput.onTimeChanged(0, 12, 0);
                        delayInput.onTimeChanged(0, 0, 3);
                        break;
                    case "nightsky":
                        exposureTimeInput.onTimeChanged(2, 0, 0);
                        delayInput.onTimeChanged(0, 0, 30);
                        break;

                    case "custom":
                        // For custom preset, use saved values
                        exposureTimeInput.onTimeChanged(customExposureSeconds / 3600,
                                (customExposureSeconds % 3600) / 60,
                                customExposureSeconds % 60);
                        // The saved custom values are split the same way as in the watchers. For
                        // example, 3600 seconds of exposure becomes 1, 0, 0.
                        intervalInput.setNumber(customIntervalSeconds);
                        delayInput.onTimeChanged(customDelaySeconds / 3600,
                                (customDelaySeconds % 3600) / 60,
                                customDelaySeconds % 60);
                        break;
                    default:
                        break;
                }
            }
        });





        exposureToggle = (ExtToggleButton) root.findViewById(ViewIds.exposureToggle);
        exposureToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The toggle only navigates to the exposure screen while no program is selected.
                // Otherwise the tap is ignored.
                if (app.selectedProgram != App.ProgramType.PROGRAM_NONE) {
                    return;
                }

                app.screen = App.ScreenPage.EXPOSURE;
                activity.showScreen();
            }
        });


        SharedPreferences.Editor editor = prefs.edit();
        // A missing setting counts as "0". The value "0" stores state 0 and unchecks the toggle,
        // and any other string stores state 1 and checks it. This keeps the int state that onClick
        // reads in line with the string setting.
        if ("0".equals(prefs.getString(getString(PrefKeys.exposureToggleSetting), "0"))) {
            editor.putInt(getString(PrefKeys.exposureToggleState), 0);
            exposureToggle.setChecked(false);
        } else {
            editor.putInt(getString(PrefKeys.exposureToggleState), 1);
            exposureToggle.setChecked(true);
        }
        editor.apply();
        return root;
    }
}
