/*
 * Drives a camera-shutter screen with seven modes named by a stored preference: Tap, Bulb, Burst,
 * Lock and Timer act on clicks, while Focus and Hold act on press and release. Each timed mode
 * calls beginCapture, which records the mode in app.statusText and starts the program, then runs
 * one CountDownTimer whose ticks push progress into app.sensorValues through updateProgress.
 * endCapture or onDetach cancels that timer. A click while app.selectedProgram isn't PROGRAM_NONE
 * ends the running capture, so the two-click toggle depends on that shared field. paused, set by
 * the lifecycle callbacks, only suppresses progress updates.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ExtButton;
import com.quanetro.pluto.helper.ExtSpinnerWheel;

import res.ActionCodes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class ShutterFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    private MainActivity mainActivity;
    private ExtButton shutterButton;
    private App app;
    private SharedPreferences preferences;
    /**
     * The single active timer; beginCapture, endCapture and onDetach cancel and clear it, so
     * starting a new mode never leaves an older one ticking.
     */
    private CountDownTimer timer;
    /**
     * Next whole second at which Timer mode plays its tick sound; each Timer start resets it to 1.
     */
    private int secondCount;
    private FrameLayout overlay;
    private TextView countLabel;
    private LinearLayout bulbPanel;
    private LinearLayout burstPanel;
    private LinearLayout timerPanel;
    private TextView modeLabel;
    /**
     * Next shot number in Burst mode; that shot fires once the elapsed time reaches shotCount
     * times the interval.
     */
    private int shotCount = 0;

    /**
     * True between onPause and onResume; ticks then skip progress updates, but Burst releases and
     * Timer sounds still happen.
     */
    private boolean paused = false;

    /**
     * Writes the four values into slots 0 to 3 of the shared app.sensorValues array, then calls
     * the activity's onStatusMessage with an empty message; the array needs at least four slots.
     */
    private void updateProgress(double elapsed, double remaining, double step, double value) {

        app.sensorValues[0] = elapsed;
        app.sensorValues[1] = remaining;
        app.sensorValues[2] = step;
        app.sensorValues[3] = value;

        mainActivity.onStatusMessage("");
    }

    private void beginCapture() {
        // Stores the mode that started, defaulting to Tap, so later clicks and the release handler
        // in onTouch act on it even if the wheel changes meanwhile.
        app.statusText = preferences.getString(getString(PrefKeys.shutterModeKey), "Tap");
        shutterButton.activate();
        overlay.setVisibility(View.INVISIBLE);
        countLabel.setVisibility(View.INVISIBLE);
        mainActivity.startProgram();
        // Callers create their new timer only after this returns, so this cancel drops only a
        // leftover timer from an earlier capture.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reverses beginCapture; clearing statusText makes the next click read the mode from
     * preferences again.
     */
    private void endCapture() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        app.statusText = "";
        mainActivity.stopProgram();
        overlay.setVisibility(View.VISIBLE);
        countLabel.setVisibility(View.VISIBLE);
        shutterButton.deactivate();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Keeps the button's active look in step with whether a program is still selected across
        // pause and resume.
        if (app.selectedProgram != App.ProgramType.PROGRAM_NONE) {
            shutterButton.deactivate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (app.selectedProgram != App.ProgramType.PROGRAM_NONE) {
            shutterButton.activate();
        }
    }

    void showMode(String mode) {
        // All three panels are hidden first, so at most the selected mode's panel shows; an
        // unrecognised mode leaves them all hidden and modeLabel unchanged.
        bulbPanel.setVisibility(View.GONE);
        burstPanel.setVisibility(View.GONE);
        timerPanel.setVisibility(View.GONE);
        countLabel.setText("");
        switch (mode) {
            case "Hold":
                modeLabel.setText(getString(PrefKeys.holdLabel));
                countLabel.setText(getString(PrefKeys.releaseHint));
                break;

            case "Lock":
                modeLabel.setText(getString(PrefKeys.lockLabel));
                countLabel.setText(getString(PrefKeys.releaseHint));
                break;

            case "Burst":
                burstPanel.setVisibility(View.VISIBLE);
                modeLabel.setText(getString(PrefKeys.burstLabel));
                break;

            case "Focus":
                modeLabel.setText(getString(PrefKeys.focusLabel));
                countLabel.setText(getString(PrefKeys.focusHint));
                break;

            case "Timer":
                timerPanel.setVisibility(View.VISIBLE);
                modeLabel.setText(getString(PrefKeys.timerLabel));
                break;

            case "Bulb":
                bulbPanel.setVisibility(View.VISIBLE);
                modeLabel.setText(getString(PrefKeys.bulbLabel));
                countLabel.setText(getString(PrefKeys.releaseHint));
                break;

            // Tap shows only its label; countLabel stays empty after the reset above.
            case "Tap":
                modeLabel.setText(getString(PrefKeys.tapLabel));
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == ViewIds.actionButton) {
            // While a capture runs, statusText holds its mode, so the click goes to that mode;
            // otherwise the stored preference decides, defaulting to Tap. Focus and Hold have no
            // case here, since onTouch handles them.
            app.lastMessage = app.statusText == "" ? preferences.getString(getString(PrefKeys.shutterModeKey), "Tap") : app.statusText;
            switch (app.statusText == "" ? preferences.getString(getString(PrefKeys.shutterModeKey), "Tap") : app.statusText) {
                case "Tap":
                    // Tap fires one release with a sound and starts no timer or program.
                    app.requestShutterRelease();
                    app.playSound(ActionCodes.shutterRelease);
                    break;

                case "Bulb":
                    // The first click opens the shutter and starts a countdown; a click while a
                    // program is selected closes it early.
                    if (app.selectedProgram == App.ProgramType.PROGRAM_NONE) {
                        beginCapture();
                        app.openShutter();
                        final int seconds = preferences.getInt(getString(PrefKeys.bulbDurationKey), 10);
                        // Runs for the stored bulb duration, 10 seconds by default, ticking every
                        // 20 ms.
                        timer = new CountDownTimer(1000 * seconds, 20) {
                            @Override
                            public void onFinish() {
                                app.closeShutter();
                                endCapture();
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!paused) {
                                    // Example: seconds 10 and 7500 ms left give elapsed 2.5 s, so
                                    // progress is 0.25 and remaining time 7.5 s.
                                    double elapsed = (double) (seconds * 1000 - millisUntilFinished);
                                    elapsed /= 1000.0;
                                    updateProgress(elapsed / seconds, seconds - elapsed, 0, 0);
                                }
                            }
                        };
                        timer.start();
                    } else {
                        app.closeShutter();
                        endCapture();
                    }
                    break;

                case "Burst":
                    if (app.selectedProgram == App.ProgramType.PROGRAM_NONE) {
                        // Intervals under 200 ms are refused: the sound for the too-short message
                        // key plays and nothing starts.
                        if (preferences.getInt(getString(PrefKeys.burstIntervalKey), 200) < 200) {
                            app.playSoundForKey(PrefKeys.intervalTooShortMessage);
                            return;
                        }

                        beginCapture();
                        // Starting at 1 delays the first release until one full interval has
                        // passed; with interval 500, shots fire on the first 20 ms tick past about
                        // 500, 1000 and 1500 ms.
                        shotCount = 1;
                        final double interval = (double) preferences.getInt(getString(PrefKeys.burstIntervalKey), 500);

                        // Long.MAX_VALUE makes the timer effectively open-ended, so only a second
                        // click or onDetach stops it; Long.MAX_VALUE minus millisUntilFinished is
                        // the milliseconds since start.
                        timer = new CountDownTimer(Long.MAX_VALUE, 20) {
                            @Override
                            public void onFinish() {
                                endCapture();
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                double elapsed = (double) ((Long.MAX_VALUE - millisUntilFinished));

                                // At most one shot fires per tick, so if ticks arrive late the
                                // missed shots follow one per tick.
                                if (elapsed >= (shotCount * interval)) {
                                    app.requestShutterRelease();
                                    app.playSound(ActionCodes.shutterRelease);
                                    shotCount++;
                                }


                                if (!paused) {
                                    // Shows the fraction of the current interval. Example: 750 ms
                                    // with shotCount 2 and interval 500 gives 0.5. The second
                                    // value is shotCount, which is one more than the shots taken.
                                    updateProgress((elapsed - ((shotCount - 1) * interval)) / interval, shotCount, 0, 0);
                                }
                            }
                        };
                        timer.start();
                    } else {
                        endCapture();
                    }
                    break;

                case "Lock":
                    if (app.selectedProgram == App.ProgramType.PROGRAM_NONE) {
                        beginCapture();
                        // Lock keeps the shutter open until the next click.
                        app.openShutter();

                        timer = new CountDownTimer(Long.MAX_VALUE, 20) {
                            @Override
                            public void onFinish() {
                                endCapture();
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (!paused) {
                                    double elapsed = (double) ((Long.MAX_VALUE - millisUntilFinished));
                                    elapsed /= 1000.0;
                                    // Progress here is plain elapsed seconds with no fraction or
                                    // remaining time, since Lock has no set length.
                                    updateProgress(elapsed, 0, 0, 0);
                                }
                            }
                        };
                        timer.start();
                    } else {
                        // The capture ends before the shutter closes, the reverse of Bulb's order.
                        endCapture();
                        app.closeShutter();
                    }
                    break;

                case "Timer":
                    if (app.selectedProgram == App.ProgramType.PROGRAM_NONE) {
                        beginCapture();
                        final int seconds = preferences.getInt(getString(PrefKeys.timerDurationKey), 10);
                        // Example: seconds 10 gives a tick sound at about 1 s, 2 s and so on, and
                        // at 3000 ms elapsed the progress is 0.3 with 7 s remaining.
                        secondCount = 1;

                        timer = new CountDownTimer(1000 * seconds, 20) {
                            @Override
                            public void onFinish() {
                                // The release fires only if a program is still selected when the
                                // countdown ends; either way the capture is then ended.
                                if (app.selectedProgram != App.ProgramType.PROGRAM_NONE) {
                                    app.requestShutterRelease();
                                }
                                endCapture();
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                // secondCount tracks whole seconds, so the sound plays once per
                                // elapsed second.
                                if ((double) ((1000 * seconds) - millisUntilFinished) >= (secondCount * 1000)) {
                                    app.playSound(ActionCodes.shutterRelease);
                                    secondCount++;
                                }

                                if (!paused) {
                                    double elapsed = (double) (seconds * 1000 - millisUntilFinished);
                                    elapsed /= 1000.0;
                                    updateProgress(elapsed / seconds, seconds - elapsed, 0, 0);
                                }
                            }
                        };
                        timer.start();
                    } else {
                        endCapture();
                    }
                    break;
            }
        }
    }
    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // Stores the preference mode, not statusText, in lastMessage on every touch event, moves
        // included.
        app.lastMessage = preferences.getString(getString(PrefKeys.shutterModeKey), "Tap");

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            shutterButton.setAnimationProgress(0.0f);
            switch (preferences.getString(getString(PrefKeys.shutterModeKey), "Tap")) {
                // Focus and Hold start on press, unlike the other modes, which wait for the click.
                case "Focus":
                    beginCapture();
                    app.preFocus();

                    // Ticks every 40 ms, and progress is the seconds held, e.g. 1.2 after 1200 ms.
                    timer = new CountDownTimer(Long.MAX_VALUE, 40) {
                        @Override
                        public void onFinish() {
                            endCapture();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!paused) {
                                double elapsed = (double) (Long.MAX_VALUE - millisUntilFinished);
                                updateProgress(elapsed / 1000.0, 0, 0, 0);
                            }
                        }
                    };
                    timer.start();
                    break;

                case "Hold":
                    beginCapture();
                    // Hold opens the shutter on press; the release branch below closes it.
                    app.openShutter();

                    timer = new CountDownTimer(Long.MAX_VALUE, 40) {
                        @Override
                        public void onFinish() {
                            endCapture();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (!paused) {
                                double elapsed = (double) (Long.MAX_VALUE - millisUntilFinished);
                                updateProgress(elapsed / 1000.0, 0, 0, 0);
                            }
                        }
                    };
                    timer.start();
                    break;
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            shutterButton.setAnimationProgress(0.0f);
            // beginCapture stored the mode in statusText, so release, or a press the system
            // cancels, finishes whichever of Focus or Hold began on press.
            switch (app.statusText) {
                case "Focus":
                    app.requestShutterRelease();
                    break;
                case "Hold":
                    app.closeShutter();
                    break;
                default:
                    // Other modes return early so that lifting a finger never runs endCapture on a
                    // click-driven capture such as Bulb or Lock.
                    return false;
            }
            endCapture();
        }
        // Returning false leaves the event to the button, so its click still reaches onClick; by
        // then endCapture has cleared statusText after Focus or Hold, and onClick has no case for
        // either.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Caches app and activity; every other method uses them, so they all assume the fragment
        // is attached.
        this.app = (App) (activity.getApplication());
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(LayoutIds.fragmentShutter, container, false);

        overlay = (FrameLayout) view.findViewById(ViewIds.shutterOverlay);

        // If a program is still selected when the view is recreated, the overlay starts hidden to
        // match the running capture.
        if (app.selectedProgram != App.ProgramType.PROGRAM_NONE) {
            overlay.setVisibility(View.INVISIBLE);
        }

        countLabel = (TextView) view.findViewById(ViewIds.shutterCountLabel);

        shutterButton = (ExtButton) view.findViewById(ViewIds.actionButton);
        shutterButton.setOnClickListener(this);
        // Both listeners go on the same button: onTouch sees every press and release, onClick sees
        // completed taps.
        shutterButton.setOnTouchListener(this);

        bulbPanel = (LinearLayout) view.findViewById(ViewIds.bulbPanel);
        burstPanel = (LinearLayout) view.findViewById(ViewIds.burstPanel);
        timerPanel = (LinearLayout) view.findViewById(ViewIds.timerPanel);

        ((MainActivity) getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.shutterFirstInput));
        ((MainActivity) getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.shutterSecondInput));
        ((MainActivity) getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.shutterThirdInput));

        modeLabel = (TextView) view.findViewById(ViewIds.shutterModeLabel);

        // Shows the stored mode at start; later wheel changes pass the wheel's value to showMode
        // directly.
        showMode(preferences.getString(getString(PrefKeys.shutterModeKey), "Tap"));

        final ExtSpinnerWheel modeWheel = (ExtSpinnerWheel) view.findViewById(ViewIds.shutterModeWheel);
        modeWheel.setOnSpinnerWheelDataChangeListener(new ExtSpinnerWheel.OnSpinnerWheelDataChangeListener() {
            @Override
            public void onDataChanged(String selectedValue) {
                showMode(selectedValue);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the shared program state and closes the shutter before app is cleared, since both
        // calls need it; the timer is cancelled so no tick runs against the nulled fields.
        app.selectedProgram = App.ProgramType.PROGRAM_NONE;
        app.closeShutter();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        app = null;
        mainActivity = null;
    }
}
