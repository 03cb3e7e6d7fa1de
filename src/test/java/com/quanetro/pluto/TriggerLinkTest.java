/*
 * Runs MainActivity and App against the TriggerDevice double on Robolectric's Bluetooth shadows.
 * Each test calls start(), so TriggerDevice.prepare() sets up Bluetooth before the activity
 * exists. The test then either scans through the devices page or links with TriggerDevice.connect,
 * which returns once the app has sent its challenge line. Lines go to the app with send() and come
 * back through written() or awaitLine(). The main looper runs only when a helper idles it, so each
 * send is followed by idle() before views or written lines are checked; the last test checks the
 * sound pool instead.
 */
package com.quanetro.pluto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.TriggerDevice;

/** The link to the trigger device: picking it on the devices page, and the lines it exchanges with the app. */
@RunWith(RobolectricTestRunner.class)
public class TriggerLinkTest {

    /**
     * prepare() must come before the build, because setup() runs the activity's creation, start
     * and resume in one go, and the Bluetooth state, LE feature and permissions have to be in
     * place by then.
     */
    private MainActivity start() {
        TriggerDevice.prepare();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock; this is how
     * posted GATT callbacks and UI updates reach the app and its views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment openDevices(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.mytoolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_devices));
        // Not idle(): the scan's ripple animates until the scan ends.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Gives null if no fragment carries this tag, and the test then fails on getView().
        return activity.getSupportFragmentManager().findFragmentByTag("DevicesFragment");
    }

    @Test
    public void pickingAScannedTriggerConnectsTheServiceToIt() {
        MainActivity activity = start();
        TriggerDevice device = TriggerDevice.inReach();
        Fragment page = openDevices(activity);

        device.advertise();
        // A second device, whose name is not the trigger's, reported to the same scan callback;
        // the page must still show only the trigger and keep the second row hidden.
        BluetoothDevice speaker = ((App) activity.getApplication()).bluetoothAdapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(speaker).setName("Speaker");
        activity.scanCallback.onLeScan(speaker, -50, new byte[0]);

        TextView name = page.getView().findViewById(R.id.deviceName0);
        assertEquals(TriggerDevice.NAME, name.getText().toString());
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.device1).getVisibility());

        // Tapping the first row must take the app through connecting, discovery and subscription
        // up to its challenge line, which awaitLine waits for. It must also store the trigger's
        // address as the chosen device.
        page.getView().findViewById(R.id.device0).performClick();
        device.awaitLine("pa ");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(TriggerDevice.ADDRESS, preferences.getString(activity.getString(R.string.deviceAddress), null));
    }

    @Test
    public void aRecreatedDevicesViewShowsTheScannedTrigger() {
        MainActivity activity = start();
        TriggerDevice device = TriggerDevice.inReach();
        Fragment page = openDevices(activity);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The view goes and comes back while the page stays.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();

        // Advertising only after the view came back checks that scan results reach the new view
        // and not the discarded one.
        device.advertise();

        TextView name = page.getView().findViewById(R.id.deviceName0);
        assertEquals(TriggerDevice.NAME, name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
    }

    @Test
    public void pmRequestIsAnsweredWithTheActiveProgramsParameters() {
        MainActivity activity = start();
        App app = (App) activity.getApplication();
        TriggerDevice device = TriggerDevice.connect(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.timelapseShots), 120)
                .putInt(app.getString(R.string.timelapseInterval), 5).commit();
        // The values were stored after connecting and before the request, so the reply must read
        // them as they are now; clearing drops the challenge so that written() holds only the
        // reply.
        device.clearWritten();

        device.send("pm");
        idle();

        // TIMELAPSE (the first program) sends its 13 parameters, shots and interval first.
        List<String> written = device.written();
        assertEquals(1, written.size());
        assertTrue(written.get(0).startsWith("pm " + App.ProgramType.TIMELAPSE.ordinal() + " 120 5 "));
        // Written lines lose their checksum token, so the 15 words are "pm", the program ordinal
        // and its 13 parameters.
        assertEquals(15, written.get(0).split(" ").length);
        assertTrue(app.programRequested);
    }

    @Test
    public void eachLineOfOneNotificationIsHandled() {
        MainActivity activity = start();
        TriggerDevice device = TriggerDevice.connect((App) activity.getApplication());
        device.clearWritten();

        // "pm -35\r\n" twice fits in one 20-byte notification.
        device.send("pm", "pm");
        idle();

        // Both requests arrive in one 16-byte packet: 'p' (112) plus 'm' (109) is 221, which wraps
        // to -35 in a byte, so each is "pm -35" plus CR LF, 8 bytes. Two replies show the app
        // splits on every line end within a notification.
        assertEquals(2, device.written().size());
    }

    @Test
    public void psLineUpdatesTheProgressPanelAndMalformedLinesAreIgnored() {
        MainActivity activity = start();
        App app = (App) activity.getApplication();
        TriggerDevice device = TriggerDevice.connect(app);
        activity.startProgram();
        // The device confirms the start within the deadline by asking for the parameters.
        device.send("pm");
        idle();

        // TIMELAPSE: 600 s in total, 150 s elapsed, 5 frames taken, 10 s to the next one.
        device.send("ps 2 0 600 150 5 10 50");
        idle();
        TextView count = activity.findViewById(R.id.hdrbrackets);
        TextView minutes = activity.findViewById(R.id.first_value);
        assertTrue(count.getText().toString().startsWith("5/"));
        assertEquals("2", minutes.getText().toString().trim());

        // A line with too few fields and one with a non-number field must both leave the panel as
        // the valid line set it, while the log still shows the bad line as received.
        device.send("ps 2 0 900 300");
        device.send("ps 2 0 900 x 7 10 50");
        idle();
        assertTrue(count.getText().toString().startsWith("5/"));
        assertEquals("2", minutes.getText().toString().trim());
        assertTrue(((TextView) activity.findViewById(R.id.log_view)).getText().toString().contains("<< ps 2 0 900 x 7 10 50"));
    }

    @Test
    public void srLineMovesTheSensorArc() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Stored before start() so the activity reads SENSOR_SOUND as the chosen program when it
        // builds its page.
        preferences.edit().putInt(RuntimeEnvironment.getApplication().getString(R.string.keyCameraButtonProgram),
                App.ProgramType.SENSOR_SOUND.ordinal()).commit();
        MainActivity activity = start();
        TriggerDevice device = TriggerDevice.connect((App) activity.getApplication());
        preferences.edit().putInt(activity.getString(R.string.keyGainSettingsInputSens), 50).commit();
        ProgressBar arc = activity.findViewById(R.id.arc_progress);

        device.send("sr 99 40");
        // Only this line names the chosen program's ordinal; the arc must end at its reading of
        // 40.
        device.send("sr " + App.ProgramType.SENSOR_SOUND.ordinal() + " 40");
        idle();

        assertEquals(40, arc.getProgress());
    }

    @Test
    public void triggerThatLeavesTheChallengeUnansweredIsDroppedAndReconnected() {
        MainActivity activity = start();
        TriggerDevice device = TriggerDevice.connect((App) activity.getApplication());
        device.clearWritten();

        // No reply within 2.2 s: the app closes the link, connects again and sends a new challenge.
        device.awaitLine("pa ");
    }

    @Test
    public void eachLoadedSoundPlaysItself() {
        App app = (App) RuntimeEnvironment.getApplication();
        // Both sounds are requested before either has loaded, and only startclick is then reported
        // loaded; only it may play, so each sound waits for its own load and not another's.
        app.playSound(R.raw.startclick);
        app.playSound(R.raw.stopclick);

        shadowOf(app.soundPool).notifyResourceLoaded(R.raw.startclick, true);

        assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.startclick));
        assertFalse(shadowOf(app.soundPool).wasResourcePlayed(R.raw.stopclick));
    }
}
