/*
 * Process-wide singleton that starts and binds DownloadService from the application context and
 * forwards task calls to the control it receives on connection.
 */
package cc.solrelor.downloader.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts and binds DownloadService and passes the calls to its DownloadControl. The service is
 * started too, so it and its downloads live on after disConnectService.
 */
public class ServiceManager {
    private static ServiceManager sInstance;
    private Context mContext;
    /**
     * Set in onServiceConnected and cleared on disconnect or disConnectService; each forwarding
     * call uses it as is, so calls need the connection to have been made.
     */
    private DownloadControl mControl;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mControl = ((DownloadService.DownloadBinder) service).getControl();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mControl = null;
        }
    };

    private ServiceManager(Context context) {
        // The application context keeps the singleton from holding on to an Activity, and the same
        // context is used later to unbind.
        mContext = context.getApplicationContext();
        Intent intent = new Intent(mContext, DownloadService.class);
        mContext.startService(intent);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * synchronized so two threads calling at once cannot each create an instance and bind twice.
     */
    public static synchronized ServiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServiceManager(context);
        }
        return sInstance;
    }

    public void addTask(String url) {
        mControl.addTask(url);
    }

    public void pauseTask(String url) {
        mControl.pauseTask(url);
    }

    public void continueTask(String url) {
        mControl.continueTask(url);
    }

    public void reAddTask(String url) {
        mControl.reAddTask(url);
    }

    /**
     * Unbinds; the next getInstance binds again.
     */
    public void disConnectService() {
        mContext.unbindService(mConnection);
        mControl = null;
        sInstance = null;
    }
}
