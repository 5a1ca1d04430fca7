/*
 * Drives MainActivity2's connect and disconnect under Robolectric against the local server under
 * stubs/server. The paths covered are the menu, a radar tap, a refused VPN permission, a closed
 * VPN port, a failing certificate preparation and a change of server country. A last test feeds
 * CommunicationService directly to create and fetch a certificate. The helpers pump the main
 * looper in 100 ms steps inside Host.run and record every Request sent to a service into requests,
 * which asked and failedAfterThreeTries search. Connection state is read from the UI: the shield
 * drawable, the status texts and which menu items exist.
 */
package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.PKIFiles;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.Utils;
import com.melvinia.onlineshield.communication.CommunicationService;
import com.melvinia.onlineshield.communication.RequestFactory;
import com.melvinia.onlineshield.communication.ServerCountry;
import com.melvinia.onlineshield.communication.api.GetLicence;
import com.melvinia.onlineshield.communication.api.PrepareConnectionTest;
import com.melvinia.onlineshield.preferences.AppPreferences;
import com.melvinia.onlineshield.ui.dialogs.GetWindowsVersionDialog;
import com.melvinia.onlineshield.ui.dialogs.ServerSelectionDialog;
import com.melvinia.onlineshield.ui.view.RadarAnimatedView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/** Jobs 2, 3 and 4 (connect, disconnect, server location) and the certificate helpers of job 19. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(). Every test except the certificate test calls start() first.
	 */
	private MainActivity2 a;
	/** The requests the app sent to CommunicationService. */
	private final List<Request> requests = new ArrayList<>();

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void menuConnectsAndDisconnects() throws Exception {
		start();
		assertTrue(shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection));
		// the VPN permission is asked first; granted, the preparation starts
		Host.grantVpn(a);
		connected("Germany");
		assertTrue(text(R.id.protected_text).endsWith(" is protected"));
		// the profile is built from the stand-in's certificate and server
		VpnProfile profile = ProfileManager.getInstance(a).getProfileByName("sos");
		// The profile targets port 1194, the same port that open() probes in the closed-port test.
		assertEquals("127.0.0.1:1194", profile.mServerName + ":" + profile.mServerPort);
		// The client certificate is stored inline: the "[[INLINE]]" prefix sits directly before
		// the PEM text.
		assertTrue(profile.mClientCertFilename.startsWith("[[INLINE]]-----BEGIN CERTIFICATE-----"));
		assertTrue(profile.mExpectTLSCert);	// the server's certificate must be a TLS server's
		assertNotNull(windowsDialog());
		// connecting was shown twice (menu, then permission); once connected the dome stops flickering
		run(() -> false, 1500);
		// The paint field is private and is read by name, so renaming it fails here only at run
		// time. An alpha of 255 is full opacity.
		Field dome = RadarAnimatedView.class.getDeclaredField("mDomeDrawingPaint");
		dome.setAccessible(true);
		assertEquals(255, ((Paint) dome.get(a.findViewById(R.id.radar))).getAlpha());

		// Cleared so that asked() below sees only the requests sent after the disconnect.
		requests.clear();
		assertTrue(shadowOf(a).clickMenuItem(R.id.main_menu_close_protection));
		idle();
		assertTrue(menu(R.id.main_menu_activate_protection));
		List<String> log = VpnStatus.getStateLog();
		assertEquals("NOPROCESS: stopped", log.get(log.size() - 1));
		// Once disconnected, the app asks for its public IP again.
		assertTrue(run(() -> asked(RequestFactory.REQUEST_TYPE_GET_MY_IP, null)));
	}

	@Test
	public void radarTapConnectsAndDisconnects() throws Exception {
		start();
		tapRadar();
		Host.grantVpn(a);
		connected("Germany");
		windowsDialog().dismiss();
		// The second tap disconnects, and idle() waits for the red shield and the "not protected"
		// text.
		tapRadar();
		idle();
		// a second connect, permission already granted, shows no Windows dialog again
		tapRadar();
		connected("Germany");
		assertNull(windowsDialog());
	}

	@Test
	public void refusedPermissionLeadsBackToIdle() throws Exception {
		start();
		// The state log's length before the attempt: a refused permission must add no VPN state at
		// all.
		int log = VpnStatus.getStateLog().size();
		assertTrue(shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection));
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		// A cancelled result from the permission activity stands for the user refusing.
		shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
		idle();
		// Half a second more of looper time gives any stray preparation request the chance to show
		// up before the test asserts that none did.
		run(() -> false, 500);
		assertFalse(asked(RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION, null));
		assertEquals(log, VpnStatus.getStateLog().size());
	}

	@Test
	public void closedVpnPortFailsAfterThreeTries() throws Exception {
		start();
		// Under Android's VpnService.prepare contract, null means no permission activity is
		// needed, so connecting goes straight to preparation.
		ShadowVpnService.setPrepareResult(null);	// the VPN permission was granted before
		Path closed = Paths.get("stubs/server/state/vpn_closed");
		int log = VpnStatus.getStateLog().size();
		// Files.createFile fails if the file already exists, so only one test at a time can hold
		// the marker. After 200 retries 100 ms apart, about 20 s, the exception is rethrown.
		for (int i = 0; ; i++)	// the file is global: wait while another test holds it
			try {
				Files.createFile(closed);
				break;
			} catch (FileAlreadyExistsException e) {
				if (i == 200)
					throw e;
				Thread.sleep(100);
			}
		try {
			while (open())
				Thread.sleep(50);
			assertTrue(shadowOf(a).clickMenuItem(R.id.main_menu_activate_protection));
			assertTrue(run(() -> timeoutToast()));
		} finally {
			Files.delete(closed);
		}
		failedAfterThreeTries();
		List<String> tries = VpnStatus.getStateLog().subList(log, VpnStatus.getStateLog().size());
		// Each try logs one CONNECTING state, so three tries give three entries in the slice that
		// starts before the click.
		assertEquals(3, tries.stream().filter(s -> s.equals("CONNECTING")).count());
		// back in idle, a tap connects
		tapRadar();
		connected("Germany");
	}

	@Test
	public void preparationErrorFailsAfterThreeTries() throws Exception {
		start();
		ShadowVpnService.setPrepareResult(null);	// the VPN permission was granted before
		// the backend now hands out a licence that it does not know: createcert answers 0
		PrepareConnectionTest.unknownLicence(Utils.getUniqueId(a));
		int log = VpnStatus.getStateLog().size();
		tapRadar();
		assertTrue(run(() -> timeoutToast()));
		failedAfterThreeTries();
		// Preparation fails before any VPN process starts, so the state log gains no entry.
		assertEquals(log, VpnStatus.getStateLog().size());
	}

	@Test
	public void serverLocationReconnectsToTheChosenCountry() throws Exception {
		start();
		ShadowVpnService.setPrepareResult(null);	// the VPN permission was granted before
		tapRadar();
		connected("Germany");
		windowsDialog().dismiss();

		assertTrue(shadowOf(a).clickMenuItem(R.id.main_menu_location_of_shield_server));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getFragmentManager()
				.findFragmentByTag(ServerSelectionDialog.class.getName())).getDialog();
		List<CharSequence> names = List.of(shadowOf(dialog).getItems());
		// Six countries, the count that start() waits for from ServerCountry.
		assertEquals(6, names.size());
		// The checked row is the current country: Germany after the first connect.
		assertEquals("Germany", names.get(dialog.getListView().getCheckedItemPosition()));
		requests.clear();
		int log = VpnStatus.getStateLog().size();
		shadowOf(dialog).clickOnItem(names.indexOf("Netherlands"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The choice is stored in AppPreferences under the country code "NL".
		assertEquals("NL", new AppPreferences(a).getServerCountry().getCode());
		connected("Netherlands");
		List<String> states = VpnStatus.getStateLog().subList(log, VpnStatus.getStateLog().size());
		// indexOf finds the first occurrence in the slice taken after the choice, so the old
		// tunnel's stop must come before the first new CONNECTED entry.
		assertTrue(states.indexOf("NOPROCESS: stopped") < states.indexOf("CONNECTED: 127.0.0.1"));
		// Both the address request and the preparation request must carry "NL" as their
		// "com.sos.server.country" extra.
		assertTrue(asked(RequestFactory.REQUEST_TYPE_GET_SERVER_ADDRESS, "NL"));
		assertTrue(asked(RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION, "NL"));
	}

	@Test
	public void certificateIsCreatedFetchedAndReadByPKIFiles() throws Exception {
		// Fetches a licence for this install's id straight through GetLicence. Its data is the
		// licence number used for creating and fetching the certificate.
		String licence = new GetLicence(app, Utils.getUniqueId(app)).run().data;
		Map<Integer, Bundle> results = new HashMap<>();
		List<String> errors = new ArrayList<>();
		// Results are kept by request type, and each error becomes a "kind type" string, so a
		// single list comparison checks every error.
		RequestManager.RequestListener listener = new RequestManager.RequestListener() {
			public void onRequestFinished(Request r, Bundle b) { results.put(r.getRequestType(), b); }
			public void onRequestConnectionError(Request r, int code) { errors.add("connection " + r.getRequestType()); }
			public void onRequestDataError(Request r) { errors.add("data " + r.getRequestType()); }
			public void onRequestCustomError(Request r, Bundle b) { errors.add("custom " + r.getRequestType()); }
		};
		RequestManager manager = new RequestManager(app, CommunicationService.class);
		// no certificate for a licence that has none: an error, not a result without files
		manager.execute(RequestFactory.getCertificate("0000-0000-0000"), listener);
		manager.execute(RequestFactory.createCertificate(licence), listener);
		manager.execute(RequestFactory.getCertificate(licence), listener);
		// The execute calls only queued started-service Intents. Each one is handed to
		// onStartCommand of a service that Robolectric set up, since nothing else delivers them
		// here.
		CommunicationService service = Robolectric.setupService(CommunicationService.class);
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			service.onStartCommand(i, 0, 1);
		long end = System.currentTimeMillis() + 20000;
		// Waits up to 20 s for both successful results, idling the main looper so that listener
		// callbacks posted there can run.
		while (results.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The unknown licence's fetch is reported as a connection error, and it is the only error.
		assertEquals(List.of("connection " + RequestFactory.REQUEST_TYPE_GET_CERT), errors);
		assertEquals("1", results.get(RequestFactory.REQUEST_TYPE_CREATE_CERT).getString("com.sos.cert.create.response"));
		Bundle files = results.get(RequestFactory.REQUEST_TYPE_GET_CERT);
		PKIFiles pki = new PKIFiles(files.getString("com.sos.server.cert.location"),
				files.getString("com.sos.client.cert.location"), files.getString("com.sos.client.key.location"));
		assertTrue(pki.isValid());
		// The client key file is written to the app's private "steganossos" directory.
		assertEquals(app.getDir("steganossos", 0), new File(files.getString("com.sos.client.key.location")).getParentFile());
		// PKIFiles returns file contents equal to the server's CA file and to the certificate
		// stored under this licence.
		assertEquals(Files.readString(Paths.get("stubs/server/state/ca.crt")), pki.getCaCert());
		assertEquals(Files.readString(Paths.get("stubs/server/state/certs/" + licence + ".crt")), pki.getClientCert());
		assertTrue(pki.getClientKey().contains("PRIVATE KEY"));
	}

	/**
	 * Starts the app on wifi and waits for the start-up requests and the radar's in-animation. (The
	 * wifi's name is not checked: a test before that left its activity resumed keeps the static
	 * RadarFragment.searchedForHosts set, and the name is then not taken.)
	 */
	private void start() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		a = Host.start().get();
		// The app counts as started once it has a licence number, all six server countries and a
		// non-empty subtext.
		assertTrue(run(() -> a.mLicenseNumber != null && ServerCountry.getCountryValues().size() == 6
				&& text(R.id.protect_subtext).length() > 0));
		// Two seconds of looper time covers the radar's in-animation. The shield must then be red,
		// the unconnected look.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(R.drawable.red, shield());
	}

	/** Runs the host until done, noting the requests; lets the app's 1 s retries run. */
	private boolean run(BooleanSupplier done) throws InterruptedException {
		return run(done, 20000);
	}

	private boolean run(BooleanSupplier done, long millis) throws InterruptedException {
		// note() runs before and after each looper step, so requests started by a step are
		// recorded even when the condition ends the wait right after it.
		note();
		return Host.run(() -> {
			note();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			note();
			return done.getAsBoolean();
		}, millis);
	}

	private void note() {
		// getAllStartedServices lists every service Intent started so far, so the same Request
		// comes back on each call. contains(), which uses equals, skips those already recorded.
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			Request r = i.getParcelableExtra(RequestManager.EXTRA_REQUEST);
			// Service Intents without a request extra give null and are skipped.
			if (r != null && !requests.contains(r))
				requests.add(r);
		}
	}

	private boolean asked(int type, String country) {
		note();
		// A null country matches any request of the type. Otherwise the request's country extra
		// must equal it.
		return requests.stream().anyMatch(r -> r.getRequestType() == type
				&& (country == null || country.equals(r.getString("com.sos.server.country"))));
	}

	private void connected(String country) throws InterruptedException {
		assertTrue(run(() -> menu(R.id.main_menu_close_protection)
				&& text(R.id.protect_subtext).equals("Your IP: 127.0.0.1 (" + country + ")")));
		assertEquals(R.drawable.green, shield());
	}

	private void idle() throws InterruptedException {
		assertTrue(run(() -> shield() == R.drawable.red && text(R.id.protected_text).endsWith(" is not protected")));
	}

	/** Idle after three preparations, and no fourth try follows. */
	private void failedAfterThreeTries() throws InterruptedException {
		idle();
		// Waits 1.5 s, longer than the app's 1 s retry, so a fourth preparation request would be
		// recorded before counting. requests is not cleared in these tests, so every preparation
		// since start() counts.
		run(() -> false, 1500);
		assertEquals(3, requests.stream().filter(r -> r.getRequestType() == RequestFactory.REQUEST_TYPE_PREPARE_CONNECTION).count());
	}

	private boolean menu(int id) {
		return shadowOf(a).getOptionsMenu().findItem(id) != null;
	}

	private int shield() {
		// Compares by the resource id that the shield's drawable was created from, such as
		// R.drawable.red or R.drawable.green.
		return shadowOf(((ImageView) a.findViewById(R.id.shield_image)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void tapRadar() {
		// Calls the fragment's click handler directly with the radar view instead of performing a
		// click on it.
		a.mRadarFragment.onClick(a.findViewById(R.id.radar));
	}

	private DialogFragment windowsDialog() {
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(GetWindowsVersionDialog.class.getName());
	}

	private boolean timeoutToast() {
		return a.getString(R.string.connection_timeout).equals(ShadowToast.getTextOfLatestToast());
	}

	private static boolean open() {
		// Any exception, a refused connection included, counts as closed. try-with-resources
		// closes the probe socket at once.
		try (Socket s = new Socket("127.0.0.1", 1194)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
