package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK (the real one is a closed outside service): the screens call it
 * as they would the real one, and it records nothing anywhere.
 */
public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * Drops the event and label, unlike the real agent, which counts them.
	 */
	public static void onEvent(Context context, String event, String label) {
	}
}
