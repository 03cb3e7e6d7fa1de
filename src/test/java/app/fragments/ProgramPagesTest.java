/*
 * Robolectric tests that drive the program pages with real touch events, keypad presses and wheel
 * turns. They then read back field text, shared preferences, app.selectedProgram and the lines the
 * trigger device received. open must run first: it stores the program ordinal, builds MainActivity
 * and fills the activity, app and prefs fields the helpers use. connect comes only after open,
 * just before a program starts. The looper is advanced only through idle, so every timer fires at
 * a point the test picks.
 */
package app.fragments;

import static com.quanetro.pluto.helper.spinnerwheel.WheelViewTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quanetro.pluto.App;
import com.quanetro.pluto.App.ProgramType;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.R;
import com.quanetro.pluto.helper.ExtEditText;
import com.quanetro.pluto.helper.ExtSpinnerWheel;
import com.quanetro.pluto.helper.spinnerwheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubs.TriggerDevice;

/**
 * The camera program pages, each opened as the app reopens its last program, with the trigger stand-in
 * connected: what a page's fields and wheels store is what App sends when the device asks ("pm") and
 * what the progress panel shows once the program starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramPagesTest {

    /**
     * Set anew by each test through open and connect, and read by every helper.
     */
    private MainActivity activity;
    private App app;
    private SharedPreferences prefs;
    private TriggerDevice device;

    private View open(ProgramType program) {
        Application application = RuntimeEnvironment.getApplication();
        TriggerDevice.prepare();
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
        prefs.edit().putInt(application.getString(R.string.keyCameraButtonProgram), program.ordinal()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        // 100 ms lets the startup work queued by setup run before the page is looked up.
        idle(100);
        return page();
    }

    /** Connects the trigger just before it is needed: the stand-in answers no challenge, so App drops it after 2.2 s. */
    private void connect() {
        device = TriggerDevice.connect(app);
        app.authenticated = true;
        device.clearWritten();
    }

    private View page() {
        // The fragment is looked up each time rather than kept, so the view returned is whatever
        // main_fragment_frame currently holds.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame).getView();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(View root, int id) {
        // Trimming drops surrounding whitespace, so assertions compare only the visible
        // characters.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** Touches a field as a finger does: the first touch focuses it and opens its keypad or picker. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down/up pair 50 ms apart at (1,1), inside the view, reads as a tap. The 100 ms idle
        // lets the keypad or picker it opens appear.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(100);
    }

    /** Touches the screen where this view is drawn: the touch goes to whatever is on top there. */
    private void touchScreenAt(View view) {
        int[] at = new int[2];
        // getLocationInWindow gives the top-left corner in window coordinates, and adding half the
        // size aims at the centre. Unlike tap, the event enters through the activity, so the
        // window routes it to whichever view is on top at that point.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Presses the key with this label on the shown keypad. */
    private void press(int keypadId, String label) {
        KeyboardView keypad = activity.findViewById(keypadId);
        for (Keyboard.Key key : keypad.getKeyboard().getKeys()) {
            if (label.contentEquals(key.label)) {
                // Key coordinates are relative to the keyboard's content, so the view's padding is
                // added to reach the key centre. The events go straight to onTouchEvent. An
                // unknown label ends in the AssertionError below.
                float x = keypad.getPaddingLeft() + key.x + key.width / 2f;
                float y = keypad.getPaddingTop() + key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                keypad.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                keypad.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle(0);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Starts the page's program and answers as the device does; returns the parameters App sent. */
    private String start(int buttonId) {
        connect();
        page().findViewById(buttonId).performClick();
        // After the click and idle(0), the device sends "pm", and the first line App writes back
        // starting with "pm " is returned whole.
        idle(0);
        device.send("pm");
        return device.awaitLine("pm ");
    }

    @Test
    public void timelapsePresetFillsTheFieldsAndIsWhatTheDeviceGets() {
        View page = open(ProgramType.TIMELAPSE);

        // One item on the preset wheel fills all three fields: 40m 0s is 2400 s, 240 shots and 10
        // s. Those appear in the parameter line as 2400, 10 and 240.
        turn(page.findViewById(R.id.presetWheel), 1);

        assertEquals("40m 0s", text(page, R.id.exposureTimeInput));
        assertEquals("240shots", text(page, R.id.intervalInput));
        assertEquals("10s", text(page, R.id.delayInput));
        assertEquals("pm 2 2400 10 240 0 0 3 3 1 0 1 1 1 1", start(R.id.confirmButton));
        assertEquals(ProgramType.TIMELAPSE, app.selectedProgram);
        // The progress panel shows 2400 s as 40 and a shot counter of 0/240.
        assertEquals("40", text(activity, R.id.first_value));
        assertEquals("0/240", text(activity, R.id.hdrbrackets));
    }

    /**
     * An overload for views outside the page, such as the progress panel and the keypad.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void keypadKeysEditTheTouchedCountAndOkClosesTheKeypad() {
        View page = open(ProgramType.TIMELAPSE);
        View shots = page.findViewById(R.id.intervalInput);

        tap(shots);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboard_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keypad_integer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.time_picker).getVisibility());
        // Three Del presses empty the field before 1 and 2 are typed.
        press(R.id.keypad_integer, "Del");
        press(R.id.keypad_integer, "Del");
        press(R.id.keypad_integer, "Del");
        press(R.id.keypad_integer, "1");
        press(R.id.keypad_integer, "2");

        assertEquals("12shots", text(page, R.id.intervalInput));
        // Each key writes the new count to prefs at once, before OK is pressed.
        assertEquals(12, prefs.getInt("timelapseFrameRate", -1));
        // 3600 s over 12 shots: one every 300 s, and the preset turns to custom.
        assertEquals("5m 0s", text(page, R.id.delayInput));
        // Item 0 of the preset wheel is the custom entry.
        assertEquals(0, ((ExtSpinnerWheel) page.findViewById(R.id.presetWheel)).getCurrentItem());

        // OK hides the whole keyboard layout, not just the integer keypad.
        press(R.id.keypad_integer, "OK");
        assertEquals(View.GONE, activity.findViewById(R.id.keyboard_layout).getVisibility());
    }

    @Test
    public void keyThatWouldPassTheMaximumLeavesTheCountAsItWas() {
        // Stored before open, so the page starts with 20000 shots.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("timelapseFrameRate", 20000).commit();
        View page = open(ProgramType.TIMELAPSE);
        tap(page.findViewById(R.id.intervalInput));

        // Appending 0 would make 200000, so the key is refused, and neither the text nor the
        // stored value changes.
        press(R.id.keypad_integer, "0");

        assertEquals("20000shots", text(page, R.id.intervalInput));
        assertEquals(20000, prefs.getInt("timelapseFrameRate", -1));
        ExtEditText wide = new ExtEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.editTextType, "integer").addAttribute(R.attr.prefKey, "wide")
                .addAttribute(R.attr.maxValue, "2147483647").build());
        // Eleven 9s are appended but only nine are kept: 999999999 fits under 2147483647, while
        // ten nines would not.
        for (int i = 0; i < 11; i++) wide.append("9");
        assertEquals("999999999", wide.getText().toString());
    }

    @Test
    @Config(qualifiers = "de")
    public void decimalFieldStartsAtItsDefaultAndTakesItsKeysUnderACommaLocale() {
        ExtEditText field = new ExtEditText(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.editTextType, "decimal").addAttribute(R.attr.prefKey, "ratio")
                .addAttribute(R.attr.defaultValue, "2.5").addAttribute(R.attr.minValue, "1").build());
        // The default shows with a dot even under the comma locale of the "de" qualifier.
        assertEquals("2.5", field.getText().toString());

        field.append("0");
        field.append(".");

        // Neither key changes the field, and the stored float remains 2.5.
        assertEquals("2.5", field.getText().toString());
        assertEquals(2.5f, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getFloat("ratio", 0), 0);
    }

    @Test
    public void timeFieldOpensThePickerAtItsTimeAndTakesTheTurnedTime() {
        View page = open(ProgramType.TIMELAPSE);

        tap(page.findViewById(R.id.delayInput));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_picker).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keypad_integer).getVisibility());
        View seconds = activity.findViewById(R.id.second_wheel);
        // The picker opens at the field's current time: the seconds wheel shows 15.
        assertEquals(15, ((WheelView) seconds).getCurrentItem());

        // Turning five items moves the seconds from 15 to 20. That value is stored under
        // timelapseInterval and the shot count is recomputed from it.
        turn(seconds, 5);

        assertEquals("20s", text(page, R.id.delayInput));
        assertEquals(20, prefs.getInt("timelapseInterval", -1));
        // 3600 s at one shot every 20 s
        assertEquals("180shots", text(page, R.id.intervalInput));
    }

    @Test
    public void exposureSubPageHidesAndTakesTheTouchesOfTheTimelapsePage() {
        View page = open(ProgramType.TIMELAPSE);
        page.findViewById(R.id.exposureToggle).performClick();
        // The second of idle time runs the delayed work of showing the sub page before the touch.
        idle(1000);

        // The sub page covers the delay field, so a touch at that spot must not open the keypad.
        touchScreenAt(page.findViewById(R.id.delayInput));

        assertEquals(View.GONE, activity.findViewById(R.id.keyboard_layout).getVisibility());
    }

    @Test
    public void hdrWheelsKeepTheBracketInsideTheExposureRange() {
        View page = open(ProgramType.HDR);
        ExtSpinnerWheel centre = page.findViewById(R.id.firstWheel);
        ExtSpinnerWheel frames = page.findViewById(R.id.secondWheel);
        ExtSpinnerWheel step = page.findViewById(R.id.thirdWheel);

        // At 1/3200 (item 1) there is room for one step below: 9 frames fall back to 3.
        turn(frames, 3);
        // Item 0 (3 frames) is what the frame wheel falls back to, and the frame count is stored
        // as the string "3".
        assertEquals(0, frames.getCurrentItem());
        assertEquals("3", prefs.getString("hdrMaxShutter", null));

        // Twenty items up puts the centre at item 21, where 9 frames fit.
        turn(centre, 20);
        turn(frames, 3);
        assertEquals(3, frames.getCurrentItem());
        // 4 steps each side of item 21 leave room for steps of 5 items: 3 EV (9) falls back to 1 EV (3).
        turn(step, 4);
        assertEquals(2, step.getCurrentItem());
        // 9 frames of 1 EV need 12 items below the centre.
        turn(centre, -30);
        // Thirty items down from 21 stops at 12 instead of going below 0.
        assertEquals(12, centre.getCurrentItem());

        // The line carries centre item 12, 9 frames and a step of 3 items, and the counter starts
        // at 0/9.
        assertEquals("pm 3 12 9 3", start(R.id.actionButton));
        assertEquals("0/9", text(activity, R.id.hdrbrackets));
    }

    @Test
    public void bulbModeOpensTheShutterForItsTimeThenClosesIt() {
        View page = open(ProgramType.SHUTTER_RELEASE);
        // Item 1 of the mode wheel is bulb: its panel appears and the label changes.
        turn(page.findViewById(R.id.shutterModeWheel), 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.bulbPanel).getVisibility());
        assertEquals(activity.getString(R.string.bulbLabel), text(page, R.id.shutterModeLabel));
        // The one-second duration is written after the page is open, and is read when the release
        // starts.
        prefs.edit().putInt("bulbDurationKey", 1).commit();

        connect();
        page.findViewById(R.id.actionButton).performClick();
        assertEquals(ProgramType.SHUTTER_RELEASE, app.selectedProgram);
        // 1100 ms covers the one-second bulb time and the step that closes the shutter.
        idle(1100);

        device.awaitLine("pc 27");
        // Only "pc" lines are kept, so other traffic with the device does not affect the
        // comparison.
        assertEquals(List.of("pc 26", "pc 27"),
                device.written().stream().filter(line -> line.startsWith("pc")).collect(Collectors.toList()));
        assertEquals(ProgramType.PROGRAM_NONE, app.selectedProgram);
    }

    @Test
    public void timerReleaseCountsDownOverTheShutterPageUntilItsButtonStopsIt() {
        View page = open(ProgramType.SHUTTER_RELEASE);
        // Item 4 of the mode wheel is the timer, here with a 3-second duration.
        turn(page.findViewById(R.id.shutterModeWheel), 4);
        prefs.edit().putInt("timerDurationKey", 3).commit();
        connect();
        View button = page.findViewById(R.id.actionButton);
        button.performClick();
        idle(500);

        TextView seconds = activity.findViewById(R.id.first_value);
        assertEquals("2", seconds.getText().toString());
        // After 500 ms the count already reads 2, and the countdown is really on screen over the
        // shutter page.
        assertTrue(seconds.getGlobalVisibleRect(new Rect()));
        // The touch at the button's place reaches the button through the countdown and ends the
        // program. With 3000 ms more and nothing written, the release never fired.
        touchScreenAt(button);
        assertEquals(ProgramType.PROGRAM_NONE, app.selectedProgram);
        idle(3000);
        assertEquals(List.of(), device.written());
    }

    @Test
    public void holdModeClosesTheShutterWhenThePressIsCancelled() {
        View page = open(ProgramType.SHUTTER_RELEASE);
        // Item 6 of the mode wheel is hold: pressing opens the shutter.
        turn(page.findViewById(R.id.shutterModeWheel), 6);
        connect();
        View button = page.findViewById(R.id.actionButton);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(200);
        // A cancelled press, as when the gesture is taken away, must close the shutter just as
        // lifting the finger does.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        idle(100);

        device.awaitLine("pc 27");
        assertEquals(List.of("pc 26", "pc 27"),
                device.written().stream().filter(line -> line.startsWith("pc")).collect(Collectors.toList()));
        assertEquals(ProgramType.PROGRAM_NONE, app.selectedProgram);
    }

    @Test
    public void timerModeWheelSwapsThePanelsAndStartSendsShotsAndTimes() {
        View page = open(ProgramType.TIMER);
        assertEquals(View.VISIBLE, page.findViewById(R.id.modeDefaultPanel).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.modeAlternatePanel).getVisibility());

        // One item on the mode wheel hides the default panel and shows the alternate one.
        turn(page.findViewById(R.id.modeWheel), 1);

        assertEquals(View.GONE, page.findViewById(R.id.modeDefaultPanel).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.modeAlternatePanel).getVisibility());
        assertEquals("pm 10 1 3 3 1 0 0 2 0 0", start(R.id.actionButton));
    }

    @Test
    public void starTrailShowsTheTimeAndCountTheDeviceIsSent() {
        open(ProgramType.STARTRAIL);
        // App's first-launch values: 1 exposure of 60 s, no gap, 60 s foreground.
        assertEquals("pm 4 60 1 60 0", start(R.id.actionButton));
        assertEquals("2", text(activity, R.id.first_value));
        assertEquals("0/1", text(activity, R.id.hdrbrackets));
    }

    @Test
    public void videoShowsTheDurationTheDeviceIsSent() {
        open(ProgramType.VIDEO);
        // 3600 s is shown on the progress panel as 1 with the hours unit.
        assertEquals("pm 35 3600 1803 0", start(R.id.confirmButton));
        assertEquals("1", text(activity, R.id.first_value));
        assertEquals(activity.getString(R.string.unitHours), text(activity, R.id.first_unit));
    }
}
