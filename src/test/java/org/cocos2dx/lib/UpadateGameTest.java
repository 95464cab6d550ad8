/*
 * Robolectric tests of the update dialog: each test opens it through a helper's private static
 * method, clicks its buttons and checks the button text, notification, toast and the install
 * Intent the download ends in. setUp maps DownloadService into the shadow application and computes
 * the file path the install Intent must name. Each test leaves the dialog in its field, so
 * tearDown can dismiss it, drain the main looper and stop the server. Background work is waited
 * for with await, which polls while idling the main looper.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import cc.solrelor.downloader.ApkServer;
import cc.solrelor.downloader.service.DownloadService;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;
import com.obmevio.pilicb.and.AppActivity;
import com.obmevio.pilicb.and.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpadateGameTest {
    private ApkServer server;
    private Activity act;
    private UpadateGame dialog;
    private File file;

    @Before
    public void setUp() throws Exception {
        server = new ApkServer();
        act = Robolectric.buildActivity(AppActivity.class).setup().get();
        // A bind to DownloadService is answered with the binder of a service built here by
        // Robolectric, so the dialog can reach it.
        shadowOf(act.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(act, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        // Expected APK path: the StorageUtils folder plus the MD5HashUtil hash of the server URL
        // and ".apk"; install() compares the Intent's data with it.
        file = new File(StorageUtils.getQinsmoonStoragePath(act), MD5HashUtil.hashCode(server.url) + ".apk");
    }

    @After
    public void tearDown() {
        // dialog is set by show(), so every test must call show() or open() first, or this throws
        // NullPointerException.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /**
     * Returns the progress button, which the tests later read for a percentage, the install label
     * or the retry text.
     */
    private Button open() throws Exception {
        show();
        dialog.findViewById(R.id.upadategame_comfirm_btn).performClick();
        return dialog.findViewById(R.id.upadategame_upadating_btn);
    }

    private void show() throws Exception {
        // Closes a dialog from an earlier show() before the new one is opened.
        if (dialog != null) dialog.dismiss();
        Method m = QsmyHelper.class.getDeclaredMethod("showUpadateDialog", String.class, String.class);
        m.setAccessible(true);
        // The method is static, so the receiver is null; "v2" and the server URL are its two
        // String arguments.
        m.invoke(null, "v2", server.url);
        // Runs work posted to the main thread before the newest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (UpadateGame) ShadowDialog.getLatestDialog();
    }

    private void install() throws Exception {
        Intent[] i = new Intent[1];
        // The array slot lets the lambda hand out the Intent it found; getNextStartedActivity also
        // removes it, so each install() takes one start.
        await(() -> (i[0] = shadowOf(act.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Uri.fromFile(file), i[0].getData());
        assertEquals("application/vnd.android.package-archive", i[0].getType());
    }

    /**
     * Sleeps 20 ms between tries; the 500th failed try fails with "timed out", after about 10
     * seconds plus idle time.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; !c.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void confirmDownloadsWithProgressInstallsRetriesAndReopenInstallsAtOnce() throws Exception {
        // The server delay keeps the download running long enough for a percentage to show; it is
        // lifted once one does.
        server.delay = 30;
        Button btn = open();
        await(() -> btn.getText().toString().endsWith("%"));
        server.delay = 0;
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        install();
        assertEquals(act.getString(R.string.installNow), btn.getText().toString());
        View retry = dialog.findViewById(R.id.upadategame_installfailretry_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        install();
        assertEquals(Arrays.asList("", ""), server.ranges);
        // reopened, the finished download installs at once, and its button installs again
        Button again = open();
        // Reopening starts the install at once, so a start is already queued; the later install()
        // takes the one from the button click.
        assertNotNull(shadowOf(act.getApplication()).getNextStartedActivity());
        assertEquals(act.getString(R.string.installNow), again.getText().toString());
        again.performClick();
        install();
        // server.ranges did not grow past its earlier two entries, so neither the reopen nor the
        // button made a request the server records.
        assertEquals(2, server.ranges.size());
    }

    @Test
    public void anotherAppsBroadcastDoesNotReachTheDialog() throws Exception {
        show();
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = "other.app";
        shadowOf(act.getPackageManager()).installPackage(other);
        // Comes from another package's context with the action, url and type extras, yet the
        // dialog must not switch to the install label.
        act.createPackageContext("other.app", 0).sendBroadcast(new Intent("cc.solrelor.downloader.receiver")
                .putExtra("url", server.url).putExtra("type", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(act.getString(R.string.installNow), ((Button) dialog.findViewById(R.id.upadategame_upadating_btn)).getText().toString());
    }

    @Test
    public void failedDownloadToastsAndRetries() throws Exception {
        // With server.huge set the download fails with the not-enough-storage toast; clearing it
        // lets the retry click download and install.
        server.huge = true;
        Button btn = open();
        await(() -> act.getString(R.string.downloadFailRetry).equals(btn.getText().toString()));
        assertEquals(act.getString(R.string.downloadingNotEnoughStorage), ShadowToast.getTextOfLatestToast());
        server.huge = false;
        btn.performClick();
        install();
    }
}
