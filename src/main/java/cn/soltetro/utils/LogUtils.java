/*
 * Gives the engine's logging calls one fixed tag, apart from d, which takes its own tag.
 */
package cn.soltetro.utils;

import android.util.Log;

/**
 * The engine's log channels, all written to the platform log.
 */
public class LogUtils {
	private static final String TAG = "soltetro";

	/** Switches on the verbose logs that the callers guard with it. */
	public static boolean LOG_ON = false;

	public static void DebugLog(String msg) {
		Log.d(TAG, msg);
	}

	public static void DebugLog(boolean b) {
		Log.d(TAG, String.valueOf(b));
	}

	/** The protocol threads' connection log. */
	public static void x(String msg) {
		Log.i(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void PST(Exception e) {
		// Passing the exception makes Log.w print its stack trace under the tag.
		Log.w(TAG, e);
	}
}
