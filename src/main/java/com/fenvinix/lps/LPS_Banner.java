/*
 * Shows a floating image banner over an Activity and reports its progress to the caller's Handler
 * as Message codes. startBanner checks the network and asks LPS_Info for the banner settings. On
 * success it copies LPS_Info's static fields into this object and starts a Timer task that waits
 * startAdTime ms, downloads and rotates the image, and builds a RelativeLayout holding the image,
 * a hidden close button and a full-size view. It then adds that layout to the Activity. Two more
 * timers hide the banner after closeBannerTime and reveal the close button after X_buttonTime.
 * Clicking the image opens LPS_AD_URL, and clicking the close button hides the banner and logs how
 * long it was shown.
 */
package com.fenvinix.lps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds per-banner state filled in by the request callback; the constructor also writes the id
 * into the static LPS_Info.mLps_Id, so a later instance replaces it for every instance.
 */
public class LPS_Banner{

	/*
	 * close: 1 (点击关闭按钮的时候处理）  *自定义类型*
	 * close: 2 (在没有点击关闭的时候）      *自定义类型*
	 * close: 3 (网络不可用)
	 * close: 4 ( lps状态关闭)
	 * forward: 5 （lps任务完成）
	 */
	public final static int CLOSEBUTTON_CLICKED = 1;
	/**
	 * Sent by closeBannerTimer when it hides the banner, but only if the image was never clicked.
	 */
	public final static int BANNER_CLOSED = 2;
	/**
	 * Sent by startBanner just before CAN_FORWARD when there is no network.
	 */
	public final static int NETWORK_NOT_AVAILABLE = 3;
	/**
	 * Sent when the fetched open status is 0, followed by CAN_FORWARD.
	 */
	public final static int LPS_STATUS_CLOSED = 4;
	/**
	 * Sent on each path that ends the banner task; the message obj is a text reason.
	 */
	public final static int CAN_FORWARD = 5;

	/**
	 * Copied from LPS_Info on success and passed with the close log.
	 */
	private String LPS_banner_ad_id = "";	
	private Timer start_timer;
	private Timer close_timer;
	private Timer X_button_timer= null;	
	private View LPS_View;
	/**
	 * 0 means the banner is switched off; any other value builds and shows it.
	 */
	private int LPS_open_status = 0;
	private String LPS_PIC_URL = "";
	private String LPS_PIC = "";
	private String LPS_AD_URL = "";	
	private boolean closableBanner = false;
	/**
	 * Delay in ms before the banner is built, taken from LPSAttribute.setStartTime.
	 */
	private int startAdTime = 0;
	/**
	 * Auto-close delay in ms, from LPS_open_sec times 1000, so 5 gives 5000; 0 means no auto-close
	 * timer is scheduled.
	 */
	private int closeBannerTime = 0;
	/**
	 * Delay in ms before the close button becomes visible, from LPS_x_open_sec times 1000.
	 */
	private int X_buttonTime = 0;
	
	// floating banner layout object reference
	RelativeLayout Banner_layout = null;
	//定义存储图片的ImageView对象
	private ImageView imageViewBanner;
	//定义存储关闭按钮的ImageView对象
	private ImageView imageViewClose;
	
	int location;
	/**
	 * Rotation in degrees applied to the downloaded image; 90, -90 and ±180 also pick the corner
	 * for the close button.
	 */
	float ScaleAngle = 0;	

	/**
	 * Set when the object is created; the close log measures shown time from here.
	 */
	private Long startTime = System.currentTimeMillis();

	Context mContext;
	private String TAG = "LPS_Banner";

	public LPS_Banner(Context cnx, LPSAttribute ad_attr) {
		this.mContext = cnx;
		LPS_Info.mLps_Id = ad_attr.setLPS_ID();
		startAdTime = ad_attr.setStartTime();
		ScaleAngle = ad_attr.setScaleAngle();
	}
	
