// Stand-in for Google Play services' ConnectionResult: why a connection failed, with the screen
// that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
    private final PendingIntent resolution;
    private final String errorMessage;

    public ConnectionResult(PendingIntent resolution, String errorMessage) {
        this.resolution = resolution;
        this.errorMessage = errorMessage;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
