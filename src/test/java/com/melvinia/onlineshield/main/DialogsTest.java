/*
 * Tests the dialogs and the browser link opened from MainActivity2's menu: settings, the Windows
 * version request, the help centre and about. open() clicks a menu item, idles the main looper so
 * that the fragment transaction runs, and takes the AlertDialog from the fragment registered under
 * the dialog class's name. The settings test checks the stored choice in SharedPreferences. The
 * Windows test checks that the address reached the server by reading its request log under
 * stubs/server/state. Host.stop() runs after each test.
 */
package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.ui.dialogs.AboutDialog;
import com.melvinia.onlineshield.ui.dialogs.GetWindowsVersionDialog;
import com.melvinia.onlineshield.ui.dialogs.SettingsDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Jobs 5, 10 (from the menu), 11 and 12: the dialogs and the browser opened from MainActivity2's menu. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/** Clicks the menu item and returns the AlertDialog of the dialog fragment it shows under tag. */
	static AlertDialog open(MainActivity2 a, int item, Class<?> tag) {
		shadowOf(a).clickMenuItem(item);
		// Fragment transactions run later on the main looper, so without this idle
		// findFragmentByTag could still return null.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag.getName())).getDialog();
	}

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void settingsShowStoredChoiceSaveStoresCancelKeeps() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		MainActivity2 a = Host.start().get();
		AlertDialog dialog = open(a, R.id.main_menu_settings, SettingsDialog.class);
		assertTrue(a.getFragmentManager().findFragmentByTag(SettingsDialog.class.getName()) instanceof SettingsDialog);
		CheckBox box = dialog.findViewById(R.id.show_notif_check_box);
		assertTrue(box.isChecked());	// on while nothing is stored
		box.setChecked(false);
		// Cancel with the box unticked: reopening must show it ticked again, so cancelling stored
		// nothing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(((CheckBox) open(a, R.id.main_menu_settings, SettingsDialog.class).findViewById(R.id.show_notif_check_box)).isChecked());

		dialog = open(a, R.id.main_menu_settings, SettingsDialog.class);
		((CheckBox) dialog.findViewById(R.id.show_notif_check_box)).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fallback passed here is true, so the assertion only passes if Save actually wrote
		// false under "com.sos.preferences.settings.show.notif".
		assertFalse(a.getSharedPreferences("com.sos.preferences.settings", 0).getBoolean("com.sos.preferences.settings.show.notif", true));
		assertFalse(((CheckBox) open(a, R.id.main_menu_settings, SettingsDialog.class).findViewById(R.id.show_notif_check_box)).isChecked());
	}

	@Test
	public void getWindowsVersionSendsEmailAndNewsletterChoice() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		MainActivity2 a = Host.start().get();
		assertTrue(Host.run(() -> a.mLicenseNumber != null, 20000));
		// nanoTime makes the address unique per run, so the log line found below comes from this
		// run even if the log file already holds older lines.
		String email = "user" + System.nanoTime() + "@mail.example";
		AlertDialog dialog = open(a, R.id.main_menu_get_windows, GetWindowsVersionDialog.class);
		assertEquals(a.getString(R.string.dialog_get_windows_title), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.email_input)).setText(email);
		((CheckBox) dialog.findViewById(R.id.newsletter_checkbox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.run(() -> a.getString(R.string.email_sent_confirmation).equals(ShadowToast.getTextOfLatestToast()), 20000));
		String request = Files.readAllLines(Paths.get("stubs/server/state/windows_requests.log")).stream()
				.filter(l -> l.contains(email)).findFirst().get();
		// The line must show the newsletter flag "s" as "true" and carry this install's id. The
		// line itself is the failure message.
		assertTrue(request, request.contains("\"s\": \"true\"") && request.contains(Utils.getUniqueId(a)));

		// the stand-in refuses a malformed address and the app says so
		dialog = open(a, R.id.main_menu_get_windows, GetWindowsVersionDialog.class);
		((EditText) dialog.findViewById(R.id.email_input)).setText("no-address");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.run(() -> a.getString(R.string.email_sent_error).equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	@Test
	public void helpCenterOpensTheBrowser() throws Exception {
		MainActivity2 a = Host.start().get();
		shadowOf(a).clickMenuItem(R.id.main_menu_help_center);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// An ACTION_VIEW intent whose data is the help centre address is the request to open it in
		// a browser.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(a.getString(R.string.help_center_url), intent.getDataString());
	}

	@Test
	public void aboutDialogShowsItsText() throws Exception {
		MainActivity2 a = Host.start().get();
		AlertDialog dialog = open(a, R.id.main_menu_about, AboutDialog.class);
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.dialog_about_title), shadowOf(dialog).getTitle().toString());
		// The dialog's custom view is a plain TextView that holds the about text.
		TextView text = (TextView) shadowOf(dialog).getView();
		assertEquals(a.getString(R.string.about), text.getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After OK the fragment is removed, so its tag finds nothing.
		assertNull(a.getFragmentManager().findFragmentByTag(AboutDialog.class.getName()));
	}
}
