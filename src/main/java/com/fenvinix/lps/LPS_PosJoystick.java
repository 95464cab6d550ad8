/*
 * Shows a tappable, looping frame animation over the host Activity, placed in one of 24 cells of a
 * grid that has six rows of four cells and covers the whole content area. A caller builds it from
 * a JoystickAttribute and then calls startJoystick, which fetches settings through LPS_Info. On
 * success those settings are copied into fields, and a one-shot Timer waits startTime ms, then
 * builds the grid on the UI thread and starts one download per frame. Each download runs in an
 * AsyncTask and hands its rotated bitmap to addFrameAndPlayAnimation, which attaches the grid and
 * starts the animation once the frame count reaches LPS_size_Joystick. pauseJoystick,
 * resumeJoystick and setVisibility then toggle the grid, and tapping the image opens
 * LPS_http_url_Joystick.
 */
package com.fenvinix.lps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Context given to the constructor must be an Activity, since pauseJoystick, resumeJoystick,
 * the timer task and addFrameAndPlayAnimation all cast it to one.
 */
public class LPS_PosJoystick {

	/**
	 * Tag used by every Log call in this class.
	 */
	static final String TAG = "Simon_Joystick";

	
	   /**
	    * Copied from LPS_Info on a successful request; while it is 0 the timer task builds nothing
	    * at all.
	    */
	   private int LPS_open_status = 0;
	   /**
	    * Delay in milliseconds before the grid is built; the constructor replaces this default of
	    * 100 with the attribute's value.
	    */
	   private int startTime = 100;
	   /**
	    * Cell number from 1 to 24, counted left to right and top to bottom, used directly as an
	    * index into the grid's position list.
	    */
	   private int mJoystickPosition;
	   /**
	    * When true the grid is drawn with coloured rows and cells, each cell labelled with its
	    * number, so the chosen placement can be checked on screen.
	    */
	   private boolean isDebug;
		
	   /**
	    * Link opened with ACTION_VIEW when the image is tapped.
	    */
	   private String LPS_http_url_Joystick;
	   /**
	    * URL prefix for the frames; frame i is fetched from this prefix followed by i and ".png".
	    */
	   private String LPS_img_url_Joystick;
	   /**
	    * Number of frames to download, and also the frame count at which the animation is attached
	    * and started.
	    */
	   private int LPS_size_Joystick;
	   /**
	    * Per-frame display time handed to AnimationDrawable.addFrame, which takes milliseconds.
	    */
	   private int LPS_sec_Joystick;
	     
	 	    
	   // one-shot timer that delays building the joystick by startTime ms
	   private Timer start_timer = null;

	   /**
	    * Receives frames as downloads finish; it is recreated each time the timer task builds the
	    * view.
	    */
	   AnimationDrawable animation = null;
	   /**
	    * Root of the grid; it stays null until the timer task builds it, which is why
	    * pauseJoystick and resumeJoystick check it first.
	    */
	   LinearLayout joystick_view = null;
	   /**
	    * The tappable image whose background becomes the animation.
	    */
	   private ImageView imageViewJoystick = null;
	   
	   /**
	    * Settings source read only once, inside the constructor, so values it returns later have
	    * no effect on this object.
	    */
	   public interface JoystickAttribute {
	
		 public String setLPS_ID();
		 public int setStartTime();
		 public float setScaleAngle();
		 public boolean isDebugMode();
		 public int getJoystickPosition();
	   }
	    
	   /**
	    * Must be an Activity; see the casts in the methods below.
	    */
	   Context mContext;
	   
	   /**
	    * The ID goes into the static LPS_Info.mLps_Id, so it is shared by every instance and the
	    * most recent constructor call wins.
	    */
	   public LPS_PosJoystick(Context cnx,JoystickAttribute attribute) {
		   mContext = cnx;

		   LPS_Info.mLps_Id = attribute.setLPS_ID();
		   startTime = attribute.setStartTime();
		   ScaleAngle = attribute.setScaleAngle();
		   isDebug = attribute.isDebugMode();
		   mJoystickPosition = attribute.getJoystickPosition();
	   }
	
