/*
 * Computes a maximum exposure time from stored preferences and runs it as a timed shutter opening.
 * onCreateView binds the views, puts listeners on the two spinner wheels and the two picker
 * buttons, and calls updateExposure; each change calls it again. updateExposure reads all inputs
 * back from SharedPreferences and sets exposureTime and whether the progress wheel is enabled.
 * onClick then drives a CountDownTimer stored on App from exposureTime: it opens the shutter,
 * moves the wheel and closes the shutter when the timer ends. selectedProgram and countDownTimer
 * live on App as shared state, and onDetach resets both.
 */
package app.exposure;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.App.ProgramType;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtSpinnerWheel;
import com.quanetro.pluto.helper.ProgressWheel;

import res.ActionCodes;
import res.ArrayIds;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

/**
 * The 600-rule page: turns the chosen rule (600 to 300, or NPF), the f-number, the focal length
 * and the sensor format into the longest exposure time. Tapping the progress wheel opens the
 * shutter for that time and shows the progress.
 */
public class Rule600Fragment
        extends Fragment
        implements View.OnClickListener
{
    private static final String LOG_TAG = "Rule600Fragment";

    private SharedPreferences prefs;
    private App app;
    private MainActivity mainActivity;

    private TextView exposureText;
    private TextView timerText;
    private ProgressWheel progressWheel;
    private LinearLayout ndContainer;

    private int shutterIndex;
    private int ndIndex;

    /**
     * These are package-private, unlike the other fields, so other classes in app.exposure can
     * reach them.
     */
    Button shutterButton;
    Button ndButton;
    AlertDialog shutterDialog;
    AlertDialog ndDialog;

    /**
     * Last computed time in seconds. It is NaN when the NPF rule has no usable ND choice, and
     * onClick reads it to set the timer length.
     */
    double exposureTime;

    //------------------------------------------------------------------------------------------------------------------
    // Fragment Lifecycle
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Both casts throw ClassCastException unless the host activity is a MainActivity whose
        // application is an App.
        app = (App) activity.getApplication();
        mainActivity = (MainActivity) activity;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The preferences must be loaded before anything below runs, because the initial button
        // labels and updateExposure both read from them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This one editor is shared by both pickers. Their item listeners write through it and
        // apply it.
        final SharedPreferences.Editor editor = prefs.edit();

        // Get main fragment view.
        View view = inflater.inflate(LayoutIds.FragmentLayout, container, false);

        exposureText = view.findViewById(ViewIds.ExposureTextView);

        // Get timer text and exposing control button.
        timerText = view.findViewById(ViewIds.TimerTextView);
        progressWheel = view.findViewById(ViewIds.ProgressWheelView);
        // Zero degrees means an empty wheel, so nothing shows as elapsed before the first
        // exposure.
        progressWheel.setProgress(0);
        progressWheel.setOnClickListener(this);

        final Resources resources = getResources();

        ExtSpinnerWheel spinner = view.findViewById(ViewIds.ShutterWheel);
        // Both wheels only trigger a recomputation; the value they pass is ignored, because
        // updateExposure reads the stored values instead.
        spinner.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener()
        {
            @Override
            public void onDataChanged(String aData)
            {
                updateExposure();
            }
        });

        spinner = view.findViewById(ViewIds.NdWheel);
        spinner.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener()
        {
            @Override
            public void onDataChanged(String aData)
            {
                updateExposure();
            }
        });

        // Holds the ND picker and is shown only when the rule is NPF.
        ndContainer = view.findViewById(ViewIds.NdContainer);

        shutterButton = (Button) view.findViewById(ViewIds.ShutterButton);
        final String[] shutterSpeeds = resources.getStringArray(ArrayIds.ShutterSpeeds);
        // The stored index must be within the array bounds, or the lookup throws. The same applies
        // to the ND button below.
        shutterButton.setText(shutterSpeeds[prefs.getInt(getString(PrefKeys.ShutterIndex), 0)]);
        // The listener gets the fragment, the labels and the shared editor, so a choice can be
        // stored and the page refreshed.
        shutterButton.setOnClickListener(new ShutterClickListener(this, shutterSpeeds, editor));

        ndButton = (Button) view.findViewById(ViewIds.NdButton);
        final String[] ndFilters = resources.getStringArray(ArrayIds.NdFilters);
        ndButton.setText(ndFilters[prefs.getInt(getString(PrefKeys.NdIndex), 0)]);
        ndButton.setOnClickListener(new NdClickListener(this, ndFilters, editor));

        // The first computation makes the label and the wheel state match the stored values before
        // the view is shown.
        updateExposure();
        return view;
    }

    /**
     * Reads every input from preferences, not from fields, so a picker must write its values
     * before it calls this method.
     */
    final void updateExposure()
    {
        // Stored values must be numeric strings, or parseDouble throws NumberFormatException.
        double fNumber = Double.parseDouble(prefs.getString(getString(PrefKeys.MeteringValueA), "10"));
        double focalLength = Double.parseDouble(prefs.getString(getString(PrefKeys.MeteringValueB), "10"));
        // The default "10" keeps the numeric branch when nothing is stored yet.
        String ruleText = prefs.getString(getString(PrefKeys.ShutterSpeedText), "10");
        // The shutter label is either a number or "NPF", and the two choose different formulas.
        if(!ruleText.equals("NPF")){
            // With the defaults, equivalentFocalLength = (10 * 0.03) / 0.03 = 10, so a shutter of
            // "10" gives 10 / 10 = 1. A factor of 0 makes it infinite, which gives an exposure of 0
            // and disables the wheel.
            double equivalentFocalLength = (focalLength * 0.03) / Double.parseDouble(prefs.getString(getString(PrefKeys.NdFactorText),"0.03"));
            // The same stored string is parsed as a number here, so any label other than "NPF"
            // must be numeric.
            exposureTime = Double.parseDouble(prefs.getString(getString(PrefKeys.ShutterSpeedText),"10")) / equivalentFocalLength;
            // INVISIBLE rather than GONE keeps the container's space, so the layout doesn't shift
            // when the rule changes.
            ndContainer.setVisibility(View.INVISIBLE);
        }
        else{
            ndContainer.setVisibility(View.VISIBLE);
            int defaultIndex = 0;
            // defaultIndex is 0, so this only requires an ND index of 8 or more. Without one there is
            // no time, so the wheel is disabled.
            if(prefs.getInt(getString(PrefKeys.NdIndex),defaultIndex) < defaultIndex + 8){
                // The button shows a prompt in place of a filter name until a high enough index is
                // chosen.
                ndButton.setText(getString(PrefKeys.NdMinText));
                exposureText.setText("--");
                exposureTime = Double.NaN;
                progressWheel.setEnabled(false);
                timerText.setVisibility(View.INVISIBLE);
                return;
            }
            // NdValues is indexed by the same position as NdFilters and NdFactors, so the arrays
            // must line up. For example, fNumber 10, ND value 2 and focalLength 10 give
            // (350 + 60) / 10 = 41.
            exposureTime = (fNumber * 35 + Double.parseDouble(getResources().getStringArray(ArrayIds.NdValues)[prefs.getInt(getString(PrefKeys.NdIndex),defaultIndex)]) * 30) / focalLength;
        }

        // The nested small tags shrink the unit against the number.
        exposureText.setText(Html.fromHtml(String.format("%s<small><small><small>%s</small></small></small>", formatNumber(exposureTime), getString(PrefKeys.Unit))));
        // Written as a negated comparison so NaN also disables the wheel, because every comparison
        // with NaN is false.
        if (!(exposureTime >= 0.1)){
            // The wheel stays disabled below 0.1 s, so a tap can't start a timer under 100 ms.
            progressWheel.setEnabled(false);
            timerText.setVisibility(View.INVISIBLE);
        }
        else{
            progressWheel.setEnabled(true);
            timerText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Whole values print without decimals (2.0 gives "2"), and others print with one decimal (3.14
     * gives "3.1"). The default locale sets the decimal separator.
     */
    private static String formatNumber(double aNumber)
    {
        // The cast truncates toward zero, so the comparison is true only for whole numbers within
        // the long range.
        if (aNumber == (long) aNumber)
            return Long.toString((long) aNumber);
        return String.format("%.1f", aNumber);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // A fresh editor is used here, apart from the one the pickers share.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SHUTTER_INDEX", shutterIndex);
        editor.putInt("ND_INDEX", ndIndex);
        // commit() writes synchronously, so the values are stored before this returns.
        editor.commit();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // The program is reset and the shutter closed so nothing stays open once this screen goes
        // away.
        app.selectedProgram = App.ProgramType.PROGRAM_NONE;
        // Closing the shutter even when idle keeps the device closed if the page goes away
        // mid-exposure.
        app.closeShutter();

        // The timer lives on App, so it must be cancelled here. Otherwise onFinish would still run
        // against this fragment's views.
        if (app.countDownTimer != null)
        {
            app.countDownTimer.cancel();
            app.countDownTimer = null;
        }

        // Dropping both references keeps the fragment from holding on to the detached activity.
        app = null;
        mainActivity = null;
    }

    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // A tap toggles. With no program running it starts an exposure, otherwise it stops the
        // current one.
        if(mainActivity.isReady()){
            if (app.selectedProgram == App.ProgramType.PROGRAM_NONE)
            {
                // Setting the program first sends the next tap to the stop branch, even while the
                // timer is still running.
                app.selectedProgram = ProgramType.ND;
                timerText.setText(getString(PrefKeys.RunningText));

                // Seconds to milliseconds, truncated, so 0.15 s gives 150 ms.
                final long duration = (long) (exposureTime * 1000);
                Log.e(LOG_TAG, exposureTime + " " + duration);
                app.openShutter();
                app.playSound(ActionCodes.ShutterOpen);

                // The timer ticks every 20 ms, so the wheel redraws about 50 times a second.
                app.countDownTimer = new CountDownTimer(duration, 20)
                {
                    @Override public void onTick(long aTime)
                    {
                        // Elapsed share of 360 degrees: with 1000 ms and 250 ms left, that is 270.
                        // The long arithmetic multiplies before dividing, so no precision is lost.
                        progressWheel.setProgress((int) ((duration - aTime) * 360 / duration));
                    }

                    @Override public void onFinish()
                    {
                        app.closeShutter();
                        app.playSound(ActionCodes.ShutterClose);
                        // Returning to PROGRAM_NONE lets the next tap start a fresh exposure.
                        app.selectedProgram = ProgramType.PROGRAM_NONE;
                        timerText.setText(getString(PrefKeys.IdleText));
                        progressWheel.setProgress(0);
                    }
                };
                // The timer is stored on App before it starts, so a stop tap or onDetach can
                // cancel it.
                app.countDownTimer.start();
            }
            else
            {
                // Stopping closes the shutter at once, however much of the time is left.
                app.closeShutter();
                app.playSound(ActionCodes.ShutterClose);

                // Cancelling keeps onFinish from closing the shutter and playing the sound a
                // second time.
                if (app.countDownTimer != null)
                {
                    app.countDownTimer.cancel();
                    app.countDownTimer = null;
                }

                // The idle state is restored here the same way as in onFinish, so a stopped run
                // and a finished run look alike.
                app.selectedProgram = ProgramType.PROGRAM_NONE;
                timerText.setText(getString(PrefKeys.IdleText));
                progressWheel.setProgress(0);
            }
        }
        else{
            // When the activity is not ready, nothing is opened and no state changes.
            mainActivity.showSerialNo();
        }
    }
}
