package com.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Play licensing's policy: the stand-in server refuses every check, so there is no
 * answer to cache.
 */
public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
