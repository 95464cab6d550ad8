/*
 * Runs one background thread that takes download tasks from a waiting queue and starts a new one
 * only while fewer than three are downloading. Each task sits in the queue, the downloading list
 * or the paused list. Public calls add, pause, resume, restart and delete tasks by URL. They are
 * synchronized on this object, which the queue's poll also locks while checking the limit. Task
 * listeners save progress through the DAO and send broadcasts whose numeric type (0 progress, 1
 * finished, 3 deleted, 5 waiting, 6 error) lets other components follow a URL.
 */
package cc.solrelor.downloader.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.utils.DownloadItemDBUtil;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A single thread that can download many task.
 */
public class DownloadControl extends Thread {
    /**
     * Upper bound on the downloading list; TaskQueue.poll holds back tasks while this many are in
     * it.
     */
    private static final int MAX_DOWNLOAD_THREAD_COUNT = 3;
    private static final String TAG = DownloadControl.class.getSimpleName();
    private Context mContext;

    private DownloadDao mDao;
    private TaskQueue mTaskQueue;
    private List<DownloadTask> mDownloadingTasks; // <= MAX_DOWNLOAD_THREAD_COUNT
    /**
     * Holds tasks that were paused, that failed, or that were restored from the database with
     * paused status; continueTask rebuilds it from the database before searching it.
     */
    private List<DownloadTask> mPausedTasks;

    /**
     * Set to true just before the thread is started; getTaskFormDB reads it to tell the startup
     * restore from later rebuilds.
     */
    private boolean isRunning = false;

    public DownloadControl(Context context) {
        this.mContext = context;
        this.mDao = new DownloadDao(context);
        this.mTaskQueue = new TaskQueue();
        this.mDownloadingTasks = new ArrayList<DownloadTask>();
        this.mPausedTasks = new ArrayList<DownloadTask>();

        // Restores stored tasks while isRunning is still false, so tasks stored as downloading are
        // queued, which can start this thread from inside the constructor.
        getTaskFormDB();

        try {
            // Creates the storage directory; a failure is only printed and construction goes on.
            StorageUtils.mkdir();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        super.run();

        // Each pass blocks in poll until a slot is free and a task is waiting, records the task as
        // downloading under the object lock, then calls execute on it.
        while (isRunning) {
            DownloadTask task = mTaskQueue.poll();
            // Locked because the pause, delete, completion and error handlers change this list
            // from other threads.
            synchronized (this) {
                mDownloadingTasks.add(task);
            }
            task.execute();
        }
    }


    /**
     * Builds a fresh task for a URL, saved under the default storage path. Its listener saves
     * progress, broadcasts the percent with type 0, and routes finish and error to completeTask
     * and errorTask.
     */
    private DownloadTask newDownloadTask(String downloadUrl) throws MalformedURLException {
        DownloadTask.DownloadTaskListener listener = new DownloadTask.DownloadTaskListener() {
            @Override
            public void updateProgress(DownloadTask task) {
                long percent = task.getDownloadPercent();

                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());
                Intent updateIntent = new Intent("cc.solrelor.downloader.receiver");
                updateIntent.putExtra("type", 0);
                updateIntent.putExtra("process_progress", String.valueOf(percent));
                updateIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(updateIntent);
            }

            @Override
            public void finishDownload(DownloadTask task) {
                completeTask(task,1);
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                errorTask(task,error);
            }

        };
        return new DownloadTask(mContext, downloadUrl, StorageUtils.getQinsmoonStoragePath(mContext), listener);
    }

    /**
     * Rebuilds a task from a stored row with its saved name and path, wiring the same listener
     * behavior as newDownloadTask.
     */
    private DownloadTask getTaskFormDB(String downloadUrl, String name, String saved_path)
            throws MalformedURLException {
        DownloadTask.DownloadTaskListener listener = new DownloadTask.DownloadTaskListener() {
            @Override
            public void updateProgress(DownloadTask task) {
                long percent = task.getDownloadPercent();
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

                Intent updateIntent = new Intent("cc.solrelor.downloader.receiver");
                updateIntent.putExtra("type", 0);

                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

                updateIntent.putExtra("process_progress", String.valueOf(percent));
                updateIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(updateIntent);
            }

            @Override
            public void finishDownload(DownloadTask task) {
                completeTask(task,1);

            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                errorTask(task,error);
            }

        };
        return new DownloadTask(mContext, downloadUrl, name, saved_path, listener);
    }

