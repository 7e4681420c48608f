/*
 * Sends a GET request to a URL with its query string removed, using 3-second connect and read
 * timeouts and the caller's extra headers. From that response it decides whether to clear the web
 * view's cache. It then hands the full original URL and the headers to the web view for loading
 * and tells it the task has ended. Callers set the header map with setexecute before execute, and
 * usually attach a web view with setWebView. Cancelling the task shuts down the HTTP client.
 */
package net.al.unityPlugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Only the first String argument is used, as the URL. The String result is always empty, and
 * onPostExecute ignores it.
 */
public class AsyncHttpRequestForPopup extends AsyncTask<String, Void, String> {
	/**
	 * Created lazily in doInBackground, then shut down and nulled both at the end of that method
	 * and in onCancelled, so each run gets a fresh client.
	 */
	private HttpClient httpClient = null;
	private String ReceiveStr;
	public Activity owner;
	/**
	 * Header map from setexecute. It is sent on the request and passed on unchanged to
	 * LoadURLpost.
	 */
	Map<String, String> ExtraHeaders;
	/**
	 * Receives the cache clear and the final load. When it is null the task only runs the request
	 * and then cancels itself.
	 */
	WebViewInterface webView;
	final String urljump = "";
	public AsyncHttpRequestForPopup(Activity activity) {
	    owner = activity;
	}
	/**
	 * Releases the client's connections and nulls the field, so the shutdown at the end of
	 * doInBackground is skipped if this runs first.
	 */
	protected void onCancelled() {
		if (httpClient != null) {
			Log.d("httpGetaaaa", "getConnectionManager shut");
			httpClient.getConnectionManager().shutdown();
			httpClient = null;

		}
	}
	@Override
	protected String doInBackground(String... urlstring) {
		HttpResponse res = null;
		Log.d("httpGetaaaa", "request():");
		boolean clearCache = false;
		try {
			HttpGet httpget;

			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
			String requestUrl = urlstring[0];
			// パラメータを除いたURLを作成・取得
			int queryStart = requestUrl.indexOf("?");
			// With no '?', queryStart is the full length and the whole URL is kept. For example,
			// "a/b?x=1" becomes "a/b".
			if (queryStart < 0) {
				queryStart = requestUrl.length();
			}
			requestUrl = requestUrl.substring(0, queryStart);
			Log.d("", "tmpUrl=" + requestUrl);
			httpget = new HttpGet(requestUrl);
			Log.d("httpGetaaaa", "request():" + httpget.getURI());
			Log.d("httpGetaaaa", "request():1");
			HttpParams param = httpClient.getParams();
			Log.d("httpGetaaaa", "request():1a");
			HttpConnectionParams.setConnectionTimeout(param, 3000);
			Log.d("httpGetaaaa", "request():1b");
			HttpConnectionParams.setSoTimeout(param, 3000);
			Log.d("httpGetaaaa", "request():1c");

			// setHeader replaces any earlier header of the same name, so each key in the map ends
			// up sent once.
			Iterator<Map.Entry<String, String>> it = ExtraHeaders.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry<String, String> pair = it.next();
				httpget.setHeader(pair.getKey(), pair.getValue());
			}

			// URLs that do not start with "http" (https still matches) skip the request and leave
			// clearCache false, but they still reach LoadURLpost below.
			if (httpget.getURI().toString().startsWith("http")) {
				res = httpClient.execute(httpget);
				// Only the status line and the presence of a Date header are examined. The
				// response body is never read.
				Header headers[] = res.getAllHeaders();
				for (Header h : headers) {
					// a fresh (non-304) response clears the WebView cache
					if (h.getName().equals("Date")) {
						if (res.getStatusLine().toString().indexOf("304 Not") < 0)
							clearCache = true;
					}
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d("httpGetaaaa",
					"getConnectionManager ClientProtocolException "
							+ e.getMessage());
			// Both failure paths leave clearCache false, so a failed or timed-out request still
			// loads the page but keeps the cache.
			if(webView !=null)Log.v("aaaaaa", "timeout ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("httpGetaaaa", "getConnectionManager printStackTrace "
					+ e.getMessage());
			if(webView !=null)Log.v("aaaaaa", "timeout ");
		}
		// Runs whether or not the request succeeded, so no connection outlives the task.
		if (httpClient != null) {
			Log.d("httpGetaaaa", "getConnectionManager shut2");
			httpClient.getConnectionManager().shutdown();
			httpClient = null;

		}

		// A task cancelled by the popup's destroy leaves the web view alone.
		if(webView !=null && !isCancelled()){
			
			if(clearCache){
				webView.CacheClear();
			}
		}
		
		// These calls run on the background thread, and AsyncTaskExit always comes after
		// LoadURLpost.
		if(webView !=null && !isCancelled()){
			Log.v("aaaaaa", "LoadURLpost ");
			webView.LoadURLpost(urlstring[0],ExtraHeaders);
			webView.AsyncTaskExit();
		}else{
			// Marking the task cancelled means AsyncTask calls onCancelled instead of
			// onPostExecute.
			this.cancel(true);
		}

		return "";
	}

	@Override
	protected void onPostExecute(String result) {

	}
	
	
	
	/**
	 * Stores the map by reference. It must be set before execute, because doInBackground iterates
	 * it.
	 */
	public void setexecute(Map<String,String>exheader){
		ExtraHeaders = exheader;

	}
	public void setWebView(WebViewInterface webview){
		this.webView=webview;

	}


}
