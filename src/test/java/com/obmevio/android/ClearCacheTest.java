/*
 * Checks that a payment request the server rejects is kept as a file under the cache's Request
 * folder. Both clearCache() and a second login empty that folder. Once failures stop, the test
 * runs the looper and real time and then checks that the server saw payment/google twice.
 */
package com.obmevio.android;

import static com.obmevio.android.SdkHost.api;
import static com.obmevio.android.SdkHost.count;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmevio.android.event.PayEvent;
import com.obmevio.pilicb.and.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {
    @Test
    public void cachedRequestsGoOnClearCacheAndOnAnotherLogin() {
        AppActivity host = SdkHost.start().get();
        SdkHost.login(host);
        File dir = new File(host.getCacheDir(), "Request");
        // A failing payment/google makes the event go to the on-disk request cache, so the folder
        // holds exactly one file.
        api.failures.put("payment/google", ApiServer.FAIL);
        SdkHost.send(new PayEvent("s1", "Hero", "{\"orderId\":\"o1\"}", "sig"));
        assertEquals(1, dir.list().length);
        WGSDK.get().clearCache();
        assertEquals(0, dir.list().length);

        SdkHost.send(new PayEvent("s1", "Hero", "{\"orderId\":\"o2\"}", "sig"));
        assertEquals(1, dir.list().length);
        // A second login empties the folder, just as clearCache() did for the first payment.
        SdkHost.login(host);
        assertEquals(0, dir.list().length);
        api.failures.clear();
        // Advances the looper 30 seconds, the retry delay, and then lets 300 ms of real time pass
        // so work scheduled against the now-working server can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        SdkHost.idleFor(300);
        assertEquals(2, count("payment/google"));
    }
}