    private synchronized void getTaskFormDB() {
        // Until the loop runs (at start) every stored task is restored; later only the paused list
        // is rebuilt. The downloading list is left alone: only the loop fills it.
        boolean starting = !isRunning;

        mDao.checkDownloadItems();//检查下载列表
        mPausedTasks.clear();
        final List<DownloadItemDBUtil> allDownloadTask = mDao.queryDownloadItems();//获取下载列表

        for (DownloadItemDBUtil item : allDownloadTask) {
            DownloadTask task;
            try {
                // A malformed stored URL ends the whole restore here, so later rows are not
                // processed.
                task = getTaskFormDB(item.getmUrl(), item.getmName(),item.getmSaved_path());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }

            // Only status 1 (downloading) and status 3 (paused) are restored. Any other status is
            // skipped. A task stored as downloading is queued at start to go on; later its row
            // belongs to a task already downloading.
            if (item.getmStatus() == 1 && starting) {
                addTask(task);
            } else if (item.getmStatus() == 3) {
                mPausedTasks.add(task);
            }
        }

    }

    /**
     * Any exception while creating the task is logged and swallowed, so the caller gets no signal
     * of failure.
     */
    public synchronized void addTask(String downloadUrl) {
        try {
            addTask(newDownloadTask(downloadUrl));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * Resets the stored size and status for the URL, then resumes it through continueTask, which
     * acts only if the rebuilt paused list holds that URL.
     */
    public synchronized void reAddTask(String downloadUrl) {
        mDao.resetSizeStatusByUrl(downloadUrl);

        continueTask(downloadUrl);
    }

    /**
     * Broadcasts the waiting state, enqueues the task and starts the thread on first use;
     * isRunning is set before start so the loop in run proceeds.
     */
    private synchronized void addTask(DownloadTask task) {
        waitTask(task);
        mTaskQueue.offer(task);

        // A Thread can be started only once, so later calls just enqueue and rely on the running
        // loop.
        if (!this.isAlive()) {
            isRunning = true;
            this.start();
        }
    }


    /**
     * Only tasks in the downloading list are matched; queued or already paused tasks with this URL
     * are left untouched.
     */
    public synchronized void pauseTask(String downloadUrl) {
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task != null && task.getUrl().equals(downloadUrl)) {
                pauseTask(task);
                break;
            }
        }
    }

    /**
     * Stops the running task and puts a fresh task for the same URL in the paused list, so a later
     * resume runs a new task object rather than the stopped one.
     */
    private synchronized void pauseTask(DownloadTask task) {
        if (task != null) {
            task.pause();
            final String url = task.getUrl();
            try {
                mDownloadingTasks.remove(task);
                mPausedTasks.add(newDownloadTask(url));
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Removes the first match by URL from each of the three places in turn: downloading, queued,
     * then paused.
     */
    public synchronized void deleteTask(String downloadUrl) {
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task != null && task.getUrl().equals(downloadUrl)) {
                try {
                    // The file on disk is located by the MD5 hash of the URL plus ".apk" under the
                    // default storage path.
                    String name = MD5HashUtil.hashCode(task.getUrl()) + ".apk";
                    final String savePath = StorageUtils.getQinsmoonStoragePath(mContext);
                    File saveFile = new File(savePath, name);
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                task.delete();
                // Type 3 marks the broadcast as a deletion; completeTask also drops the task from
                // the downloading list.
                completeTask(task,3);//删除一项
                break;
            }
        }

        for (int i = 0; i < mTaskQueue.size(); i++) {
            // TaskQueue.get returns null past the end, and the null check skips that case.
            DownloadTask task = mTaskQueue.get(i);
            if (task != null && task.getUrl().equals(downloadUrl)) {
                mTaskQueue.remove(task);
                break;
            }
        }

        for (int i = 0; i < mPausedTasks.size(); i++) {
            DownloadTask task = mPausedTasks.get(i);
            if (task != null && task.getUrl().equals(downloadUrl)) {
                mPausedTasks.remove(task);
                break;
            }
        }
    }

    /**
     * Stores the task's current size and broadcasts type 5 so listeners show it as waiting; both
     * enqueue paths call it first.
     */
    private void waitTask(DownloadTask task) {

        mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

        Intent nofityIntent = new Intent("cc.solrelor.downloader.receiver");
        nofityIntent.putExtra("type", 5);
        nofityIntent.putExtra("url", task.getUrl());
        mContext.sendBroadcast(nofityIntent);
    }

    /**
     * Acts only on tasks still in the downloading list: it removes the task, saves its size and
     * broadcasts the given type with progress 100.
     */
    private synchronized void completeTask(DownloadTask task,int type) {

        if (mDownloadingTasks.contains(task)) {

            mDownloadingTasks.remove(task);
            mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());
            Intent nofityIntent = new Intent("cc.solrelor.downloader.receiver");
            nofityIntent.putExtra("type", type);
            nofityIntent.putExtra("process_progress", String.valueOf(100));
            nofityIntent.putExtra("url", task.getUrl());
            mContext.sendBroadcast(nofityIntent);

        }
    }

    /**
     * Builds a message from the error, falling back to a fixed text when the error or its message
     * is null.
     */
    private synchronized void errorTask(DownloadTask task, Throwable error) {

        String errMsg;
        if (error == null) {
            errMsg = "\u7f51\u7edc\u5f02\u5e38";
        } else {
            errMsg = error.getMessage();
        }
        if (errMsg == null) {
            errMsg = "\u7f51\u7edc\u5f02\u5e38";
        }

        // A message of exactly "100" is handled as completion: the stored size is set to the total
        // size, a type 1 broadcast is sent, and the error path is skipped.
        if(errMsg.equals("100")){
            if (mDownloadingTasks.contains(task)) {

                mDownloadingTasks.remove(task);
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getTotalSize());
                Intent nofityIntent = new Intent("cc.solrelor.downloader.receiver");
                nofityIntent.putExtra("type", 1);
                nofityIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(nofityIntent);

            }
            return;
        }

        if (mDownloadingTasks.contains(task)) {

            // The failed task leaves the downloading list, so it no longer counts toward the
            // download limit, and waits with the paused ones (its stored status is paused).
            mDownloadingTasks.remove(task);
            mPausedTasks.add(task);
            mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

            Intent errorIntent = new Intent("cc.solrelor.downloader.receiver");
            errorIntent.putExtra("type", 6);

            // error_info is added only when an error object was given, so the fallback text for a
            // null error is never sent.
            if (error!= null) {
            errorIntent.putExtra("error_info", errMsg);
            }
            errorIntent.putExtra("url", task.getUrl());
            mContext.sendBroadcast(errorIntent);

        }
    }

