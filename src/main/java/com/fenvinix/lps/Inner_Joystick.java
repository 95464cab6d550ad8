/*
 * Shows a clickable animated overlay on an activity after a delay. The constructor copies settings
 * from an LPSJoystickAttribute, and startJoystick checks the network and schedules a one-shot
 * timer task. That task builds a layout and an image view on the UI thread, then starts one
 * background download per frame. Each finished download adds a frame, and once the frame count
 * reaches LPS_size_Joystick the view is attached to the activity and the animation starts.
 * pauseJoystick and resumeJoystick only change visibility once the layout exists.
 */
package com.fenvinix.lps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class Inner_Joystick {

	/**
	 * If this is 0, the timer task returns before building anything; any other value shows the
	 * overlay.
	 */
	private int LPS_open_status = 0;
	// 0 means Off status, 1 means On status
	private int startTime = 100;
	/**
	 * Created lazily in startTimer, and cancelled and set to null if the activity is finishing
	 * when the task runs.
	 */
	private Timer start_timer = null;
	private AbsoluteLayout Joystick_layout = null;
	private ImageView imageViewJoystick = null;
	AnimationDrawable animation = null;
	private String LPS_http_url_Joystick;
	private int LPS_size_Joystick;
	private String LPS_img_url_Joystick;
	private int LPS_sec_Joystick;

	Activity activity;

	/**
	 * 
	 * Interface of Joystick LPS, you only need to implement this Interface.
	 * 
	 */

	public interface LPSJoystickAttribute {
		public String setLPSid();

		public int setLPS_open_status();

		public String setLPS_http_url_Joystick();

		public int setLPS_size_Joystick();

		public String setLPS_img_url_Joystick();

		public int setLPS_sec_Joystick();

		public int setStartTime();
	}

	/**
	 * Each attribute is read once here; setLPSid is called but its return value is not kept.
	 */
	public Inner_Joystick(Activity act, LPSJoystickAttribute lps_attr) {
		activity = act;
		lps_attr.setLPSid();
		LPS_open_status = lps_attr.setLPS_open_status();
		LPS_http_url_Joystick = lps_attr.setLPS_http_url_Joystick();
		LPS_size_Joystick = lps_attr.setLPS_size_Joystick();
		LPS_img_url_Joystick = lps_attr.setLPS_img_url_Joystick();
		LPS_sec_Joystick = lps_attr.setLPS_sec_Joystick();
		startTime = lps_attr.setStartTime();
	}

	//According to the network status, start the whole process of Joystick LPS 
	public boolean startJoystick() {
		if (!LPS_Info.isNetworkAvailable(activity)) {
			return false;
		}
		startTimer();
		return true;
	}

	//As long as you hide or close your app, please call pauseJoystick().
	public void pauseJoystick() {
		// The layout stays null until the timer task runs, so this call and resumeJoystick do
		// nothing before then.
		if (Joystick_layout != null) {
			Joystick_layout.setVisibility(View.GONE);
		}
	}

	//Call resumeJoystick() to resume running when you come back from the hiding
	public void resumeJoystick() {
		if (Joystick_layout != null) {
			Joystick_layout.setVisibility(View.VISIBLE);
		}
	}

	private void startTimer() {

		if (start_timer == null) {
			start_timer = new Timer();
		}

		// The task runs once, startTime ms later (for example 100 ms), on the timer thread. It
		// then moves to the UI thread because views must be created there.
		start_timer.schedule(new TimerTask() {

			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {

					public void run() {

						if (activity.isFinishing()) {
							start_timer.cancel();
							start_timer = null;
							return;
						}
						if (LPS_open_status == 0) {
							return;
						}
						Joystick_layout = new AbsoluteLayout(activity);
						imageViewJoystick = new ImageView(activity);
						// The view id is derived from the delay, so a startTime of 100 gives id
						// 101.
						imageViewJoystick.setId(startTime + 1);
						imageViewJoystick.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// Disabling the view ignores repeat taps while the browser opens.
								// A plain thread re-enables it 5000 ms later through post, which
								// runs that step back on the UI thread.
								imageViewJoystick.setEnabled(false);
								Uri uri = Uri.parse(LPS_http_url_Joystick);
								Intent it = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(it);
								
								new Thread() {
									public void run() {
										try {
											sleep(5000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										imageViewJoystick.post(new Runnable() {
											public void run() {
												imageViewJoystick
														.setEnabled(true);
											}
										});
									}
								}.start();
							}
							
						});
						animation = new AnimationDrawable();

						// Frame URLs are numbered from 1 to the size. With a base of ".../img" and
						// a size of 3, the URLs are img1.png, img2.png and img3.png. Frames are
						// added in the order their downloads complete.
						for (int i = 1; i < LPS_size_Joystick + 1; i++) {
							loadAnimationInBackground(LPS_img_url_Joystick + i + ".png",animation,LPS_sec_Joystick);
						}

					}
				});
			}
		}, startTime);
	}

			
	/**
	 * Joystick_layout starts null, so call this only after the timer task has created the layout.
	 */
	public void setVisibility(boolean status){
		Joystick_layout.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	private void loadAnimationInBackground(String url, final AnimationDrawable animation, final int LPS_sec) {
		new AsyncTask<String, Bitmap, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				try {
					URL url = new URL(params[0]);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
					int response = conn.getResponseCode();
					// Any other response leaves the bitmap null, but onPostExecute still adds it,
					// so it still counts toward the frame total.
					if (response == HttpURLConnection.HTTP_OK) {
						InputStream is = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				addFrameAndPlayAnimation(bitmap);
			}

		}.execute(url);
	}

	/**
	 * Each call adds one frame shown for LPS_sec_Joystick ms. The equality check is true once, on
	 * the last expected frame, for example the fourth call when the size is 4. A size of 0 starts
	 * no downloads, so nothing is shown.
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void addFrameAndPlayAnimation(Bitmap bitmap) {
		// 将图片加载到AnimationDrawable动画帧
		animation.addFrame(new BitmapDrawable(activity.getResources(), bitmap),
				LPS_sec_Joystick);
		// 如果所有图片加载完成，则开始播放
		if (animation.getNumberOfFrames() == LPS_size_Joystick) {
			// Setting one-shot to false makes the animation loop forever instead of stopping on
			// the last frame.
			animation.setOneShot(false);
			imageViewJoystick.setBackgroundDrawable(animation);
			AnimationDrawable mAnimation = (AnimationDrawable) imageViewJoystick
					.getBackground();
			// The image is placed at x=200, y=200 pixels inside the absolute layout.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					AbsoluteLayout.LayoutParams.WRAP_CONTENT, 200, 200);
			Joystick_layout.addView(imageViewJoystick, params);
			Joystick_layout.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
			frameParams.setMargins(0, 0, 0, 0);
			// The layout is added on top of the activity's existing content rather than replacing
			// it.
			activity.addContentView(Joystick_layout, frameParams);
			mAnimation.start();
		}
	}

}
