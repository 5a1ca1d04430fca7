package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.ui.dialogs.NoConnectionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 14: the no-connection dialog at start and when the network drops, and the way back to idle. */
@RunWith(RobolectricTestRunner.class)
public class NoInternetTest {

	/** Sets the active network (null: none) and sends the system's connectivity broadcast. */
	private static void network(NetworkInfo info) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static DialogFragment dialog(MainActivity2 a) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(NoConnectionDialog.class.getName());
	}

	/** Connect is accepted (the VPN permission is asked for) only while the app is idle. */
	private static boolean connectAccepted(MainActivity2 a) {
		shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection);
		return shadowOf(a).getNextStartedActivityForResult() != null;
	}

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void startWithoutNetworkShowsDialogUntilNetworkReturns() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		MainActivity2 a = Host.start().get();
		assertTrue(dialog(a).getDialog().isShowing());
		assertEquals(a.getString(R.string.no_internet_connection),
				((TextView) a.findViewById(R.id.protected_text)).getText().toString());
		assertFalse(connectAccepted(a));

		// OK closes the dialog, but the next touch is held and brings it back
		((AlertDialog) dialog(a).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(dialog(a));
		long now = SystemClock.uptimeMillis();
		assertFalse(a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertNotNull(dialog(a));

		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Host.run(() -> dialog(a) == null, 5000));
		// the menu, emptied while offline, is the idle one again
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.main_menu_activate_protection));
		assertTrue(connectAccepted(a));
	}

	@Test
	public void networkDropShowsDialogUntilSameWifiReturns() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		NetworkInfo wifi = ((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		MainActivity2 a = Host.start().get();
		Host.run(() -> false, 200);
		assertNull(dialog(a));
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		assertTrue(dialog(a).getDialog().isShowing());

		// the wifi that was there before the drop comes back, and the radar names it again
		network(wifi);
		assertTrue(Host.run(() -> dialog(a) == null, 5000));
		TextView text = a.findViewById(R.id.protected_text);
		TextView subtext = a.findViewById(R.id.protect_subtext);
		assertTrue(Host.run(() -> "Your IP: 127.0.0.1".equals(subtext.getText().toString()), 5000));
		assertEquals("StandInWifi is not protected", text.getText().toString());
	}
}
