package com.android.vending.licensing;

/**
 * Stand-in for Play licensing's callback: the three answers a licence check can give.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
