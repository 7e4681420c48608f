/*
 * Checks WebViewPlugin against a local PageServer. Pages are fetched in the background and shown
 * through loadDataWithBaseURL, links are routed by the WebView client, and timeouts and refused
 * connections are reported to the Unity object web through CallFromJS. setUp makes a fresh host
 * and a plugin whose WebView is created by Init.
 */
package net.talveren.unitywebview;

import static jp.co.mitenex.pripri.TestHost.idleUntil;
import static jp.co.mitenex.pripri.TestHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import jp.co.mitenex.pripri.PageServer;
import jp.co.mitenex.pripri.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {
	Activity host;
	PageServer server;
	WebViewPlugin plugin;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start();
		server = new PageServer();
		plugin = new WebViewPlugin();
		plugin.Init();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadsThePageAndRoutesLinks() throws Exception {
		String url = server.url("/page");
		plugin.LoadURL(url, Collections.singletonMap("hkey", "abc"));
		WebView webView = plugin.mWebView;
		ShadowWebView shadow = shadowOf(webView);
		idleUntil(() -> shadow.getLastLoadDataWithBaseURL() != null);
		// The given headers go with the fetch request.
		assertEquals("abc", server.headers.get(0).getFirst("hkey"));
		// The page is shown as data with the requested URL as its base, not loaded by URL.
		assertEquals(url, shadow.getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(PageServer.PAGE, shadow.getLastLoadDataWithBaseURL().data);
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

		WebViewClient client = shadow.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "native://before"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.invalid/before"));
		// Before the page has finished, links are taken over but nothing is reported.
		assertEquals(Collections.emptyList(), UnityPlayer.messages);

		client.onPageFinished(webView, url);
		assertTrue(client.shouldOverrideUrlLoading(webView, "native://after"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.invalid/a"));
		// A link with skipbro=0 is left to the WebView and not reported.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.invalid/b?skipbro=0"));
		assertEquals(Arrays.asList("web.CallFromJS(onPageFinished)", "web.CallFromJS(native://after)",
				"web.CallFromJS(http://example.invalid/a)"), UnityPlayer.messages);

		// market links are handed to Android as an ACTION_VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
		Intent browser = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("market://details?id=x", browser.getDataString());
	}

	@Test
	public void answerWithoutBodyLoadsAnEmptyPage() throws Exception {
		String url = server.url("/empty");
		plugin.LoadURL(url, Collections.<String, String>emptyMap());
		ShadowWebView shadow = shadowOf(plugin.mWebView);
		idleUntil(() -> shadow.getLastLoadDataWithBaseURL() != null);
		assertEquals(url, shadow.getLastLoadDataWithBaseURL().baseUrl);
		// A 204 answer with no body shows an empty page and reports nothing.
		assertEquals("", shadow.getLastLoadDataWithBaseURL().data);
		assertEquals(Collections.emptyList(), UnityPlayer.messages);
	}

	@Test
	public void slowServerTimesOutAndRefusedConnectionIsAnError() throws Exception {
		plugin.LoadURL(server.url("/slow"), Collections.<String, String>emptyMap());
		// /slow answers only after 4 s, later than the fetch waits, so a timeout is reported.
		idleUntil(() -> !messages("CallFromJS").isEmpty());
		int closedPort;
		// Opening and then closing a server socket leaves a port with no listener, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		plugin.LoadURL("http://127.0.0.1:" + closedPort + "/", Collections.<String, String>emptyMap());
		idleUntil(() -> messages("CallFromJS").size() == 2);
		assertEquals(Arrays.asList("web.CallFromJS(timeout)", "web.CallFromJS(receivederror)"),
				UnityPlayer.messages);
		// Neither failed load puts anything in the WebView.
		assertEquals(null, shadowOf(plugin.mWebView).getLastLoadDataWithBaseURL());
	}
}
