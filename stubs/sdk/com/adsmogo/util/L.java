package com.adsmogo.util;

import android.util.Log;

/**
 * Stand-in for the ad SDK's log helper: android.util.Log.
 */
public class L {
	public static void e(String tag, String msg) { Log.e(tag, msg); }
	public static void d(String tag, String msg) { Log.d(tag, msg); }
	public static void v(String tag, String msg) { Log.v(tag, msg); }
	public static void i(String tag, String msg) { Log.i(tag, msg); }
	public static void i(String msg) { Log.i("AdsMOGO SDK", msg); }
}
