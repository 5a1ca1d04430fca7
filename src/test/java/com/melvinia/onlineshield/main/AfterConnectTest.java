/*
 * Connects MainActivity2 from its menu under Robolectric and checks what the app offers once
 * connected. The Windows version dialog appears on the first connect but not on a later connect of
 * the same activity. The debug button opens LogWindow, and its list holds exactly the states in
 * VpnStatus's state log. connect and disconnect wait until both the newest VPN state and the
 * activity's state machine, read by reflection, agree. Each test waits for mLicenseNumber before
 * connecting, and Host.stop() runs after every test.
 */
package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.statemachine.StateMachine;
import com.melvinia.onlineshield.ui.dialogs.GetWindowsVersionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import de.blinkt.openvpn.LogWindow;
import de.blinkt.openvpn.core.VpnStatus;

/** Jobs 10 (on the first connect) and 16: what MainActivity2 offers once the VPN stand-in is connected. */
@RunWith(RobolectricTestRunner.class)
public class AfterConnectTest {

	/**
	 * Returns "" for an empty log so that callers can call startsWith without a size check.
	 * Otherwise it returns the newest entry, the last in the list.
	 */
	private static String lastState() {
		List<String> log = VpnStatus.getStateLog();
		return log.isEmpty() ? "" : log.get(log.size() - 1);
	}

	/** The state machine's state (mFsm is private). */
	private static String state(MainActivity2 a) {
		// getField reads the private field by name, so renaming mFsm breaks this helper only at
		// run time.
		return ((StateMachine) ReflectionHelpers.getField(a, "mFsm")).getCurrentState();
	}

	/**
	 * The dialog fragment is registered under its class name as tag, so null means no such
	 * fragment is attached.
	 */
	private static DialogFragment windowsDialog(MainActivity2 a) {
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(GetWindowsVersionDialog.class.getName());
	}

	/** Connects from the menu, granting the VPN permission when asked. */
	private static void connect(MainActivity2 a) throws Exception {
		shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection);
		// A pending activity-for-result is taken as the VPN permission request. When none was
		// started, no grant is given.
		if (shadowOf(a).peekNextStartedActivityForResult() != null)
			Host.grantVpn(a);
		// Both the VPN's log and the app's state machine must reach connected, because either one
		// can lag the other.
		assertTrue(Host.run(() -> lastState().startsWith("CONNECTED") && state(a).equals("connected"), 20000));
	}

	/** Disconnects from the menu. */
	private static void disconnect(ActivityController<MainActivity2> c) throws Exception {
		shadowOf(c.get()).clickMenuItem(R.id.main_menu_close_protection);
		assertTrue(Host.run(() -> lastState().startsWith("NOPROCESS") && state(c.get()).equals("idle"), 20000));
	}

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void firstConnectOffersWindowsVersionOnce() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		ActivityController<MainActivity2> c = Host.start();
		MainActivity2 a = c.get();
		assertTrue(Host.run(() -> a.mLicenseNumber != null, 20000));
		connect(a);
		assertEquals(a.getString(R.string.dialog_get_windows_title_on_connect),
				shadowOf((AlertDialog) windowsDialog(a).getDialog()).getTitle().toString());
		// The first dialog is dismissed so that the null check after the second connect shows that
		// no new fragment was added.
		windowsDialog(a).dismiss();
		shadowOf(a).clickMenuItem(R.id.main_menu_close_protection);
		// Only the state machine is awaited here. disconnect(c) also waits for the VPN log's
		// NOPROCESS entry.
		assertTrue(Host.run(() -> state(a).equals("idle"), 20000));

		connect(a);
		assertNull(windowsDialog(a));
		disconnect(c);
	}

	@Test
	public void debugButtonOpensLogOfVpnStates() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		ActivityController<MainActivity2> c = Host.start();
		MainActivity2 a = c.get();
		assertTrue(Host.run(() -> a.mLicenseNumber != null, 20000));
		connect(a);
		a.findViewById(R.id.show_vpn_logs).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(LogWindow.class.getName(), intent.getComponent().getClassName());
		// LogWindow is built from the exact intent that the click started, and the first child of
		// its content view is taken to be the list of states.
		ViewGroup content = Robolectric.buildActivity(LogWindow.class, intent).setup().get().findViewById(android.R.id.content);
		ListView list = (ListView) content.getChildAt(0);
		int rows = list.getAdapter().getCount();
		assertEquals(VpnStatus.getStateLog().size(), rows);
		// The last two rows are the newest states: CONNECTING, then CONNECTED with the server
		// address appended after a colon.
		assertEquals("CONNECTING", list.getAdapter().getItem(rows - 2));
		assertEquals("CONNECTED: 127.0.0.1", list.getAdapter().getItem(rows - 1));
		disconnect(c);
	}
}
