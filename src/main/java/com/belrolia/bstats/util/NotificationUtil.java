/*
 * Posts a status-bar notification about apps that drain the battery. It names one app and counts
 * the rest, and tapping it opens MainActivity with the leak view code.
 */
package com.belrolia.bstats.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belrolia.bstats.MainActivity;
import com.belrolia.bstats.R;
import com.belrolia.bstats.cloud.App;

public class NotificationUtil {

	/**
	 * leakedApp supplies the name shown; leakedAppCount is the total number of apps, including
	 * that one.
	 */
	public static void addNotification(Context context, App leakedApp,
			int leakedAppCount) {

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_dialog_voltage;
		CharSequence tickerText = context.getString(R.string.battery_drain_title);
		long when = System.currentTimeMillis();

		CharSequence appName = leakedApp.mName;

		CharSequence contentTitle = context
				.getString(R.string.battery_drain_title);
		CharSequence contentText = null;
		// With one app, only its name is shown. Otherwise the other apps are counted, so 3 apps
		// give the name plus "2".
		if (leakedAppCount == 1) {
			contentText = context.getString(
					R.string.battery_drained_apps, appName);
		} else {
			contentText = context.getString(
					R.string.battery_drained_apps_more, appName,
					Integer.toString(leakedAppCount - 1));
		}

		Notification notification = new Notification(icon, tickerText, when);
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Sends TYPE_LEAK (9) under "usage_type", the same name Config uses for its view-type key.
		notificationIntent.putExtra("usage_type", Config.TYPE_LEAK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);

		// Because the id is fixed, each new call replaces the previous drain notification instead
		// of adding another.
		notificationManager.notify(1234, notification);

	}

}
