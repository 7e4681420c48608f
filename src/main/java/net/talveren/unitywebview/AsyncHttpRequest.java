/*
 * Fetches one URL with a GET off the UI thread, using an Apache HttpClient with 3-second timeouts
 * and the caller's extra headers. It then hands the body to the plugin. setexecute must supply a
 * non-null header map before execute, and without setWebView the outcome is only logged. On
 * failure the plugin gets timeout or receivederror and no page is posted. The client is shut down
 * after each request and on cancel.
 */
package net.talveren.unitywebview;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

	/**
	 * Nulled after every shutdown; both onCancelled and doInBackground check for null before
	 * shutting it down.
	 */
	private HttpClient httpClient = null;
	private String ReceiveStr;
	public Activity owner;
	final String urljump = "";
	WebViewPlugin plugin;

	public AsyncHttpRequest(Activity act) {
		owner = act;
	}

	@Override
	protected void onCancelled() {

		if (httpClient != null) {
			Log.d("httpGetaaaa", "getConnectionManager shut");
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

	}

	@Override
	protected String doInBackground(String... params) {
		boolean clear = false;
		boolean loadPage = true;
		String body = "";
		Log.d("aaaaaa", " url = " + params[0]);
		Log.d("httpGetaaaa", "request():");
		try {
			Header[] headers = null;
			HttpResponse response = null;
			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
			Log.d("aaaaaa", " url = " + params[0]);
			String tmpUrl = params[0];
			int questPos = tmpUrl.indexOf("?");
			if (questPos < 0)
				questPos = tmpUrl.length();
			tmpUrl.substring(0, questPos);

			HttpGet httpClientGetRequest = new HttpGet(params[0]);
			Log.d("aaaaaa", " url = " + params[0]);
			Log.d("httpGetaaaa",
					"request():"
							+ String.valueOf(httpClientGetRequest.getURI()));
			Log.d("httpGetaaaa", "request():1");
			// Both values are milliseconds: 3000 to connect, and 3000 of silence allowed between
			// reads on the socket.
			int timeoutConnection = 3000;
			HttpParams httpParameters = httpClient.getParams();
			HttpConnectionParams
					.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Each entry becomes a request header, and setHeader replaces an earlier value with
			// the same name. The same map is later passed on to LoadURLpost.
			for (Map.Entry<String, String> elem : ExtraHeaders.entrySet()) {
				httpClientGetRequest.setHeader(elem.getKey(), elem.getValue());
			}

			// GET
			response = httpClient.execute(httpClientGetRequest);
			HttpEntity entity = response.getEntity();

			// UTF-8 applies only when the entity declares no charset; a response with no body
			// (such as 204) posts an empty page.
			if (entity != null)
				body = EntityUtils.toString(entity, "UTF-8");

			Log.d("httpGetaaaa",
					"response():" + response.getStatusLine().getStatusCode());
			Log.d("aaaaaa", " url = " + params[0]);

			headers = response.getAllHeaders();

			for (Header h : headers) {
				Log.d("httpGetaaaa", " headers " + headers);
				// a fresh (non-304) response clears the WebView cache
				if (h.getName().equals("Date")) {
					// The test matches the status line text: "HTTP/1.1 304 Not Modified" leaves
					// clear false, while "HTTP/1.1 200 OK" sets it. A response without a Date
					// header never sets it.
					if (response.getStatusLine().toString().indexOf("304 Not") < 0)
						clear = true;
				}

				Log.d("wbplug", "header.getName:" + h.getName() + ": "
						+ h.getValue());
			}

			Log.d("aaaaaa", " url = " + params[0]);
			Log.d("aaaaaa", " url = " + params[0]);

		} catch (org.apache.http.client.ClientProtocolException e) {
			e.printStackTrace();
			Log.d("httpGetaaaa",
					"getConnectionManager ClientProtocolException "
							+ e.getMessage());
			if (plugin != null) {

				Log.d("aaaaaa", "==============================");
				Log.d("aaaaaa", "ClientProtocolException ");

				Log.d("aaaaaa", "timeout ");
				Log.d("aaaaaa", " ");

				// A timeout is told apart from other errors only by "timed out" in the message.
				if (e.getMessage().indexOf("timed out") >= 0)
					plugin.timeout();
				else {
					plugin.receivederror();
				}

			} else {
				Log.d("aaaaaa", "==============================");
				Log.d("aaaaaa", "ClientProtocolException ");
				Log.d("aaaaaa", "timeout receivederror");
				Log.d("aaaaaa", " ");
			}
			// No page is posted after an error, even though the plugin has already been told about
			// it above.
			loadPage = false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("httpGetaaaa", "getConnectionManager printStackTrace "
					+ e.getMessage());
			if (plugin != null) {
				Log.d("aaaaaa", "==============================");
				Log.d("aaaaaa", "IOException ");
				Log.d("aaaaaa", "timeout receivederror");
				Log.d("aaaaaa", " ");
				// Connect and socket timeouts arrive as IOException subclasses, so the same
				// message test picks timeout over receivederror here.
				if (e.getMessage().indexOf("timed out") >= 0)
					plugin.timeout();
				else
					plugin.receivederror();
			} else {
				Log.d("aaaaaa", "==============================");
				Log.d("aaaaaa", "ClientProtocolException ");
				Log.d("aaaaaa", "timeout receivederror");
				Log.d("aaaaaa", " ");
			}

			loadPage = false;
		}

		// Runs after success and after a caught error. Because the field is nulled, the next run
		// builds a new client.
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}

		if (plugin != null && clear) {
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", "CacheClear");
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", " ");
			plugin.CacheClear();
		}
		if (plugin != null && loadPage) {
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", "LoadURLpost ");
			Log.d("aaaaaa", " ");
			Log.d("aaaaaa", " url = " + params[0]);
			Log.d("aaaaaa", " ");
			// Posts the fetched body with the full original URL, query string included, and the
			// same header map.
			plugin.LoadURLpost(body, params[0], ExtraHeaders);
		}

		// The return value is unused: onPostExecute does nothing, and every plugin call above is
		// made from the background thread.
		return "";
	}

	@Override
	protected void onPostExecute(String result) {

	}

	Map<String, String> ExtraHeaders;

	/**
	 * Only stores the map. The request starts when the task is executed with the URL as its first
	 * parameter.
	 */
	public void setexecute(Map<String, String> _ExtraHeaders) {
		ExtraHeaders = _ExtraHeaders;
	}

	public void setWebView(WebViewPlugin plugin) {
		this.plugin = plugin;
	}
}
