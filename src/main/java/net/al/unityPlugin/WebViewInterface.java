/*
 * Declares the web-view callbacks the popup request task calls: clear the cache, load a URL with
 * headers, and signal that the task has ended.
 */
package net.al.unityPlugin;

import java.util.Map;

public interface WebViewInterface {
	public void AsyncTaskExit();
	public void LoadURLpost(String url,Map<String,String>exheader);
	public void CacheClear();
	
}