	/**
	 * Call to start LPS Banner.
	 *
	 */
	public boolean startBanner(final Handler handler) {

		// Becomes false only when the network is missing; true means the request was started, not
		// that a banner will appear.
		boolean did_start_loading = true;
		
		// Check if network is available
		if(!LPS_Info.isNetworkAvailable(mContext)){
			handler.sendMessage(handler.obtainMessage(NETWORK_NOT_AVAILABLE, "Network is not Available"));
			// network is not available show message and get out.
			handler.sendMessage(handler.obtainMessage(CAN_FORWARD, "LPS task finished, Can forward"));
			did_start_loading = false;
			
		} else {

			// fetch the LPS information for the LPS_ID
			LPS_Info lpsInfo = new LPS_Info(mContext, LPS_Info.mLps_Id);
			
			Log.i(TAG, TAG + " into call LPS_Info");
			lpsInfo.startLPS(new LPS_Info.LPS_Info_Callback() {

				@Override
				public void onRequestSuccess() {
					// LPS_Info fills these static fields before calling onRequestSuccess, so they
					// are read here rather than from the lpsInfo object.
					LPS_open_status = LPS_Info.LPS_open_status;
					LPS_PIC_URL = LPS_Info.LPS_PIC_URL;
					LPS_PIC = LPS_Info.LPS_PIC;
					LPS_AD_URL = LPS_Info.LPS_AD_URL;
					closeBannerTime = LPS_Info.LPS_open_sec * 1000;
					// An LPS_x_status of 1 enables the close button; any other value leaves it
					// hidden and without a listener.
					closableBanner = LPS_Info.LPS_x_status == 1;
					X_buttonTime = LPS_Info.LPS_x_open_sec * 1000;				
					LPS_banner_ad_id = LPS_Info.LPS_banner_ad_id;

					Log.i(TAG, TAG + " into onRequestSuccess");
					// startBannerTimer only schedules a TimerTask, so this thread ends almost at
					// once.
					new Thread(new Runnable() {
						@Override
						public void run() {
							startBannerTimer(handler);
						}
					}).start();
				}
	
				@Override
				public void onRequestFailed(String reason) {
					Log.i(TAG, TAG + " into onRequestFailed: " + reason);
					// No banner is built on failure; the caller is told to move on and the reason
					// is shown as a toast.
					handler.sendMessage(handler.obtainMessage(CAN_FORWARD, reason));
					Toast.makeText(mContext, "load LPS_Info error: " + reason, Toast.LENGTH_SHORT).show();
				}
			});
		}
		return did_start_loading;
	}
	
	/**
	 * Uses GONE, so the layout takes no space; does nothing before the banner is built.
	 */
	public void pauseBanner() {
		if(Banner_layout!=null)
			Banner_layout.setVisibility(View.GONE);		
	}
	
