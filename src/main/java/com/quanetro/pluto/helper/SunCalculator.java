/*
 * Computes sun event clock times for a fixed place and time zone. Each public method passes
 * eventTime an altitude and a sign that picks morning or evening. The altitude is -0.833 degrees
 * for the usual rise and set, which allows for refraction and the sun's radius, or -6 for civil
 * twilight. eventTime turns local noon into a Julian date and runs the sunrise equation to find
 * the solar transit and the declination. From those it derives the hour angle for that altitude
 * and formats the resulting instant in the zone.
 */
package com.quanetro.pluto.helper;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sun events for one place, as 24-hour "HH:mm" wall-clock times in the given time zone, for the
 * calendar date of the Calendar passed in (sunrise equation, about a minute of accuracy).
 * moonriseTime and moonsetTime give the civil dawn and dusk (sun 6 degrees below the horizon)
 * that the sun dial draws before sunrise and after sunset.
 */
public class SunCalculator {
    private static final double OFFICIAL_ALTITUDE = -0.833;
    private static final double CIVIL_ALTITUDE = -6;

    private final double latitude;
    private final double longitude;
    private final TimeZone timeZone;

    public SunCalculator(Location location, TimeZone timeZone) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        this.timeZone = timeZone;
    }

    public String sunriseTime(Calendar date) {
        return eventTime(date, OFFICIAL_ALTITUDE, -1);
    }

    public String sunsetTime(Calendar date) {
        return eventTime(date, OFFICIAL_ALTITUDE, 1);
    }

    public String moonriseTime(Calendar date) {
        return eventTime(date, CIVIL_ALTITUDE, -1);
    }

    public String moonsetTime(Calendar date) {
        return eventTime(date, CIVIL_ALTITUDE, 1);
    }

    /**
     * The sun's transit nearest local noon of the date, minus (rise) or plus (set) the hour angle
     * at which the sun stands at the given altitude. With no such crossing (polar day or night)
     * the hour angle is clamped, so a time is always returned.
     */
    private String eventTime(Calendar date, double altitude, int sign) {
        // The Calendar is built in the target zone and cleared first, so seconds and milliseconds
        // are zero and only the caller's year, month and day are used, whatever zone the caller's
        // Calendar is in.
        Calendar noon = Calendar.getInstance(timeZone);
        noon.clear();
        noon.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 12, 0);
        // Unix epoch milliseconds become days, and 2440587.5, the Julian date of the epoch, is
        // added.
        double julianNoon = noon.getTimeInMillis() / 86400000.0 + 2440587.5;

        // Days since J2000 (2451545.0) are rounded to a whole day after allowing for longitude,
        // then shifted back, so meanNoon is the approximate solar noon here; east longitudes make
        // it earlier.
        double meanNoon = Math.round(julianNoon - 2451545.0 + longitude / 360) - longitude / 360;
        // The mean anomaly in degrees, reduced mod 360 before converting to radians.
        double anomaly = Math.toRadians((357.5291 + 0.98560028 * meanNoon) % 360);
        double center = 1.9148 * Math.sin(anomaly) + 0.02 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
        double eclipticLongitude = Math.toRadians((Math.toDegrees(anomaly) + center + 180 + 102.9372) % 360);
        // The equation-of-time terms move the transit a few minutes off mean noon, depending on
        // the time of year.
        double transit = 2451545.0 + meanNoon + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * eclipticLongitude);
        double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.4397)));

        double lat = Math.toRadians(latitude);
        // The standard hour-angle relation: cos H = (sin h0 - sin φ sin δ) / (cos φ cos δ).
        double cosHourAngle = (Math.sin(Math.toRadians(altitude)) - Math.sin(lat) * Math.sin(declination))
                / (Math.cos(lat) * Math.cos(declination));
        // Clamping to -1..1 keeps acos from returning NaN. Above 1, when the sun never climbs to
        // the altitude, H is 0 and rise and set both fall at transit; below -1, H is 180 and they
        // fall 12 hours either side.
        double hourAngle = Math.acos(Math.max(-1, Math.min(1, cosHourAngle)));

        // The hour angle in degrees divided by 360 gives a fraction of a day; for example, H = 90
        // puts the rise 0.25 day, or 6 h, before transit.
        double julianEvent = transit + sign * Math.toDegrees(hourAngle) / 360;
        // The Julian date is turned back into epoch milliseconds, rounded to a whole millisecond.
        long millis = Math.round((julianEvent - 2440587.5) * 86400000.0);

        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe to share.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        format.setTimeZone(timeZone);
        // rounded to the nearest minute
        return format.format(new Date(millis + 30000));
    }
}
