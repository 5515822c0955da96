package com.adsmogo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * Stand-in for the ad SDK's device facts. It reads no phone identity: ids are empty, the MAC a
 * fixed zero address, the IP the loopback.
 */
public class GetUserInfo {
	public static String getIDByMAC(Context context) { return "00:00:00:00:00:00"; }
	public static String getImei(Context context) { return ""; }
	public static String getImsi(Context context) { return ""; }
	public static String getOperators(Context context) { return ""; }
	public static String getMccInfo(Context context) { return ""; }
	public static String getMncInfo(Context context) { return ""; }
	public static String getIpAddress() { return "127.0.0.1"; }

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** "2" on Wi-Fi, "1" otherwise. */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1";
	}

	public static String getScreenSize(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		return m.widthPixels + "*" + m.heightPixels;
	}
}