	   /**
	    * Returns false without any request when no network is available. True only means the
	    * request was started, not that the joystick will appear, since the outcome arrives later
	    * through the callback.
	    */
	   public boolean startJoystick(){
		   if (!LPS_Info.isNetworkAvailable(mContext)) {
			   return false;
			}
		   
		   // Built from the static ID the constructor stored.
		   LPS_Info rLps_Info = new LPS_Info(mContext,LPS_Info.mLps_Id);
		   Log.i(TAG, "Simon_Joystick into call LPS_Info");
		   rLps_Info.startLPS(new LPS_Info.LPS_Info_Callback() {
			
			@Override
			public void onRequestSuccess() {
				// These copies must be made before startTimer runs, because the timer task and the
				// frame loader read only the instance fields, never LPS_Info directly.
				LPS_open_status = LPS_Info.LPS_open_status;	 
				LPS_http_url_Joystick = LPS_Info.LPS_http_url_Joystick;
				LPS_size_Joystick = LPS_Info.LPS_size_Joystick;
				LPS_img_url_Joystick = LPS_Info.LPS_img_url_Joystick;
				LPS_sec_Joystick= LPS_Info.LPS_sec_Joystick;
				
				Log.i(TAG, LPS_open_status+"LPS_open_status");
				Log.i(TAG, LPS_http_url_Joystick+"LPS_http_url_Joystick");
				Log.i(TAG, LPS_size_Joystick+"LPS_size_Joystick");
				Log.i(TAG, LPS_img_url_Joystick+"LPS_img_url_Joystick");
				Log.i(TAG, LPS_sec_Joystick+"LPS_sec_Joystick");

				Log.i(TAG,  "Simon_Joystick into onRequestSuccess");
				   // startTimer is called from a new thread; it only schedules the task, and the
				   // view work itself is posted to the UI thread.
				   new Thread(new Runnable() {
		
						@Override
						public void run() {
							startTimer();
						}
					}).start();	
				
			}
			
			@Override
			public void onRequestFailed(String reason) {
				Log.i(TAG,  "Simon_Joystick into onRequestFailed");
				// The failure is shown as a short toast carrying the reason text; no retry is
				// made.
				Toast.makeText(mContext,"load LPS_Info error: "+reason, Toast.LENGTH_SHORT).show();
			}
		});
		   return true;
	   }
		
	   /**
	    * Hides with GONE so the grid takes no space; it does nothing if the grid has not been
	    * built yet.
	    */
	   public void pauseJoystick()		
		{
		    // run on ui thread
			((Activity)mContext).runOnUiThread(new Runnable() {
			
			
				@Override
				public void run() {
					if (joystick_view != null) {
						joystick_view.setVisibility(View.GONE);
					}
				}
			});
		}

