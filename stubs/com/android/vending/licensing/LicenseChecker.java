package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Play licensing's checker and its licence server: the server always refuses, so
 * checkAccess answers dontAllow, from another thread as a real server's answer arrives. No key is
 * read or made, and nothing passes the check.
 */
public class LicenseChecker {
	/** The reason the stand-in server gives for every refusal. */
	public static final int NOT_LICENSED = 1;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		}).start();
	}

	/** Nothing is held open by the stand-in, so there is nothing to release. */
	public void onDestroy() {
	}
}
