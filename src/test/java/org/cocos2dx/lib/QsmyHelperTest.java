/*
 * Tests the static QsmyHelper bridge between the game engine and Android: notifications, device
 * facts, the edit box dialog, video and web view overlays, clipboard, full screen and quitting.
 * Each test builds a fresh AppActivity, whose setup puts the game's frame layout and two overlay
 * containers under the content view and registers the activity with the helper; the video and web
 * view tests take those containers by position. Engine calls end in native methods that print
 * their names and arguments here, so out captures standard output while the main looper idles and
 * waits for the GL thread to catch up. Requests seen by the Servers test server are cleared before
 * each test so the start test sees only this activity's version file fetch.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.text.InputType;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obmevio.pilicb.and.AppActivity;
import com.obmevio.pilicb.and.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class QsmyHelperTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private ViewGroup content;

    @Before
    public void start() {
        Servers.api().requests.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        content = activity.findViewById(android.R.id.content);
    }

    /**
     * Most helper calls post their work to the main thread; idling runs it before the assertions
     * look.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the engine stand-in prints while r runs, the main looper idles and the game thread catches up. */
    private String out(Runnable r) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captured as UTF-8 so non-ASCII text printed for the engine compares as written.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            r.run();
            idle();
            CountDownLatch latch = new CountDownLatch(1);
            // A task queued on the GL thread runs after work posted there earlier, so its latch
            // shows that work is done; five seconds bounds the wait.
            activity.runOnGLThread(latch::countDown);
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } finally {
            // Standard output is restored even when r or the wait fails.
            System.setOut(old);
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void start_setsUpHelperOverlaysAndSdk() throws Exception {
        // The frame layout holding the game view comes first, then the video and web view
        // containers used by later tests.
        assertEquals(3, content.getChildCount());
        assertSame(activity.mFrameLayout, content.getChildAt(0));
        assertSame(activity.mGameView, activity.mFrameLayout.getChildAt(0));
        assertSame(activity, QsmyHelper.sCocos2dxHelperListener);
        assertNotNull(QsmyHelper.mHandler);
        // The version file is fetched off the main thread, so it is polled for up to five seconds.
        for (int i = 0; i < 100 && Servers.api().last("/version/pilicb/2.2.0.json") == null; i++) Thread.sleep(50);
        assertNotNull(Servers.api().last("/version/pilicb/2.2.0.json"));
    }

    @Test
    public void notification_scheduledPostedAndCancelled() throws Exception {
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        // Delays are in seconds: 10 gives a trigger about 10000 ms ahead, repeating daily, with
        // 1000 ms allowed for time spent scheduling.
        for (int d : new int[] { 10, -3600, 20 }) QsmyHelper.customizeNotification("m", d);
        ScheduledAlarm al = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(now + 10000, al.getTriggerAtMs(), 1000);
        assertEquals(AlarmManager.INTERVAL_DAY, al.getIntervalMs());
        // a negative delay fires a day later
        assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(x -> Math.abs(x.getTriggerAtMs() - now - 23 * 3600000L) < 1000));
        // Firing the earliest alarm makes the receiver post a notification with the custom layout
        // that opens AppActivity when tapped.
        al.operation.send();
        idle();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.layout.notification, n.contentView.getLayoutId());
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // an activity outside the app package is named in full
        new QsmyArarmReceiver().onReceive(activity, new Intent().putExtra("className", QsmyActivity.class.getName()).putExtra("id", 99));
        // The id extra, 99, becomes the notification id.
        assertEquals(QsmyActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(99).contentIntent).getSavedIntent().getComponent().getClassName());
        // after a restart (counter back at 0, init again) one more, then all are cancelled
        ReflectionHelpers.setStaticField(QsmyHelper.class, "PENDINGINTENT_ID", 0);
        QsmyHelper.init(activity, activity);
        QsmyHelper.customizeNotification("m", 30);
        QsmyHelper.cancelNotificationTask();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void deviceFacts() throws Exception {
        assertEquals("1.0", QsmyHelper.getVerSionName());
        assertEquals(Build.MODEL + "_" + Build.VERSION.SDK_INT + "_" + Build.VERSION.RELEASE, QsmyHelper.getDeviceInfo());
        String id = QsmyHelper.getDeviceId();
        // 36 characters is the length of a UUID string, and a second call returns the same id.
        assertEquals(36, id.length());
        assertEquals(id, QsmyHelper.getDeviceId());
        // Each pair is a connectivity type and the code getNetworkType returns for it; no active
        // network gives 0.
        int[][] types = { { ConnectivityManager.TYPE_WIFI, 1 }, { ConnectivityManager.TYPE_MOBILE, 2 },
                { ConnectivityManager.TYPE_ETHERNET, 9 } };
        for (int[] t : types) {
            shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, t[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(t[1], QsmyHelper.getNetworkType());
        }
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(0, QsmyHelper.getNetworkType());
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first meminfo line's figure is in kB, so dividing by 1024 gives MB; for example
            // 8000000 kB is 7812.5.
            assertEquals(Long.parseLong(r.readLine().replaceAll("\\D", "")) / 1024.0, QsmyHelper.getTotalMemory(), 0);
        }
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 300 << 20 bytes is 300 MB, so getAvailMemory reports 300.
        mi.availMem = 300L << 20;
        shadowOf(am).setMemoryInfo(mi);
        assertEquals(300, QsmyHelper.getAvailMemory(), 0);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "other";
        // With only another process listed, the app's own process is not found and used memory is
        // 0.
        shadowOf(am).setProcesses(Collections.singletonList(other));
        assertEquals(0, QsmyHelper.getUseMemory(), 0);
        QsmyHelper.openUrl("http://example.com/a");
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://example.com/a", i.getDataString());
    }

    private EditText editBox(boolean multi) throws Exception {
        Class<?>[] t = new Class<?>[14];
        Arrays.fill(t, int.class);
        t[0] = String.class;
        t[1] = boolean.class;
        // The private method takes 14 parameters: the initial text, the multi-line flag and twelve
        // ints, so its signature is built by hand for reflection.
        Method m = QsmyHelper.class.getDeclaredMethod("showEditTextDialog", t);
        m.setAccessible(true);
        m.invoke(null, "old", multi, 0, 1, 1, 20, 10, 0, 200, 50, 20, 255, 0, 0);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof QsmyEditBox && d.isShowing());
        // The dialog's text field is the first child of its content view.
        return (EditText) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void editBox_textReachesEngine() throws Exception {
        EditText e = editBox(false);
        assertEquals("old", e.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, e.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, e.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // The game view is shifted up by 50 while the box is open and back to 0 once it closes.
        assertEquals(-50, activity.mGameView.getTranslationY(), 0);
        // Pressing Done sends the text to the engine and then hides the box.
        assertTrue(out(() -> {
            e.setText("héllo 世界");
            e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }).contains("nativeSetEditTextDialogResult: héllo 世界\nnativeHideEditText\n"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activity.mGameView.getTranslationY(), 0);
        EditText m = editBox(true);
        assertTrue((m.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // Dismissing also delivers the result, which stops after "s": "a", a newline and 18
        // letters, 20 characters in all.
        assertTrue(out(() -> {
            m.setText("a\nbcdefghijklmnopqrstuvwxyz");
            ShadowDialog.getLatestDialog().dismiss();
        }).contains("nativeSetMultiEditTextDialogResult: a\nbcdefghijklmnopqrs\nnativeHideEditMultiText\n"));
        EditText empty = editBox(false);
        // Cancelling an emptied box still reports an empty result and hides it.
        assertTrue(out(() -> {
            empty.setText("");
            ShadowDialog.getLatestDialog().cancel();
        }).contains("nativeSetEditTextDialogResult: \nnativeHideEditText\n"));
    }

    @Test
    public void video_playsPausesResumesAndFinishes() throws Exception {
        // Every source lasts 1000 ms with no preparation delay, so idling for one second reaches
        // the end of playback.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ViewGroup w = (ViewGroup) content.getChildAt(1);
        QsmyHelper.playVideo("/sdcard/v.mp4");
        idle();
        QsmyVideoView v = (QsmyVideoView) w.getChildAt(0);
        // The proxy holder answers only getSurface, with a real Surface; every other method
        // returns null.
        SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (p, m, args) -> m.getName().equals("getSurface") ? new Surface(new SurfaceTexture(0)) : null);
        v.surfaceCreated(h);
        idle();
        MediaPlayer p = ReflectionHelpers.getField(v, "mPlayer");
        assertTrue(p.isPlaying());
        // Pausing and resuming the activity pauses and resumes playback.
        controller.pause();
        assertFalse(p.isPlaying());
        controller.resume();
        assertTrue(p.isPlaying());
        assertTrue(out(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)))
                .contains("nativeOnVideoPlayedFinished"));
        // a file that can't be played counts as finished
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp4"), new IOException("gone"));
        QsmyHelper.playVideo("/sdcard/gone.mp4");
        idle();
        QsmyVideoView gone = (QsmyVideoView) w.getChildAt(0);
        assertTrue(out(() -> gone.surfaceCreated(h)).contains("nativeOnVideoPlayedFinished"));
        // Playing again replaces the view rather than adding one, and a path under assets opens an
        // asset file descriptor kept in mAfd.
        QsmyHelper.playVideo("assets/video/intro.mp4");
        idle();
        assertEquals(1, w.getChildCount());
        QsmyVideoView v2 = (QsmyVideoView) w.getChildAt(0);
        assertNotSame(v, v2);
        assertNotNull(ReflectionHelpers.getField(v2, "mAfd"));
        // finishVideoEnforce removes the view; pausing and resuming afterwards, with no video,
        // must not fail.
        QsmyHelper.finishVideoEnforce();
        idle();
        assertEquals(0, w.getChildCount());
        controller.pause();
        controller.resume();
    }

    @Test
    public void webView_displayUpdateRemove() throws Exception {
        ViewGroup w = (ViewGroup) content.getChildAt(2);
        QsmyHelper.displayWebView(10, 400, 200, 100);
        idle();
        WebView v = (WebView) w.getChildAt(0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        // The top margin is the screen height minus the second argument, so that position is
        // measured from the bottom.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - 400, lp.topMargin);
        assertEquals(200, lp.width);
        assertEquals(100, lp.height);
        // A loading spinner appears with the web view and is hidden once progress reaches 100.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        QsmyHelper.updateURL("http://example.com/a");
        idle();
        assertEquals("http://example.com/a", shadowOf(v).getLastLoadedUrl());
        // A tel: link is not loaded in the view, while an http link is.
        shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "tel:123");
        assertEquals("http://example.com/a", shadowOf(v).getLastLoadedUrl());
        shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "http://example.com/b");
        assertEquals("http://example.com/b", shadowOf(v).getLastLoadedUrl());
        shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
        idle();
        assertEquals(View.GONE, spinner.getWindow().getDecorView().getVisibility());
        QsmyHelper.removeWebView();
        idle();
        assertEquals(0, w.getChildCount());
        assertFalse(QsmyHelper.mIsWebViewShowing);
    }

    @Test
    public void clipboard() {
        QsmyHelper.copyStringToClipBoard("code 123");
        idle();
        assertEquals("code 123", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void fullScreen_onAndOff() {
        View decor = activity.getWindow().getDecorView();
        QsmyHelper.fullScreen(true);
        idle();
        // The layout flags are masked out so the check does not depend on whether they are set
        // too.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE,
                decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        QsmyHelper.fullScreen(false);
        idle();
        // Turning full screen off resets visibility to VISIBLE, which is 0.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    @Test
    public void quitGame_sendsQuitMessage() {
        QsmyHelper.quitGame();
        assertTrue(QsmyHelper.mHandler.hasMessages(QsmyHandler.QSMYHANDLER_QUIT_GAME));
        // quitGame only queues the message, so removing it keeps the quit from running later in
        // the test process.
        QsmyHelper.mHandler.removeMessages(QsmyHandler.QSMYHANDLER_QUIT_GAME);
    }
}
