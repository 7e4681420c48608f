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
 * Runs one GET to the URL with its query string removed, then passes the full URL and headers to
 * the web view from the background thread. setexecute must be called before execute, because the
 * header map is iterated without a null check.
 */
public class AsyncHttpRequestForPopup extends AsyncTask<String, Void, String> {
	private HttpClient httpClient = null;
	private String ReceiveStr;
	public Activity owner;
	Map<String, String> ExtraHeaders;
	WebViewInterface mW;
	final String urljump = "";
	public AsyncHttpRequestForPopup(Activity activity) {
	    owner = activity;
	}
	/**
	 * Setting the field to null marks the client as already shut down, so the shutdown at the end
	 * of doInBackground is skipped.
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
		boolean flag_304 = false;
		try {
			HttpGet httpget;

			if (httpClient == null) {
				httpClient = new DefaultHttpClient();
			}
			StringBuilder tmpb = new StringBuilder(urlstring[0]);
			String tmp2 = tmpb.toString();
			// パラメータを除いたURLを作成・取得
			int p = tmp2.indexOf("?");
			// With no '?', p is the full length and the whole URL is kept. For example, "a/b?x=1"
			// becomes "a/b".
			if (p < 0) {
				p = tmp2.length();
			}
			tmp2 = tmp2.substring(0, p);
			Log.d("", "tmpUrl=" + tmp2);
			httpget = new HttpGet(tmp2);
			Log.d("httpGetaaaa", "request():" + httpget.getURI());
			Log.d("httpGetaaaa", "request():1");
			HttpParams param = httpClient.getParams();
			Log.d("httpGetaaaa", "request():1a");
			// Connect and read timeouts are both 3000 ms. Either timeout ends up in the
			// IOException branch below.
			HttpConnectionParams.setConnectionTimeout(param, 3000);
			Log.d("httpGetaaaa", "request():1b");
			HttpConnectionParams.setSoTimeout(param, 3000);
			Log.d("httpGetaaaa", "request():1c");

			Iterator it = ExtraHeaders.entrySet().iterator();
			while (it.hasNext()) {
			    Map.Entry pair = (Map.Entry)it.next();
				httpget.setHeader((String) pair.getKey(), (String) pair.getValue());
			}

			// Only URLs starting with "http" are requested. For any other URL nothing is sent, but
			// the web view is still told to load it below.
			if (httpget.getURI().toString().startsWith("http")) {
				res = httpClient.execute(httpget);
				Header hs[] = res.getAllHeaders();
				for (Header h : hs) {
					if (h.getName().equals("Date")) {
						if (res.getStatusLine().toString().indexOf("304 Not") >= 0) {
						} else
							flag_304 = true;
					}
				}
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.d("httpGetaaaa",
					"getConnectionManager ClientProtocolException "
							+ e.getMessage());
			if(mW !=null)Log.v("aaaaaa", "timeout ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("httpGetaaaa", "getConnectionManager printStackTrace "
					+ e.getMessage());
			if(mW !=null)Log.v("aaaaaa", "timeout ");
		}
		// Also reached after either caught exception, so the connection manager is shut down on
		// those paths too.
		if (httpClient != null) {
			Log.d("httpGetaaaa", "getConnectionManager shut2");
			httpClient.getConnectionManager().shutdown();
			httpClient = null;

		}

		// A task cancelled by the popup's destroy leaves the web view alone.
		if(mW !=null && !isCancelled()){
			
			if(flag_304){
				mW.CacheClear();
			}
		}
		
		// Runs on the background thread. If no web view is set, the task cancels itself instead.
		if(mW !=null && !isCancelled()){
			Log.v("aaaaaa", "LoadURLpost ");
			mW.LoadURLpost(urlstring[0],ExtraHeaders);
			mW.AsyncTaskExit();
		}else{
			this.cancel(true);
		}

		return "";
	}

	@Override
	protected void onPostExecute(String result) {

	}
	
	
	
	/**
	 * Stores the map by reference. It is used both as request headers and as the argument to
	 * LoadURLpost.
	 */
	public void setexecute(Map<String,String>exheader){
		ExtraHeaders = exheader;

	}
	public void setWebView(WebViewInterface webview){
		mW=webview;

	}


}
