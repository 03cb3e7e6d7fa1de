/*
 * Opens each device-side sensor settings page of MainActivity and checks what the page stores,
 * what it sends to the connected TriggerDevice and how it shows the device's readings. open()
 * saves the program's ordinal under the camera-button key, builds the activity, connects the
 * device, clears its log and lets 100 ms of looper time pass before it returns the page's view.
 * touch() and pick() drive the SeekArc and the choice dialogs. Settings reach the device either as
 * the App's reply when the device sends "pm" after the page is closed, or directly when a send
 * button is pressed. Readings arrive as "sr" lines.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetro.pluto.App;
import com.quanetro.pluto.App.ProgramType;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.R;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.TriggerDevice;

/**
 * The device-side sensor pages, each opened as the app reopens its last program, with the trigger
 * stand-in connected: what a page stores is what App sends when the device asks ("pm"), and the
 * device's readings ("sr") move the open page's arc.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorPagesTest {

    private MainActivity activity;
    private App app;
    private SharedPreferences prefs;
    private TriggerDevice device;

    /**
     * prefs is assigned here, so tests read preferences only after calling open().
     */
    private View open(ProgramType program) {
        Application application = RuntimeEnvironment.getApplication();
        TriggerDevice.prepare();
        prefs = PreferenceManager.getDefaultSharedPreferences(application);
        prefs.edit().putInt(application.getString(R.string.keyCameraButtonProgram), program.ordinal()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (App) activity.getApplication();
        device = TriggerDevice.connect(app);
        device.clearWritten();
        // Lets the page finish work it posted while opening before the test starts.
        idle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame).getView();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The coordinates are relative to the view itself, because the event goes straight to its
        // dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps a row of the list the page's choice dialog shows. */
    private static void pick(Dialog dialog, int position) {
        // performItemClick with a null view and id 0 still runs the list's item-click listener for
        // that row. idle(0) then runs whatever the listener posted.
        findList(dialog.getWindow().getDecorView()).performItemClick(null, position, 0);
        idle(0);
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null if there is none. A
     * view that is not a group ends the loop at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /**
     * The stored device threshold falls as the arc rises. It fits 50 / 100^((percent − 50) / 50):
     * 50 % gives 50, and each 50 points divides it by 100. It is kept as a whole number, so 2.39
     * becomes 2.
     */
    @Test
    public void draggingTheArcStoresPercentAndDeviceThreshold() {
        View page = open(ProgramType.SENSOR_LIGHT);
        SeekArc seekArc = page.findViewById(R.id.seek_arc);

        // From the arc's start (lower left) round to its right end: 225 of 270 degrees is 83 %.
        touch(seekArc, MotionEvent.ACTION_DOWN, seekArc.getWidth(), seekArc.getHeight() / 2f);
        touch(seekArc, MotionEvent.ACTION_UP, seekArc.getWidth(), seekArc.getHeight() / 2f);

        assertEquals("83%", ((TextView) page.findViewById(R.id.percent_text)).getText().toString());
        assertEquals(83, prefs.getInt("pref_percent_gain", -1));
        // 50 / 100^(33/50) = 2.39
        assertEquals(2, prefs.getInt("lightThreshold", -1));
    }

    @Test
    public void soundPageChoiceAndDelayReachTheDeviceOnStart() {
        View page = open(ProgramType.SENSOR_SOUND);
        ((SeekArc) page.findViewById(R.id.seek_arc)).setProgress(75);
        Button choice = page.findViewById(R.id.choice_button);
        assertEquals("Shutter", choice.getText().toString());
        choice.performClick();
        ThresholdSettingFragment fragment = (ThresholdSettingFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_frame);
        // Row 1 is "Focus and shutter". The dialog is read from the fragment that built it when
        // the button was clicked.
        pick(fragment.choiceDialog, 1);
        ((EditText) page.findViewById(R.id.threshold_ext_focus_view)).setText("120");

        assertEquals("Focus and shutter", choice.getText().toString());
        assertEquals(1, prefs.getInt(activity.getString(R.string.pref_threshold_choice_index), -1));
        // Picking a row also closes the dialog.
        assertFalse(fragment.choiceDialog.isShowing());

        // Closing the page starts the sound program, which shows as selectedProgram.
        page.findViewById(R.id.close_button).performClick();
        assertEquals(ProgramType.SENSOR_SOUND, app.selectedProgram);
        device.send("pm");
        // delay, threshold (50 / 100^0.5 = 5), trigger mode, shutter mode
        assertEquals("pm 6 120 5 0 1", device.awaitLine("pm 6"));
    }

    @Test
    public void auxPageStoresArcChoiceAndDelayForTheDevice() {
        View page = open(ProgramType.SENSOR_AUX);
        ((SeekArc) page.findViewById(R.id.seek_arc)).setProgress(25);
        assertEquals("25%", ((TextView) page.findViewById(R.id.txt_arc_percent)).getText().toString());
        page.findViewById(R.id.btn_arc_choice).performClick();
        pick(((ArcSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame)).dialog, 1);
        ((EditText) page.findViewById(R.id.arc_seek_container)).setText("300");

        assertEquals("Focus and shutter", ((Button) page.findViewById(R.id.btn_arc_choice)).getText().toString());
        assertEquals(1, prefs.getInt(activity.getString(R.string.pref_arc_choice_index), -1));

        page.findViewById(R.id.btn_droplet_send).performClick();
        assertEquals(ProgramType.SENSOR_AUX, app.selectedProgram);
        // The aux reply puts the threshold before the delay, the reverse of the sound reply.
        device.send("pm");
        // threshold (50 / 100^-0.5 = 500), delay, trigger mode, shutter mode
        assertEquals("pm 9 500 300 0 1", device.awaitLine("pm 9"));
    }

    @Test
    public void readingAtTheStoredThresholdShowsHalfOnTheOpenPagesArc() {
        View page = open(ProgramType.SENSOR_SOUND);
        ArcProgress level = page.findViewById(R.id.arc_progress);
        // untouched, the page shows 50 %: the reading is taken as it is
        device.send("sr 6 50");
        idle(0);
        assertEquals(50, level.getProgress());

        ((SeekArc) page.findViewById(R.id.seek_arc)).setProgress(75);
        // At 75 % this threshold is 50 / 100^0.5 = 5.
        int threshold = prefs.getInt("soundThreshold", -1);

        device.send("sr 6 " + threshold);
        idle(0);
        // The assertions fit a shown value of reading × 50 / threshold, capped at 100. A reading
        // of 50 at threshold 50 shows 50, 5 at threshold 5 shows 50, and 100 at threshold 5 gives
        // 1000, shown as 100.
        assertEquals(50, level.getProgress());

        // above 100 the arc stays full
        device.send("sr 6 " + 20 * threshold);
        idle(0);
        assertEquals(100, level.getProgress());
    }

    @Test
    public void dropletSendLineCarriesTheSteppedField() {
        View page = open(ProgramType.SENSOR_LASER);
        // Choosing the flash-delay field opens the stepper panel labelled for it.
        page.findViewById(R.id.btn_droplet_flash_delay).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.panel_droplet_steps).getVisibility());
        assertEquals("Flash delay", ((TextView) page.findViewById(R.id.lbl_droplet_label)).getText().toString());
        // One increase, then confirm, writes the stepped value into the field.
        page.findViewById(R.id.btn_droplet_increase).performClick();
        page.findViewById(R.id.btn_droplet_confirm).performClick();
        assertEquals("105", ((EditText) page.findViewById(R.id.input_droplet_flash_delay)).getText().toString());

        page.findViewById(R.id.btn_droplet_send).performClick();
        // Send writes straight to the device, with no "pm" request. The stepped value comes first
        // and the other fields are zero.
        assertEquals("pm 5 105 0 0 0 0 0 0 0 0", device.awaitLine("pm 5"));
    }

    @Test
    public void dropletPlayStepsAndResendsEachPeriodUntilPaused() {
        View page = open(ProgramType.SENSOR_LASER);
        page.findViewById(R.id.btn_droplet_2_size).performClick();
        ((EditText) page.findViewById(R.id.input_droplet_droplet_step)).setText("10");
        ((EditText) page.findViewById(R.id.input_droplet_droplet_timer)).setText("2");

        // With a timer of 2, two lines go out in 3 s. Each line adds the step of 10 before
        // sending, giving 110 and then 120. The 6 s after pausing send nothing.
        page.findViewById(R.id.btn_droplet_play_pause).performClick();
        idle(3000);
        page.findViewById(R.id.btn_droplet_play_pause).performClick();
        idle(6000);

        assertEquals(Arrays.asList("pm 5 2400 0 0 0 0 110 0 0 0", "pm 5 2400 0 0 0 0 120 0 0 0"),
                device.written().stream().filter(line -> line.startsWith("pm 5")).collect(Collectors.toList()));
    }

    @Test
    public void leavingTheDropletPageStopsItsStepping() {
        View page = open(ProgramType.SENSOR_LASER);
        page.findViewById(R.id.btn_droplet_2_size).performClick();
        page.findViewById(R.id.btn_droplet_play_pause).performClick();
        idle(100);
        // the drawer's HDR entry
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 3, 0);
        // Clears what was sent before leaving, so only sends after leaving count.
        device.clearWritten();
        // Any stepping left running would send within these 12 s.
        idle(12000);

        assertEquals(List.of(), device.written().stream().filter(line -> line.startsWith("pm 5")).collect(Collectors.toList()));
    }

    @Test
    public void seekArcFollowsTouchesOnTheArcOnly() {
        View page = open(ProgramType.SENSOR_SOUND);
        SeekArc seekArc = page.findViewById(R.id.seek_arc);
        List<String> calls = new ArrayList<>();
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(SeekArc arc, int progress, boolean fromUser) {
                calls.add(progress + (fromUser ? " by user" : ""));
            }

            @Override
            public void onStartTrackingTouch(SeekArc arc) {
                calls.add("start");
            }

            @Override
            public void onStopTrackingTouch(SeekArc arc) {
                calls.add("stop");
            }
        });
        float w = seekArc.getWidth();
        float h = seekArc.getHeight();
        touch(seekArc, MotionEvent.ACTION_DOWN, 0, h / 2);      // left: 45 of 270 degrees
        touch(seekArc, MotionEvent.ACTION_MOVE, w / 2, h);      // bottom: in the opening, ignored
        touch(seekArc, MotionEvent.ACTION_MOVE, w / 2, 0);      // top: the middle
        touch(seekArc, MotionEvent.ACTION_UP, w / 2, 0);
        seekArc.setProgress(50);                                // unchanged: no call
        seekArc.setProgress(150);                               // held at 100

        // 45 of 270 degrees is 16.7 %, reported as 17, so progress is rounded to the nearest whole
        // number. The touch in the opening and setProgress(50) add nothing. 150 is reported as 100
        // with fromUser false.
        assertEquals(Arrays.asList("start", "17 by user", "50 by user", "stop", "100"), calls);
    }
}
