/*
 * Starts LPS_Banner against the test server and checks what it shows, the messages it sends the
 * handler, and the logs the server receives. The tests tune the server's openSec, xOpenSec,
 * xStatus, openStatus, bannerSize and banner body first. show() waits until the banner layout is
 * attached to the content view and returns its image (child 0) and close button (child 1). Each
 * flow is expected to end its codes list with CAN_FORWARD.
 */
package com.fenvinix.lps;

import static com.fenvinix.lps.LPS_Banner.*;
import static com.fenvinix.lps.LpsRig.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import standin.LpsServer.Banner;

@RunWith(RobolectricTestRunner.class)
public class LPS_BannerTest {
    final Activity activity = host();
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * The handler runs on the main looper, so the tests idle that looper before comparing codes.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message m) { codes.add(m.what); }
    };
    LPS_Banner banner;

    /** Starts a banner for lps id "banner" (banner "A" in blue) and returns its image and close button once shown. */
    ImageView[] show() throws Exception {
        lps.banners.add(new Banner("A", 0x0000ff));
        banner = new LPS_Banner(activity, new LPS_Banner.LPSAttribute() {
            public String setLPS_ID() { return "banner"; }
            public int setStartTime() { return 0; }
            public float setScaleAngle() { return 0; }
        });
        assertTrue(banner.startBanner(handler));
        // Waits for the layout to exist and be attached directly to the activity's content view.
        await(() -> banner.Banner_layout != null && banner.Banner_layout.getParent() == content(activity));
        return new ImageView[] {(ImageView) banner.Banner_layout.getChildAt(0), (ImageView) banner.Banner_layout.getChildAt(1)};
    }

    static int width(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void bannerShownClickOpensAdAndLogs() throws Exception {
        lps.openSec = 1;
        ImageView[] v = show();
        assertEquals(0xff0000ff, ((BitmapDrawable) v[0].getDrawable()).getBitmap().getPixel(5, 5));
        // At the default size the image bitmap must be 350 wide and the close button 80. Other
        // tests pair size 620 with a 120 button and size 300 with a 50 button.
        assertEquals(350, width(v[0]));
        assertEquals(80, width(v[1]));
        assertEquals(View.INVISIBLE, v[1].getVisibility());
        v[0].performClick();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + lps.url() + "/ad/A", i.getAction() + " " + i.getDataString());
        // After one click the image must be disabled.
        assertFalse(v[0].isEnabled());
        // The click must reach the server as log type 2, carrying the lps and ad ids.
        await(() -> log("2") != null);
        assertEquals("banner A", log("2").get("lps_id") + " " + log("2").get("ad_id"));
        // the clicked banner still closes after the open seconds, with nothing more sent
        await(() -> banner.Banner_layout.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CAN_FORWARD), codes);
    }

    @Test
    public void closeButtonAfterXSecondsClosesAndLogs() throws Exception {
        lps.openSec = 0;
        lps.xOpenSec = 1;
        lps.bannerSize = "620";
        ImageView[] v = show();
        long t = System.nanoTime();
        assertEquals(View.INVISIBLE, v[1].getVisibility());
        await(() -> v[1].getVisibility() == View.VISIBLE);
        // With xOpenSec 1, the close button must take more than 0.3 s to appear.
        assertTrue(System.nanoTime() - t > 300_000_000L);
        assertEquals(120, width(v[1]));
        v[1].performClick();
        // A close click must hide the layout at once as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, banner.Banner_layout.getVisibility());
        await(() -> log("1") != null);
        assertEquals("A", log("1").get("ad_id"));
        // x_click_sec must be a decimal number such as 1.02.
        assertTrue(log("1").get("x_click_sec").matches("\\d+\\.\\d+"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CLOSEBUTTON_CLICKED, CAN_FORWARD), codes);
    }

    @Test
    public void closeClickStopsTheAutoClose() throws Exception {
        lps.openSec = 1;
        lps.xOpenSec = 0;
        ImageView[] v = show();
        await(() -> v[1].getVisibility() == View.VISIBLE);
        v[1].performClick();
        // Sleeps past the 1 s auto-close. Since codes stays the same, the close click must have
        // cancelled it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CLOSEBUTTON_CLICKED, CAN_FORWARD), codes);
    }

    @Test
    public void bannerWhoseBodyIsNoImageShowsWithoutIt() throws Exception {
        lps.bannerBody = "no image".getBytes();
        // Robolectric decodes any bytes into a bitmap unless told otherwise. Turning that off
        // makes "no image" fail to decode, so the image ends up with no drawable.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(show()[0].getDrawable());
    }

    @Test
    public void notClosableBannerClosesItselfAfterOpenSeconds() throws Exception {
        lps.xStatus = 0;
        lps.xOpenSec = 0;
        lps.openSec = 1;
        lps.bannerSize = "300";
        ImageView[] v = show();
        assertEquals(50, width(v[1]));
        await(() -> banner.Banner_layout.getVisibility() == View.GONE);
        // With xStatus 0 the close button never appears, and the banner must close itself and send
        // BANNER_CLOSED.
        assertEquals(View.INVISIBLE, v[1].getVisibility());
        assertEquals(List.of(BANNER_CLOSED, CAN_FORWARD), codes);
    }

    @Test
    public void closedStatusOrNoNetworkShowsNoBanner() throws Exception {
        lps.openStatus = 0;
        int n = content(activity).getChildCount();
        LPS_Banner.LPSAttribute attribute = new LPS_Banner.LPSAttribute() {
            public String setLPS_ID() { return "off"; }
            public int setStartTime() { return 0; }
            public float setScaleAngle() { return 0; }
        };
        // A closed status still returns true from startBanner, but only sends LPS_STATUS_CLOSED
        // and CAN_FORWARD.
        assertTrue(new LPS_Banner(activity, attribute).startBanner(handler));
        await(() -> codes.size() == 2);
        noNetwork(activity);
        // With no network the start must return false and send NETWORK_NOT_AVAILABLE. The content
        // child count shows that neither start added a view.
        assertFalse(new LPS_Banner(activity, attribute).startBanner(handler));
        await(() -> codes.size() == 4);
        assertEquals(List.of(LPS_STATUS_CLOSED, CAN_FORWARD, NETWORK_NOT_AVAILABLE, CAN_FORWARD), codes);
        assertEquals(n, content(activity).getChildCount());
    }
}
