/*
 * Turns a Location into a short place name with Geocoder, handling one intent at a time on the
 * IntentService worker thread. The caller puts a ResultReceiver and a Location into the intent
 * under fixed keys. The service answers with code 0 and the place text, or code 1 and an error
 * message, under the result key. If no receiver is given, it only logs and stops.
 */
package com.quanetro.pluto.helper;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import res.PrefKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    protected ResultReceiver resultReceiver;
    Geocoder geocoder;

    public FetchAddressIntentService() {
        super("fetch-address-intent-service");
    }

    // resultCode 0 reports success, 1 reports failure
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        // The caller must read the reply under this same key string.
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";
        // The receiver field is replaced for every intent and is read by deliverResult, so it must
        // be set before any result is sent.
        resultReceiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");

        if (resultReceiver == null) {
            Log.e("fetch-address-intent-service",
                    "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");

        if (location == null) {
            errorMessage = getString(PrefKeys.noLocationDataProvided);
            Log.e("fetch-address-intent-service", errorMessage);
            deliverResult(1, errorMessage);
            return;
        }

        // Geocoder API to get an address for the given location, made once per service.
        if (geocoder == null) {
            geocoder = new Geocoder(this, Locale.getDefault());
        }

        List<Address> addresses = null;
        try {
            // A maximum of 1 asks for one address at most; only the first entry is used below.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            errorMessage = "";
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = getString(PrefKeys.serviceNotAvailable);
            Log.e("fetch-address-intent-service", errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            errorMessage = getString(PrefKeys.invalidLatLongUsed);
            Log.e("fetch-address-intent-service", errorMessage +
                    ". Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }
        // errorMessage is still empty only when the lookup threw nothing, so an empty list gets
        // the no-address message, while a lookup failure keeps its own message.
        if (addresses == null || addresses.size() == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = getString(PrefKeys.noAddressFound);
                Log.e("fetch-address-intent-service", errorMessage);
            }
            deliverResult(1, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Collect the address lines
            for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            getString(PrefKeys.addressFound);

            // Combine admin area, locality and sub-locality, separated by commas
            ArrayList<String> parts = new ArrayList<String>();
            // The parts join in this order and null parts are skipped. Example: area "State",
            // locality "City", no sub-locality gives "State, City". When all three are null, an
            // empty string is sent with code 0.
            for (String part : new String[]{address.getAdminArea(), address.getLocality(), address.getSubLocality()}) {
                if (part != null) {
                    parts.add(part);
                }
            }
            String result = TextUtils.join(", ", parts);

            deliverResult(0, result);
        }
    }
}
