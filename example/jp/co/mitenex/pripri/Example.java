/*
 * Drives each plug-in in turn under Robolectric the way a game's scripts would, so the messages
 * UnityPlayer prints show one whole session, from the licence dialog through fades, popups and the
 * WebView to the billing calls. One activity from TestHost.start is Unity's current activity
 * throughout, one billing object answers the billing bind, and one PageServer serves every page.
 * Steps that finish asynchronously are followed by idleUntil, so the next step sees their views
 * and messages.
 */
package jp.co.mitenex.pripri;

import static jp.co.mitenex.pripri.TestHost.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.prilatia.dummy.AndroidMarketLicenseCheck;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.Collections;

import net.al.unityPlugin.BlackFade;
import net.al.unityPlugin.FadeWait;
import net.al.unityPlugin.LayoutManager;
import net.al.unityPlugin.Popup;
import net.al.unityPlugin.SceneChange;
import net.jalrera.mf.AddonPlugin;
import net.jalrera.mf.MainActivity;
import net.talveren.unitywebview.WebViewPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does Unity's part, as a game's scripts would, under Robolectric (Android's stand-in here):
 * mvn -Pexample test. UnityPlayer prints every message the plug-ins send, in order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
	/**
	 * Nine comma-separated fields with a trailing comma, so the popup calls can append a message
	 * or URL as the tenth field.
	 */
	static final String PATHS = "header,footer,center,header,footer,center,title,ok,cancel,";

	@Test
	public void run() throws Exception {
		Activity game = TestHost.start();
		InAppBillingServiceStandIn billing = new InAppBillingServiceStandIn(game);
		// Binds to this component are answered with the billing object, so every purchase and
		// consume made by AddonPlugin lands in it.
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// As on Android, an unbound connection hears nothing more.
		shadowOf(game.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		PageServer server = new PageServer();
		String page = server.url("/news");

		AndroidMarketLicenseCheck.getInstance().onCreate(game);
		// The licence check answers asynchronously and shows its dialog later, so the looper runs
		// until a dialog exists.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		System.out.println("Licence dialog: "
				+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		AndroidMarketLicenseCheck.getInstance().onDestroy();

		new BlackFade().setVisible(true);
		FadeWait wait = new FadeWait();
		wait.begin();
		wait.end();
		SceneChange scene = new SceneChange();
		// init must come first, because fadeOut before init adds no view; the wait lasts until the
		// fade-out callback reaches Unity.
		scene.init(1.0f, new float[] {0, 0, 0});
		scene.setCallBack("Scene", "onFadeInEnd", "onFadeOutEnd");
		scene.fadeOut(300);
		idleUntil(() -> !TestHost.messages("onFadeOutEnd").isEmpty());

		Popup popup = newPopup();
		popup.init("Popup", 1.0f);
		popup.createPopup(PATHS + "Welcome back!", 800);
		// View id 1 is the popup's first button, and clicking it sends onButtonDown(0) to the
		// Popup object.
		LayoutManager.getInstance().getPopupRoot().findViewById(1).performClick();
		popup.destroy();

		Popup news = newPopup();
		news.init("News", 1.0f);
		// Empties the cancel field and puts the page URL last; the popup sends the pid query key
		// to the server as a request header rather than in the URL.
		news.createWebPopup(PATHS.replace("cancel,", "," + page + "?pid=7&page=1"), 800);
		tapLink(findWebView(LayoutManager.getInstance().getPopupRoot()), false);

		WebViewPlugin web = new WebViewPlugin();
		web.Init();
		web.LoadURL(page, Collections.singletonMap("appver", "1"));
		ViewGroup content = game.findViewById(android.R.id.content);
		// Init appends its WebView to the content view, so it is the last child.
		tapLink((WebView) content.getChildAt(content.getChildCount() - 1), true);

		MainActivity.check();
		startAddonPlugin(game);
		MainActivity.buy("extra_stage");
		ActivityController<AddonPlugin> buy = startAddonPlugin(game);
		// A cancelled purchase screen makes the buy fail; destroying the activity then sends the
		// closing messages.
		buy.get().onActivityResult(1001, Activity.RESULT_CANCELED, billing.purchaseScreenResult(), null);
		buy.destroy();
		MainActivity.finishAllTransaction();
		startAddonPlugin(game);
		server.stop();
	}

	/** Unity makes a Popup through JNI, which passes by its package-private constructor. */
	static Popup newPopup() throws Exception {
		Constructor<Popup> constructor = Popup.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** Waits for the page, then taps its native link as the WebView would. */
	static void tapLink(WebView webView, boolean pageData) throws Exception {
		ShadowWebView shadow = shadowOf(webView);
		// Pages arrive after a background fetch, so this polls for the right kind of load.
		// onPageFinished goes first because WebViewPlugin's client reports links only after it.
		idleUntil(() -> (pageData ? shadow.getLastLoadDataWithBaseURL() : shadow.getLastLoadedUrl()) != null);
		shadow.getWebViewClient().onPageFinished(webView, "page");
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "native://popup?close");
	}

	static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Searches depth-first in child order; a view that is not a group skips the loop, and null
		// means there is no WebView anywhere below it.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static ActivityController<AddonPlugin> startAddonPlugin(Activity game) throws Exception {
		ActivityController<AddonPlugin> controller = Robolectric.buildActivity(AddonPlugin.class,
				shadowOf(game).getNextStartedActivity()).setup();
		// A buy ends with the purchase screen requested, while check and the finishing calls end
		// with the activity finishing. getNextStartedActivity takes the intent off the queue, so
		// each MainActivity call is paired with one call here.
		idleUntil(() -> controller.get().isFinishing() || shadowOf(controller.get()).getLastIntentSenderRequest() != null);
		return controller;
	}
}
