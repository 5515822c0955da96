package valmefen.babystory.util;

/**
 * Log lines go to android.util.Log, and to the debug file while Utility.debug is on.
 */
public class Log {
	public static void d(String tag, String msg) {
		// Debug lines go only to android.util.Log, never to the debug file.
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
		if (Utility.debug)
			Utility.println(tag + ": " + msg);
	}
}
