package com.melvinia.onlineshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melvinia.onlineshield.communication.CommunicationService;
import com.melvinia.onlineshield.main.MainActivity2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * The host's part, which Android does and Robolectric leaves to its caller: the network the device
 * is on, the binding of OpenVPNService, running the services that the app starts, and the main
 * looper idled while the background work finishes.
 */
public final class Host {
	public static OpenVPNService vpn;
	private static CommunicationService communication;
	private static ActivityController<MainActivity2> controller;

	/** Puts the device on a wifi whose address is a loopback one, so a scan stays on this machine. */
	public static void wifi(String ip, int netmask) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifiInfo).setSSID("StandInWifi");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(wifiInfo);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = wifiInfo.getIpAddress();
		dhcp.netmask = netmask;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	/** Starts MainActivity2 as the launcher would, with OpenVPNService ready to be bound. */
	public static ActivityController<MainActivity2> start() {
		Application app = RuntimeEnvironment.getApplication();
		vpn = Robolectric.setupService(OpenVPNService.class);
		Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, OpenVPNService.class), vpn.onBind(bind));
		communication = Robolectric.setupService(CommunicationService.class);
		controller = Robolectric.buildActivity(MainActivity2.class).setup();
		// the system's sticky connectivity broadcast reaches the receivers registered on resume
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return controller;
	}

	/**
	 * The user leaves the app: the activity started last stops (its receivers, VPN state listeners
	 * and the radar's scan go with it) and the tunnel closes, so that nothing reaches the next test.
	 */
	public static void stop() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
		if (vpn != null)
			vpn.stopVPN();
	}

	/** The user grants the VPN permission that the app asked for; later requests pass at once. */
	public static void grantVpn(Activity activity) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		ShadowVpnService.setPrepareResult(null);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	/** Runs started services and the main looper until done holds or millis have passed. */
	public static boolean run(BooleanSupplier done, long millis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (OpenVPNService.START_SERVICE.equals(intent.getAction()))
					continue;	// Robolectric lists a binding among the started services
				if (intent.getComponent().getClassName().equals(OpenVPNService.class.getName()))
					vpn.onStartCommand(intent, 0, 1);
				else
					communication.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
	}
}
