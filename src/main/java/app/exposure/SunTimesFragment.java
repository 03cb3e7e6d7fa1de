/*
 * Shows today's or the next sunrise and sunset for the device's position, with live countdowns and
 * a dial that marks the sun's place in the day. Once attached, it asks for fine location;
 * onCreateView binds the text views and, after a short timer, adds the custom dial and starts
 * location updates. The first fix flows through updateDisplay into updateSunTimes, which fills the
 * texts, feeds the dial through setSchedule and seeds two second counters that a one-second ticker
 * counts down. The same fix goes to an address service, whose answer replaces the coordinates on
 * screen. The paused flag, set by onPause and cleared by onResume, gates the coordinate, countdown
 * and address updates.
 */
package app.exposure;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetro.pluto.App;
import com.quanetro.pluto.helper.FetchAddressIntentService;
import com.quanetro.pluto.helper.SunCalculator;

import res.ColorRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunTimesFragment extends Fragment
{
	private static final String TAG = "SunTimesFragment";

	/**
	 * Starts true so that the coordinates, countdowns and address are not written before the first
	 * onResume.
	 */
	private boolean paused = true;
	private App app;
	private AddressResultReceiver mResultReceiver;
	/**
	 * Extra keys for handing the receiver and the location to the address service; RESULT_DATA_KEY
	 * reads the address out of the result bundle.
	 */
	protected final static String RECEIVER = "com.google.android.gms.location.sample.locationaddress.RECEIVER";
	protected final static String LOCATION_DATA_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA";
	protected final static String RESULT_DATA_KEY = "com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY";

	protected boolean mAddressPending;
	protected String mAddressOutput;

	/**
	 * Latest fix, taken from a provider's cache or from the listener; updateDisplay reads it and
	 * fetchAddress sends it to the address service.
	 */
	protected Location mLastLocation;

	LocationManager locationManager;

	// Angle of the sun marker on the dial, in radians
	double sunAngle;

	/**
	 * Second-by-second countdown driver, replaced on every updateDisplay call; dialTimer is the
	 * one-shot delay that builds the dial in onCreateView.
	 */
	private CountDownTimer ticker;
	private CountDownTimer dialTimer;

	/**
	 * Copied from mLastLocation only while resumed; updateSunTimes reads them to build its
	 * location.
	 */
	private double latitude;
	private double longitude;
	private String sunrise;
	private String sunset;
	private String moonrise;
	private String moonset;

	private SharedPreferences prefs;
	private TextView locationText;
	private TextView leftTitle;
	private TextView leftTime;
	private TextView leftDetail;
	private TextView leftCountdown;
	private TextView rightTitle;
	private TextView rightTime;
	private TextView rightDetail;
	private TextView rightCountdown;
	/**
	 * Seconds left to the event shown in each column; updateSunTimes sets them and each unpaused
	 * tick decrements them by one.
	 */
	private int leftSeconds;
	private int rightSeconds;
	
	private SunArcView arcView;
	private ImageView sunIcon;

	/**
	 * Holds three two-wide numbers, each followed by a shrunken H, M or S; for 3725 seconds the
	 * ticker passes 1, 2 and 5, which Html.fromHtml shows as " 1H 2M 5S" with small letters.
	 */
	private String timeFormat = "%2d<small><small><small><small>H</small></small></small></small>" +
			"%2d<small><small><small><small>M</small></small></small></small>%2d<small><small><small><small>S</small>" +
			"</small></small></small>";

	/**
	 * Handles the first non-null fix: stores it, refreshes times and countdowns, starts the
	 * address lookup, then unregisters so later fixes are ignored, and finally shows the sun icon.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.e(TAG, "onLocationChanged");

			if (location != null) {
				mLastLocation = location;
				updateDisplay();

				Log.e(TAG, "onLocationChanged->startIntentService()");
				fetchAddress();

				locationManager.removeUpdates(locationListener);

				sunIcon.setVisibility(View.VISIBLE);
			} else {
				// A null location leaves all earlier values in place and only shows the
				// unavailable message.
				locationText.setText(getString(PrefKeys.locationUnavailable));
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {

		}

		@Override
		public void onProviderEnabled(String s) {

		}

		@Override
		public void onProviderDisabled(String s) {

		}
	};

	/**
	 * Returns without registering when fine location is missing on Android 6 and later. Otherwise
	 * it draws a cached fix at once, trying network first and then GPS. It then asks each provider
	 * that exists for updates with zero minimum time and distance. The listener unregisters itself
	 * after its first fix.
	 */
	private void startLocationUpdates()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}

		locationManager = (LocationManager)
				getActivity().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
		{
			mLastLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (mLastLocation == null) {
			Log.e(TAG, "getLastKnownLocation NETWORK_PROVIDER null");

			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			{
				mLastLocation = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

		}

		if (mLastLocation != null)
		{
			updateDisplay();
			Log.e(TAG, "show mLastLocation");

			sunIcon.setVisibility(View.VISIBLE);
		}

		Log.e(TAG, "requestLocationUpdates NETWORK_PROVIDER");

		Log.e(TAG, "requestLocationUpdates GPS_PROVIDER");
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}

		if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
	}

	/**
	 * Copies the coordinates and recomputes the times only while resumed, but always replaces the
	 * ticker. A paused ticker skips its ticks, and onResume calls back here to recompute from the
	 * clock.
	 */
	private void updateDisplay() {
		if (!paused) {
			latitude = mLastLocation.getLatitude();
			longitude = mLastLocation.getLongitude();
			locationText
					.setText(String.format("%.2f, %.2f", latitude, longitude));
			
			updateSunTimes();
		}

		if (ticker != null) {
			ticker.cancel();
		}
		// With Long.MAX_VALUE milliseconds the timer does not reach onFinish in practice; it ticks
		// every second until it is cancelled here or in onDestroy.
		ticker = new CountDownTimer(Long.MAX_VALUE, 1000) {

			public void onTick(long millisUntilFinished) {
				// Paused ticks do not decrement, so the counters freeze until the next
				// updateDisplay reseeds them.
				if (paused) {
					return;
				}
				
				// Once the nearer event has passed, the times are worked out again for the next
				// events.
				leftSeconds--;
				rightSeconds--;

				// The counters still decrement when the fragment is not added; only the view
				// writes are skipped.
				if (isAdded()) {
					if (leftSeconds < 0) {
						// updateSunTimes overwrites both leftSeconds and rightSeconds, so the
						// values printed below already belong to the new pair of events.
						updateSunTimes();
					}
					leftCountdown.setText(Html.fromHtml(String.format(timeFormat,
							leftSeconds / 3600, leftSeconds % 3600 / 60,
							leftSeconds % 60)));
					rightCountdown.setText(Html.fromHtml(String.format(timeFormat,
							rightSeconds / 3600, rightSeconds % 3600 / 60,
							rightSeconds % 60)));
				}
			}

			public void onFinish() {
			}
		}.start();
	}

	/**
	 * Drops the view references, cancels both timers and stops the address service. Location
	 * updates are removed only when the permission check passes, and only then is the manager
	 * cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationText = null;
		leftTitle = null;
		leftTime = null;
		leftDetail = null;
		rightTitle = null;
		rightTime = null;
		rightDetail = null;
		leftCountdown = null;
		rightCountdown = null;
		if (ticker != null) {
			ticker.cancel();
		}
		ticker = null;
		if (dialTimer != null) {
			dialTimer.cancel();
		}
		stopAddressService();

		if (locationManager != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			locationManager.removeUpdates(locationListener);

			locationManager = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Time away and a fix that came while paused are shown now; a permission granted after
		// the dial was built starts the updates.
		if (mLastLocation != null) {
			updateDisplay();
		} else if (arcView != null && locationManager == null) {
			startLocationUpdates();
		}
	}

	/**
	 * Custom dial drawn inside the fragment's arc container. setSchedule supplies the four time
	 * strings and the sun angle, and onDraw renders them and positions the fragment's sun icon.
	 */
	private class SunArcView extends View {
		private Paint fillPaint;
		private Paint dashPaint;
		private Paint labelPaint;
		private Paint arcPaint;
		private Paint timePaint;

		private float outerRadius;
		private float innerRadius;
		
		private float labelOffset;

		private float centerX;
		private float centerY;

		RectF arcBounds;
		double dayAngle;

		String sunrise = "";
		String dawn = "";
		String sunset = "";
		String dusk = "";
		/**
		 * Builds the paints once; the three text paints use 14 dp text (density * 14 + 0.5
		 * pixels), centred on their x coordinate.
		 */
		public SunArcView(Context context) {
			super(context);
			DisplayMetrics metrics = getContext().getResources()
					.getDisplayMetrics();

			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setColor(getResources().getColor(ColorRes.timeText));
			fillPaint.setStyle(Style.FILL);
			fillPaint.setStrokeWidth(1);

			// Dashes of 20 px drawn and 20 px skipped, used for the dashed outer circle.
			PathEffect effects = new DashPathEffect(new float[] { 20, 20 }, 1);
			dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashPaint.setPathEffect(effects);
			dashPaint.setColor(getResources().getColor(ColorRes.ring));
			dashPaint.setStyle(Style.STROKE);
			dashPaint.setStrokeWidth(2);

			labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setColor(getResources().getColor(ColorRes.arcDark));
			labelPaint.setTextSize(metrics.density * 14 + 0.5f);
			labelPaint.setTextAlign(Align.CENTER);

			arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			arcPaint.setColor(getResources().getColor(ColorRes.arcLight));
			arcPaint.setTextSize(metrics.density * 14 + 0.5f);
			arcPaint.setTextAlign(Align.CENTER);

			timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			timePaint.setColor(getResources().getColor(ColorRes.timeText));
			timePaint.setTextSize(metrics.density * 14 + 0.5f);
			timePaint.setTextAlign(Align.CENTER);

			Rect bounds = new Rect();
			labelPaint.getTextBounds("F", 0, 1, bounds);

			labelOffset = bounds.height() + metrics.density * 2 + 0.5f;
		}
		
		/**
		 * Takes the times as hour:minute strings and stores them for onDraw. It turns the current
		 * local time into the dial angle that onDraw reads through sunAngle. The d argument is
		 * overwritten before the final assignment, so the angle depends only on the clock and the
		 * four times.
		 */
		public void setSchedule(double d, 
				String sunrise, String dawn, String sunset, String dusk) {
			sunAngle = d;
			this.sunrise = sunrise;
			this.dawn = dawn;
			this.sunset = sunset;
			this.dusk = dusk;

			// Each string needs at least two colon-separated integer fields, or split and parseInt
			// throw; "05:42" gives 5 * 60 + 42 = 342 minutes.
			String[] tokens = sunrise.split(":");
			int sunriseInMinutes = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);

			tokens = sunset.split(":");
			int sunsetInMinutes = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);

			tokens = dawn.split(":");
			int dawnInMinutes = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);

			tokens = dusk.split(":");
			int duskInMinutes = Integer.parseInt(tokens[0]) * 60 + Integer.parseInt(tokens[1]);

			Calendar now = Calendar.getInstance();
			now.setTime(new Date());

			int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			boolean isDay = minutes > sunriseInMinutes
					&& minutes < sunsetInMinutes;

			dayAngle = isDay ? Math.toRadians(90) : Math.toRadians(270);

			// Map the time of day onto the dial in whole degrees
			if (minutes < dawnInMinutes) {
				// Each branch runs only when minutes is at or past the previous boundary and
				// before its own, so every divisor below stays positive. The segments are:
				// midnight to dawn 0–70 degrees, dawn to sunrise 70–90, then to noon (720) 90–180,
				// to sunset 180–270, to dusk 270–290, and to midnight 290–360. The first two add
				// 360, which leaves sine and cosine unchanged.
				d = minutes * 70 / dawnInMinutes;
				d += 360;
			} else if (minutes < sunriseInMinutes) {
				d = minutes - dawnInMinutes;
				d = (int) d * 20 / (sunriseInMinutes - dawnInMinutes);
				d += 70;
				d += 360;
			} else if (minutes < 720) {
				d = minutes - sunriseInMinutes;
				// With sunrise at 06:00 (360) and the time at 10:00 (600), this gives (600 - 360) *
				// 90 / (720 - 360) = 60, so d ends as 150 degrees.
				d = (int) d * 90 / (720 - sunriseInMinutes);
				d += 90;
			} else if (minutes < sunsetInMinutes) {
				d = minutes - 720;
				d = (int) d * 90 / (sunsetInMinutes - 720);
				d += 180;
			} else if (minutes < duskInMinutes) {
				d = minutes - sunsetInMinutes;
				d = (int) d * 20 / (duskInMinutes - sunsetInMinutes);
				d += 270;
			} else {
				d = minutes - duskInMinutes;
				// With dusk at 21:00 (1260) and the time at 22:30 (1350), this gives 90 * 70 / 180
				// = 35, so d ends as 325 degrees.
				d = (int) d * 70 / (1440 - duskInMinutes);
				d += 290;
			}

			// The result goes into the fragment's sunAngle field, which onDraw reads, and
			// invalidate schedules the redraw that moves the icon.
			sunAngleRad = Math.toRadians(d);
			sunAngle = sunAngleRad;
			invalidate();
		}

		double sunAngleRad = 0;

		/**
		 * Paints the ring, horizon and labels on every draw, then places the sun icon from the
		 * fragment's layout at the marker point.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			DisplayMetrics metrics = getContext().getResources()
					.getDisplayMetrics();

			int width = getWidth();
			int height = getHeight();

			// centerX and centerY come from onSizeChanged. The inner circle stays 60 dp and the
			// outer circle 12 dp from the nearer view edge. gradius is the ring's midline, where
			// the bands and time labels are placed.
			innerRadius = Math.min(centerX, centerY) - 60 * metrics.density;
			outerRadius = innerRadius + 48 * metrics.density;

			float thickness = outerRadius - innerRadius;

			float gradius = (innerRadius + outerRadius) / 2;
			RectF gradient = new RectF(centerX - gradius, centerY - gradius,
					centerX + gradius, centerY + gradius);

			Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			strokePaint.setColor(getResources().getColor(ColorRes.ring));
			strokePaint.setStyle(Style.STROKE);

			canvas.drawCircle(centerX, centerY, innerRadius, strokePaint);

			int lightColor = getResources().getColor(ColorRes.arcLight);
			strokePaint.setColor(lightColor);
			strokePaint.setStrokeWidth(thickness - 1 * metrics.density);
			// Canvas angles start at the right-hand horizontal and grow clockwise, which is
			// downward on screen. These two 22-degree light bands therefore sit just below the
			// horizon, on the left (158 to 180) and on the right (0 to 22). Each band is stroked 1
			// dp thinner than the ring.
			canvas.drawArc(gradient, 180 - 22, 22, false, strokePaint);
			canvas.drawArc(gradient, 0, 22, false, strokePaint);
			
			int darkColor = getResources().getColor(ColorRes.arcDark);
			strokePaint.setColor(darkColor);
			// The dark band fills the rest of the lower half, from 22 to 158 degrees, so no band
			// is drawn in the upper half.
			canvas.drawArc(gradient, 22, 180 - 22 * 2, false, strokePaint);
			
			canvas.drawCircle(centerX, centerY, outerRadius, dashPaint);

			strokePaint.setColor(getResources().getColor(ColorRes.ring));
			strokePaint.setStyle(Style.FILL);
			// Four 5 dp dots mark the horizon ends on the inner circle and the top and bottom of
			// the outer circle.
			canvas.drawCircle(centerX - innerRadius, centerY, 5 * metrics.density,
					strokePaint);
			canvas.drawCircle(centerX + innerRadius, centerY, 5 * metrics.density,
					strokePaint);
			canvas.drawCircle(centerX, centerY - outerRadius, 5 * metrics.density,
					strokePaint);
			canvas.drawCircle(centerX, centerY + outerRadius, 5 * metrics.density,
					strokePaint);

			
			strokePaint.setStrokeWidth(1 * metrics.density);
			// Horizon lines run from 5 dp inside each side of the view to the inner circle at
			// centerY.
			canvas.drawLine(5 * metrics.density, centerY, centerX - innerRadius,
					centerY, strokePaint);
			canvas.drawLine(width - 5 * metrics.density, centerY, centerX
					+ innerRadius, centerY, strokePaint);
			
			// Sunrise and sunset are centred on the ring midline at the two horizon ends, 3 dp
			// above the line.
			canvas.drawText(sunrise, centerX - gradius, centerY - 3 * metrics.density, timePaint);
			canvas.drawText(sunset, centerX + gradius, centerY - 3 * metrics.density, timePaint);

			canvas.save();
			// Dawn and dusk sit on the midline 20 degrees below the horizon, inside the light
			// bands. The canvas turns by -20 or 20 degrees about each label's anchor so the text
			// runs along the ring. save and restore undo each turn before the next drawing.
			canvas.rotate(-20, (float) (centerX - gradius * Math.cos(Math.toRadians(20))), 
					(float) (centerY + gradius * Math.sin(Math.toRadians(20))));
			canvas.drawText(dawn, (float) (centerX - gradius * Math.cos(Math.toRadians(20))), 
					(float) (centerY + gradius * Math.sin(Math.toRadians(20))), labelPaint);
			canvas.restore();
			
			canvas.save();
			canvas.rotate(20, (float) (centerX + gradius * Math.cos(Math.toRadians(20))), 
					(float) (centerY + gradius * Math.sin(Math.toRadians(20))));
			canvas.drawText(dusk, (float) (centerX + gradius * Math.cos(Math.toRadians(20))), 
					(float) (centerY + gradius * Math.sin(Math.toRadians(20))), labelPaint);
			canvas.restore();
			
			// With sunAngle 0 the marker sits at the bottom of the outer ring (x = centerX, y =
			// centerY + outerRadius). At 90 degrees it is at the left horizon end beside sunrise,
			// at 180 at the top, and at 270 at the right beside sunset, so the sun moves clockwise
			// through the day.
			float x = centerX - (float) (outerRadius * Math.sin(sunAngle));
			float y = centerY + (float) (outerRadius * Math.cos(sunAngle));


			// Puts the icon's top-left corner 18 dp up and to the left of the marker point.
			sunIcon.setX(x - metrics.density * 18);
			sunIcon.setY(y - metrics.density * 18);


			// The spin pivots on the icon's own centre, the marker point. Every draw starts a new
			// ten-second animation, restarting the spin.
			RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate.setInterpolator(new LinearInterpolator());
			rotate.setDuration(10000);
			rotate.setRepeatCount(RotateAnimation.INFINITE);
			rotate.setRepeatMode(RotateAnimation.RESTART);
			sunIcon.startAnimation(rotate);

		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			getContext().getResources().getDisplayMetrics();

			arcBounds = new RectF(0, 0, w, h);

			centerX = w / 2f;
			centerY = h / 2f;
		}
	}

	
	/**
	 * Computes today's and tomorrow's sun and moon times for the stored coordinates in the default
	 * time zone. It picks which pair of events to show from the current hour and minute, updates
	 * both columns and the dial, and seeds the two counters. It needs the bound text views and
	 * arcView to be set.
	 */
	public void updateSunTimes() {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);

		SunCalculator sunCalculator = new SunCalculator(location,
				TimeZone.getDefault());
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		sunrise = sunCalculator.sunriseTime(cal);
		sunset = sunCalculator.sunsetTime(cal);
		moonrise = sunCalculator.moonriseTime(cal);
		moonset = sunCalculator.moonsetTime(cal);
		// The calendar moves one day forward for the next-day values. Times below are compared in
		// whole minutes, so the counters start from the beginning of the current minute.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		String tomorrowSunrise = sunCalculator.sunriseTime(cal);
		String tomorrowSunset = sunCalculator.sunsetTime(cal);
		String tomorrowMoonrise = sunCalculator.moonriseTime(cal);
		String tomorrowMoonset = sunCalculator.moonsetTime(cal);

		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(new Date());
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int minute = rightNow.get(Calendar.MINUTE);

		String[] tokens = sunrise.split(":");
		int sunriseHour = Integer.parseInt(tokens[0]);
		int sunriseMin = Integer.parseInt(tokens[1]);

		tokens = sunset.split(":");
		int sunsetHour = Integer.parseInt(tokens[0]);
		int sunsetMin = Integer.parseInt(tokens[1]);

		tokens = tomorrowSunrise.split(":");
		int tomorrowSunriseHour = Integer.parseInt(tokens[0]);
		int tomorrowSunriseMin = Integer.parseInt(tokens[1]);
		
		tokens = tomorrowSunset.split(":");
		int tomorrowSunsetHour = Integer.parseInt(tokens[0]);
		int tomorrowSunsetMin = Integer.parseInt(tokens[1]);

		// Before today's sunrise the left column counts to sunrise and the right column to today's
		// sunset.
		if (hour < sunriseHour
				|| (hour == sunriseHour && minute < sunriseMin)) {
			leftTitle.setText(getString(PrefKeys.sunriseTitle));
			leftTime.setText(sunrise);
			leftDetail.setText(getString(PrefKeys.moonriseLabel) + "  "  + moonrise);
			rightTitle.setText(getString(PrefKeys.sunsetTitle));
			rightTime.setText(sunset);
			rightDetail.setText(getString(PrefKeys.moonsetLabel) + "  " + moonset);

			arcView.setSchedule(0, sunrise, moonrise, sunset, moonset);
			
			// At 05:00 with sunrise at 06:30, leftSeconds = (390 - 300) * 60 = 5400.
			int minutes = hour * 60 + minute;
			minutes = sunriseHour * 60 + sunriseMin - minutes;
			leftSeconds = minutes * 60;
			minutes = sunsetHour * 60 + sunsetMin;//sunset evening
			minutes = minutes - (hour * 60 + minute);
			rightSeconds = minutes * 60;

		} else if (hour < sunsetHour
				|| (hour == sunsetHour && minute < sunsetMin)) {
			// Between sunrise and sunset the left column counts to today's sunset and the right
			// column to tomorrow's sunrise, which adds a full day to that target.
			leftTitle.setText(getString(PrefKeys.sunsetTitle));
			leftTime.setText(sunset);
			leftDetail.setText(getString(PrefKeys.moonsetLabel) + "  " + moonset);
			rightTitle.setText(getString(PrefKeys.nextSunriseTitle));
			rightTime.setText(tomorrowSunrise);
			rightDetail.setText(getString(PrefKeys.moonriseLabel) + "  " + tomorrowMoonrise);

			arcView.setSchedule(0, tomorrowSunrise, tomorrowMoonrise, sunset, moonset);
			
			int minutes = hour * 60 + minute;
			minutes = sunsetHour * 60 + sunsetMin - minutes;
			leftSeconds = minutes * 60;
			// At 18:00 (1080) with tomorrow's sunrise at 06:10 (370), rightSeconds = (1440 + 370 -
			// 1080) * 60 = 43800.
			minutes = 24 * 60 + tomorrowSunriseHour * 60 + tomorrowSunriseMin;
			minutes = minutes - (hour * 60 + minute);
			rightSeconds = minutes * 60;
		} else {
			// After sunset both targets are tomorrow's; at 20:00 with tomorrow's sunrise at 06:10,
			// leftSeconds = (1810 - 1200) * 60 = 36600.
			leftTitle.setText(getString(PrefKeys.nextSunriseTitle));
			leftTime.setText(tomorrowSunrise);
			leftDetail.setText(getString(PrefKeys.moonriseLabel) + "  " + tomorrowMoonrise);
			rightTitle.setText(getString(PrefKeys.nextSunsetTitle));
			rightTime.setText(tomorrowSunset);
			rightDetail.setText(getString(PrefKeys.moonsetLabel) + "  " + tomorrowMoonset);

			arcView.setSchedule(0, tomorrowSunrise, tomorrowMoonrise, tomorrowSunset, tomorrowMoonset);
			
			int minutes = (24 + tomorrowSunriseHour) * 60 + tomorrowSunriseMin;
			minutes = minutes - (hour * 60 + minute);
			leftSeconds = minutes * 60;
			
			minutes = (24 + tomorrowSunsetHour) * 60 + tomorrowSunsetMin;
			minutes = minutes - (hour * 60 + minute);
			rightSeconds = minutes * 60;
		}
	}

	/**
	 * Keeps the application and default preferences, and on Android 6 and later asks for fine
	 * location with request code 8 when it is not yet granted.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (App)activity.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// This only asks; the delayed start in onCreateView checks the permission again, and
			// onResume, which follows the answer, starts the updates once it is granted.
			getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},8);
		}
	}

	/**
	 * Inflates the layout and binds the text views with placeholder text. It hides the sun icon
	 * until a fix arrives, then starts the dial timer and creates the address receiver.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		final View view = inflater.inflate(LayoutIds.fragmentSunTimes, container, false);
		
		locationText = (TextView) view.findViewById(ViewIds.locationText);
		locationText.setText("");

		leftTitle = (TextView) view.findViewById(ViewIds.leftTitle);
		leftTime = (TextView) view.findViewById(ViewIds.leftTime);
		leftDetail = (TextView) view.findViewById(ViewIds.leftDetail);
		leftDetail.setText(getString(PrefKeys.moonriseLabel) + " --:--");
		leftCountdown = (TextView) view.findViewById(ViewIds.leftCountdown);
		rightTitle = (TextView) view.findViewById(ViewIds.rightTitle);
		rightTime = (TextView) view.findViewById(ViewIds.rightTime);
		rightDetail = (TextView) view.findViewById(ViewIds.rightDetail);
		rightDetail.setText(getString(PrefKeys.moonsetLabel) + " --:--");
		rightCountdown = (TextView) view.findViewById(ViewIds.rightCountdown);

		locationText.setText(getString(PrefKeys.locationSearching));

		sunIcon = (ImageView) view.findViewById(ViewIds.sunIcon);
		sunIcon.setVisibility(View.GONE);

		// After 256 ms the dial is created and added so that it fills the container, and location
		// updates start if permission is held. arcView must exist before startLocationUpdates
		// runs, because a cached fix goes straight into updateSunTimes, which calls
		// arcView.setSchedule.
		dialTimer = new CountDownTimer(256, 100) {
			public void onFinish() {
				arcView = new SunArcView(getActivity());
				((FrameLayout)view.findViewById(ViewIds.arcContainer)).addView(arcView);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
				arcView.setLayoutParams(lp);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}

				startLocationUpdates();
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		}.start();

		// new Handler() binds to the looper of the thread running onCreateView, the main thread,
		// so address results arrive on the UI thread.
		mResultReceiver = new AddressResultReceiver(new Handler());

		mAddressPending = false;
		mAddressOutput = "";

        return view;
    }


	/**
	 * Hands the receiver and the latest fix to FetchAddressIntentService; its answer comes back
	 * through AddressResultReceiver.
	 */
	protected void fetchAddress() {
		Intent intent = new Intent(getActivity(),
				FetchAddressIntentService.class);
		intent.putExtra(RECEIVER, mResultReceiver);
		intent.putExtra(LOCATION_DATA_EXTRA, mLastLocation);
		getActivity().startService(intent);
	}

	/**
	 * Stops that service; onDestroy calls this.
	 */
	protected void stopAddressService() {
		Intent intent = new Intent(getActivity(),
				FetchAddressIntentService.class);
		getActivity().stopService(intent);
	}

	/**
	 * Receives the address lookup result on the handler given at construction.
	 */
	class AddressResultReceiver extends ResultReceiver {
		public AddressResultReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Display the address string on success
			if (resultCode == 0) {
				mAddressOutput = resultData.getString(RESULT_DATA_KEY);
				Log.e(TAG, "onReceiveResult: " + mAddressOutput);

				// While paused, the address is only kept in mAddressOutput and not shown.
				if (!paused) {
					locationText.setText(mAddressOutput);
				}

				mAddressPending = false;
			}

		}

	}
}
