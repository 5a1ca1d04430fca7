package com.melvinia.onlineshield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.melvinia.onlineshield.communication.Const;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.preferences.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: the manifest's WifiStateReceiver notifies of an unprotected wifi connection. */
@RunWith(RobolectricTestRunner.class)
public class WifiStateReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void unprotectedWifiConnectionPostsNotificationOpeningTheApp() throws Exception {
		Host.wifi("127.0.0.1", 0xffffffff);	// /32: the radar's scan finds no host to leave behind
		onWifi(true);
		Host.start();	// idle, not protected; notifications on by default

		connectivityChange();
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("Unprotected wifi connection", shadowOf(n).getContentTitle().toString());
		assertEquals("Tap to protect your connection.", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity2.class.getName(), open.getComponent().getClassName());
	}

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void noNotificationWhenProtectedOffOrNotOnWifi() throws Exception {
		onWifi(true);
		new AppPreferences(app).setState(2);	// connected
		connectivityChange();
		assertEquals(0, notifications().size());

		new AppPreferences(app).setState(1);
		app.getSharedPreferences(Const.SharedPreferences.SETTINGS, 0).edit()
				.putBoolean(Const.SharedPreferences.SHOW_NOTIFICATIONS, false).commit();
		connectivityChange();
		assertEquals(0, notifications().size());

		app.getSharedPreferences(Const.SharedPreferences.SETTINGS, 0).edit()
				.putBoolean(Const.SharedPreferences.SHOW_NOTIFICATIONS, true).commit();
		onWifi(false);
		connectivityChange();
		assertEquals(0, notifications().size());

		// the same broadcast posts one once wifi connects
		onWifi(true);
		connectivityChange();
		assertEquals(1, notifications().size());
	}

	/** The device's networks, named as Android names them: mobile disconnected, wifi as given. */
	private void onWifi(boolean connected) {
		network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
		network(ConnectivityManager.TYPE_WIFI, "WIFI", connected);
	}

	private void network(int type, String name, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
		ReflectionHelpers.setField(info, "mTypeName", name);	// Robolectric's NetworkInfo has none
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
	}

	/**
	 * Android hands the broadcast to a new instance of each receiver the manifest declares for it;
	 * Robolectric registers none from a binary manifest, so this does.
	 */
	private void connectivityChange() throws Exception {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
