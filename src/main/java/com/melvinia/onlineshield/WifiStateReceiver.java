/*
 * A broadcast receiver that shows a notification opening MainActivity2 when a Wi-Fi network is
 * connected or connecting. It returns early when the stored connection state is 2 (the default is
 * 1 when unset). It also returns early when notifications are switched off in the settings
 * preferences (on when unset).
 */
package com.melvinia.onlineshield;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.preferences.AppPreferences;

public class WifiStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		// get app state
		SharedPreferences preferences = context.getSharedPreferences(AppPreferences.PREFERENCES_FILE, Context.MODE_PRIVATE);
		int appState = preferences.getInt(AppPreferences.CONNECTION_STATE, 1);
		if (appState == 2) {
			return;
		}
		// check if notifications are enabled
		SharedPreferences prefs = context.getSharedPreferences(Const.SharedPreferences.SETTINGS, Context.MODE_PRIVATE);
		if (!prefs.getBoolean(Const.SharedPreferences.SHOW_NOTIFICATIONS, true)) {
			return;
		}
		// check if connected to wifi
		ConnectivityManager conMgr = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInf = conMgr.getAllNetworkInfo();
		// Each network entry whose type name contains WIFI and that is up posts again. The fixed
		// NOTIFICATION_ID makes each post replace the previous one, so this receiver shows at most
		// one such notification.
		for (NetworkInfo inf : netInf) {
			if (inf.getTypeName().contains("WIFI") && inf.isConnectedOrConnecting()) {
				// set up pending intent for later notification
				NotificationManager notifManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent i = new Intent(context, MainActivity2.class);
				// With request code 0 and no flags, Android hands back the same PendingIntent for
				// an equal intent across broadcasts.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
				// construct notification opening the main screen
				Notification n = new Notification.Builder(context)
						.setContentTitle(context.getString(R.string.boot_notification_title))
						.setContentText(context.getString(R.string.boot_notification_text))
						.setSmallIcon(R.drawable.action_icon)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true).getNotification();
				notifManager.notify(Const.NOTIFICATION_ID, n); 
			}
		}
 	}
}
