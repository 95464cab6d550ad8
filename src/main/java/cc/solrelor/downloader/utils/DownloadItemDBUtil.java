/*
 * Holds one download row's URL, file name, folder and status, set only by the constructor and read
 * back through the getters.
 */
package cc.solrelor.downloader.utils;

/**
 * One stored download task, as DownloadDao.queryDownloadItems reads it.
 */
public class DownloadItemDBUtil {
    private String mUrl;
    private String mName;
    private String mSaved_path;
    /**
     * The raw status column, in the codes DownloadDao defines, read with getInt.
     */
    private int mStatus;

    public DownloadItemDBUtil(String url, String name, String savedPath, int status) {
        this.mUrl = url;
        this.mName = name;
        this.mSaved_path = savedPath;
        this.mStatus = status;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmName() {
        return mName;
    }

    public String getmSaved_path() {
        return mSaved_path;
    }

    public int getmStatus() {
        return mStatus;
    }
}
