/*
 * Plays one video on a SurfaceView through a single MediaPlayer. A source is set with setVideo or
 * setDataSource. Once the surface exists, surfaceCreated attaches it and prepares synchronously,
 * and onPrepared seeks to the saved position and starts. Completion or a failed prepare reports to
 * QsmyHelper.OnVideoPlayFinished. Destroying the surface stops and resets the player, so resume
 * sets the source again for the next surfaceCreated, while finishEnforce releases everything.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

public class QsmyVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, 
	MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener{
	private static final String TAG = "VideoView";
	private String mFilepath; 
	private AssetFileDescriptor mAfd;
	private MediaPlayer mPlayer = null;
	/**
	 * True while a usable surface is attached; resume uses it to choose between restarting and
	 * reloading the source.
	 */
	private boolean surfaceCreated;
	/**
	 * Playback position in ms, saved by pause and sought to in onPrepared; 0 until the first
	 * pause.
	 */
	int position;
	
	public QsmyVideoView(Activity context){
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mPlayer = new MediaPlayer();
		
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		
	}
	public void setVideo(AssetFileDescriptor afd) {
		// The descriptor is kept so resume can set it again, and dispose closes it.
		mAfd = afd;
		try {
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} catch (IOException e) {//发生文件读取错误。
			e.printStackTrace();
		}
	}
	
	public void setDataSource(String filepath) {
		mFilepath = filepath;
		try {
			mPlayer.setDataSource(mFilepath);
		} catch (IOException e) {//发生文件读取错误。
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreate");
		Surface surface = holder.getSurface();
		if (surface != null) {
			boolean invaliadSurfaceAccepted = false;
			// Before API 14, the surface is accepted even when isValid reports false.
			if (Build.VERSION.SDK_INT < 14) {
				invaliadSurfaceAccepted = true;      
			}
			boolean isValiadSurface = surface.isValid();
			if (isValiadSurface || invaliadSurfaceAccepted) {
				surfaceCreated = true;
				mPlayer.setDisplay(holder);
				try {
					// Prepares synchronously, so onPrepared runs afterwards and starts playback.
					// On failure nothing plays and the video counts as finished, so the game goes on.
					mPlayer.prepare();
				} catch (Exception e) {
					QsmyHelper.OnVideoPlayFinished();
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {//程序切换到后台时。
		Log.i(TAG, "surfaceDestroyed");
		surfaceCreated = false;
		
		if (mPlayer != null) {
			mPlayer.stop();
			// reset returns the player to its idle state and drops the data source, which resume
			// sets again.
			mPlayer.reset();
		}

	}

	@Override
	public void onPrepared(MediaPlayer player) {//播放器准备好。
		Log.i(TAG, "onPrepared");
		mPlayer.seekTo(position);
		mPlayer.start();
	}
	
	/**
	 * Releases the player and closes the asset descriptor; afterwards mPlayer is null.
	 */
	private void dispose() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mFilepath = null;
		}
		if (mAfd != null) {
			try {
				mAfd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAfd = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {//播放完成。
		Log.i(TAG, "onComplrtion");
	    QsmyHelper.OnVideoPlayFinished();
	}

	public void finishEnforce() {//强制结束
		if (mPlayer != null) {
			mPlayer.stop();
		}
		dispose();
	}
	
	public void pause() {
		position = mPlayer.getCurrentPosition();
		mPlayer.pause();
	}
	
	public void resume() {
		// With a surface attached, playback just restarts. Without one, the source is set again,
		// and playback resumes from position once surfaceCreated prepares it.
		if (surfaceCreated) {
			mPlayer.start();
		} else {
			try {
				if (mFilepath != null) {
					mPlayer.setDataSource(mFilepath);
				} else if (mAfd != null) {
					mPlayer.setDataSource(mAfd.getFileDescriptor(), mAfd.getStartOffset(), mAfd.getLength());
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {//视频尺寸获取。
		int wWidth = getWidth();
		int wHeight = getHeight();
		int vWidth = width;
		int vHeight = height;
		// Fits the video inside the view, keeping its aspect ratio, by dividing by the larger of
		// the two ratios. A 2000x1000 video in a 1000x2000 view gives ratios 2.0 and 0.5, so
		// 1000x500.
		float wRatio = (float)vWidth / wWidth;
		float hRatio = (float)vHeight / wHeight;
		float ratio = Math.max(wRatio, hRatio);
		
		vWidth = (int)Math.ceil(vWidth / ratio);
		vHeight = (int)Math.ceil(vHeight / ratio);
		
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = vWidth;
		lp.height = vHeight;
		setLayoutParams(lp);
		
		getHolder().setFixedSize(vWidth, vHeight);
	}
}
