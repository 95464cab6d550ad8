/*
 * Records the screen, with audio, to an MP4 in the public Movies folder while a floating overlay
 * shows the elapsed time. A start command carries the screen-capture permission result.
 * onStartCommand turns it into a MediaProjection, builds a prepared MediaRecorder, mirrors the
 * screen into the recorder's input surface through a VirtualDisplay, and then starts recording and
 * the timer. Tapping the overlay calls stopSelf, and onDestroy tears the pipeline down, has the
 * media scanner index the file and then opens it for sending or viewing. The metrics field is
 * shared: createRecorder fills it and createVirtualDisplay reads it, so the recorder must be made
 * first.
 */
package com.obmevio.android.record.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obmevio.android.R;
import com.obmevio.android.SimpleTimer;
import com.obmevio.android.WGSDK;
import com.obmevio.android.utility.StringUtils;
import com.obmevio.android.widget.view.FloatingBall;

import java.io.File;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecordService extends Service {
    private LocalBinder binder = new LocalBinder();
    
    /**
     * The recorder, projection and display live from one start command until onDestroy. A non-null
     * recorder means a recording is in progress, and further start commands then do nothing.
     */
    private MediaRecorder mediaRecorder;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    
    /**
     * Filled from the default display in createRecorder, and possibly overwritten by the model
     * check there. createVirtualDisplay then reuses it, so the mirrored size equals the encoded
     * size.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    private FloatingBall floatingWindow;
    private TextView timerView;
    
    /**
     * Path of the file being written. It is set in createRecorder and handed to the media scanner
     * in onDestroy.
     */
    private String outputPath;
    private SimpleTimer timer;
    
    /**
     * Has no members, so a bound client gets nothing to call through it.
     */
    public class LocalBinder extends Binder {
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The display is released first so that no more frames reach the recorder's surface before
        // the recorder is stopped.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        
        if (mediaRecorder != null) {
            // stop finishes the file; it throws when nothing was recorded yet
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        
        stopTimer();
        floatingWindow.remove();
        
        Toast.makeText(this, "錄製完成!", Toast.LENGTH_SHORT).show();
        Log.d(WGSDK.TAG, "Stop Screen Recording");
    
        // Once the scanner has indexed the file, its content uri drives a follow-up. If a launch
        // intent exists for the package named here, it is turned into ACTION_SEND carrying that
        // uri. Otherwise a chooser over video/mp4 viewers is started, but only when some activity
        // can handle the view intent.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.obmevio.social");
                if (intent != null) {
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(uri, "video/mp4");
                    Intent chooser = Intent.createChooser(viewIntent, "Choose...");
                    // started from the service, so in a task of its own
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooser);
                    }
                }
            }
        });
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while recording is ignored; the running recording goes on until the overlay tap
        if (mediaRecorder != null) {
            return START_NOT_STICKY;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The start intent serves as the permission result data and is paired with RESULT_OK.
        mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, intent);
        
        // Extra value 0, which is also the default when the extra is missing, selects the higher
        // settings, and 1 the lower ones. mediaRecorder is assigned before createVirtualDisplay
        // runs because that method reads its surface.
        mediaRecorder = createRecorder(intent.getIntExtra("EXTRA_VIDEO_FORMAT", 0));
        virtualDisplay = createVirtualDisplay();
        // Recording starts only after the virtual display is feeding the recorder's surface.
        mediaRecorder.start();
    
        // The overlay is built on the first start command.
        if (floatingWindow == null) {
            createOverlay();
        }
        
        // A fresh timer is made for each recording. Each tick carries whole seconds, which are
        // converted to milliseconds for the formatter, so 75 becomes 75000.
        timer = new SimpleTimer();
        timer.setOnTickListener(new SimpleTimer.OnTickListener() {
            @Override
            public void onTick(long seconds) {
                timerView.setText(StringUtils.TIMER_FORMAT.format(seconds * 1000));
            }
        });
        startTimer();
        
        return START_NOT_STICKY;
    }
    
    private MediaRecorder createRecorder(int quality) {
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        
        // On device models with this name prefix, the capture size is fixed at 800x1280 or
        // 1280x800, keeping whichever orientation the screen reports.
        if (Build.MODEL.startsWith("Nexus")) {
            if (metrics.widthPixels < metrics.heightPixels) {
                metrics.widthPixels = 800;
                metrics.heightPixels = 1280;
            } else {
                metrics.widthPixels = 1280;
                metrics.heightPixels = 800;
            }
        }
    
        MediaRecorder recorder = new MediaRecorder();
        // MediaRecorder requires the sources to be set before the output format, and the format
        // before the file, size and encoders.
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        
        File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!moviesDir.exists()) moviesDir.mkdir();
        // The name is VIDEO_ plus the current time formatted by StringUtils.FILE_FORMAT, ending in
        // .mp4.
        outputPath = moviesDir.getAbsolutePath() + File.separator + "VIDEO_"
                    + StringUtils.FILE_FORMAT.format(System.currentTimeMillis()) + ".mp4";
        
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Bitrate is derived from the pixel count. For 1080x1920, quality 0 gives 1080*5*1920 =
        // 10,368,000 bps at 60 fps, and quality 1 gives 2,073,600 bps at 30 fps. Any other value
        // sets neither.
        switch (quality) {
            case 0:
                recorder.setVideoEncodingBitRate(metrics.widthPixels * 5 * metrics.heightPixels);
                recorder.setVideoFrameRate(60);
                break;
            case 1:
                recorder.setVideoEncodingBitRate(metrics.widthPixels * metrics.heightPixels);
                recorder.setVideoFrameRate(30);
                break;
        }
        // A failed prepare is only logged, and the recorder is returned either way.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return recorder;
    }
    
    private VirtualDisplay createVirtualDisplay() {
        // AUTO_MIRROR makes the virtual display copy the screen into the recorder's surface, at
        // the same size the encoder was configured with and at the screen density.
        return mediaProjection.createVirtualDisplay(
            "GameRecord",
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder.getSurface(),
            null,
            null);
    }
    
    private void createOverlay() {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        View contentView = inflater.inflate(R.layout.layout_screen_record, null);
        timerView = (TextView) contentView.findViewById(R.id.textview_timer);
        
        // The window type is TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below it.
        floatingWindow = new FloatingBall(contentView,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                                           : WindowManager.LayoutParams.TYPE_PHONE);
        floatingWindow.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service runs onDestroy, which finishes the file and removes this
                // overlay.
                stopSelf();
            }
        });
    }
    
    /**
     * Shows the timer text and starts ticking; stopTimer hides the text and stops the timer again.
     */
    private void startTimer() {
        timerView.setVisibility(View.VISIBLE);
        timer.start();
    }
    
    private void stopTimer() {
        timerView.setVisibility(View.GONE);
        timer.stop();
    }
}
