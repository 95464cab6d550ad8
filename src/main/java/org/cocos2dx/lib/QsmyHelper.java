/*
 * Static bridge between the cocos2d-x game and the Android activity. init stores the activity, a
 * QsmyHandler and a listener, and the other methods rely on them, so init must run first. UI work
 * (edit boxes, update dialog, video, web view, clipboard, full screen) is queued as Message
 * objects to mHandler. Results going back to native code are posted through the listener's
 * runOnGLThread. Daily reminders are scheduled with AlarmManager under increasing request codes,
 * and their count is kept in the "base64" SharedPreferences file so cancelNotificationTask can
 * find them again; the remaining methods read device, network, version and memory figures.
 */
package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.obmevio.pilicb.and.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

public class QsmyHelper {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = QsmyHelper.class.getSimpleName();

	/**
	 * Used as the Intent action, with ALARM_RECEVIVER_URI as its data, both when scheduling and
	 * when cancelling. The two Intents must match on these for the FLAG_NO_CREATE lookup to find
	 * the scheduled PendingIntent.
	 */
	private static final String ALARM_RECEVIVER_NAME = "QSMYALARMRECEIVER";

	private static final String ALARM_RECEVIVER_URI = "content://calendar/calendar/calendar_alerts/qsmy";

	/**
	 * Values returned by getNetworkType. Android's own TYPE_MOBILE is 0, so it is remapped to 2 to
	 * stay distinct from NETWOEK_TYPE_NONE.
	 */
	private static final int NETWOEK_TYPE_NONE = 0;

	private static final int NETWOEK_TYPE_WIFI = 1;
	private static final int NETWOEK_TYPE_MOBILE = 2;

	/**
	 * 86,400,000 ms, used as the alarm repeat interval and to push a negative delay into the next
	 * day.
	 */
	private static final long TWENTY_FOUR_HOUR = 1000 * 60 * 60 * 24;

	private static final int ONE_SECOND = 1000;

	// ===========================================================
	// Fields
	// ===========================================================

	private static int NOTIFICATION_ID = 0;

	/**
	 * Request code for the next scheduled alarm; customizeNotification uses it, then increments
	 * and saves it.
	 */
	private static int PENDINGINTENT_ID = 0;
	
	/**
	 * Display height in pixels, read once in init; edit box positions are flipped against it.
	 */
	private static int windowsHeight;

	public static QsmyHandler mHandler;

	/**
	 * Set as soon as a web view message is queued, before the handler has acted on it.
	 */
	public static boolean mIsWebViewShowing = false;

	public static QsmyHelperListener sCocos2dxHelperListener;

	/**
	 * The activity given to init, null until then, so methods that use it fail if called earlier.
	 */
	private static Activity sContext = null;

	// ===========================================================
	// Constructors
	// ===========================================================

	public static void init(final QsmyActivity pContext,
			final QsmyHelperListener pCocos2dxHelperListener) {
		sContext = pContext;
		mHandler = new QsmyHandler(pContext);
		QsmyHelper.sCocos2dxHelperListener = pCocos2dxHelperListener;
		// Request codes go on from the count saved before a restart, so cancelNotificationTask
		// still reaches the alarms scheduled then.
		PENDINGINTENT_ID = readNotificationPendingIntentCount();

		// Captures the display height once; nothing else in this class updates windowsHeight
		// afterwards.
		DisplayMetrics dm = new DisplayMetrics();
		pContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowsHeight = dm.heightPixels;
	}

	/** cocos2dx life function */
	public static void onResume() {
		mHandler.onResume();
	}

	public static void onPause() {
		mHandler.onPause();
	}

