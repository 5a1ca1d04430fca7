/*
 * Tests buying, entering and showing the serial number, the traffic quota and consuming purchases
 * in MainActivity2. It runs against the local licence server, whose data and request log live
 * under stubs/server/state, and a Store that tests set up to own or pay for products. account()
 * edits this install's entry in accounts.json, then pauses and resumes the activity so that the
 * app fetches its new status. log() and extensions() read the server's log to see which calls
 * reached it. The state machine's state is read by reflection. Store.clear() and Host.stop() run
 * after each test so that owned products do not carry over.
 */
package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branorix.billing.util.Store;
import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.api.data.LicenceType;
import com.melvinia.onlineshield.ui.dialogs.LimitExceededDialog;
import com.melvinia.onlineshield.ui.dialogs.PurchaseDialog;
import com.melvinia.onlineshield.ui.dialogs.SerialNumberDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import de.blinkt.openvpn.core.VpnStatus;

/** Jobs 7, 8, 9, 13 and 17: buying, serial input and display, the traffic limit, consuming. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	/**
	 * Directory shared with the server: accounts.json and server.log live here.
	 */
	private static final Path STATE = Paths.get("stubs/server/state");
	private ActivityController<MainActivity2> controller;
	private MainActivity2 a;

	@After
	public void tearDown() {
		Store.clear();
		Host.stop();
	}

	@Test
	public void buyListsCatalogueAndEndsUnpaidUnlessTheStorePays() throws Exception {
		start();
		a.findViewById(R.id.purchase_button).performClick();
		ListView list = purchaseList();
		// Each row is title, description and price, in the order the catalogue lists them.
		String[][] rows = {{"Monthly subscription", "Unlimited protected traffic, renewed every month.", "4,99 €"},
				{"Upgrade to flatrate", "Unlimited protected traffic for one year.", "39,99 €"}};
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], text(row, R.id.item_title));
			assertEquals(rows[i][1], text(row, R.id.item_desc));
			assertEquals(rows[i][2], text(row, R.id.item_price));
		}
		// Clicking the first row with nothing paid must send no extension and leave the licence
		// FREE.
		list.performItemClick(null, 0, 0);
		// A condition that never holds makes this a plain 300 ms wait.
		Host.run(() -> false, 300);
		assertEquals(0, extensions());
		assertEquals(LicenceType.FREE, a.mLicenseStatus.type);

		// paid from test code alone: the token goes to the licence server, which refuses
		String token = UUID.randomUUID().toString();
		// Only the yearly product is paid, and row 1, the yearly upgrade, is clicked. The paid
		// token then goes to the licence server.
		Store.pay(MainActivity2.YEAR_FLATRATE_UPGRADE_SKU, token);
		shadowOf(a).clickMenuItem(R.id.main_menu_buy_item);
		purchaseList().performItemClick(null, 1, 1);
		assertTrue(Host.run(() -> a.getString(R.string.invalid_serial_number).equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The extension call carries the store token as g and this install's id as r.
		assertTrue(log().stream().anyMatch(l -> l.contains("/android/extend/?") && l.contains("g=" + token)
				&& l.contains("r=" + Utils.getUniqueId(a))));
	}

	@Test
	public void serialInputSendsAndStoresTheSerial() throws Exception {
		start();
		// The stored serial must prefill the field when the dialog opens.
		a.mPrefs.setSerialNumber("1111-2222-3333");
		EditText field = serialField();
		assertEquals("1111-2222-3333", field.getText().toString());
		field.setText("4444-5555-6666");
		ok(SerialNumberDialog.class);
		// Exactly one toast after one OK: the server refuses the serial.
		assertTrue(Host.run(() -> ShadowToast.shownToastCount() == 1, 20000));
		assertEquals(a.getString(R.string.invalid_serial_number), ShadowToast.getTextOfLatestToast());
		// The typed serial is stored even though the server refused it.
		assertEquals("4444-5555-6666", a.mPrefs.getSerialNumber());
		assertTrue(log().stream().anyMatch(l -> l.contains("r=" + Utils.getUniqueId(a)) && l.contains("s=4444-5555-6666")));

		field = serialField();	// an empty field goes the same way
		assertEquals("4444-5555-6666", field.getText().toString());
		field.setText("");
		ok(SerialNumberDialog.class);
		assertTrue(Host.run(() -> ShadowToast.shownToastCount() == 2, 20000));
		assertEquals(a.getString(R.string.invalid_serial_number), ShadowToast.getTextOfLatestToast());
		assertEquals("", a.mPrefs.getSerialNumber());
		// Two extension calls are logged for this install, one per OK, the empty serial included.
		assertEquals(2, extensions());
	}

	@Test
	public void serialNumberShowsForFlatrateOnly() throws Exception {
		start();
		// With a FREE licence there is no serial number menu item.
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.main_menu_serial_number));
		// 2 is the server's type number for FLATRATE, as LicenceTypeTest checks.
		account("type", 2);
		assertTrue(Host.run(() -> a.mLicenseStatus.type == LicenceType.FLATRATE, 20000));
		assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.main_menu_serial_number));
		// With a flatrate licence the buy item is gone.
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.main_menu_buy_item));
		shadowOf(a).clickMenuItem(R.id.main_menu_serial_number);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		// The shown serial is the app's licence number.
		assertEquals(a.mLicenseNumber, ((TextView) shown.findViewById(R.id.serial_text)).getText().toString());
	}

	@Test
	public void usedUpQuotaStopsVpnAndRefusesToConnect() throws Exception {
		start();
		shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection);
		Host.grantVpn(a);
		assertTrue(Host.run(() -> state().equals("connected"), 20000));

		// Marks 500 of this account's traffic as used on the server, which the asserts below
		// require to be the whole quota.
		account("used", 500);
		assertTrue(Host.run(() -> dialog(LimitExceededDialog.class) != null, 20000));
		// The state machine moves to "limit_exceeded", and the VPN's last state is a stop.
		assertEquals("limit_exceeded", state());
		List<String> vpnLog = VpnStatus.getStateLog();
		assertEquals("NOPROCESS: stopped", vpnLog.get(vpnLog.size() - 1));
		assertEquals("0MB left", text(a.findViewById(R.id.traffic_view), R.id.trafficStaticText));
		// The percentage text keeps a trailing space.
		assertEquals("0% ", text(a.findViewById(R.id.traffic_view), R.id.trafficLeftPercentage));

		// connecting is refused, the limit dialog comes again
		shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection);
		Host.run(() -> false, 300);
		assertEquals("limit_exceeded", state());
		// No new VPN state is logged, so no connect was started.
		assertEquals(vpnLog.size(), VpnStatus.getStateLog().size());

		// Buy in the limit dialog: the store answers unpaid, so the limit stays
		ok(LimitExceededDialog.class);
		purchaseList().performItemClick(null, 0, 0);
		Host.run(() -> false, 300);
		assertEquals("limit_exceeded", state());
	}

	@Test
	public void consumeConsumesWhatTheStoreOwns() throws Exception {
		start();
		a.findViewById(R.id.consume_product).performClick();
		Host.run(() -> false, 300);
		// With nothing owned, consuming shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());

		Store.own(MainActivity2.MONTH_FLATRATE_UPGRADE_SKU, "t1");
		Store.own(MainActivity2.YEAR_FLATRATE_UPGRADE_SKU, "t2");
		a.findViewById(R.id.consume_product).performClick();
		// Both owned products must be consumed, bringing Store.owned() to 0 within 5 s.
		assertTrue(Host.run(() -> Store.owned() == 0, 5000));
	}

	/** Starts the app and waits for its licence, its status and the store's first answer. */
	private void start() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		controller = Host.start();
		a = controller.get();
		// Both the licence number and the status must be set, because the tests read
		// mLicenseStatus.type right away.
		assertTrue(Host.run(() -> a.mLicenseNumber != null && a.mLicenseStatus != null, 20000));
	}

	private DialogFragment dialog(Class<?> type) {
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(type.getName());
	}

	private ListView purchaseList() throws Exception {
		// A DialogFragment can be attached before its dialog exists, so both checks are needed
		// before findViewById.
		assertTrue(Host.run(() -> dialog(PurchaseDialog.class) != null && dialog(PurchaseDialog.class).getDialog() != null, 5000));
		return dialog(PurchaseDialog.class).getDialog().findViewById(R.id.listView);
	}

	private EditText serialField() throws Exception {
		shadowOf(a).clickMenuItem(R.id.main_menu_serial_input);
		assertTrue(Host.run(() -> dialog(SerialNumberDialog.class) != null && dialog(SerialNumberDialog.class).getDialog() != null, 5000));
		return dialog(SerialNumberDialog.class).getDialog().findViewById(R.id.dialog_serial_number);
	}

	private void ok(Class<?> type) {
		// The fragment under the tag must be exactly this class, not a subclass or another type.
		assertEquals(type, dialog(type).getClass());
		((AlertDialog) dialog(type).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private String state() {
		try {
			Field fsm = MainActivity2.class.getDeclaredField("mFsm");
			fsm.setAccessible(true);
			// Reflection failures become an AssertionError, so the caller fails the test without
			// declaring a checked exception.
			return ((com.melvinia.onlineshield.statemachine.StateMachine) fsm.get(a)).getCurrentState();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Edits this install's account in the stand-in's data, then lets the app ask for its status. */
	private void account(String key, int value) throws Exception {
		Path file = STATE.resolve("accounts.json");
		JSONObject accounts = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		// getJSONObject throws JSONException if this install has no account in the file yet.
		accounts.getJSONObject(Utils.getUniqueId(a)).put(key, value);
		// The temp file is created in the same directory, so ATOMIC_MOVE stays on one file store
		// and the server cannot read a half-written accounts.json.
		Path tmp = Files.createTempFile(STATE, "accounts", ".tmp");
		// toString(1) writes the JSON indented by one space.
		Files.write(tmp, accounts.toString(1).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		controller.pause().resume();	// onResume asks for the status
	}

	private List<String> log() throws Exception {
		return Files.readAllLines(STATE.resolve("server.log"));
	}

	private long extensions() throws Exception {
		String id = "r=" + Utils.getUniqueId(a);
		// Counts only this install's extension calls, matched by the path and its "r=" id.
		return log().stream().filter(l -> l.contains("/android/extend/?") && l.contains(id)).count();
	}
}
