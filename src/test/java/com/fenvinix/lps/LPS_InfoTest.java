/*
 * Runs LPS_Info.startLPS against the test server and reads the results from LPS_Info's static
 * fields. Each callback result goes into got as "ok" or the failure reason, and await waits on the
 * size of that list. The tests cover settings parsing, open counting with banner rotation, the
 * mobile-id user agent, timeouts and an empty server, and the exact form fields of the two log
 * posts.
 */
package com.fenvinix.lps;

import static com.fenvinix.lps.LPS_Info.*;
import static com.fenvinix.lps.LpsRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.HttpStandin.Request;
import standin.LpsServer.Banner;
import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class LPS_InfoTest {
    final Activity activity = host();
    final List<String> got = new CopyOnWriteArrayList<>();
    final LPS_Info_Callback cb = new LPS_Info_Callback() {
        public void onRequestSuccess() { got.add("ok"); }
        public void onRequestFailed(String reason) { got.add(reason); }
    };

    @Test
    public void readsSettingsCountsOpensRotatesBanners() throws Exception {
        // openTimes 2 with two banners: the three starts must rotate A, B, A, and open_status must
        // be 1, 1, then 0 on the third.
        lps.openTimes = 2;
        lps.banners.add(new Banner("A", 0xff0000));
        lps.banners.add(new Banner("B", 0x00ff00));
        String u = lps.url();
        for (int n = 1; n <= 3; n++) {
            new LPS_Info(activity, "info").startLPS(cb);
            // k copies n, since a lambda can only capture a final or effectively final local.
            int k = n;
            await(() -> got.size() == k);
            String ad = n == 2 ? "B" : "A";
            assertEquals((n == 3 ? 0 : 1) + " " + ad + " " + u + "/ad/" + ad + " " + ad + ".png",
                    LPS_open_status + " " + LPS_banner_ad_id + " " + LPS_AD_URL + " " + LPS_PIC);
        }
        assertEquals("[ok, ok, ok]", got.toString());
        assertEquals(u + "/lps/img/350/ 5 2 1 2 3 200 A info", LPS_PIC_URL + " " + LPS_open_sec + " " + LPS_x_open_sec
                + " " + LPS_x_status + " " + LPS_open_times + " " + LPS_size_Joystick + " " + LPS_sec_Joystick
                + " " + LPS_ad_id + " " + LPS_joy_id);
        assertEquals(u + "/lps/joy/", LPS_img_url_Joystick);
        assertTrue(LPS_http_url_Joystick.startsWith(u + "/joystick?lps_id=info&member_id="));
        // Three starts must post one log only, of type 3.
        assertEquals(1, lps.logs().size());
        assertEquals("info", log("3").get("lps_id"));
    }

    @Test
    public void mobileIdRequestCarriesTheWebViewUserAgent() throws Exception {
        new LPS_Info(activity, "info").startLPS(cb);
        await(() -> got.size() == 1);
        // The expected ua joins the build fields and the WebView user agent, with every space
        // removed.
        String ua = Build.MANUFACTURER + Build.BOARD + Build.BRAND + Build.MODEL + Build.PRODUCT
                + new WebView(activity).getSettings().getUserAgentString();
        Request mobileId = lps.requests.stream()
                .filter(r -> r.path.endsWith("/getLPSMobileID.jsp")).findFirst().get();
        assertEquals(ua.replaceAll(" ", ""), mobileId.get("ua"));
    }

    @Test
    public void timedOutStartFailsAndStillCountsTheOpen() throws Exception {
        lps.delayMillis = 700;
        // The 500 ms limit is shorter than the 700 ms server delay, so the callback must get the
        // timeout reason. The open count in LPS_PREF must still reach 2.
        new LPS_Info(activity, "slow", 500).startLPS(cb);
        SharedPreferences p = activity.getSharedPreferences("LPS_PREF", 0);
        await(() -> p.getInt("LPS_open_times_log", 1) == 2);
        // Gives the late answer time to land; there must still be a single callback.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[get LPS Data out of time]", got.toString());
    }

    @Test
    public void zeroOpenTimesShowsTheFirstOpenOnly() throws Exception {
        // With openTimes 0 only the first open shows (status 1); the second gives 0.
        lps.openTimes = 0;
        for (int n = 1; n <= 2; n++) {
            new LPS_Info(activity, "info").startLPS(cb);
            int k = n;
            await(() -> got.size() == k);
            assertEquals(n == 1 ? 1 : 0, LPS_open_status);
        }
        assertEquals("[ok, ok]", got.toString());
    }

    @Test
    public void startFailsWhenTheServerGivesNothing() throws Exception {
        // The restarted server answers with no LPS data, so the start must fail with "get LPS Data
        // failed".
        Servers.restartLps();
        new LPS_Info(activity, "info").startLPS(cb);
        await(() -> got.size() == 1);
        assertEquals("[get LPS Data failed]", got.toString());
    }

    @Test
    public void requestAfterATimedOutOneGetsItsOwnAnswer() throws Exception {
        // LPS_joy_id is static and outlives earlier tests, so it is cleared first.
        LPS_joy_id = "";
        lps.delayMillis = 1250;
        new LPS_Info(activity, "late", 1000).startLPS(cb);
        // The delay is dropped only after the info request has arrived, so that first request
        // still runs past the 1 s limit.
        await(() -> lps.last("/getLPSInfo.jsp") != null);
        lps.delayMillis = 0;
        await(() -> "late".equals(LPS_joy_id));
    }

    @Test
    public void logPostsCarryTheirFields() {
        new LPS_Info(activity, "logs");
        sendLPSPageViewLog(2, "logs", "A");
        sendLPScloseLog(1, "logs", 3f, "B");
        // member_id, today's date as yyyy/MM/dd and the underscore-joined ua are the same for both
        // logs. The %s is where the close log inserts x_click_sec.
        String tail = "member_id=" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
                + ", %slog_date=" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + ", ua="
                + Build.MANUFACTURER + "_" + Build.MODEL + "_Android" + Build.VERSION.RELEASE + ", ad_id=";
        assertEquals("{log_type=2, lps_id=logs, " + String.format(tail, "") + "A}", lps.logs().get(0).form.toString());
        assertEquals("{log_type=1, lps_id=logs, " + String.format(tail, "x_click_sec=3.0, ") + "B}",
                lps.logs().get(1).form.toString());
    }
}
