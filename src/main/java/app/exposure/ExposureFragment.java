/*
 * Shows the exposure time that results from multiplying a chosen shutter time by a chosen factor,
 * and runs a timed opening of the shutter for that long. Two NumberPickers set shutterIndex and
 * ndIndex, and each change calls updateDisplay. updateDisplay formats the time through
 * formatExposure, saves both indices to the default SharedPreferences and enables or disables the
 * progress wheel. formatExposure also stores the product in exposureSeconds, which onClick reads
 * to size a CountDownTimer. The running state is kept on App in selectedProgram and
 * countDownTimer, and both onClick and onDetach reset it, so a tap on the wheel starts an exposure
 * when selectedProgram is PROGRAM_NONE and otherwise stops it.
 */
package app.exposure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ProgressWheel;

import res.ActionCodes;
import res.ArrayIds;
import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

import java.lang.reflect.Field;

/**
 * Lets the user pick a shutter speed and ND filter, shows the resulting time and runs a timed
 * shutter opening through App.
 */
public class ExposureFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ExposureFragment";

    private App app;
    private MainActivity mainActivity;
    private SharedPreferences prefs;

    /**
     * Positions in shutterSpeeds (0 to 54) and ndFactors (0 to 23). They are also the picker
     * values and are saved on every change.
     */
    private int shutterIndex, ndIndex;

    /**
     * Product of the selected shutter time and factor, in seconds, written only by formatExposure.
     * onClick uses whatever value the last updateDisplay left, so updateDisplay must have run
     * before the wheel is tapped.
     */
    double exposureSeconds;
    private TextView exposureText;
    private TextView statusText;

    private ProgressWheel progressWheel;

    /**
     * Whole values print with no decimals and others with one, rounded by String.format in the
     * default locale: 4.0 gives "4" and 1.25 gives "1.3".
     */
    private static String formatNumber(double d) {
        return ((d == (long) d) ? Long.toString((long) d) : String.format("%.1f", d));
    }

    /**
     * Builds an HTML string for Html.fromHtml, with each unit shrunk by three nested small tags.
     * Under one second, the truncated 1/exposure becomes the denominator, and any exposure in
     * (0.5, 1] gives a divider of 1 and prints as a plain 1 second; for example, index 36 (1/2)
     * with factor 2 yields 1.0 and "1". From 1 s up to 60 s formatNumber is used. Below an hour
     * the string shows minutes plus leftover seconds, and above that hours plus leftover minutes,
     * with a zero second or minute part dropped. Indices outside the arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    public String formatExposure(Context context, int shutterIndex, int ndIndex) {
        double ss = shutterSpeeds[shutterIndex];
        double ndFactor = ndFactors[ndIndex];

        // updateDisplay and onClick depend on this side effect. The division by 1.0 only makes the
        // int factor a double, which the multiplication would do anyway.
        exposureSeconds = ss * (ndFactor / 1.0);
        StringBuilder buf = new StringBuilder();
        // Truncates toward zero, so above 1 s this is 0 and the later branches take over.
        int wholeSecondDivider = (int) (1 / exposureSeconds);

        String str = "";
        if (exposureSeconds < 1.0 && wholeSecondDivider != 1) {
            str = String.format(
                    "1/%d<small><small><small>%s</small></small></small>",
                    wholeSecondDivider, getString(PrefKeys.unit_seconds));
            buf.append(str);
        } else if (wholeSecondDivider == 1) {
            str = String.format(
                    "%d<small><small><small>%s</small></small></small>",
                    1, getString(PrefKeys.unit_seconds));
            buf.append(str);
        } else if (exposureSeconds < 60.0) {
            str = String.format(
                    "%s<small><small><small>%s</small></small></small>",
                    formatNumber(exposureSeconds), getString(PrefKeys.unit_seconds));
            buf.append(str);

        } else {

            // Example: 13 s with factor 8 is 104 s, shown as 1 minute and 44 seconds.
            long longSeconds = (long) exposureSeconds;

            if (exposureSeconds < 60 * 60) {
                long minutes = longSeconds / 60l;
                long seconds = ((long) exposureSeconds - minutes * 60l);

                str = String.format(
                        "%d<small><small><small>%s</small></small></small>",
                        minutes, getString(PrefKeys.unit_minutes));
                buf.append(str);

                if (seconds != 0) {
                    str = String.format(
                            "%d<small><small><small>%s</small></small></small>",
                            seconds, getString(PrefKeys.unit_seconds));
                    buf.append(str);
                }

            } else {
                // Example: 30 s with factor 1024*1024 is 31457280 s, giving 8738 hours and
                // (31457280 - 31456800) / 60 = 8 minutes; leftover seconds are dropped.
                long hrs = longSeconds / 3600l;
                long minutes = (((long) exposureSeconds - hrs * 60l * 60l) / 60l);

                str = String.format(
                        "%d<small><small><small>%s</small></small></small>",
                        hrs, getString(PrefKeys.unit_hours));
                buf.append(str);

                if (minutes != 0) {
                    str = String.format(
                            "%d<small><small><small>%s</small></small></small>",
                            minutes, getString(PrefKeys.unit_minutes));
                    buf.append(str);
                }
            }

        }

        return buf.toString();
    }

    // replaces the picker's divider drawable through reflection
    private void removeNumberPickerDivider(NumberPicker numberPicker) {
        Class<?> numberPickerClass = NumberPicker.class;
        try {
            // Only fields declared on NumberPicker itself are searched. If none is named
            // mSelectionDivider, the loop ends and nothing changes.
            for (Field field : numberPickerClass.getDeclaredFields()) {
                if (field.getName().equals("mSelectionDivider")) {
                    field.setAccessible(true);
                    // If the lookup or the set fails, the exception is printed and the picker
                    // keeps its own divider.
                    field.set(numberPicker, getResources().getDrawable(ColorRes.transparent));
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once from onCreateView and after every picker change. It re-renders the time, writes
     * both indices back so the next onCreateView restores them, and below 0.1 s disables the wheel
     * and hides the status line.
     */
    private void updateDisplay() {

        exposureText.setText(Html.fromHtml(formatExposure(getActivity(), shutterIndex,
                ndIndex)));

        // Write back preference with adjusted value
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(getString(PrefKeys.pref_shutter_index), shutterIndex);
        // The factor index is stored under the pref_iso_index key, the same key onCreateView reads
        // it back from.
        edit.putInt(getString(PrefKeys.pref_iso_index), ndIndex);
        edit.apply();

        // This check must come after formatExposure above, which is what refreshes
        // exposureSeconds.
        if (exposureSeconds < 0.1) {
            progressWheel.setEnabled(false);
            statusText.setVisibility(View.INVISIBLE);
        } else {
            progressWheel.setEnabled(true);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host is a MainActivity whose application
        // is an App. onClick and onDetach rely on these references.
        app = (App) activity.getApplication();
        mainActivity = (MainActivity) activity;

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragment_exposure_meter,
                container, false);

        exposureText = (TextView) rootView.findViewById(ViewIds.exposure_text);
        statusText = (TextView) rootView.findViewById(ViewIds.status_text);

        progressWheel = (ProgressWheel) rootView.findViewById(ViewIds.progress_wheel);
        progressWheel.setProgress(0);
        progressWheel.setOnClickListener(this);

        Resources res = getResources();

        // The stored indices index shutterSpeeds and ndFactors directly, so they must stay below
        // those arrays' lengths.
        shutterIndex = prefs.getInt(getString(PrefKeys.pref_shutter_index), 0);
        ndIndex = prefs.getInt(getString(PrefKeys.pref_iso_index), 0);

        String[] shutters = res.getStringArray(ArrayIds.shutter_speeds);
        NumberPicker shutterPicker = (NumberPicker) rootView.findViewById(ViewIds.shutter_picker);
        shutterPicker.setMinValue(0);
        // The picker range comes from the label array, while the picker value indexes
        // shutterSpeeds. So the shutter_speeds resource must list the same 55 entries in the same
        // order.
        shutterPicker.setMaxValue(shutters.length - 1);
        shutterPicker.setDisplayedValues(shutters);
        shutterPicker.setValue(shutterIndex);
        // Without wrapping, scrolling stops at the first and last values instead of jumping
        // between them.
        shutterPicker.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's inner text field from taking keyboard
        // input, so values change only by scrolling.
        shutterPicker
                .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        removeNumberPickerDivider(shutterPicker);

        shutterPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        shutterIndex = newVal;
                        updateDisplay();
                    }
                });

        String[] ndLabels = res.getStringArray(ArrayIds.iso_values);
        NumberPicker ndPicker = (NumberPicker) rootView.findViewById(ViewIds.iso_picker);
        ndPicker.setMinValue(0);
        // Same contract: iso_values must hold the 24 entries of ndFactors in order.
        ndPicker.setMaxValue(ndLabels.length - 1);
        ndPicker.setDisplayedValues(ndLabels);
        ndPicker.setValue(ndIndex);
        ndPicker.setWrapSelectorWheel(false);
        ndPicker
                .setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        removeNumberPickerDivider(ndPicker);

        ndPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        ndIndex = newVal;
                        updateDisplay();
                    }
                });

        // Renders the restored values and writes them back before the user changes anything.
        updateDisplay();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving mid-exposure closes the shutter and cancels the timer, so onFinish never runs
        // against this fragment's views after detach. The state on App is left at PROGRAM_NONE.
        app.selectedProgram = App.ProgramType.PROGRAM_NONE;
        app.closeShutter();
        if (app.countDownTimer != null) {
            app.countDownTimer.cancel();
            app.countDownTimer = null;
        }
        // Cleared last because the lines above still use app.
        app = null;
        mainActivity = null;
    }

    /**
     * Shutter times in seconds, ordered from 1/8000 to 30, indexed by shutterIndex.
     */
    private final double[] shutterSpeeds = { 1d / 8000, 1d / 6400, 1d / 5000,
            1d / 4000, 1d / 3200, 1d / 2500, 1d / 2000, 1d / 1600, 1d / 1250,
            1d / 1000, 1d / 800, 1d / 640, 1d / 500, 1d / 400, 1d / 320,
            1d / 250, 1d / 200, 1d / 160, 1d / 125, 1d / 100, 1d / 80,
            1d / 60, 1d / 50, 1d / 40, 1d / 30, 1d / 25, 1d / 20, 1d / 15,
            1d / 13d, 1d / 10d, 1d / 8d, 1d / 6d, 1d / 5d, 1d / 4d, 1d / 3d,
            2d / 5d, 1d / 2d, 5d / 8d, 10d / 13d, 1d / 1d, 13d / 10d,
            8d / 5d, 2d / 1d, 5d / 2d, 3d / 1d, 4d / 1d, 5d / 1d, 6d / 1d,
            8d / 1d, 10d / 1d, 13d / 1d, 15d / 1d, 20d / 1d, 25d / 1d,
            30d / 1d };

    /**
     * ND filter factors, indexed by ndIndex, in the same order as the iso_values resource array.
     */
    private final int[] ndFactors = { 2, 4, 8, 16, 32, 64, 100, 128, 256,
            400, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
            262144, 524288, 1024 * 1024, 10000, 100000 };

    @Override
    public void onClick(View v) {

        // Until MainActivity reports ready, a tap only shows the serial number.
        if (!mainActivity.isReady()) {
            mainActivity.showSerialNo();

        } else if (app.selectedProgram == App.ProgramType.PROGRAM_NONE) {
            app.selectedProgram = App.ProgramType.ND;

            statusText.setText(getString(PrefKeys.status_running));

            // Truncated to whole milliseconds; for example, 1.25 s gives 1250.
            long totalMs = (long) (exposureSeconds * 1000);
            Log.e(TAG, exposureSeconds + " " + totalMs);

            // open shutter
            app.openShutter();

            app.playSound(ActionCodes.shutter_open);


            // start timer & monitor progress...
            app.countDownTimer = new CountDownTimer(totalMs, 20) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Maps elapsed time to 0 to 360 degrees in long arithmetic: with 1250 ms total
                    // and 625 left, (1250 - 625) * 360 / 1250 = 180.
                    progressWheel.setProgress((int) ((totalMs
                            - millisUntilFinished) * 360 / totalMs));
                }

                @Override
                public void onFinish() {
                    // close shutter
                    app.closeShutter();
                    app.playSound(ActionCodes.shutter_close);
                    // Resets the same state as the stop branch, so the next tap starts a new
                    // exposure.
                    app.selectedProgram = App.ProgramType.PROGRAM_NONE;

                    statusText.setText(getString(PrefKeys.status_idle));
                    progressWheel.setProgress(0);
                }
            };
            app.countDownTimer.start();

        } else {
            // Manual stop: closes the shutter and cancels the timer before it reaches onFinish,
            // then nulls it as onDetach does.
            app.closeShutter();
            app.playSound(ActionCodes.shutter_close);
            if (app.countDownTimer != null) {
                app.countDownTimer.cancel();
                app.countDownTimer = null;
            }
            app.selectedProgram = App.ProgramType.PROGRAM_NONE;
            statusText.setText(getString(PrefKeys.status_idle));

            progressWheel.setProgress(0);
        }
    }
}
