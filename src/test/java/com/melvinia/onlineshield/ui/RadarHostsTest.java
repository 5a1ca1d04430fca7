package com.melvinia.onlineshield.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.ui.view.RadarAnimatedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Job 15: the radar plots the hosts of the wifi subnet that answer; none on mobile data. */
@RunWith(RobolectricTestRunner.class)
public class RadarHostsTest {


	/** RadarFragment's hosts and searchedForHosts are static: an earlier test's are dropped first. */
	@Before
	public void forgetHosts() throws Exception {
		List<?> hosts = (List<?>) field(RadarFragment.class, "hosts").get(null);
		if (hosts != null)
			hosts.clear();
		field(RadarFragment.class, "searchedForHosts").set(null, false);
	}

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void wifiScanPlotsTheSubnetsHostsButOurOwn() throws Exception {
		// 127.0.0.21/28: the range is 127.0.0.16 to 127.0.0.31, every loopback address answers
		Host.wifi("127.0.0.21", 0xf0ffffff);
		MainActivity2 activity = Host.start().get();
		List<String> points = points(activity);
		assertTrue(Host.run(() -> points.size() >= 15, 20000));
		Thread.sleep(300);	// a 16th host, if any, would come now
		Host.run(() -> true, 0);

		List<String> expected = new ArrayList<>();
		for (int i = 16; i <= 31; i++)
			if (i != 21)
				expected.add("127.0.0." + i);
		assertEquals(expected, new ArrayList<>(points));
		assertEquals("StandInWifi is not protected", ((TextView) activity.findViewById(R.id.protected_text)).getText().toString());
	}

	@Test
	public void anotherWifiIsScannedTheSameOneOnce() throws Exception {
		Host.wifi("127.0.0.21", 0xf0ffffff);
		MainActivity2 activity = Host.start().get();
		List<String> points = points(activity);
		assertTrue(Host.run(() -> points.size() == 15, 20000));
		Field task = field(RadarFragment.class, "mDiscoveryTask");
		Object radar = activity.getFragmentManager().findFragmentById(R.id.radar_fragment);
		Object scan = task.get(radar);

		// the same network again: no new scan
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.run(() -> false, 2500);	// a scan would start 2 s after the broadcast
		assertSame(scan, task.get(radar));

		// another network (127.0.0.32 to 127.0.0.47): its hosts join the radar
		Host.wifi("127.0.0.40", 0xf0ffffff);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setSSID("OtherWifi");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.run(() -> points.size() == 30, 20000));
		assertTrue(points.contains("127.0.0.47") && !points.contains("127.0.0.40"));
	}

	@Test
	public void leavingTheAppEndsTheRadarAnimation() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		MainActivity2 activity = Host.start().get();
		RadarAnimatedView radar = activity.findViewById(R.id.radar);
		for (SurfaceHolder.Callback c : shadowOf(radar).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(radar.getHolder());	// the radar's surface appears: its loop starts
		Thread loop = (Thread) field(RadarAnimatedView.class, "animationLoopThread").get(radar);
		assertTrue(loop.isAlive());
		Host.stop();
		loop.join(2000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void mobileDataShowsTheCarrierAndScansNothing() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("StandInCarrier");
		MainActivity2 activity = Host.start().get();
		TextView text = activity.findViewById(R.id.protected_text);
		assertTrue(Host.run(() -> text.getText().toString().equals("StandInCarrier is not protected"), 20000));

		Thread.sleep(2500);	// a scan would start 2 s after the broadcast
		Host.run(() -> true, 0);
		assertEquals(null, field(RadarFragment.class, "mDiscoveryTask").get(activity.getFragmentManager().findFragmentById(R.id.radar_fragment)));
	}

	/** The names the radar view holds to plot (queued until its surface exists, as here). */
	@SuppressWarnings("unchecked")
	private static List<String> points(MainActivity2 activity) throws Exception {
		return (List<String>) field(RadarAnimatedView.class, "hostsToAdd").get(activity.findViewById(R.id.radar));
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