	public void resumeBanner() {
		if(Banner_layout!=null)
			Banner_layout.setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Schedules one run after startAdTime ms on the Timer's thread, creating start_timer only if
	 * it is null.
	 */
	private void startBannerTimer(final Handler handler) {
		Log.i(TAG, TAG + " into startBannerTimer");
		//参数为时间，开启定时器
		if (start_timer == null) {
			start_timer = new Timer();
		}
		start_timer.schedule(new TimerTask() {
			@SuppressLint("NewApi") @Override
			public void run() {
				// banner任务到达时间时
				// 判断当前页面是否结束状态，如果结束的话，销毁定时器并通知可以转跳
				if(((Activity)mContext).isFinishing()) {
					// 销毁当前定时器
					start_timer.cancel();
					start_timer = null;

					// A finishing Activity gets no banner; the timer is dropped and the caller may
					// move on.
					handler.sendMessage(handler.obtainMessage(CAN_FORWARD, "LPS task finished, Can forward"));

				} else {

					// 如果没有结束
					if(LPS_open_status == 0){
						// lps状态关闭
						handler.sendMessage(handler.obtainMessage(LPS_STATUS_CLOSED, "LPS Status Closed"));
						handler.sendMessage(handler.obtainMessage(CAN_FORWARD, "LPS task finished, Can forward"));
					} else {
						// 构建并显示banner
						Banner_layout = new RelativeLayout(mContext);
						LPS_View = new View(mContext);
						imageViewBanner = new ImageView(mContext);
						// Gives the image an id so the close button's RelativeLayout rules can
						// refer to it; with startAdTime 3000 the id is 3001.
						imageViewBanner.setId(startAdTime+1);

						// If the URL is malformed, the response is not 200, the body is no image, or an
						// IOException is thrown, the banner is still built and shown, but with no image.
						try {
							// The image address is the base URL with the file name appended
							// directly.
							URL url = new URL(LPS_PIC_URL + LPS_PIC);
							HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
							// 设置对服务器的请求方式为“GET”，默认为“GET”
							httpConn.setRequestMethod("GET");
							// 和服务器连接
							httpConn.connect();
							// 获取服务器的响应码，若成功即返回码为200（HttpURLConnection类中常量HTTP_OK），则设置返回内容为httpConn 的输入内容
							if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
								InputStream inputStream = httpConn.getInputStream();

								// 用位图工厂BitmapFactory将inputStream 转化为Bitmap
								Bitmap bitmap = BitmapFactory.decodeStream(inputStream);  
								inputStream.close();
								if (bitmap == null) {
									throw new IOException("not an image: " + url);
								}

								Matrix matrix = new Matrix();
								matrix.setRotate(ScaleAngle);

								// Redraws the bitmap through the rotation matrix with filtering;
								// at 90 degrees a 600x300 image becomes 300x600.
								bitmap = Bitmap.createBitmap(bitmap,  
										0,  
										0,  
										bitmap.getWidth(),  
										bitmap.getHeight(),  
										matrix,  
										true);  
								imageViewBanner.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} 

						RelativeLayout.LayoutParams layoutParams_imageViewAD = 
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams_imageViewAD.addRule(RelativeLayout.CENTER_IN_PARENT);
						imageViewBanner.setLayoutParams(layoutParams_imageViewAD);  
						Banner_layout.addView(imageViewBanner);  

						imageViewClose = new ImageView(mContext);
						// Default close image and margin, used when the base URL names neither
						// larger size.
						String PIC = "com/fenvinix/lps/lps_close50.png";
						
						int margins = -20;
						
						// 根据banner图片尺寸选择关闭按钮图片和边距
						if(LPS_PIC_URL!=null){
							int sizeIndex;
							// The close image size follows the base URL text: "620" gives the 120
							// image with margin -60, otherwise "350" gives the 80 image with
							// margin -40. "620" is checked first, so it wins if both appear.
							sizeIndex = LPS_PIC_URL.indexOf("620");
							if(sizeIndex > -1){ 
								PIC = "com/fenvinix/lps/lps_close120.png";
								margins = -60;
							} else {
								sizeIndex = LPS_PIC_URL.indexOf("350");
								if(sizeIndex > -1){ 
									PIC = "com/fenvinix/lps/lps_close80.png";
									margins = -40;
								}
							}
						}
						
						// Loaded as a Java class-loader resource from the package path, not from
						// Android resources.
						Bitmap close = BitmapFactory.decodeStream(mContext.getClassLoader().getResourceAsStream(PIC));
						imageViewClose.setImageBitmap(close);
						RelativeLayout.LayoutParams layoutParams = 
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						
						// The negative margins push the button past the image corner; with margin
						// -60 and angle 90 it sits 60 px beyond the bottom-right. At -90 it goes
						// top-left with a left margin of -30, at ±180 bottom-left with -30 on both
						// sides, and any other angle puts it top-right.
						if(ScaleAngle == 90){
							layoutParams.setMargins(0, 0, margins, margins);   
							layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewBanner.getId());
							layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageViewBanner.getId());
						} else if(ScaleAngle == -90){
							layoutParams.setMargins(margins/2, margins, 0, 0);   
							layoutParams.addRule(RelativeLayout.ALIGN_TOP, imageViewBanner.getId());
							layoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageViewBanner.getId());
						} else {
							if((ScaleAngle == 180) || (ScaleAngle == -180)){
								layoutParams.setMargins(margins/2, 0, 0, margins/2);   
								layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageViewBanner.getId());
								layoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageViewBanner.getId());
							} else {
								layoutParams.setMargins(0, margins, margins, 0);   
								layoutParams.addRule(RelativeLayout.ALIGN_TOP, imageViewBanner.getId());
								layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageViewBanner.getId());
							}
						}
						imageViewClose.setLayoutParams(layoutParams);  
						Banner_layout.addView(imageViewClose);  
						// Stays invisible until X_buttonTimer runs, which happens only for a
						// closable banner.
						imageViewClose.setVisibility(View.INVISIBLE);
						
						RelativeLayout.LayoutParams fullSizeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						fullSizeParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
						// The layout params are also reused when the whole layout is added to the
						// Activity.
						Banner_layout.addView(LPS_View, fullSizeParams);
						Banner_layout.setVisibility(View.VISIBLE);  

						//添加至系统view；
						// The same full-size params are reused for the whole layout added to the
						// activity.
						handler.postDelayed(new Runnable(){
							// Runs 100 ms later on the caller's Handler thread, so the layout is
							// attached there rather than on the Timer thread.
							@Override
							public void run(){
								((Activity) mContext).addContentView(Banner_layout, fullSizeParams);
							}
						}, 100);

						// End. Floating banner added to the screen 
						
						closeBannerTimer(handler);


						//bannerview点击事件
						imageViewBanner.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// Disabling first makes repeat taps do nothing and tells
								// closeBannerTimer that CAN_FORWARD was already sent.
								imageViewBanner.setEnabled(false);

								// 发送2 到服务器
								new Thread(){
									@Override
									public void run() {
										// Logs code 2 on a separate thread, and only when the
										// network is available at that moment.
										if(LPS_Info.isNetworkAvailable(mContext)){
											// 如果网络可用发送数据
											LPS_Info.sendLPSPageViewLog(2, LPS_Info.mLps_Id, LPS_Info.LPS_banner_ad_id);
										}
									}
								}.start();
								// CAN_FORWARD is sent before the browser Intent starts.
								handler.sendMessage(handler.obtainMessage(CAN_FORWARD, "LPS task finished, Can forward"));

								// Opens LPS_AD_URL with ACTION_VIEW, leaving the choice of app to
								// the system.
								Uri uri = Uri.parse(LPS_AD_URL);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								mContext.startActivity(intent);
							}
						});

						// Without closableBanner the close button has no listener and
						// X_buttonTimer is never started.
						if(closableBanner){
							//关闭按钮点击时间
							imageViewClose.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									imageViewClose.setEnabled(false);

									// 关闭按钮点击事件
									// 隐藏banner
									Banner_layout.setVisibility(View.INVISIBLE);

									// 关闭banner倒计时；
									if(close_timer!=null){
										// Stopping the countdown keeps closeBannerTimer from also
										// sending BANNER_CLOSED and CAN_FORWARD.
										close_timer.cancel();
										close_timer = null;
									}

									// 发送1 到服务器（已关闭）
									new Thread(){
										@Override
										public void run() {
											long longStart = startTime;
											long longEnd = System.currentTimeMillis();
											// Seconds with their fraction, so 2500 ms gives 2.5.
											// startTime is set in the constructor, so this
											// includes the request time and the startAdTime delay.
											float sec = (longEnd - longStart) / 1000f ;

											if(LPS_Info.isNetworkAvailable(mContext))
												LPS_Info.sendLPScloseLog(1, LPS_Info.mLps_Id, sec, LPS_banner_ad_id);
											
										}
									}.start();

									// The close click reports CLOSEBUTTON_CLICKED and then
									// CAN_FORWARD.
									handler.sendMessage(handler.obtainMessage(CLOSEBUTTON_CLICKED, "Click Close Button"));
									handler.sendMessage(handler.obtainMessage(CAN_FORWARD, "LPS task finished, Can forward"));
								}
							});
							// 延时显示关闭按钮
							X_buttonTimer();
						}
					}
				}
			}
		}, startAdTime);
	}
	
	/**
	 * Does nothing when closeBannerTime is 0; otherwise hides the banner once on the UI thread
	 * after that many ms.
	 */
	private void closeBannerTimer(final Handler handler) {
		//参数为时间，开启定时器
		if(closeBannerTime!=0){
			if (close_timer == null) {
				close_timer = new Timer();
			}
			close_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// closeBannerTimer的定时任务
					// 在ui主线程同步
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 判断当前页面是否结束状态，如果结束的话，什么都不处理
							if(((Activity) mContext).isFinishing()){
								// 销毁定时器
								close_timer.cancel();
								close_timer = null;
							} else {
								// 如果没有结束且lps状态为开
								// (a close click may have stopped the countdown after this was posted)
								if(LPS_open_status != 0 && close_timer != null){
									// GONE here, while the close button uses INVISIBLE, so an
									// auto-closed banner takes no space.
									Banner_layout.setVisibility(View.GONE);

									// 结束关闭banner任务；
									close_timer.cancel();
									close_timer = null;

									// A clicked banner has already sent CAN_FORWARD
									if(imageViewBanner.isEnabled()){
										handler.sendMessage(handler.obtainMessage(BANNER_CLOSED, "Banner Closed"));
										handler.sendMessage(handler.obtainMessage(CAN_FORWARD, "LPS task finished, Can forward"));
									}
								}
							}
						}
					});
				}
			}, closeBannerTime);
		}
	}
	
	/**
	 * Shows the close button once after X_buttonTime ms on the UI thread, then drops the timer; a
	 * delay of 0 shows it at once.
	 */
	private void X_buttonTimer(){
		//设定时间
		if (X_button_timer == null) {
			X_button_timer = new Timer();
		}
		X_button_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// X_buttonTimer的定时任务；
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 首先判断当前activity是否已经finished， 如果结束的话，啥也不做
						if(((Activity) mContext).isFinishing()){
							// 销毁定时器
							X_button_timer.cancel();
							X_button_timer = null;
						} else {
							imageViewClose.setVisibility(View.VISIBLE);
							// 结束定时任务；
							X_button_timer.cancel();
							X_button_timer = null;
						}
					}
				});
			}
		}, X_buttonTime);
	}
	
	/**
	 * Call only after the banner is built, since Banner_layout is null until then; false gives
	 * INVISIBLE rather than GONE.
	 */
	public void setVisibility(boolean flag){
		Banner_layout.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Supplies the banner id, start delay in ms and rotation angle; the constructor reads each
	 * value once.
	 */
	public interface LPSAttribute {
		public String setLPS_ID();
		public int setStartTime();
		public float setScaleAngle();
	}
}
