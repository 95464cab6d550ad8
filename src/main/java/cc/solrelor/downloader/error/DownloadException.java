/*
 * Checked exception for download failures; its message carries the given error code.
 */
package cc.solrelor.downloader.error;

public class DownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    //操作异常类
    public DownloadException(String errorCode) {
        super(errorCode);
    }
}
