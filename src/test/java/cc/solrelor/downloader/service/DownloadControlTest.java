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
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private ApkServer s;
    private DownloadDao dao;
    private File file;

    @Before
    public void setUp() throws Exception {
        s = new ApkServer();
        dao = new DownloadDao(app);
        file = new File(StorageUtils.getQinsmoonStoragePath(app), MD5HashUtil.hashCode(s.url) + ".apk");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("cc.solrelor.downloader.receiver"));
    }

    @After
    public void tearDown() {
        s.stop();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; !c.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private Intent last(int type) {
        Intent found = null;
        for (Intent i : got) if (i.getIntExtra("type", -1) == type) found = i;
        return found;
    }

    @Test
    public void addedTaskQueuesReportsProgressAndFinishes() throws Exception {
        new DownloadControl(app).addTask(s.url);
        await(() -> last(1) != null);
        assertEquals(Arrays.asList(5, 0), Arrays.asList(got.get(0).getIntExtra("type", -1), got.get(1).getIntExtra("type", -1)));
        assertEquals("100", last(0).getStringExtra("process_progress"));
        assertEquals(s.url, last(1).getStringExtra("url"));
        assertArrayEquals(ApkServer.BODY, Files.readAllBytes(file.toPath()));
        assertEquals(5, dao.initStatusByUrl(s.url));
    }

    @Test
    public void pausedTaskContinuesAfterRestartFromStoredSize() throws Exception {
        s.delay = 30;
        DownloadControl control = new DownloadControl(app);
        control.addTask(s.url);
        await(() -> last(0) != null);
        control.pauseTask(s.url);
        s.delay = 0;
        long stored = dao.querySizesByUrl(s.url)[0];
        assertTrue(stored > 0 && stored < ApkServer.BODY.length);
        assertEquals(3, dao.initStatusByUrl(s.url));
        new DownloadControl(app).continueTask(s.url);
        await(() -> last(1) != null);
        assertEquals(Arrays.asList("", "bytes=" + stored + "-"), s.ranges);
        assertArrayEquals(ApkServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void storedDownloadGoesOnAfterRestart() throws Exception {
        dao.saveItem(s.url, file.getName(), file.getParent());
        new DownloadControl(app);
        await(() -> last(1) != null);
        assertArrayEquals(ApkServer.BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void continuingOneTaskLeavesTheRunningOneAlone() throws Exception {
        s.delay = 30;
        String other = s.url.replace("a.apk", "b.apk");
        DownloadControl control = new DownloadControl(app);
        control.addTask(other);
        await(() -> last(0) != null);
        control.pauseTask(other);
        control.addTask(s.url);
        await(() -> s.url.equals(last(0).getStringExtra("url")));
        control.continueTask(other);
        await(() -> got.stream().filter(i -> i.getIntExtra("type", -1) == 1).count() == 2);
    }

    @Test
    public void deleteStopsTaskAndRemovesFileAndRow() throws Exception {
        s.delay = 30;
        DownloadControl control = new DownloadControl(app);
        control.addTask(s.url);
        await(() -> last(0) != null);
        control.deleteTask(s.url);
        s.delay = 0;
        await(() -> last(3) != null);
        assertFalse(file.exists());
        assertEquals(0, dao.initStatusByUrl(s.url));
        assertNull(last(1));
    }

    @Test
    public void serverErrorAndMissingFileAreReported() throws Exception {
        s.fail = 500;
        DownloadControl control = new DownloadControl(app);
        control.addTask(s.url);
        await(() -> last(6) != null);
        assertEquals("HTTP 500", last(6).getStringExtra("error_info"));
        assertEquals(3, dao.initStatusByUrl(s.url));
        s.fail = 0;
        dao.updateCurrentSizeByUrl(s.url, 10);
        control.addTask(s.url);
        await(() -> "101".equals(last(6).getStringExtra("error_info")));
        assertEquals(0, dao.querySizesByUrl(s.url)[0]);
        // failed tasks give up their places: after a third failure the next task still downloads
        s.fail = 500;
        control.addTask(s.url);
        await(() -> got.stream().filter(i -> i.getIntExtra("type", -1) == 6).count() == 3);
        s.fail = 0;
        control.addTask(s.url);
        await(() -> last(1) != null);
    }
}
