/*
 * Static entry points that each launch AddonPlugin for one operation type; buy and finish pass an
 * item key, the other three pass none.
 */
package net.jalrera.mf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MainActivity {
	static Intent intent;
	static Activity activity;

	public static void buy(String addonId) {
		startIntent(AddonPlugin.TYPE_BUY_ADDON, addonId);
	}

	public static void finish(String addonId) {
		Log.v("ADD", "MainActivity finish");
		startIntent(AddonPlugin.TYPE_FINISH, addonId);
	}

	public static void check() {
		Log.v("ADD", "MainActivity check");
		startIntent(AddonPlugin.TYPE_CHECK, null);
	}

	public static void checkend() {
		Log.v("ADD", "MainActivity checkend");
		startIntent(AddonPlugin.TYPE_CHECKEND, null);
	}

	public static void finishAllTransaction() {
		Log.v("ADD", "MainActivity finishAllTransaction");
		startIntent(AddonPlugin.TYPE_FINISH_ALL_TRANSACTION, null);
	}

	public static void startIntent(int exec_type, String addon_id) {
		// The Unity player's current activity is both the launching context and the package used
		// to resolve AddonPlugin by class name.
		activity = UnityPlayer.currentActivity;
		try {
			intent = new Intent(UnityPlayer.currentActivity
					.getApplicationContext(), MainActivity.class);
			Log.d("KYUNGEA", "Setup finished.");
			// setClassName replaces the MainActivity component given to the constructor, so the
			// intent opens AddonPlugin.
			intent.setClassName(activity, "net.jalrera.mf.AddonPlugin");
			intent.putExtra("net.jalrera.mf.AddonPlugin.type", exec_type);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// With a null id the extra is omitted and AddonPlugin falls back to an empty item key.
			if (addon_id != null) {
				intent.putExtra("net.jalrera.mf.AddonPlugin.itemkey",
						addon_id);
			}
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
