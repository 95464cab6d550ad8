/*
 * Test helpers that restart the API server with a signing secret, launch AppActivity and drive
 * logins through WGLoginActivity. Every wait idles the main looper between short real pauses.
 * start() must run first, because it assigns api, which count() reads. login() registers a fresh
 * account on each call by putting System.nanoTime() into the address, while guestLogin() waits
 * until the user context reports a guest.
 */
package com.obmevio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obmevio.android.auth.model.AccountType;
import com.obmevio.android.event.AppEvent;
import com.obmevio.android.event.EventError;
import com.obmevio.pilicb.and.AppActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.Servers;

/** The launcher activity against a fresh API stand-in that checks signatures, and logins as the app makes them. */
public final class SdkHost {
    /**
     * Null until start() assigns the freshly restarted server.
     */
    public static ApiServer api;

    public static ActivityController<AppActivity> start() {
        return start(false);
    }

    /** log: the settings' request log flag. */
    public static ActivityController<AppActivity> start(boolean log) {
        Servers.restartApi();
        api = Servers.api();
        api.secret = "pilicb-secret";
        api.log = log;
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static WGLoginActivity loginScreen(Activity host) {
        WGSDK.get().login("", 7);
        // getNextStartedActivity takes the oldest start that has not yet been consumed, so an
        // earlier unconsumed start on the host would be built here instead of the login screen.
        return Robolectric.buildActivity(WGLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Registers and logs in a new platform account. */
    public static void login(Activity host) {
        WGLoginActivity screen = loginScreen(host);
        screen.onAccountAction(0, AccountType.ObmeVio, "u" + System.nanoTime() + "@test.io", "pass123");
        await(screen::isFinishing);
    }

    public static void guestLogin(Activity host) {
        loginScreen(host).onQuickLogin();
        await(() -> WGSDK.get().getUserContext().isGuest());
    }

    public static void await(BooleanSupplier done) {
        // Up to 500 rounds of idling the main looper and parking 10 ms, roughly five seconds
        // before the assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets real time pass while the main looper runs. */
    public static void idleFor(long ms) {
        // Uses wall-clock time, so idleFor(300) really waits 300 ms; a value above about 5000
        // would exceed the await() limit and fail.
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Advances the clock by the request cache's retry delay until done. */
    public static void retryUntil(BooleanSupplier done) {
        await(() -> {
            // Each poll advances the looper 30 seconds before checking done, so retries come due
            // without any real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return done.getAsBoolean();
        });
    }

    public static EventError send(AppEvent event) {
        List<EventError> got = new ArrayList<>();
        // The callback collects every reported error object; send() returns the first one.
        WGSDK.get().logEvent(event, got::add);
        await(() -> !got.isEmpty());
        return got.get(0);
    }

    public static int count(String path) {
        // Matches on a path suffix, so any request whose path ends with the given text is counted.
        return (int) api.requests.stream().filter(r -> r.path.endsWith(path)).count();
    }
}
