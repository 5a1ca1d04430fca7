/*
 * Builds a LicenseStatus from a semicolon-separated status reply and copies it through an Android
 * Parcel under Robolectric. The copy must keep the same toString, the allowed and used traffic,
 * and a licence type that reads "Flatrate" through the app's resources. A reply cut to three
 * fields must throw ArrayIndexOutOfBoundsException.
 */
package com.melvinia.onlineshield.communication.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: LicenseStatus parses a status reply as the backend sends it. */
@RunWith(RobolectricTestRunner.class)
public class LicenseStatusTest {

	@Test
	public void parsesTheStatusReply() {
		LicenseStatus status = new LicenseStatus("500;120;1500000000;1502592000;2;0;0cc175b9c0f1b6a831c399e269772661");
		Parcel parcel = Parcel.obtain();
		status.writeToParcel(parcel, 0);
		// CREATOR must read from position 0, where writeToParcel began. Without this rewind it
		// would start after the written data.
		parcel.setDataPosition(0);
		LicenseStatus copy = LicenseStatus.CREATOR.createFromParcel(parcel);
		assertEquals(status.toString(), copy.toString());
		assertEquals(500, copy.getAllowedTraffic());
		assertEquals(120, copy.getUsedTraffic());
		assertEquals("Flatrate", copy.getLicenseType(RuntimeEnvironment.getApplication().getResources()));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new LicenseStatus("500;120;1500000000"));
	}
}
