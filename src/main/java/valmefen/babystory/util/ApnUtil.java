/*
 * Reads the active network from ConnectivityManager to tell whether it is a connected Wi-Fi
 * network, and whether a mobile network uses one of the listed WAP APN names.
 */
package valmefen.babystory.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Which network the phone is on.
 */
public class ApnUtil {
	private static final String[] WAP_APNS = { "cmwap", "uniwap", "3gwap", "ctwap" };

	public static boolean usingWifi(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}

	/**
	 * @return the mobile network's APN name when it is a WAP one, else null
	 */
	public static String getWapAPN(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getExtraInfo() == null)
			return null;
		// Lower-casing lets "CMWAP" match, but the match is exact, so a name with extra text
		// returns null.
		String apn = info.getExtraInfo().toLowerCase();
		for (String wap : WAP_APNS) {
			if (apn.equals(wap))
				return apn;
		}
		return null;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager or no active network gives null, so usingWifi returns false and
		// getWapAPN returns null.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}
}
