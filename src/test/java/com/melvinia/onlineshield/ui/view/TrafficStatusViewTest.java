/*
 * Feeds used and total megabytes to TrafficStatusView through updateTrafficInfo and reads its text
 * and colours, from just above the warning line down to an overspent account.
 */
package com.melvinia.onlineshield.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.melvinia.onlineshield.R;
import com.melvinia.onlineshield.exceptions.VPNOutOfCapacityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The traffic view's warning at 20 % left and its cut-off when nothing is left. */
@RunWith(RobolectricTestRunner.class)
public class TrafficStatusViewTest {

	@Test
	public void warnsAtTwentyPercentAndCutsOffAtNone() throws Throwable {
		Activity a = Robolectric.setupActivity(Activity.class);
		TrafficStatusView view = new TrafficStatusView(a, null);
		a.setContentView(view);
		int red = a.getColor(R.color.bottom_red);

		// 399 of 500 used leaves 101 MB, just over 20 %: shown as 21 % and not red.
		view.updateTrafficInfo(a, 399, 500, null);
		assertEquals("21% ", view.trafficLeftPercentage.getText().toString());
		assertNotEquals(red, view.trafficStatic.getCurrentTextColor());
		// 400 of 500 used leaves exactly 100 MB, which is 20 %, and the percentage turns red.
		view.updateTrafficInfo(a, 400, 500, null);
		assertEquals("100MB left", view.trafficStatic.getText().toString());
		assertEquals(red, view.trafficLeftPercentage.getCurrentTextColor());
		view.updateTrafficInfo(a, 499, 500, null);	// 1 % left still runs
		view.updateTrafficInfo(a, 0, -1, "1.1.2030");	// unlimited never cuts off

		// overspent: shown as none left, and kept for the next start
		assertThrows(VPNOutOfCapacityException.class, () -> view.updateTrafficInfo(a, 520, 500, null));
		assertEquals("0MB left", view.trafficStatic.getText().toString());
		assertEquals("0% ", view.trafficLeftPercentage.getText().toString());
		// A fresh view shows 0MB left without any update call, so the overspent figure outlives
		// the view that received it.
		assertEquals("0MB left", new TrafficStatusView(a, null).trafficStatic.getText().toString());
	}
}