    public synchronized void continueTask(String downloadUrl) {

        // The paused list is rebuilt from the database first, so the search uses the stored paused
        // status rather than the in-memory list.
        getTaskFormDB();

        // len is read once; the loop breaks right after continueTask removes the match, so the
        // list is never indexed after it shrinks.
        for (int i = 0, len = mPausedTasks.size(); i < len; i++) {
            DownloadTask task = mPausedTasks.get(i);
            if (task != null && task.getUrl().equals(downloadUrl)) {
                continueTask(task);
                break;
            }
        }
    }

    /**
     * Moves the task from the paused list to the queue with a waiting broadcast, and starts the
     * thread if it has not been started yet.
     */
    private synchronized void continueTask(DownloadTask task) {
        if (task != null) {
            mPausedTasks.remove(task);

            waitTask(task);
            mTaskQueue.offer(task);

            if (!this.isAlive()) {
                isRunning = true;
                this.start();
            }
        }
    }

    /**
     * FIFO of waiting tasks. offer, get and remove are called from synchronized methods of the
     * outer class, and poll takes the same lock before touching the list, so all of them share one
     * guard.
     */
    class TaskQueue {
        private Queue<DownloadTask> taskQueue = new LinkedList<DownloadTask>();

        public TaskQueue() {
        }

        public void offer(DownloadTask task) {
            taskQueue.offer(task);
        }

        /**
         * Loops until a task can be taken. Under the outer lock it takes one only while fewer than
         * MAX_DOWNLOAD_THREAD_COUNT are downloading; otherwise it sleeps one second outside the
         * lock and retries. An interrupt is printed and polling continues.
         */
        public DownloadTask poll() {
            while (true) {
                synchronized (DownloadControl.this) {
                    if (mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
                        DownloadTask task = taskQueue.poll();
                        if (task != null) {
                            return task;
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public DownloadTask get(int position) {
            if (position >= size()) {
                return null;
            }
            // The cast holds because the field is only ever created as a LinkedList; position must
            // be non-negative.
            return ((LinkedList<DownloadTask>) taskQueue).get(position);
        }

        public int size() {
            return taskQueue.size();
        }

        /**
         * Removes by index through get; past the end, get gives null and that null is passed on to
         * the queue's remove.
         */
        public boolean remove(int position) {
            return taskQueue.remove(get(position));
        }

        public boolean remove(DownloadTask task) {
            return taskQueue.remove(task);
        }

    }

    /**
     * Plain holder for the broadcast fields (type, progress, URL and description), all as strings;
     * nothing in this class creates one.
     */
    public static class DownloadMessage{

        public String mType;
        public String mProcessProgress;
        public String mUrl;
        public String mMsgDes;

        public DownloadMessage(String mType, String mProcessProgress, String mUrl,String msgDes) {
            this.mType = mType;
            this.mProcessProgress = mProcessProgress;
            this.mUrl = mUrl;
            this.mMsgDes = msgDes;
        }

    }

}
