/*
 * Checks the billing plug-in. Each MainActivity call starts an AddonPlugin activity that binds the
 * billing object registered in setUp, does its work and reports to the Unity object AL_AddOn.
 * startAddonPlugin plays Android's part in starting that activity. Consumes run on another thread,
 * so tests that consume wait with waitForOwned. Messages are compared as one ordered list, so
 * their order is part of every check.
 */
package net.jalrera.mf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import jp.co.mitenex.pripri.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AddonPluginTest {
	Activity host;
	InAppBillingServiceStandIn billing;
	/**
	 * The app's package name, passed to purchaseData for each purchase.
	 */
	String pkg;

	@Before
	public void setUp() {
		host = TestHost.start();
		pkg = host.getPackageName();
		billing = new InAppBillingServiceStandIn(host);
		shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// As on Android, an unbound connection hears nothing more.
		shadowOf(host.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Starts the activity that MainActivity asked for, as Android would, and lets it bind. */
	ActivityController<AddonPlugin> startAddonPlugin() {
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals("net.jalrera.mf.AddonPlugin", started.getComponent().getClassName());
		ActivityController<AddonPlugin> controller =
				Robolectric.buildActivity(AddonPlugin.class, started).setup();
		// Idling runs the service connection callback, so the activity is bound before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Consumes run on their own thread and land on the main looper. */
	void waitForOwned(int count) throws InterruptedException {
		TestHost.idleUntil(() -> billing.getOwned().size() == count);
	}

	void assertMessages(String... expected) {
		assertEquals(Arrays.asList(expected), UnityPlayer.messages);
	}

	@Test
	public void paidBuyCompletes() {
		billing.setPaying(true);
		MainActivity.buy("gem");
		ActivityController<AddonPlugin> controller = startAddonPlugin();
		AddonPlugin plugin = controller.get();
		// The purchase screen is launched with request code 1001, which is the code
		// onActivityResult then receives.
		assertEquals(1001, shadowOf(plugin).getLastIntentSenderRequest().requestCode);
		plugin.onActivityResult(1001, Activity.RESULT_OK, billing.purchaseScreenResult(), null);
		controller.destroy();
		String data = billing.getOwned().get(0);
		assertTrue(data.contains("\"productId\":\"gem\""));
		// A paid buy reports the product and purchase data joined by &, then closes and ends; the
		// purchase stays owned.
		assertMessages("AL_AddOn.onComplete(gem&" + data + "&)", "AL_AddOn.onClose(gem)",
				"AL_AddOn.onEnd(requestCode )");
	}

	@Test
	public void unpaidBuyFails() {
		MainActivity.buy("gem");
		ActivityController<AddonPlugin> controller = startAddonPlugin();
		controller.get().onActivityResult(1001, Activity.RESULT_CANCELED,
				billing.purchaseScreenResult(), null);
		controller.destroy();
		assertMessages("AL_AddOn.onFailed(gem)", "AL_AddOn.onClose(gem)",
				"AL_AddOn.onEnd(requestCode )");
		// A cancelled screen reports failure and adds no purchase.
		assertTrue(billing.getOwned().isEmpty());
	}

	@Test
	public void buyOfOwnedItemIsRefused() {
		billing.addPurchase(billing.purchaseData(pkg, "gem", 0, "developerPayload"));
		MainActivity.buy("gem");
		ActivityController<AddonPlugin> controller = startAddonPlugin();
		// When the item is already owned, no purchase screen is launched and the activity finishes
		// at once with an error message.
		assertNull(shadowOf(controller.get()).getLastIntentSenderRequest());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		assertMessages("AL_AddOn.onFailed(gem)", "AL_AddOn.onClose(gem)",
				"AL_AddOn.onError(buy response failed)", "AL_AddOn.onEnd(requestCode )");
	}

	@Test
	public void checkReportsFirstPurchaseAndConsumesUnpurchased() throws Exception {
		String unpaid = billing.purchaseData(pkg, "a", 1, "");
		String first = billing.purchaseData(pkg, "b", 0, "");
		String second = billing.purchaseData(pkg, "c", 0, "");
		for (String data : new String[] {unpaid, "{not json", first, second}) {
			billing.addPurchase(data);
		}
		MainActivity.check();
		startAddonPlugin();
		waitForOwned(3);
		// The purchase made with 1 is consumed, while the malformed entry and both purchases made
		// with 0 are kept; only the first of those is reported through onComplete.
		assertEquals(Arrays.asList("{not json", first, second), billing.getOwned());
		assertMessages("AL_AddOn.onComplete(b&" + first + "&)",
				"AL_AddOn.OnTransactionCheckEnded()", "AL_AddOn.onClose()");
	}

	@Test
	public void finishConsumesFirstPurchaseAndUnpurchased() throws Exception {
		String kept = billing.purchaseData(pkg, "c", 0, "");
		billing.addPurchase(billing.purchaseData(pkg, "a", 0, ""));
		billing.addPurchase(billing.purchaseData(pkg, "b", 1, ""));
		billing.addPurchase(kept);
		MainActivity.finish("a");
		startAddonPlugin();
		// a is consumed as the named product and b as the purchase made with 1, so only c remains.
		waitForOwned(1);
		assertEquals(kept, billing.getOwned().get(0));
		assertMessages("AL_AddOn.onFinish()", "AL_AddOn.onClose(a)");
	}

	@Test
	public void finishAllConsumesEverything() throws Exception {
		billing.addPurchase(billing.purchaseData(pkg, "a", 0, ""));
		billing.addPurchase(billing.purchaseData(pkg, "b", 1, ""));
		MainActivity.finishAllTransaction();
		startAddonPlugin();
		// Every purchase is consumed whatever its third value, and only onClose is sent.
		waitForOwned(0);
		assertMessages("AL_AddOn.onClose()");
	}

	@Test
	public void checkendClosesWithoutBilling() {
		MainActivity.checkend();
		assertTrue(startAddonPlugin().get().isFinishing());
		// checkend neither binds nor unbinds.
		assertTrue(shadowOf(host.getApplication()).getBoundServiceConnections().isEmpty());
		assertTrue(shadowOf(host.getApplication()).getUnboundServiceConnections().isEmpty());
		assertMessages("AL_AddOn.onClose()");
	}

	@Test
	public void failedBindFailsTheBuy() {
		shadowOf(host.getApplication())
				.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		MainActivity.buy("gem");
		ActivityController<AddonPlugin> controller = startAddonPlugin();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		// When the bind fails, onClose comes before onFailed, unlike in the cancelled buy.
		assertMessages("AL_AddOn.onClose(gem)", "AL_AddOn.onFailed(gem)",
				"AL_AddOn.onError(bind failed)", "AL_AddOn.onEnd(requestCode )");
	}
}
