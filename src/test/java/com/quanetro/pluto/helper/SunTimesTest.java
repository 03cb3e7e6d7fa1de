/*
 * Checks the sun page of MainActivity and the SunCalculator behind it. The page tests fix the
 * clock zone and location, select the SUN program in preferences, build the activity and feed
 * fixes through the LocationManager shadow. They then read the page's views, or run the
 * FetchAddressIntentService the page started with a Geocoder shadow that gives a chosen address.
 * The calculator tests compare its times with known sunrise and sunset times, and across zones.
 * The default zone is restored after each test, since the first test replaces it.
 */
package com.quanetro.pluto.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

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
import org.robolectric.android.controller.IntentServiceController;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import res.PrefKeys;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class SunTimesTest {
    /**
     * Captured when the test object is made, before a test changes the default zone, so
     * restoreZone can put it back for the next test.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(defaultZone);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Turns HH:MM into minutes after midnight, e.g. "04:43" gives 4 × 60 + 43 = 283.
     */
    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void assertNear(String expected, String actual) {
        // Allows 2 minutes either way, and names both times in the failure message.
        assertEquals(expected + " vs " + actual, minutes(expected), minutes(actual), 2);
    }

    @Test
    public void sunPageShowsTodaysTimesAndTheGeocodedPlace() {
        // On the equator, in a zone whose clock matches the sun and where it is now about 02:00,
        // before sunrise.
        long dayMillis = 24 * 3600000L;
        // Shift from UTC that makes local time 02:00, cut to whole minutes. For example, at 15:30
        // UTC, (2 h − 15.5 h) mod 24 h = 10.5 h, and 15:30 + 10:30 is 02:00.
        long offset = Math.floorMod(2 * 3600000L - new Date().getTime() % dayMillis, dayMillis) / 60000 * 60000;
        // Keeps the offset within (−12 h, +12 h]; for example, 13 h becomes −11 h.
        if (offset > dayMillis / 2) {
            offset -= dayMillis;
        }
        TimeZone zone = new SimpleTimeZone((int) offset, "Solar");
        TimeZone.setDefault(zone);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(0);
        // 15° of longitude per hour of offset, e.g. +10:30 gives 157.5°, so mean solar time there
        // matches the zone's clock.
        location.setLongitude(offset / 3600000.0 * 15);

        App app = (App) RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the page may ask for location at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.keyCameraButtonProgram), App.ProgramType.SUN.ordinal()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the page 300 ms to build its dial before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The expected times come from the same calculator and zone, so this checks what the page
        // shows rather than the astronomy, which the last two tests check.
        SunCalculator calculator = new SunCalculator(location, zone);
        Calendar today = Calendar.getInstance();
        assertEquals(app.getString(PrefKeys.sunriseTitle), text(activity, ViewIds.leftTitle));
        assertEquals(calculator.sunriseTime(today), text(activity, ViewIds.leftTime));
        assertEquals(calculator.sunsetTime(today), text(activity, ViewIds.rightTime));
        assertEquals(app.getString(PrefKeys.moonriseLabel) + "  " + calculator.moonriseTime(today),
                text(activity, ViewIds.leftDetail));
        // Hours, minutes and seconds, each possibly after a space, e.g. " 3H 5M 12S".
        assertTrue(text(activity, ViewIds.leftCountdown).matches(" ?\\d+H ?\\d+M ?\\d+S"));

        // the address service the page started, with the geocoder's answer
        Intent request;
        // Skips other services the app started. If no address service was started, the queue runs
        // out, getNextStartedService gives null and the loop fails with a NullPointerException.
        do {
            request = shadowOf(app).getNextStartedService();
        } while (!request.getComponent().getClassName().equals(FetchAddressIntentService.class.getName()));
        IntentServiceController<FetchAddressIntentService> service =
                Robolectric.buildIntentService(FetchAddressIntentService.class, request).create();
        Address address = new Address(Locale.UK);
        address.setAdminArea("England");
        address.setLocality("London");
        address.setSubLocality("Westminster");
        // A fresh Geocoder whose shadow answers every lookup with the one address. handleIntent
        // runs the service's work on this thread, and idling delivers its answer to the page.
        service.get().geocoder = new Geocoder(app);
        shadowOf(service.get().geocoder).setFromLocation(Collections.singletonList(address));
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Admin area, locality and sub-locality, joined by ", ".
        assertEquals("England, London, Westminster", text(activity, ViewIds.locationText));
    }

    @Test
    public void aLatePermissionStartsTheSearchAndAFixWhilePausedIsShownOnResume() {
        App app = (App) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.keyCameraButtonProgram), App.ProgramType.SUN.ordinal()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // the permission dialog is answered after the dial was built
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and resuming gives the page its chance to notice the new permission and start
        // the search.
        controller.pause().resume();

        controller.pause();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.1);
        // The fix arrives while the activity is paused and must still be shown once it resumes and
        // the looper idles.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // No address service runs here, so the page shows the coordinates to two decimals: 51.5
        // and −0.1 become "51.50, -0.10".
        assertEquals("51.50, -0.10", text(controller.get(), ViewIds.locationText));
    }

    @Test
    public void leavingTheSunPageBeforeItsDialIsBuiltStartsNothing() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.keyCameraButtonProgram), App.ProgramType.SUN.ordinal()).commit();
        // Created and torn down at once, before the 300 ms below has passed, so the page is gone
        // by the time any delayed dial build runs.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // No location listener may remain registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sunCalculatorMatchesPublishedSunriseAndSunset() {
        Location london = new Location("");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        SunCalculator calculator = new SunCalculator(london, TimeZone.getTimeZone("Europe/London"));
        Calendar solstice = new GregorianCalendar(2024, Calendar.JUNE, 21);
        // Local clock times at these places on the solstices, each allowed 2 minutes of error.
        assertNear("04:43", calculator.sunriseTime(solstice));
        assertNear("21:21", calculator.sunsetTime(solstice));

        Location sydney = new Location("");
        sydney.setLatitude(-33.8688);
        sydney.setLongitude(151.2093);
        calculator = new SunCalculator(sydney, TimeZone.getTimeZone("Australia/Sydney"));
        solstice = new GregorianCalendar(2024, Calendar.DECEMBER, 21);
        assertNear("05:41", calculator.sunriseTime(solstice));
        assertNear("20:05", calculator.sunsetTime(solstice));
    }

    @Test
    public void sunCalculatorAnswersInTheGivenZoneWithTwilightAroundTheSun() {
        Location london = new Location("");
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        SunCalculator summerTime = new SunCalculator(london, TimeZone.getTimeZone("Europe/London"));
        SunCalculator utc = new SunCalculator(london, TimeZone.getTimeZone("UTC"));
        Calendar day = new GregorianCalendar(2024, Calendar.JUNE, 21);
        // London keeps UTC+1 in June, so both times in UTC must be exactly 60 minutes earlier.
        assertEquals(minutes(summerTime.sunriseTime(day)) - 60, minutes(utc.sunriseTime(day)));
        assertEquals(minutes(summerTime.sunsetTime(day)) - 60, minutes(utc.sunsetTime(day)));

        // civil dawn and dusk, where the dial draws them
        assertTrue(minutes(utc.moonriseTime(day)) < minutes(utc.sunriseTime(day)));
        assertTrue(minutes(utc.moonsetTime(day)) > minutes(utc.sunsetTime(day)));
    }
}
