/*
 * Loads the bundled server_list.xml into ServerCountry before each test. GetServerAddress and
 * GetLicenceStatus replies are parsed directly through getResponse. PrepareConnection is run for
 * real, and the status of any PreparationException it throws becomes the result. The licence case
 * edits accounts.json for this install's id, so the backend serving those files must be reachable.
 */
package com.melvinia.onlineshield.communication.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.data.LicenceStatus;
import com.melvinia.onlineshield.communication.api.data.LicenceType;
import com.melvinia.onlineshield.communication.api.data.PreparationData.Status;
import com.melvinia.onlineshield.communication.api.data.PreparationException;
import com.melvinia.onlineshield.communication.api.data.ServerAddress;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/** The preparation's error statuses and the parsing of the server address and status replies. */
@RunWith(RobolectricTestRunner.class)
public class PrepareConnectionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void bundledCountries() {
		// Resets the country list each test, because preparationErrorStatuses replaces it; that
		// test also calls this in its finally block.
		ServerCountry.setCountryValues(app, Utils.getServerList(app, "server_list.xml"));
	}

	@Test
	public void serverAddressReply() {
		GetServerAddress api = new GetServerAddress(app, "1", ServerCountry.fromCode("DE"));
		// Colon-separated fields: address, port, a third field not checked here, and the country
		// code. The trailing newline is dropped, and without a fifth field the cipher is empty,
		// hence the trailing space.
		ServerAddress address = api.getResponse("10.0.0.1:1194:7:CH\n").data;
		assertEquals("10.0.0.1 1194 CH ", address.address + " " + address.port + " " + address.country.getCode() + " " + address.cipher);
		// A fifth field becomes the cipher.
		assertEquals("256", api.getResponse("10.0.0.1:1194:7:CH:256").data.cipher);
		assertTrue(api.getResponse("0").failed());					// the backend's refusal
		// A country code missing from ServerCountry fails the reply even though the other fields
		// parse.
		assertTrue(api.getResponse("10.0.0.1:1194:7:XX").failed());	// a country the app does not know
	}

	@Test
	public void statusReply() {
		GetLicenceStatus api = new GetLicenceStatus(app, "id");
		// Semicolon fields: quota, used, start, end, a type code where 2 gives FLATRATE, end of
		// premium, and checksum.
		LicenceStatus s = api.getResponse("500;20;100;200;2;300;abc\n").data;
		assertEquals("500 20 100 200 FLATRATE 300 abc",
				s.quota + " " + s.used + " " + s.startDate + " " + s.endDate + " " + s.type + " " + s.endPremium + " " + s.checksum);
		// A non-numeric quota becomes -1, while the remaining fields still parse.
		assertEquals(-1, api.getResponse("x;20;100;200;0;0;abc").data.quota);
		// A bare "0" gives NO_LICENCE rather than a failed reply.
		assertEquals(LicenceType.NO_LICENCE, api.getResponse("0").data.type);
	}

	@Test
	public void preparationErrorStatuses() throws Exception {
		// The same id the app's requests carry, so the accounts.json edit reaches this install's
		// account.
		String id = Utils.getUniqueId(app);
		// a country the app lists but the backend has no server for: getserver.php answers 0
		HashMap<String, String> countries = Utils.getServerList(app, "server_list.xml");
		// Added so that fromCode resolves XX while the backend has no server for it.
		countries.put("XX", "Nowhere");
		ServerCountry.setCountryValues(app, countries);
		try {
			// The refusal "0" from the server lookup surfaces from PrepareConnection as
			// NETWORK_ERROR.
			assertEquals(Status.NETWORK_ERROR, status(id, "XX"));
		} finally {
			// Restores the bundled list even when the assertion fails, so the later DE run can
			// resolve its country.
			bundledCountries();
		}
		unknownLicence(id);
		assertEquals(Status.INVALID_LICENCE, status(id, "DE"));
	}

	/**
	 * SUCCESS only when run completes without throwing.
	 */
	private Status status(String id, String country) {
		try {
			new PrepareConnection(app, id, ServerCountry.fromCode(country)).run();
			return Status.SUCCESS;
		} catch (PreparationException e) {
			return e.getStatus();
		}
	}

	/**
	 * Makes the stand-in hand out, for this request id only, a licence that createcert does not
	 * know: GetLicence strips line breaks from the licence, so "X\n" is sent as the unknown "X".
	 */
	public static void unknownLicence(String reqid) throws Exception {
		// Relative to the working directory, so the test must run from the project root.
		Path file = Paths.get("stubs/server/state/accounts.json");
		Path tmp = Paths.get("stubs/server/state/" + reqid + ".tmp");
		JSONObject accounts = new JSONObject(Files.readString(file));
		// Throws when the file has no entry for reqid, so the account must already exist; in
		// preparationErrorStatuses a preparation has already run with this id.
		JSONObject account = accounts.getJSONObject(reqid);
		account.put("licence", account.getString("licence") + "\n");
		// Written to a temporary file first, so the move below swaps in a complete file;
		// toString(1) indents by one space.
		Files.writeString(tmp, accounts.toString(1));
		// ATOMIC_MOVE keeps a concurrent reader from seeing a half-written file, and
		// REPLACE_EXISTING is needed because the target already exists.
		Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}
}
