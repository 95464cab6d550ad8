package org.cocos2dx.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the alarm customizeNotification schedules and posts its message as a notification. */
public class QsmyArarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// className comes from getLocalClassName: relative to the package for the package's own
		// activities, full for the others.
		String className = intent.getStringExtra("className");
		String fullName = context.getPackageName() + "." + className;
		try {
			Class.forName(fullName);
		} catch (ClassNotFoundException e) {
			fullName = className;
		}
		QsmyHelper.sendLocalNotifiacation(context, intent.getStringExtra("message"),
				intent.getIntExtra("id", 0), fullName);
	}
}
