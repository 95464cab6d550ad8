/*
 * Bound service that creates one DownloadControl in onCreate and hands it to clients through its
 * binder.
 */
package cc.solrelor.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the one DownloadControl; ServiceManager binds it and calls the control.
 */
public class DownloadService extends Service {
    private DownloadControl mControl;

    @Override
    public void onCreate() {
        super.onCreate();
        mControl = new DownloadControl(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them return the same control of this service
        // instance.
        return new DownloadBinder();
    }

    public class DownloadBinder extends Binder {
        public DownloadControl getControl() {
            return mControl;
        }
    }
}
