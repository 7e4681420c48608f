/*
 * Adds one full-screen FrameLayout to Unity's current activity and stacks six layers in it. From
 * back to front they are popup, movie, black fade, scene change, fade wait and error popup. Later
 * children draw over earlier ones, so the order of the addView calls sets the stacking. The layers
 * are built in a runnable posted to the UI thread, so each getter returns null until it has run.
 * The callers shown here check for that null.
 */
package net.al.unityPlugin;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class LayoutManager {
	static LayoutManager s_instance;
	FrameLayout m_root;
	FrameLayout m_popupRoot;
	FrameLayout m_sceneChangeRoot;
	FrameLayout m_FadeWaitRoot;
	FrameLayout m_errorPopupRoot;
	FrameLayout m_movieRoot;
	FrameLayout m_blackFadeRoot;
	
	/**
	 * The first call creates the instance, which posts the layer construction. Later calls return
	 * that same instance.
	 */
	public static LayoutManager getInstance() {
		if (s_instance == null) {
			s_instance = new LayoutManager();
		}
		return s_instance;
	}
	
	LayoutManager() {
		final Activity a = UnityPlayer.currentActivity;

		a.runOnUiThread(new Runnable() {
			public void run() {
				m_root = new FrameLayout(a);
				a.addContentView(m_root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				// 最背面－ポップアップ
				m_popupRoot = new FrameLayout(a);
				m_root.addView(m_popupRoot);

				// 2番目－ムービー
				m_movieRoot = new FrameLayout(a);
				m_root.addView(m_movieRoot);

				// 3番目－黒いフェード
				m_blackFadeRoot = new FrameLayout(a);
				m_root.addView(m_blackFadeRoot);
				
				// 4番目－シーン切り替え時にかぶるルート
				m_sceneChangeRoot = new FrameLayout(a);
				m_root.addView(m_sceneChangeRoot);
				
				// 5番目－ウェイト表示のルート
				m_FadeWaitRoot = new FrameLayout(a);
				m_root.addView(m_FadeWaitRoot);

				// 最前面－エラーポップアップ
				m_errorPopupRoot = new FrameLayout(a);
				m_root.addView(m_errorPopupRoot);
			}
		});
	}

	public ViewGroup getPopupRoot() {
		return m_popupRoot;
	}
	public ViewGroup getSceneChangeRoot() {
		return m_sceneChangeRoot;
	}
	public ViewGroup getFadeWaitRoot() {
		return m_FadeWaitRoot;
	}
	public ViewGroup getErrorPopupRoot() {
		return m_errorPopupRoot;
	}
	public ViewGroup getMovieRoot() {
		return m_movieRoot;
	}
	public ViewGroup getBlackFadeRoot() {
		return m_blackFadeRoot;
	}
}