	/**
	 * Schedules a repeating daily alarm that fires QsmyArarmReceiver with the message, the
	 * activity's local class name and this alarm's request code as extras.
	 */
	@SuppressLint("InlinedApi")
	public static void customizeNotification(String message, double delaySecond) {
		Log.d(TAG, "customizeNotification" + delaySecond);
		long nowtiTime = System.currentTimeMillis();
		Log.d(TAG, "nowtiTime timer" + new Time(nowtiTime).toString());
		// A negative delay is moved one day ahead: -3600 gives now - 3,600,000 + 86,400,000, that
		// is 23 hours from now. The cast binds before the multiply, so fractions of a second drop:
		// 90.7 gives 90,000 ms.
		if (delaySecond < 0) {
			nowtiTime = nowtiTime + (long) delaySecond * 1000 + TWENTY_FOUR_HOUR;
		} else {
			nowtiTime += (long) delaySecond * 1000;
		}
		Log.d(TAG, "nowtiTime timer" + new Time(nowtiTime).toString());
		
		Intent intent = new Intent(ALARM_RECEVIVER_NAME);
		intent.putExtra("message", message);
		intent.putExtra("className", sContext.getLocalClassName());
		intent.putExtra("id", PENDINGINTENT_ID);
		intent.setClass(sContext, QsmyArarmReceiver.class);
		intent.setData(Uri.parse(ALARM_RECEVIVER_URI));
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
		// the extras set here are the ones delivered.
		PendingIntent pintent = PendingIntent.getBroadcast(sContext,
				PENDINGINTENT_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// update the pendingIntent ID and save the updated ID
		PENDINGINTENT_ID += 1;
		// Saving right away keeps the stored count past the highest code used, and
		// cancelNotificationTask loops up to that count.
		saveNotificationPendingIntentCount(PENDINGINTENT_ID);
		AlarmManager am = (AlarmManager) sContext
				.getSystemService(Context.ALARM_SERVICE);
		// The first alarm fires at the computed time and then every 24 hours until cancelled.
		am.setRepeating(AlarmManager.RTC_WAKEUP, nowtiTime,
				TWENTY_FOUR_HOUR, pintent);
	}

	/** 取消通知 */
	public static void cancelNotificationTask() {
		Log.d(TAG, "cancelNotificationTask");
		AlarmManager am = (AlarmManager) sContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ALARM_RECEVIVER_NAME);
		intent.setClass(sContext, QsmyArarmReceiver.class);
		intent.setData(Uri.parse(ALARM_RECEVIVER_URI));
		// Rebuilds the same action, class and data as customizeNotification for each request code
		// from 0 to the stored count minus one. Extras are not part of Intent matching, so they
		// are left out. FLAG_NO_CREATE returns null rather than creating a PendingIntent when none
		// exists for that code.
		for (int i = 0; i < readNotificationPendingIntentCount(); i++) {
			PendingIntent pintent = PendingIntent.getBroadcast(sContext, i,
					intent, PendingIntent.FLAG_NO_CREATE);
			if (pintent != null) {
				Log.i(TAG, "pintent not null cacel alarm ");
				am.cancel(pintent);
			} else {
				Log.i(TAG, "pintent == null");
			}
		}
		PENDINGINTENT_ID = 0;
		NotificationManager nm = (NotificationManager) sContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes the notifications of this app already on screen.
		nm.cancelAll();
	}
	
	public static void setScreenLock(boolean enabled) {
		Log.d(TAG, "setScreenLock:"+enabled);
		
	}

