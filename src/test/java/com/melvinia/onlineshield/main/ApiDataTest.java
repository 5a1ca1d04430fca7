/*
 * Calls ApiData.onRequestFinished directly with hand-made answers to a licence extension request,
 * so the network is not involved, and checks how each answer is read. A "0;" reply with a known
 * reason shows the matching string as a toast. Any other reply shows the purchase-success text on
 * the radar and starts a new licence status request. Each answer is a Bundle that holds the reply
 * under the extension response key, as answer() builds it.
 */
package com.melvinia.onlineshield.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.melvinia.onlineshield.Host;
import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.communication.RequestFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** ApiData's reading of the licence server's answers to an extension. */
@RunWith(RobolectricTestRunner.class)
public class ApiDataTest {

	/** The user leaves the app. */
	@After
	public void leave() {
		Host.stop();
	}

	@Test
	public void extensionAnswers() throws Exception {
		Host.wifi("127.0.0.1", 0xf0ffffff);
		MainActivity2 a = Host.start().get();
		ApiData api = new ApiData(a);
		Request extend = RequestFactory.extendLicense("id", "1234-5678-9012", null, "1111-2222-3333", null);
		// Each row pairs a refusal reply with the string resource that must then be the latest
		// toast.
		Object[][] refusals = {{"0;activation limit reached", R.string.device_limit_reached},
				{"0;main account expired", R.string.main_account_expired}, {"0;serial does not exist", R.string.invalid_serial_number}};
		for (Object[] refusal : refusals) {
			api.onRequestFinished(extend, answer((String) refusal[0]));
			assertEquals(a.getString((Integer) refusal[1]), ShadowToast.getTextOfLatestToast());
		}

		// any other answer is an extension: the radar says so and the status is asked again
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		api.onRequestFinished(extend, answer("1"));
		// Idling the main looper runs UI work posted by the handler before the text view and the
		// toast count are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each of the three refusals left one toast, so a count of three means the "1" answer
		// added none.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(a.getString(R.string.purchase_processing_success), ((TextView) a.findViewById(R.id.protected_text)).getText().toString());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RequestFactory.REQUEST_TYPE_GET_LICENSE_STATUS,
				((Request) next.getParcelableExtra(RequestManager.EXTRA_REQUEST)).getRequestType());
	}

	private static Bundle answer(String body) {
		Bundle b = new Bundle();
		b.putString("com.sos.server.extend.license.response", body);
		return b;
	}
}
