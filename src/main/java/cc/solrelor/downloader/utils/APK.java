package cc.solrelor.downloader.utils;

/**
 * The package offered for download. Status as the update dialog sets it: 0 not started,
 * 1 downloading, 2 downloaded, 3 paused or failed; or a stored status (DownloadDao).
 */
public class APK {
    private int mIcon;
    private String mName;
    private String mPackageName;
    private String mUrl;
    private int mStatus;

    public void setIcon(int icon) {
        this.mIcon = icon;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }
}
