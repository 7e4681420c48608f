/*
 * Holds process-wide static state: app context, screen metrics, cache slots, flags and two maps,
 * plus device, OS and locale values read once when the class is first loaded.
 */
package it.dorlatro.sdk.compress;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DeviceInfo {
	public static Context appContext;
	public static float density;

	static Integer cachedCode;
	public static String cachedName;
	static Boolean hasFlag;

	static String deviceModel = Build.MODEL;
	static String osVersion = Build.VERSION.RELEASE;
	/**
	 * Offset from UTC in seconds at class-load time, including any daylight shift then in effect;
	 * for a zone at +9 hours, getOffset gives 32400000 ms, stored as 32400.
	 */
	static int timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	static String timeZoneId = TimeZone.getDefault().getID();
	static String language = Locale.getDefault().getLanguage();
	static String country = Locale.getDefault().getCountry();

	static String cachedValue = null;
	static boolean enabled = true;
	public static boolean debugMode = false;

	static Map internalMap = new HashMap();

	static boolean initialized = false;

	public static int screenWidth;

	public static Map sharedMap = new HashMap();
}
