/*
 * Runs one resumable HTTP download on an AsyncTask thread, continuing from the byte count
 * DownloadDao stored. doInBackground marks the row downloading, checks the file, asks for the rest
 * with a Range header and streams it to disk, publishing progress when the whole percent changes.
 * pause and delete set a stop flag that ends the read loop and silences later callbacks;
 * onPostExecute writes the final status and tells the listener.
 */
package cc.solrelor.downloader.service;

import android.content.Context;
import android.os.AsyncTask;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.error.DownloadException;
import cc.solrelor.downloader.utils.MD5HashUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads one URL into a file, going on from the size stored for it (Range request). The
 * listener hears on the main thread; an error is the Throwable doInBackground returns.
 */
public class DownloadTask extends AsyncTask<Void, Void, Throwable> {
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Thirty seconds, for connecting and for each read.
     */
    private static final int TIME_OUT = 30 * 1000;

    private URL mURL;
    private String mUrl;
    private String mName;
    private String mSavedPath;
    private DownloadTaskListener mListener;
    private DownloadDao mDao;
    /**
     * Written on the background thread and read by listeners on the main thread, hence volatile.
     * mTotalSize is -1 when the server sends no Content-Length.
     */
    private volatile long mDownloadSize;
    private volatile long mTotalSize;
    /**
     * Set from the main thread by pause or delete; the read loop checks it before each buffer.
     */
    private volatile boolean mStopped = false;

    public interface DownloadTaskListener {
        void updateProgress(DownloadTask task);

        void finishDownload(DownloadTask task);

        void errorDownload(DownloadTask task, Throwable error);
    }

    /**
     * The file is named md5(url).apk in path.
     */
    public DownloadTask(Context context, String url, String path, DownloadTaskListener listener)
            throws MalformedURLException {
        this(context, url, fileName(url), path, listener);
    }

    public DownloadTask(Context context, String url, String name, String savedPath, DownloadTaskListener listener)
            throws MalformedURLException {
        this.mURL = new URL(url);
        this.mUrl = url;
        this.mName = name;
        this.mSavedPath = savedPath;
        this.mListener = listener;
        this.mDao = new DownloadDao(context);
        long[] sizes = mDao.querySizesByUrl(url);
        this.mDownloadSize = sizes[0];
        this.mTotalSize = sizes[1];
    }

    private static String fileName(String url) {
        try {
            return MD5HashUtil.hashCode(url) + ".apk";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        if (mStopped) {
            return null;
        }
        HttpURLConnection conn = null;
        RandomAccessFile out = null;
        try {
            mDao.saveItem(mUrl, mName, mSavedPath);
            File file = new File(mSavedPath, mName);
            // Bytes are recorded but the file is missing: the offset drops to 0 and the run ends
            // with error 101.
            if (mDownloadSize > 0 && !file.exists()) {
                mDownloadSize = 0;
                throw new DownloadException("101");
            }
            // With a known total already reached, nothing is fetched and error 100 ends the run,
            // which onPostExecute stores as finished.
            if (mTotalSize > 0 && mDownloadSize >= mTotalSize) {
                throw new DownloadException("100");
            }

            conn = (HttpURLConnection) mURL.openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            if (mDownloadSize > 0) {
                conn.setRequestProperty("Range", "bytes=" + mDownloadSize + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file.
                mDownloadSize = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            String length = conn.getHeaderField("Content-Length");
            // For 206 Content-Length counts only the remaining bytes, so the offset is added back,
            // e.g. offset 400 and length 600 give a total of 1000; after a 200 the offset is 0 and
            // the total is the length.
            mTotalSize = length == null ? -1 : mDownloadSize + Long.parseLong(length);
            mDao.updateTotalSizeByUrl(mUrl, mTotalSize);
            // Checks free space for the bytes still to come; with an unknown total of -1 the
            // difference is negative and the check passes.
            if (new File(mSavedPath).getUsableSpace() < mTotalSize - mDownloadSize) {
                throw new DownloadException("102");
            }

            out = new RandomAccessFile(file, "rw");
            // Truncating to the offset drops any bytes past it, including an old whole file when a
            // 200 reset the offset to 0, and seek puts writing right after the kept part.
            out.setLength(mDownloadSize);
            out.seek(mDownloadSize);
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            long percent = getDownloadPercent();
            int count;
            while (!mStopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                mDownloadSize += count;
                // Integer division, e.g. 1,010,000 of 2,000,000 bytes gives 50; with no known
                // total it stays 0, so nothing is published.
                if (getDownloadPercent() != percent) {
                    percent = getDownloadPercent();
                    publishProgress();
                }
            }
            return null;
        } catch (Exception e) {
            return e;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (!mStopped) {
            mListener.updateProgress(this);
        }
    }

    /**
     * A paused or deleted task tells nothing. Error "100" (file already there) stores the task as
     * finished, other errors as paused so that it can be continued.
     */
    @Override
    protected void onPostExecute(Throwable error) {
        if (mStopped) {
            return;
        }
        if (error == null) {
            mDao.updateStatusByUrl(mUrl, 5);
            mListener.finishDownload(this);
        } else {
            mDao.updateStatusByUrl(mUrl, "100".equals(error.getMessage()) ? 5 : 3);
            mListener.errorDownload(this, error);
        }
    }

    public void pause() {
        mStopped = true;
        mDao.updateStatusByUrl(mUrl, 3);
    }

    public void delete() {
        mStopped = true;
        mDao.deleteItemByUrl(mUrl);
    }

    public String getUrl() {
        return mUrl;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public long getDownloadPercent() {
        return mTotalSize > 0 ? mDownloadSize * 100 / mTotalSize : 0;
    }
}
