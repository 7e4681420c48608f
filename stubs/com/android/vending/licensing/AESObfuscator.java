package com.android.vending.licensing;

/**
 * Stand-in for Play licensing's obfuscator of the policy's cache: the stand-in policy caches
 * nothing, so nothing is obfuscated.
 */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
