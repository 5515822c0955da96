package com.adsmogo.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Stand-in for the ad SDK's screen helper: density and size from the activity's metrics.
 */
public class AdsMogoScreenCalc {
	public static double getDensity(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	public static double convertToScreenPixels(int dip, double density) {
		return dip * density;
	}

	public static int[] getWidthAndHeight(Activity activity) {
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		return new int[] { m.widthPixels, m.heightPixels };
	}
}
