/*
 * Drives DownloadControl against ApkServer under Robolectric and collects every broadcast on
 * "cc.solrelor.downloader.receiver" in got. The tests read these by their type extra: 0 carries
 * process_progress, 1 the finished url, 3 follows a delete, and 6 carries error_info. Alongside
 * that they check the DAO row status (5 after finishing, 3 after a pause or failure, 0 after a
 * delete), the stored size, and the file on disk against ApkServer.BODY.
 */
package cc.solrelor.downloader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cc.solrelor.downloader.ApkServer;
import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver adds to this list while last and the stream counts iterate over it, and a
     * copy-on-write list allows both.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private ApkServer server;
    private DownloadDao dao;
    private File file;

    @Before
    public void setUp() throws Exception {
        server = new ApkServer();
        dao = new DownloadDao(app);
        // The file the tests expect: the storage path, then the url's MD5 plus ".apk".
        file = new File(StorageUtils.getQinsmoonStoragePath(app), MD5HashUtil.hashCode(server.url) + ".apk");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("cc.solrelor.downloader.receiver"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart, so the limit is about 10 s. Each round idles the main
     * looper, because the receiver's broadcasts are delivered there and got stays empty without
     * it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Returns the latest intent of that type, or null. Intents with no type extra read as -1 and
     * match none.
     */
    private Intent last(int type) {
        Intent found = null;
        for (Intent intent : got) if (intent.getIntExtra("type", -1) == type) found = intent;
        return found;
    }

    @Test
    public void addedTaskQueuesReportsProgressAndFinishes() throws Exception {
        new DownloadControl(app).addTask(server.url);
        await(() -> last(1) != null);
        // The first two broadcasts must be type 5 and then type 0, before any other.
        assertEquals(Arrays.asList(5, 0), Arrays.asList(got.get(0).getIntExtra("type", -1), got.get(1).getIntExtra("type", -1)));
        assertEquals("100", last(0).getStringExtra("process_progress"));
        assertEquals(server.url, last(1).getStringExtra("url"));
        assertArrayEquals(ApkServer.BODY, Files.readAllBytes(file.toPath()));
        assertEquals(5, dao.initStatusByUrl(server.url));
    }

    @Test
    public void pausedTaskContinuesAfterRestartFromStoredSize() throws Exception {
        // Slowing the body makes the pause land partway through the file.
        server.delay = 30;
        DownloadControl control = new DownloadControl(app);
        control.addTask(server.url);
        await(() -> last(0) != null);
        control.pauseTask(server.url);
        server.delay = 0;
        // querySizesByUrl's first element is the stored byte count; being strictly between 0 and
        // 100,000 shows the pause came mid-download.
        long stored = dao.querySizesByUrl(server.url)[0];
        assertTrue(stored > 0 && stored < ApkServer.BODY.length);
        assertEquals(3, dao.initStatusByUrl(server.url));
        // A fresh DownloadControl acts as the restart. The server must see exactly two requests:
        // the first with no Range, the second starting at the stored size.
        new DownloadControl(app).continueTask(server.url);
        await(() -> last(1) != null);
        assertEquals(Arrays.asList("", "bytes=" + stored + "-"), server.ranges);
        assertArrayEquals(ApkServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void storedDownloadGoesOnAfterRestart() throws Exception {
        // The row is saved before the control is built, and the download must finish with no
        // addTask call.
        dao.saveItem(server.url, file.getName(), file.getParent());
        new DownloadControl(app);
        await(() -> last(1) != null);
        assertArrayEquals(ApkServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void continuingOneTaskLeavesTheRunningOneAlone() throws Exception {
        server.delay = 30;
        // Same server, another path; ApkServer serves the same body for it.
        String other = server.url.replace("a.apk", "b.apk");
        DownloadControl control = new DownloadControl(app);
        control.addTask(other);
        await(() -> last(0) != null);
        control.pauseTask(other);
        control.addTask(server.url);
        // Waits until the second url reports progress while the first is still paused.
        await(() -> server.url.equals(last(0).getStringExtra("url")));
        control.continueTask(other);
        // Both tasks must finish, so exactly two type-1 broadcasts.
        await(() -> got.stream().filter(intent -> intent.getIntExtra("type", -1) == 1).count() == 2);
    }

    @Test
    public void deleteStopsTaskAndRemovesFileAndRow() throws Exception {
        server.delay = 30;
        DownloadControl control = new DownloadControl(app);
        control.addTask(server.url);
        await(() -> last(0) != null);
        control.deleteTask(server.url);
        // Delay is cleared so a task that kept running would finish quickly, which the assertNull
        // below would catch.
        server.delay = 0;
        await(() -> last(3) != null);
        assertFalse(file.exists());
        assertEquals(0, dao.initStatusByUrl(server.url));
        assertNull(last(1));
    }

    @Test
    public void serverErrorAndMissingFileAreReported() throws Exception {
        server.fail = 500;
        DownloadControl control = new DownloadControl(app);
        control.addTask(server.url);
        await(() -> last(6) != null);
        assertEquals("HTTP 500", last(6).getStringExtra("error_info"));
        assertEquals(3, dao.initStatusByUrl(server.url));
        server.fail = 0;
        // The row now claims 10 bytes that the 500 answer never wrote. The next add must report
        // error "101" and reset the stored size to 0.
        dao.updateCurrentSizeByUrl(server.url, 10);
        control.addTask(server.url);
        await(() -> "101".equals(last(6).getStringExtra("error_info")));
        assertEquals(0, dao.querySizesByUrl(server.url)[0]);
        // failed tasks give up their places: after a third failure the next task still downloads
        server.fail = 500;
        control.addTask(server.url);
        // Three errors in all; the add after this must still reach a finished broadcast.
        await(() -> got.stream().filter(intent -> intent.getIntExtra("type", -1) == 6).count() == 3);
        server.fail = 0;
        control.addTask(server.url);
        await(() -> last(1) != null);
    }
}
