/*
 * Checks web popups against a local PageServer: how the query of the given URL is split between
 * request headers and the URL the WebView loads, plus error and link reports and reloading.
 * webPopup builds the popup from the art fields, an empty cancel field and the URL last, then
 * returns its WebView.
 */
package net.al.unityPlugin;

import static jp.co.mitenex.pripri.TestHost.idleUntil;
import static jp.co.mitenex.pripri.TestHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.mitenex.pripri.PageServer;
import jp.co.mitenex.pripri.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	static final String ART = "header,footer,center,header,footer,center,title,ok,";
	PageServer server;

	@Before
	public void setUp() throws Exception {
		// Resets the singleton so the popup root belongs to this test's activity.
		LayoutManager.s_instance = null;
		TestHost.start();
		server = new PageServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * JUnit makes a new instance for each test, so each test gets its own Popup.
	 */
	Popup popup = new Popup();

	WebView webPopup(String url) {
		popup.init("PopupObj", 1.0f);
		popup.createWebPopup(ART + "," + url, 800);
		ViewGroup root = LayoutManager.getInstance().getPopupRoot();
		return ((Popup.PopupView) root.findViewById(popup.m_popupViewID)).m_webView;
	}

	@Test
	public void webPopupSendsListedKeysAsHeadersAndLoadsTheRest() throws Exception {
		WebView webView = webPopup(server.url("/page?pid=3&x=1&appver=2"));
		ShadowWebView shadow = shadowOf(webView);
		idleUntil(() -> shadow.getLastLoadedUrl() != null);
		// The popup's own request reaches the server with no query at all: pid and appver arrive
		// as headers, and x is left out of that request.
		assertNull(server.uris.get(0).getQuery());
		assertEquals("/page", server.uris.get(0).getPath());
		assertEquals("3", server.headers.get(0).getFirst("pid"));
		assertEquals("2", server.headers.get(0).getFirst("appver"));
		// The WebView is then given the URL with only x left, pid and appver as extra headers, and
		// caching turned off.
		assertEquals(server.url("/page?x=1"), shadow.getLastLoadedUrl());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("pid", "3");
		headers.put("appver", "2");
		assertEquals(headers, shadow.getLastAdditionalHttpHeaders());
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "native://popup?close");
		// An error code and description still report the fixed text ReceivedError.
		shadow.getWebViewClient().onReceivedError(webView, -2, "unreachable", "http://x");
		assertEquals(Arrays.asList("PopupObj.onUrlTap(close)"), messages("onUrlTap"));
		assertEquals(Arrays.asList("PopupObj.onReceivedError(ReceivedError)"),
				messages("onReceivedError"));
	}

	@Test
	public void webPopupWithoutQueryLoadsAsGivenAndReloads() throws Exception {
		WebView webView = webPopup(server.url("/plain"));
		ShadowWebView shadow = shadowOf(webView);
		idleUntil(() -> shadow.getLastLoadedUrl() != null);
		assertEquals(server.url("/plain"), shadow.getLastLoadedUrl());
		// A URL without a query adds no headers.
		assertEquals(new HashMap<String, String>(), shadow.getLastAdditionalHttpHeaders());

		// Loading about:blank first lets the reload show up as a change of the last loaded URL.
		webView.loadUrl("about:blank");
		popup.reloadWebURL();
		idleUntil(() -> !"about:blank".equals(shadow.getLastLoadedUrl()));
		// The reload asks the server for the same URI again.
		assertEquals(server.uris.get(0), server.uris.get(1));
		assertEquals(server.url("/plain"), shadow.getLastLoadedUrl());
	}
}
