/*
 * Drives each phone-sensor program page of MainActivity under Robolectric and counts the "pm 1"
 * lines that the connected TriggerDevice records as releases. start() stores the program's ordinal
 * as the camera-button program so the activity opens that page, grants the page's permissions,
 * connects the device and clears its log. Each test then feeds the page sound, light,
 * acceleration, location, recognised speech or camera frames through Robolectric shadows, and
 * checks the count before and after the page is armed. releases() drains the main looper before
 * counting, and later() moves the looper clock past cooldowns and delays.
 */
package app.fragments2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speech.Recognizer;
import stubs.TriggerDevice;

/**
 * Each phone-sensor page, opened as the app reopens its last program, fed through Robolectric's
 * shadowed sensor: "pm 1" goes to the device when the page's rule says, and not otherwise. The
 * pages are instrumented so that their cooldown clock (System.currentTimeMillis) is Robolectric's,
 * which later() moves on without waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.fragments2")
public class PhoneTriggerTest {

    /**
     * Kept so tearDown can pause, stop and destroy the activity; tests that close it themselves
     * set it to null so it is not closed twice.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TriggerDevice device;
    /**
     * Set by addSensor and reused by sense(), so addSensor must run before any sense call.
     */
    private SensorManager sensorManager;

    /**
     * Preferences and permissions are set before buildActivity().setup() because the activity
     * picks its page while being created. TriggerDevice.prepare() also comes first, and connect()
     * comes after, once the App exists. clearWritten drops whatever was sent while opening, so
     * counts start at zero.
     */
    private void start(App.ProgramType program, String... permissions) {
        Application application = RuntimeEnvironment.getApplication();
        TriggerDevice.prepare();
        shadowOf(application).grantPermissions(permissions);
        // commit() writes synchronously, so the program is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putInt(application.getString(R.string.keyCameraButtonProgram), program.ordinal()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        device = TriggerDevice.connect((App) activity.getApplication());
        device.clearWritten();
        // Robolectric's clock counts from boot; a phone's has long passed the pages' cooldowns.
        later(3000);
    }

    private View page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame).getView();
    }

    /**
     * Idling first runs tasks already posted to the main looper, such as a release decided off the
     * UI thread. The count is cumulative since start(), not since the previous call.
     */
    private long releases() {
        shadowOf(Looper.getMainLooper()).idle();
        return device.written().stream().filter("pm 1"::equals).count();
    }

    /**
     * The tests call this before start(), so the sensor already exists when the page opens and
     * looks for it.
     */
    private Sensor addSensor(int type) {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    /**
     * Delivers one reading directly to every registered listener; a page that has not registered
     * gets nothing.
     */
    private void sense(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    /**
     * idleFor advances Robolectric's clock and runs the looper tasks that fall due in that span,
     * so delays and time-based cooldowns pass without real waiting.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void tearDown() {
        // Null when the test has already closed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The audio source is static, so it is cleared here to keep it out of the next test.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Written by the test thread and read by the recording thread, hence volatile. Every sample of
     * a read is this one value, so the RMS of a block equals it.
     */
    private volatile short amplitude;

    private final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // Fills exactly the requested span with the current amplitude.
            Arrays.fill(buffer, offset, offset + size, amplitude);
            try {
                // Pauses each read for about 5 ms, so the recording loop takes real time much like
                // a live microphone.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt, as when recording is stopped, ends the read with zero samples.
                return 0;
            }
            return size;
        }
    };

    /**
     * Loud and then quiet sound before arming releases nothing, and arming while it is quiet
     * releases nothing. Only loud sound after arming releases, and it does so once.
     */
    @Test
    public void soundAboveThresholdReleasesOnlyWhenArmed() throws Exception {
        ShadowAudioRecord.setSource(microphone);
        start(App.ProgramType.SOUND, Manifest.permission.RECORD_AUDIO);

        // RMS 3000 gives level 60 at the default sensitivity, over the threshold of 50.
        amplitude = 3000;
        // Real sleeps, because the recording thread reads on real time, not on the looper's clock.
        Thread.sleep(50);
        assertEquals(0, releases());
        // Quiet before arming, so the page does not see a loud level the moment it is armed.
        amplitude = 1000;
        Thread.sleep(50);
        assertEquals(0, releases());

        // was_triggered is this page's arming control.
        page().findViewById(R.id.was_triggered).performClick();
        Thread.sleep(50);
        assertEquals(0, releases());

        amplitude = 3000;
        Thread.sleep(50);
        assertEquals(1, releases());
    }

    @Test
    public void soundPageFreesTheMicrophoneWhenClosed() {
        ShadowAudioRecord.setSource(microphone);
        start(App.ProgramType.SOUND, Manifest.permission.RECORD_AUDIO);
        // Read from the fragment before closing, because closing removes the fragment.
        AudioRecord recorder = ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame), "audioRecord");
        controller.pause().stop().destroy();
        // Closing the page must release the recorder, which Robolectric reports as
        // STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());

        // Closed again within the 400 ms before the page starts recording.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().destroy();
        controller = null;
        // Running past the delay makes any start still pending for the destroyed page run now. The
        // test only passes if that throws nothing.
        later(500);
    }

    @Test
    public void lightAboveThresholdReleasesOnlyWhenArmed() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        start(App.ProgramType.LIGHT);

        // 80 before arming is ignored.
        sense(light, 80f);
        assertEquals(0, releases());

        page().findViewById(R.id.toggleButton).performClick();
        // After arming, 30 does not release and 80 does.
        sense(light, 30f);
        assertEquals(0, releases());
        sense(light, 80f);
        assertEquals(1, releases());
    }

    @Test
    public void shakeReleasesOnceAfterArmingCooldown() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        start(App.ProgramType.VIBRATE);

        // A jump from 9.8 to 14 m/s² before arming releases nothing.
        sense(accelerometer, 0f, 0f, 9.8f);
        sense(accelerometer, 0f, 0f, 14f);
        assertEquals(0, releases());

        page().findViewById(R.id.toggle_button).performClick();
        // Arming restarts the 1 s cooldown.
        later(1100);
        // A change of 0.5 m/s² at sensitivity 50 gives level 25.
        sense(accelerometer, 0f, 0f, 14.5f);
        assertEquals(0, releases());
        // Going back to 9.8 is a change of 4.7 m/s², well above the threshold, so it releases.
        sense(accelerometer, 0f, 0f, 9.8f);
        assertEquals(1, releases());
        // This jump comes with no clock time after the release, inside its cooldown, so the count
        // stays at 1.
        sense(accelerometer, 0f, 0f, 14f);
        assertEquals(1, releases());
    }

    /**
     * One degree of latitude is about 111195 m, so adding metresNorth / 111195 degrees moves the
     * fix that many metres north at a fixed longitude. For example, fix(30) lies at about 48.00027
     * degrees.
     */
    private static Location fix(double metresNorth) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.0 + metresNorth / 111195.0);
        location.setLongitude(11.0);
        location.setAccuracy(5f);
        // Both time stamps come from Robolectric's clocks, so each fix looks current to the page.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void distanceReleasesWhenMovedPastSetDistance() throws Exception {
        start(App.ProgramType.DISTANCE);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The first fix after arming, at 0 m, is where the distance is measured from.
        page().findViewById(R.id.was_triggered).performClick();
        shadowOf(locationManager).simulateLocation(fix(0));
        // At most one release per 2 s, counted from arming; fixes come at least 1 s apart.
        later(2100);
        // 20 m is short of the page's set distance.
        shadowOf(locationManager).simulateLocation(fix(20));
        assertEquals(0, releases());
        later(1100);
        // 30 m reaches it, and this fix comes 1.1 s after the last one.
        shadowOf(locationManager).simulateLocation(fix(30));
        assertEquals(1, releases());
        // The release point moved to 30 m.
        later(2100);
        // 50 m is only 20 m past the new point, so there is no release.
        shadowOf(locationManager).simulateLocation(fix(50));
        assertEquals(1, releases());
        later(1100);
        // 60 m is 30 m past it, so it releases.
        shadowOf(locationManager).simulateLocation(fix(60));
        assertEquals(2, releases());
    }

    @Test
    public void voiceKeyphraseReleasesWhenArmed() throws Exception {
        // AsyncTask work, including loading the speech model, runs at once on the calling thread,
        // so the model is ready before start() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(App.ProgramType.SPEECH, Manifest.permission.RECORD_AUDIO);

        // Heard before arming, so it is ignored.
        Recognizer.hear("pluto");
        assertEquals(0, releases());

        page().findViewById(R.id.toggle_button).performClick();
        later(1100);
        Recognizer.hear("hello there");
        assertEquals(0, releases());
        // A phrase that contains the keyword, with other words and a capital letter, still
        // matches.
        Recognizer.hear("ok Pluto");
        assertEquals(1, releases());
        // Listening goes on after a hit, past the cooldown.
        Recognizer.hear("pluto");
        // Still inside the cooldown that started with the release, so the count stays at 1.
        assertEquals(1, releases());
        later(1100);
        Recognizer.hear("pluto");
        assertEquals(2, releases());
    }

    /**
     * AsyncTask work is queued instead of run, so the model is still loading when the page is
     * armed. Running the queue afterwards must still lead to listening.
     */
    @Test
    public void voiceArmedWhileTheModelLoadsListensOnceLoaded() {
        List<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        start(App.ProgramType.SPEECH, Manifest.permission.RECORD_AUDIO);

        page().findViewById(R.id.toggle_button).performClick();
        loading.forEach(Runnable::run);
        later(1100);
        Recognizer.hear("pluto");
        assertEquals(1, releases());
    }

    private void frame(Camera camera, int luma) throws InterruptedException {
        // A YUV 4:2:0 buffer for 640×480: 307200 luma bytes plus 153600 chroma bytes, 460800 in
        // all. Every byte is set to one value, so the whole frame has a single brightness.
        byte[] data = new byte[640 * 480 * 3 / 2];
        Arrays.fill(data, (byte) luma);
        shadowOf(camera).invokePreviewCallback(data);
        // The frame is analysed on a worker thread.
        Thread.sleep(300);
    }

    /**
     * Robolectric reports no camera until one is described, so a back-facing camera 0 is added
     * before the page tries to open it.
     */
    private void startMotion() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        start(App.ProgramType.MOTION, Manifest.permission.CAMERA);
    }

    @Test
    public void motionReleasesWhenFrameChangesWhileRunning() throws Exception {
        startMotion();
        ViewGroup container = page().findViewById(R.id.previewContainer);
        // The Camera is read by reflection from the container's first child, the view that holds
        // it.
        Camera camera = ReflectionHelpers.getField(container.getChildAt(0), "camera");

        // A jump from dark to bright before arming releases nothing.
        frame(camera, 20);
        frame(camera, 200);
        assertEquals(0, releases());

        page().findViewById(R.id.toggleButton).performClick();
        // The same brightness as the previous frame, so there is no change to react to.
        frame(camera, 200);
        assertEquals(0, releases());
        // Bright to dark after arming is a change, so it releases.
        frame(camera, 20);
        assertEquals(1, releases());
    }

    @Test
    public void motionPreviewOpensOnlyWhileResumed() {
        startMotion();
        ViewGroup container = page().findViewById(R.id.previewContainer);

        // Paused, then closed, within the 250 ms before the preview opens: it does not open.
        controller.pause().resume().pause();
        later(300);
        // Only the view present at opening remains, because the preview was never added.
        assertEquals(1, container.getChildCount());
        controller.resume();
        later(300);
        // Once the page is resumed, the preview is added as a second child.
        assertEquals(2, container.getChildCount());
        // Ends with the same quick pause and close, and lets 300 ms pass, so a preview opening on
        // the destroyed page would surface here.
        controller.pause().resume().pause().stop().destroy();
        controller = null;
        later(300);
    }
}
