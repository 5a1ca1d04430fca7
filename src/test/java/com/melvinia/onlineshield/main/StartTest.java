package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.ui.dialogs.GuideDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;

/** Job 1: the start of MainActivity2 against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void startFetchesLicenceServersIpAndStatus() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		ActivityController<MainActivity2> controller = Host.start();
		MainActivity2 activity = controller.get();
		TextView subtext = activity.findViewById(R.id.protect_subtext);
		assertTrue(Host.run(() -> activity.mLicenseNumber != null && activity.mLicenseStatus != null
				&& subtext.getText().length() > 0 && ServerCountry.getCountryValues().size() == 6, 20000));

		// the licence is the backend's, the countries those of os_servers.xml after the bundled list
		assertTrue(activity.mLicenseNumber.matches("\\d{4}-\\d{4}-\\d{4}"));
		assertNotNull(ServerCountry.fromCode("NL"));
		assertEquals("Your IP: 127.0.0.1", subtext.getText().toString());
		assertEquals("StandInWifi is not protected", ((TextView) activity.findViewById(R.id.protected_text)).getText().toString());
		// a new request id gets the stand-in's free account: 500 MB, none used
		assertEquals("500MB left", ((TextView) activity.findViewById(R.id.trafficStaticText)).getText().toString());
		assertEquals("100% ", ((TextView) activity.findViewById(R.id.trafficLeftPercentage)).getText().toString());

		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.main_menu_activate_protection));
		assertNotNull(menu.findItem(R.id.main_menu_buy_item));
		assertEquals(null, menu.findItem(R.id.main_menu_close_protection));
		assertEquals(null, menu.findItem(R.id.main_menu_serial_number));
		assertTrue(activity.getFragmentManager().findFragmentByTag(GuideDialog.class.getName()) instanceof GuideDialog);

		// the 30 s status polling stops while the screen is away and starts again on its return
		Field scheduler = MainActivity2.class.getDeclaredField("mScheduler");
		scheduler.setAccessible(true);
		ScheduledExecutorService polling = (ScheduledExecutorService) scheduler.get(activity);
		controller.pause();
		assertTrue(polling.isShutdown());
		controller.resume();
		assertFalse(((ScheduledExecutorService) scheduler.get(activity)).isShutdown());
	}
}
