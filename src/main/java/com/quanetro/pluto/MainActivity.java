/*
 * Runs the app's main screen. Each program's settings fragment sits in the main frame, overlay
 * screens such as settings and devices open on top of it, and a progress panel with two wheels
 * appears while a program runs. The activity implements App.UiListener and hands itself to
 * app.setListener in onResume. Its listener methods then read state kept on the App object, such
 * as sensorValues, statusText, selectedProgram, activeProgram and screen. startProgram copies
 * activeProgram into selectedProgram and raises the panel, and stopProgram lowers it and resets to
 * PROGRAM_NONE. On-screen keypads and a time picker serve ExtEditText fields, and received bytes
 * pass through a ring buffer that readRxByte drains.
 */
package com.quanetro.pluto;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.quanetro.pluto.App.ProgramType;
import com.quanetro.pluto.App.ScreenPage;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.ActivityKeyListener;
import com.quanetro.pluto.helper.ExtEditText;
import com.quanetro.pluto.helper.ProgressWheel;
import com.quanetro.pluto.helper.TimePickerView;

import app.ui.AboutFragment;
import app.ui.BluetoothScanFragment;
import app.ui.FirmwareFragment;
import app.ui.ManualListFragment;
import app.ui.SerialNumberFragment;
import app.ui.SettingOptionFragment;
import app.ui.SettingsFragment;
import app.fragments.ButtonFocusFragment;
import app.fragments.ModeFragment;
import app.fragments.PreviewFragment;
import app.fragments.ShutterFragment;
import app.fragments.TimelapseSettingsFragment;
import app.fragments.TimerSettingsFragment;
import app.fragments.WheelVisibilityFragment;
import app.settings.ArcSettingsFragment;
import app.settings.DropletFragment;
import app.settings.GainSettingFragment;
import app.settings.MenuFragment;
import app.settings.PercentGainFragment;
import app.settings.PercentReadoutFragment;
import app.settings.SimpleArcFragment;
import app.settings.ThresholdSettingFragment;
import app.fragments2.LightTriggerFragment;
import app.fragments2.LocationFragment;
import app.fragments2.MotionDetectFragment;
import app.fragments2.ShakeFragment;
import app.fragments2.SoundMeterFragment;
import app.fragments2.VoiceFragment;
import app.exposure.CalculatorFragment;
import app.exposure.ExposureFragment;
import app.exposure.Rule600Fragment;
import app.exposure.LightMeterFragment;
import app.exposure.SunTimesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer taps arrive through NavigationDrawerCallbacks, and OnClickListener serves only the aux
 * progress wheel. All App.UiListener methods below update views directly from App's shared fields.
 */