	   /**
	    * Counterpart of pauseJoystick; it likewise does nothing before the grid exists.
	    */
	   public void resumeJoystick(){
			// run on ui thread
			((Activity)mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (joystick_view != null) {
						joystick_view.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		/**
		 * Starts the timer to retrieve/update the joystick image
		 */
		private void startTimer()
		{
			// Reuses the existing Timer if there is one; the field is reset to null after a cancel
			// so that a fresh Timer is made next time.
			if (start_timer == null)
				start_timer = new Timer();
			
			Log.d(TAG,"164");
			// One-shot schedule: the task runs once after startTime milliseconds and is not
			// repeated.
			start_timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// run on ui thread
					((Activity)mContext).runOnUiThread(new Runnable() {
					
					
						@Override
						public void run() {
												
							if (((Activity)mContext).isFinishing()) // host activity is finishing, no need to show the joystick
							{
								// Cancel the timer
								start_timer.cancel();
								// Clearing the field lets a later startTimer call create a new
								// Timer instead of scheduling on the cancelled one, which would
								// throw IllegalStateException.
								start_timer = null;
								return;
							}
						
							
				           // A status of 0 leaves the screen untouched: no grid, no image and no
				           // downloads.
				           if (LPS_open_status==0) return;
				           
				           // A new ImageView is made on every run; the click handler and
				           // addFrameAndPlayAnimation both go through this field.
				           imageViewJoystick = new ImageView(mContext);
							// set joystick to target grids, and get position layout
				           LinearLayout mParentLayout = init24GridViewAndGetPositionLayout();
				           // The grid is not on screen yet; it is attached only when the frame
				           // count reaches LPS_size_Joystick in addFrameAndPlayAnimation.
				           mParentLayout.addView(imageViewJoystick);
							
				           imageViewJoystick.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {	
								
								// Disabling stops repeated taps from opening the link again until
								// the delayed thread re-enables the image.
								imageViewJoystick.setEnabled(false);
								Uri uri = Uri.parse(LPS_http_url_Joystick);
								Intent it = new Intent(Intent.ACTION_VIEW,uri);
								// If no installed app can handle the URI, startActivity throws
								// ActivityNotFoundException.
								mContext.startActivity(it);
								
								// re-enable the joystick after 5 seconds
								new Thread(){
									public void run() {
										try {
										// An interrupt ends the wait early: the trace is printed
										// and the image is re-enabled straight away.
										Thread.sleep(5000);		
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										
										// run on ui thread
										imageViewJoystick.post(new Runnable() {
										
										@Override
										public void run() {
										// Posted through the view because the sleeping thread is
										// not the UI thread and must not touch the view directly.
										imageViewJoystick.setEnabled(true);
										}});
										
										};
									}.start();
								
								
							}
						});
				           

				           // A fresh drawable is made on each run and shared through the field
				           // with addFrameAndPlayAnimation, which counts its frames.
				           animation = new AnimationDrawable();
				        	// Indexes run from 1 to LPS_size_Joystick inclusive, so with size 3
				        	// and prefix P the loop requests P1.png, P2.png and P3.png. With size
				        	// 0 or less no download starts, so addFrameAndPlayAnimation never runs
				        	// and the grid is never attached.
				        	for (int i = 1; i < LPS_size_Joystick+1; i++) {
				        		loadImageAddFrame(LPS_img_url_Joystick+i+".png", animation, LPS_sec_Joystick); // frame URLs are <base><index>.png
				        	}
						
						}
					});
				}
			},	startTime);
		}

		// builds the 6x4 grid and returns the cell at mJoystickPosition (1-24)
		private LinearLayout init24GridViewAndGetPositionLayout(){
			// storage position of button 
			List<LinearLayout> positionList = new ArrayList<LinearLayout>();
			// Index 0 holds null so that list index equals cell number: get(1) is the top-left
			// cell and get(24) the bottom-right. Position 0 returns this null and the caller's
			// addView then throws NullPointerException, while values outside 0 to 24 make get
			// throw IndexOutOfBoundsException.
			positionList.add(null);
	        // Vertical root; its six row children all get weight 1, so they split the height
	        // evenly.
	        joystick_view = new LinearLayout(mContext);
	        joystick_view.setOrientation(LinearLayout.VERTICAL);
	        
	        
	        LinearLayout mLayoutHorizontalLayout1 = new LinearLayout(mContext);
	        // Every row and cell uses MATCH_PARENT with weight 1. Equal weights make the four
	        // cells of a row equally wide and the six rows equally tall.
	        mLayoutHorizontalLayout1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        // Row colours appear only in debug mode.
	        if(isDebug){
	           mLayoutHorizontalLayout1.setBackgroundColor(Color.RED);
	        }
	        	
	        LinearLayout mLayoutHorizontalLayout1Button1 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout1Button1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));  
	       if(isDebug){
	    	   mLayoutHorizontalLayout1Button1.setBackgroundColor(Color.BLACK);
	    	   // Debug label showing the cell number that getJoystickPosition must return to
	    	   // select this cell.
	    	   TextView tv = new TextView(mContext);
	    	   tv.setText("1");
	    	   tv.setTextColor(Color.RED);
	    	   mLayoutHorizontalLayout1Button1.addView(tv);
	       }
	 
	        LinearLayout mLayoutHorizontalLayout1Button2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout1Button2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	           mLayoutHorizontalLayout1Button2.setBackgroundColor(Color.DKGRAY);
	 	       TextView tv = new TextView(mContext);
	 	       tv.setText("2");
	 	       tv.setTextColor(Color.RED);
	 	       mLayoutHorizontalLayout1Button2.addView(tv);
	        }
	 

	        LinearLayout mLayoutHorizontalLayout1Button3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout1Button3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout1Button3.setBackgroundColor(Color.LTGRAY);
	        	   TextView tv = new TextView(mContext);
	        	   tv.setText("3");
	        	   tv.setTextColor(Color.RED);
	        	   mLayoutHorizontalLayout1Button3.addView(tv);
	        }	
	 
	        LinearLayout mLayoutHorizontalLayout1Button4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout1Button4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){	        	
	 	         mLayoutHorizontalLayout1Button4.setBackgroundColor(Color.YELLOW);	         
	 	         TextView tv = new TextView(mContext);
	 		  	   tv.setText("4");
	 		  	   tv.setTextColor(Color.RED);
	 		  	   mLayoutHorizontalLayout1Button4.addView(tv);
	        }
	  
	        // Cells are added left to right, the same order in which their numbers run.
	        mLayoutHorizontalLayout1.addView(mLayoutHorizontalLayout1Button1);
	        mLayoutHorizontalLayout1.addView(mLayoutHorizontalLayout1Button2);
	        mLayoutHorizontalLayout1.addView(mLayoutHorizontalLayout1Button3);
	        mLayoutHorizontalLayout1.addView(mLayoutHorizontalLayout1Button4);
	        

	        // 1-4
	        positionList.add(mLayoutHorizontalLayout1Button1);
	        positionList.add(mLayoutHorizontalLayout1Button2);
	        positionList.add(mLayoutHorizontalLayout1Button3);
	        positionList.add(mLayoutHorizontalLayout1Button4);
	        
	        // Second row, holding cells 5 to 8; each later row repeats this pattern with its own
	        // debug colours.
	        LinearLayout mLayoutHorizontalLayout2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout2.setBackgroundColor(Color.GREEN);   
	        }
	        	     
	       	LinearLayout mLayoutHorizontalLayout2Button1 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout2Button1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout2Button1.setBackgroundColor(Color.YELLOW);   
	     	    TextView tv = new TextView(mContext);
	     	    tv.setText("5");
	     	    tv.setTextColor(Color.RED);
	     	    mLayoutHorizontalLayout2Button1.addView(tv);
	        }
	       	      

	        
	        LinearLayout mLayoutHorizontalLayout2Button2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout2Button2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout2Button2.setBackgroundColor(Color.LTGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("6");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout2Button2.addView(tv);
	        }
	      
	        
	        LinearLayout mLayoutHorizontalLayout2Button3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout2Button3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout2Button3.setBackgroundColor(Color.DKGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("7");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout2Button3.addView(tv);
	        }
	     
	        LinearLayout mLayoutHorizontalLayout2Button4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout2Button4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout2Button4.setBackgroundColor(Color.BLACK);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("8");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout2Button4.addView(tv);
	        }
	       
	        mLayoutHorizontalLayout2.addView(mLayoutHorizontalLayout2Button1);
	        mLayoutHorizontalLayout2.addView(mLayoutHorizontalLayout2Button2);
	        mLayoutHorizontalLayout2.addView(mLayoutHorizontalLayout2Button3);
	        mLayoutHorizontalLayout2.addView(mLayoutHorizontalLayout2Button4);
	        
	        // 5-8
	        positionList.add(mLayoutHorizontalLayout2Button1);
	        positionList.add(mLayoutHorizontalLayout2Button2);
	        positionList.add(mLayoutHorizontalLayout2Button3);
	        positionList.add(mLayoutHorizontalLayout2Button4);
	        
	        LinearLayout mLayoutHorizontalLayout3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout3.setBackgroundColor(Color.CYAN);   
	        }

	        LinearLayout mLayoutHorizontalLayout3Button1 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout3Button1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout3Button1.setBackgroundColor(Color.LTGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("9");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout3Button1.addView(tv);
	        }
	    
	        
	        LinearLayout mLayoutHorizontalLayout3Button2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout3Button2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout3Button2.setBackgroundColor(Color.YELLOW);   
	     	    TextView tv = new TextView(mContext);
	     	    tv.setText("10");
	     	    tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout3Button2.addView(tv);
	        }

	        
	        LinearLayout mLayoutHorizontalLayout3Button3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout3Button3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout3Button3.setBackgroundColor(Color.BLACK);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("11");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout3Button3.addView(tv);
	        }
 
	        
	        LinearLayout mLayoutHorizontalLayout3Button4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout3Button4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout3Button4.setBackgroundColor(Color.DKGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("12");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout3Button4.addView(tv);
	        }
   
	        mLayoutHorizontalLayout3.addView(mLayoutHorizontalLayout3Button1);
	        mLayoutHorizontalLayout3.addView(mLayoutHorizontalLayout3Button2);
	        mLayoutHorizontalLayout3.addView(mLayoutHorizontalLayout3Button3);
	        mLayoutHorizontalLayout3.addView(mLayoutHorizontalLayout3Button4);
	        
	        // 9-12
	        positionList.add(mLayoutHorizontalLayout3Button1);
	        positionList.add(mLayoutHorizontalLayout3Button2);
	        positionList.add(mLayoutHorizontalLayout3Button3);
	        positionList.add(mLayoutHorizontalLayout3Button4);	
	        
	        LinearLayout mLayoutHorizontalLayout4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout4.setBackgroundColor(Color.BLUE);   
	        }

	        
	        LinearLayout mLayoutHorizontalLayout4Button1 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout4Button1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout4Button1.setBackgroundColor(Color.BLACK);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("13");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout4Button1.addView(tv);
	        }
	     

	        LinearLayout mLayoutHorizontalLayout4Button2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout4Button2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout4Button2.setBackgroundColor(Color.DKGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("14");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout4Button2.addView(tv);
	        }
            	        
	        LinearLayout mLayoutHorizontalLayout4Button3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout4Button3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout4Button3.setBackgroundColor(Color.LTGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("15");
	     	    tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout4Button3.addView(tv);
	        }
	   
	        LinearLayout mLayoutHorizontalLayout4Button4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout4Button4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout4Button4.setBackgroundColor(Color.YELLOW);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("16");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout4Button4.addView(tv);
	        }
          
	        mLayoutHorizontalLayout4.addView(mLayoutHorizontalLayout4Button1);
	        mLayoutHorizontalLayout4.addView(mLayoutHorizontalLayout4Button2);
	        mLayoutHorizontalLayout4.addView(mLayoutHorizontalLayout4Button3);
	        mLayoutHorizontalLayout4.addView(mLayoutHorizontalLayout4Button4);
	        
	        // 13-16
	        positionList.add(mLayoutHorizontalLayout4Button1);
	        positionList.add(mLayoutHorizontalLayout4Button2);
	        positionList.add(mLayoutHorizontalLayout4Button3);
	        positionList.add(mLayoutHorizontalLayout4Button4);	
	        
	        LinearLayout mLayoutHorizontalLayout5 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout5.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout5.setBackgroundColor(Color.GRAY);   
	        }

	        
	        LinearLayout mLayoutHorizontalLayout5Button1 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout5Button1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout5Button1.setBackgroundColor(Color.YELLOW);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("17");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout5Button1.addView(tv);
	        }
	     

	        LinearLayout mLayoutHorizontalLayout5Button2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout5Button2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout5Button2.setBackgroundColor(Color.LTGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("18");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout5Button2.addView(tv);
	        }

	        
	      
	        LinearLayout mLayoutHorizontalLayout5Button3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout5Button3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout5Button3.setBackgroundColor(Color.DKGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("19");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout5Button3.addView(tv);
	        }
    
	       
	        LinearLayout mLayoutHorizontalLayout5Button4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout5Button4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout5Button4.setBackgroundColor(Color.BLACK);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("20");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout5Button4.addView(tv);
	        }

	        mLayoutHorizontalLayout5.addView(mLayoutHorizontalLayout5Button1);
	        mLayoutHorizontalLayout5.addView(mLayoutHorizontalLayout5Button2);
	        mLayoutHorizontalLayout5.addView(mLayoutHorizontalLayout5Button3);
	        mLayoutHorizontalLayout5.addView(mLayoutHorizontalLayout5Button4);
	        
	        // 17-20
	        positionList.add(mLayoutHorizontalLayout5Button1);
	        positionList.add(mLayoutHorizontalLayout5Button2);
	        positionList.add(mLayoutHorizontalLayout5Button3);
	        positionList.add(mLayoutHorizontalLayout5Button4);	
	        
	        LinearLayout mLayoutHorizontalLayout6 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout6.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout6.setBackgroundColor(Color.MAGENTA);   
	        }

	        
	        LinearLayout mLayoutHorizontalLayout6Button1 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout6Button1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout6Button1.setBackgroundColor(Color.DKGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("21");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout6Button1.addView(tv);
	        }
	       
	      
	        LinearLayout mLayoutHorizontalLayout6Button2 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout6Button2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout6Button2.setBackgroundColor(Color.BLACK);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("22");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout6Button2.addView(tv);
	        }
      
	        
	        LinearLayout mLayoutHorizontalLayout6Button3 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout6Button3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	mLayoutHorizontalLayout6Button3.setBackgroundColor(Color.YELLOW);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("23");
	     	   tv.setTextColor(Color.RED);
	     	  mLayoutHorizontalLayout6Button3.addView(tv);
	        }
  
	        
	        LinearLayout mLayoutHorizontalLayout6Button4 = new LinearLayout(mContext);
	        mLayoutHorizontalLayout6Button4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1));
	        if(isDebug){
	        	 mLayoutHorizontalLayout6Button4.setBackgroundColor(Color.LTGRAY);   
	     	   TextView tv = new TextView(mContext);
	     	   tv.setText("24");
	     	   tv.setTextColor(Color.RED);
	     	   mLayoutHorizontalLayout6Button4.addView(tv);
	        }
      
	        mLayoutHorizontalLayout6.addView(mLayoutHorizontalLayout6Button1);
	        mLayoutHorizontalLayout6.addView(mLayoutHorizontalLayout6Button2);
	        mLayoutHorizontalLayout6.addView(mLayoutHorizontalLayout6Button3);
	        mLayoutHorizontalLayout6.addView(mLayoutHorizontalLayout6Button4);
	        
	        // 21-24
	        positionList.add(mLayoutHorizontalLayout6Button1);
	        positionList.add(mLayoutHorizontalLayout6Button2);
	        positionList.add(mLayoutHorizontalLayout6Button3);
	        positionList.add(mLayoutHorizontalLayout6Button4);	

	       // Rows are stacked top to bottom in this order, so row r holds cells 4(r-1)+1 to 4r;
	       // row 3, for example, holds 9 to 12.
	       joystick_view.addView(mLayoutHorizontalLayout1);
	       joystick_view.addView(mLayoutHorizontalLayout2);
	       joystick_view.addView(mLayoutHorizontalLayout3);	
	       joystick_view.addView(mLayoutHorizontalLayout4);
	       joystick_view.addView(mLayoutHorizontalLayout5);
	       joystick_view.addView(mLayoutHorizontalLayout6);
	        
	       // Example: position 7 is the seventh element after the null placeholder. With four
	       // cells per row that is row (7-1)/4+1 = 2 and column (7-1)%4+1 = 3, the cell labelled 7
	       // in debug mode.
	       return positionList.get(mJoystickPosition);
	      }

		/**
		 * Uses INVISIBLE rather than GONE, so the hidden grid keeps its layout space. It is not
		 * posted to the UI thread and not null-checked, so it must be called on the UI thread
		 * after the grid has been built.
		 */
		public void setVisibility(boolean isVisi){		
				joystick_view.setVisibility(isVisi ? View.VISIBLE : View.INVISIBLE);
		}
		
		
		
		 /**
		  * Starts one AsyncTask per frame, so frames reach the animation in the order the tasks
		  * complete; addFrameAndPlayAnimation reads the animation and duration from the fields.
		  */
		 @SuppressLint("NewApi")
		private void loadImageAddFrame(String url, final AnimationDrawable animation, final int duration) {
         /* Load bitmap from URL */
          AsyncTask<String, Bitmap, Bitmap> task = new AsyncTask<String, Bitmap, Bitmap>() {
     	   // Runs on a worker thread; args[0] is the frame URL passed to execute.
     	   @Override
     	   protected Bitmap doInBackground(String... args) {
     	URL myFileUrl;
     	Bitmap bitmap = null;
     	try {
             myFileUrl = new URL(args[0]);
             HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
   	      // A plain GET with no headers or body.
   	      conn.setRequestMethod("GET");
   	     conn.connect();
   	     int responseCode = conn.getResponseCode();
   	     // Only a 200 response is decoded; any other status leaves bitmap null.
   	     if (responseCode == HttpURLConnection.HTTP_OK){
   	    	 InputStream inputStream = conn.getInputStream();
   	       
   	       // decodeStream returns null when the bytes are not a decodable image, which the check
   	       // below guards against.
   	       bitmap = BitmapFactory.decodeStream(inputStream);
   	       inputStream.close();
   	       if (bitmap != null) {
   	       Matrix matrix = new Matrix();
		// ScaleAngle is in degrees. createBitmap applies the rotation with filtering and sizes the
		// result to the rotated bounds, so a 90 degree turn of a 40x20 image gives 20x40.
		matrix.setRotate(ScaleAngle);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
   	       }
   	     }
     	  } catch (MalformedURLException e) {
   	     e.printStackTrace();
   	    } catch (IOException e) {
   	     e.printStackTrace();
   	    }
     		
     		// Null when the status was not 200, when decoding failed or when an exception was
     		// caught above.
     		return bitmap;
     	   }
     	   @Override
     	   protected void onPostExecute(Bitmap image) {
     			   // Runs on the UI thread, so the frame can be added and the view attached
     			   // directly; the bitmap passed in may be null.
     			   addFrameAndPlayAnimation(image);         
     	   }
          };
          task.execute(url);
         }
		 
		 /**
		  * Each call adds one frame shown for LPS_sec_Joystick ms. The view is shown only when the
		  * count equals LPS_size_Joystick exactly, so calls that come after that point add frames
		  * without attaching the view again.
		  */
		 @TargetApi(Build.VERSION_CODES.DONUT)
		 public void addFrameAndPlayAnimation(Bitmap bitmap){
		     animation.addFrame(new BitmapDrawable(mContext.getResources(), bitmap), LPS_sec_Joystick);
				// Example: with size 4 the first three completed downloads only add frames, and
				// the fourth attaches the grid and starts the animation.
				if(animation.getNumberOfFrames() == LPS_size_Joystick ){
		     // Loops forever instead of stopping on the last frame.
		     animation.setOneShot(false);
				// The animation becomes the image's background, not its source, so getBackground
				// below returns this same drawable.
				imageViewJoystick.setBackgroundDrawable(animation);
				AnimationDrawable frameAnimation = 
						(AnimationDrawable) imageViewJoystick.getBackground();

		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 
		        	    LinearLayout.LayoutParams.MATCH_PARENT, 
		        	    LinearLayout.LayoutParams.MATCH_PARENT);
				((Activity)mContext).addContentView(joystick_view, lp);
				// From here the frames advance by their durations and repeat because of
				// setOneShot(false).
				frameAnimation.start();
		     } 
		 }
		 
		 
			 /**
			  * Rotation in degrees applied to each downloaded frame; the constructor replaces this
			  * 0 with the attribute's value.
			  */
			 float ScaleAngle = 0.0F;
	}
