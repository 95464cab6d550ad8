/*
 * Shows an update dialog that downloads a new APK from a given URL through a download service,
 * reports progress in the dialog and in a notification, and starts installing the file when it is
 * done. The constructor stores the context, URL and message text, and onCreate builds the widgets,
 * loads the saved download status and registers DownloadReceiver. The buttons move the shared
 * targetApk status between 0, 1, 2, 3 and 5 and call the service to add, pause, resume or re-add
 * the task. Broadcasts from the service then update the same status, the button text and the
 * notification. Dismissing the dialog disconnects the service and unregisters the receiver.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.service.ServiceManager;
import cc.solrelor.downloader.utils.APK;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;

import com.obmevio.pilicb.and.R;

import java.io.File;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

/**
 * Most state is static, so the static methods and the inner receiver reach the widgets and APK of
 * the dialog most recently created.
 */
public class UpadateGame extends Dialog {
	private static final String TAG = "UpadateGame";
	/**
	 * Created in initData; every click handler and the receiver branch on its status, and the
	 * receiver uses its URL to match broadcasts.
	 */
	private static APK targetApk;
	/**
	 * Set by the constructor and used for resources, receiver registration, storage paths and
	 * installing.
	 */
	private static Context mContext;
	private static DownloadReceiver mReceiver = null;
	private String upadateContent = "";
	private TextView mUpadateContent;
	private Button mComfirm;
	private Button mCancel;
	/**
	 * Static so that autoInstallAPK and installFailRetry, which are static, can change its text
	 * and clickability.
	 */
	private static Button mUpadating;
	private static Button mInstallFailRetry;
	private static Notification notification;
	private static NotificationManager manager;
	/**
	 * Stays null until the first broadcast that needs the notification; that broadcast builds the
	 * layout once, and later broadcasts only update it.
	 */
	private static RemoteViews contentView;
	private static ServiceManager mServiceManager;
	private DownloadDao mDao;
	private View mView;
	public final static String Downloads = "downloads";
	public final static String InstallType = "application/vnd.android.package-archive";
	public final static String FileName = "qsmy";
	private String url = null;

