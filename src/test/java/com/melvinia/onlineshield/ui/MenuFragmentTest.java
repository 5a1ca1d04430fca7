/*
 * Adds MenuFragment to a started MainActivity2 and reads the label of each row from its adapter.
 * It then clicks each row and checks the dialog, toast, permission request or finish that the
 * click causes. Host.stop after each test closes the activity.
 */
package com.melvinia.onlineshield.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.main.MainActivity2;
import com.melvinia.onlineshield.ui.dialogs.AboutDialog;
import com.melvinia.onlineshield.ui.dialogs.SerialNumberDialog;
import com.melvinia.onlineshield.ui.dialogs.ServerSelectionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Job 18: the side menu hosted by MainActivity2 (nothing in the app adds it, so the test does). */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void rowsDoWhatTheyName() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		MainActivity2 a = Host.start().get();
		FragmentManager fm = a.getFragmentManager();
		MenuFragment menu = new MenuFragment();
		// commitNow attaches the fragment at once, so its list view and adapter exist for the next
		// line.
		fm.beginTransaction().add(menu, "menu").commitNow();
		ListView list = menu.getListView();
		ListAdapter rows = list.getAdapter();
		String[] names = new String[rows.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((TextView) rows.getView(i, null, list).findViewById(R.id.menu_option)).getText().toString();
		assertEquals("[Connect, Server location, Serial number, Help, About, Exit]", Arrays.toString(names));

		click(list, 0);	// connect: the VPN permission is asked for
		assertNotNull(shadowOf(a).getNextStartedActivityForResult());
		click(list, 1);
		assertTrue(fm.findFragmentByTag(ServerSelectionDialog.class.getName()) instanceof ServerSelectionDialog);
		click(list, 2);
		assertTrue(fm.findFragmentByTag(SerialNumberDialog.class.getName()) instanceof SerialNumberDialog);
		click(list, 3);
		assertEquals("Implemented, but no help center URL provided yet", ShadowToast.getTextOfLatestToast());
		click(list, 4);
		assertTrue(fm.findFragmentByTag(AboutDialog.class.getName()) instanceof AboutDialog);
		click(list, 5);
		// Exit finishes the activity, which is why it is clicked last.
		assertTrue(a.isFinishing());
	}

	/**
	 * Clicks a row, passing its position as both position and id. It then idles the main looper so
	 * that dialogs shown by the click are committed before the caller looks them up.
	 */
	private static void click(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
