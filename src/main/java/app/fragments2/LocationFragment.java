/*
 * Fires a shutter release each time the device moves more than a configured distance, in metres,
 * from the point of the last trigger while tracking is on. A click toggles tracking: starting
 * clears the reference point, reads the distance from preferences, sizes the arc and registers for
 * GPS updates, and stopping removes the listener. Each fix, and the last known fix sent by
 * startLocationUpdates, reaches locationHandler as a Bundle message. The handler measures the
 * distance to lastLocation, triggers when it exceeds maxProgress and enough time has passed, and
 * draws the clamped distance on the arc. The paused flag, set by onPause and cleared by onResume,
 * keeps the handler off the views while the fragment is not resumed.
 */
package app.fragments2;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

import com.quanetro.pluto.App;
import com.quanetro.pluto.MainActivity;
import com.quanetro.pluto.helper.ArcProgress;
import com.quanetro.pluto.helper.ExtBangImageView;
import com.quanetro.pluto.helper.ExtButton;

import res.ActionCodes;
import res.DrawableRes;
import res.LayoutIds;
import res.PrefKeys;
import res.ViewIds;

public class LocationFragment extends Fragment implements View.OnClickListener
{
private static final String TAG = "LocationFragment";
private ExtBangImageView bangImage;
private ArcProgress progressArc;
private ExtButton button;
private App app;
private SharedPreferences preferences;
LocationManager locationManager;
/**
 * True from a start click until a stop click; the handler triggers only while it is set.
 */
private boolean tracking = false;
/**
 * Reference point that distances are measured from: null until the first fix after a start, then
 * moved to each trigger point.
 */
private Location lastLocation;
/**
 * Time of the last trigger, also reset by every click, so the first trigger after a start waits at
 * least minIntervalMs.
 */
private long lastUpdateTime = 0;
/**
 * maxProgress is the trigger distance in metres and also the arc maximum; lastProgress is the
 * value last drawn, kept to skip redraws.
 */
private int maxProgress, lastProgress;
private int minIntervalMs = 2000;
private boolean paused;


// Handles the location messages sent by the listener and by startLocationUpdates()
Handler locationHandler = new Handler()
{
@Override
public void handleMessage(Message msg)
{
    // Messages for a null location carry gpsValid false and are ignored here apart from the super
    // call.
    if(msg.getData().getBoolean("gpsValid"))
    {

        double latitude = msg.getData().getDouble("latitude");
        double longitude = msg.getData().getDouble("longitude");

        // The coordinates are wrapped in a Location only so distanceTo can be used.
        Location compareLocation = new Location("");
        compareLocation.setLatitude(latitude);
        compareLocation.setLongitude(longitude);


        float distance = 0;

        // The first fix after a start becomes the reference point, the distance stays 0 and the
        // arc is reset.
        if(lastLocation==null)
        {
            lastLocation = new Location("");
            lastLocation = compareLocation;
            if(!paused) progressArc.setProgress(0);
        }

        else
        {
            distance = compareLocation.distanceTo(lastLocation);
        }

        // Truncation decides the trigger: with the default 25, 25.9 m becomes 25 and does not
        // trigger, while 26.2 m becomes 26 and does.
        int dist = (int) distance;

        // With maxProgress 25 and dist 30, a fix 2.5 s after the last trigger fires, but one 1.5 s
        // after does not, and the reference stays put so later fixes retry.
        if(tracking && dist > maxProgress)
        {

            if(System.currentTimeMillis() - lastUpdateTime > minIntervalMs)
            {
                app.requestShutterRelease();
                app.playSound(ActionCodes.trigger);
                lastUpdateTime = System.currentTimeMillis();
                // Distances after this trigger are counted from the trigger point.
                lastLocation = compareLocation;

                // Views are touched only while paused is false. onPause sets it and onResume clears it.
                if(!paused) bangImage.startBangAnimation();

            }
        }

        if(!paused)
        {
            // Clamp to the maximum and only redraw when the value changed
            if(dist>maxProgress) dist=maxProgress;
            if(dist != lastProgress)
            {
                progressArc.setProgress(dist);
                lastProgress = dist;
            }

        }
    }

    super.handleMessage(msg);
}
};


LocationListener locationListener = new LocationListener()
{
@Override
public void onLocationChanged(Location location)
{
    Log.e(TAG,"onLocationChanged");
    // A null location still produces a message, with gpsValid false.
    if(location != null)
    {

        Message msg = new Message();


        Bundle data = new Bundle();
        data.putBoolean("gpsValid",true);
        data.putDouble("latitude",location.getLatitude());
        data.putDouble("longitude",location.getLongitude());
        msg.setData(data);
        locationHandler.sendMessage(msg);
    }

    else
    {

        Message msg = new Message();

        Bundle data = new Bundle();
        data.putBoolean("gpsValid",false);
        msg.setData(data);
        locationHandler.sendMessage(msg);
    }
}

@Override
public void onProviderDisabled(String provider) {}

@Override
public void onProviderEnabled(String provider) {}

@Override
public void onStatusChanged(String provider, int status, Bundle extras) {}
};

/**
 * Cached GPS fix; it keeps its value from an earlier start when the gps provider is absent.
 */
Location lastKnownLocation;


/**
 * Returns silently when fine location is not granted, so tracking stays set but no fixes arrive.
 */
private void startLocationUpdates()
{
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        if(getActivity().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
    }


    locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    List<String> providers;

    if(locationManager != null)
    {

        providers = locationManager.getAllProviders();

        // Only the "gps" provider is used; other providers are ignored.
        if(providers.contains("gps")) {
            lastKnownLocation = locationManager.getLastKnownLocation("gps");
        }
    }
    // Immediately pass the last known location
    if(lastKnownLocation!=null){
        // onClick has just cleared lastLocation, so this fix becomes the reference point before
        // any live update arrives.
        Message msg = new Message();

        Bundle data = new Bundle();
        data.putBoolean("gpsValid", true);
        data.putDouble("latitude", lastKnownLocation.getLatitude());
        data.putDouble("longitude", lastKnownLocation.getLongitude());
        msg.setData(data);
        locationHandler.sendMessage(msg);
    }
    if(locationManager != null)
    {
        providers = locationManager.getAllProviders();

        if(providers.contains("gps"))
        {
            // Asks for updates at least 1000 ms and 3 m apart.
            locationManager.requestLocationUpdates("gps", 1000, 3, locationListener);
        }
    }
}


@Override
public void onDestroy()
{
    super.onDestroy();
    // Stop listening for GPS
    if(locationManager != null)
    {
        // Removing the listener stops further messages to the handler after the fragment is gone.
        locationManager.removeUpdates(locationListener);
        locationManager = null;
    }
}

@Override
public void onPause()
{
    super.onPause();
    paused = true;
    // Tracking itself continues while paused; only the button state changes, and the handler stops
    // touching views.
    if(tracking){
        button.deactivate();
    }
}


@Override
public void onResume()
{
    super.onResume();
    if(tracking){
        button.activate();
    }

    paused = false;

}


@Override
public void onClick(View view)
{

    // Reset on every click, so a trigger right after a start must wait minIntervalMs.
    lastUpdateTime = System.currentTimeMillis();



    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        // Without the permission a click changes nothing, including the tracking state.
        if (getActivity().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }
    }


