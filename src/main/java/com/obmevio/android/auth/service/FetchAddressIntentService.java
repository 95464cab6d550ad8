/*
 * Reverse-geocodes one Location off the main thread and reports the first match's address lines,
 * or a failure reason, back through the ResultReceiver in the intent.
 */
package com.obmevio.android.auth.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of the location WGLoginActivity sends and answers its receiver: -1 with the
 * address lines joined under RESULT_DATA_KEY, or 0 with the reason.
 */
public class FetchAddressIntentService extends IntentService {
    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("com.obmevio.android.RECEIVER");
        Location location = intent.getParcelableExtra("com.obmevio.android.LOCATION_DATA_EXTRA");
        int resultCode = 0;
        String message;
        try {
            // No location skips the lookup and ends as not found; at most one result is requested.
            List<Address> addresses = location == null ? null
                    : new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                message = "No address found";
            } else {
                Address address = addresses.get(0);
                List<String> lines = new ArrayList<>();
                // getMaxAddressLineIndex is the last valid index, so the loop is inclusive; an
                // address with no lines gives -1 and an empty joined string with code -1.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    lines.add(address.getAddressLine(i));
                }
                message = TextUtils.join(", ", lines);
                resultCode = -1;
            }
        } catch (IOException | IllegalArgumentException e) {
            message = e.getMessage();
        }
        Bundle bundle = new Bundle();
        bundle.putString("com.obmevio.android.RESULT_DATA_KEY", message);
        receiver.send(resultCode, bundle);
    }
}
