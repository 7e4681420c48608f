/*
 * Runs the licence check under Robolectric, where it is refused, and checks the error dialog it
 * shows.
 */
package com.prilatia.dummy;

import static jp.co.mitenex.pripri.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.vending.licensing.LicenseChecker;

import jp.co.mitenex.pripri.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidMarketLicenseCheckTest {

	@Test
	public void refusedCheckShowsTheErrorDialog() throws Exception {
		AndroidMarketLicenseCheck check = AndroidMarketLicenseCheck.getInstance();
		check.onCreate(TestHost.start());
		// The result arrives asynchronously, so the looper runs until a dialog exists.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error: Android Market License", shadowOf(dialog).getTitle().toString());
		// The message carries the NOT_LICENSED reason code.
		assertEquals("This application is not licensed (reason " + LicenseChecker.NOT_LICENSED + ").",
				shadowOf(dialog).getMessage().toString());
		check.onDestroy();
	}
}