	/**
	 * Only stores values here; widgets, the notification and the service are set up in onCreate.
	 */
	public UpadateGame(Context context, int theme, String upadateContent , String updateUrl) {

		super(context, theme);
		this.mContext = context;
		this.url = updateUrl;
		this.upadateContent = upadateContent;
	}

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// The manager and notification must exist before registerDownloadReceiver runs, because
		// broadcasts post to them.
		manager = (NotificationManager) mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon, (String) mContext.getResources().getText(R.string.downloadConnecting), System.currentTimeMillis());
		mServiceManager = ServiceManager.getInstance(mContext);
		mDao = new DownloadDao(mContext);
		try {
			// Runs before the buttons are wired, so that targetApk and its saved status exist
			// before any click or broadcast reads them.
			initData();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Touching outside must not close the dialog, because closing it unregisters the receiver.
		setCanceledOnTouchOutside(false);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mView = inflater.inflate(R.layout.common_dialog, null);
		mUpadateContent = (TextView) mView.findViewById(R.id.upadategame_content_text);
		mUpadateContent.setText(upadateContent);
		mComfirm = (Button) mView.findViewById(R.id.upadategame_comfirm_btn);
		mComfirm.setVisibility(View.VISIBLE);
		mComfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmOnClick();
			}
		});
		mCancel = (Button) mView.findViewById(R.id.upadategame_cancel_btn);
		mCancel.setVisibility(View.VISIBLE);
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Hidden until confirmOnClick swaps it in for the confirm and cancel buttons; after that
		// it serves as the pause, resume and install button.
		mUpadating = (Button) mView.findViewById(R.id.upadategame_upadating_btn);
		mUpadating.setEnabled(true);
		mUpadating.setVisibility(View.GONE);
		mUpadating.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upadateOnClick();
			}
		});

		// Shown only after a completed download (broadcast type 1), so a bad file can be deleted
		// and downloaded again.
		mInstallFailRetry = (Button) mView.findViewById(R.id.upadategame_installfailretry_btn);
		mInstallFailRetry.setEnabled(true);
		mInstallFailRetry.setVisibility(View.GONE);
		mInstallFailRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				installFailRetry();
			}
		});
		setContentView(mView);
		// Disconnecting the service and removing the receiver here means no broadcast updates this
		// dialog's widgets after it closes.
		this.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (mServiceManager != null) {
					mServiceManager.disConnectService();
				}
				unregisteDownloadReceiver();
			}
		});
		// Registered last so that every widget the receiver touches is already inflated.
		registerDownloadReceiver();
	}

	/*
	 * 返回键只在下载尚未开始时报告为已处理
	 */
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		super.onKeyDown(pKeyCode, pKeyEvent);
		Log.d(TAG, "onKeyDown");

		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			if (targetApk.getStatus() == 0) {
				return true;
			}
			return false;
		}
		// Any key other than back is reported as handled.
		return true;
	}

	/**
	 * The status comes from DownloadDao keyed by URL, so reopening the dialog resumes a download
	 * that was started, paused or finished earlier.
	 */
	private void initData() throws MalformedURLException {
		Log.d(TAG, "initData");
		targetApk = new APK();
		targetApk.setIcon(0);
		targetApk.setName(FileName);
		targetApk.setPackageName("");
		targetApk.setUrl(url);

		int status = mDao.initStatusByUrl(url);
		targetApk.setStatus(status);
	}

	/**
	 * Chooses the action from the saved status: 0 starts a new task, 3 resumes a paused one, and 5
	 * installs the file if it is on disk or else re-adds the task.
	 */
	public void confirmOnClick() {
		Log.d(TAG, "confirmOnClick");
		mUpadating.setEnabled(true);
		if (targetApk.getStatus() == 0) {
			mServiceManager.addTask(targetApk.getUrl());
			mUpadating.setClickable(false);
		} else if (targetApk.getStatus() == 3) {
			mServiceManager.continueTask(targetApk.getUrl());
			targetApk.setStatus(1);
		} else if (targetApk.getStatus() == 5) {
			try {
				// The file name is the hash of the URL plus ".apk" in the storage directory from
				// StorageUtils; the same name is built in upadateOnClick, autoInstallAPK and
				// installFailRetry.
				String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
				String savePath = StorageUtils.getQinsmoonStoragePath(mContext);
				File destinyFile = new File(savePath, name);
				if (destinyFile.exists()) {
					mUpadating.setEnabled(true);
					mUpadating.setClickable(true);
					mUpadating.setText(R.string.installNow);
					StorageUtils.installAPK(mContext, targetApk.getUrl());
					// Set to 2 so that the check below keeps it, and a later tap on the progress
					// button goes to the install branch of upadateOnClick.
					targetApk.setStatus(2);
				} else {
					mServiceManager.reAddTask(targetApk.getUrl());
					targetApk.setStatus(1);
					mUpadating.setClickable(false);
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		// From here on the dialog shows only the progress button, whichever branch ran.
		mComfirm.setVisibility(View.GONE);
		mCancel.setVisibility(View.GONE);
		mUpadating.setVisibility(View.VISIBLE);
		// A finished download that is installing stays finished, so the next tap installs again
		if (targetApk.getStatus() != 2) {
			targetApk.setStatus(1);
		}

	}

	/**
	 * Works as a toggle: status 1 pauses the task and sets 3, status 3 resumes it and sets 1,
	 * status 0 starts it, and status 2 installs or downloads again if the file is missing.
	 */
	public void upadateOnClick() {
		Log.d(TAG, "upadateOnClick");
		if (targetApk.getStatus() == 0) {
			mServiceManager.addTask(targetApk.getUrl());
			mUpadating.setClickable(false);
		} else if (targetApk.getStatus() == 3) {
			mServiceManager.continueTask(targetApk.getUrl());
			targetApk.setStatus(1);
		} else if (targetApk.getStatus() == 1) {
			mServiceManager.pauseTask(targetApk.getUrl());
			targetApk.setStatus(3);
		} else if (targetApk.getStatus() == 2) {
			mUpadating.setEnabled(true);
			mUpadating.setClickable(true);
			try {
				String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
				String savePath = StorageUtils.getQinsmoonStoragePath(mContext);
				File destinyFile = new File(savePath, name);
				if (destinyFile.exists()) {
					// autoInstallAPK checks for the same file again before it installs.
					autoInstallAPK();
				} else {
					mServiceManager.reAddTask(targetApk.getUrl());
					mUpadating.setClickable(false);
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called from the receiver when a download completes and from upadateOnClick; if the file has
	 * vanished it re-adds the task and blocks clicks until new broadcasts arrive.
	 */
	public static void autoInstallAPK() {
		Log.d(TAG, "autoInstallAPK");
		mUpadating.setEnabled(true);
		mUpadating.setClickable(true);
		try {
			String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
			String savePath = StorageUtils.getQinsmoonStoragePath(mContext);
			File destinyFile = new File(savePath, name);
			if (destinyFile.exists()) {
				StorageUtils.installAPK(mContext, targetApk.getUrl());
			} else {
				mServiceManager.reAddTask(targetApk.getUrl());
				mUpadating.setClickable(false);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除安装文件，然后重新下载
	 */
	public static void installFailRetry() {
		try {
			String name = MD5HashUtil.hashCode(targetApk.getUrl()) + ".apk";
			String savePath = StorageUtils.getQinsmoonStoragePath(mContext);
			File destinyFile = new File(savePath, name);
			if (destinyFile.exists()) {
				StorageUtils.delete(destinyFile);
			} else {
				Toast.makeText(mContext, mContext.getResources().getText(R.string.mUpadatingFileNoExist), Toast.LENGTH_SHORT).show();
			}
			// Re-adds the task whether or not a file was deleted; the toast only reports that
			// there was nothing to delete.
			mServiceManager.reAddTask(targetApk.getUrl());
			mUpadating.setClickable(false);
			mInstallFailRetry.setVisibility(View.GONE);
			mInstallFailRetry.setClickable(false);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 广播接收器
	 */
	public class DownloadReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("cc.solrelor.downloader.receiver")) {
				String url = intent.getStringExtra("url");
				// Broadcasts for any other download are ignored.
				if (url.equals(targetApk.getUrl())) {
					int type = intent.getIntExtra("type", -1);
					switch (type) {
					case 0:
						String progressString = intent.getStringExtra("process_progress");
						mUpadating.setClickable(false);
						// Progress is capped at 99 so that 100 appears only through the completion
						// broadcast; a value of "100" is shown as 99.
						int progress = Integer.parseInt(progressString);
						if (progress > 99) {
							progress = 99;
						}
						mUpadating.setEnabled(true);
						Log.i("UpadateGame","progress----"+(mContext.getResources().getText(R.string.upadategame_upadating_btn).toString())+"--"+progress);
						// The resource string is a format pattern with one integer slot, and the
						// same pattern fills the notification text below.
						String progressText = String.format((String) mContext.getResources().getText(R.string.upadategame_upadating_btn), progress);
						mUpadating.setText(progressText);
						// On the first progress broadcast the notification layout is built and
						// posted with an empty bar, and the lines after this block then fill in
						// the real value.
						if (contentView == null) {
							contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
							contentView.setProgressBar(R.id.pb, 100, 0, false);
							notification.icon = R.drawable.icon;
							notification.tickerText = mContext.getResources().getText(R.string.notificationTicker);
							notification.flags |= Notification.FLAG_NO_CLEAR;
							contentView.setViewVisibility(R.id.pb, View.VISIBLE);
							notification.contentView = contentView;

							Class<?> qsmyGame;
							try {
								// The class of the context is loaded so that tapping the
								// notification opens that same activity; if it fails, break leaves
								// the switch and skips the notification update for this broadcast.
								qsmyGame = Class.forName(mContext.getClass().getName());
							} catch (ClassNotFoundException e) {
								Log.e(TAG, "Class " + mContext.getClass().getName() + " not found.");
								e.printStackTrace();
								break;
							}
							Intent notificationIntent = new Intent(mContext, qsmyGame);
							notificationIntent.setAction("android.intent.action.MAIN");
							notificationIntent.addCategory("android.intent.category.LAUNCHER");

							// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and
							// replaces its extras on each build.
							PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							notification.contentIntent = contentIntent;
							// Every branch posts with id 0, so each post replaces the single
							// download notification instead of adding another one.
							manager.notify(0, notification);
						}
						notification.defaults = Notification.DEFAULT_LIGHTS;
						contentView.setViewVisibility(R.id.pb, View.VISIBLE);
						contentView.setTextViewText(R.id.tv, String.format((String) mContext.getResources().getText(R.string.upadategame_upadating_btn), progress));
						contentView.setProgressBar(R.id.pb, 100, progress, false);
						notification.contentView = contentView;
						manager.notify(0, notification);
						break;
					// Sets the status to 1 so that a tap while connecting goes to the pause
					// branch.
					case 5:
						mUpadating.setClickable(false);
						mUpadating.setText((String) mContext.getResources().getText(R.string.downloadConnecting));
						targetApk.setStatus(1);
						break;
					// Completion sets status 2, marks the notification as finished with the bar
					// hidden, shows the delete-and-retry button and then starts the install at
					// once.
					case 1:
						int doneProgress = 100;
						mUpadating.setEnabled(true);
						mUpadating.setClickable(true);
						mUpadating.setText((String) mContext.getResources().getText(R.string.installNow));
						targetApk.setStatus(2);
						if (contentView == null) {
							contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
							contentView.setProgressBar(R.id.pb, 100, 0, false);

							notification.icon = R.drawable.icon;
							notification.tickerText = (String) mContext.getResources().getText(R.string.notificationTitle);
							notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
							notification.flags |= Notification.FLAG_NO_CLEAR;
							notification.flags |= Notification.FLAG_SHOW_LIGHTS;
							// ONLY_ALERT_ONCE stops later updates to the same notification from
							// playing sound or vibrating again.
							notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
							contentView.setTextViewText(R.id.tv, (String) mContext.getResources().getText(R.string.downloadedNotification));
							contentView.setProgressBar(R.id.pb, 100, doneProgress, false);
							contentView.setViewVisibility(R.id.pb, View.GONE);
							notification.contentView = contentView;

							Class<?> qsmyGame;
							try {
								qsmyGame = Class.forName(mContext.getClass().getName());
							} catch (ClassNotFoundException e) {
								Log.e(TAG, "Class " + mContext.getClass().getName() + " not found.");
								e.printStackTrace();
								break;
							}
							Intent notificationIntent = new Intent(mContext, qsmyGame);
							notificationIntent.setAction("android.intent.action.MAIN");
							notificationIntent.addCategory("android.intent.category.LAUNCHER");

							PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							notification.contentIntent = contentIntent;
							manager.notify(0, notification);
						} else if (contentView != null) {
							contentView.setTextViewText(R.id.tv, (String) mContext.getResources().getText(R.string.downloadedNotification));
							contentView.setProgressBar(R.id.pb, 100, doneProgress, false);
							contentView.setViewVisibility(R.id.pb, View.GONE);
							notification.contentView = contentView;
							notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
							notification.flags |= Notification.FLAG_NO_CLEAR;
							notification.flags |= Notification.FLAG_SHOW_LIGHTS;
							notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
							manager.notify(0, notification);
						}
						mInstallFailRetry.setVisibility(View.VISIBLE);
						mInstallFailRetry.setEnabled(true);
						mInstallFailRetry.setClickable(true);
						mInstallFailRetry.setText((String) mContext.getResources().getText(R.string.mUpadatingDeleteRetry));
						autoInstallAPK();
						break;
					// A failure puts the button into a retry state and sets status 3, so the next
					// tap goes to the resume branch and continues the task.
					case 6:
						String errorMsg = intent.getStringExtra("error_info");
						mUpadating.setEnabled(true);
						mUpadating.setClickable(true);
						mUpadating.setText((String) mContext.getResources().getText(R.string.downloadFailRetry));
						if (!TextUtils.isEmpty(errorMsg)) {
							// The codes "100", "101" and "102" are shown as fixed resource
							// messages; any other non-empty text is shown as it was received.
							if (errorMsg.trim().equals("100")) {
								Toast.makeText(mContext, (String) mContext.getResources().getText(R.string.mUpadatingFileExist), Toast.LENGTH_SHORT).show();
							} else if (errorMsg.trim().equals("101")) {
								Toast.makeText(mContext, (String) mContext.getResources().getText(R.string.mUpadatingFileNoExist), Toast.LENGTH_SHORT).show();
							} else if (errorMsg.trim().equals("102")) {
								Toast.makeText(mContext, (String) mContext.getResources().getText(R.string.downloadingNotEnoughStorage), Toast.LENGTH_SHORT).show();
							} else {
								System.out.println(errorMsg);
								Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
							}
						}
						if (targetApk.getUrl().equals(url)) {
							targetApk.setStatus(3);
						}
						if (contentView == null) {
							contentView = new RemoteViews(mContext.getPackageName(), R.layout.download_notify_view);
							contentView.setProgressBar(R.id.pb, 100, 0, false);
							notification.icon = R.drawable.icon;
							notification.tickerText = mContext.getResources().getText(R.string.notificationTicker);
							notification.flags |= Notification.FLAG_NO_CLEAR;
							contentView.setViewVisibility(R.id.pb, View.GONE);
							notification.contentView = contentView;

							Class<?> qsmyGame;
							try {
								qsmyGame = Class.forName(mContext.getClass().getName());
							} catch (ClassNotFoundException e) {
								Log.e(TAG, "Class " + mContext.getClass().getName() + " not found.");
								e.printStackTrace();
								break;
							}
							Intent notificationIntent = new Intent(mContext, qsmyGame);
							notificationIntent.setAction("android.intent.action.MAIN");
							notificationIntent.addCategory("android.intent.category.LAUNCHER");

							PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							notification.contentIntent = contentIntent;
							manager.notify(0, notification);
						}
						// These defaults apply on every failure, while ONLY_ALERT_ONCE keeps
						// repeats from alerting again.
						notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
						notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
						contentView.setViewVisibility(R.id.pb, View.GONE);
						contentView.setTextViewText(R.id.tv, mContext.getResources().getText(R.string.downloadingException));
						notification.contentView = contentView;
						manager.notify(0, notification);
						break;
					}
				}
			}

		}
	}

	// 注册DownloadReceiver广播接收器
	private void registerDownloadReceiver() {
		// Replaces the static receiver, so only the receiver from the latest registration can be
		// removed later.
		mReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter("cc.solrelor.downloader.receiver");
		// Only a sender holding the app's signature permission (its own downloader) reaches it
		mContext.registerReceiver(mReceiver, filter, mContext.getPackageName() + ".permission.DOWNLOAD", null);
	}

	/**
	 * Setting the field to null makes a second call do nothing instead of unregistering twice.
	 */
	private void unregisteDownloadReceiver() {
		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
}
