/*
 * Helpers for the ad library tests: host() restarts the LPS server, keeps it in lps and builds the
 * launcher activity. await() polls a condition while running the main looper, and log() searches
 * the requests that server has logged. host() must run before log(), because lps is assigned only
 * there.
 */
package com.fenvinix.lps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.obmevio.pilicb.and.AppActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import standin.HttpStandin.Request;
import standin.LpsServer;
import standin.Servers;

/** Shared by the ad library tests: host activity on a fresh LPS stand-in, bounded waits. */
class LpsRig {
    static LpsServer lps;

    static Activity host() {
        Servers.api();
        Servers.restartLps();
        lps = Servers.lps();
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds, each with 50 ms of looper time and a 50 ms real sleep, which is about
        // 7.5 seconds of wall time before the final assertion fails.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static Request log(String type) {
        // Returns the first logged request whose log_type equals the given type, or null when none
        // does.
        for (Request r : lps.logs()) if (type.equals(r.get("log_type"))) return r;
        return null;
    }

    static void noNetwork(Activity activity) {
        // Setting the active network info to null makes the connectivity manager report no
        // connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    static View last(Activity activity) {
        // Gives the most recently added child of the activity's content frame.
        return content(activity).getChildAt(content(activity).getChildCount() - 1);
    }
}
