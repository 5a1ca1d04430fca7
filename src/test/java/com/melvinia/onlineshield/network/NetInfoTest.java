/*
 * Checks the pieces the radar scan is built from: NetInfo's conversion between dotted addresses
 * and unsigned longs, its reading of the wifi address and prefix, and DefaultDiscovery's reports
 * to its listener. The wifi helper puts an address and netmask on the shadowed WifiManager before
 * each getIp call reads them.
 */
package com.melvinia.onlineshield.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.DefaultDiscovery;
import network.Network.DiscoveryListener;
import network.Network.HostBean;
import network.Network.NetInfo;

/** The rules of the radar scan: NetInfo's addresses and prefix, the discovery's progress and end. */
@RunWith(RobolectricTestRunner.class)
public class NetInfoTest {

	@Test
	public void addressesConvertBothWaysAboveTheSignBit() {
		assertEquals(0xc0a80114L, NetInfo.getUnsignedLongFromIp("192.168.1.20"));
		assertEquals(0xffffffffL, NetInfo.getUnsignedLongFromIp("255.255.255.255"));
		assertEquals("192.168.1.20", NetInfo.getIpFromLongUnsigned(0xc0a80114L));
		assertEquals("255.255.255.255", NetInfo.getIpFromLongUnsigned(0xffffffffL));
	}

	@Test
	public void wifiAddressAndPrefixComeFromWifiInfoAndNetmask() throws Exception {
		NetInfo net = new NetInfo(RuntimeEnvironment.getApplication());
		// high octets in every byte of WifiInfo's int, which holds the first octet lowest
		wifi("127.200.129.254", 0xfcffffff);
		net.getIp();
		assertEquals("127.200.129.254", net.ip);
		assertEquals(30, net.cidr);
		// no netmask counts as /24
		wifi("127.0.0.1", 0);
		net.getIp();
		assertEquals("127.0.0.1", net.ip);
		assertEquals(24, net.cidr);
	}

	@Test
	public void discoveryReportsEachAnswerTheProgressAndTheEnd() throws Exception {
		List<Integer> progress = new ArrayList<>();
		List<String> hosts = new ArrayList<>();
		boolean[] stopped = {false};
		DefaultDiscovery discovery = new DefaultDiscovery(new DiscoveryListener() {
			public void setProgress(int p) { progress.add(p); }
			public void addHost(HostBean host) { hosts.add(host.ipAddress); }
			public void stopDiscovering() { stopped[0] = true; }
			public NetInfo getNetInfo() { return null; }
		});
		// every loopback address answers
		discovery.setNetwork(0x7f000005L, 0x7f000004L, 0x7f000007L, null);
		// The discovery runs off the main thread and posts its reports to the main looper, so the
		// loop below idles that looper until stopDiscovering arrives or ten seconds pass.
		discovery.execute();
		long end = System.currentTimeMillis() + 10000;
		while (!stopped[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(stopped[0]);
		assertEquals(Arrays.asList("127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.7"), hosts);
		// 0 first, then one report per address, in hundredths of a percent of the inclusive range
		// done when the report reaches the main thread: rising to 10000
		assertEquals(5, progress.size());
		assertEquals(0, (int) progress.get(0));
		for (int i = 1; i < 5; i++)
			assertTrue(progress.get(i) >= progress.get(i - 1) && progress.get(i) >= 2500 * i);
		assertEquals(10000, (int) progress.get(4));
	}

	/**
	 * Replaces the wifi connection and the DHCP netmask each time; NetInfo sees them only when
	 * getIp runs again.
	 */
	private static void wifi(String ip, int netmask) throws Exception {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.netmask = netmask;
		shadowOf(wm).setDhcpInfo(dhcp);
	}
}
