package com.prilatia.dummy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class AndroidMarketLicenseCheck {

	// Placeholder salt; replace with the application's own values
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * LicenseChecker uses this Base64-encoded public key to verify the signed licensing responses.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Created eagerly and shared; a second onCreate replaces the stored activity and checker.
	 */
	private static AndroidMarketLicenseCheck instance = new AndroidMarketLicenseCheck();

	public static AndroidMarketLicenseCheck getInstance() {
		return instance;
	}

	private Activity activity;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;

	public void onCreate(Activity activity) {

		this.activity = activity;
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		String deviceId = Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		mChecker = new LicenseChecker(activity, new ServerManagedPolicy(
				activity, new AESObfuscator(SALT, activity.getPackageName(),
						deviceId)), BASE64_PUBLIC_KEY);

		mChecker.checkAccess(mLicenseCheckerCallback);

	}

	public void onDestroy() {

		// Calling this before onCreate throws a NullPointerException, because mChecker is still
		// null.
		mChecker.onDestroy();
	}

	class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {

		}

		@Override
		public void allow(int reason) {

		}

		@Override
		public void applicationError(int errorCode) {
			showLicenseErrorDialog("The license check failed (error " + errorCode + ").");
		}

		public void dontAllow() {

		}

		@Override
		public void dontAllow(int reason) {
			showLicenseErrorDialog("This application is not licensed (reason " + reason + ").");
		}

		// The licence library calls back from another thread, so the dialog goes to the UI thread.
		private void showLicenseErrorDialog(final String msg) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle("Error: Android Market License");
					dialog.setMessage(msg);

					dialog.setPositiveButton("OK",
							new android.content.DialogInterface.OnClickListener() {

								// The listener does nothing, so OK only closes the dialog, which
								// leaves the activity running.
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					dialog.show();
				}
			});
		}
	}
}
