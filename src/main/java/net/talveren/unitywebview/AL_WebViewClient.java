/*
 * Routes a WebView's navigation. When a page finishes, both the Unity object "web" and the owning
 * plugin are notified. URLs that the page tries to open are either sent to Unity, loaded in place
 * or passed to an outside app through the owner Activity.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.apache.http.impl.client.DefaultHttpClient;

public class AL_WebViewClient extends WebViewClient {

	static final String TAG = "MINSOO";

	Activity activity = null;

	WebViewPlugin plugin;

	private DefaultHttpClient httpClient = new DefaultHttpClient();

	public AL_WebViewClient(Activity _owner, WebViewPlugin _plugin) {
		activity = _owner;
		plugin = _plugin;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// The fixed string onPageFinished is sent instead of the URL, so Unity's CallFromJS cannot
		// tell which page completed.
		UnityPlayer.UnitySendMessage("web", "CallFromJS", "onPageFinished");

		plugin.PageFinished();
	}

	// "native" and plain http URLs go to Unity, http URLs with "skipbro=0" load in the
	// WebView, anything else opens in an external browser.
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean override = true;

		Log.i("", "shouldOverrideUrlLoading url=" + url);

		if ((url.startsWith("native"))) {
			// When getPageload() is false, the URL is dropped but override stays true, so the
			// WebView does not navigate either.
			if (plugin.getPageload())
				UnityPlayer.UnitySendMessage("web", "CallFromJS", url);
		}else
		if ((url.startsWith("http")) && url.indexOf("skipbro=0") < 0) {

			if (plugin.getPageload()) {
				Log.i("", "skipbro CallFromJS url=" + url);
				UnityPlayer.UnitySendMessage("web", "CallFromJS", url);
			}
		} else
		if ((url.startsWith("http"))) {
			override = false;
		} else if (!(url.startsWith("http"))) {
			view.stopLoading();

			Log.i("", "openBrowser =" + url);

			openBrowser(url);
		}

		return override;
	}

	public void openBrowser(String uri) {
		Uri u = Uri.parse(uri);
		Intent i = new Intent(Intent.ACTION_VIEW, u);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		// A null component leaves the choice of app to the system's intent resolution.
		i.setComponent(null);
		try {
			activity.startActivity(i);
		} catch (Exception e) {
			// If no activity handles the scheme, the exception is swallowed and nothing opens.
			return;
		}
	}

	private void setAction(String sendto) {
	}

	private void startActivity(Intent intent) {

	}

}
