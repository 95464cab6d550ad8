/*
 * Fetches a launch-page ad configuration from a remote HTTP service and publishes it in public
 * static fields for other code to read. startLPS runs on its own thread with a Looper: it arms a
 * timeout timer, calls several POST endpoints through getSite, which runs a ConnectSite worker and
 * polls it, then parses the JSON answers into String arrays indexed by the small int constants.
 * The arrays are turned into the LPS_ fields, with SharedPreferences counting runs and rotating
 * banners. The answered flag lets only the first of the timer and the worker reach the callback.
 * The Context is held statically and cast to Activity, so a constructor must run with an Activity
 * before startLPS or either static log sender.
 */
package com.fenvinix.lps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class LPS_Info {
	private static String TAG = "LPS_Info";
	
	/**
	 * Request-method codes that getSite and ConnectSite switch on; getSite returns "" without any
	 * request for any other value.
	 */
	public static final int		GET = 2;
	public static final int		POST = 1;
	
	private static final String Url_getLPSCountryID = "http://service.example/lps/getLPSCountryID.jsp";
	private static final String Url_getLPSInfo = "http://service.example/lps/getLPSInfo.jsp";
	private static final String Url_getLPSVersionCode = "http://service.example/lps/getLPSVersionCode.jsp";
	private static final String Url_sendLPSPageViewLog = "http://service.example/lps/sendLPSPageViewLog.jsp";
	private static final String Url_getLPSBanner = "http://service.example/lps/getLPSBanner.jsp";
	private static final String Url_getLPSJoystick = "http://service.example/lps/getLPSJoystick.jsp";
	private static final String Url_getLPSMobileID = "http://service.example/lps/getLPSMobileID.jsp";
	private static final String Url_getLPSUnityVersion = "http://service.example/lps/getLPSUnityVersion.jsp";
	// The system property lps.host (e.g. "http://127.0.0.1:18932") replaces the scheme, host and port
	// of every URL here and keeps the path. Unset, as on a device, the URLs stay as written.
	private static final String HOST = System.getProperty("lps.host");
	
	private static String atHost(String url) {
		return HOST == null ? url : HOST + url.substring(url.indexOf('/', 8));
	}
	
	/**
	 * Slot positions in the String arrays returned by the fetch methods, grouped by value: index 0
	 * is ad_id in the version array, open_sec in the info array and size_Joystick in the joystick
	 * array.
	 */
	private static final int ad_id = 0; 
	private static final int open_sec = 0; 
	private static final int size_Joystick = 0; 
	
	private static final int x_open_sec = 1; 
	private static final int joy_id = 1; 
	private static final int img_url_Joystick = 1; 
	/**
	 * In the banner array slot 1 holds the picture URL, which startLPS copies to LPS_PIC_URL.
	 */
	private static final int URL = 1; 
	
	private static final int x_status = 2; 
	private static final int lps_info_id = 2; 
	private static final int http_url_Joystick = 2; 
	private static final int http_url = 2; 
	
	private static final int img_file = 3; 
	private static final int sec_Joystick = 3; 
	private static final int open_times = 3; 
	
	private static final int open_status = 4; 
	private static final int banner_ad_id = 4; 
	
	/**
	 * Sent as os_id with the country, banner and joystick requests; istest goes into the
	 * Unity-version query string as "true" or "false".
	 */
	private static int OS_ID = 1;
	private static boolean istest = false;
	
	public static String version = "";
	public static String mLps_Id;
	public static String LPS_AD_URL = "";
	public static String LPS_PIC_URL = "";
	public static String LPS_PIC = "";
	
	/**
	 * The statics from here on are startLPS's outputs; any value the server did not supply keeps
	 * its default or the value from an earlier run.
	 */
	public static int LPS_open_status = 0;
	public static int LPS_open_times = 0;
	public static int LPS_x_status = 0;

	public static int LPS_x_open_sec = 0;
	public static int LPS_open_sec = 0;

	public static int LPS_size_Joystick = 0;
	public static String LPS_img_url_Joystick = "";
	public static String LPS_http_url_Joystick = "";
	public static int LPS_sec_Joystick = 0;
	
	public static String LPS_ad_id = "";
	public static String LPS_joy_id = "";
	public static String LPS_lps_info_id = "";
	public static String LPS_banner_ad_id = "";
	
	/**
	 * Index of the banner chosen in this run, taken from the LPS_SowingWheel preference and
	 * wrapped to 0 when past the end.
	 */
	public static int SowingWheel = 0;
	/**
	 * Run count read from the LPS_open_times_log preference before it is incremented, so it is 1
	 * on the first run.
	 */
	public static int LPS_open_times_log;

	/**
	 * Static although the constructors set it, so the most recently constructed instance decides
	 * the Context used by every instance and by the static log senders.
	 */
	private static Context mContext = null;
	/**
	 * Bounds both the timer that reports a timeout to the callback and each single getSite wait.
	 */
	private long timeOutMillis = 0;
	private Timer waitingDataTimer;
	// the first of success and timeout to come answers the callback
	private final AtomicBoolean answered = new AtomicBoolean();
	         
	/**
	 * Hand-off slots: getSite writes them and the next ConnectSite copies them in its field
	 * initializers, so they must be set before new ConnectSite().
	 */
	private String url = null;
	private int requestMethod = 0;
	private HashMap<String, String> hashMap = null;
	
	/**
	 * Uses a 30000 ms timeout; the static Context and lps id are overwritten through this.
	 */
	public LPS_Info(Context cnx, String lps_id) {
		this.timeOutMillis = 30000;
		this.mContext = cnx;
		this.mLps_Id = lps_id;
		System.gc();
	}
	public LPS_Info(Context cnx, String lps_id, long timeOutMillis) {
		this.timeOutMillis = timeOutMillis;
		this.mContext = cnx;
		this.mLps_Id = lps_id;
		System.gc();
	}
	
	
	/**
	 * The ISO country comes from the telephony network and defaults to "tw" when empty. getSite's
	 * text is re-encoded as ISO-8859-1 and decoded as UTF-8, which restores UTF-8 text the HTTP
	 * library read as Latin-1. A null from getSite throws inside the try and a timeout message
	 * fails JSON parsing; both leave country_id null, so "-1" is returned.
	 */
	private String getLPSCountryID(){
    	String result = null;
    	String country_id = null;
    	 
    	TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
    	String Country = telManager.getNetworkCountryIso();
    	
    	if(Country == null || Country.equals("")) Country = "tw";
    	  
    	try {
    		HashMap<String, String> rHashMap = new HashMap<String, String>();
    		rHashMap.put("os_id", ""+OS_ID+"");
    		rHashMap.put("Country", Country);
    		result = new String(getSite(Url_getLPSCountryID, POST, rHashMap).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				country_id = jsonObj.getString("country_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
 		if(country_id == null || country_id.equals("")) country_id = "-1";
    	return country_id;
	}
	
	/**
	 * Returns five slots in the order of the index constants; every slot stays null on a failed
	 * request, and a missing key stops filling at that key, leaving it and the later slots null.
	 */
	private String[] getLPSInfo(String lps_id){		
    	String result = null;
		String[] getLPSInfo = new String[5];
		
		try {
    		HashMap<String, String> rHashMap = new HashMap<String, String>();
    		rHashMap.put("lps_id", lps_id);
    		result = new String(getSite(Url_getLPSInfo, POST, rHashMap).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				getLPSInfo[open_sec] = jsonObj.getString("open_sec"); 
				getLPSInfo[x_open_sec] = jsonObj.getString("x_open_sec");
				getLPSInfo[x_status] = jsonObj.getString("x_status"); 
				getLPSInfo[open_times] = jsonObj.getString("open_times"); 
				getLPSInfo[open_status] = jsonObj.getString("open_status"); 
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
		return getLPSInfo;		
	}
	
	/**
	 * Same pattern with three slots: ad_id, joy_id and lps_info_id; any slot can come back null.
	 */
	private String[] getLPSVersionCode(String lps_id){		
    	String result = null;
		String[] getLPSVersionCode = new String[3];
		
		try {
    		HashMap<String, String> rHashMap = new HashMap<String, String>();
    		rHashMap.put("lps_id", lps_id);
    		result = new String(getSite(Url_getLPSVersionCode, POST, rHashMap).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				getLPSVersionCode[ad_id] = jsonObj.getString("ad_id"); 
				getLPSVersionCode[joy_id] = jsonObj.getString("joy_id");
				getLPSVersionCode[lps_info_id] = jsonObj.getString("lps_info_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
		return getLPSVersionCode;		
	}

	/**
	 * Makes two requests, the country lookup first, and sends the screen size in pixels, which
	 * needs mContext to be an Activity. Slot 0 holds the raw List JSON text, slot 1 the URL, and
	 * slots 2 to 4 the comma-joined http_url, img_file and ad_id of all entries.
	 */
	private String[] getLPSBannerInfo(String lps_id) {
		final String country_id = getLPSCountryID();
		final int width;
		final int height;
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		
    	String result = null;
		String[] getLPSBanner = new String[5];
		
		try {
    		HashMap<String, String> rHashMap = new HashMap<String, String>();
    		rHashMap.put("lps_id", lps_id);
    		rHashMap.put("country_id", country_id);
    		rHashMap.put("os_id", ""+OS_ID+"");
    		rHashMap.put("width", ""+width+"");
    		rHashMap.put("height", ""+height+"");
    		result = new String(getSite(Url_getLPSBanner, POST, rHashMap).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				String List = jsonObj.getString("List");
				String URL = jsonObj.getString("URL");
				
				getLPSBanner[0] = List;
				getLPSBanner[1] = URL;
				// These start as "" only once List and URL both parsed; with an empty List they
				// stay "", and split(",") in startLPS turns that into one empty entry.
				getLPSBanner[http_url] = "";
				getLPSBanner[img_file] = "";
				getLPSBanner[banner_ad_id] = "";
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		// Null here means the first parse failed, so slots 2 to 4 stay null too.
    		if(getLPSBanner[0]!=null){
        		try {
    				JSONArray stock_list = new JSONArray(getLPSBanner[0]);
    				// Join the fields of all banner entries into comma-separated lists
    				for(int i=0 ; i< stock_list.length() ; i++)
    				{
    					JSONObject stock_data = stock_list.getJSONObject(i);
        					// E.g. entries (u1, i1, 7) and (u2, i2, 9) give "u1,u2", "i1,i2" and
        					// "7,9"; an entry missing a key ends the loop, keeping the entries
        					// joined so far.
        					if(i==0){
        						getLPSBanner[http_url] = stock_data.getString("http_url");
        						getLPSBanner[img_file] = stock_data.getString("img_file");
        						getLPSBanner[banner_ad_id] = stock_data.getString("ad_id");
        					}
        					else{
        						getLPSBanner[http_url] += ("," + stock_data.getString("http_url"));
        						getLPSBanner[img_file] += ("," + stock_data.getString("img_file"));
        						getLPSBanner[banner_ad_id] += ("," + stock_data.getString("ad_id"));
        					}
    				}
				} catch (JSONException e) {
    				e.printStackTrace();
    			}	
    		}
    	}
		return getLPSBanner;		
	}
	
	/**
	 * Runs three requests in order: country, mobile id, which first waits on the UI thread for a
	 * user-agent string, and then the joystick itself. Returns four slots, all null when the
	 * joystick request fails.
	 */
	public String[] getLPSJoystickInfo(String lps_id){
    	String result = null;
		String[] getLPSJoystick = new String[4];
		 
		final String country_id = getLPSCountryID();
		final String mobile_id = getLPSMobileID();
		final String android_id = 	Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		final int height = dm.heightPixels;
		
		
		try {
    		HashMap<String, String> rHashMap = new HashMap<String, String>();
    		rHashMap.put("lps_id", lps_id);
    		rHashMap.put("os_id", ""+OS_ID+"");
    		rHashMap.put("width", ""+width+"");
    		rHashMap.put("height", ""+height+"");
    		result = new String(getSite(Url_getLPSJoystick, POST, rHashMap).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				getLPSJoystick[size_Joystick] = jsonObj.getString("size"); 
				getLPSJoystick[img_url_Joystick] = jsonObj.getString("img_url");
				// The tracking values are appended to the server's http_url as they are, with no
				// URL encoding, e.g. "...&width=1080&height=1920".
				getLPSJoystick[http_url_Joystick] = jsonObj.getString("http_url") +"?lps_id="+ lps_id + "&member_id="+ android_id +"&country_id="+ country_id + "&ua=" + mobile_id + "&width="+ width + "&height=" + height;
				getLPSJoystick[sec_Joystick] = jsonObj.getString("sec"); 
				
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
		return getLPSJoystick;		
	}
	
	/**
	 * Sends the spaceless user-agent string and returns "-1" unless a non-empty answer other than
	 * "-1" parses and holds mobile_id.
	 */
	private String getLPSMobileID() { 
		final String UserAgent = getUserAgent();
		String result = null;
    	String mobile_id = "-1";
    	
    	try {
    		HashMap<String, String> rHashMap = new HashMap<String, String>();
    		rHashMap.put("ua", UserAgent);
    		result = new String(getSite(Url_getLPSMobileID, POST, rHashMap).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null && !result.equals("") && !result.equals("-1")){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				mobile_id = jsonObj.getString("mobile_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
    	return mobile_id;
	}
	
	/**
	 * Written on the UI thread and read by the calling thread once the latch counts down, which
	 * orders the write before the read.
	 */
	String UserAgent = "";
	/**
	 * The WebView is created inside runOnUiThread because it needs the UI thread; the caller waits
	 * at most 5 seconds. If the Runnable has not run by then, UserAgent is still "" and becomes
	 * "-1"; otherwise all spaces go, e.g. "Mozilla/5.0 (Linux" becomes "Mozilla/5.0(Linux".
	 */
	private String getUserAgent(){
		final CountDownLatch userAgentSet = new CountDownLatch(1);
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
					UserAgent = Build.MANUFACTURER+Build.BOARD +Build.BRAND  + Build.MODEL + Build.PRODUCT + (new WebView(mContext).getSettings().getUserAgentString());
					userAgentSet.countDown();
				}
		});
		// wait for the UI thread to set UserAgent before reading it
		try {
			userAgentSet.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(UserAgent == null || UserAgent.equals("") || UserAgent.length()<0){
			UserAgent = "-1";
		}
		else
		{
			if(UserAgent.indexOf(" ")>-1){
				UserAgent = UserAgent.replaceAll(" ", "");
			}
		}
		return "" +UserAgent+"";
	}
	

	/**
	 * Posts with a null map, so no form body is sent and istest travels in the query string;
	 * returns "-1" when no version parses.
	 */
	private String getLPSUnityVersion(){
    	String result = null;
    	String version = null;
    	
    	try {
    		String Url = "http://service.example/lps/getLPSUnityVersion.jsp?istest=" + istest;
    		result = new String(getSite(Url, POST, null).getBytes("ISO-8859-1"),"utf-8");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
		if(result != null){
    		try {
				JSONObject jsonObj = new JSONObject(result);
				version = jsonObj.getString("version");
			} catch (JSONException e) {
				e.printStackTrace();
			}    		
    	}
		if(version == null || version.equals("")) version = "-1";
    	return version;
	}	


 @SuppressWarnings("unused")
public static void sendLPSPageViewLog(int log_type, String lps_id ,String banner_ad_id) {
    	String useragent = (Build.MANUFACTURER + "_" +  Build.MODEL + "_Android" + Build.VERSION.RELEASE);
    	String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		
    	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    	Calendar Cal = Calendar.getInstance();
    	String log_date = dateFormat.format(Cal.getTime());
    	
        HttpPost hp = new HttpPost(atHost(Url_sendLPSPageViewLog));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
		
        params.add(new BasicNameValuePair("log_type", ""+log_type+""));	
        params.add(new BasicNameValuePair("lps_id", ""+lps_id+""));	
        params.add(new BasicNameValuePair("member_id", ""+android_id+"")); 
        params.add(new BasicNameValuePair("log_date", ""+log_date+""));
        params.add(new BasicNameValuePair("ua", ""+useragent+""));	
        params.add(new BasicNameValuePair("ad_id", ""+banner_ad_id+""));
        try {
            UrlEncodedFormEntity urf = new UrlEncodedFormEntity(params, "UTF-8");
            hp.setEntity(urf);
            final HttpResponse hr = new DefaultHttpClient().execute(hp);
   			int status = hr.getStatusLine().getStatusCode();
        }
        catch(UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch(ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }	
    }  
    
    
   @SuppressWarnings("unused")
   public static void sendLPScloseLog(int log_type,String lps_id ,float x_click_sec ,String banner_ad_id) {
	   String useragent = (Build.MANUFACTURER + "_" +  Build.MODEL + "_Android" + Build.VERSION.RELEASE);
	   String android_id = Settings.Secure.getString(mContext.getContentResolver(),
	     Settings.Secure.ANDROID_ID); 
		
	   DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	   Calendar Cal = Calendar.getInstance();
	   String log_date = dateFormat.format(Cal.getTime());
	   
	   HttpPost hp = new HttpPost(atHost(Url_sendLPSPageViewLog));
	   List<NameValuePair> params = new ArrayList<NameValuePair>();
		
	   params.add(new BasicNameValuePair("log_type", ""+log_type+""));	
	   params.add(new BasicNameValuePair("lps_id", ""+lps_id+""));	
	   params.add(new BasicNameValuePair("member_id", ""+android_id+"")); 
	   params.add(new BasicNameValuePair("x_click_sec", ""+x_click_sec+""));
	   params.add(new BasicNameValuePair("log_date", ""+log_date+""));
	   params.add(new BasicNameValuePair("ua", ""+useragent+""));	
	   params.add(new BasicNameValuePair("ad_id", ""+banner_ad_id+""));
	   try {
	    UrlEncodedFormEntity urf = new UrlEncodedFormEntity(params, "UTF-8");
	    hp.setEntity(urf);
	    final HttpResponse hr = new DefaultHttpClient().execute(hp);
	    int status = hr.getStatusLine().getStatusCode();
	   }
	   catch(UnsupportedEncodingException e)
	   {
	    e.printStackTrace();
	   }
	   catch(ClientProtocolException e)
	   {
	    e.printStackTrace();
	   }
	   catch(IOException e)
	   {
	    e.printStackTrace();
	   }	
	  }   
    
	@SuppressWarnings("unused")
	public void startLPS(final LPS_Info_Callback lps_info_callback) {
			if (isNetworkAvailable(mContext)) {
	        	new Thread(new Runnable() {
	        		public void run() {
	        			Looper.prepare();
	                    // The timer starts before any request, so it bounds the whole sequence of
	                    // seven requests and the user-agent wait; each request may take up to
	                    // timeOutMillis, so with the default 30000 ms the timer can answer first.
	                    start_LPSWatingTimer(lps_info_callback);
	        			 
	        		 	String[] getLPSInfo = getLPSInfo(mLps_Id);
						String[] getLPSVersionCode = getLPSVersionCode(mLps_Id);
	        		 	String[] getLPSBanner = getLPSBannerInfo(mLps_Id);
	        		 	
	            		Log.i(TAG, TAG +" into 768" );
	        		 	// A null slot gives a null array, which makes the rotation below skip.
	        		 	String[] HTTP_URL = getLPSBanner[http_url]!=null?getLPSBanner[http_url].split(","):null;
	        		 	String[] IMG_FILE = getLPSBanner[img_file]!=null?getLPSBanner[img_file].split(","):null;
	        		 	String[] AD_ID = getLPSBanner[banner_ad_id]!=null?getLPSBanner[banner_ad_id].split(","):null;
 						String[] getLPSJoystick = getLPSJoystickInfo(mLps_Id);
						
						// Each present value must be an integer string, since parseInt throws on
						// anything else.
						if(getLPSInfo[open_sec]!=null){
							LPS_open_sec = Integer.parseInt(getLPSInfo[open_sec]);
						}
						if(getLPSInfo[x_open_sec]!=null){
							LPS_x_open_sec = Integer.parseInt(getLPSInfo[x_open_sec]);
						}
						if(getLPSInfo[x_status]!=null){
							LPS_x_status = Integer.parseInt(getLPSInfo[x_status]);
						}
						if(getLPSInfo[open_times]!=null){
							LPS_open_times = Integer.parseInt(getLPSInfo[open_times]);
						}
						if(getLPSInfo[open_status]!=null){
							LPS_open_status = Integer.parseInt(getLPSInfo[open_status]);
						}
					   	SharedPreferences settings = mContext.getSharedPreferences("LPS_PREF", Context.MODE_PRIVATE);		
						// Defaults to 1 so the very first run reads 1.
						LPS_open_times_log = settings.getInt("LPS_open_times_log", 1);		
													
							Log.d(TAG,"LPS_Info.LPS_open_status: "+LPS_open_status);	
							
							
							// A server status of 1 is kept on the first run and on every
							// open_times-th run; e.g. open_times 3 keeps it for counts 1, 3, 6, 9
							// and clears it for 2, 4, 5. With open_times 0 only the first run
							// keeps it; any other server status passes through unchanged.
							if(LPS_open_status == 1){
								if(LPS_open_times_log == 1){			
									LPS_open_status = 1;
									Log.d(TAG,"if");
								}else if(LPS_open_times != 0 && LPS_open_times_log%LPS_open_times == 0){
									LPS_open_status = 1;
									Log.d(TAG,"else if");
								}else{
									LPS_open_status = 0;	
									Log.d(TAG,"else");	
								}
								Log.d(TAG,"806");	
							}			
					    // The counter grows on every run, whatever the status, and commit writes
					    // it synchronously.
					    settings.edit().putInt("LPS_open_times_log", LPS_open_times_log+1).commit();  					        						
						
						LPS_PIC_URL = getLPSBanner[URL];
						
						// Rotate through the banners, one per start
		        		if(HTTP_URL!=null && IMG_FILE!=null && HTTP_URL.length>0 && IMG_FILE.length>0 && HTTP_URL.length==IMG_FILE.length){
							// E.g. three banners: stored values 0, 1 and 2 pick entries 0, 1 and
							// 2; stored 3 wraps to entry 0 and stores 1, so the next run picks
							// entry 1.
							SowingWheel = settings.getInt("LPS_SowingWheel", 0);
				        	if(SowingWheel<HTTP_URL.length)
				        	{		
				        		LPS_AD_URL = HTTP_URL[SowingWheel];
				        		LPS_PIC = IMG_FILE[SowingWheel];
				        		LPS_banner_ad_id = AD_ID[SowingWheel];			        		
				        	}
				        	else
				        	{
				        		SowingWheel = 0;
				        		LPS_AD_URL = HTTP_URL[SowingWheel];
				        		LPS_PIC = IMG_FILE[SowingWheel];
				        		LPS_banner_ad_id = AD_ID[SowingWheel];	
				        	}
	 			    	    settings.edit().putInt("LPS_SowingWheel", SowingWheel+1).commit();  				        		
			    		}
						// The first open is logged once its banner's ad id is chosen
						if(LPS_open_status == 1 && LPS_open_times_log == 1)
							sendLPSPageViewLog(3 , mLps_Id , LPS_banner_ad_id);
						
					 	if(getLPSJoystick[size_Joystick]!=null){
							LPS_size_Joystick = Integer.parseInt(getLPSJoystick[size_Joystick]);
						}
						if(getLPSJoystick[img_url_Joystick]!=null){
							LPS_img_url_Joystick = getLPSJoystick[img_url_Joystick];
			        			Log.i(TAG, TAG +" simon joystick img url: "+LPS_img_url_Joystick);
						}
						if(getLPSJoystick[http_url_Joystick]!=null){
							LPS_http_url_Joystick = getLPSJoystick[http_url_Joystick];
						}
						if(getLPSJoystick[sec_Joystick]!=null){
							// Seconds as a float become milliseconds by truncation, e.g. "1.5"
							// gives 1500 and "0.0015" gives 1.
							LPS_sec_Joystick = (int)(Float.parseFloat(getLPSJoystick[sec_Joystick])*1000);
						}
		        		
		
						if(getLPSVersionCode[ad_id]!=null){
							LPS_ad_id = getLPSVersionCode[ad_id];
						}
						if(getLPSVersionCode[joy_id]!=null){
							LPS_joy_id = getLPSVersionCode[joy_id];
						}
						if(getLPSVersionCode[lps_info_id]!=null){
							LPS_lps_info_id = getLPSVersionCode[lps_info_id];
						}		
						
	            		Log.i(TAG, TAG +" into 826" );
	                    while(getLPSInfo==null){}
	                    while(getLPSBanner==null){} 
	                    while(getLPSVersionCode==null){}
	                    // Cancelling stops a pending timeout; if the timer already fired, it only
	                    // ends the timer thread and answered decides below.
	                    stop_LPSWatingTimer();   
	                    // If the timer already answered, this result is dropped even though the
	                    // static fields above were updated. onRequestSuccess runs on this worker
	                    // thread, while failures are posted to the UI thread through callFailed.
	                    if(lps_info_callback != null && answered.compareAndSet(false, true)) {
	                    	// No settings came back: the requests failed
	                    	if(getLPSInfo[open_status] == null)
	                    		callFailed(lps_info_callback, "get LPS Data failed");
	                    	else
	       	         	 	lps_info_callback.onRequestSuccess();
	                    }
			        	Looper.loop();
	        		}
	        	}).start();
	        }
	}
	
	/**
	 * Resets answered so another startLPS on the same instance can answer again; the task runs
	 * once after timeOutMillis.
	 */
	protected void start_LPSWatingTimer(final LPS_Info_Callback lps_info_callback) {
        answered.set(false);
        waitingDataTimer = new Timer();
        waitingDataTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lps_info_callback != null && answered.compareAndSet(false, true))
                	callFailed(lps_info_callback, "get LPS Data out of time");
            }
        }, timeOutMillis);
    }
    
    protected void stop_LPSWatingTimer() {
        if (waitingDataTimer != null)
        	waitingDataTimer.cancel();
    }

    /**
     * Posts onRequestFailed to the UI thread through the Activity, so it runs later, not during
     * this call.
     */
    private void callFailed(final LPS_Info_Callback lps_info_callback, final String reason) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                lps_info_callback.onRequestFailed(reason);
            }
        });
    }    
    
    /**
     * The field initializers read the outer slots when the object is built. result stays null
     * unless the final response is 200, and volatile publishes it to the polling thread.
     */
    private class ConnectSite implements Runnable {
        // Each request works on its own copies, so a worker that outlives its timeout cannot touch
        // the next request
        private String url = LPS_Info.this.url;
        private int requestMethod = LPS_Info.this.requestMethod;
        private HashMap<String, String> hashMap = LPS_Info.this.hashMap;
        private volatile String result = null;

        public void run() {
            HttpResponse hr;
            try {
                // Any method code other than POST or GET sends nothing and leaves result null.
                switch (requestMethod) {
                case POST:
                    HttpPost hp = new HttpPost(url);
                    if (hp != null) {
                        // A null map sends the POST with no body; otherwise each value is
                        // concatenated, so a null value is sent as "null".
                        if (hashMap != null) { 
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            for (Iterator<?> i = hashMap.keySet().iterator(); i.hasNext();) {
                                String key = "" + i.next();
                                params.add(new BasicNameValuePair(key, "" + hashMap.get(key) + ""));
                            }
                            hp.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
                        }
                        hr = new DefaultHttpClient().execute(hp);
                        // Follow 302 redirects by hand
                        while (true) {
                            // Each 302 target is POSTed again without the form body, e.g. 302,
                            // 302, 200 takes three requests; any other status, 301 included, ends
                            // the loop with result null.
                            if (hr.getStatusLine().getStatusCode() == 302
                                    && hr.getFirstHeader("location") != null
                                    && hr.getFirstHeader("location").getValue() != null) {
                                hp = new HttpPost(hr.getFirstHeader("location").getValue());
                                hr = new DefaultHttpClient().execute(hp);
                            } else if (hr.getStatusLine().getStatusCode() == 200) {
                                // The body is trimmed before the fetch methods parse it.
                                result = EntityUtils.toString(hr.getEntity()).trim();
                                break;
                            } else break;
                        }
                    }
                    break;
                // GET sends only the URL; the map is not used.
                case GET:
                    HttpGet hg = new HttpGet(url);
                    if (hg != null) {
                        hr = new DefaultHttpClient().execute(hg);
                        while (true) {
                            if (hr.getStatusLine().getStatusCode() == 302
                                    && hr.getFirstHeader("location") != null
                                    && hr.getFirstHeader("location").getValue() != null) {
                                hg = new HttpGet(hr.getFirstHeader("location").getValue());
                                hr = new DefaultHttpClient().execute(hg);
                            } else if (hr.getStatusLine().getStatusCode() == 200) {
                                result = EntityUtils.toString(hr.getEntity()).trim();
                                break;
                            } else break;
                        }
                    }
                    break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Drops this worker's copies once the request ends.
                url = null; hashMap = null;
            }
        }
    }

	/**
	 * Returns "" for an empty URL or unknown method, the trimmed body on a 200, null for any other
	 * outcome the worker catches, and the exception message on a timeout. The wait is polled in
	 * 500 ms steps, so it rounds up; e.g. timeOutMillis 1200 sleeps three times, 1500 ms.
	 */
	public String getSite(String rUrl, int requestMethodType, HashMap<String, String> rHashMap) {
        String rResult = "";
        if (rUrl == null || rUrl.equals("")) return rResult;
        switch (requestMethodType) {
            case POST:
            case GET:
                // These writes are what the ConnectSite constructed just below copies.
                url = atHost(rUrl); requestMethod = requestMethodType;
                hashMap = rHashMap;
                try {
                    ConnectSite site = new ConnectSite();
                    Thread workerThread = new Thread(site);
                    workerThread.start();
                    // Wait for the worker until it finishes or the timeout elapses
                    for (long i = 0; i < timeOutMillis && workerThread.isAlive(); i += 500) {
                        Thread.sleep(500);
                    }
                    if (workerThread.isAlive()) {
                        workerThread.interrupt();
                        workerThread = null;
                        // The caught message "###Http Time Out###" becomes the returned text,
                        // which the fetch methods then fail to parse as JSON.
                        throw new Exception("###Http Time Out###");
                    }
                    rResult = site.result;
                } catch (Exception e) {
                    rResult = e.getMessage();
                }
                break;
        }
        return rResult;
    }

    /**
     * onRequestSuccess comes on startLPS's worker thread and onRequestFailed on the UI thread; per
     * startLPS at most one of them runs.
     */
    public static interface LPS_Info_Callback {
    	public void onRequestSuccess();
    	public void onRequestFailed(String reason); 
    }
    
    /**
     * A NullPointerException, e.g. from a null Context or no ConnectivityManager, is swallowed and
     * reported as no network.
     */
    public static boolean isNetworkAvailable(Context rContext) {
        boolean rResult = false;
        try {
            ConnectivityManager rConnectivityManager = (ConnectivityManager) rContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo rNetworkInfo = rConnectivityManager.getActiveNetworkInfo();
            rResult = rNetworkInfo != null && rNetworkInfo.isConnected() && rNetworkInfo.isAvailable();
        } catch (NullPointerException rE) {

        }
        return rResult;
    }

    
}
