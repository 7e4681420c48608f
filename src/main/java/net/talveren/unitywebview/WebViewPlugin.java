package net.talveren.unitywebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * Made by a Unity script with no arguments. Shows a WebView over the game's content, fetches pages
 * with AsyncHttpRequest and reports to the Unity object "web" through CallFromJS.
 */
public class WebViewPlugin {

	WebView mWebView;
	boolean mPageload;

	@SuppressLint("SetJavaScriptEnabled")
	public void Init() {
		final Activity a = UnityPlayer.currentActivity;
		final WebViewPlugin self = this;
		a.runOnUiThread(new Runnable() {
			public void run() {
				mWebView = new WebView(a);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.setWebViewClient(new AL_WebViewClient(a, self));
				a.addContentView(mWebView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	// The page is fetched on a background thread and reaches the WebView through LoadURLpost.
	public void LoadURL(String url, Map<String, String> headers) {
		mPageload = false;
		AsyncHttpRequest task = new AsyncHttpRequest(UnityPlayer.currentActivity);
		task.setexecute(headers);
		task.setWebView(this);
		task.execute(url);
	}

	public void LoadURLpost(final String body, final String url, Map<String, String> headers) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.loadDataWithBaseURL(url, body, "text/html", "UTF-8", null);
			}
		});
	}

	public void PageFinished() {
		mPageload = true;
	}

	public boolean getPageload() {
		return mPageload;
	}

	// Posted like LoadURLpost, so it still runs before the page that follows it.
	public void CacheClear() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
		});
	}

	public void timeout() {
		UnityPlayer.UnitySendMessage("web", "CallFromJS", "timeout");
	}

	public void receivederror() {
		UnityPlayer.UnitySendMessage("web", "CallFromJS", "receivederror");
	}
}
