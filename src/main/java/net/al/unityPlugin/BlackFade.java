/*
 * Shows or hides a full-screen black cover in the LayoutManager's black-fade layer, on the UI
 * thread of Unity's current activity. Showing adds at most one black view, and hiding removes
 * every child of that layer.
 */
package net.al.unityPlugin;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class BlackFade {
	public void setVisible(final boolean visible) {
		final Activity a = UnityPlayer.currentActivity;
		a.runOnUiThread(new Runnable() {
			public void run() {
				ViewGroup root = LayoutManager.getInstance().getBlackFadeRoot();
				if(root != null) {
					if (visible) {
						// The child-count check makes repeated show calls add nothing further.
						if (root.getChildCount() == 0) {
							View v = new View(a);
							v.setBackgroundColor(Color.BLACK);
							root.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						}
					} else {
						root.removeAllViews();
					}
				}
			}
		});
	}
}
