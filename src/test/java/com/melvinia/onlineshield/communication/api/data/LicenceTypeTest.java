/*
 * Checks that LicenceType.fromStatus maps the status strings "0" to "3" onto FREE, LIMITED,
 * FLATRATE and PREMIUM_FLATRATE, in that order, and that "-1", "4" and "x" each throw
 * IllegalArgumentException.
 */
package com.melvinia.onlineshield.communication.api.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LicenceTypeTest {

	@Test
	public void fromStatusTakesTheServersTypeNumbers() {
		assertEquals(LicenceType.FREE, LicenceType.fromStatus("0"));
		assertEquals(LicenceType.LIMITED, LicenceType.fromStatus("1"));
		assertEquals(LicenceType.FLATRATE, LicenceType.fromStatus("2"));
		assertEquals(LicenceType.PREMIUM_FLATRATE, LicenceType.fromStatus("3"));
		for (String status : new String[] {"-1", "4", "x"})
			assertThrows(IllegalArgumentException.class, () -> LicenceType.fromStatus(status));
	}
}
