/*
 * Runs UI work for the game on the thread that owns this Handler's looper. Other code posts a
 * message whose what is one of the QSMYHANDLER_ codes and whose obj carries the payload, and
 * handleMessage routes it to a dialog, video, web view, clipboard, fullscreen or quit action. The
 * constructor must run first, because it fills the static fields that every action reads: the
 * activity, the screen size, two overlay layouts and a spinner dialog. A second Handler,
 * proHandler, shows the spinner when a web view starts loading and hides it when loading reaches
 * 100 percent.
 */
package org.cocos2dx.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.obmevio.pilicb.and.R;

import java.io.IOException;

public class QsmyHandler extends Handler {

	/**
	 * Static, so every instance shares it; each new QsmyHandler replaces the activity and layouts
	 * that an earlier one set.
	 */
	private static QsmyActivity sContext = null;
	/**
	 * The one video currently on screen, or null; playVideo replaces it and finishVideoEnforce
	 * clears it.
	 */
	private static QsmyVideoView videoView = null;
	private static LinearLayout m_pWedgeLayout = null;
	private static LinearLayout m_pWedgeLayoutWebView = null;
	/**
	 * Set by displayWebView; updateURL, removeWebView and the MESSAGE_COMPLETE branch use it
	 * without a null check, so they need a web view to have been displayed first.
	 */
	private static WebView m_webView = null;
	static Handler proHandler = null;
	private static ProgressDialog proDialog = null;
	public static final String TAG = "QsmyHandler";
	private static final String ASSETS_PATH = "assets/";
	private static final int MESSAGE_LOADING = 0;
    private static final int MESSAGE_COMPLETE = 1;
	/**
	 * Pixel size read once in the constructor; windowsHeight turns the caller's y into a top
	 * margin in displayWebView.
	 */
	private static int windowsHeight = 0;
	private static int windowsWidth = 0;
	/**
	 * Values for Message.what; each pairs with the payload type in msg.obj that handleMessage
	 * casts to.
	 */
	public static final int 
	QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG = 1, QSMYHANDLER_SHOW_UPADATE_DIALOG = 2,
	QSMYHANDLER_PLAY_VIDEO = 3, QSMYHANDLER_FINISH_VIDEO_ENFORCE = 4, 
	QSMYHANDLER_DISPLAY_WEBVIEW = 5, QSMYHANDLER_WEBVIEW_UPADATE_URL = 6,
	QSMYHANDLER_WEBVIEW_REMOVE = 7, QSMYHANDLER_QUIT_GAME = 8, QSMYHANDLER_COPY_CLIPBOARD = 9,
	QSMYHANDLER_FULL_SCREEN = 10;
	public QsmyHandler(QsmyActivity pContext)
	{
		super();
		sContext = pContext;
		
		DisplayMetrics dm = new DisplayMetrics();
        sContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowsHeight = dm.heightPixels;
		Log.d(TAG, "windowsHeight->"+windowsHeight);
		
		windowsWidth = dm.widthPixels;
		Log.d(TAG, "windowsWidth->"+windowsWidth);
		// Full-screen, centered layer that hosts the video view, laid over the activity's existing
		// content.
		m_pWedgeLayout = new LinearLayout(pContext);  
		m_pWedgeLayout.setGravity(Gravity.CENTER); 
		LinearLayout.LayoutParams frmLayoutParams = new LayoutParams(  
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
		
		// Separate transparent layer for the web view, added after the video layer so it is drawn
		// above it.
		m_pWedgeLayoutWebView = new LinearLayout(pContext); 
		m_pWedgeLayoutWebView.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams frmLayoutParamsWebview = 
			new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		pContext.addContentView(m_pWedgeLayout, frmLayoutParams);
		pContext.addContentView(m_pWedgeLayoutWebView, frmLayoutParamsWebview);
		proDialog = new ProgressDialog(pContext);
		proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        proDialog.setMessage((String) pContext.getResources().getText(R.string.progressDialogMessage));

		// Created on the thread running this constructor, so the show and hide calls run on that
		// thread's looper; displayWebView and the progress callback only send it messages.
		proHandler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what) {
				case MESSAGE_LOADING:
					proDialog.show();
					break;
				case MESSAGE_COMPLETE:
					proDialog.hide();
					// This branch is only reached from a web view's progress callback, so
					// m_webView has been set by then.
					m_webView.requestFocus();
					Log.d(TAG, "proDialog.hide()");
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	@Override
	public void handleMessage(Message msg)
	{
		// Unknown codes are ignored. The casts assume the sender put the matching type in obj:
		// String for video, URL and clipboard, Boolean for full screen, and the nested message
		// classes for dialogs and the web view.
		switch (msg.what) {
		case QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG:
			showEditBoxMultiDialog(msg);
			break;
		case QSMYHANDLER_SHOW_UPADATE_DIALOG:
			showUpadateDialog(msg);
			break;
		case QSMYHANDLER_PLAY_VIDEO:
			playVideo((String)msg.obj);
			break;
		case QSMYHANDLER_FINISH_VIDEO_ENFORCE:
			finishVideoEnforce();
			break;
		case QSMYHANDLER_DISPLAY_WEBVIEW:
			WebViewMessage webview = (WebViewMessage)msg.obj;
			displayWebView(webview.left, webview.top, webview.width, webview.height);
			break;
		case QSMYHANDLER_WEBVIEW_UPADATE_URL:
			updateURL((String)msg.obj);
			break;
		case QSMYHANDLER_WEBVIEW_REMOVE:
			removeWebView();
			break;
		case QSMYHANDLER_QUIT_GAME:
			quitGame();
			break;
		case QSMYHANDLER_COPY_CLIPBOARD:
			copyToPasteBoard((String)msg.obj);
			break;
		case QSMYHANDLER_FULL_SCREEN:
			// A null obj fails here when the Boolean is unboxed.
			fullScreen((Boolean)msg.obj);
			break;
		}
	}

	public void copyToPasteBoard(String str){
		Log.d(TAG, "Clipboard->"+str);
		// Uses android.text.ClipboardManager, whose setText stores plain text.
		ClipboardManager cbm = (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setText(str);
	}
	private void quitGame(){
		sContext.onQuit();
		sContext.finish();
		// After onQuit and finish, System.exit(0) ends the whole process at once instead of
		// waiting for the activity lifecycle to complete.
		System.exit(0);
	}
	private void showUpadateDialog(Message msg){
		UpadateDialogMessage upadateDialogMessage = (UpadateDialogMessage)msg.obj;
		UpadateGame game = new UpadateGame(sContext, R.style.UpadateDialog, upadateDialogMessage.upadateContent, upadateDialogMessage.downloadUrl);
		game.show();
	}

	private void showEditBoxMultiDialog(Message msg){
		Log.d(TAG, "showEditBoxDialog");
		EditBoxMessage editBoxMessage = (EditBoxMessage)msg.obj;
        QsmyEditBox dialog = new QsmyEditBox(sContext,
        		editBoxMessage.isMulti,
        		editBoxMessage.content, 
        		editBoxMessage.inputMode, 
        		editBoxMessage.inputFlag, 
        		editBoxMessage.returnType, 
        		editBoxMessage.maxLength,
        		editBoxMessage.left,
        		editBoxMessage.top,
        		editBoxMessage.width,
        		editBoxMessage.height,
        		editBoxMessage.fontSize,
        		editBoxMessage.fontColorR,
        		editBoxMessage.fontColorG,
        		editBoxMessage.fontColorB,
        		editBoxMessage.screenHeight);
        dialog.show();
	}

	private void playVideo(String path){
		Log.d(TAG, "setVideoAsset " + path);
        // Only one video is kept: a running one is stopped and taken out of the layout before the
        // new view is built.
        if(videoView!=null) {
        	Log.i("videoView", "not null, before play " + path);
        	videoView.finishEnforce();
        	m_pWedgeLayout.removeView(videoView);
	 		videoView.setVisibility(View.INVISIBLE);
            videoView = null;
        }
        videoView = new QsmyVideoView(sContext);
        LinearLayout.LayoutParams videoLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        videoLayoutParams.gravity = Gravity.CENTER; 
        videoView.setLayoutParams(videoLayoutParams);
        m_pWedgeLayout.addView(videoView);
        
        // Absolute paths are played from the file system, "assets/" paths from the APK assets
        if(path.charAt(0) == '/'){
        	videoView.setDataSource(path);
        }
        else if(path.startsWith(ASSETS_PATH)){
    		String relativePath = path.substring(ASSETS_PATH.length());
    		try{
		    	AssetFileDescriptor afd = sContext.getAssets().openFd(relativePath);
		    	videoView.setVideo(afd);
		    } catch (IOException e) {
				e.printStackTrace();
			}
            
        }
        // Places the video's surface in the media-overlay layer, above ordinary surface views in
        // the window.
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
	}
	
	/**
	 * Both lifecycle forwards do nothing when no video is showing.
	 */
	public void onResume() {
		if(videoView!=null){
			videoView.resume();
		}
	}
	
	public void onPause(){
		if(videoView!=null) {
			videoView.pause();
		}
		
	}
	
	/**
	 * Same teardown as playVideo's, plus dropping the drawing cache; it does nothing when no video
	 * exists.
	 */
	private void finishVideoEnforce(){
		Log.d(TAG, "EnforceFinishVideo");
		if(videoView!=null) {
			videoView.finishEnforce();
			m_pWedgeLayout.removeView(videoView);
			videoView.destroyDrawingCache();
	 		videoView.setVisibility(View.INVISIBLE);    		
	 		videoView = null;
		}
	}
	
	/**
	 * Each call creates a new WebView and adds it to the web layer; an earlier one is not removed
	 * here, and m_webView then points only at the newest.
	 */
	private void displayWebView(int x, int y, int width, int height) {
		Log.d(TAG, "displayWebView");
		m_webView = new WebView(sContext);
		m_pWedgeLayoutWebView.addView(m_webView);
		 Log.d(TAG, "X->"+x+",Y->"+y+",width->"+width+",height->"+height);
		 LayoutParams webLayoutParams = new LayoutParams( 
				 LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 webLayoutParams.leftMargin = x;
		 Log.d(TAG, "leftMargin->"+webLayoutParams.leftMargin);
		 // The caller's y is measured up from the bottom edge: with windowsHeight 1920 and y 1500,
		 // the top margin is 420 pixels.
		 webLayoutParams.topMargin = windowsHeight - y;
		 Log.d(TAG, "topMargin->"+webLayoutParams.topMargin);
		 webLayoutParams.width = width;
		 Log.d(TAG, "width->"+webLayoutParams.width);
		 webLayoutParams.height = height;
		 Log.d(TAG, "height->"+webLayoutParams.height);
		 m_webView.setLayoutParams(webLayoutParams);	
		 m_webView.setBackgroundColor(Color.TRANSPARENT);
		 // No caching, so each load fetches fresh content; JavaScript is enabled for the loaded
		 // pages.
		 m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		 m_webView.getSettings().setAppCacheEnabled(false);
		 m_webView.getSettings().setSupportZoom(false);
		 m_webView.getSettings().setJavaScriptEnabled(true);
		 m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); 
		 m_webView.setHorizontalScrollBarEnabled(false);
		 m_webView.requestFocus();
		 

		 // Shows the spinner right away; it stays until progress reaches 100.
		 proHandler.sendEmptyMessage(MESSAGE_LOADING);  
		   
		 m_webView.setWebChromeClient(new WebChromeClient()  
		        {  
		            public void onProgressChanged(WebView view, int progress)  
		            {  
		            	Log.d(TAG, "WebChromeClient "+progress);
	                    // Only a full 100 counts as loaded; each such report sends
	                    // MESSAGE_COMPLETE again.
	                    if (progress == 100)  
	                    {  
	                    	proHandler.sendEmptyMessage(MESSAGE_COMPLETE);   
	                    }  
	                 
		                super.onProgressChanged(view, progress);  
		            }  
		        });  
		 m_webView.setWebViewClient(new WebViewClient() {

			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// Returning true keeps every link inside this WebView: ordinary URLs are loaded
				// here, and any URL containing tel: is dropped without loading.
				if(url.indexOf("tel:")<0){
					view.loadUrl(url);
				}
				return true; 
			} 
			});  
	}
	
	/**
	 * Loads into the current web view, so displayWebView must have run before this.
	 */
	private void updateURL(String url){
		 Log.d(TAG, "updateURL");
		 m_webView.loadUrl(url); 
	}
	
	private void removeWebView(){
		Log.d(TAG, "removeWebView");
		m_pWedgeLayoutWebView.removeView(m_webView);
		// After destroy, m_webView still refers to the destroyed view until displayWebView
		// replaces it.
		m_webView.destroy();
	}
	private void fullScreen(boolean isHide){
		// Immersive flags are applied only from KitKat on; on older versions, or when isHide is
		// false, the system bars are made visible instead.
		if(isHide && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
        	sContext.getWindow().getDecorView().setSystemUiVisibility(  
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  
                    | View.SYSTEM_UI_FLAG_FULLSCREEN  
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);  
        }  
        else{
        	sContext.getWindow().getDecorView().setSystemUiVisibility(  
                    View.SYSTEM_UI_FLAG_VISIBLE);  
        }
	}
	/**
	 * Payload for QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG; every field is passed unchanged to
	 * QsmyEditBox in the same order.
	 */
	public static class EditBoxMessage {
		public boolean isMulti;
		public String content;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;
		public int left;
		public int top;
		public int width;
		public int height; 
		public int fontSize;
		public int fontColorR;
		public int fontColorG;
		public int fontColorB;
		public int screenHeight;  
		public EditBoxMessage(boolean isMutil, String content, 
				int inputMode, 
				int inputFlag, 
				int returnType, 
				int maxLength,
				int left,
				int top,
				int width,
				int height,
				int fontSize,
				int fontColorR,
				int fontColorG,
				int fontColorB,
				int screenHeight) {
			this.isMulti = isMutil;
			this.content = content;
			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.fontSize = fontSize;
			this.fontColorR = fontColorR;
			this.fontColorG = fontColorG;
			this.fontColorB = fontColorB;
			this.screenHeight = screenHeight;
		}
	}
	
	
	/**
	 * Payload for QSMYHANDLER_SHOW_UPADATE_DIALOG, handed to UpadateGame as its content text and
	 * download URL.
	 */
	public static class UpadateDialogMessage{
		public String upadateContent;
		public String downloadUrl;
		
		public UpadateDialogMessage(String pUpadateContent, String pDownloadUrl) {
			this.upadateContent = pUpadateContent;
			this.downloadUrl = pDownloadUrl;
		}
	}
	
	/**
	 * Payload for QSMYHANDLER_DISPLAY_WEBVIEW, in pixels; top is counted up from the bottom of the
	 * screen, as displayWebView converts it.
	 */
	public static class WebViewMessage {
		public int left;
		public int top;
		public int width;
		public int height; 
		
		public WebViewMessage(int left, int top, int width, int height) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}
}