	/** 获取当前游戏版本 */
	public static String getVerSionName() {
		Log.d(TAG, "getVerSionName");
		// Stays empty if the package cannot be found.
		String versionName = "";
		try {
			PackageManager pm = sContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(sContext.getPackageName(), 1);
			if (info != null) {
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "getVerSionName->" + versionName);
		return versionName;

	}

	/** 获取设备版本信息 */
	public static String getDeviceInfo() {
		Log.d(TAG, "getDeviceInfo->" + android.os.Build.MODEL);
		// Model, SDK level and release joined with underscores.
		return android.os.Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
	}

	/** 获取deviceId */
	public static String getDeviceId() {
		Log.d(TAG, "getDeviceId");
		String deviceId = "";
		try {
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(sContext
							.getApplicationContext());
			// A random UUID is made on the first call and stored in the default preferences, so
			// later calls return the same value until app data is cleared. If reading the
			// preferences throws, the empty string is returned.
			deviceId = preference.getString("deviceId", null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				preference.edit().putString("deviceId", deviceId).apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "getDeviceId->" + deviceId);
		return deviceId;
	}

	/** 打开网页 */
	public static void openUrl(String url) {
		Log.d(TAG, "openUrl->" + url);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri contentUri = Uri.parse(url);
		intent.setData(contentUri);
		sContext.startActivity(intent);
	}

	/** 获取网络状态 */
	public static int getNetworkType() {
		Log.d(TAG, "getNetworkType");
		int netType = NETWOEK_TYPE_NONE;
		ConnectivityManager connMgr = (ConnectivityManager) sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// No active network, or one not yet connected, reports NETWOEK_TYPE_NONE.
		if (networkInfo == null || !networkInfo.isConnected()) {
			Log.d(TAG, "getNetworkType->" + netType);
			return netType;
		}
		if (networkInfo.getState() == NetworkInfo.State.CONNECTED
				&& innetWorkAvilable()) {

		}

		// Mobile maps to 2 and Wi-Fi to 1; any other type is returned as Android's own constant
		// unchanged.
		netType = networkInfo.getType();
		if (netType == ConnectivityManager.TYPE_MOBILE) {
			netType = NETWOEK_TYPE_MOBILE;
		} else if (netType == ConnectivityManager.TYPE_WIFI) {
			netType = NETWOEK_TYPE_WIFI;
		}
		Log.d(TAG, "getNetworkType->" + netType);
		return netType;
	}

	/**
	 * True if any network known to ConnectivityManager is CONNECTED, not only the active one;
	 * false when none are or the array is null.
	 */
	public static boolean innetWorkAvilable() {
		ConnectivityManager connMgr = (ConnectivityManager) sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();
		if (networkInfos != null) {
			for (int i = 0, count = networkInfos.length; i < count; i++) {
				if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED)
					return true;

			}

		}
		return false;
	}

	/** 获取总内存大小 */
	public static double getTotalMemory() {
		String file = "/proc/meminfo";
		double initial_memory = 0;
		try {
			FileReader localFileReader = new FileReader(file);
			BufferedReader localBufferReader = new BufferedReader(
					localFileReader, 8192);
			// Keeps the digits of the first line of /proc/meminfo, a kB figure, then divides by
			// 1024 for MB. A first line of MemTotal: 2048000 kB gives 2000.0. If the file cannot
			// be read, the result is 0.
			initial_memory = Integer.valueOf(
					getNum(localBufferReader.readLine().split("//s+")[0]))
					.intValue();
			Log.d(TAG, "getTotalMemory--" + initial_memory / 1024);
			localBufferReader.close();

		} catch (IOException e) {
			Log.e("getTotalMemory", e.toString());
		}

		return initial_memory / 1024;
	}

	/** 获取当前可用内存 */
	public static double getAvailMemory() {
		ActivityManager am = (ActivityManager) sContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// availMem is in bytes, so dividing by 1,048,576 gives MB.
		double availMemory = mi.availMem;
		Log.d("Memory", "availMemory" + availMemory / (1024 * 1024));
		return availMemory / (1024 * 1024);
	}

	/** 获取当前应用使用内存 */
	public static double getUseMemory() {
		double useMemory = 0;
		ActivityManager am = (ActivityManager) sContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> allProcess = am.getRunningAppProcesses();
		// Finds the process whose name equals the package name and reads its total PSS, in kB,
		// which is divided by 1024 for MB. If no process matches, 0 is returned.
		for (int i = 0; i < allProcess.size(); i++) {
			if (sContext.getPackageName().equals(
					allProcess.get(i).processName)) {
				int[] pids = new int[] { allProcess.get(i).pid };
				Debug.MemoryInfo[] qsmyMemoryInfos = am
						.getProcessMemoryInfo(pids);
				useMemory = qsmyMemoryInfos[0].getTotalPss();
				break;
			}
		}

		Log.d("Memory", "UsingMemory：" + useMemory / 1024);
		return useMemory / 1024;
	}

	/**
	 * Keeps only the ASCII digits of the string, in order: 'MemTotal: 2048 kB' becomes '2048'.
	 * Null or empty input gives an empty string.
	 */
	private static String getNum(String string) {
		String num = "";
		if (string == null || "".equals(string)) {
			return num;
		}
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) >= '0' && string.charAt(i) <= '9') {
				num += string.charAt(i);
			}
		}
		return num;
	}

	/**
	 * Shows a notification with a custom layout holding the icon, title, current HH:mm time and
	 * content; tapping it launches the class named by fullName as a launcher activity. id is both
	 * the PendingIntent request code and the notification id, so a repeated id replaces the
	 * earlier notification.
	 */
	@SuppressLint("SimpleDateFormat")
	public static void sendLocalNotifiacation(Context context,
			final String content, final int id, String fullName) {
		Log.d(TAG, "sendLocalNotifiacation->" + content);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 创建一个notification
		Notification notification = new Notification(
				R.drawable.icon_white,
				context.getResources().getText(R.string.notificationTicker),
				System.currentTimeMillis());
		// -1 is DEFAULT_ALL, which turns on default sound, vibration and lights.
		notification.defaults = -1;
		// 用户点击后自动消失
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 跳转的类
		Class<?> qsmyGame;
		try {
			// If fullName names no class, nothing is shown.
			qsmyGame = Class.forName(fullName);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Class " + fullName + " not found.");
			e.printStackTrace();
			return;
		}
		Intent notificationIntent = new Intent(context, qsmyGame);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this id and updates its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.contentIntent = contentIntent;

		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.notification);
		rv.setImageViewResource(R.id.notificationImageIcon,
				R.drawable.icon_white);

		rv.setTextViewText(R.id.notificationTitle, context.getResources()
				.getText(R.string.notificationTitle));

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String time = sdf.format(System.currentTimeMillis());
		rv.setTextViewText(R.id.notificationTime, time);

		rv.setTextViewText(R.id.notificationContent, content);
		notification.contentView = rv;
		nm.notify(id, notification);
	}

	/**
	 * Called when a video completes or fails to prepare. The native callback is posted to the GL
	 * thread rather than run on the caller's thread.
	 */
	public static void OnVideoPlayFinished() {
		Log.d(TAG, "OnVideoPlayFinished");
		QsmyHelper.sCocos2dxHelperListener.runOnGLThread(new Runnable() {
			public void run() {
				QsmyHelper.nativeOnVideoPlayedFinished();
			}
		});
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private static void showEditTextDialog(final String pMessage,
			final boolean isMulti, final int pInputMode, final int pInputFlag,
			final int pReturnType, final int pMaxLength, final int left,
			final int top, final int width, final int height,
			final int nFontSize, 
			final int nFontColorR, 
			final int nFontColorG, final int nFontColorB) {
		// Queues the edit box request to mHandler; no view work happens on the calling thread.
		Log.d(TAG, "showEditTextMultiDialog");
		Log.d(TAG, "showEditTextMultiDialog,isMulti:"+isMulti+"left:"+left+",top:"+(windowsHeight-top)+",width:"+width+",height:"+height+",fontSize:"+nFontSize+",nFontColorR:"+nFontColorR
				+",nFontColorG:"+nFontColorG+",nFontColorB:"+nFontColorB);

		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_SHOW_EDITBOXMULTI_DIALOG;
		// top is handed on as windowsHeight - top, so on a 1920-pixel-high display a top of 400
		// becomes 1520. windowsHeight itself is passed too.
		msg.obj = new QsmyHandler.EditBoxMessage(isMulti, pMessage, pInputMode,
				pInputFlag, pReturnType, pMaxLength, left, windowsHeight - top,
				width, height,nFontSize,nFontColorR,nFontColorG,nFontColorB,windowsHeight);
		QsmyHelper.mHandler.sendMessage(msg);
	}

	private static void showUpadateDialog(final String upadateContent,
			final String downloadUrl) {
		// Queues an update dialog carrying the text and the download URL.
		Log.d(TAG, "showUpadateDialog");

		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_SHOW_UPADATE_DIALOG;
		msg.obj = new QsmyHandler.UpadateDialogMessage(upadateContent,
				downloadUrl);
		QsmyHelper.mHandler.sendMessage(msg);
	}

	public static void setEditTextMultiDialogResult(final boolean isMulti,
			final String pResult) {
		Log.d(TAG, "setEditTextDialogResult");
		try {
			// The text is encoded to UTF-8 on the calling thread. The bytes go to the native
			// setter chosen by isMulti on the GL thread; if encoding fails, nothing is delivered.
			final byte[] bytesUTF8 = pResult.getBytes("UTF8");

			QsmyHelper.sCocos2dxHelperListener.runOnGLThread(new Runnable() {
				public void run() {
					if (isMulti) {
						QsmyHelper.nativeSetMultiEditTextDialogResult(bytesUTF8);
					} else {
						QsmyHelper.nativeSetEditTextDialogResult(bytesUTF8);
					}
				}
			});
		} catch (UnsupportedEncodingException pException) {
		}
	}

	public static void hideEditText(final boolean isMulti) {
		Log.d(TAG, "hideEditText");
		try {
			// isMulti picks which native hide call runs on the GL thread; an exception from
			// posting is ignored.
			QsmyHelper.sCocos2dxHelperListener.runOnGLThread(new Runnable() {
				public void run() {
					if (isMulti) {
						QsmyHelper.nativeHideEditMultiText();
					} else {
						QsmyHelper.nativeHideEditText();
					}
				}
			});
		} catch (Exception pException) {
		}
	}

	public static void playVideo(final String filePath) {
		// Queues playback of filePath as the message object; the method returns before the video
		// starts.
		Log.d(TAG, "playVideo");
		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_PLAY_VIDEO;
		msg.obj = filePath;
		QsmyHelper.mHandler.sendMessage(msg);
	}

	public static void finishVideoEnforce() {
		// Queues a forced stop of the current video.
		Log.d(TAG, "EnforceFinishVideo");
		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_FINISH_VIDEO_ENFORCE;
		QsmyHelper.mHandler.sendMessage(msg);
	}

	public static void displayWebView(final int x, final int y, final int width,
			final int height) {
		Log.d(TAG, "displayWebView");
		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_DISPLAY_WEBVIEW;
		msg.obj = new QsmyHandler.WebViewMessage(x, y, width, height);
		QsmyHelper.mHandler.sendMessage(msg);
		mIsWebViewShowing = true;
	}

	public static void updateURL(final String url) {
		Log.d(TAG, "updateURL");
		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_WEBVIEW_UPADATE_URL;
		msg.obj = url;
		QsmyHelper.mHandler.sendMessage(msg);
		// Changing the URL also marks the web view as showing.
		mIsWebViewShowing = true;
	}

	public static void removeWebView() {
		Log.d(TAG, "removeWebView");
		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_WEBVIEW_REMOVE;
		QsmyHelper.mHandler.sendMessage(msg);
		mIsWebViewShowing = false;
	}

	public static void revertGLSurfaceView() {
		sCocos2dxHelperListener.revertGLSurfaceView();
	}

	/**
	 * Writes the next request code to the "base64" preferences file. commit writes synchronously,
	 * so the value is stored before customizeNotification sets the alarm.
	 */
	public static void saveNotificationPendingIntentCount(
			int pendingintentCount) {
		Log.d(TAG, "saveNotificationPendingIntent");
		SharedPreferences preferences = sContext.getSharedPreferences("base64",
				Context.MODE_PRIVATE);
		// 步骤2：实例化SharedPreferences.Editor对了
		SharedPreferences.Editor editor = preferences.edit();
		// 步骤3：将获取过来的值放入文件
		editor.putInt("pendingintentJavaCount", pendingintentCount);
		// 步骤4：提交
		editor.commit();
	}

	/**
	 * Returns the stored count, or 2 when none is stored or the stored value is 0 or negative: a
	 * stored 0 gives 2, a stored 5 gives 5.
	 */
	public static int readNotificationPendingIntentCount() {
		int pendingintentCount = 2;
		// 步骤1：创建一个SharedPreferences对象
		SharedPreferences preferences = sContext.getSharedPreferences("base64",
				Context.MODE_PRIVATE);
		int storedCount = preferences.getInt("pendingintentJavaCount", 2);
		if (storedCount > 0) {
			pendingintentCount = storedCount;
		}
		Log.i(TAG, "pendingintentCount" + pendingintentCount);
		return pendingintentCount;

	}

	public static void quitGame() {
		sCocos2dxHelperListener.quitGame();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface QsmyHelperListener {
		/**
		 * Runs a Runnable on the thread that owns the GL context; every native call in this class
		 * goes through it.
		 */
		public void runOnGLThread(final Runnable pRunnable);

		public void adjustEditTextMultiGLSurfaceView(int height);

		public void revertGLSurfaceView();

		public void quitGame();
	}

	/**
	 * Native counterparts; in this class each is called only from a Runnable passed to
	 * runOnGLThread.
	 */
	private static native void nativeSetEditTextDialogResult(final byte[] pBytes);

	private static native void nativeHideEditText();

	private static native void nativeSetMultiEditTextDialogResult(
			final byte[] pBytes);

	private static native void nativeHideEditMultiText();

	private static native void nativeOnVideoPlayedFinished();

	public static void copyStringToClipBoard(String str) {
		Log.i(TAG, "copyStringToClipBoard" + str);
		Message msg = new Message();
		// Queues str to mHandler under QSMYHANDLER_COPY_CLIPBOARD; the string is also logged.
		msg.what = QsmyHandler.QSMYHANDLER_COPY_CLIPBOARD;
		msg.obj = str;
		QsmyHelper.mHandler.sendMessage(msg);
	}

	public static void fullScreen(boolean fullFlag){
		Message msg = new Message();
		msg.what = QsmyHandler.QSMYHANDLER_FULL_SCREEN;
		// The flag is boxed to a Boolean to ride as the message object.
		msg.obj = fullFlag;
		QsmyHelper.mHandler.sendMessage(msg);
	}
}