    if(!tracking)
    {

        lastLocation=null;

        tracking=true;


        // Trigger distance in metres, 25 when the preference is unset.
        maxProgress =  preferences.getInt(getString(PrefKeys.location_distance), 25);
        button.activate();
        progressArc.setMax(maxProgress);


        startLocationUpdates();

    }
    else
    {
        tracking=false;
        button.deactivate();

        if(locationManager != null)
        {
            // locationManager is kept, so a later start or onDestroy reuses it.
            locationManager.removeUpdates(locationListener);
        }
    }

}

@Override
public void onAttach(Activity activity)
{
    super.onAttach(activity);
    app = (App)activity.getApplication();

}


@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{

    // preferences is first set here, so onClick depends on the view having been created.
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

    View view = inflater.inflate(LayoutIds.trigger_fragment, container, false);

    button = (ExtButton) view.findViewById(ViewIds.was_triggered);
    button.setOnClickListener(this);


    bangImage = (ExtBangImageView) view.findViewById(ViewIds.bang);
    bangImage.setImageResource(DrawableRes.location_bang);

    progressArc = (ArcProgress) view.findViewById(ViewIds.progress_arc);
    progressArc.setTextColor(getResources().getColor(android.R.color.transparent));
    progressArc.setShowThresholdTriangle(false);
    // The sensitivity arc has no role for distance and is hidden.
    view.findViewById(ViewIds.sensitivity_arc).setVisibility(View.GONE);


    TextView top_text = (TextView) view.findViewById(ViewIds.top_text);
    top_text.setText(getString(PrefKeys.location_hint));

    view.findViewById(ViewIds.second_button).setVisibility(View.GONE);
    view.findViewById(ViewIds.second_button_on).setVisibility(View.VISIBLE);


    ((MainActivity)getActivity()).setExtFocusChangeListener(view.findViewById(ViewIds.second_button_on));

    // Check if we're running on Android 6.0 (M) or higher
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
        // Asks for fine location with request code 6; until it is granted, clicks return early.
        if(getActivity().checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){getActivity().requestPermissions(new String[]{permission.ACCESS_FINE_LOCATION}, 6);}
    }


    return view;
}





}