public class MainActivity extends AppCompatActivity implements App.UiListener, OnClickListener, NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = "MainActivity";
    /**
     * HTML template for the frame counter: frames done in bold, then the configured total in
     * doubly reduced text. For example, 12 of 240 becomes
     * "<b>12</b><small><small>/240</small></small>", which Html.fromHtml turns into styled text
     * for countText.
     */
    public static String COUNT_FORMAT = "<b>%d</b><small><small>/%d</small></small>";

    private Toolbar toolbar;
    private NavigationDrawerFragment navigationDrawer;
    private CharSequence title;
    private App app;
    /**
     * Default shared preferences. They hold every program setting, read by keys taken from string
     * resources, plus the ordinal of the last shown program.
     */
    SharedPreferences preferences;
    TextView logView;
    TimePickerView timePicker;
    /**
     * The two keypads bound to ExtEditText fields; focusListener shows at most one of them, or the
     * time picker, inside keyboard_layout.
     */
    KeyboardView integerKeyboard, decimalKeyboard;

    AudioManager audioManager;

    private OnFocusChangeListener focusListener;
    private OnTouchListener touchListener;

    private MenuItem devicesMenuItem;
    /**
     * Armed by the first back press on a program screen and disarmed by a Handler 2000 ms later; a
     * second press while it is true ends the process.
     */
    private boolean exitPending = false;
    /**
     * Set when back leaves a settings subpage, so that showScreen brings Settings in with the
     * slide animation instead of a fade; showScreen clears it again after use.
     */
    private boolean openSettingsFromBack = false;

    /**
     * idlePanel is the frame holding the program or overlay fragment. progressPanel and panelView
     * form the running-program overlay: its alpha is animated, and panelView's translationY slides
     * it in from the bottom of content_frame.
     */
    private View idlePanel;
    private View progressPanel;
    private View panelView;
    /**
     * These two groups are hidden or shown so the time readout shows one, two or three
     * value-and-unit pairs.
     */
    private View minutesGroup;
    private View hoursGroup;

    /**
     * Both wheels take their progress as an angle from 0 to 360. The aux wheel shows progress
     * within the current step, and tapping it stops the program through onClick.
     */
    private ProgressWheel progressWheel;
    private ProgressWheel auxProgressWheel;

    /**
     * The toolbar's own title text, kept equal to the action bar title by updateActionBar.
     */
    private TextView titleView;
    /**
     * Three value and unit slots, filled by showTime and by the shutter readouts; the third slot
     * often holds tenths of a second.
     */
    private TextView firstUnitLabel;
    private TextView firstValue;
    private TextView secondUnitLabel;
    private TextView secondValue;
    private TextView thirdUnitLabel;
    private TextView thirdValue;
    private TextView progressValue;
    private EditText countText;

    private ImageButton navButton;

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    String triggerName = "plutotrigger";

    /**
     * Whether the progress panel is currently shown. setProgressPanelVisible compares against it
     * so that only real changes start animations. applyProgramChange also clears it when no
     * program is running.
     */
    Boolean showProgressPanel = false;
    private double lastProgressFraction = 0.0;

    /**
     * Must run after setContentView. onCreate calls it before applyProgramChange adds the first
     * fragment, so focusListener and touchListener already exist when fields call
     * setExtFocusChangeListener. Each keypad gets its own ActivityKeyListener bound to this
     * activity.
     */
    void initKeyboards() {
        Keyboard keyboard = new Keyboard(this, R.layout.keypad);
        integerKeyboard = (KeyboardView) findViewById(R.id.keypad_integer);
        integerKeyboard.setKeyboard(keyboard);
        integerKeyboard.setPreviewEnabled(false);
        integerKeyboard.setOnKeyboardActionListener(new ActivityKeyListener(this));

        keyboard = new Keyboard(this, R.layout.keypad_decimal);
        decimalKeyboard = (KeyboardView) findViewById(R.id.keypad_decimal);
        decimalKeyboard.setKeyboard(keyboard);
        decimalKeyboard.setPreviewEnabled(false);
        decimalKeyboard.setOnKeyboardActionListener(new ActivityKeyListener(this));

        timePicker = (TimePickerView) findViewById(R.id.time_picker);

        // Closing uses the same steps as touchListener and onPause. Focus moves to the toolbar so
        // the edited field loses focus. The picker is unbound so later wheel changes no longer
        // write into that field. Only then is the layout hidden, and any remaining focus is
        // cleared.
        findViewById(R.id.keyboard_close_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.toolbar).requestFocus();
                timePicker.setHmsListener(null);
                findViewById(R.id.keyboard_layout).setVisibility(View.GONE);
                if (getCurrentFocus() != null)
                    getCurrentFocus().clearFocus();
            }
        });

        // On a press, a field that already has focus closes the input with the hide steps above,
        // and a field without focus requests it, which lets focusListener open the matching input.
        // Returning true consumes every event, so the field's own touch handling, such as cursor
        // placement or the system soft keyboard, never runs.
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v.hasFocus()) {
                        findViewById(R.id.toolbar).requestFocus();
                        timePicker.setHmsListener(null);
                        findViewById(R.id.keyboard_layout).setVisibility(View.GONE);
                        if (getCurrentFocus() != null)
                            getCurrentFocus().clearFocus();
                    } else {
                        v.requestFocus();
                    }
                }
                return true;
            }
        };

        // On focus gain, the view is cast to ExtEditText, so only such views may be passed to
        // setExtFocusChangeListener. The field's type string picks the input. An "hms" field seeds
        // the picker with its own hour, minute and second and becomes its listener. Any other type
        // string shows keyboard_layout with whichever child views were visible last. On focus
        // loss, the picker is unbound and the layout hidden.
        focusListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    timePicker.setHmsListener(null);
                    findViewById(R.id.keyboard_layout).setVisibility(View.GONE);
                } else {
                    ExtEditText edit = (ExtEditText) v;
                    findViewById(R.id.keyboard_layout).setVisibility(View.VISIBLE);
                    switch (edit.getEditTextType()) {
                        case "integer":
                            timePicker.setHmsListener(null);
                            timePicker.setVisibility(View.GONE);
                            integerKeyboard.setVisibility(View.VISIBLE);
                            decimalKeyboard.setVisibility(View.GONE);
                            break;
                        case "hms":
                            timePicker.setVisibility(View.VISIBLE);
                            timePicker.setTime(edit.getHour(), edit.getMinute(), edit.getSecond());
                            timePicker.setHmsListener(edit);
                            integerKeyboard.setVisibility(View.GONE);
                            decimalKeyboard.setVisibility(View.GONE);
                            break;
                        case "decimal":
                            timePicker.setHmsListener(null);
                            timePicker.setVisibility(View.GONE);
                            integerKeyboard.setVisibility(View.GONE);
                            decimalKeyboard.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        };
        // The input area starts hidden and only appears once a registered field gains focus.
        findViewById(R.id.keyboard_layout).setVisibility(View.GONE);
    }

    /**
     * On API 23 and later, only the permissions still denied are requested, under request code 10.
     * If none are missing, no dialog appears. Below 23 nothing happens, since permissions are
     * granted at install there. onRequestPermissionsResult has no case for code 10, so that result
     * only reaches its log line.
     */
    public void requestMissingPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionList = new ArrayList<String>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    permissionList.add(permission);
                }
            }
            if (!permissionList.isEmpty()) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), 10);
            }
        }
    }

    /**
     * Returns true only when the device has BLE, an adapter exists, it is enabled and it is not
     * discovering. Missing permissions are requested, but the method does not wait for the answer
     * and goes straight on to the adapter checks. On API 31 and later the check covers connect,
     * scan and fine location. On 23 to 30 only fine location is checked, though the request still
     * lists all four permissions of that branch.
     */
    public boolean ensureBluetoothReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED ||
                    checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestMissingPermissions(
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestMissingPermissions(
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // The adapter is stored on the App object, where the rest of the app reads it.
            app.bluetoothAdapter = bluetoothManager.getAdapter();
            if (app.bluetoothAdapter == null) {
                // Device does not support Bluetooth
                app.playSoundForKey(R.string.warning);
                Log.e(TAG, "BLE bluetooth adaptor is not found");
            } else if (app.bluetoothAdapter.isEnabled() == false) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else if (app.bluetoothAdapter.isDiscovering() == false){
                return true;
            }
        } else {
            // Device does not support BLE
            Log.e(TAG, "BLE system feature is not supported");
            app.playSoundForKey(R.string.warning);
        }

        return false;
    }

    @Override
    public void onStatusMessage(final String message) {
        if (!app.paused && app.selectedProgram != ProgramType.PROGRAM_NONE) {
            switch (app.selectedProgram) {
                case HDR:
                case STARTRAIL:
                case VIDEO:
                case TIMELAPSE:
                    double totalSeconds = app.sensorValues[0];
                    double elapsedSeconds = app.sensorValues[1];
                    int frames = (int) app.sensorValues[2];
                    double countdown = app.sensorValues[3];
                    showTime((int) elapsedSeconds);

                    double fraction = 0.0;
                    // A zero total, or elapsed past the total, empties the wheel; the zero check
                    // also keeps the division below from dividing by zero.
                    if (totalSeconds == 0 || totalSeconds < elapsedSeconds) {
                        progressWheel.setProgress(0);
                        lastProgressFraction = 0.0;
                    } else {
                        // The wheel shows the share still to run. For example, total 600 s and
                        // elapsed 150 s give 0.75, drawn as 270 degrees.
                        fraction = (totalSeconds - elapsedSeconds) / totalSeconds;
                        // The wheel is redrawn only when it would move by more than one degree.
                        // lastProgressFraction is kept across calls and goes back to 0 wherever
                        // the wheel is emptied.
                        if ((Math.abs(fraction - lastProgressFraction) * 360.0) > 1.0) {
                            progressWheel.setProgress((int) (fraction * 360.0));
                            lastProgressFraction = fraction;
                        }
                    }

                    // The aux wheel shows how far the current step has advanced, as 1 minus
                    // countdown over the step's length from preferences. For HDR, the countdown is
                    // used as a percentage: 40 gives 0.4, or 144 degrees.
                    double secondFraction = 0;
                    switch (app.selectedProgram) {
                        case HDR:
                            secondFraction = countdown / 100.0;
                            break;
                        case STARTRAIL:
                            // Once elapsed reaches the total, the end phase is measured against
                            // the end seconds, and a stored 0 leaves the fraction at 0. Before
                            // that, the exposure seconds set the step. For example, 10 s with 4 s
                            // left gives 0.6, or 216 degrees. Dividing a double by a stored 0
                            // gives infinity or NaN instead of throwing, and the clamp and int
                            // cast below turn both into 0.
                            if (elapsedSeconds >= totalSeconds) {
                                int endTime = preferences.getInt(getString(R.string.keyStarTrailEndSeconds), 0);
                                if (endTime != 0) {
                                    secondFraction = 1.0 - countdown / preferences.getInt(getString(R.string.keyStarTrailEndSeconds), 0);
                                }
                            } else {
                                secondFraction = 1.0 - countdown / preferences.getInt(getString(R.string.keyStarTrailExposureSeconds), 0);
                            }
                            break;
                        case VIDEO:
                            // Zero frames means the opening phase, measured against the
                            // out-on-begin count; after the first frame, the in-on-end count sets
                            // the step.
                            if (frames == 0) {
                                int fadeCount = preferences.getInt(getString(R.string.keyTimerEntryOutOnBeginPhotos), 0);
                                if (fadeCount != 0) {
                                    secondFraction = 1.0 - countdown / preferences.getInt(getString(R.string.keyTimerEntryOutOnBeginPhotos), 0);
                                }
                            } else {
                                secondFraction = 1.0 - countdown / preferences.getInt(getString(R.string.keyTimerEntryInOnEndPhotos), 0);
                            }
                            break;
                        case TIMELAPSE:
                            // Past the total, the step is the in-on-end seconds if nonzero; before
                            // that, it is the interval seconds. For example, an interval of 5 s
                            // with 1 s left gives 0.8, or 288 degrees.
                            if (elapsedSeconds >= totalSeconds) {
                                int bulbTime = preferences.getInt(getString(R.string.keyTimerEntryInOnEndSeconds), 0);
                                if (bulbTime != 0) {
                                    secondFraction = 1.0 - countdown / preferences.getInt(getString(R.string.keyTimerEntryInOnEndSeconds), 0);
                                }
                            } else {
                                secondFraction = 1.0 - countdown / preferences.getInt(getString(R.string.keyTimelapseIntervalSeconds), 0);
                            }
                            break;
                    }
                    // A countdown longer than the stored step makes the fraction negative; it is
                    // drawn as an empty wheel instead.
                    if (secondFraction < 0.0) secondFraction = 0.0;
                    int angle = (int) (secondFraction * 360.0);
                    auxProgressWheel.setProgress(angle);

                    // The counter shows frames taken over the configured total. The HDR count is
                    // stored as a string with default "3" and is parsed here, while STARTRAIL and
                    // TIMELAPSE use int settings with default 240. VIDEO shows no counter.
                    switch (app.selectedProgram) {
                        case HDR:
                            countText.setText(Html.fromHtml(String.format(COUNT_FORMAT, frames, Integer.parseInt(preferences.getString(getString(R.string.keyHdrFrameCount), "3")))));
                            break;
                        case STARTRAIL:
                            countText.setText(Html.fromHtml(String.format(COUNT_FORMAT, frames, preferences.getInt(getString(R.string.keyStarTrailExposureCount), 240))));
                            break;
                        case TIMELAPSE:
                            countText.setText(Html.fromHtml(String.format(COUNT_FORMAT, frames, preferences.getInt(getString(R.string.keyTimerEntryInOnBeginSeconds), 240))));
                            break;
                        case VIDEO:
                            break;
                    }

                    break;

                // The shutter status text picks the readout. Any status not listed below leaves
                // the panel unchanged.
                case SHUTTER_RELEASE:
                    double wheelValue;
                    double amount;

                    switch (app.statusText) {
                        case "Focus":
                        case "Lock":
                        case "Hold":
                            // Index 0 holds seconds with a fraction. The whole seconds are shown
                            // as text, and the fractional part drives the wheel and the tenths
                            // slot. For example, 75.5 gives 1 min 15 s, a 5 in the tenths slot,
                            // and a wheel at 180 degrees. A value of 12.5 stays in the
                            // seconds-only layout with the minutes group hidden.
                            wheelValue = app.sensorValues[0];
                            amount = wheelValue;
                            int value = (int) amount;
                            fraction = wheelValue - value;
                            progressWheel.setProgress((int) (fraction * 360.0));

                            if (amount < 60) {
                                firstUnitLabel.setText(getString(R.string.unitSeconds));
                                firstValue.setText(String.format("%d", (value)));
                                thirdUnitLabel.setText("");
                                thirdValue.setText(String.format("%d", (int) (fraction * 10)));
                                minutesGroup.setVisibility(View.GONE);
                                hoursGroup.setVisibility(View.VISIBLE);
                            } else {
                                int minuteValue = value / 60;
                                int secondCount = value % 60;

                                firstUnitLabel.setText(getString(R.string.unitMinutes));
                                firstValue.setText(String.format("%d", (minuteValue)));
                                secondUnitLabel.setText(getString(R.string.unitSeconds));
                                secondValue.setText(String.format("%d", (secondCount)));
                                thirdUnitLabel.setText("");
                                thirdValue.setText(String.format("%d", (int) (fraction * 10)));
                                minutesGroup.setVisibility(View.VISIBLE);
                                hoursGroup.setVisibility(View.VISIBLE);
                            }
                            break;

                        case "Burst":
                            // For a burst, index 0 is a 0 to 1 fraction for the wheel and index 1
                            // the count shown in the centre.
                            wheelValue = app.sensorValues[0];
                            amount = app.sensorValues[1];
                            progressWheel.setProgress((int) (wheelValue * 360.0));
                            progressValue.setText(String.format("%d", (int) amount));
                            break;

                        case "Bulb":
                        case "Timer":
                            // Index 0 again drives the wheel as a fraction, while index 1 carries
                            // seconds with a fraction, split as above. For example, 130.7 gives 2
                            // min 10 s, with the tenths slot taken from the remainder.
                            wheelValue = app.sensorValues[0];
                            amount = app.sensorValues[1];
                            progressWheel.setProgress((int) (wheelValue * 360.0));

                            if (amount < 60.0) {
                                firstUnitLabel.setText(getString(R.string.unitSeconds));
                                firstValue.setText(String.format("%d", (int) amount));
                                thirdUnitLabel.setText("");
                                thirdValue.setText(String.format("%d", (int) ((amount - (int) amount) * 10)));
                                minutesGroup.setVisibility(View.GONE);
                                hoursGroup.setVisibility(View.VISIBLE);
                            } else {
                                int minuteValue = (int) amount / 60;
                                int secondCount = (int) amount % 60;

                                firstUnitLabel.setText(getString(R.string.unitMinutes));
                                firstValue.setText(String.format("%d", (minuteValue)));
                                secondUnitLabel.setText(getString(R.string.unitSeconds));
                                secondValue.setText(String.format("%d", (secondCount)));
                                thirdUnitLabel.setText("");
                                thirdValue.setText(String.format("%d", (int) ((amount - (int) amount) * 10)));
                                minutesGroup.setVisibility(View.VISIBLE);
                                hoursGroup.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    break;

                case TIMER:
                    // The timer program only updates the elapsed time, taken from index 1.
                    showTime((int) app.sensorValues[1]);
                    break;

                case SENSOR_SOUND:
                case SENSOR_LASER:
                case SENSOR_LIGHT:
                case SENSOR_PIR:
                case SENSOR_AUX:
                    // Index 0 is the reading shown in the centre, and index 3 is milliseconds
                    // counted against the hold time. The hold setting is an index into
                    // holdtime_index_values, whose entry is divided by 10. The milliseconds are
                    // cut to whole seconds, so the wheel moves in whole-second steps. For example,
                    // if the chosen entry is 50, the hold is 5.0, and 2000 ms gives 1 minus 2 over
                    // 5.0, which is 0.6 or 216 degrees.
                    int sensorValue = (int) app.sensorValues[0];
                    progressValue.setText(String.format("%d", sensorValue));
                    progressWheel.setProgress((int) ((1.0f - (int) (app.sensorValues[3] / 1000.0) / (Integer.parseInt(getResources().getStringArray(R.array.holdtime_index_values)[preferences.getInt(getString(R.string.keysensorTriggerSettingsInputHold), 0)]) / 10.0f)) * 360.0f));
                    break;
                case SENSOR_LIGHTNING:
                    // Index 0 is the live reading, and index 2 a count shown as plain text in the
                    // counter field, without the HTML template.
                    sensorValue = (int) app.sensorValues[0];
                    progressValue.setText(String.format("%d", sensorValue));
                    sensorValue = (int) app.sensorValues[2];
                    countText.setText(String.format("%d", sensorValue));
                    break;
                case PROGRAM_NONE:
                    break;

                // Any other program prints index 0 as a raw double, so 12 appears as "12.0".
                default:
                    minutesGroup.setVisibility(View.GONE);
                    hoursGroup.setVisibility(View.GONE);
                    firstUnitLabel.setText("");
                    progressValue.setText("");
                    firstValue.setText("" + app.sensorValues[0]);
                    break;
            }
        }
    }

    /**
     * Needs the toolbar, so it runs after initToolbar. The drawer fragment comes from the layout
     * and is bound to the DrawerLayout and the toolbar.
     */
    private void initNavigationDrawer() {
        navigationDrawer = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                toolbar);
    }

    /**
     * The up and home affordances stay off because the drawer toggle and the custom nav button
     * take their place. showScreen shows the nav button on overlay screens, and a tap on it runs
     * the same logic as the back key.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.mytoolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        toolbar.setContentInsetsRelative(0, 0);

        navButton = toolbar.findViewById(R.id.nav_button);
        navButton.setVisibility(View.GONE);
        titleView = toolbar.findViewById(R.id.toolbar_title);

        navButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Returns to the program screen of app.activeProgram. It resets screen to NONE and saves the
     * program ordinal, which onCreate reads back. replace removes every fragment in the frame,
     * including overlays that showScreen added, and puts in the program's fragment. The title only
     * reaches the bar later, when invalidateOptionsMenu leads to onCreateOptionsMenu and
     * updateActionBar.
     */
    private void applyProgramChange() {
        app.screen = ScreenPage.NONE;
        SharedPreferences.Editor edit = preferences.edit();
        // Saved as an ordinal, which onCreate uses to index ProgramType.values(), so the stored
        // number depends on the enum's order.
        edit.putInt(getString(R.string.keyCameraButtonProgram), app.activeProgram.ordinal());
        edit.apply();
        switch (app.activeProgram) {
            case SHUTTER_RELEASE:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ShutterFragment()).commit();
                title = getString(R.string.shutterReleaseTitle);
                break;
            case TIMELAPSE:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new TimerSettingsFragment()).commit();
                title = getString(R.string.timelapseTitle);
                break;
            case STARTRAIL:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new PreviewFragment()).commit();
                title = getString(R.string.startrailTitle);
                break;
            case HDR:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new TimelapseSettingsFragment()).commit();
                title = getString(R.string.hdrTitle);
                break;
            case SENSOR_LASER:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new DropletFragment()).commit();
                title = getString(R.string.sensorLaser);
                break;
            case SOUND:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new SoundMeterFragment()).commit();
                title = getString(R.string.soundTitle);
                break;
            case LIGHT:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new LightTriggerFragment()).commit();
                title = getString(R.string.lightTitle);
                break;
            case VIDEO:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ButtonFocusFragment()).commit();
                title = getString(R.string.videoTitle);
                break;
            case VIBRATE:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ShakeFragment()).commit();
                title = getString(R.string.shakeTitle);
                break;
            case DISTANCE:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new LocationFragment()).commit();
                title = getString(R.string.locationTitle);
                break;
            // DONGLE, and any program without a case here, keeps the frame and the title as they
            // were, and only the screen reset and the saved choice take effect.
            case DONGLE:
                break;
            case SENSOR_AUX:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ArcSettingsFragment()).commit();
                title = getString(R.string.arcTitle);
                break;
            case SPEECH:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new VoiceFragment()).commit();
                title = getString(R.string.voiceTitle);
                break;
            case MOTION:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new MotionDetectFragment()).commit();
                title = getString(R.string.motionTitle);
                break;
            case SUN:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new SunTimesFragment()).commit();
                title = getString(R.string.sunTitle);
                break;
            case ND:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ExposureFragment()).commit();
                title = getString(R.string.ndTitle);
                break;
            case LIGHTMETER:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new LightMeterFragment()).commit();
                title = getString(R.string.lightMeterTitle);
                break;
            case DOF:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new CalculatorFragment()).commit();
                title = getString(R.string.dofTitle);
                break;
            case RULE_600:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new Rule600Fragment()).commit();
                title = getString(R.string.rule600Title);
                break;
            case TIMER:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ModeFragment()).commit();
                title = getString(R.string.bulbBatteryTitle);
                break;
            case SENSOR_LIGHTNING:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new PercentReadoutFragment()).commit();
                title = getString(R.string.sensorLightning);
                break;
            case SENSOR_LIGHT:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new PercentGainFragment()).commit();
                title = getString(R.string.sensorLight);
                break;
            case SENSOR_SOUND:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new ThresholdSettingFragment()).commit();
                title = getString(R.string.sensorSound);
                break;
            case SENSOR_PIR:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new SimpleArcFragment()).commit();
                title = getString(R.string.arcdetectTitle);
                break;
            case SENSOR_VALVE:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new GainSettingFragment()).commit();
                title = getString(R.string.sensorValve);
                break;
            case SENSOR_FUSION:
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left).replace(R.id.main_fragment_frame, new MenuFragment()).commit();
                title = getString(R.string.arcFusionTitle);
                break;
        }

        // Undoes what showScreen set for overlays: the back arrow hides and the drawer indicator
        // returns.
        navButton.setVisibility(View.GONE);
        navigationDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        invalidateOptionsMenu();

        // If a program is still running, the progress panel appears at once, with a fade and a
        // slide up from the content frame's height. Before the first layout pass that height is 0,
        // so no slide is seen. With no program, the panel is made transparent and pushed 2000 px
        // down, and the flag is cleared so the next setProgressPanelVisible(true) animates it in.
        if (app.selectedProgram != ProgramType.PROGRAM_NONE) {
            idlePanel.setVisibility(View.INVISIBLE);
            progressPanel.setVisibility(View.VISIBLE);

            ObjectAnimator anim = ObjectAnimator.ofFloat(progressPanel, "alpha", 0.0f, 1.0f);
            anim.setDuration(300);
            anim.start();

            int fragmentFrameHeight = findViewById(R.id.content_frame).getHeight();
            anim = ObjectAnimator.ofFloat(panelView, "translationY", fragmentFrameHeight, 0);
            anim.setDuration(140);
            anim.start();

        } else {
            idlePanel.setVisibility(View.VISIBLE);
            progressPanel.setAlpha(0f);
            panelView.setTranslationY(2000f);
            showProgressPanel = false;
        }

        progressWheel.refresh();
    }

    @Override
    public void onStateRefresh() {
        invalidateOptionsMenu();
        Log.e(TAG, "onStatusChanged");

        boolean showPanel = false;
        if (app.selectedProgram != ProgramType.PROGRAM_NONE) {
            if (app.activeProgram != app.selectedProgram) {
                app.activeProgram = app.selectedProgram;
                applyProgramChange();
            }
            if (app.selectedProgram != ProgramType.SHUTTER_RELEASE) {
                showPanel = true;
            } else {
                return;
            }
        }
        setProgressPanelVisible(showPanel);
    }

    /**
     * Clearing the display options first resets every flag, after which only the title is set.
     * onCreateOptionsMenu calls this method, so each invalidateOptionsMenu also refreshes both
     * titles.
     */
    public void updateActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(0);
        bar.setDisplayShowHomeEnabled(false);
        bar.setTitle(title);
        titleView.setText(title);
    }

    @Override
    public void onLogLine(final String logLine) {
        if (logView != null)
            logView.append(logLine);

        final int desiredLines = 25;
        int actualLines = logView.getLineCount();

        if ((actualLines - desiredLines) > 0) {
            CharSequence fullText = logView.getText();
            int indexOfNewline = -1;
            for (int i = 0; i < (actualLines - desiredLines); i++) {
                do {
                    indexOfNewline++;
                } while (indexOfNewline < fullText.length() && fullText.charAt(indexOfNewline) != '\n');
            }

            if (indexOfNewline < fullText.length()) {
                Editable text = logView.getEditableText();
                text.delete(0, indexOfNewline + 1);
            } else {
                logView.setText("");
            }
        }
    }

    /**
     * Opens the overlay named by app.screen. add puts it on top of the program fragment, which
     * stays beneath until applyProgramChange replaces both. If the progress panel is showing, it
     * first fades out as the frame fades in, and the panel slides down for every program except
     * shutter release.
     */
    public void showScreen() {
        if (showProgressPanel) {
            idlePanel.setAlpha(0f);
            idlePanel.setVisibility(View.VISIBLE);

            ObjectAnimator anim = ObjectAnimator.ofFloat(progressPanel, "alpha", 1.0f, 0f);
            anim.setDuration(180);
            anim.start();

            anim = ObjectAnimator.ofFloat(idlePanel, "alpha", 0f, 1.0f);
            anim.setDuration(180);
            anim.start();

            if (app.selectedProgram != ProgramType.SHUTTER_RELEASE) {
                int height = findViewById(R.id.content_frame).getHeight();
                anim = ObjectAnimator.ofFloat(panelView, "translationY", 0, height);
                anim.setDuration(100);
                anim.start();
            }
        }

        if (app.screen == ScreenPage.DEVICES) {
            // The tag lets scanCallback find this fragment and pass scan results to it.
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).add(R.id.main_fragment_frame, new BluetoothScanFragment(), "DevicesFragment").commit();
            title = getString(R.string.titleDevices);
        } else if (app.screen == ScreenPage.SETTINGS) {
            // Coming back from a subpage, Settings slides in from the bottom instead of fading in;
            // the flag is cleared so the next normal opening fades again.
            if (openSettingsFromBack) {
                Log.e(TAG, "beginTransaction");
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_bottom_top, R.anim.slide_bottom_top_exit).add(R.id.main_fragment_frame, new SettingsFragment(), "SettingsFragment").commit();
                openSettingsFromBack = false;
                title = getString(R.string.titleSettings);
                Log.e(TAG, "commit");
            } else {
                Log.e(TAG, "beginTransaction");
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).add(R.id.main_fragment_frame, new SettingsFragment(), "SettingsFragment").commit();
                title = getString(R.string.titleSettings);
                Log.e(TAG, "commit");
            }
        } else if (app.screen == ScreenPage.SETTINGOPTIONS) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.subpage_exit).add(R.id.main_fragment_frame, new SettingOptionFragment(), "SettingOptionsFragment").commit();
            // The title comes from SettingOptionFragment's static title field, not from a string
            // resource.
            title = SettingOptionFragment.title;
        } else if (app.screen == ScreenPage.MANUAL_LIST) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.subpage_exit).add(R.id.main_fragment_frame, new ManualListFragment(), "ManualListFragment").commit();
            title = getString(R.string.titleManuals);
        } else if (app.screen == ScreenPage.SERIALNO) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.subpage_exit).add(R.id.main_fragment_frame, new SerialNumberFragment(), "SerialNoFragment").commit();
            title = getString(R.string.titleSerialNo);
        } else if (app.screen == ScreenPage.ABOUT) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.subpage_exit).add(R.id.main_fragment_frame, new AboutFragment(), "AboutFragment").commit();
            title = getString(R.string.titleAbout);
        } else if (app.screen == ScreenPage.FIRMWARE) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.subpage_exit).add(R.id.main_fragment_frame, new FirmwareFragment(), "FirmwareFragment").commit();
            title = getString(R.string.titleManuals);
        } else if (app.screen == ScreenPage.EXPOSURE) {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.subpage_exit).add(R.id.main_fragment_frame, new WheelVisibilityFragment(), "TimelapseBulbrampingFragment").commit();
            title = getString(R.string.titleExposure);
        }

        // Every overlay switches the drawer indicator off and shows the nav button, so the toolbar
        // offers back navigation. The rebuilt menu stays empty, since onCreateOptionsMenu only
        // inflates it on the program screen.
        navButton.setVisibility(View.VISIBLE);
        navigationDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
        invalidateOptionsMenu();
    }

    @Override
    public void onSensorReading(ProgramType programType, int reading) {
        ArcProgress scaledSensorValueDisplay = findViewById(R.id.arc_progress);
        if (scaledSensorValueDisplay != null) {
            double sensitivity = 100.0;
            // cases are the program type's enum ordinals
            switch (programType.ordinal()) {
                case 5:
                    sensitivity = Math.pow(100.0, (preferences.getInt(getString(R.string.keyDropletSensorInputSens), 0) - 50.0f) / 50.0f);
                    break;
                case 6:
                    sensitivity = Math.pow(100.0, (preferences.getInt(getString(R.string.keyGainSettingsInputSens), 50) - 50.0f) / 50.0f);
                    break;
                case 7:
                    sensitivity = Math.pow(100.0, (preferences.getInt(getString(R.string.keySunrampingInputStartVal), 50) - 50.0f) / 50.0f);
                    break;
                // Case 8 keeps the starting factor of 100, so any reading of 1 or more fills the
                // arc.
                case 8:
                    break;
                case 9:
                    sensitivity = Math.pow(100.0, (preferences.getInt(getString(R.string.keyArcGainSettingsInputSens), 50) - 50.0f) / 50.0f);
                    break;
                case 13:
                    sensitivity = Math.pow(100.0, (preferences.getInt(getString(R.string.keyBulbbattSensInput), 50) - 50.0f) / 50.0f);
                    break;
                case 14:
                    sensitivity = Math.pow(100.0, (preferences.getInt(getString(R.string.keyArcSettingsSens), 0) - 50.0f) / 50.0f);
                    break;
                // Ordinals not listed get factor 0, so the arc stays at 0 for them.
                default:
                    sensitivity = 0.0;
                    break;
            }

            // The reading is scaled and capped at 100, with no lower bound. For example, reading 30
            // with s = 75 gives 300, which is shown as 100.
            reading = (int) (reading * sensitivity);
            if (reading > 100) reading = 100;
            scaledSensorValueDisplay.setProgress(reading);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1 && ensureBluetoothReady()) {
            app.registerBleReceiver();
        }
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawer.isDrawerOpen()) {
            navigationDrawer.closeDrawer();
        } else if (app.screen == ScreenPage.SERIALNO || app.screen == ScreenPage.MANUAL_LIST ||
                   app.screen == ScreenPage.ABOUT || app.screen == ScreenPage.FIRMWARE           ||
                   app.screen == ScreenPage.SETTINGOPTIONS) {
            this.app.screen = ScreenPage.SETTINGS;
            openSettingsFromBack = true;
            showScreen();
        } else if (app.screen != ScreenPage.NONE) {
            applyProgramChange();
        } else {
            if (exitPending) {
                super.onBackPressed();
                app.onTerminate();
                finish();
                System.exit(0);
            } else {
                exitPending = true;
                Toast.makeText(this, getString(R.string.backpress_hint), Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onByteReceived(byte value) {
        writeRxByte(value);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.aux_progress_wheel) {
            stopProgram();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_main);

        // The last saved program is restored from its ordinal, or TIMELAPSE if none was saved.
        app.activeProgram = ProgramType.values()[preferences.getInt(getString(R.string.keyCameraButtonProgram), ProgramType.TIMELAPSE.ordinal())];

        idlePanel = findViewById(R.id.main_fragment_frame);
        progressPanel = findViewById(R.id.progress_panel);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressValue = (TextView) findViewById(R.id.timerdisplay);
        countText = (EditText) findViewById(R.id.hdrbrackets);
        panelView = findViewById(R.id.panel);
        minutesGroup = findViewById(R.id.minutes_group);
        hoursGroup = findViewById(R.id.hours_group);
        firstUnitLabel = (TextView) findViewById(R.id.first_unit);
        firstValue = (TextView) findViewById(R.id.first_value);
        secondUnitLabel = (TextView) findViewById(R.id.second_unit);
        secondValue = (TextView) findViewById(R.id.second_value);
        thirdUnitLabel = (TextView) findViewById(R.id.third_unit);
        thirdValue = (TextView) findViewById(R.id.third_value);
        auxProgressWheel = (ProgressWheel) findViewById(R.id.aux_progress_wheel);
        // This activity is the click listener, and onClick tells the aux wheel apart by its id.
        auxProgressWheel.setOnClickListener(this);

        logView = (TextView) findViewById(R.id.log_view);
        logView.setMovementMethod(new ScrollingMovementMethod());

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initToolbar();
        initNavigationDrawer();
        initKeyboards();

        applyProgramChange();

        if (ensureBluetoothReady()) {
            app.registerBleReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (!navigationDrawer.isDrawerOpen()) {
            if (app.screen == ScreenPage.NONE) {
                getMenuInflater().inflate(R.menu.main, menu);
                this.devicesMenuItem = menu.findItem(R.id.menu_devices);
                int threshold = app.threshold = app.programSpeed;
                // The icon band comes from programSpeed modulo 128. For example, 200 gives 72,
                // which lands in the band above 60 and picks threshold_5.
                int state = threshold % 128;

                // The action bar spinner is looked up once and then kept in actionProgress.
                if (actionProgress == null) {
                    actionProgress = (ProgressBar) findViewById(R.id.actionProgress);
                }
                actionProgress.setVisibility(View.GONE);

                // Until the app is authenticated, a spinner replaces the devices icon. An action
                // view takes the item's clicks, so its listener forwards them to
                // onOptionsItemSelected by hand.
                if (!this.app.authenticated) {
                    actionProgress.setVisibility(View.VISIBLE);
                    this.devicesMenuItem.setActionView(actionProgress);
                    this.devicesMenuItem.getActionView().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onOptionsItemSelected(devicesMenuItem);
                        }
                    });
                } else {
                    if (state > 90) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_full);
                    } else if (state > 80) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_6);
                    } else if (state > 60) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_5);
                    } else if (state > 50) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_4);
                    } else if (state > 30) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_3);
                    } else if (state > 20) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_2);
                    } else if (state > 10) {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_1);
                    } else {
                        this.devicesMenuItem.setIcon(R.drawable.threshold_empty);
                    }
                }
            }

            updateActionBar();

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (navigationDrawer.getActionBarDrawerToggle().isDrawerIndicatorEnabled()) {
            if (navigationDrawer.getActionBarDrawerToggle().onOptionsItemSelected(item))
                return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_devices) {
            if (this.app.screen != ScreenPage.DEVICES) {
                this.app.screen = ScreenPage.DEVICES;
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(getString(R.string.keyTriggerName), item.getTitle().toString());
                edit.apply();
            } else {
                return true;
            }
        } else if (item.getItemId() == R.id.menu_settings) {
            this.app.screen = ScreenPage.SETTINGS;
        } else {
            return super.onOptionsItemSelected(item);
        }

        showScreen();

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.app.paused = true;

        findViewById(R.id.toolbar).requestFocus();
        timePicker.setHmsListener(null);
        findViewById(R.id.keyboard_layout).setVisibility(View.GONE);
        if (getCurrentFocus() != null)
            getCurrentFocus().clearFocus();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        Log.e(TAG, "Mainactivity: onRequestPermissionsResult:" + requestCode);
        int granted = PackageManager.PERMISSION_DENIED;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    granted = grantResults[0];
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    granted = grantResults[0];
                }
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    granted = grantResults[0];
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyProgramChange();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.app.paused = false;
        this.app.lastReceiveTime = System.currentTimeMillis();
        this.app.setListener(this, this);
    }

    /**
     * Acts only when the requested state differs from showProgressPanel, so repeated calls change
     * nothing. When showing, it fills the readouts with the planned total before any status
     * arrives, empties both wheels and fades the panel in over 300 ms. Except for shutter release,
     * it also hides the frame and slides the panel up. Hiding reverses this with shorter
     * animations.
     */
    public void setProgressPanelVisible(boolean show) {
        if (show && !showProgressPanel) {
            showProgressPanel = true;
            Log.e(TAG, "showProgressPanel true");
            switch (app.selectedProgram) {
                case SHUTTER_RELEASE:
                    // A burst shows a blank time, since showTime(-1) clears it, and a counter of
                    // "0". Other shutter modes show 0 seconds and a blank counter.
                    if ("Burst".equals(app.statusText)) {
                        showTime(-1);
                        progressValue.setText("0");
                    } else {
                        showTime(0); progressValue.setText(""); countText.setText("");
                    }
                    break;
                case TIMELAPSE:
                    // Delay plus end seconds. With the defaults, 3600 + 0 shows as 1 h 0 min 0 s.
                    showTime(preferences.getInt(getString(R.string.keyDelayEntryTimeSeconds), 3600) +
                             preferences.getInt(getString(R.string.keyTimerEntryInOnEndSeconds), 0)); progressValue.setText("");
                    countText.setText(Html.fromHtml(String.format(COUNT_FORMAT, 0, preferences.getInt(getString(R.string.keyTimerEntryInOnBeginSeconds), 240))));
                    countText.setVisibility(View.VISIBLE);
                    break;
                case HDR:
                    // HDR shows no time, only the frame counter starting at 0 of the configured
                    // count.
                    showTime(-1); progressValue.setText("");
                    countText.setText(Html.fromHtml(String.format(COUNT_FORMAT, 0, Integer.parseInt(preferences.getString(getString(R.string.keyHdrFrameCount), "3")))));
                    countText.setVisibility(View.VISIBLE);
                    break;
                case STARTRAIL:
                    // The first estimate is count * (exposure + interval) + end seconds. With the
                    // defaults, that is 240 * (10 + 10) + 10 = 4810 s, shown as 1 h 20 min 10 s.
                    showTime(preferences.getInt(getString(R.string.keyStarTrailExposureCount), 240) * (preferences.getInt(getString(R.string.keyStarTrailExposureSeconds), 10)      +
                                                                                                     preferences.getInt(getString(R.string.keyStarTrailExposureIntervalSeconds), 10)) +
                             preferences.getInt(getString(R.string.keyStarTrailEndSeconds), 10)); progressValue.setText("");
                    countText.setText(Html.fromHtml(String.format(COUNT_FORMAT, 0, preferences.getInt(getString(R.string.keyStarTrailExposureCount), 240))));
                    countText.setVisibility(View.VISIBLE);
                    break;
                case VIDEO:
                    // The in-on-end and out-on-begin settings are added as the planned time, which
                    // is 3600 s with the defaults; video shows no counter.
                    showTime(preferences.getInt(getString(R.string.keyTimerEntryInOnEndPhotos), 3600) +
                             preferences.getInt(getString(R.string.keyTimerEntryOutOnBeginPhotos), 0));
                    progressValue.setText(""); countText.setText(""); countText.setVisibility(View.GONE);
                    break;
                default:
                    showTime(-1); progressValue.setText(""); countText.setText(""); countText.setVisibility(View.GONE);
                    break;
            }
            // Both wheels start empty. lastProgressFraction is reset with the main wheel so the
            // first status update draws from zero.
            progressWheel.setProgress(0);
            lastProgressFraction = 0.0;
            auxProgressWheel.setProgress(0);
            progressPanel.setVisibility(View.VISIBLE);

            ObjectAnimator anim = ObjectAnimator.ofFloat(progressPanel, "alpha", 0.0f, 1.0f);
            anim.setDuration(300);
            anim.start();

            if (app.selectedProgram != ProgramType.SHUTTER_RELEASE) {
                idlePanel.setVisibility(View.INVISIBLE);
                int fragmentFrameHeight = findViewById(R.id.content_frame).getHeight();
                anim = ObjectAnimator.ofFloat(panelView, "translationY", fragmentFrameHeight, 0);
                anim.setDuration(140);
                anim.start();
            }
        } else if (!show && showProgressPanel) {
            showProgressPanel = false;
            Log.e(TAG, "showProgressPanel false");
            idlePanel.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(progressPanel, "alpha", 1.0f, 0.0f);
            anim.setDuration(180);
            anim.start();

            anim = ObjectAnimator.ofFloat(idlePanel, "alpha", 0f, 1.0f);
            anim.setDuration(180);
            anim.start();

            if (app.selectedProgram != ProgramType.SHUTTER_RELEASE) {
                int fragmentFrameHeight = findViewById(R.id.content_frame).getHeight();
                anim = ObjectAnimator.ofFloat(panelView, "translationY", 0, fragmentFrameHeight);
                anim.setDuration(100);
                anim.start();
            }

            progressPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, int frameworkId) {
        if (app.selectedProgram != ProgramType.PROGRAM_NONE) {
            app.playSoundForKey(R.string.errorclick);
            return;
        }

        if (frameworkId == R.id.nav_item_settings) {
            if (app.screen != ScreenPage.SETTINGS) {
                app.screen = ScreenPage.SETTINGS;
                showScreen();
            }
            return;

        } else if (frameworkId == R.id.navigation_entry_angle)
            app.activeProgram = ProgramType.SHUTTER_RELEASE;
        else if (frameworkId == R.id.navigation_entry_uniform_sp_flat)
            app.activeProgram = ProgramType.SOUND;
        else if (frameworkId == R.id.navigation_entry_fixed_duration_band)
            app.activeProgram = ProgramType.LIGHT;
        else if (frameworkId == R.id.navigation_entry_coherent_epoch_mer)
            app.activeProgram = ProgramType.VIBRATE;
        else if (frameworkId == R.id.navigation_entry_relative_switchin)
            app.activeProgram = ProgramType.DISTANCE;
        else if (frameworkId == R.id.navigation_entry_go_no_go_fixed_dur)
            app.activeProgram = ProgramType.SPEECH;
        else if (frameworkId == R.id.navigation_entry_classify_multi_var)
            app.activeProgram = ProgramType.MOTION;
        else if (frameworkId == R.id.navigation_entry_phase)
            app.activeProgram = ProgramType.TIMELAPSE;
        else if (frameworkId == R.id.navigation_entry_amplitude)
            app.activeProgram = ProgramType.HDR;
        else if (frameworkId == R.id.navigation_entry_velocity)
            app.activeProgram = ProgramType.STARTRAIL;
        else if (frameworkId == R.id.navigation_entry_position)
            app.activeProgram = ProgramType.VIDEO;
        else if (frameworkId == R.id.navigation_entry_phase_arr_top_map_new)
            app.activeProgram = ProgramType.ND;
        else if (frameworkId == R.id.navigation_entry_freq_band_power)
            app.activeProgram = ProgramType.RULE_600;
        else if (frameworkId == R.id.nav_item_dongle)
            app.activeProgram = ProgramType.DONGLE;
        else if (frameworkId == R.id.navigation_entry_autoregress_obs)
            app.activeProgram = ProgramType.SENSOR_AUX;
        else if (frameworkId == R.id.navigation_entry_relative_change)
            app.activeProgram = ProgramType.SENSOR_FUSION;
        else if (frameworkId == R.id.navigation_entry_stim_history_leng)
            app.activeProgram = ProgramType.SENSOR_PIR;
        else if (frameworkId == R.id.navigation_entry_classify_mulit)
            app.activeProgram = ProgramType.SENSOR_LASER;
        else if (frameworkId == R.id.navigation_entry_oscillatory_feat)
            app.activeProgram = ProgramType.SENSOR_VALVE;
        else if (frameworkId == R.id.navigation_entry_fixed_duration_midd)
            app.activeProgram = ProgramType.SENSOR_LIGHT;
        else if (frameworkId == R.id.navigation_entry_directional_command)
            app.activeProgram = ProgramType.SENSOR_SOUND;
        else if (frameworkId == R.id.navigation_entry_interactive_mode)
            app.activeProgram = ProgramType.SENSOR_LIGHTNING;
        else if (frameworkId == R.id.navigation_entry_ar_move_blink_stan)
            app.activeProgram = ProgramType.SUN;
        else if (frameworkId == R.id.navigation_entry_calm_vs_neutral_det)
            app.activeProgram = ProgramType.LIGHTMETER;
        else if (frameworkId == R.id.navigation_entry_cross_frequency)
            app.activeProgram = ProgramType.DOF;
        else if (frameworkId == R.id.nav_item_test_delay)
            app.activeProgram = ProgramType.SENSOR_TRIGGER_DELAY_TEST;
        else if (frameworkId == R.id.navigation_entry_coherence)
            app.activeProgram = ProgramType.TIMER;
        else
            app.activeProgram = ProgramType.SHUTTER_RELEASE;
        applyProgramChange();
    }

    /**
     * Ticks counted by the start timer in startProgram, which uses them to fill the main wheel.
     */
    int tickCount = 0;
    ProgressBar actionProgress = null;

    /**
     * isReady returns true, so the serial page branch is not reached. Any earlier timer is
     * cancelled before a new one starts. For every program but shutter release, a 1300 ms timer
     * ticking every 20 ms fills the wheel while the device is expected to answer. If nothing has
     * set app.programRequested when the timer finishes, a timeout sound plays and the program
     * stops.
     */
    public void startProgram() {
        if (!isReady()) {
            showSerialNo();
            return;
        }
        app.playSound(R.raw.startclick);
        app.selectedProgram = app.activeProgram;
        setProgressPanelVisible(true);

        if (app.countDownTimer != null) {
            app.countDownTimer.cancel();
            app.countDownTimer = null;
        }

        if (app.activeProgram != ProgramType.SHUTTER_RELEASE) {
            progressValue.setText("");
            tickCount = 0;
            app.programRequested = false;
            app.countDownTimer = new CountDownTimer(1300, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer steps of 360 over 25: tick 1 gives 14 degrees, and tick 25 gives
                    // 360, a full wheel after about 500 ms. Later ticks stay capped at 360.
                    int value = ++tickCount * 360 / 25;
                    progressWheel.setProgress(value <= 360 ? value : 360);
                }

                @Override
                public void onFinish() {
                    progressWheel.setProgress(0);
                    lastProgressFraction = 0.0;
                    if (!app.programRequested) {
                        app.playSoundForKey(R.string.timeout);
                        stopProgram();
                    }
                }
            }.start();
        }
    }

    /**
     * The panel is hidden before selectedProgram is reset, because setProgressPanelVisible reads
     * it to decide on the slide. Resetting it also stops onStatusMessage from redrawing, and any
     * start timer is cancelled.
     */
    public void stopProgram() {
        app.playSound(R.raw.stopclick);
        setProgressPanelVisible(false);

        this.app.selectedProgram = ProgramType.PROGRAM_NONE;

        if (app.countDownTimer != null) {
            app.countDownTimer.cancel();
            app.countDownTimer = null;
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds. For example, 3725 gives 1 h 2 min 5 s. A
     * negative value clears all slots, which callers use as "no time" by passing -1. The layout
     * shrinks with the value: three pairs with hours, two with minutes only, and one with seconds
     * only. "%2d" pads to two characters, so 5 becomes " 5".
     */
    public void showTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;


        if (seconds < 0 || (hours <= 0 && minutes <= 0 && secs < 0)) {
            firstUnitLabel.setText("");
            firstValue.setText("");
            secondUnitLabel.setText("");
            secondValue.setText("");
            thirdUnitLabel.setText("");
            thirdValue.setText("");
        } else {
            if (hours > 0) {
                firstUnitLabel.setText(getString(R.string.unitHours));
                firstValue.setText(String.format("%2d", (hours)));
                secondUnitLabel.setText(getString(R.string.unitMinutes));
                secondValue.setText(String.format("%2d", (minutes)));
                thirdUnitLabel.setText(getString(R.string.unitSeconds));
                thirdValue.setText(String.format("%d", (secs)));
                minutesGroup.setVisibility(View.VISIBLE);
                hoursGroup.setVisibility(View.VISIBLE);
            } else if (minutes > 0) {
                firstUnitLabel.setText(getString(R.string.unitMinutes));
                firstValue.setText(String.format("%2d", (minutes)));
                secondUnitLabel.setText(getString(R.string.unitSeconds));
                secondValue.setText(String.format("%d", (secs)));
                minutesGroup.setVisibility(View.VISIBLE);
                hoursGroup.setVisibility(View.GONE);
            } else if (secs >= 0) {
                firstUnitLabel.setText(getString(R.string.unitSeconds));
                firstValue.setText(String.format("%d", (secs)));
                minutesGroup.setVisibility(View.GONE);
                hoursGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the serial number page as an overlay; startProgram calls this when isReady is false.
     */
    public void showSerialNo() {
        app.screen = ScreenPage.SERIALNO;
        showScreen();
    }

    /**
     * The licence check of the serial page. The code gives no rule for a valid serial, so this
     * check stays in force and accepts no serial: the page keeps the entry and stays editable.
     */
    public boolean hasValidSerial() {
        return false;
    }

    /**
     * Called while the device reports a running video capture: the progress panel's value shows
     * that the camera records.
     */
    public void onVideoCapture() {
        progressValue.setText(getString(R.string.videoRecording));
    }

    /**
     * Always true, so startProgram always proceeds.
     */
    public boolean isReady() {
        return true;
    }

    /**
     * Attaches the shared keypad listeners to a field. The view must be an ExtEditText, since
     * focusListener casts to that type.
     */
    public void setExtFocusChangeListener(View edit) {
        edit.setOnFocusChangeListener(focusListener);
        edit.setOnTouchListener(touchListener);
    }

    /**
     * A 200-byte ring buffer. The write index advances once for each received byte, the read index
     * follows it, and equal indices mean nothing is waiting.
     */
    byte rxBuffer[] = new byte[200];
    int rxWriteIndex = 0;
    int rxReadIndex = 0;

    /**
     * Setting both indexes to 0 drops every unread byte; the array contents themselves are not
     * cleared.
     */
    public void resetRxBuffer() {
        rxWriteIndex = 0;
        rxReadIndex = 0;
    }

    /**
     * Wraps at the end of the array: a write at index 199 moves the index to 200, which is set
     * back to 0.
     */
    private void writeRxByte(byte value) {
        rxBuffer[rxWriteIndex++] = value;
        if (rxWriteIndex == rxBuffer.length) {
            rxWriteIndex = 0;
        }
    }

    /**
     * Polls the buffer on the calling thread without sleeping, until a byte is there or maxDelay
     * milliseconds have passed. A negative maxDelay waits with no limit, and 0 allows a single
     * millisecond. The read index wraps like the write index. A timeout returns -1.
     */
    public byte readRxByte(int maxDelay) {
        long startTime = System.currentTimeMillis();

        while (maxDelay < 0 || (System.currentTimeMillis() - startTime) <= maxDelay) {
            if (rxReadIndex != rxWriteIndex) {
                byte value = rxBuffer[rxReadIndex++];
                if (rxReadIndex == rxBuffer.length) {
                    rxReadIndex = 0;
                }
                Log.e(TAG, String.format("getchar: %s", value));
                return value;
            }
        }
        return -1;
    }

    /**
     * Scan results are moved onto the main thread. There the devices overlay is looked up by the
     * tag showScreen gave it, and results that arrive while it is closed are dropped.
     */
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BluetoothScanFragment fragment = (BluetoothScanFragment) getSupportFragmentManager().findFragmentByTag("DevicesFragment");
                    if (fragment != null) {
                        fragment.addDevice(device);
                    }
                }
            });
        }
    };
}
