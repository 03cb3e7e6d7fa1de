/*
 * Robolectric tests of the calculator pages. Each test seeds the default shared preferences, and
 * start stores the program ordinal under the camera-button key so MainActivity opens that page.
 * The main looper runs queued work only inside idleFor, so every delay in a test fires at a chosen
 * point. The trigger tests call TriggerDevice.prepare before the activity is built and connect
 * after it. They then set app.authenticated, clear the written log and compare the "pc" lines the
 * device received. The light-meter tests add a light sensor to the shadow SensorManager and push
 * readings into it.
 */
package app.exposure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.R;
import com.quanetro.pluto.helper.PieChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;

import res.PrefKeys;
import res.ViewIds;
import stubs.TriggerDevice;

@RunWith(RobolectricTestRunner.class)
public class CalculatorPagesTest {
    /**
     * JUnit builds a new instance for every test method, and Robolectric gives each test a fresh
     * application, so these fields never carry state between tests.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private MainActivity start(App.ProgramType program) {
        // commit writes synchronously, so the program choice is stored before setup creates the
        // activity and reads it.
        prefs.edit().putInt(app.getString(R.string.keyCameraButtonProgram), program.ordinal()).commit();
        // setup drives the activity through create, start and resume. idleFor(0) then runs
        // whatever those steps queued on the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(0);
        return activity;
    }

    private static void idleFor(long millis) {
        // idleFor advances the looper clock by millis and runs every task due within that span, so
        // delayed timers fire only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the list dialog the last tap opened. */
    private static void pick(int position) {
        // pick relies on the preceding click having shown a dialog. The first ListView found in
        // that dialog's window is taken as its list of choices.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findView(dialog.getWindow().getDecorView(), ListView.class);
        // performItemClick needs a row view, so the adapter builds one for the position; the
        // position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleFor(0);
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match of the
     * type, or null when the tree has none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ndFilterMultipliesTheShutterAndRunsTheTimedExposure() {
        // 1/30 s behind an ND64 filter: 64/30 = 2.13 s
        prefs.edit().putInt(app.getString(PrefKeys.pref_shutter_index), 24)
                .putInt(app.getString(PrefKeys.pref_iso_index), 5).commit();
        TriggerDevice.prepare();
        MainActivity activity = start(App.ProgramType.ND);
        assertEquals("2.1s", text(activity, ViewIds.exposure_text));

        TriggerDevice device = TriggerDevice.connect(app);
        // After connecting, authentication is set by hand and the log emptied, so only lines
        // caused by the start tap are compared.
        app.authenticated = true;
        device.clearWritten();
        View page = activity.getSupportFragmentManager().findFragmentById(ViewIds.main_fragment_frame).getView();
        page.findViewById(ViewIds.progress_wheel).performClick();
        // 64/30 s is about 2133 ms, so at 2000 ms only the opening line has been written. By 2200
        // ms the closing line has followed, which shows the ND-scaled time is what separates them.
        idleFor(2000);
        assertEquals(Arrays.asList("pc 26"), device.written());
        idleFor(200);
        assertEquals(Arrays.asList("pc 26", "pc 27"), device.written());
        assertEquals(app.getString(PrefKeys.status_idle), text(activity, ViewIds.status_text));
    }

    /** Native graphics mode runs the real NumberPicker, whose input filter completes each label. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ndShutterPickerShowsTheChosenSpeed() {
        MainActivity activity = start(App.ProgramType.ND);
        NumberPicker picker = activity.findViewById(ViewIds.shutter_picker);
        EditText label = findView(picker, EditText.class);
        String[] speeds = picker.getDisplayedValues();
        // Every index is set in turn, and each time the label must show exactly the displayed
        // value for that index.
        for (int i = speeds.length - 1; i >= 0; i--) {
            picker.setValue(i);
            assertEquals(speeds[i], label.getText().toString());
        }
    }

    @Test
    public void rule600AndNpfGiveTheLongestExposureAndASecondTapAborts() {
        // Both values are stored as strings: 24 is the focal length and 2.8 the aperture that the
        // expected times below are built from.
        prefs.edit().putString(app.getString(PrefKeys.MeteringValueB), "24")
                .putString(app.getString(PrefKeys.MeteringValueA), "2.8").commit();
        TriggerDevice.prepare();
        MainActivity activity = start(App.ProgramType.RULE_600);

        // 500 rule at 24 mm on APS-C (CoC 0.02, crop 1.5): 500 / 36
        activity.findViewById(ViewIds.ShutterButton).performClick();
        // Each button opens a list dialog that pick answers. 36 is 24 mm times the 1.5 crop, and
        // 500 / 36 = 13.89 is shown to one decimal as 13.9s.
        pick(1);
        activity.findViewById(ViewIds.NdButton).performClick();
        pick(2);
        assertEquals("13.9s", text(activity, ViewIds.ExposureTextView));

        // NPF needs a pixel pitch: a bare format gives no time, a camera with 5.95 µm pixels
        // gives (35 * 2.8 + 30 * 5.95) / 24
        activity.findViewById(ViewIds.ShutterButton).performClick();
        pick(4);
        assertEquals("--", text(activity, ViewIds.ExposureTextView));
        // With no time, the wheel is disabled, so no exposure can be started.
        assertFalse(activity.findViewById(ViewIds.ProgressWheelView).isEnabled());
        activity.findViewById(ViewIds.NdButton).performClick();
        // 35 * 2.8 = 98 and 30 * 5.95 = 178.5, and 276.5 / 24 = 11.52 is shown as 11.5s.
        pick(8);
        assertEquals("11.5s", text(activity, ViewIds.ExposureTextView));

        TriggerDevice device = TriggerDevice.connect(app);
        app.authenticated = true;
        device.clearWritten();
        View wheel = activity.findViewById(ViewIds.ProgressWheelView);
        assertTrue(wheel.isEnabled());
        // The second tap comes at 1000 ms, long before 11.5 s. After 15 s more, the log still
        // holds only the open and close lines, so the abort closed the shutter and nothing fired
        // again.
        wheel.performClick();
        idleFor(1000);
        wheel.performClick();
        idleFor(15000);
        assertEquals(Arrays.asList("pc 26", "pc 27"), device.written());
    }

    private Sensor addLightSensor() {
        // The sensor must be added before start, so the page finds a light sensor when it opens.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(light);
        return light;
    }

    private void sendLux(Sensor light, float lux) {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // every fifth reading reaches the dial
        for (int i = 0; i < 5; i++) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{lux}).build());
        }
        // After the five events, 300 ms of looper time runs any delayed update before the
        // assertions.
        idleFor(300);
    }

    @Test
    public void lightMeterShowsTheEvOfLuxIsoAndCalibrationAndTheButtonStopsIt() {
        prefs.edit().putString(app.getString(PrefKeys.pref_iso), "200").commit();
        Sensor light = addLightSensor();
        MainActivity activity = start(App.ProgramType.LIGHTMETER);
        idleFor(400);

        // log2(200 * 1280 / 250) = 10; at f/1.4 that is 1/500 s, one stop past the dial's middle
        sendLux(light, 1280);
        assertEquals("EV 10.0", text(activity, ViewIds.ev_text));
        assertEquals(10, ((PieChart) activity.findViewById(ViewIds.pie_chart)).getPieRotation());

        // The fragment itself is the registered sensor listener, so after the button press it must
        // no longer be attached to the sensor manager.
        activity.findViewById(ViewIds.measure_button).performClick();
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        assertFalse(shadowOf(sensorManager).hasListener(
                (LightMeterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame)));
    }

    @Test
    public void lightMeterPinsTheDialAtTheBrightEnd() {
        prefs.edit().putString(app.getString(PrefKeys.pref_iso), "25600").commit();
        Sensor light = addLightSensor();
        MainActivity activity = start(App.ProgramType.LIGHTMETER);
        idleFor(400);

        // EV 23.3: shorter than 1/8000 s even at f/22
        sendLux(light, 100000);
        // 25600 * 100000 / 250 = 10240000, whose log2 is 23.29, shown as 23.3. Rotation 130 is
        // where the dial stays pinned at its bright end.
        assertEquals("EV 23.3", text(activity, ViewIds.ev_text));
        assertEquals(130, ((PieChart) activity.findViewById(ViewIds.pie_chart)).getPieRotation());
    }

    @Test
    public void depthOfFieldShowsNearAndFarLimitsAndGoesInfiniteBeyondHyperfocal() {
        // 50 mm at f/8 on full frame focused at 5 m: hyperfocal 10.47 m, near 3.39 m, far 9.53 m
        prefs.edit().putString(app.getString(PrefKeys.focalLengthKey), "50")
                .putString(app.getString(PrefKeys.fNumberKey), "8")
                .putInt(app.getString(PrefKeys.distanceKey), 5).commit();
        MainActivity activity = start(App.ProgramType.DOF);
        // Front depth is 5 − 3.39 = 1.61 m, back about 4.52 m and total 6.13 m. Each percentage is
        // that side's share of the total.
        assertEquals("1.61m", text(activity, ViewIds.frontDepthText));
        assertEquals("4.52m", text(activity, ViewIds.backDepthText));
        assertEquals("6.13m", text(activity, ViewIds.totalDepthText));
        assertEquals("26.2%", text(activity, ViewIds.frontPercentText));
        assertEquals("73.7%", text(activity, ViewIds.backPercentText));

        // The graph is the first child of graphContainer. It is laid out and drawn on a 600×400
        // bitmap only to run its drawing with real sizes; nothing is asserted, so it just must not
        // throw.
        View graph = ((FrameLayout) activity.findViewById(ViewIds.graphContainer)).getChildAt(0);
        graph.layout(0, 0, 600, 400);
        graph.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));

        ((TextView) activity.findViewById(ViewIds.valueInput)).setText("20");
        idleFor(0);
        assertEquals("∞", text(activity, ViewIds.backDepthText));
        assertEquals("∞", text(activity, ViewIds.totalDepthText));
        assertEquals("13.1m", text(activity, ViewIds.frontDepthText));
    }
}
