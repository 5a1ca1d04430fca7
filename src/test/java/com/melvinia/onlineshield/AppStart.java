/*
 * Starts MainActivity2 through Host on a wifi whose address is 127.0.0.1. Services and the looper
 * run until a licence status is set, the radar subtext is non-empty and more than five server
 * countries are loaded, or 30 seconds pass. The result of Host.run is not checked, so after a
 * timeout it still prints whatever the screen holds: the action bar, the radar and traffic texts,
 * the menu titles, any open dialog fragments and the server countries.
 */
package com.melvinia.onlineshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.view.Menu;
import android.widget.TextView;

import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.main.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity2 in its host on the stand-ins, waits for the start-up requests and
 * prints what the main screen shows. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// NetInfo.getIp counts 28 set bits in this mask, so the network reads as /28, which is 16
		// addresses.
		Host.wifi("127.0.0.1", 0xf0ffffff);
		MainActivity2 activity = Host.start().get();
		// Polls every 20 ms while Host.run keeps starting services and idling the looper; the
		// boolean it returns is ignored.
		Host.run(() -> activity.mLicenseStatus != null && !text(activity, R.id.protect_subtext).isEmpty()
				&& ServerCountry.getCountryValues().size() > 5, 30000);

		System.out.println("=== main screen ===");
		System.out.println("action bar: " + activity.getActionBar().getTitle() + (activity.getActionBar().isShowing() ? ", shown" : ", hidden"));
		System.out.println("radar: " + text(activity, R.id.protected_text));
		System.out.println("radar subtext: " + text(activity, R.id.protect_subtext));
		System.out.println("traffic: " + text(activity, R.id.trafficStaticText) + " | "
				+ text(activity, R.id.trafficLeftPercentage));
		// The options menu comes from the Robolectric shadow, since the activity itself does not
		// expose it.
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			System.out.println("menu item: " + menu.getItem(i).getTitle());
		// Only DialogFragments are printed; other fragments are skipped.
		for (Fragment f : activity.getFragmentManager().getFragments())
			if (f instanceof DialogFragment)
				System.out.println("dialog open: " + f.getClass().getSimpleName());
		for (ServerCountry country : ServerCountry.getCountryValues())
			System.out.println("server country: " + country);
	}

	/**
	 * Assumes the view exists and is a TextView; otherwise the cast or the call fails.
	 */
	private static String text(MainActivity2 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
